/*
 * Loads the member card type named by the "mctId" long extra, shows its name, discounts and
 * amounts for editing, and saves it back. Discounts are integers where 100 means no discount and
 * other values are shown divided by ten with "折", e.g. 85 shows "8.5折". The loaded JSON object is
 * kept, and submit overwrites only its edited keys, so fields the form does not show are sent back
 * unchanged. Saving needs the validator to pass and the load to have succeeded; the server signals
 * success with the body "0".
 */
package com.jalralor.crm.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.config.Config;
import com.jalralor.dialog.InputDiscountDialog;
import com.jalralor.utils.DataConvert;
import com.jalralor.validation.TextValidator;
import com.jalralor.validation.ValidationModel;
import com.jalralor.validation.validations.NumberValidation;
import com.jalralor.validation.validations.RegexValidation;

import java.util.HashMap;
import java.util.Map;

/**
 * 类说明  修改会员卡类型
 */
public class ModifyMemberCardType extends BaseActivity {
	private EditText edName;
	private TextView tvServiceDiscount; // 服务折扣
	private TextView tvCommodityDiscount; // 商品折扣
	private EditText edAmount;
	private EditText edGivingAmount;
	
	/**
	 * Null until the record loads; each dialog starts from the current value.
	 */
	private Integer serviceDiscount;
	private Integer commodityDiscount;
	
	/**
	 * Holds the full server record; null means the load failed or has not finished, which blocks
	 * submit.
	 */
	private JSONObject mctObj;
	
	private TextValidator validator;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_member_card_type);
		
		edName = (EditText) this.findViewById(R.id.name);
		tvServiceDiscount = (TextView) this.findViewById(R.id.service_discount);
		tvCommodityDiscount = (TextView) this.findViewById(R.id.commodity_discount);
		edAmount = (EditText) this.findViewById(R.id.recharge_amount);
		edGivingAmount = (EditText) this.findViewById(R.id.giving_amount);
		
		tvServiceDiscount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new InputDiscountDialog(ModifyMemberCardType.this, serviceDiscount) {
					@Override
					public boolean onInputOk(Integer discount) {
						serviceDiscount = discount;
						
						// Unboxes the Integer, so it compares the value 100, not object identity.
						if(serviceDiscount == 100) {
							tvServiceDiscount.setText("无折扣");
						}else{
							tvServiceDiscount.setText(serviceDiscount / 10.0 + "折");
						}
						
						return true;
					}
				}.show();
			}
		});
		
		tvCommodityDiscount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new InputDiscountDialog(ModifyMemberCardType.this, commodityDiscount) {
					@Override
					public boolean onInputOk(Integer discount) {
						commodityDiscount = discount;
						
						if(commodityDiscount == 100) {
							tvCommodityDiscount.setText("无折扣");
						}else{
							tvCommodityDiscount.setText(commodityDiscount / 10.0 + "折");
						}
						
						return true;
					}
				}.show();
			}
		});
		
		// The name is required; both amounts must lie between 0 and the maximums set in Config.
		validator = new TextValidator(this)
		.add(new ValidationModel(edName, 
				new RegexValidation(null, "必须输入名称", "", true)))
		.add(new ValidationModel(edAmount, 
				new NumberValidation(0L, Config.MAX_RECHARGE_AMOUNT, "充值金额不能为空", "充值金额只能在0到" + Config.MAX_RECHARGE_AMOUNT + "之间", true)))
		.add(new ValidationModel(edGivingAmount, 
				new NumberValidation(0L, Config.MAX_GIVING_AMOUNT, "赠送金额不能为空", "赠送金额只能在0到" + Config.MAX_GIVING_AMOUNT + "之间", true)))
		.execute();
		
		final ModifyMemberCardType type = this;
		HttpAsyncTask httpAsyncTask = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpResult result) {
				super.onPostExecute(result);
				
				// Closed first so the loading dialog goes away on every outcome, including parse
				// errors caught below.
				hideLoadingDialog();
				
				// Any failure while parsing or filling, such as a missing discount key that makes
				// the unboxing comparison throw, is logged and shown with the same read-error
				// toast.
				try{
					if(result.getStatusCode() != 200){
						Toast.makeText(type, "读取数据错误", Toast.LENGTH_SHORT).show();
					}else{
						String str = result.getData();
						mctObj = JSONObject.parseObject(str);
						
						edName.setText(mctObj.getString("name"));
						serviceDiscount = mctObj.getInteger("serviceDiscount");
						if(serviceDiscount == 100) {
							tvServiceDiscount.setText("无折扣");
						}else{
							tvServiceDiscount.setText(serviceDiscount / 10.0 + "折");
						}
						commodityDiscount = mctObj.getInteger("commodityDiscount");
						if(commodityDiscount == 100) {
							tvCommodityDiscount.setText("无折扣");
						}else{
							tvCommodityDiscount.setText(commodityDiscount / 10.0 + "折");
						}
						
						edAmount.setText(DataConvert.toString(mctObj.getFloat("amount")));
						edGivingAmount.setText(DataConvert.toString(mctObj.getFloat("givingAmount")));
					}
				}catch(Exception e){
					Log.e(TAG, "读取会员卡类型数据错误", e);
					Toast.makeText(type, "读取数据错误", Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		Map<String, String> params = new HashMap<>();
		// A missing extra falls back to -1, which is sent as the id.
		params.put("id", DataConvert.toString(Long.valueOf(this.getIntent().getLongExtra("mctId", -1L))));
		
		this.showLoadingDialog("数据读取中...");
		
		httpAsyncTask.start(new HttpAsyncTask.HttpRequestParam("http://api.example:8616/crmMemberCardManage/getMemberCardTypeById.action", params));
	}
	
	@Override
	protected void initViews() {
	}

	@Override
	protected void initEvents() {
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.ok_actionbar_menu, menu);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch(item.getItemId()) {
			case android.R.id.home:
				this.finish();
			break;

			case R.id.ok:
				if(validator.validate()){
					this.submit(item);
				}
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	private void submit(final MenuItem menu){
		// Nothing is sent when the record never loaded.
		if(mctObj == null){
			Toast.makeText(this, "读取数据错误", Toast.LENGTH_SHORT).show();
			return;
		}
		
		menu.setEnabled(false);
		
		mctObj.put("name", edName.getText().toString());
		mctObj.put("serviceDiscount", serviceDiscount);
		mctObj.put("commodityDiscount", commodityDiscount);
		// Amounts are sent as the raw field text, not as numbers.
		mctObj.put("amount", edAmount.getText().toString());
		mctObj.put("givingAmount", edGivingAmount.getText().toString());
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("jsonMemberCardType", mctObj.toJSONString());
		
		final ModifyMemberCardType type = this;
		HttpAsyncTask httpAsyncTask = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpResult result) {
				if(result.getStatusCode() == 200){
					// Only the exact body "0" counts as success; any other body, or a non-200
					// reply, is shown as a toast and the menu item is re-enabled.
					if("0".equals(result.getData())){
						Toast.makeText(type, "修改会员卡类型成功", Toast.LENGTH_SHORT).show();
						setResult(RESULT_OK);
						type.finish();
					}else{
						Toast.makeText(type, result.getData(), Toast.LENGTH_SHORT).show();
						menu.setEnabled(true);
					}
				}else{
					Toast.makeText(type, result.getData(), Toast.LENGTH_SHORT).show();
					menu.setEnabled(true);
				}
			}
		};
		httpAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
				new HttpAsyncTask.HttpRequestParam("http://api.example:8616/crmMemberCardManage/modifyMemberCardType.action", params));
	}
}
