/*
 * Shows one store expense record. onCreate reads the record id from the launching intent's extras
 * and binds the five text views. initViews then starts a single HTTP request, and the task's
 * onPostExecute fills the views from the returned JSON object. Because the request is started
 * inside initViews after every view is bound, the callback can always write to the fields. The
 * task is registered in the inherited mAsyncTasks list.
 */
package com.jalralor.crm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.asyncTask.HttpAsyncTask;

import java.util.HashMap;
import java.util.Map;

/**
 *   费用明细
 */
public class DetailExpense extends BaseActivity {
	private TextView expenseType;
	private TextView expenseAmount;
	private TextView expenseYearMonthTextView;
	private TextView expenseRemark;
	private TextView expenseStatus;
	
	private String storeExpenseId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail_expense);
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The value under key "id" is kept as a string and is later sent as the storeExpenseId
		// request parameter.
		storeExpenseId = bundle.getString("id");
		
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		expenseType = (TextView)findViewById(R.id.expenseType);
		expenseAmount = (TextView) findViewById(R.id.expenseAmount);
		expenseRemark = (TextView) findViewById(R.id.expenseRemark);
		expenseYearMonthTextView = (TextView) findViewById(R.id.expenseYearMonth);
		expenseStatus = (TextView)findViewById(R.id.expenseStatus);
		
		// Loading starts here, after every findViewById, because the response callback writes
		// straight into these fields.
		loadDataByServer();
	}

	@Override
	protected void initEvents() {
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The home (up) item closes the screen through the base class's defaultFinish. The
			// call still goes on to the superclass handler afterwards.
			case android.R.id.home:
				defaultFinish();
				break;
			default:			
				;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void loadDataByServer(){
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks){
			@Override
			protected void onPostExecute(HttpResult result) {
				// Only a 200 response updates the screen. Any other status leaves the layout's
				// default text and shows no message.
				if(result.getStatusCode() == 200){
					// 数据显示
					Log.i("test", result.getData());
    				String resultStr = result.getData();
    	            JSONObject jsonObj = JSONObject.parseObject(resultStr);
    	            String expenseYear = jsonObj.getString("expenseYear");
    	            String expenseMonth = jsonObj.getString("expenseMonth");
    	            
    	            expenseType.setText(jsonObj.getString("expenseType"));
    	            expenseAmount.setText(jsonObj.getString("amount"));
    	            // Year and month arrive as separate fields and are joined with the Chinese
    	            // year and month characters. For example, 2023 and 5 give "2023年5月".
    	            expenseYearMonthTextView.setText(expenseYear + "年" + expenseMonth + "月");
    	            expenseRemark.setText(jsonObj.getString("expenseRemark"));
    	            expenseStatus.setText(jsonObj.getString("expenseStatus"));
				}
			}
		};
		String url = "http://shop-server.example:8616/crmExpenseManage/getStoreExpenseByExpenseId.action";
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("storeExpenseId", storeExpenseId);
		
		HttpAsyncTask.HttpRequestParam params = new HttpAsyncTask.HttpRequestParam(url, requestParams);
		task.execute(params);
	}
}
