/*
 * Runs a two-panel screen for recharging a member card, using the card JSON passed in the intent
 * extras. The input panel takes the recharge and giving amounts, and the settlement panel turns
 * the recharge amount into a total due. That total is split into payment rows, and their amounts
 * add up to the total paid. totalAmount, totalPayAmount and paymentRecords are shared state, kept
 * in step with the rows shown in llPaymentModes. Confirming checks that paid equals due, then
 * posts the recharge and returns the amounts and discounts to the caller on success.
 */
package com.jalralor.crm.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.bean.PaymentMode;
import com.jalralor.config.Config;
import com.jalralor.dialog.InputDiscountDialog;
import com.jalralor.net.RequestResult;
import com.jalralor.utils.CherryUtils;
import com.jalralor.utils.DataConvert;
import com.jalralor.validation.TextValidator;
import com.jalralor.validation.ValidationModel;
import com.jalralor.validation.validations.NumberValidation;
import com.jalralor.view.PopMenu;
import com.jalralor.view.SingleChoicDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Suppresses the lint warning for inflating item_payment_mode with a null parent in
 * addPaymentMode.
 */
@SuppressLint("InflateParams")
public class MemberCardRecharge extends BaseActivity implements
		View.OnClickListener, RadioGroup.OnCheckedChangeListener {

	/**
	 * 控件
	 */
	private EditText etRechargeAmount;// 充值金额
	/**
	 * Only validated and submitted; calcTotalAmount never adds it to the amount due.
	 */
	private EditText etGivingAmount;// 赠送金额
	/**
	 * Its text is the source of totalAmount: each change rebuilds the payment rows through the
	 * watcher set up in initEvents.
	 */
	private TextView tvTotalAmount;// 应付款金额
	/**
	 * Shows totalAmount minus totalPayAmount; its parent row is hidden once nothing remains to
	 * pay.
	 */
	private TextView tvNeedPayAmount;// 需付款金额
	private TextView tvTotalPayAmount;// 实际付款
	private TextView tvServiceDiscount;// 服务折扣
	private TextView tvCommodityDiscount;// 商品折扣
	private RadioGroup rgTopNav;// 顶部导航
	private FrameLayout flPanel1;// 输入面板
	private FrameLayout flPanel2;// 结算面板
	private Button btnNext1;// 结算按钮
	private Button btnOk;// 确定
	private Button btnAddPaymentMode;// 添加付款方式
	private LinearLayout llPaymentModes;// 付款方式列表
	private Button btnEmpSelect;// 选择结算员工
	private TextView tvCardInfo;// 会员卡信息
	private TextValidator validator;
	/**
	 * 数据
	 */
	private List<PaymentMode> paymentModes = new ArrayList<>();
	/**
	 * One record per row in llPaymentModes, keyed "paymentMode" and "amount"; the row listeners
	 * change these objects in place, so list and views must be added and removed together.
	 */
	private List<JSONObject> paymentRecords = new ArrayList<>();
	private Double totalAmount = 0D;// 应该付款的总额
	private Double totalPayAmount = 0D;// 实际付款总额
	/**
	 * Null when the card has no value; only boxed so that it can hold that null.
	 */
	private Integer serviceDiscount = null;// 服务折扣
	private Integer commodityDiscount = null;// 商品折扣
	private JSONObject memberCardObj;
	/**
	 * Defaults to the logged-in employee in initViews, and changes only through selectEmployee.
	 */
	private String empId;// 结算员工id
	private List<Map<String, Object>> empList = new ArrayList<>();// 员工列表

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_card_recharge);

		Bundle bundle = getIntent().getExtras();
		String memberCardJson = bundle.getString("memberCard");
		// Without card data the screen has nothing to recharge, so it closes at once.
		if (memberCardJson == null || memberCardJson.isEmpty()) {
			defaultFinish();
			return;
		}
		try {
			memberCardObj = JSONObject.parseObject(memberCardJson);
		} catch (Exception e) {
			showShortToast("数据错误");
			defaultFinish();
			return;
		}

		/**
		 * 初始化
		 */
		boolean changeDiscount = bundle.getBoolean("changeDiscount", true);
		// Must run after memberCardObj is parsed, because initViews reads the card fields;
		// initEvents needs the views it finds.
		initViews();
		initEvents();

		// Passing changeDiscount false hides the discount row, so the card's own discounts are
		// sent unchanged.
		if (!changeDiscount) {
			findViewById(R.id.ll_discount_change).setVisibility(View.GONE);
		}

		// Both loads are asynchronous, so paymentModes can still be empty when the first payment
		// row is built; the total watcher falls back to cash for that case.
		loadPaymentModes();
		loadEmployees();

		/**
		 * 数据验证
		 */
		validator = new TextValidator(this).add(new ValidationModel(
				etRechargeAmount, new NumberValidation(0L,
						Config.MAX_RECHARGE_AMOUNT, "充值金额不能为空", "充值金额只能在0到"
								+ Config.MAX_RECHARGE_AMOUNT + "之间", false)))
				.add(new ValidationModel(
						etGivingAmount,
						new NumberValidation(0L, Config.MAX_GIVING_AMOUNT,
								"赠送金额不能为空", "赠送金额只能在0到"
										+ Config.MAX_GIVING_AMOUNT + "之间",
								false))).execute();

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// A restore from saved state closes the screen rather than rebuilding the card, the
		// amounts and the payment rows.
		defaultFinish();
	}

	@Override
	protected void initViews() {
		etRechargeAmount = (EditText) findViewById(R.id.recharge_amount);
		etGivingAmount = (EditText) findViewById(R.id.giving_amount);
		tvServiceDiscount = (TextView) findViewById(R.id.service_discount);
		tvCommodityDiscount = (TextView) findViewById(R.id.commodity_discount);
		tvTotalAmount = (TextView) findViewById(R.id.total_amount);
		tvTotalPayAmount = (TextView) findViewById(R.id.total_pay_amount);
		tvNeedPayAmount = (TextView) findViewById(R.id.need_pay_amount);
		rgTopNav = (RadioGroup) findViewById(R.id.rg_top_nav);
		flPanel1 = (FrameLayout) findViewById(R.id.panel1);
		flPanel2 = (FrameLayout) findViewById(R.id.panel2);
		btnNext1 = (Button) findViewById(R.id.next1);
		btnOk = (Button) findViewById(R.id.ok);
		btnAddPaymentMode = (Button) findViewById(R.id.add_payment_mode);
		llPaymentModes = (LinearLayout) findViewById(R.id.ll_payment_mode);
		tvCardInfo = (TextView) findViewById(R.id.card_info);

		/**
		 * 设置会员卡信息
		 */
		String cardName = memberCardObj.getString("name");
		String cardNumber = memberCardObj.getString("number");
		// Shows name and number separated by two spaces.
		tvCardInfo.setText(cardName + "  " + cardNumber);

		/**
		 * 折扣
		 */
		serviceDiscount = memberCardObj.getInteger("serviceDiscount");
		commodityDiscount = memberCardObj.getInteger("commodityDiscount");
		// formatDiscount receives the possibly null value read from the card.
		tvServiceDiscount.setText(CherryUtils.formatDiscount(serviceDiscount));
		tvCommodityDiscount.setText(CherryUtils
				.formatDiscount(commodityDiscount));

		/**
		 * 结算员工
		 */
		btnEmpSelect = (Button) findViewById(R.id.btn_emp_select);
		// The settlement employee starts as the logged-in employee from Config.
		empId = Config.getEmployeeObj().getString("id");
		btnEmpSelect.setText(Config.getEmployeeObj().getString("name"));

	}

	@Override
	protected void initEvents() {
		btnAddPaymentMode.setOnClickListener(this);
		rgTopNav.setOnCheckedChangeListener(this);
		btnNext1.setOnClickListener(this);
		btnOk.setOnClickListener(this);

		// Every change to the total text resets the payments to a single row that cannot be
		// deleted and carries the whole total. For example, a recharge of 100 gives a total of
		// 100.00 and one row of 100, so the amount left is 0 and the add button is hidden.
		tvTotalAmount.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Empty text counts as a total of 0.
				if (!TextUtils.isEmpty(s)) {
					totalAmount = DataConvert.toDouble(s.toString());
				} else {
					totalAmount = 0D;
				}
				// Clearing first keeps records and views from building up across recalculations.
				clearPaymentMode();
				addPaymentMode(paymentModes.isEmpty() ? "现金" : paymentModes
						.get(0).getName(), totalAmount, false, true);
				calcTotalPayAmount();
			}

		});

		tvServiceDiscount.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens with the current discount; an accepted value replaces both the field and
				// its label, and is then sent in submit.
				new InputDiscountDialog(MemberCardRecharge.this,
						serviceDiscount) {

					@Override
					public boolean onInputOk(Integer discount) {
						if (serviceDiscount != discount) {
							serviceDiscount = discount;
							tvServiceDiscount.setText(CherryUtils
									.formatDiscount(serviceDiscount));
						}
						return true;
					}
				}.show();
			}
		});
		tvCommodityDiscount.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new InputDiscountDialog(MemberCardRecharge.this,
						commodityDiscount) {

					@Override
					public boolean onInputOk(Integer discount) {
						if (commodityDiscount != discount) {
							commodityDiscount = discount;
							tvCommodityDiscount.setText(CherryUtils
									.formatDiscount(commodityDiscount));
						}
						return true;
					}
				}.show();
			}
		});

		btnEmpSelect.setOnClickListener(this);

	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Only the top navigation switches panels here.
		if (group == rgTopNav) {
			switch (checkedId) {
			case R.id.radio1:
				flPanel1.setVisibility(View.VISIBLE);
				flPanel2.setVisibility(View.GONE);
				break;
			case R.id.radio2:
				flPanel1.setVisibility(View.GONE);
				flPanel2.setVisibility(View.VISIBLE);
				// Entering the settlement panel always recalculates, which throws away any payment
				// rows edited by hand.
				calcResult();
				break;
			}

		}
	}

	@Override
	public void onClick(View v) {
		if (v == btnAddPaymentMode) {
			// A row is only added while something is still unpaid. It is pre-filled with the rest,
			// rounded to 2 places, and can be deleted: with a total of 100 and 60 paid, the new
			// row holds 40.00.
			if (totalAmount > totalPayAmount) {
				addPaymentMode(paymentModes.get(0).getName(),
						CherryUtils.round(totalAmount - totalPayAmount, 2),
						true, true);
				calcTotalPayAmount();
			}

		} else if (v == btnNext1) {
			// Checking radio2 fires onCheckedChanged, which does the panel switch and the
			// recalculation.
			rgTopNav.check(R.id.radio2);
		} else if (v == btnOk) {
			// The confirm dialog appears only when validation passes; only its positive button
			// calls submit.
			if (validate()) {
				new AlertDialog.Builder(MemberCardRecharge.this)
						.setTitle("确认充值")
						.setMessage("确认要充值吗?")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										submit();
									}
								}).setNegativeButton("取消", null).show();
			}

		} else if (v == btnEmpSelect) {
			selectEmployee();
		}

	}

	/**
	 * 选择结算员工
	 */
	private void selectEmployee() {
		// Lists empList by "name", keyed by "id", with the current empId preselected; a choice
		// updates both empId and the button label.
		new SingleChoicDialog(this, "选择结算员工", empList, "id", "name", empId) {

			@Override
			protected void onSelect(String selected, Map<String, Object> item) {
				empId = selected;
				btnEmpSelect.setText(DataConvert.toString(item.get("name")));
			}
		};
	}

	/**
	 * 加载员工列表
	 */
	private void loadEmployees() {
		// Appends each object in the response's "rows" array to empList; it runs once from
		// onCreate, so the list is not cleared first.
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {

			@Override
			protected void onPostExecute(HttpAsyncTask.HttpResult result) {
				hideLoadingDialog();
				super.onPostExecute(result);
				if (result.getStatusCode() == 200) {
					JSONArray arr = JSONObject.parseObject(result.getData())
							.getJSONArray("rows");
					for (int i = 0; i < arr.size(); i++) {
						JSONObject item = arr.getJSONObject(i);
						empList.add(item);
					}
				} else {
					showShortToast("加载店铺员工列表失败");
				}
			}
		};
		task.start(new HttpAsyncTask.HttpRequestParam[] { new HttpAsyncTask.HttpRequestParam(
				"http://crm.example:8616/crmEmployeeManage/employeeList.action",
				null) });
	}

	/**
	 * 输入验证
	 */
	private boolean validate() {
		// A field error switches back to the input panel so the message is visible. Totals are
		// compared after rounding to 2 places, so 100.004 and 100.00 count as equal.
		boolean valid = false;
		if (!validator.validate()) {
			rgTopNav.check(R.id.radio1);
		} else if (Double.compare(CherryUtils.round(totalAmount, 2),
				CherryUtils.round(totalPayAmount, 2)) != 0) {
			showShortToast("实际付款金额与应付款金额不相等");
		} else {
			valid = true;
		}
		return valid;
	}

	/**
	 * 提交数据
	 */
	private void submit() {
		// Every request parameter is a string; nested data is sent as JSON text.
		Map<String, String> requestParams = new HashMap<>();
		/**
		 * 会员卡信息
		 */
		if (memberCardObj != null) {
			requestParams.put("memberCardNumber",
					memberCardObj.getString("number"));
		}
		/**
		 * 应付款金额
		 */
		final String needPayText = tvTotalAmount.getText().toString();
		// An empty total aborts the request with a toast.
		if (TextUtils.isEmpty(needPayText)) {
			showShortToast("应付款不能为空");
			return;
		} else {
			requestParams.put("needPayAmount", needPayText);
		}

		/**
		 * 充值记录明细
		 */
		JSONObject rechargeHistoryObj = new JSONObject();
		// Unparsable or empty input becomes 0; the value is final because the success callback
		// puts it in the result bundle.
		final Double rechargeAmount = DataConvert.toDouble(etRechargeAmount
				.getText().toString()) == null ? 0 : DataConvert
				.toDouble(etRechargeAmount.getText().toString());// 充值金额
		rechargeHistoryObj.put("amount", rechargeAmount);
		final Double givingAmount = DataConvert.toDouble(etGivingAmount
				.getText().toString()) == null ? 0 : DataConvert
				.toDouble(etGivingAmount.getText().toString());// 赠送金额
		rechargeHistoryObj.put("givingAmount", givingAmount);
		requestParams.put("jsonRechargeHistory",
				rechargeHistoryObj.toJSONString());

		/**
		 * 付款明细
		 */
		List<JSONObject> pList = new ArrayList<>();
		// Only rows with a positive amount are sent; when none remain, the "jsonPaymentRecords"
		// key is left out.
		for (int i = 0; i < paymentRecords.size(); i++) {
			JSONObject obj = paymentRecords.get(i);
			Double amount = obj.getDouble("amount");
			if (amount > 0) {
				pList.add(obj);
			}
		}
		if (!pList.isEmpty()) {
			requestParams.put("jsonPaymentRecords",
					JSON.toJSONString(pList));
		}

		/**
		 * 折扣
		 */
		requestParams.put("serviceDiscount",
				DataConvert.toString(serviceDiscount));
		requestParams.put("commodityDiscount",
				DataConvert.toString(commodityDiscount));
		// Sent as the settlement employee.
		requestParams.put("empId", empId); // 结算人员id

		final String url = "http://crm.example:8616/crmMemberCardManage/memberCardRecharge.action";
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {

			@Override
			protected void onPreExecute() {
				showLoadingDialog("正在进行充值...", false);
			}

			@Override
			protected void onPostExecute(HttpAsyncTask.HttpResult result) {
				super.onPostExecute(result);
				hideLoadingDialog();
				// A result of 0 is success and returns the amounts and discounts to the caller. A
				// result of 1 is a reported failure and its response is logged. Any other result,
				// or any non-200 status, shows the retry message.
				if (result.getStatusCode() == 200) {
					RequestResult rr = JSON.parseObject(result.getData(),
							RequestResult.class);
					if (rr.getResult() == 0) {
						showShortToast("会员卡充值成功");
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putDouble("rechargeAmount", rechargeAmount);
						bundle.putDouble("givingAmount", givingAmount);
						// Bundle.putInt takes a primitive, so a null discount would throw on
						// unboxing; absent discounts are left out of the result.
						if (serviceDiscount != null) {
							bundle.putInt("serviceDiscount", serviceDiscount);
						}
						if (commodityDiscount != null) {
							bundle.putInt("commodityDiscount", commodityDiscount);
						}
						intent.putExtras(bundle);
						MemberCardRecharge.this.setResult(RESULT_OK, intent);
						defaultFinish();
					} else if (rr.getResult() == 1) {
						showShortToast("会员卡充值失败");
						logWarn(result.getData());
					} else {
						showShortToast("会员卡充值失败,请稍后再试");
					}
				} else {
					showShortToast("会员卡充值失败,请稍后再试");
				}
			}
		};
		task.start(new HttpAsyncTask.HttpRequestParam[] { new HttpAsyncTask.HttpRequestParam(
				url, requestParams) });
	}

	/**
	 * 计算应该付款的总额
	 */
	private void calcTotalAmount() {
		// The amount due comes from the recharge amount alone: a recharge of 200 with 50 given
		// gives a total of 200.00. Setting the text fires the total watcher, which rebuilds the
		// payment rows.
		totalAmount = 0D;
		String recharegeAmount = etRechargeAmount.getText().toString();
		if (!TextUtils.isEmpty(recharegeAmount)) {
			totalAmount += DataConvert.toDouble(recharegeAmount);
		}
		tvTotalAmount.setText(CherryUtils.formatAmount(totalAmount));
	}

	/**
	 * 计算实际付款总和
	 */
	private void calcTotalPayAmount() {
		// Sums every row's amount, then shows the amount paid and the amount left. With a total of
		// 100 and rows of 60 and 30, paid is 90, so 10 is shown and the add button stays visible.
		totalPayAmount = 0D;
		for (int i = 0; i < paymentRecords.size(); i++) {
			JSONObject obj = paymentRecords.get(i);
			totalPayAmount += obj.getDouble("amount");
		}
		tvTotalPayAmount.setText(CherryUtils.formatAmount(totalPayAmount));
		tvNeedPayAmount.setText(CherryUtils.formatAmount(totalAmount
				- totalPayAmount));

		if (totalAmount - totalPayAmount > 0) {
			((View) tvNeedPayAmount.getParent()).setVisibility(View.VISIBLE);
			btnAddPaymentMode.setVisibility(View.VISIBLE);
		} else {
			((View) tvNeedPayAmount.getParent()).setVisibility(View.GONE);
			btnAddPaymentMode.setVisibility(View.GONE);
		}

	}

	/**
	 * 计算结果
	 */
	private void calcResult() {
		// Clears the rows, then sets the total text, whose watcher adds the single full row. The
		// last call refreshes the paid and remaining labels.
		clearPaymentMode();
		calcTotalAmount();
		calcTotalPayAmount();
	}

	/**
	 * 清空支付方式列表
	 */
	private void clearPaymentMode() {
		llPaymentModes.removeAllViews();
		paymentRecords.clear();
	}

	/**
	 * 添加支付方式
	 */
	private void addPaymentMode(String paymentMode, Double amount,
			boolean canDelete, boolean canChangeMode) {
		// The record is added with amount 0 before its view exists, so every listener below works
		// on this same object; a given amount overwrites the 0 further down.
		final JSONObject pmRecord = new JSONObject();
		pmRecord.put("paymentMode", paymentMode);
		pmRecord.put("amount", 0);
		paymentRecords.add(pmRecord);

		final View view = getLayoutInflater().inflate(
				R.layout.item_payment_mode, null);
		// Delete removes the view and its record together, then recomputes, so the sum always
		// matches the visible rows.
		if (canDelete) {
			ImageButton ibDelete = (ImageButton) view.findViewById(R.id.delete);
			ibDelete.setVisibility(View.VISIBLE);
			ibDelete.setOnClickListener(new View.OnClickListener() {
				private final JSONObject obj = pmRecord;

				@Override
				public void onClick(View v) {
					llPaymentModes.removeView(view);
					paymentRecords.remove(obj);
					calcTotalPayAmount();
				}
			});
		}

		final Button btnMode = (Button) view.findViewById(R.id.payment_mode);
		// When the mode cannot change, the button is disabled; otherwise it opens a menu of the
		// loaded modes, and the choice updates the label and the record.
		btnMode.setEnabled(canChangeMode);
		btnMode.setText(paymentMode);
		btnMode.setOnClickListener(new View.OnClickListener() {
			private final JSONObject obj = pmRecord;

			@Override
			public void onClick(View v) {
				PopMenu pm = new PopMenu(MemberCardRecharge.this, mScreenWidth,
						ViewGroup.LayoutParams.WRAP_CONTENT) {

					@Override
					protected void onMenuClick(int position, String text,
							Map<String, Object> item) {
						btnMode.setText(text);
						obj.put("paymentMode", text);
					}
				};
				for (PaymentMode p : paymentModes) {
					pm.addItem(p.getName());
				}
				pm.setWidth(btnMode.getWidth());
				pm.showAsDropDown(btnMode);
			}
		});
		final EditText edAmount = (EditText) view.findViewById(R.id.amount);
		// A null amount leaves the field empty and the record at 0. The text is set before the
		// watcher is attached, so pre-filling does not trigger a recalculation.
		if (amount != null) {
			edAmount.setText(CherryUtils.formatAmount(amount));
			pmRecord.put("amount", amount);
		}
		edAmount.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Unparsable text is stored as 0 so the sum in calcTotalPayAmount stays numeric.
				if (!TextUtils.isEmpty(s)) {
					Double value = DataConvert.toDouble(s.toString());
					pmRecord.put("amount", value == null ? 0 : value);
				} else {
					pmRecord.put("amount", 0);
				}

				calcTotalPayAmount();
			}
		});
		llPaymentModes.addView(view);
	}

	/**
	 * 加载付款方式列表
	 */
	private void loadPaymentModes() {
		// On success the list is replaced by the parsed response. If the load failed or returned
		// nothing, a single cash mode is added so the payment rows always have a mode to use.
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {

			@Override
			protected void onPostExecute(HttpAsyncTask.HttpResult result) {
				super.onPostExecute(result);
				if (result.getStatusCode() == 200) {
					String data = result.getData();
					paymentModes = JSON.parseArray(data, PaymentMode.class);
				} else {
					showShortToast("读取付款方式错误");
				}

				// 如果付款方式为空就添加一个默认的
				if (paymentModes.isEmpty()) {
					PaymentMode pm = new PaymentMode("现金");
					paymentModes.add(pm);
				}

			}
		};
		task.start(new HttpAsyncTask.HttpRequestParam[] { new HttpAsyncTask.HttpRequestParam(
				"http://crm.example:8616/crm/getPaymentModeList.action", null) });
	}
}
