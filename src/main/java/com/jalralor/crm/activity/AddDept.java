/*
 * Collects a department name and description and posts them as one JSON string to the
 * department-add endpoint through HttpAsyncTask. onCreate binds a validator to the name field, and
 * the OK menu item checks it before submit runs. While a request is pending, submit keeps the OK
 * item disabled. Any failure re-enables the item and shows the server's text, while success sets
 * RESULT_OK and finishes.
 */
package com.jalralor.crm.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.validation.TextValidator;
import com.jalralor.validation.ValidationModel;
import com.jalralor.validation.validations.RegexValidation;

import java.util.HashMap;
import java.util.Map;

public class AddDept extends BaseActivity{

	private EditText edName,edDescription;

	private TextValidator validator;
	@Override
	protected void initViews() {
	}

	@Override
	protected void initEvents() {
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_dept);
		edName = (EditText)findViewById(R.id.name);
		edDescription=(EditText)findViewById(R.id.description);
		// Built only after findViewById has assigned edName, since the validation model binds to
		// that field; onOptionsItemSelected also relies on validator being non-null.
		validator = new TextValidator(this)
				.add(new ValidationModel(edName, new RegexValidation(null, "必须输入部门名称", "", true)))
				.execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.ok_actionbar_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				this.finish();
				break;
			case R.id.ok:
				if (validator.validate()) {
					submit(item);
				}
				break;
			default:
				break;
		}
		// Every branch falls through to this call, so the superclass result is what the menu
		// reports, even after home or OK was handled here.
		return super.onOptionsItemSelected(item);
	}

	private void submit(final MenuItem menu){
		// Disabled before the request starts so further taps on OK cannot send a second add while
		// the first is pending; both failure paths below turn it back on.
		menu.setEnabled(false);
		// Captured so the anonymous task can show toasts and finish this activity from
		// onPostExecute.
		final Activity dept=this;
		JSONObject deptObj=new JSONObject();
		deptObj.put("name",edName.getText().toString());
		deptObj.put("description",edDescription.getText().toString());

		Map<String, String> params = new HashMap<>();
		// The whole department travels as one JSON string under a single form key, e.g.
		// {"name":"Sales","description":""}.
		params.put("jsonStoreDept", deptObj.toJSONString());
		HttpAsyncTask task=new HttpAsyncTask(mAsyncTasks){

			@Override
			protected void onPostExecute(HttpAsyncTask.HttpResult result) {
				if(result.getStatusCode()==200){
					// the server answers "0" on success, otherwise an error message
					if(!"0".equals(result.getData())){
						Toast.makeText(dept, result.getData(), Toast.LENGTH_SHORT).show();
						menu.setEnabled(true);
					}else{
						Toast.makeText(dept, "添加部门成功", Toast.LENGTH_SHORT).show();
						// RESULT_OK tells the launching activity that a department was actually
						// added.
						AddDept.this.setResult(Activity.RESULT_OK);
						dept.finish();
					}
				}else {
					Toast.makeText(dept, result.getData(), Toast.LENGTH_SHORT).show();
					menu.setEnabled(true);
				}
			}
		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new HttpAsyncTask.HttpRequestParam("http://crm.example:8616/crmDeptManage/addDept.action",params));
	}

}
