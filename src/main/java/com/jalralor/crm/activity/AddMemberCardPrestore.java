/*
 * Collects the items a member card holder prepays for, then settles the payment and posts the
 * order to the server. The screen is driven by the card JSON passed in the intent and has three
 * panels switched by a top radio group: card info, the item list, and payment. The item list lives
 * in PrestoreItemAdapter and sets needPayAmount. Payment rows are kept twice, as JSON records in
 * paymentRecords and as views in llPaymentModes, and their sum is totalPayAmount. Any change to
 * items or the card balance must go through calcResult, which recomputes the amount due and
 * rebuilds the payment rows; submission is allowed only once the due and paid amounts match.
 */
package com.jalralor.crm.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.adapters.MapAdapter;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.bean.PaymentMode;
import com.jalralor.config.Config;
import com.jalralor.dialog.InputMoneyDialog;
import com.jalralor.enums.OperateItemFlag;
import com.jalralor.enums.SellRecordType;
import com.jalralor.net.RequestResult;
import com.jalralor.utils.CherryUtils;
import com.jalralor.utils.DataConvert;
import com.jalralor.utils.UrlUtils;
import com.jalralor.view.PopMenu;
import com.jalralor.view.SingleChoicDialog;
import com.jalralor.view.SlideDragListView;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 会员卡预存新规
 */
