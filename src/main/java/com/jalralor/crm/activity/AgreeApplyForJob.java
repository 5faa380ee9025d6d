/*
 * Approves a pending job application and assigns roles to the new employee. The caller passes the
 * application as a JSON string. The screen fills in the name and sex from it, then fetches the
 * roles that can be assigned for the application's store. The user picks roles in a multi-choice
 * dialog and the approval is posted. jsonObj is set in onCreate, and both the role request and the
 * submit read it. roleIds carries the selection from the dialog to doSubmit. The OK menu item runs
 * the validator first, and doSubmit also requires at least one role before it sends anything.
 */
package com.jalralor.crm.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.utils.DataConvert;
import com.jalralor.validation.TextValidator;
import com.jalralor.validation.ValidationModel;
import com.jalralor.validation.validations.RegexValidation;
import com.jalralor.view.MultiChoicDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AgreeApplyForJob extends BaseActivity {
	private TextValidator validator;
	private TextView spinnerSex;
	private TextView tvRole;
	private TextView ed_employee_name;
	private TextView ed_employee_post;
	
    /**
     * Parsed application from the "jsonStr" extra. It stays null when the extra is missing, and
     * then no role list is loaded.
     */
    JSONObject jsonObj = null;
    /**
     * Filled by loadRoleList with maps keyed "id" and "text", the same keys MultiChoicDialog is
     * told to read. It stays null until the request succeeds.
     */
    private List<Map<String,Object>> roleList = null;
    /**
     * Ids of the chosen roles. They are passed to the dialog as its preselection, replaced by the
     * dialog's result, and sent as a JSON array on submit.
     */
    private Set<String> roleIds = new HashSet<String>();
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agree_apply_for_job);
		initViews();
		initEvents();
		
        // Makes name and post title required. validate() is called from the OK menu item before
        // doSubmit runs.
        validator = new TextValidator(this)
        	.add(new ValidationModel(ed_employee_name, new RegexValidation(null, "必须输入姓名", "", true)))
        	.add(new ValidationModel(ed_employee_post, new RegexValidation(null, "必须输入职位头衔", "", true)));
		
        Bundle bundle = this.getIntent().getExtras();
        if(bundle != null) {
        	String jsonStr = DataConvert.toString(bundle.get("jsonStr"));
        	if(!TextUtils.isEmpty(jsonStr)) {
        		jsonObj = JSON.parseObject(jsonStr);
        		// jsonObj must already be assigned here, because the request reads its storeId.
        		loadRoleList();
        		ed_employee_name.setText(jsonObj.getString("memberName"));
        		String sex = jsonObj.getString("memberSex");
        		// A missing sex falls back to a fixed default text instead of leaving the field
        		// empty.
        		if(sex==null) sex = "女";
        		spinnerSex.setText(sex);
        	}
        }
	}

	@Override
	protected void initViews() {
		spinnerSex = (TextView)findViewById(R.id.sp_employee_sex);
		tvRole = (TextView)findViewById(R.id.tv_employee_role);
		ed_employee_name = (TextView)findViewById(R.id.ed_employee_name);
		ed_employee_post = (TextView)findViewById(R.id.ed_employee_post);
	}


	@Override
	protected void initEvents() {
		tvRole.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectRole((TextView)v);
			}
		});
	}

	/**
	 * Does nothing while the role list is still loading or when the store has no roles, so an
	 * early tap is ignored.
	 */
	private void selectRole(final TextView tv) {
		if(roleList==null || roleList.isEmpty()) {
			return;
		}
		new MultiChoicDialog(this, "选择员工角色", roleList, "id", "text", roleIds) {
            @Override
            protected void onSelect(Set<String> selected, List<Map<String,Object>> selectItems) {
            	roleIds = selected;
            	// Joins the chosen role names with commas. Each name gets a leading comma and the
            	// first character is cut off, so names A and B give ",A,B" and then "A,B". An
            	// empty selection clears the field.
            	String s = "";
            	if(!selectItems.isEmpty()) {
            		StringBuffer sb = new StringBuffer();
            		for (Map<String, Object> map : selectItems) {
						String text = DataConvert.toString(map.get("text"));
						sb.append("," + text);
					}
            		s = sb.substring(1);
            	}
                tv.setText(s);
            }
        };
	}
	
	
	private void loadRoleList() {
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpAsyncTask.HttpResult result) {
				try {
					// A non-200 status or a parse failure leaves roleList unchanged, so role
					// selection stays disabled.
					if(result.getStatusCode() == 200) {
						String str = result.getData();
						JSONArray arr = JSON.parseArray(str);
						// Each object in the response array becomes one dialog row, with its name
						// as the text and its id as the key.
						roleList = new ArrayList<Map<String,Object>>();
						for(int i=0; i<arr.size(); i++) {
							JSONObject role = arr.getJSONObject(i);
							Map<String, Object> item = new HashMap<String, Object>();
							item.put("text", role.get("name"));
							item.put("id", role.get("id"));
							roleList.add(item);						
						}
					}else {
						showShortToast("读取角色数据错误");
					}
				}catch(Exception e) {
					showShortToast("读取角色数据错误");
				}
			}
		};
		String url = "http://crm.example:8616/crmRoleManage/getAssignRoleList.action";
		Map<String, String> params = new HashMap<String,String>();
		params.put("storeId", jsonObj.getString("storeId"));
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
				new HttpAsyncTask.HttpRequestParam(url, params));
	}
	

	private void doSubmit() {
		// The validator only checks the text fields, so the role requirement is enforced here.
		if(roleIds.isEmpty()) {
			showShortToast("请选择员工职位");
			return;
		}
    	showLoadingDialog("正在提交数据...", false);
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpAsyncTask.HttpResult result) {
				super.onPostExecute(result);
				try {
					hideLoadingDialog();
					if(result.getStatusCode() == 200) {
						// A body of "0" means success. Any other body is shown to the user as the
						// error message.
						if("0".equals(result.getData())) {
							// RESULT_OK tells ApplyForJobDetail that the approval went through, so
							// it can close as well.
							setResult(RESULT_OK);
							showShortToast("数据已经成功提交！");
							defaultFinish();
						}else {
							showShortToast(result.getData());
						}
					}
				}catch(Exception e) {
					e.printStackTrace();
					showShortToast("提交数据失败！");
				}
			}
		};
		Map<String, String> params = new HashMap<String,String>();
		params.put("applyForJobId", jsonObj.getString("id"));
		// The whole role set is sent as one JSON array string under a single parameter.
		params.put("jsonRoleIds", JSON.toJSONString(roleIds));
		params.put("post", ed_employee_post.getText().toString());
		
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
				new HttpAsyncTask.HttpRequestParam("http://crm.example:8616/crmEmployeeManage/agreeApplyForJob.action", params));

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
			finish();
			break;
		case R.id.ok:
			if(validator.validate()) {
				doSubmit();
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
