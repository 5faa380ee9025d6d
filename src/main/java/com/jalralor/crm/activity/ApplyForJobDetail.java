/*
 * Shows one job application fetched by id and, in operate mode, lets the user approve or refuse
 * it. onCreate closes the screen when there are no extras or no id. Otherwise it requests the
 * application list filtered by id, keeps the first element in jsonObj and fills the views in
 * memberDataLoad. Approval is handed to AgreeApplyForJob through startActivityForResult, while
 * refusal goes through a reason dialog and a direct request. Both paths finish with RESULT_OK and
 * a "status" extra, 1 for approved and 2 for refused, so the caller can update its list.
 */
package com.jalralor.crm.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.dialog.InputTextDialog;
import com.jalralor.utils.DataConvert;
import com.jalralor.utils.UtilsDate;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ApplyForJobDetail extends BaseActivity implements android.view.View.OnClickListener{
	/**
	 * Read from the "mode" extra. Only MODE_OPERATE can reveal the approve and refuse buttons, and
	 * a missing extra defaults to MODE_VIEW.
	 */
	public static final int MODE_OPERATE = 0;
	public static final int MODE_VIEW = 1;
	/**
	 * Request code used when starting AgreeApplyForJob and matched in onActivityResult.
	 */
	public static final int RC_AGREE_APPLY_FOR_JOB = 1;

	/**
	 * Indexed by status: 0 pending, 1 approved, 2 refused, 3 anything else. statusColor uses the
	 * same indexes, so the two arrays must keep the same length and order.
	 */
	private static final String[] statusTexts = new String[]{"审核中", "已通过", "已拒绝", "未知"}; 
	/**
	 * ARGB colours, one for each entry of statusTexts.
	 */
	private static final int[] statusColor = new int[]{0xFFFF9900, 0xFF00CC00, 0xFFCC0000, 0xEEAAAAAA}; 
	
	private int mode;
	private String id;
	/**
	 * Application record from the server. It is null until loadData succeeds, and the button
	 * handlers and the refusal request both read it.
	 */
	private JSONObject jsonObj;

	private TextView storeNameId;
	private TextView storeNumberId;
	private TextView memberNameId;
	private TextView memberMobileId;
	private TextView memberSexId;
	private TextView memberbirthdayId;
	private TextView tvRemark;
	private TextView tvApplyTime;
	private TextView tvStatus;
	
	private TextView tvBy;
	private TextView tvTime;
	private TextView tvRefuseReason;
	
	private Button btnAgreeId;
	private Button btnCancelId;
	
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_for_job_detail);
        Bundle bundle = getIntent().getExtras();
        if(bundle==null) {
        	defaultFinish();
        }else {
            mode = bundle.getInt("mode", MODE_VIEW);
        	id = DataConvert.toString(bundle.get("id"));
        	
	        if(id==null) {
	        	defaultFinish();
	        }else {
	        	initViews();
	        	initEvents();
	        	loadData();
	        }
        }
	}

    @Override
    protected void initViews() {
        storeNameId        = (TextView)findViewById(R.id.storeNameId);
        storeNumberId        = (TextView)findViewById(R.id.storeNumberId);
        memberNameId        = (TextView)findViewById(R.id.memberNameId);
        memberMobileId        = (TextView)findViewById(R.id.memberMobileId);
        memberSexId        = (TextView)findViewById(R.id.memberSexId);
        memberbirthdayId        = (TextView)findViewById(R.id.memberbirthdayId);
        tvRemark        = (TextView)findViewById(R.id.remark);
        tvApplyTime        = (TextView)findViewById(R.id.apply_time);
        tvStatus        = (TextView)findViewById(R.id.status);
        tvBy        = (TextView)findViewById(R.id.by);
        tvTime        = (TextView)findViewById(R.id.time);
        tvRefuseReason  = (TextView)findViewById(R.id.refuse_reason);
        
        btnAgreeId        = (Button)findViewById(R.id.btnAgreeId);
        btnCancelId        = (Button)findViewById(R.id.btnCancelId);
    }

    
	private void loadData() {
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpAsyncTask.HttpResult result) {
				hideLoadingDialog();
				super.onPostExecute(result);
				if(result.getStatusCode() == 200) {
					// The lookup is a filtered list query, so an empty array means the application
					// no longer exists and the screen closes.
					JSONArray arr = JSONArray.parseArray(result.getData());
					if(arr.isEmpty()) {
						showShortToast("入职申请不存在");
						defaultFinish();
						return;
					}
					// Only the first match is used, even if the query returns more than one.
					jsonObj = arr.getJSONObject(0);
					memberDataLoad();
				}else {
					showShortToast("请求数据失败，请稍后再试");
					defaultFinish();
				}
			}
		};
		
		String url = "http://crm.example:8616/myShopManager/getApplyForJobList.action";
		JSONObject obj = new JSONObject();
		obj.put("id", id);
		Map<String, String> requestParams = new HashMap<String,String>();
		requestParams.put("jsonParams", obj.toJSONString());
		
		showLoadingDialog("数据加载中...", false);
		task.start(new HttpAsyncTask.HttpRequestParam(url, requestParams));
	}
    
    
    private void memberDataLoad() {
        storeNameId.setText(jsonObj.getString("storeName"));
        storeNumberId.setText(jsonObj.getString("storeNumber"));
        memberNameId.setText(jsonObj.getString("memberName"));
        memberMobileId.setText(jsonObj.getString("memberMobile"));
        memberSexId.setText(jsonObj.getString("memberSex"));
        Date birthday = jsonObj.getDate("memberBirthday");
        int age = UtilsDate.calculateAgeByBirthday(birthday);
        String s = ""+age;
        // An age of -1 is shown as an empty field rather than as a number.
        if(age==-1) s="";
        memberbirthdayId.setText(s);
        tvRemark.setText(jsonObj.getString("remark"));
        tvApplyTime.setText(UtilsDate.getString(jsonObj.getDate("createTime"), "yyyy-MM-dd HH:mm"));
        
        Integer status =  jsonObj.getIntValue("status");
        // Any status outside 0 to 2 becomes 3, so indexing both arrays stays in bounds. For
        // example, status 5 shows the last text in grey.
        if(status == null || status < 0 || status > 2) {
        	status = 3;
        }
        tvStatus.setText(statusTexts[status]);
        tvStatus.setTextColor(statusColor[status]);
        
        // The agree button's parent container starts hidden and is shown only for a pending
        // application in operate mode.
        if(mode== MODE_OPERATE && status == 0) {
        	((View)btnAgreeId.getParent()).setVisibility(View.VISIBLE);
        }
                
        // The reviewer and reply-time rows appear for approved (1) and refused (2) applications,
        // and only a refusal also shows its reason.
        if(status>0 && status != 3) {
        	((View)tvBy.getParent()).setVisibility(View.VISIBLE);
        	((View)tvTime.getParent()).setVisibility(View.VISIBLE);
        	tvBy.setText(jsonObj.getString("replyName") + " (" + jsonObj.getString("replyPost") + ")");
        	tvTime.setText(UtilsDate.getString(jsonObj.getDate("replyTime"), "yyyy-MM-dd HH:mm"));
        	if(status == 2) {
            	((View)tvRefuseReason.getParent()).setVisibility(View.VISIBLE);
            	tvRefuseReason.setText(jsonObj.getString("reason"));
        	}
        }
                
    }

    
	@Override
	protected void initEvents() {
		btnAgreeId.setOnClickListener(this);
		btnCancelId.setOnClickListener(this);
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// This screen closes only when AgreeApplyForJob returns RESULT_OK. Backing out of that
    	// screen leaves this one open.
    	if (resultCode == RESULT_OK && requestCode == RC_AGREE_APPLY_FOR_JOB) {
    		Intent intent = new Intent();
    		intent.putExtra("status", 1);
    		setResult(RESULT_OK, intent);
    		defaultFinish();
        }
    }

    private void doSubmit() {
    	// Refuses the application. The dialog collects a reason, which is posted together with the
    	// application id.
    	new InputTextDialog(this, "", "请输入拒绝理由") {
			@Override
			protected boolean onInputOk(String text, final View button) {
				HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
					@Override
					protected void onPostExecute(HttpAsyncTask.HttpResult result) {
						// The dialog's button is re-enabled on every response, so the user can try
						// again after a failure.
						button.setEnabled(true);
						if(result.getStatusCode() == 200) {
							// A body of "0" means the refusal succeeded. The dialog is dismissed
							// and the caller receives status 2. Any other body is shown after the
							// failure prefix.
							if("0".equals(result.getData())) {
								dismiss();
								showShortToast("拒绝成功");
								Intent intent = new Intent();
					    		intent.putExtra("status", 2);
					    		setResult(RESULT_OK, intent);
					    		defaultFinish();
							}else {
								showShortToast("拒绝失败," + result.getData());
							}
						}else {
							showShortToast("拒绝失败,请稍后再试");
						}
						super.onPostExecute(result);
					}
				};
				Map<String, String> params = new HashMap<String,String>();
				params.put("applyForJobId", jsonObj.getString("id"));
				params.put("reason", text);
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
						new HttpAsyncTask.HttpRequestParam("http://crm.example:8616/crmEmployeeManage/refuseApplyForJob.action", params));
				return true;
			}
		}.show();
	}


	@Override
	public void onClick(View v) {
		if(v == btnAgreeId) {
			Bundle bundle = getIntent().getExtras();
			// Reuses this screen's extras and adds the full application JSON, so AgreeApplyForJob
			// can fill in its fields and submit without fetching the application again.
			bundle.putString("jsonStr", jsonObj.toJSONString());
			startActivityForResult(AgreeApplyForJob.class, RC_AGREE_APPLY_FOR_JOB, bundle);
		}else if(v == btnCancelId) {
			doSubmit();
		}
	}
    
    
    
    
}