@SuppressLint("InflateParams")
public class AddMemberCardPrestore extends BaseActivity implements
		OnClickListener, OnCheckedChangeListener {

	/**
	 * Request codes for the picker screens opened from onClick; onActivityResult uses them to tell
	 * which result came back.
	 */
	private static final int RC_ADD_ITEM = 1;
	private static final int RC_ADD_PACKAGE = 2;
	private static final int RC_ADD_GIVINGS = 3;
	private static final int RC_MEMBERCARD_RECHARGE = 5;

	/**
	 * Default per-line quantity cap, stored as "max" on each item; a chosen promotion may replace
	 * it with its own limit.
	 */
	private static final int MAX_BUY_NUMBER = 100;

	/**
	 * Holds the item rows; it is created in onCreate after initViews because it needs lvItem.
	 */
	private PrestoreItemAdapter adapter;

	/**
	 * Payment modes loaded from the server; after loading it always has at least one entry,
	 * because a cash fallback is added when the list is empty, so the get(0) calls can rely on it.
	 */
	private List<PaymentMode> paymentModes = new ArrayList<PaymentMode>();
	/**
	 * One JSON record per payment row, in the same order as the child views of llPaymentModes;
	 * each holds paymentMode and amount, and member card rows also hold balancePay and
	 * giveBalancePay.
	 */
	private List<JSONObject> paymentRecords = new ArrayList<JSONObject>();

	private Button btnAddItem;
	private Button btnAddPackage;
	private Button btnRecharge;
	private Button btnAddGivings;
	private Button btnNext1, btnNext2, btnOk, btnAddPaymentMode;
	private TextView tvTotalAmount, tvTotalOrderAmount, tvTotalPayAmount,
			tvDiffAmount;
	private SlideDragListView lvItem;
	private RadioGroup rgTopNav;
	private FrameLayout flPanel1, flPanel2, flPanel3;
	private LinearLayout llPaymentModes;
	private LinearLayout llWarningInfo;

	/**
	 * Discounts as percentages, read from the card: 100 means full price, so 85 turns a price of
	 * 200 into 200 * 85 / 100 = 170.
	 */
	private Integer serviceDiscount = 100;
	private Integer commodityDiscount = 100;
	/**
	 * Sum of the "amount" fields in paymentRecords, recomputed by calcTotalPayAmount.
	 */
	private Double totalPayAmount = 0.0;
	/**
	 * Sum of discountPrice * count over the paid lines only, recomputed by calcTotalAmount.
	 */
	private Double totalOrderAmount = 0.0;
	/**
	 * Amount due: calcTotalAmount sets it to totalOrderAmount, and the user can later replace it
	 * through the dialog on tvTotalAmount.
	 */
	private Double needPayAmount = 0.0;
	private Button btnEmpSelect;
	/**
	 * Id of the employee the settlement is booked under; it defaults to the logged-in employee and
	 * is sent as empId on submit.
	 */
	private String empId;
	/**
	 * Rows from the employee list request; the selection dialog reads them and shows only what has
	 * loaded so far.
	 */
	private List<Map<String, Object>> empList = new ArrayList<Map<String, Object>>();

	/**
	 * Card JSON from the intent; balance and giveBalance are read from it and also written back
	 * after a recharge.
	 */
	private JSONObject memberCardObj;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_membercard_prestore);
		// The screen cannot work without a card, so an empty extra closes it at once.
		String json = getIntent().getStringExtra("memberCard");
		if (TextUtils.isEmpty(json)) {
			defaultFinish();
		} else {
			memberCardObj = JSON.parseObject(json);
			// Views must be bound before the adapter and the listeners refer to them.
			initViews();
			initEvents();
			// init data
			adapter = new PrestoreItemAdapter(AddMemberCardPrestore.this,
					new ArrayList<Map<String, Object>>(), lvItem);
			// Payment modes and employees load in the background; until they arrive, paymentModes
			// is the empty initial list and empList is empty.
			loadPaymentModes();
			loadEmployees();
			// Runs last because it clears the adapter and calls calcTotalAmount, which both need
			// the adapter created above.
			showMemberCardInfo();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// The screen closes whenever the system restores it, instead of rebuilding the items and
		// payment rows from saved state.
		defaultFinish();
	}

	@Override
	protected void initViews() {
		btnAddItem = (Button) findViewById(R.id.add_item);
		btnAddPackage = (Button) findViewById(R.id.add_package);
		btnAddGivings = (Button) findViewById(R.id.add_givings);
		btnRecharge = (Button) findViewById(R.id.recharge);
		tvTotalAmount = (TextView) findViewById(R.id.total_amount);
		tvTotalPayAmount = (TextView) findViewById(R.id.total_pay_amount);
		tvDiffAmount = (TextView) findViewById(R.id.diff_amount);
		tvTotalOrderAmount = (TextView) findViewById(R.id.total_order_amount);
		lvItem = (SlideDragListView) findViewById(R.id.lv_item);
		rgTopNav = (RadioGroup) findViewById(R.id.rg_top_nav);
		flPanel1 = (FrameLayout) findViewById(R.id.panel1);
		flPanel2 = (FrameLayout) findViewById(R.id.panel2);
		flPanel3 = (FrameLayout) findViewById(R.id.panel3);
		btnNext1 = (Button) findViewById(R.id.next1);
		btnNext2 = (Button) findViewById(R.id.next2);
		btnOk = (Button) findViewById(R.id.ok);
		btnAddPaymentMode = (Button) findViewById(R.id.add_payment_mode);
		llPaymentModes = (LinearLayout) findViewById(R.id.ll_payment_mode);
		llWarningInfo = (LinearLayout) findViewById(R.id.ll3);
		btnEmpSelect = (Button) findViewById(R.id.btn_emp_select);
		// The settling employee starts as the one held by Config, so submit works even if the user
		// never opens the selector.
		this.empId = Config.getEmployeeObj().getString("id");
		btnEmpSelect.setText(Config.getEmployeeObj().getString("name"));

	}

	@Override
	protected void initEvents() {

		btnAddItem.setOnClickListener(this);
		btnAddPackage.setOnClickListener(this);
		btnAddGivings.setOnClickListener(this);
		btnRecharge.setOnClickListener(this);
		btnAddPaymentMode.setOnClickListener(this);
		btnEmpSelect.setOnClickListener(this);

		// A swipe removes the row and recalculates, so the due amount and payment rows always
		// match the remaining items.
		lvItem.setRemoveListener(new SlideDragListView.RemoveListener() {
			@Override
			public void removeItem(SlideDragListView.RemoveDirection direction, int position) {
				adapter.removeItem(position);
				calcResult();
			}
		});

		rgTopNav.setOnCheckedChangeListener(this);

		btnNext1.setOnClickListener(this);
		btnNext2.setOnClickListener(this);
		btnOk.setOnClickListener(this);

		// Tapping the due amount lets the user enter a different amount; changeRealPayAmount then
		// rebuilds every payment row around the new value. Empty input keeps the dialog open by
		// returning false.
		tvTotalAmount.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new InputMoneyDialog(AddMemberCardPrestore.this,
						"请输入应付金额", needPayAmount) {
					public boolean onInputOk(String s) {
						if (!TextUtils.isEmpty(s)) {
							changeRealPayAmount(DataConvert.toDouble(s));
							return true;
						} else {
							showShortToast("请输入应付金额");
							return false;
						}
					}
				};
			}
		});

	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Only one of the three panels is visible at a time; the radio ids map in order to card
		// info, items and payment.
		if (group == rgTopNav) {
			switch (checkedId) {
			case R.id.radio0:
				flPanel1.setVisibility(View.VISIBLE);
				flPanel2.setVisibility(View.GONE);
				flPanel3.setVisibility(View.GONE);
				break;
			case R.id.radio1:
				flPanel1.setVisibility(View.GONE);
				flPanel2.setVisibility(View.VISIBLE);
				flPanel3.setVisibility(View.GONE);
				break;
			case R.id.radio2:
				flPanel1.setVisibility(View.GONE);
				flPanel2.setVisibility(View.GONE);
				flPanel3.setVisibility(View.VISIBLE);
				// Entering the payment panel always recalculates, so the rows shown match the
				// current items even if an earlier change skipped it.
				calcResult();// 计算结果
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v == btnAddItem) {
			this.startActivityForResult(SelectServiceActivity.class,
					RC_ADD_ITEM, null);
		} else if (v == btnAddPackage) {
			Bundle bundle = new Bundle();
			bundle.putString("operateItemFlag",
					OperateItemFlag.getValue(OperateItemFlag.SELECT_ITEM));
			this.startActivityForResult(ShopPackageManage.class,
					RC_ADD_PACKAGE, bundle);
		} else if (v == btnAddGivings) {
			Intent intent = new Intent();
			intent.putExtra("mode", 2);
			intent.setClass(this, ServiceCommodityManage.class);
			this.startActivityForResult(intent, RC_ADD_GIVINGS);
		} else if (v == btnRecharge) {

			Bundle bundle = new Bundle();
			bundle.putString("memberCard", memberCardObj.toJSONString());
			this.startActivityForResult(MemberCardRecharge.class,
					RC_MEMBERCARD_RECHARGE, bundle);
		} else if (v == btnAddPaymentMode) {
			// Adds a deletable row for the unpaid remainder using the first loaded payment mode.
			// For example, with 200 due and 170 paid, the new row is for 30.
			if (this.needPayAmount > this.totalPayAmount) {
				addPaymentMode(paymentModes.get(0).getName(), needPayAmount
						- totalPayAmount, true, true);
				calcTotalPayAmount();
			}
		} else if (v == btnNext1) {
			rgTopNav.check(R.id.radio1);
		} else if (v == btnNext2) {
			rgTopNav.check(R.id.radio2);
		} else if (v == btnOk) {
			// Confirmation is asked only after validate passes; submit runs only from the dialog's
			// positive button.
			if (validate()) {
				new AlertDialog.Builder(this).setTitle("确认预存")
						.setMessage("确认要预存吗?")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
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
	 * Opens a single-choice dialog over empList keyed by "id" and showing "name", with the current
	 * empId preselected; a pick updates empId and the button text.
	 */
	private void selectEmployee() {
		new SingleChoicDialog(this, "选择结算员工", empList, "id", "name", this.empId) {
			@Override
			protected void onSelect(String id,
					Map<String, Object> selectedItem) {
				AddMemberCardPrestore.this.empId = id;
				btnEmpSelect.setText(DataConvert.toString(selectedItem
						.get("name")));
			}
		};
	}

	/** 验证预存操作 */
	private boolean validate() {
		// Fails when there are no items, and switches to the item panel so the user can see why.
		// Otherwise it compares the due and paid amounts as formatted strings rather than raw
		// doubles, so the two are equal here exactly when they format the same.
		boolean isOk = false;
		if (adapter.getCount() == 0) {
			rgTopNav.check(R.id.radio1);
			showShortToast("至少有一个预存项目");
		} else if (!CherryUtils.formatAmount(this.needPayAmount).equals(
				CherryUtils.formatAmount(this.totalPayAmount))) {
			showShortToast("实际付款金额与应付款金额不相等");
		} else {
			isOk = true;
		}
		return isOk;
	}

	/**
	 * The error code is only logged; the user always sees the same generic failure text.
	 */
	private void showBusinessError(int errorCode) {
		String msg = "操作失败";
		logWarn("发生业务错我,errorCode=" + errorCode);
		showShortToast(msg);
	}

	/** 提交预存数据到服务器 */
	private void submit() {
		// Posts the card number, due amount, items, payment records and empId. On success the
		// activity returns RESULT_OK and finishes.
		@SuppressWarnings("serial")
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPreExecute() {
				showLoadingDialog("正在进行结算...", false);
			}

			@Override
			protected void onPostExecute(HttpResult result) {
				super.onPostExecute(result);
				hideLoadingDialog();
				// The body is parsed as a RequestResult: 0 is success, 1 is a business error with
				// a code, and anything else, like a non-200 status, gets a retry message.
				if (result.getStatusCode() == HttpURLConnection.HTTP_OK) {
					RequestResult rr = JSON.parseObject(result.getData(),
							RequestResult.class);
					if (rr.getResult() == 0) {
						showShortToast("操作成功");
						setResult(RESULT_OK);
						defaultFinish();
					} else if (rr.getResult() == 1) {
						showBusinessError(rr.getErrorCode());
					} else {
						showShortToast("操作失败,请稍后再试");
					}
				} else {
					showShortToast("操作失败,请稍后再试");
				}
			}
		};

		// memberCardObj is non-null here in practice, since onCreate finishes without it, but the
		// check keeps the key out if it is ever missing.
		Map<String, String> requestParams = new HashMap<String, String>();
		if (this.memberCardObj != null) {
			String number = memberCardObj.getString("number");
			requestParams.put("memberCardNumber", number);
		}
		requestParams.put("needPayAmount",
				DataConvert.toString(this.needPayAmount));
		// Each adapter line becomes a slim JSON with category, id, typeId, count, discountPrice
		// and, if set, promoNumber; given lines go to jsonGivings and everything else to
		// jsonPrestores.
		JSONArray prestores = new JSONArray();
		JSONArray givings = new JSONArray();
		// 遍历Item构建预存对象
		for (int i = 0; i < adapter.getCount(); i++) {
			JSONObject obj = (JSONObject) adapter.getItem(i);
			JSONObject item = new JSONObject();
			String category = obj.getString("category");
			item.put("category", category);
			item.put("id", obj.get("id"));
			// typeId comes from the service type or commodity model id; package lines carry no
			// typeId.
			if ("service".equals(category)) {
				item.put("typeId", obj.get("serviceTypeId"));
			} else if ("commodity".equals(category)) {
				item.put("typeId", obj.get("commodityModelId"));
			}
			item.put("count", obj.get("count"));
			item.put("discountPrice", obj.get("discountPrice"));
			// The "none" and "memberCard" choices are also stored as selectPromoItem, so their
			// pseudo promo numbers are sent as well.
			if (obj.getJSONObject("selectPromoItem") != null) {
				item.put("promoNumber", obj.getJSONObject("selectPromoItem")
						.get("promoNumber"));
			}
			String sellRecordType = obj.getString("sellRecordType");
			if (SellRecordType.GIVE.valueEquals(sellRecordType)) {
				givings.add(item);
			} else {
				prestores.add(item);
			}
		}
		requestParams.put("jsonPrestores", prestores.toJSONString());
		requestParams.put("jsonGivings", givings.toJSONString());
		// Zero-amount rows, for example a member card row when the card is empty, are dropped; if
		// none remain, jsonPaymentRecords is left out entirely.
		JSONArray pList = new JSONArray();
		for (int i = 0; i < paymentRecords.size(); i++) {
			JSONObject obj = paymentRecords.get(i);
			Double amount = obj.getDouble("amount");
			if (amount > 0) {
				pList.add(obj);
			}
		}
		if (!pList.isEmpty()) {
			requestParams.put("jsonPaymentRecords", pList.toJSONString());
		}
		requestParams.put("empId", this.empId);
		String url = "http://crm.example:8616/crmMemberCardManage/memberCardPrestore.action";
		task.start(new HttpAsyncTask.HttpRequestParam[] { new HttpAsyncTask.HttpRequestParam(
				url, requestParams), });
	}

	/**
	 * Sets the due amount, discards every payment row, and builds one fixed first row: the member
	 * card balance when a card is present, otherwise the first loaded payment mode. For example,
	 * with 200 due and a card holding 120 plus 50 given, the row covers 170, a warning asks for a
	 * recharge, and the add-row button is hidden, so the 30 gap blocks validate.
	 */
	private void changeRealPayAmount(Double value) {
		this.needPayAmount = value;
		this.tvTotalAmount.setText(CherryUtils.formatAmount(needPayAmount));
		// The rows are rebuilt from scratch; any amounts typed into earlier rows are lost.
		clearPaymentMode();
		// Missing balances count as zero, so a card without balance fields pays nothing and always
		// shows the warning.
		if (memberCardObj != null) {
			Double balance = memberCardObj.getDouble("balance");
			if (balance == null) {
				balance = 0d;
			}
			Double giveBalance = memberCardObj.getDouble("giveBalance");
			if (giveBalance == null) {
				giveBalance = 0d;
			}
			if (this.needPayAmount > balance + giveBalance) {
				this.llWarningInfo.setVisibility(View.VISIBLE);
				this.btnAddPaymentMode.setVisibility(View.GONE);
				TextView tvWarningInfo = (TextView) llWarningInfo
						.findViewById(R.id.warning_info);
				tvWarningInfo.setText("会员卡余额不足,请先给会员卡充值");
				// paymentRecords was just cleared, so this guard always passes here.
				if (paymentRecords.isEmpty()) {
					addPaymentMode("会员卡余额", balance + giveBalance, false, true);
				}
			} else {
				this.llWarningInfo.setVisibility(View.GONE);
				if (paymentRecords.isEmpty()) {
					addPaymentMode("会员卡余额", needPayAmount, false, true);
				}
			}
		} else {
			// Without a card, the whole due amount goes to the first payment mode; this needs
			// loadPaymentModes to have finished.
			addPaymentMode(paymentModes.get(0).getName(), needPayAmount, false,
					true);
		}
		// Refreshes the paid total and difference display for the rows just built.
		calcTotalPayAmount();
	}

	/** 显示会员卡信息 */
	private void showMemberCardInfo() {
		// Fills the card panel and copies the card's discount percentages into the fields used to
		// price new lines.
		TextView tvNumber = (TextView) flPanel1.findViewById(R.id.tv_number);
		tvNumber.setText(memberCardObj.getString("number"));
		TextView tvType = (TextView) flPanel1.findViewById(R.id.tv_type);
		tvType.setText(memberCardObj.getString("name"));
		TextView tvServiceDiscount = (TextView) flPanel1
				.findViewById(R.id.tv_service_discount);
		serviceDiscount = memberCardObj.getInteger("serviceDiscount");
		tvServiceDiscount.setText(CherryUtils.formatDiscount(serviceDiscount));
		TextView tvCommodityDiscount = (TextView) flPanel1
				.findViewById(R.id.tv_commodity_discount);
		commodityDiscount = memberCardObj.getInteger("commodityDiscount");
		tvCommodityDiscount.setText(CherryUtils
				.formatDiscount(commodityDiscount));
		TextView tvBalance = (TextView) flPanel1.findViewById(R.id.tv_balance);
		Double balance = memberCardObj.getDouble("balance");
		if (balance == null) {
			balance = 0d;
		}
		tvBalance.setText(CherryUtils.formatAmount(balance));
		TextView tvGiveBalance = (TextView) flPanel1
				.findViewById(R.id.tv_give_balance);
		Double giveBalance = memberCardObj.getDouble("giveBalance");
		if (giveBalance == null) {
			giveBalance = 0d;
		}
		tvGiveBalance.setText(CherryUtils.formatAmount(giveBalance));
		// 清理所有商品
		adapter.clear();
		// With the adapter just cleared, this sets the order and due amounts to zero.
		calcTotalAmount();
	}

	/** 计算需付金额 */
	private void calcTotalAmount() {
		// Given and used lines cost the customer nothing, so they are left out. For example, two
		// lines at 80 x 2 and 300 x 1 give 160 + 300 = 460.
		this.totalOrderAmount = 0d; // 消费金额
		for (int i = 0; i < adapter.getCount(); i++) {
			JSONObject item = (JSONObject) adapter.getItem(i);
			String sellRecordType = item.getString("sellRecordType");
			if (SellRecordType.GIVE.valueEquals(sellRecordType)
					|| SellRecordType.USE.valueEquals(sellRecordType)) {
				continue;
			}
			int count = item.getIntValue("count");
			Double discountPrice = item.getDouble("discountPrice");
			totalOrderAmount = totalOrderAmount + discountPrice * count;
		}
		tvTotalOrderAmount.setText(CherryUtils.formatAmount(totalOrderAmount));
		// Overwrites any due amount entered by hand, so every recalculation goes back to the item
		// total.
		this.needPayAmount = totalOrderAmount;
		tvTotalAmount.setText(CherryUtils.formatAmount(this.needPayAmount));
	}

	/** 计算实付金额 */
	private void calcTotalPayAmount() {
		// The difference is due minus paid; its row shows only while something is unpaid.
		this.totalPayAmount = 0d;// 实付金额
		for (int i = 0; i < paymentRecords.size(); i++) {
			JSONObject obj = paymentRecords.get(i);
			totalPayAmount = totalPayAmount + obj.getDouble("amount");
		}
		this.tvTotalPayAmount.setText(CherryUtils
				.formatAmount(this.totalPayAmount));
		this.tvDiffAmount.setText(CherryUtils.formatAmount(this.needPayAmount
				- this.totalPayAmount));
		if (this.needPayAmount - this.totalPayAmount > 0) {
			((View) this.tvDiffAmount.getParent()).setVisibility(View.VISIBLE);
			// The add-row button is hidden when the first row is the member card, because
			// changeRealPayAmount adds that row only when the card cannot cover the full amount.
			// This reads paymentRecords.get(0), so at least one row is expected here.
			if (!"会员卡余额".equals(paymentRecords.get(0).getString(
					"paymentMode"))) {
				this.btnAddPaymentMode.setVisibility(View.VISIBLE);
			}
		} else {
			((View) this.tvDiffAmount.getParent()).setVisibility(View.GONE);
			this.btnAddPaymentMode.setVisibility(View.GONE);
		}
	}

	/**
	 * calcTotalAmount must run first, since changeRealPayAmount rebuilds the payment rows from the
	 * needPayAmount it sets.
	 */
	private void calcResult() {
		calcTotalAmount();
		changeRealPayAmount(this.needPayAmount);
	}

	/** 清除支付方式 */
	private void clearPaymentMode() {
		// Views and records are cleared together to keep their indexes aligned.
		llPaymentModes.removeAllViews();
		this.paymentRecords.clear();
	}

	/** 找项目相同项目 */
	private JSONObject findSameItem(JSONObject item) {
		// A line counts as the same only with equal category and sell record type, so a prepaid
		// and a given copy of one service stay separate. Packages then match on id, and services
		// and commodities on typeId. It returns the first match, or null.
		Long findId = item.getLong("id");
		Long findTypeId = item.getLong("typeId");
		String findSellRecordType = item.getString("sellRecordType");
		String findCategory = item.getString("category");
		JSONObject item1;
		for (int i = 0; i < adapter.getCount(); i++) {
			item1 = (JSONObject) adapter.getItem(i);
			String category = item1.getString("category");
			if (!category.equals(findCategory)) {
				continue;
			}
			String sellRecordType = item1.getString("sellRecordType");
			if (!sellRecordType.equals(findSellRecordType)) {
				continue;
			}
			Long id = item1.getLong("id");
			Long typeId = item1.getLong("typeId");
			if ("package".equals(category)) {
				if (id.equals(findId)) {
					return item1;
				}
			} else {
				if (typeId.equals(findTypeId)) {
					return item1;
				}
			}
		}
		return null;
	}

	/** 修改会员卡支付金额 */
	private void changeMemberCardPayAmount(final JSONObject pmRecord,
			final View view) {
		// Splits a member card row's amount between real balance first and given balance second.
		// For example, with balance 50, given 30 and amount 70, it pays 50 + 20; with amount 100
		// it pays 50 + 30, and the missing 20 is not recorded in either part.
		String paymentMode = pmRecord.getString("paymentMode");
		if ("会员卡余额".equals(paymentMode)) {
			Double amount = pmRecord.getDouble("amount");
			final View llMemberCardBalance = view
					.findViewById(R.id.ll_member_card_balance);
			TextView tvBalance = (TextView) llMemberCardBalance
					.findViewById(R.id.balance);
			TextView tvGiveBalance = (TextView) llMemberCardBalance
					.findViewById(R.id.give_balance);
			TextView tvPayBalance = (TextView) llMemberCardBalance
					.findViewById(R.id.pay_balance);
			TextView tvPayGiveBalance = (TextView) llMemberCardBalance
					.findViewById(R.id.pay_give_balance);
			llMemberCardBalance.setVisibility(View.VISIBLE);
			Double balance = memberCardObj.getDoubleValue("balance");
			Double giveBalance = memberCardObj.getDoubleValue("giveBalance");
			tvBalance.setText(CherryUtils.formatAmount(balance));
			tvGiveBalance
					.setText(CherryUtils.formatAmount(giveBalance));
			// Both parts start at zero, so a row the balance fully covers records giveBalancePay
			// as 0.
			Double balancePay = 0d;
			Double giveBalancePay = 0d;
			// 余额
			if (balance > amount) {
				balancePay = amount;
			} else {
				balancePay = balance;
				// 赠送余额
				amount = amount - balancePay;
				// Reached only when the real balance is used up.
				if (amount > 0) {
					if (giveBalance > amount) {
						giveBalancePay = amount;
					} else {
						giveBalancePay = giveBalance;
					}
				}
			}
			// The split is stored on the record, so the per-balance edit dialogs start from these
			// values.
			pmRecord.put("balancePay", balancePay);
			pmRecord.put("giveBalancePay", giveBalancePay);
			tvPayBalance.setText(CherryUtils.formatAmount(balancePay));
			tvPayGiveBalance.setText(CherryUtils.formatAmount(giveBalancePay));
		}
	}

	/** 添加支付方式 */
	@SuppressLint("InflateParams")
	private void addPaymentMode(String paymentMode, Double amount,
			boolean canDelete, boolean canChangeMode) {
		// Builds one payment row. The record is added to paymentRecords before its view is added
		// to llPaymentModes, and every listener below captures this same pmRecord and view, so
		// edits go straight into the record that submit sends. canDelete shows the delete button,
		// and canChangeMode enables the mode selector.
		final JSONObject pmRecord = new JSONObject();
		// A null amount becomes 0 so the formatting and sums below never meet null.
		if (amount == null)
			amount = 0d;
		pmRecord.put("paymentMode", paymentMode);
		pmRecord.put("amount", amount);
		paymentRecords.add(pmRecord);
		final View view = this.getLayoutInflater().inflate(
				R.layout.item_checkout_payment_mode, null);
		final TextView tvPayBalance = (TextView) view
				.findViewById(R.id.pay_balance);
		final TextView tvPayGiveBalance = (TextView) view
				.findViewById(R.id.pay_give_balance);
		final TextView tvAmount = (TextView) view.findViewById(R.id.amount);
		final View llMemberCardBalance = view
				.findViewById(R.id.ll_member_card_balance);
		tvAmount.setText(CherryUtils.formatAmount(amount));
		// Editing the real-balance part caps it at the card balance, then sets the row amount to
		// balancePay + giveBalancePay. For example, with a balance of 40 and an entry of 60, it
		// stores 40, plus any given part.
		tvPayBalance.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				Double balance = memberCardObj.getDoubleValue("balance");
				// The dialog opens only when the card has a positive balance.
				if (balance <= 0) {
					AddMemberCardPrestore.this.showShortToast("余额为0");
				} else {
					new InputMoneyDialog(AddMemberCardPrestore.this,
							"请输入使用余额支付的金额", pmRecord.getDouble("balancePay")) {
						public boolean onInputOk(String s) {
							Double balancePay = 0d;
							if (!TextUtils.isEmpty(s)) {
								balancePay = DataConvert.toDouble(s);
							}
							Double memberCardBalance = memberCardObj
									.getDouble("balance");
							if (memberCardBalance != null) {
								if (balancePay > memberCardBalance) {
									balancePay = memberCardBalance;
								}
							}
							tvPayBalance.setText(CherryUtils
									.formatAmount(balancePay));
							pmRecord.put("balancePay", balancePay);
							Double giveBalancePay = pmRecord
									.getDouble("giveBalancePay");
							if (giveBalancePay == null) {
								giveBalancePay = 0d;
							}
							// The row total is always rebuilt from the two parts, not typed in
							// directly here.
							Double amount = balancePay + giveBalancePay;
							pmRecord.put("amount", amount);
							tvAmount.setText(CherryUtils.formatAmount(amount));
							calcTotalPayAmount();
							return true;
						}
					};
				}
			}
		});
		// Does the same for the given balance, capped at giveBalance and added to the current
		// balancePay.
		tvPayGiveBalance.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Double giveBalance = memberCardObj.getDoubleValue("giveBalance");
				if (giveBalance <= 0) {
					AddMemberCardPrestore.this.showShortToast("赠送余额为0");
				} else {
					new InputMoneyDialog(AddMemberCardPrestore.this,
							"请输入使用赠送余额支付的金额",
							pmRecord.getDouble("giveBalancePay")) {
						public boolean onInputOk(String s) {
							Double giveBalancePay = 0d;
							if (!TextUtils.isEmpty(s)) {
								giveBalancePay = DataConvert.toDouble(s);
							}
							Double memberGiveCardBalance = memberCardObj
									.getDouble("giveBalance");
							if (memberGiveCardBalance != null) {
								if (giveBalancePay > memberGiveCardBalance) {
									giveBalancePay = memberGiveCardBalance;
								}
							}
							tvPayGiveBalance.setText(CherryUtils
									.formatAmount(giveBalancePay));
							pmRecord.put("giveBalancePay", giveBalancePay);
							Double balancePay = pmRecord.getDouble("balancePay");
							if (balancePay == null) {
								balancePay = 0d;
							}
							Double amount = balancePay + giveBalancePay;
							pmRecord.put("amount", amount);
							tvAmount.setText(CherryUtils.formatAmount(amount));
							calcTotalPayAmount();
							return true;
						}
					};
				}
			}
		});
		// The balance split is shown only for member card rows; other modes keep that part of the
		// layout as inflated.
		if ("会员卡余额".equals(paymentMode)) {
			changeMemberCardPayAmount(pmRecord, view);
		}
		if (canDelete) {
			ImageButton ibDelete = (ImageButton) view
					.findViewById(R.id.delete);
			ibDelete.setVisibility(View.VISIBLE);
			// 删除按钮
			ibDelete.setOnClickListener(new OnClickListener() {
				// The listener keeps its own reference to the record so a click removes the record
				// that belongs to this row's view.
				private JSONObject obj = pmRecord;

				@Override
				public void onClick(View v) {
					llPaymentModes.removeView(view);
					paymentRecords.remove(obj);
					calcTotalPayAmount();
				}
			});
		}
		final Button btnMode = (Button) view.findViewById(R.id.payment_mode);
		// The first rows built by changeRealPayAmount pass true, so their mode can be switched
		// even though they cannot be deleted.
		btnMode.setEnabled(canChangeMode);
		btnMode.setText(paymentMode);
		// Needed because inside the PopMenu subclass below, this refers to the menu, not the
		// activity.
		final AddMemberCardPrestore prestore = this;
		btnMode.setOnClickListener(new OnClickListener() {
			private JSONObject obj = pmRecord;

			@Override
			public void onClick(View v) {
				PopMenu pm = new PopMenu(prestore, mScreenWidth,
						ViewGroup.LayoutParams.WRAP_CONTENT) {
					@Override
					protected void onMenuClick(int position, String text,
							Map<String, Object> item) {
						btnMode.setText(text);
						// The new mode is written to the record before any recalculation, since
						// calcTotalPayAmount reads paymentMode from the first record.
						obj.put("paymentMode", text);
						// Choosing the member card calls changeRealPayAmount, which removes all
						// rows, this one included, and rebuilds them with a fresh card row.
						if ("会员卡余额".equals(text)) {
							llMemberCardBalance.setVisibility(View.VISIBLE);
							changeRealPayAmount(needPayAmount);
						} else {
							llMemberCardBalance.setVisibility(View.GONE);
							llWarningInfo.setVisibility(View.GONE);
							calcTotalPayAmount();
						}
					}
				};
				for (PaymentMode p : paymentModes) {
					pm.addItem(p.getName());
				}
				// The member card option is offered only on the first row, which matches where
				// changeRealPayAmount puts the card row.
				if (llPaymentModes.indexOfChild(view) == 0) {
					pm.addItem("会员卡余额");
				}
				pm.setWidth(btnMode.getWidth());
				pm.showAsDropDown(btnMode);
			}
		});
		tvAmount.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new InputMoneyDialog(AddMemberCardPrestore.this, "请输入支付的金额",
						pmRecord.getDouble("amount")) {
					public boolean onInputOk(String s) {
						Double amount = 0d;
						// Empty input keeps the dialog open; a typed amount replaces the row
						// total.
						if (TextUtils.isEmpty(s)) {
							showShortToast("请输入金额");
							return false;
						} else {
							amount = DataConvert.toDouble(s);
						}
						String paymentMode = pmRecord.getString("paymentMode");
						if ("会员卡余额".equals(paymentMode)) {
							Double balance = memberCardObj.getDoubleValue("balance");
							Double giveBalance = memberCardObj
									.getDoubleValue("giveBalance");
							// A card row cannot exceed balance plus given balance, so 500 typed
							// against 120 + 50 becomes 170, and is then split again between the
							// two balances.
							if (amount > balance + giveBalance) {
								amount = balance + giveBalance;
							}
							pmRecord.put("amount", amount);
							changeMemberCardPayAmount(pmRecord, view);
						} else {
							pmRecord.put("amount", amount);
						}
						tvAmount.setText(CherryUtils.formatAmount(amount));
						calcTotalPayAmount();
						return true;
					}
				};
			}
		});
		// The view is added last, after the record, so the row index used by the mode menu matches
		// the record index.
		llPaymentModes.addView(view);
	}

	/**
	 * Requests the shop employee list and appends each entry of "rows" to empList; a non-200
	 * response shows a toast and leaves the list as it was.
	 */
	private void loadEmployees() {
		@SuppressWarnings("serial")
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpResult result) {
				// Hides any loading dialog that another request may have left open.
				hideLoadingDialog();
				super.onPostExecute(result);
				if (result.getStatusCode() == HttpURLConnection.HTTP_OK) {
					JSONObject obj = JSONObject.parseObject(result.getData());
					JSONArray arr = obj.getJSONArray("rows");
					JSONObject item;
					for (int i = 0; i < arr.size(); i++) {
						item = arr.getJSONObject(i);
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

	/** 加载支付方式 */
	private void loadPaymentModes() {
		// The request is handed straight to the thread pool executor rather than through start.
		@SuppressWarnings("serial")
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpResult result) {
				super.onPostExecute(result);
				if (result.getStatusCode() == HttpURLConnection.HTTP_OK) {
					String str = result.getData();
					// The parsed list replaces the field object as a whole.
					paymentModes = JSON.parseArray(str, PaymentMode.class);
				} else {
					showShortToast("读取付款方式错误");
				}
				// The cash fallback makes sure get(0) never fails after loading, even when the
				// request fails or returns no modes.
				if (paymentModes.isEmpty()) {
					PaymentMode pm = new PaymentMode("现金");// 默认现金
					paymentModes.add(pm);
				}
			}
		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				new HttpAsyncTask.HttpRequestParam[] { new HttpAsyncTask.HttpRequestParam(
						"http://crm.example:8616/crm/getPaymentModeList.action",
						null) });
	}

	/**
	 * Fetches the promotions that apply to a new service or commodity line and only then adds the
	 * line to the adapter, so a failed request means the line is never added. The list shown to
	 * the user starts with "none", then the member card discount, which is preselected when a card
	 * is present, then the server's promotions.
	 */
	private void loadPromoItems(final JSONObject item) {
		@SuppressWarnings("serial")
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpResult result) {
				super.onPostExecute(result);
				hideLoadingDialog();
				if (result.getStatusCode() == HttpURLConnection.HTTP_OK) {
					JSONArray promoItems = JSONArray.parseArray(result.getData());
					logWarn(promoItems.toJSONString());
					// The member card option already matches the discountPrice set in
					// onActivityResult, so picking it up front leaves the price unchanged.
					if (AddMemberCardPrestore.this.memberCardObj != null) {
						JSONObject memberCardItem = new JSONObject();
						memberCardItem.put("promoNumber", "memberCard");
						if ("service".equals(item.getString("category"))) {
							memberCardItem.put(
									"promoName",
									"会员卡服务折扣:"
											+ CherryUtils
													.formatDiscount(AddMemberCardPrestore.this.serviceDiscount));
						} else {
							memberCardItem.put(
									"promoName",
									"会员卡商品折扣:"
											+ CherryUtils
													.formatDiscount(AddMemberCardPrestore.this.commodityDiscount));
						}
						// The card option goes in at index 0, and "none" is then inserted ahead of
						// it.
						promoItems.add(0, memberCardItem);
						item.put("selectPromoItem", memberCardItem);
					}

					JSONObject noneItem = new JSONObject();
					noneItem.put("promoNumber", "none");
					noneItem.put("promoName", "无优惠");
					promoItems.add(0, noneItem);

					// Storing promoItems also makes getView show the promo row for this line.
					item.put("promoItems", promoItems);
					adapter.addItem(item);
				}
			}
		};
		// Commodities are looked up by model number and services by service type number.
		String category = item.getString("category");
		String dataNumber = item.getString("number");
		String dataTypeNumber;
		if ("service".equals(category)) {
			dataTypeNumber = item.getString("serviceTypeNumber");
		} else {
			dataTypeNumber = item.getString("commodityModelNumber");
		}
		// This uses memberNumber from the card JSON, not the card number that submit sends.
		String memberNumber = memberCardObj.getString("memberNumber");
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("category", category);
		requestParams.put("dataNumber", dataNumber);
		requestParams.put("dataTypeNumber", dataTypeNumber);
		requestParams.put("memberNumber", memberNumber);
		String url = "http://crm.example:8616/crmPromo/getAvailablePromoItem.action";
		// The loading dialog blocks further picks until the promotions arrive; onPostExecute hides
		// it.
		showLoadingDialog("数据加载中...", false);
		task.start(new HttpAsyncTask.HttpRequestParam[] { new HttpAsyncTask.HttpRequestParam(
				url, requestParams) });
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent data) {
		// 状态码判断
		if (resultCode == RESULT_OK) {
			// Only results with RESULT_OK are handled; a cancelled picker changes nothing.
			Bundle bundle;
			switch (requestCode) {
			// A picked service or commodity becomes a prepaid line priced with the card discount.
			// A repeat pick of the same line adds 1 to its count instead, up to its max.
			case RC_ADD_ITEM:// 添加服务或商品
				bundle = data.getExtras();
				String str = bundle.getString("data");
				JSONObject item = JSON.parseObject(str);
				// The sell record type is stored under "sellRecordType", where calcTotalAmount,
				// findSameItem and getView read it.
				item.put("sellRecordType", SellRecordType.PRESTORE);

				Double price = 0d;
				Long typeId = 0L;
				Integer discount = 100;
				// The kind of line is told by which name key the picker returned; if neither is
				// present, the price stays 0 and the discount stays 100.
				if (item.containsKey("serviceName")) {
					item.put("category", "service");
					price = item.getDouble("servicePrice");
					typeId = item.getLong("serviceTypeId");
					discount = serviceDiscount;
				} else if (item.containsKey("commodityName")) {
					item.put("category", "commodity");
					price = item.getDouble("commodityPrice");
					typeId = item.getLong("commodityModelId");
					discount = commodityDiscount;
				}
				item.put("price", price);
				item.put("typeId", typeId);
				// typeId is set on the new item first, since findSameItem matches service and
				// commodity lines on it.
				JSONObject obj = findSameItem(item);
				if (obj == null) {
					// For example, a price of 120 with a 90 discount gives 108.
					Double discountPrice = price * discount / 100;
					item.put("count", 1);
					item.put("discountPrice", discountPrice);
					item.put("totalPrice", discountPrice);
					item.put("max", MAX_BUY_NUMBER);
					// 获得优惠项目之后再加入适配器
					loadPromoItems(item);
				} else {
					// The existing line keeps its discountPrice, so any promotion price already
					// chosen is kept while the total is recomputed for the new count.
					int count = obj.getIntValue("count");
					int max = obj.getIntValue("max");
					if (count < max) {
						count++;
					} else {
						count = max;
						this.showShortToast("该项的购买上限为" + max);
					}
					Double discountPrice = obj.getDouble("discountPrice");
					obj.put("count", count);
					obj.put("totalPrice", discountPrice * count);
					adapter.notifyDataSetChanged();
				}
				break;
			// A package goes in at its own price, with no card discount and no promo lookup, so it
			// is added right away. A repeat pick adds 1 up to its max and takes the newly returned
			// price.
			case RC_ADD_PACKAGE: {// 添加套餐
				bundle = data.getExtras();
				str = bundle.getString("packageJson");
				item = JSON.parseObject(str);
				item.put("sellRecordType", SellRecordType.PRESTORE);
				item.put("category", "package");
				obj = findSameItem(item);
				Double discountPrice = item.getDouble("price");
				if (obj == null) {
					item.put("count", 1);
					item.put("discountPrice", discountPrice);
					item.put("totalPrice", discountPrice);
					item.put("max", MAX_BUY_NUMBER);
					adapter.addItem(item);
				} else {
					int count = obj.getIntValue("count");
					int max = obj.getIntValue("max");
					if (count < max) {
						count++;
					} else {
						count = max;
					}
					obj.put("count", count);
					obj.put("discountPrice", discountPrice);
					obj.put("totalPrice", discountPrice * count);
					adapter.notifyDataSetChanged();
				}
				break;
			}
			// A given line is priced at 0 percent, so it always costs 0; calcTotalAmount skips it,
			// and submit sends it under jsonGivings.
			case RC_ADD_GIVINGS:// 添加赠送项目
				bundle = data.getExtras();
				str = bundle.getString("data");
				item = JSON.parseObject(str);
				item.put("sellRecordType", SellRecordType.GIVE);

				price = 0d;
				typeId = 0L;
				discount = 0;// 0折
				if (item.containsKey("serviceName")) {
					item.put("category", "service");
					price = item.getDouble("servicePrice");
					typeId = item.getLong("serviceTypeId");
				} else if (item.containsKey("commodityName")) {
					item.put("category", "commodity");
					price = item.getDouble("commodityPrice");
					typeId = item.getLong("commodityModelId");
				}
				item.put("price", price);
				item.put("typeId", typeId);
				obj = findSameItem(item);
				if (obj == null) {
					Double discountPrice = price * discount / 100;
					item.put("count", 1);// 默认数量
					item.put("discountPrice", discountPrice);// 折后价格
					item.put("totalPrice", discountPrice);// 总价
					item.put("max", MAX_BUY_NUMBER);// 可以购买的最大数
					adapter.addItem(item);
				} else {
					int count = obj.getIntValue("count");
					int max = obj.getIntValue("max");
					if (count < max) {
						count++;
					} else {
						count = max;
						this.showShortToast("该项的购买上限为" + max);
					}
					Double discountPrice = obj.getDouble("discountPrice");
					obj.put("count", count);
					obj.put("totalPrice", discountPrice * count);
					adapter.notifyDataSetChanged();
				}
				break;
			// Adds the recharged and given amounts from the recharge screen to the card JSON, then
			// recalculates so the member card row can use the new balance.
			case RC_MEMBERCARD_RECHARGE:// 充值完成之后
				double rechargeAmount = data.getDoubleExtra("rechargeAmount",
						0d);
				double givingAmount = data.getDoubleExtra("givingAmount", 0d);
				double balance = memberCardObj.getDoubleValue("balance");
				double giveBalance = memberCardObj.getDoubleValue("giveBalance");
				memberCardObj.put("balance", balance + rechargeAmount);
				memberCardObj.put("giveBalance", giveBalance + givingAmount);
				TextView tvBalance = (TextView) flPanel1
						.findViewById(R.id.tv_balance);
				tvBalance.setText(CherryUtils.formatAmount(memberCardObj
						.getDouble("balance")));
				// calcResult rebuilds the payment rows from the new card balances.
				calcResult();
				break;
			}
			// Runs after every handled result. A new service or commodity is not in the adapter
			// yet at this point, because loadPromoItems adds it later.
			calcTotalAmount();
		}
	}

	/**
	 * Caches a row's child views in the row's tag so recycled rows skip findViewById.
	 */
	private final class ViewHolder {
		public ImageView ivCategory;
		public ImageView ivImage;
		public TextView tvName;
		public TextView tvOriginalPrice;
		public TextView tvDiscountPrice;
		public TextView tvTotalPrice;
		public TextView tvCount;
		public TextView tvDescription;
		public TextView tvType;
		public TextView tvSellRecordType;

		public TextView tvPackageName;
		public ImageButton ibLeft;
		public ImageButton ibRight;
		public TextView tvPromoItem;
	}

	/**
	 * Renders the order lines, which are the JSON maps held in data, and handles row-level edits:
	 * quantity buttons and promotion choice. Quantity edits call calcResult, so the due amount and
	 * payment rows follow them.
	 */
	private class PrestoreItemAdapter extends MapAdapter {
		public PrestoreItemAdapter(Context context,
				List<Map<String, Object>> data, ListView listView) {
			super(context, data, listView);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// 取出当前的Map对象
			final JSONObject item = (JSONObject) data.get(position);

			ViewHolder holder = null;
			// Rows are recycled, so everything set below must be reset on each bind, not only when
			// the view is first inflated.
			if (null == convertView) {
				// 获取View对象
				convertView = inflater.inflate(R.layout.item_checkout_item,
						null);
				// 创建Holder对象，并从View中进行缓存
				holder = new ViewHolder();
				holder.ivImage = (ImageView) convertView
						.findViewById(R.id.image);
				holder.ivCategory = (ImageView) convertView
						.findViewById(R.id.category);
				holder.tvName = (TextView) convertView.findViewById(R.id.name);
				holder.tvDescription = (TextView) convertView
						.findViewById(R.id.description);
				holder.tvType = (TextView) convertView.findViewById(R.id.type);
				holder.tvOriginalPrice = (TextView) convertView
						.findViewById(R.id.original_price);
				holder.tvOriginalPrice.getPaint().setFlags(
						Paint.STRIKE_THRU_TEXT_FLAG);
				holder.tvOriginalPrice.getPaint().setFlags(0);
				holder.tvDiscountPrice = (TextView) convertView
						.findViewById(R.id.discount_price);
				holder.tvTotalPrice = (TextView) convertView
						.findViewById(R.id.total_price);
				holder.tvCount = (TextView) convertView.findViewById(R.id.count);
				holder.tvSellRecordType = (TextView) convertView
						.findViewById(R.id.item_type);
				holder.tvPackageName = (TextView) convertView
						.findViewById(R.id.package_name);
				holder.ibLeft = (ImageButton) convertView
						.findViewById(R.id.left);
				holder.ibRight = (ImageButton) convertView
						.findViewById(R.id.right);
				holder.tvPromoItem = (TextView) convertView
						.findViewById(R.id.promo_item);
				holder.tvPackageName.setVisibility(View.GONE);
				// 将holder绑定到convertView
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The promo row is hidden and cleared on each bind; only service and commodity lines
			// that have promoItems show it again.
			String category = item.getString("category");
			LinearLayout llPrice = (LinearLayout) convertView
					.findViewById(R.id.ll_price);
			((View) holder.tvPromoItem.getParent()).setVisibility(View.GONE);
			holder.tvPromoItem.setText("");
			String sellRecordType = item.getString("sellRecordType");
			// Given and used lines hide the price block, since they are not charged; prepaid and
			// any other type show it.
			if (SellRecordType.USE.valueEquals(sellRecordType)) {
				holder.tvSellRecordType
						.setText(R.string.sell_record_type_use);
				holder.tvSellRecordType
						.setBackgroundResource(R.drawable.sell_record_type_use_bg);
				llPrice.setVisibility(View.GONE);
			} else if (SellRecordType.GIVE.valueEquals(sellRecordType)) {
				holder.tvSellRecordType
						.setText(R.string.sell_record_type_give);
				holder.tvSellRecordType
						.setBackgroundResource(R.drawable.sell_record_type_give_bg);
				llPrice.setVisibility(View.GONE);
			} else if (SellRecordType.PRESTORE.valueEquals(sellRecordType)) {
				holder.tvSellRecordType
						.setText(R.string.sell_record_type_prestore);
				holder.tvSellRecordType
						.setBackgroundResource(R.drawable.sell_record_type_prestore_bg);
				llPrice.setVisibility(View.VISIBLE);
			} else {
				holder.tvSellRecordType.setText(R.string.sell_record_type_buy);
				holder.tvSellRecordType
						.setBackgroundResource(R.drawable.sell_record_type_buy_bg);
				llPrice.setVisibility(View.VISIBLE);
			}
			// 加载图片
			String number = item.getString("number");
			// The image is fetched by category and item number.
			String url = UrlUtils.createGetImageUrl(null, category, number,
					"main");
			CherryUtils.loadHttpImage(url, holder.ivImage,
					16384, true, mAsyncTasks,
					R.drawable.default_image_small, null);
			// Each category reads its name, price and type from different keys: titleName and
			// price for packages, service fields for services, commodity fields for commodities.
			if ("package".equals(category)) {
				holder.ivCategory.setImageResource(R.drawable.item_package);
				holder.tvName.setText(item.getString("titleName"));// titleName
				holder.tvOriginalPrice.setText(CherryUtils
						.formatAmount(item.getDouble("price")));
				holder.tvDescription.setText(item.getString("description"));
				holder.tvType.setText("");
			} else if ("service".equals(category)) {

				if (item.get("promoItems") != null) {
					((View) holder.tvPromoItem.getParent())
							.setVisibility(View.VISIBLE);
				}
				JSONObject selectPromoItem = item
						.getJSONObject("selectPromoItem");
				if (selectPromoItem != null) {
					holder.tvPromoItem.setText(selectPromoItem
							.getString("promoName"));
				}
				holder.ivCategory.setImageResource(R.drawable.item_service);
				holder.tvName.setText(item.getString("serviceName"));
				holder.tvOriginalPrice.setText(CherryUtils
						.formatAmount(item.getDouble("servicePrice")));
				holder.tvDescription.setText(item.getString("description"));
				holder.tvType.setText(item.getString("serviceType"));
			} else if ("commodity".equals(category)) {
				if (item.get("promoItems") != null) {
					((View) holder.tvPromoItem.getParent())
							.setVisibility(View.VISIBLE);
				}
				JSONObject selectPromoItem = item
						.getJSONObject("selectPromoItem");
				if (selectPromoItem != null) {
					holder.tvPromoItem.setText(selectPromoItem
							.getString("promoName"));
				}
				holder.ivCategory.setImageResource(R.drawable.item_commodity);
				holder.tvName.setText(item.getString("commodityName"));
				holder.tvOriginalPrice.setText(CherryUtils
						.formatAmount(item.getDouble("commodityPrice")));
				holder.tvDescription.setText(item.getString("description"));
				holder.tvType.setText(item.getString("commodityModel"));
			}

			// Count, unit and total prices come from the line's stored fields, which the adding
			// and editing code keeps in step.
			holder.tvCount.setText(item.getString("count"));
			holder.tvDiscountPrice.setText(CherryUtils.formatAmount(item
					.getDouble("discountPrice")));
			holder.tvTotalPrice.setText(CherryUtils.formatAmount(item
					.getDouble("totalPrice")));

			// 给左右按钮绑定响应函数
			OnClickListener leftRightClickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					int viewId = v.getId();
					// 最大数量
					int max = item.getIntValue("max");
					// 数量
					Integer count = item.getInteger("count");
					// The count stays between 1 and the line's max; a missing count is treated as
					// 1. For example, at count 1 the left button does nothing, and at max the
					// right button does nothing.
					if (count == null) {
						count = 1;
					}
					if (viewId == R.id.left) {
						if (count > 1) {
							count--;
						}
					} else {
						if (count < max) {
							count++;
						}
					}
					Double discountPrice = item.getDouble("discountPrice");
					item.put("count", count);
					// totalPrice is rebuilt as discountPrice * count.
					item.put("totalPrice", discountPrice * count);
					notifyDataSetChanged();
					calcResult();
				}
			};
			holder.ibLeft.setOnClickListener(leftRightClickListener);
			holder.ibRight.setOnClickListener(leftRightClickListener);
			// Re-prices the line from the chosen promotion. "memberCard" applies the card's
			// percentage to price, "none" restores the full price, and a server promotion uses its
			// own price and purchase limit.
			OnClickListener promoItemClickListener = new OnClickListener() {
				@Override
				public void onClick(final View v) {
					JSONArray promoItems = item.getJSONArray("promoItems");
					JSONObject selectPromoItem = item
							.getJSONObject("selectPromoItem");
					// With no choice yet, "none" is preselected.
					String selected = "none";
					if (selectPromoItem != null) {
						selected = selectPromoItem.getString("promoNumber");
					}
					new SingleChoicDialog(AddMemberCardPrestore.this, "选择优惠活动",
							promoItems, "promoNumber", "promoName", selected) {
						@Override
						protected void onSelect(String selected,
								Map<String, Object> selectPromoItem) {
							if ("memberCard".equals(selected)) {
								// 使用会员卡折扣
								Double discountPrice;
								item.put("selectPromoItem", selectPromoItem);
								// Services use the service discount and commodities the commodity
								// discount; for example, 200 at 80 gives 160.
								if ("service".equals(item.getString("category"))) {
									discountPrice = item.getDouble("price")
											* serviceDiscount / 100;
								} else {
									discountPrice = item.getDouble("price")
											* commodityDiscount / 100;
								}
								int count = item.getIntValue("count");
								item.put("discountPrice", discountPrice);
								item.put("totalPrice", discountPrice * count);
								item.put("max", MAX_BUY_NUMBER);
								adapter.notifyDataSetChanged();
								((TextView) v).setText("");
							} else if ("none".equals(selected)) {
								// "none" resets the cap to MAX_BUY_NUMBER as well as the price.
								item.put("selectPromoItem", selectPromoItem);
								Double discountPrice = item.getDouble("price");
								int count = item.getIntValue("count");
								item.put("discountPrice", discountPrice);
								item.put("totalPrice", discountPrice * count);
								item.put("max", MAX_BUY_NUMBER);
								adapter.notifyDataSetChanged();
								((TextView) v).setText("");
							} else {
								item.put("selectPromoItem", selectPromoItem);
								// A server promotion supplies its own unit price in "price" and an
								// optional "maxBuyNumber".
								Double discountPrice = DataConvert
										.toDouble(selectPromoItem.get("price"));
								int count = item.getIntValue("count");
								Integer maxBuyNumber = DataConvert
										.toInteger(selectPromoItem
												.get("maxBuyNumber"));
								// A missing or zero limit falls back to MAX_BUY_NUMBER.
								if (maxBuyNumber == null
										|| maxBuyNumber.intValue() == 0) {
									maxBuyNumber = MAX_BUY_NUMBER;
								}
								// The count is cut down to the limit, so a line at 5 under a limit
								// of 3 drops to 3 and its total is recomputed for 3.
								if (count > maxBuyNumber) {
									count = maxBuyNumber;
								}
								item.put("count", count);
								item.put("max", maxBuyNumber);
								item.put("discountPrice", discountPrice);
								item.put("totalPrice", discountPrice * count);
								adapter.notifyDataSetChanged();
								((TextView) v)
										.setText(DataConvert
												.toString(selectPromoItem
														.get("promoName")));
							}
						};
					};
				}
			};
			holder.tvPromoItem.setOnClickListener(promoItemClickListener);
			// 返回convertView
			return convertView;
		}
	}

}
