/*
 * Lets the user write a store notice and send it either to every employee or to a chosen set of
 * employees. onCreate wires the views, attaches a content rule to the text field and starts an
 * asynchronous load of the employee list into empList, leaving out the current member. Choosing
 * the specific-employee radio button opens a multi-choice dialog over empList, and its selection
 * replaces receiverIds. Sending posts the notice JSON, plus the receiver IDs only in specific
 * mode. On success it returns the server's response to the caller as the "notice" extra and
 * finishes.
 */
package com.jalralor.crm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.config.Config;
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

/**
 * 发送店内通知
 * 
 */
public class SendStoreNotice extends BaseActivity implements View.OnClickListener {
	/**
	 * 通知接收范围：向所有员工发送通知
	 */
	public static final int RANGE_ALL_EMPLOYEE = 1;
	/**
	 * 通知接收范围：向指定员工发送通知
	 */
	public static final int RANGE_SPECIFY = 2;
	/**
	 * 通知内容
	 */
	private EditText etContent;
	/**
	 *通知接收范围：向所有员工发送
	 */
	private RadioButton rbAllEmp;
	/**
	 * 通知接收范围：向指定员工发送
	 */
	private RadioButton rbSelectEmp;
	/**
	 * 发送通知确认按钮
	 */
	private Button btnSend;
	/**
	 * 店内通知
	 */
	private JSONObject noticeObj = new JSONObject();
	/**
	 * 验证器
	 */
	private TextValidator validator;
	/**
	 * 通知接收范围
	 */
	private int range = RANGE_ALL_EMPLOYEE;
	/**
	 * 店内员工列表
	 */
	private List<Map<String, Object>> empList = new ArrayList<Map<String,Object>>();
	/**
	 * 所选择的接收通知的员工
	 */
	private Set<String> receiverIds = new HashSet<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_notice);
		initViews();
		initEvents();
		
		// The rule is bound to etContent, so it has to be built after initViews has assigned that
		// field; onClick runs send only when validate() passes.
		validator = new TextValidator(this)
				.add(new ValidationModel(etContent, new RegexValidation(null, "请输入通知内容", "", true)))
				.execute();
		
		// empList stays empty until this response arrives, so opening the selection dialog earlier
		// offers no employees.
		loadEmployees();
	}

	@Override
	protected void initViews() {
		etContent = (EditText) findViewById(R.id.content);
		btnSend = (Button) findViewById(R.id.send);
		rbAllEmp = (RadioButton)findViewById(R.id.radio_all_employee);
		rbSelectEmp = (RadioButton)findViewById(R.id.radio_select_employee);
	}

	@Override
	protected void initEvents() {
		btnSend.setOnClickListener(this);
		rbAllEmp.setOnClickListener(this);
		rbSelectEmp.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == btnSend) {
			if (validator.validate()) {
				send();
			}
		} else if (v == rbAllEmp) {
			// Switching back keeps receiverIds as they were; send ignores them because they are
			// attached only when range is RANGE_SPECIFY.
			range = RANGE_ALL_EMPLOYEE; // 设置通知接收范围
		} else if (v == rbSelectEmp) {
			range = RANGE_SPECIFY; // 设置通知接收范围
			// Every click on this button reopens the dialog, pre-checked with the current
			// receiverIds.
			selectReceivers();	   // 选择通知接收人
		}
	}
	
	/**
	 * 读取员工列表
	 */
	private void loadEmployees() {
		HttpAsyncTask asyncTask = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpResult result) {
				hideLoadingDialog();
				super.onPostExecute(result);
				if (result.getStatusCode() == 200) {
					String data = result.getData();
					// The response is expected to be an object whose "rows" array holds employee
					// objects carrying "memberNumber".
					JSONArray arr = JSONObject.parseObject(data).getJSONArray(
							"rows");
					for (int i = 0; i < arr.size(); i++) {
						JSONObject obj = arr.getJSONObject(i);
						// The current member is matched by comparing memberNumber with the
						// "number" of Config's member object, so the sender is never offered as a
						// receiver.
						String memberId = obj.getString("memberNumber");
						
						// 将自己去掉
						if (!memberId.equals(Config.getMemberObj().getString("number"))) {
							empList.add(obj);
						}
					}
				}
			}
		};

		String url = "http://crm.example:8616/crmEmployeeManage/employeeList.action";
		HttpAsyncTask.HttpRequestParam param = new HttpAsyncTask.HttpRequestParam(url, null);
		showLoadingDialog("数据读取中...");
		asyncTask.start(param);
	}
	
	/**
	 * 弹出员工选择对话框
	 */
	private void selectReceivers() {
		new MultiChoicDialog(SendStoreNotice.this, "选择需要接收通知的员工",
				empList, "memberId", "name", receiverIds) {
			@Override
			protected void onSelect(Set<String> selected, List<Map<String, Object>> selectItems) {	
				// The dialog's set replaces the field as a whole; unchecking everyone leaves it
				// empty, and send then refuses in specific mode.
				receiverIds = selected;
			}
		};
	}
	
	/**
	 * 发送通知
	 */
	private void send() {
		// 如果员工选择范围为指定员工且选择的员工为空，则弹出提示
		if (range == RANGE_SPECIFY && receiverIds.isEmpty()) {
			showShortToast("请选择接收通知的员工");
		} else {
			// noticeObj is a field reused across attempts, and both keys are overwritten each
			// time.
			noticeObj.put("range", range);
			noticeObj.put("content", etContent.getText().toString());
			
			HttpAsyncTask asyncTask = new HttpAsyncTask(mAsyncTasks) {
				@Override
				protected void onPostExecute(HttpResult result) {
					hideLoadingDialog();
					// Re-enabling here undoes the disable done just before the request starts, so
					// a failed send can be retried while double submission is blocked meanwhile.
					btnSend.setEnabled(true);
					super.onPostExecute(result);
					if (result.getStatusCode() == 200) {
						showShortToast("发送店内通知成功");
						Intent intent = new Intent(); 
						// The response body is handed back unparsed.
						intent.putExtra("notice", result.getData());
						setResult(RESULT_OK, intent);
						defaultFinish();
					} else {
						showShortToast("发送店内通知失败");
					}
				}
			};

			String url = "http://crm.example:8616/crmNotice/addNotice.action";
			Map<String, String> map = new HashMap<String, String>();
			map.put("jsonNotice", noticeObj.toJSONString()); // 店内通知
			if (range == RANGE_SPECIFY) { // 通知接收范围为指定人员
				// A set such as {"a","b"} becomes a JSON array like ["a","b"]; order follows the
				// HashSet, not the order of selection.
				map.put("jsonReceiverIds", JSON.toJSONString(receiverIds)); // 将所选员工ID集合转成json格式
			}
			HttpAsyncTask.HttpRequestParam param = new HttpAsyncTask.HttpRequestParam(url, map);
			btnSend.setEnabled(false);
			showLoadingDialog("正在发送通知...");
			asyncTask.start(param);
		}
	}

}
