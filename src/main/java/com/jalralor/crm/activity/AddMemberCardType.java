/*
 * Form for adding a member card type. The name and the recharge and giving amounts are checked by
 * the validator against the limits in Config. The two discounts are chosen through
 * InputDiscountDialog and kept as integer fields. The OK action disables itself and sends
 * everything as one JSON string. On a "0" reply it finishes with RESULT_OK; any other reply is
 * shown as a toast and OK is re-enabled. The layout is shared with the modify screen.
 */
package com.jalralor.crm.activity;

import android.os.Bundle;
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
import com.jalralor.utils.CherryUtils;
import com.jalralor.validation.TextValidator;
import com.jalralor.validation.ValidationModel;
import com.jalralor.validation.validations.NumberValidation;
import com.jalralor.validation.validations.RegexValidation;

import java.util.HashMap;
import java.util.Map;

/**
 * 类说明  新增会员卡类型: ModifyMemberCardType's form, starting with no discounts.
 */
public class AddMemberCardType extends BaseActivity implements View.OnClickListener {
	private EditText edName;
	private TextView tvServiceDiscount; // 服务折扣
	private TextView tvCommodityDiscount; // 商品折扣
	private EditText edAmount;
	private EditText edGivingAmount;

	/** Integer percentages; 100 means no discount. */
	private Integer serviceDiscount = 100;
	private Integer commodityDiscount = 100;

	private TextValidator validator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_member_card_type);
		initViews();
		initEvents();

		// The amounts are bounded by the Config limits, 0 to 100000 for recharge and 0 to 50000
		// for giving.
		validator = new TextValidator(this)
		.add(new ValidationModel(edName, 
				new RegexValidation(null, "必须输入名称", "", true)))
		.add(new ValidationModel(edAmount, 
				new NumberValidation(0L, Config.MAX_RECHARGE_AMOUNT, "充值金额不能为空", "充值金额只能在0到" + Config.MAX_RECHARGE_AMOUNT + "之间", true)))
		.add(new ValidationModel(edGivingAmount, 
				new NumberValidation(0L, Config.MAX_GIVING_AMOUNT, "赠送金额不能为空", "赠送金额只能在0到" + Config.MAX_GIVING_AMOUNT + "之间", true)))
		.execute();
	}

	@Override
	protected void initViews() {
		edName = (EditText) findViewById(R.id.name);
		tvServiceDiscount = (TextView) findViewById(R.id.service_discount);
		tvCommodityDiscount = (TextView) findViewById(R.id.commodity_discount);
		edAmount = (EditText) findViewById(R.id.recharge_amount);
		edGivingAmount = (EditText) findViewById(R.id.giving_amount);
		// The labels start from the default 100, so they show a value before any dialog is opened.
		tvServiceDiscount.setText(CherryUtils.formatDiscount(serviceDiscount));
		tvCommodityDiscount.setText(CherryUtils.formatDiscount(commodityDiscount));
	}

	@Override
	protected void initEvents() {
		tvServiceDiscount.setOnClickListener(this);
		tvCommodityDiscount.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == tvServiceDiscount) {
			// Each dialog opens on the current value and updates the field and the label together,
			// so submit always sends what is shown.
			new InputDiscountDialog(this, serviceDiscount) {
				@Override
				public boolean onInputOk(Integer discount) {
					serviceDiscount = discount;
					tvServiceDiscount.setText(CherryUtils.formatDiscount(discount));
					return true;
				}
			}.show();
		} else if (v == tvCommodityDiscount) {
			new InputDiscountDialog(this, commodityDiscount) {
				@Override
				public boolean onInputOk(Integer discount) {
					commodityDiscount = discount;
					tvCommodityDiscount.setText(CherryUtils.formatDiscount(discount));
					return true;
				}
			}.show();
		}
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
			// The request is sent only after the name and both amounts pass.
			if (validator.validate()) {
				submit(item);
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void submit(final MenuItem menu) {
		// Disabled so a second tap cannot send the card type twice; it is re-enabled only on
		// failure.
		menu.setEnabled(false);

		JSONObject mctObj = new JSONObject();
		mctObj.put("name", edName.getText().toString());
		// The discounts go out as integers, and the amounts as the text the validator has already
		// range-checked.
		mctObj.put("serviceDiscount", serviceDiscount);
		mctObj.put("commodityDiscount", commodityDiscount);
		mctObj.put("amount", edAmount.getText().toString());
		mctObj.put("givingAmount", edGivingAmount.getText().toString());

		Map<String, String> params = new HashMap<String, String>();
		// The whole card type goes as a single form field holding JSON.
		params.put("jsonMemberCardType", mctObj.toJSONString());
		HttpAsyncTask httpAsyncTask = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpResult result) {
				super.onPostExecute(result);
				// The server body "0" means success; any other body is the error text.
				if (result.getStatusCode() == 200 && "0".equals(result.getData())) {
					Toast.makeText(AddMemberCardType.this, "新增会员卡类型成功", Toast.LENGTH_SHORT).show();
					setResult(RESULT_OK);
					finish();
				} else {
					// The reply body doubles as the message, so any non-success reply is shown as
					// returned.
					Toast.makeText(AddMemberCardType.this, result.getData(), Toast.LENGTH_SHORT).show();
					menu.setEnabled(true);
				}
			}
		};
		httpAsyncTask.start(new HttpAsyncTask.HttpRequestParam(
				"http://api.example:8616/crmMemberCardManage/addMemberCardType.action", params));
	}
}
