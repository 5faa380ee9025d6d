/*
 * Drives a three-step checkout: choose a walk-in customer or a member's card, build a list of
 * items, then split the amount due across payment rows and submit everything to the server in one
 * request. Item rows are JSONObjects held by the inner adapter. calcTotalAmount derives the order
 * total from them, changeRealPayAmount rebuilds the payment rows for that total, and
 * calcTotalPayAmount sums the rows back up. The card and its discount percents are shared state:
 * changing them re-prices the item rows through the promo methods. calcResult runs the totalling
 * and the rebuild in the required order, and validate must pass before submit posts the order.
 */
package com.jalralor.crm.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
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
import com.jalralor.asyncTask.HttpAsyncTask.HttpRequestParam;
import com.jalralor.asyncTask.HttpAsyncTask.HttpResult;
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
import com.jalralor.view.SlideDragListView.RemoveDirection;
import com.jalralor.view.SlideDragListView.RemoveListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity listens for its own button clicks and for tab changes, so both onClick and
 * onCheckedChanged dispatch by comparing the source view against the stored fields.
 */
@SuppressLint("InflateParams")
public class Checkout extends BaseActivity implements OnClickListener, OnCheckedChangeListener {
	/**
	 * Cap stored as the "max" key on newly added service and commodity rows; the row's plus button
	 * and addBuyItem never raise "count" above it.
	 */
	private static final int MAX_BUY_NUMBER = 100;
	/**
	 * Sentinel promo number meaning "list price, no promotion"; it is kept off the submitted items
	 * because it is not a server promotion.
	 */
	private static final String NONE_PROMO_NUMBER = "none";
	/**
	 * Label paired with NONE_PROMO_NUMBER in the promo dialog and on the row.
	 */
	private static final String NONE_PROMO_NAME = "无优惠";
	// 会员卡优惠项目编号
	private static final String MEMBERCARD_PROMO_NUMBER = "memberCard";
	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them to decide how to
	 * read the returned extras.
	 */
	private static final int RC_ADD_ITEM = 1;
	private static final int RC_ADD_PACKAGE = 2;
	private static final int RC_ADD_PRESTORE = 3;
	private static final int RC_SELECT_MEMBERCARD = 4;
	private static final int RC_MEMBERCARD_RECHARGE = 5;

	/**
	 * Panels for the customer, item and payment steps; onCheckedChanged shows exactly one of them
	 * per tab.
	 */
	private FrameLayout flPanel1;
	private FrameLayout flPanel2;
	private FrameLayout flPanel3;
	private Button btnAddItem;
	private Button btnAddPackage;
	private Button btnAddPrestoreItem;
	private Button btnRecharge;
	private TextView tvCardAmount;
	private TextView tvTotalAmount;
	private TextView tvTotalPayAmount;
	private TextView tvDiffAmount;
	private SlideDragListView lvItem;
	private RadioGroup rgTopNav;
	private RadioGroup rgSelectCustomerType;
	private Button btnNext1;
	private Button btnNext2;
	private Button btnOk;
	private Button btnAddPaymentMode;
	private Button btnEmpSelect;
	private LinearLayout llPaymentModes;
	private LinearLayout llWarningInfo;
	private TextView tvTotalOrderAmount;

	/**
	 * Owns the item rows; each row carries category, sellRecordType, count, max, price,
	 * discountPrice, totalPrice and, for priced service or commodity rows, promoNumber and
	 * promoName.
	 */
	private CheckoutItemAdapter adapter;
	/**
	 * Filled asynchronously by loadPaymentModes; entry 0 is the default mode for new non-card
	 * payment rows, and the list is never left empty once that load finishes.
	 */
	private List<PaymentMode> paymentModes = new ArrayList<>();
	/**
	 * Kept parallel to the child views of llPaymentModes: addPaymentMode appends to both, and
	 * clearPaymentMode and the delete button remove from both. Each record has paymentMode and
	 * amount, and card-balance records also hold balancePay and giveBalancePay.
	 */
	private List<JSONObject> paymentRecords = new ArrayList<>();
	/**
	 * Source for the card chooser dialog; after loadMemberCardList succeeds, index 0 is a sentinel
	 * with id "-1" that means "no card".
	 */
	private JSONArray memberCardArr = new JSONArray();

	/**
	 * Null for a walk-in customer; then submit sends no customer number and loadPromoItems sends
	 * no member number.
	 */
	private JSONObject customerObj;
	private JSONObject memberCardObj;

	/**
	 * Discounts are percentages where 100 means full price; a value of 0 read from a card is
	 * treated as 100 in useMemberCard.
	 */
	private int serviceDiscount = 100;
	private int commodityDiscount = 100;
	/**
	 * Sum of every payment record's amount, refreshed only by calcTotalPayAmount.
	 */
	private Double totalPayAmount = 0.0;
	/**
	 * Sum of discountPrice times count over all rows except prestore-use rows, rounded to two
	 * decimals.
	 */
	private Double totalOrderAmount = 0.0;
	/**
	 * Amount the customer owes. calcTotalAmount sets it to totalOrderAmount, and the total-amount
	 * dialog can override it until the next calcTotalAmount call.
	 */
	private Double needPayAmount = 0.0;
	/**
	 * Value of prestored services being used (price times count); it never enters needPayAmount
	 * and is shown only added to it in tvCardAmount.
	 */
	private Double usePrestoreAmount = 0.0;

	/**
	 * Employee rows filled by loadEmployees for the settling-employee dialog; empId defaults to
	 * the logged-in employee in initViews.
	 */
	private List<Map<String, Object>> empList = new ArrayList<>();
	private String empId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_checkout);

		initViews();
		initEvents();
		adapter = new CheckoutItemAdapter(this, new ArrayList<Map<String, Object>>(), lvItem);

		loadPaymentModes();
		fromMemberPay();
		fromBuy();
		loadEmployees();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		defaultFinish();
	}

	/**
	 * Seeds the item list from an "items" JSON array extra, sending package entries to
	 * addBuyPackage and all others to addBuyItem. It then marks the walk-in choice and jumps to
	 * the items tab.
	 */
	private void fromBuy() {
		String jsonItems = getIntent().getStringExtra("items");
		if (!TextUtils.isEmpty(jsonItems)) {
			JSONArray items = JSON.parseArray(jsonItems);
			if (!items.isEmpty()) {
				for (int i = 0; i < items.size(); i++) {
					JSONObject item = items.getJSONObject(i);
					String category = item.getString("category");
					if (!"package".equals(category)) {
						addBuyItem(item);
					} else {
						addBuyPackage(item);
					}
				}
				// The customer-type radio must be checked before the tab switch, because
				// onCheckedChanged bounces tab 1 back to tab 0 while no type is chosen; check()
				// does not fire the radio's click listener, so selectCustomer is not run here.
				rgSelectCustomerType.check(R.id.radio0);
				rgTopNav.check(R.id.radio1);
			}
		}
	}

	/**
	 * Handles two optional extras. A "memberCardId" triggers an asynchronous card fetch that
	 * applies the card on success. A "customer" JSON string is applied at once and then its card
	 * list is loaded. Because the fetch is asynchronous, selectCustomer's unuseMemberCard runs
	 * before the fetched card arrives, so the card is not cleared afterwards.
	 */
	private void fromMemberPay() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			String memberCardId = bundle.getString("memberCardId");
			if (memberCardId != null) {
				Map<String, String> requestParams = new HashMap<>();
				requestParams.put("memberCardId", memberCardId);
				HttpAsyncTask task = new HttpAsyncTask() {
					@Override
					protected void onPostExecute(HttpResult result) {
						// On a non-200 reply the card is not applied; the screen stays in its
						// no-card state.
						if (result.getStatusCode() != 200) {
							Checkout.this.showShortToast("系统异常, 请稍后重试!");
							Log.e("error",
									"http://crm-server.example:8616/crmMemberCardManage/getMemberCardById.action 状态码:"
											+ result.getStatusCode());
							return;
						}
						memberCardObj = JSONObject.parseObject(result.getData());
						// The customer-type choice is hidden so a checkout opened for a specific
						// card cannot be switched to walk-in.
						hideSelectCustomerType();
						useMemberCard();
					}
				};
				task.start(new HttpRequestParam[] {
						new HttpRequestParam(
								"http://crm-server.example:8616/crmMemberCardManage/getMemberCardById.action",
								requestParams) });
			}

			String jsonCustomer = bundle.getString("customer");
			if (!TextUtils.isEmpty(jsonCustomer)) {
				customerObj = JSON.parseObject(jsonCustomer);
				selectCustomer();
				hideSelectCustomerType();
				loadMemberCardList();
			}
		}
	}

	@Override
	protected void initViews() {
		btnAddItem = (Button) findViewById(R.id.add_item);
		btnAddPackage = (Button) findViewById(R.id.add_package);
		btnAddPrestoreItem = (Button) findViewById(R.id.add_prestore_item);
		btnRecharge = (Button) findViewById(R.id.recharge);
		tvCardAmount = (TextView) findViewById(R.id.tv_card_amount);
		tvTotalAmount = (TextView) findViewById(R.id.total_amount);
		tvTotalPayAmount = (TextView) findViewById(R.id.total_pay_amount);
		tvDiffAmount = (TextView) findViewById(R.id.diff_amount);
		tvTotalOrderAmount = (TextView) findViewById(R.id.total_order_amount);
		lvItem = (SlideDragListView) findViewById(R.id.lv_item);
		rgTopNav = (RadioGroup) findViewById(R.id.rg_top_nav);

		flPanel1 = (FrameLayout) findViewById(R.id.panel1);
		flPanel2 = (FrameLayout) findViewById(R.id.panel2);
		flPanel3 = (FrameLayout) findViewById(R.id.panel3);
		rgSelectCustomerType = (RadioGroup) findViewById(R.id.rg_select_customer_type);
		btnNext1 = (Button) findViewById(R.id.next1);
		btnNext2 = (Button) findViewById(R.id.next2);
		btnOk = (Button) findViewById(R.id.ok);
		btnAddPaymentMode = (Button) findViewById(R.id.add_payment_mode);
		llPaymentModes = (LinearLayout) findViewById(R.id.ll_payment_mode);
		llWarningInfo = (LinearLayout) findViewById(R.id.ll3);
		btnEmpSelect = (Button) findViewById(R.id.btn_emp_select);
		// The settling employee defaults to the logged-in one; selectEmployee can change empId
		// before submit sends it.
		empId = Config.getEmployeeObj().getString("id");
		btnEmpSelect.setText(Config.getEmployeeObj().getString("name"));
	}

	@Override
	protected void initEvents() {
		btnAddItem.setOnClickListener(this);
		btnAddPackage.setOnClickListener(this);
		btnAddPrestoreItem.setOnClickListener(this);
		btnRecharge.setOnClickListener(this);
		btnAddPaymentMode.setOnClickListener(this);
		btnEmpSelect.setOnClickListener(this);

		// Swiping a row away removes it and then calcResult recomputes totals and rebuilds the
		// payment rows, discarding any manual payment edits.
		lvItem.setRemoveListener(new RemoveListener() {
			@Override
			public void removeItem(RemoveDirection direction, int position) {
				adapter.removeItem(position);
				calcResult();
			}
		});
		rgTopNav.setOnCheckedChangeListener(this);

		// Choosing walk-in clears the customer; selectCustomer then hides the customer info and
		// drops any card, which resets discounts to 100.
		rgSelectCustomerType.findViewById(R.id.radio0).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				customerObj = null;
				selectCustomer();
			}
		});

		// Opens the customer picker; the chosen customer comes back through onActivityResult under
		// RC_SELECT_MEMBERCARD.
		rgSelectCustomerType.findViewById(R.id.radio1).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectMemberCard();
			}
		});
		btnNext1.setOnClickListener(this);
		btnNext2.setOnClickListener(this);
		btnOk.setOnClickListener(this);

		tvTotalAmount.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Lets the cashier override the amount due; an empty entry is refused with a toast
				// and false is returned, otherwise changeRealPayAmount rebuilds the payment rows
				// for the new figure.
				new InputMoneyDialog(Checkout.this, "请输入应付金额", needPayAmount) {
					@Override
					public boolean onInputOk(String value) {
						boolean accepted = false;
						if (!TextUtils.isEmpty(value)) {
							changeRealPayAmount(DataConvert.toDouble(value));
							accepted = true;
						} else {
							showShortToast("请输入应付金额");
						}
						return accepted;
					}
				};
			}
		});
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (group == rgTopNav) {
			switch (checkedId) {
			case R.id.radio0:
				flPanel1.setVisibility(View.VISIBLE);
				flPanel2.setVisibility(View.GONE);
				flPanel3.setVisibility(View.GONE);
				break;
			case R.id.radio1:
				if (rgSelectCustomerType.getCheckedRadioButtonId() != -1) {
					flPanel1.setVisibility(View.GONE);
					flPanel2.setVisibility(View.VISIBLE);
					flPanel3.setVisibility(View.GONE);
				} else {
					rgTopNav.check(R.id.radio0);
					showShortToast("请先选择客户");
				}
				break;
			case R.id.radio2:
				if (rgSelectCustomerType.getCheckedRadioButtonId() != -1) {
					flPanel1.setVisibility(View.GONE);
					flPanel2.setVisibility(View.GONE);
					flPanel3.setVisibility(View.VISIBLE);
					// Every time the payment tab opens, totals are recalculated and payment rows
					// rebuilt from the current items, so edits made on this panel earlier are
					// replaced.
					calcResult();
				} else {
					rgTopNav.check(R.id.radio0);
					showShortToast("请先选择客户");
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Each button opens a picker for a result, except the payment, step, confirm and employee
		// buttons, which act locally.
		if (v == btnAddItem) {
			Intent intent = new Intent();
			intent.putExtra("mode", 2);
			intent.setClass(this, ServiceCommodityManage.class);
			startActivityForResult(intent, RC_ADD_ITEM);
		} else if (v == btnAddPackage) {
			// goto choose package page
			Bundle bundle = new Bundle();
			bundle.putString("operateItemFlag", OperateItemFlag.getValue(OperateItemFlag.SELECT_ITEM));
			startActivityForResult(ShopPackageManage.class, RC_ADD_PACKAGE, bundle);
		} else if (v == btnAddPrestoreItem) {
			// goto choose memberCard prestore page
			Bundle bundle = new Bundle();
			// The prestore picker is keyed by the current card id, so this path relies on
			// memberCardObj being set; the button is only made visible by useMemberCard.
			bundle.putLong("memberCardId", memberCardObj.getLong("id"));
			startActivityForResult(MemberCardPrestore.class, RC_ADD_PRESTORE, bundle);
		} else if (v == btnRecharge) {
			Bundle bundle = new Bundle();
			bundle.putString("memberCard", memberCardObj.toJSONString());
			// The card travels as a JSON string, and changeDiscount is passed as false to the
			// recharge screen; the returned amounts are merged in onActivityResult.
			bundle.putBoolean("changeDiscount", false);
			startActivityForResult(MemberCardRecharge.class, RC_MEMBERCARD_RECHARGE, bundle);
		} else if (v == btnAddPaymentMode) {
			// Adds a row only when payments fall short, pre-filled with the shortfall rounded to
			// two decimals, in the first payment mode, deletable and with a changeable mode. For
			// example, need 150 and paid 100 gives a new row of 50.
			if (needPayAmount > totalPayAmount) {
				addPaymentMode(paymentModes.get(0).getName(), CherryUtils.round(needPayAmount - totalPayAmount, 2),
						true, true);
				calcTotalPayAmount();
			}
		} else if (v == btnNext1) {
			rgTopNav.check(R.id.radio1);
		} else if (v == btnNext2) {
			rgTopNav.check(R.id.radio2);
		} else if (v == btnOk) {
			// Submission happens only after validate passes and the user confirms the dialog.
			if (validate()) {
				new AlertDialog.Builder(this).setTitle("确认结账").setMessage("确认要结账吗?")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								submit();
							}
						}).setNegativeButton("取消", null).show();
			}
		} else if (v == btnEmpSelect) {
			selectEmployee();
		}
	}

	/**
	 * Single-choice dialog keyed by "id" and labelled by "name", preselecting the current empId;
	 * picking updates both empId and the button text.
	 */
	private void selectEmployee() {
		new SingleChoicDialog(this, "选择结算员工", empList, "id", "name", empId) {
			protected void onSelect(String selected, Map<String, Object> item) {
				empId = selected;
				btnEmpSelect.setText(DataConvert.toString(item.get("name")));
			}
		};
	}

	/**
	 * Requires at least one row (otherwise jumps to the items tab) and requires the amount due and
	 * the amount paid to match after rounding both to two decimals. For example, 99.999 paid
	 * against 100.00 due passes, because 99.999 rounds to 100.00.
	 */
	private boolean validate() {
		boolean valid = false;
		if (adapter.getCount() == 0) {
			rgTopNav.check(R.id.radio1);
			showShortToast("至少有一个消费项目");
		} else if (Double.compare(CherryUtils.round(needPayAmount, 2), CherryUtils.round(totalPayAmount, 2)) != 0) {
			showShortToast("实际付款金额与应付款金额不相等");
		} else {
			valid = true;
		}
		return valid;
	}

	/**
	 * Maps the server's business error code to a toast; unknown codes keep the generic failure
	 * text.
	 */
	private void showBusinessError(int errorCode) {
		String msg = "操作失败";
		switch (errorCode) {
		case 1:
			msg = "结账的店铺信息错误";
			break;
		case 2:
			msg = "会员卡信息错误";
			break;
		case 3:
			msg = "客户信息错误";
			break;
		case 4:
			msg = "员工信息错误";
			break;
		// The two insufficient-balance codes also close the screen, so the checkout has to be
		// started again with fresh card balances.
		case 5:
			msg = "会员卡余额不足,请重新操作";
			defaultFinish();
			break;
		case 6:
			msg = "会员卡赠送余额不足,请重新操作";
			defaultFinish();
			break;
		case 7:
			msg = "实际付款金额与应付款金额不相等";
			break;
		default:
			break;
		}
		showShortToast(msg);
	}

	/**
	 * Posts the whole checkout as form parameters. The reply's result 0 means success, so the
	 * screen closes with RESULT_OK; 1 carries an error code for showBusinessError; anything else,
	 * or a non-200 status, gets the generic failure toast.
	 */
	private void submit() {
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPreExecute() {
				showLoadingDialog("正在进行结算...", false);
			};

			@Override
			protected void onPostExecute(HttpResult result) {
				super.onPostExecute(result);
				hideLoadingDialog();

				if (result.getStatusCode() == 200) {
					RequestResult rr = JSON.parseObject(result.getData(), RequestResult.class);
					if (rr.getResult() == 0) {
						showShortToast("操作成功");
						Checkout.this.setResult(Activity.RESULT_OK);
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
		Map<String, String> requestParams = new HashMap<String, String>();
		// Card and customer numbers are sent only when present, so a walk-in checkout carries
		// neither.
		if (memberCardObj != null) {
			requestParams.put("memberCardNumber", memberCardObj.getString("number"));
		}
		if (customerObj != null) {
			requestParams.put("customerNumber", customerObj.getString("number"));
		}
		requestParams.put("needPayAmount", DataConvert.toString(needPayAmount));
		// Each row is reduced to the fields the server takes. typeId comes from serviceTypeId for
		// services and commodityModelId for commodities, and package rows carry none.
		List<JSONObject> items = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			JSONObject obj = (JSONObject) adapter.getItem(i);
			JSONObject item = new JSONObject();
			String category = obj.getString("category");
			item.put("sellRecordType", obj.getString("sellRecordType"));
			item.put("category", category);
			item.put("id", obj.get("id"));

			// for package item, no typeId
			if ("service".equals(category)) {
				item.put("typeId", obj.get("serviceTypeId"));
			} else if ("commodity".equals(category)) {
				item.put("typeId", obj.get("commodityModelId"));
			}

			item.put("count", obj.get("count"));
			item.put("discountPrice", obj.get("discountPrice"));

			// Only real server promotions are sent; the no-promo and member-card sentinels are
			// left out, so a card discount reaches the server only through discountPrice.
			if (!NONE_PROMO_NUMBER.equals(obj.getString("promoNumber")) && !MEMBERCARD_PROMO_NUMBER.equals(obj.getString("promoNumber"))) {
				item.put("promoNumber", obj.getString("promoNumber"));
			}
			items.add(item);
		}
		requestParams.put("jsonItems", JSON.toJSONString(items));
		List<JSONObject> pList = new ArrayList<>();
		// Records with an amount of 0 or less are dropped, and if none remain the
		// jsonPaymentRecords key is left out entirely; kept records go whole, including any
		// balancePay and giveBalancePay split.
		for (int i = 0; i < paymentRecords.size(); i++) {
			JSONObject obj = paymentRecords.get(i);
			Double amount = obj.getDouble("amount");
			if (amount > 0) {
				pList.add(obj);
			}
		}
		if (!pList.isEmpty()) {
			requestParams.put("jsonPaymentRecords", JSON.toJSONString(pList));
		}
		requestParams.put("empId", empId);
		String url = "http://crm-server.example:8616/crmBusinessManage/checkout.action";
		task.start(new HttpRequestParam[] { new HttpRequestParam(url, requestParams) });
	}

	/**
	 * Sets the amount due, refreshes both amount labels and replaces all payment rows with one
	 * default row. With a card, it adds a fixed card-balance row capped at balance plus give
	 * balance, showing a warning when the card cannot cover it. Without a card, it adds a row in
	 * the first payment mode that cannot be deleted but can change mode. For example, need 300
	 * with balance 200 and give balance 50 gives a 250 row, the warning, and a difference of 50.
	 */
	private void changeRealPayAmount(Double value) {
		needPayAmount = value;
		tvTotalAmount.setText(CherryUtils.formatAmount(needPayAmount));
		tvCardAmount.setText(CherryUtils.formatAmount(usePrestoreAmount + needPayAmount));
		clearPaymentMode();

		if (memberCardObj != null) {
			// Missing balances count as 0, so a card lacking both fields shows the warning for any
			// positive amount and gets a 0 row.
			Double balance = memberCardObj.getDouble("balance");
			if (balance == null) {
				balance = 0d;
			}
			Double giveBalance = memberCardObj.getDouble("giveBalance");
			if (giveBalance == null) {
				giveBalance = 0d;
			}
			if (needPayAmount > (balance + giveBalance)) {
				// 会员卡余额不足
				llWarningInfo.setVisibility(View.VISIBLE);
				((TextView) llWarningInfo.findViewById(R.id.warning_info)).setText("会员卡余额不足,请先给会员卡充值");
				if (paymentRecords.isEmpty()) {
					addPaymentMode("会员卡余额", (balance + giveBalance), false, false);
				}
			} else {
				llWarningInfo.setVisibility(View.GONE);
				if (paymentRecords.isEmpty()) {
					addPaymentMode("会员卡余额", needPayAmount, false, false);
				}
			}
		} else {
			addPaymentMode(paymentModes.get(0).getName(), needPayAmount, false, true);
		}
		// With a card the add-payment button stays hidden (calcTotalPayAmount shows it only
		// without a card), so a shortfall on a card can only be closed by recharging.
		calcTotalPayAmount();
	}

	/**
	 * Opens the customer list in select mode with every customer shown; the result is read as a
	 * "customer" extra under RC_SELECT_MEMBERCARD.
	 */
	private void selectMemberCard() {
		Intent intent = new Intent();
		intent.setClass(this, CustomersManage.class);
		intent.putExtra("operateItemFlag", OperateItemFlag.SELECT_ITEM.getValue());
		intent.putExtra("showAll", true);
		intent.putExtra("title", "选择客户");
		startActivityForResult(intent, RC_SELECT_MEMBERCARD);
	}

	/**
	 * Loads the cards of the current customer by customer number, so customerObj must be set. Each
	 * card gets a "text" label of name and number for the chooser, and the "-1" no-card entry is
	 * put first. On failure memberCardArr keeps its previous contents.
	 */
	private void loadMemberCardList() {
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {

			@Override
			protected void onPostExecute(HttpResult result) {
				super.onPostExecute(result);
				hideLoadingDialog();

				if (result.getStatusCode() == 200) {
					memberCardArr = JSONArray.parseArray(result.getData());
					for (int i = 0; i < memberCardArr.size(); i++) {
						JSONObject obj = memberCardArr.getJSONObject(i);
						obj.put("text", obj.getString("name") + " " + obj.getString("number"));
					}

					JSONObject obj = new JSONObject();
					obj.put("id", "-1");
					obj.put("text", "不使用会员卡");
					memberCardArr.add(0, obj);
				}
			}
		};
		String url = "http://crm-server.example:8616/crmMemberCardManage/getMemberCardListByCustomer.action";
		Map<String, String> requestParams = new HashMap<>();
		requestParams.put("customerNumber", customerObj.getString("number"));
		// The loading dialog is shown before the request starts and hidden in onPostExecute
		// whatever the status.
		showLoadingDialog("正在加载数据...");
		task.start(new HttpRequestParam[] { new HttpRequestParam(url, requestParams) });
	}

	/**
	 * Rebinds the customer panel. Any current card is always dropped first, so card discounts
	 * never carry over to a newly chosen customer. With a customer, the member type is checked and
	 * name, sex icon and mobile are shown; without one, the info block is made INVISIBLE, keeping
	 * its space.
	 */
	private void selectCustomer() {
		LinearLayout llMemberInfo = (LinearLayout) flPanel1.findViewById(R.id.ll_member_info);
		TextView tvName = (TextView) flPanel1.findViewById(R.id.name);
		ImageView ivSex = (ImageView) flPanel1.findViewById(R.id.sex);
		TextView tvMobile = (TextView) flPanel1.findViewById(R.id.mobile);
		TextView tvNumber = (TextView) flPanel1.findViewById(R.id.number);
		tvNumber.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The chooser preselects the current card's id, or the "-1" sentinel when no card
				// is in use.
				String s = memberCardObj != null ? memberCardObj.getString("id") : "-1";
				new SingleChoicDialog(Checkout.this, "选择结账会员卡", memberCardArr, "id", "text", s) {
					@Override
					protected void onSelect(String selected, Map<String, Object> item) {
						if ("-1".equals(selected)) {
							unuseMemberCard();
						} else {
							// The chosen entry is copied through a JSON round trip, so later
							// balance changes such as a recharge update this copy, not the entry
							// in memberCardArr.
							memberCardObj = JSONObject.parseObject(JSONObject.toJSONString(item));
							useMemberCard();
						}
					};
				};
			}
		});

		unuseMemberCard();
		if (customerObj != null) {
			rgSelectCustomerType.check(R.id.radio1);
			llMemberInfo.setVisibility(View.VISIBLE);
			tvName.setText(customerObj.getString("name"));
			String sex = customerObj.getString("sex");
			if ("女".equals(sex)) {
				ivSex.setImageResource(R.drawable.female);
			} else {
				ivSex.setImageResource(R.drawable.male);
			}
			tvMobile.setText(customerObj.getString("mobile"));
		} else {
			llMemberInfo.setVisibility(View.INVISIBLE);
		}
	}

	private void hideSelectCustomerType() {
		// Relies on the panel's layout nesting: the first child of the panel's first child holds
		// the customer-type choice.
		LinearLayout layout_select_customer = (LinearLayout) flPanel1.getChildAt(0);
		((LinearLayout) layout_select_customer.getChildAt(0)).setVisibility(View.GONE);
	}

	/**
	 * Shows the card's number, name, discounts and balances, and makes the prestore button and the
	 * card-amount row visible. resetAllItemPromo then re-prices buy rows with the new discounts;
	 * totals are not recomputed here, so needPayAmount stays stale until the next calcTotalAmount
	 * or calcResult.
	 */
	private void useMemberCard() {
		if (memberCardObj != null) {
			TextView tvNumber = (TextView) flPanel1.findViewById(R.id.number);
			tvNumber.setText(memberCardObj.getString("number"));
			TextView tvType = (TextView) flPanel1.findViewById(R.id.type);
			tvType.setText(memberCardObj.getString("name"));

			TextView tvServiceDiscount = (TextView) flPanel1.findViewById(R.id.service_discount);
			tvServiceDiscount.setText(CherryUtils.formatDiscount(memberCardObj.getInteger("serviceDiscount")));
			TextView tvCommodityDiscount = (TextView) flPanel1.findViewById(R.id.commodity_discount);
			tvCommodityDiscount.setText(CherryUtils.formatDiscount(memberCardObj.getInteger("commodityDiscount")));
			// getIntValue returns 0 for a missing field, which is then read as no discount, so a
			// card without discount fields prices at 100 percent.
			serviceDiscount = memberCardObj.getIntValue("serviceDiscount");
			if (serviceDiscount == 0) {
				serviceDiscount = 100;
			}
			commodityDiscount = memberCardObj.getIntValue("commodityDiscount");
			if (commodityDiscount == 0) {
				commodityDiscount = 100;
			}

			TextView tvBalance = (TextView) flPanel1.findViewById(R.id.balance);
			Double balance = memberCardObj.getDouble("balance");
			if (balance == null)
				balance = 0d;
			tvBalance.setText(CherryUtils.formatAmount(balance));

			TextView tvGiveBalance = (TextView) flPanel1.findViewById(R.id.give_balance);
			Double giveBalance = memberCardObj.getDouble("giveBalance");
			if (giveBalance == null)
				giveBalance = 0d;
			tvGiveBalance.setText(CherryUtils.formatAmount(giveBalance));

			LinearLayout llMemberCardInfo = (LinearLayout) flPanel1.findViewById(R.id.member_card_info);
			llMemberCardInfo.setVisibility(View.VISIBLE);

			btnAddPrestoreItem.setVisibility(View.VISIBLE);
			((View) tvCardAmount.getParent()).setVisibility(View.VISIBLE);
			resetAllItemPromo();
		}
	}

	/**
	 * Reverses useMemberCard: clears the card, hides card-only controls and the warning, restores
	 * 100 percent discounts, re-prices buy rows at list price, and then recomputes totals so
	 * needPayAmount matches the new prices.
	 */
	private void unuseMemberCard() {
		memberCardObj = null;
		LinearLayout llMemberCardInfo = (LinearLayout) flPanel1.findViewById(R.id.member_card_info);
		llMemberCardInfo.setVisibility(View.INVISIBLE);
		TextView tvNumber = (TextView) flPanel1.findViewById(R.id.number);
		tvNumber.setText("");
		llWarningInfo.setVisibility(View.GONE);

		btnAddPrestoreItem.setVisibility(View.GONE);
		((View) tvCardAmount.getParent()).setVisibility(View.GONE);
		serviceDiscount = 100;
		commodityDiscount = 100;
		resetAllItemPromo();
		calcTotalAmount();
	}

	/**
	 * Recomputes both totals from scratch. For example, a buy service with discountPrice 80 and
	 * count 2, plus a prestore-use row with price 50 and count 1, gives an order total of 160, a
	 * need of 160 and a card amount of 210. Any manual override of needPayAmount is lost, and
	 * payment rows are left untouched.
	 */
	private void calcTotalAmount() {
		totalOrderAmount = 0.0;
		usePrestoreAmount = 0.0;
		for (int i = 0; i < adapter.getCount(); i++) {
			JSONObject item = (JSONObject) adapter.getItem(i);
			String sellRecordType = item.getString("sellRecordType");
			int count = item.getIntValue("count");
			if (SellRecordType.USE.valueEquals(sellRecordType)) {
				Double price = item.getDouble("price");
				usePrestoreAmount += (price * count);
			} else {
				Double discountPrice = item.getDouble("discountPrice");
				totalOrderAmount += (discountPrice * count);
			}
		}
		totalOrderAmount = CherryUtils.round(totalOrderAmount, 2);
		tvTotalOrderAmount.setText(CherryUtils.formatAmount(totalOrderAmount));
		needPayAmount = totalOrderAmount;
		tvTotalAmount.setText(CherryUtils.formatAmount(needPayAmount));
		tvCardAmount.setText(CherryUtils.formatAmount(usePrestoreAmount + needPayAmount));
	}

	/**
	 * Sums the payment records and shows the remaining difference. The difference row is visible
	 * only while something is still owed; an exact match or an overpayment hides it. For example,
	 * need 100 and paid 120 gives a difference of -20 with the row hidden.
	 */
	private void calcTotalPayAmount() {
		totalPayAmount = 0.0;
		for (int i = 0; i < paymentRecords.size(); i++) {
			JSONObject obj = paymentRecords.get(i);
			totalPayAmount += obj.getDouble("amount");
		}

		tvTotalPayAmount.setText(CherryUtils.formatAmount(totalPayAmount));
		tvDiffAmount.setText(CherryUtils.formatAmount(needPayAmount - totalPayAmount));

		if ((needPayAmount - totalPayAmount) > 0) {
			((View) tvDiffAmount.getParent()).setVisibility(View.VISIBLE);
			if (memberCardObj == null) {
				btnAddPaymentMode.setVisibility(View.VISIBLE);
			}
		} else {
			((View) tvDiffAmount.getParent()).setVisibility(View.GONE);
			btnAddPaymentMode.setVisibility(View.GONE);
		}
	}

	/**
	 * Totals must be computed first so the payment rows are rebuilt against the fresh amount due.
	 */
	private void calcResult() {
		calcTotalAmount();
		changeRealPayAmount(needPayAmount);
	}

	/**
	 * Views and records are cleared together to keep them paired one to one.
	 */
	private void clearPaymentMode() {
		llPaymentModes.removeAllViews();
		paymentRecords.clear();
	}

	/**
	 * Applies only to card-balance records. It fills balancePay and giveBalancePay from the
	 * record's amount by drawing on the recharge balance first and the give balance second. For
	 * example, an amount of 250 with balance 200 and give balance 80 gives 200 and 50. When
	 * balance equals the amount, the else branch still takes it all from balance with 0 from give
	 * balance. If both balances together fall short, the split sums to less than the amount, and
	 * the amount itself is not lowered.
	 */
	private void changeMemberCardPayAmount(final JSONObject pmRecord, View view) {
		if ("会员卡余额".equals(pmRecord.getString("paymentMode"))) {
			Double amount = pmRecord.getDouble("amount");
			View llMemberCardBalance = view.findViewById(R.id.ll_member_card_balance);
			final TextView tvBalance = (TextView) llMemberCardBalance.findViewById(R.id.balance);
			final TextView tvGiveBalance = (TextView) llMemberCardBalance.findViewById(R.id.give_balance);
			final TextView tvPayBalance = (TextView) llMemberCardBalance.findViewById(R.id.pay_balance);
			final TextView tvPayGiveBalance = (TextView) llMemberCardBalance.findViewById(R.id.pay_give_balance);
			llMemberCardBalance.setVisibility(View.VISIBLE);

			double balance = memberCardObj.getDoubleValue("balance");
			double giveBalance = memberCardObj.getDoubleValue("giveBalance");
			tvBalance.setText(CherryUtils.formatAmount(balance));
			tvGiveBalance.setText(CherryUtils.formatAmount(giveBalance));

			Double balancePay = 0d;
			Double giveBalancePay = 0d;
			if (balance > amount) {
				balancePay = amount;
				giveBalancePay = 0d;
			} else {
				balancePay = balance;
				amount = amount - balancePay;
				if (amount > 0) {
					if (giveBalance > amount) {
						giveBalancePay = amount;
					} else {
						giveBalancePay = giveBalance;
					}
				}
			}

			pmRecord.put("balancePay", balancePay);
			pmRecord.put("giveBalancePay", giveBalancePay);
			tvPayBalance.setText(CherryUtils.formatAmount(balancePay));
			tvPayGiveBalance.setText(CherryUtils.formatAmount(giveBalancePay));
		}
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("InflateParams")
	private void addPaymentMode(String paymentMode, Double amount, boolean canDelete, boolean canChangeMode) {
		// The record is added to paymentRecords here and its view is appended last, so each call
		// adds exactly one record and one view; a null amount is stored as 0.
		final JSONObject pmRecord = new JSONObject();
		if (amount == null)
			amount = 0d;
		pmRecord.put("paymentMode", paymentMode);
		pmRecord.put("amount", amount);
		paymentRecords.add(pmRecord);

		final View view = getLayoutInflater().inflate(R.layout.item_checkout_payment_mode, null);

		final TextView tvPayBalance = (TextView) view.findViewById(R.id.pay_balance);
		final TextView tvPayGiveBalance = (TextView) view.findViewById(R.id.pay_give_balance);
		final TextView tvAmount = (TextView) view.findViewById(R.id.amount);
		tvAmount.setText(CherryUtils.formatAmount(amount));

		// Edits the part paid from the recharge balance, clamping it to the card's balance; the
		// record amount becomes balancePay plus giveBalancePay. For example, balance 200, an entry
		// of 250 and giveBalancePay 30 store 200 and an amount of 230. An empty entry counts as 0.
		tvPayBalance.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Double balance = memberCardObj.getDouble("balance");
				if (balance <= 0) {
					showShortToast("余额为0");
				} else {
					new InputMoneyDialog(Checkout.this, "请输入使用余额支付的金额", pmRecord.getDouble("balancePay")) {
						@Override
						public boolean onInputOk(String value) {
							Double balancePay = 0d;
							if (!TextUtils.isEmpty(value)) {
								balancePay = DataConvert.toDouble(value);
							}
							Double memberCardBalance = memberCardObj.getDouble("balance");
							if (memberCardBalance != null && balancePay > memberCardBalance) {
								balancePay = memberCardBalance;
							}
							tvPayBalance.setText(CherryUtils.formatAmount(balancePay));
							pmRecord.put("balancePay", balancePay);
							Double giveBalancePay = pmRecord.getDouble("giveBalancePay");
							if (giveBalancePay == null)
								giveBalancePay = 0d;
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
		// Mirror of the balance editor for the give balance, clamping to the card's give balance
		// and recomputing the amount from both parts.
		tvPayGiveBalance.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Double giveBalance = memberCardObj.getDouble("giveBalance");
				if (giveBalance <= 0) {
					showShortToast("赠送余额为0");
				} else {
					new InputMoneyDialog(Checkout.this, "请输入使用赠送余额支付的金额", pmRecord.getDouble("giveBalancePay")) {
						@Override
						public boolean onInputOk(String value) {
							Double giveBalancePay = 0d;
							if (!TextUtils.isEmpty(value)) {
								giveBalancePay = DataConvert.toDouble(value);
							}
							Double memberGiveCardBalance = memberCardObj.getDouble("giveBalance");
							if (memberGiveCardBalance != null && giveBalancePay > memberGiveCardBalance) {
								giveBalancePay = memberGiveCardBalance;
							}
							tvPayGiveBalance.setText(CherryUtils.formatAmount(giveBalancePay));
							pmRecord.put("giveBalancePay", giveBalancePay);
							Double balancePay = pmRecord.getDouble("balancePay");
							if (balancePay == null)
								balancePay = 0d;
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

		// Card-balance rows get their two-part split filled in as soon as they are created.
		if ("会员卡余额".equals(paymentMode)) {
			changeMemberCardPayAmount(pmRecord, view);
		}

		if (canDelete) {
			ImageButton ibDelete = (ImageButton) view.findViewById(R.id.delete);
			ibDelete.setVisibility(View.VISIBLE);
			// Delete is offered only for rows added with canDelete; it removes both the view and
			// the captured record, then re-sums the payments.
			ibDelete.setOnClickListener(new OnClickListener() {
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
		btnMode.setEnabled(canChangeMode);
		btnMode.setText(paymentMode);
		// The mode dropdown offers every loaded payment mode name; choosing one only relabels the
		// button and the record, and leaves the amount as it was.
		btnMode.setOnClickListener(new OnClickListener() {
			private JSONObject obj = pmRecord;

			@SuppressWarnings("unchecked")
			@Override
			public void onClick(View v) {
				PopMenu pm = new PopMenu(Checkout.this, mScreenWidth, LayoutParams.WRAP_CONTENT) {
					@Override
					protected void onMenuClick(int position, String text, Map<String, Object> item) {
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

		tvAmount.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty entry is refused. A card-balance row is capped at balance plus give
				// balance and then re-split by changeMemberCardPayAmount, while other modes accept
				// any value. For example, balance 100 and give 20 turn an entry of 150 into 120,
				// split as 100 and 20.
				new InputMoneyDialog(Checkout.this, "请输入支付的金额", pmRecord.getDouble("amount")) {
					@Override
					public boolean onInputOk(String value) {
						Double amount = 0d;
						boolean accepted = false;
						if (TextUtils.isEmpty(value)) {
							showShortToast("请输入金额");
						} else {
							amount = DataConvert.toDouble(value);
							String paymentMode = pmRecord.getString("paymentMode");

							// 使用会员卡余额支付时需要重新分配充值余额和赠送余额的支付金额
							if ("会员卡余额".equals(paymentMode)) {
								double balance = memberCardObj.getDoubleValue("balance");
								double giveBalance = memberCardObj.getDoubleValue("giveBalance");

								if (amount > (balance + giveBalance)) {
									amount = (balance + giveBalance);
								}
								pmRecord.put("amount", amount);
								changeMemberCardPayAmount(pmRecord, view);
							} else {
								pmRecord.put("amount", amount);
							}
							tvAmount.setText(CherryUtils.formatAmount(amount));
							calcTotalPayAmount();
							accepted = true;
						}
						return accepted;
					}
				};
			}
		});

		llPaymentModes.addView(view);
	}

	/**
	 * Appends every object in the response's "rows" array to empList; on failure the list stays as
	 * it was and a toast is shown.
	 */
	private void loadEmployees() {
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpResult result) {
				Checkout.this.hideLoadingDialog();
				super.onPostExecute(result);
				if (result.getStatusCode() == 200) {
					JSONObject obj = JSONObject.parseObject(result.getData());
					JSONArray arr = obj.getJSONArray("rows");
					for (int i = 0; i < arr.size(); i++) {
						JSONObject item = arr.getJSONObject(i);
						empList.add(item);
					}
				} else {
					showShortToast("加载店铺员工列表失败");
				}
			}
		};
		task.start(new HttpRequestParam[] {
				new HttpRequestParam("http://crm-server.example:8616/crmEmployeeManage/employeeList.action", null) });
	}

	/**
	 * Replaces paymentModes with the server's list on success. Either way, an empty result is
	 * given a single cash entry, so entry 0 exists once this callback has run.
	 */
	private void loadPaymentModes() {
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpResult result) {
				super.onPostExecute(result);

				if (result.getStatusCode() == 200) {
					String str = result.getData();
					paymentModes = JSON.parseArray(str, PaymentMode.class);
				} else {
					showShortToast("读取付款方式错误");
				}

				if (paymentModes.isEmpty()) {
					PaymentMode pm = new PaymentMode("现金");
					paymentModes.add(pm);
				}
			}
		};
		task.start(new HttpRequestParam[] {
				new HttpRequestParam("http://crm-server.example:8616/crm/getPaymentModeList.action", null) });
	}

	/**
	 * Builds a pseudo promotion for the card discount. It returns null when there is no card, or
	 * when the row's category discount is 100 or more. For a category other than service or
	 * commodity it returns an object holding only promoNumber.
	 */
	private JSONObject getItemMemberCardPromo(final JSONObject item) {
		JSONObject memberCardPromo = null;
		if (memberCardObj != null) {
			String category = item.getString("category");
			memberCardPromo = new JSONObject();
			memberCardPromo.put("promoNumber", MEMBERCARD_PROMO_NUMBER);

			if ("service".equals(category)) {
				if (serviceDiscount >= 100) {
					memberCardPromo = null;
				} else {
					memberCardPromo.put("promoName", "会员卡服务折扣:" + CherryUtils.formatDiscount(serviceDiscount));
				}
			} else if ("commodity".equals(category)) {
				if (commodityDiscount >= 100) {
					memberCardPromo = null;
				} else {
					memberCardPromo.put("promoName", "会员卡商品折扣:" + CherryUtils.formatDiscount(commodityDiscount));
				}
			}
		}
		return memberCardPromo;
	}

	private JSONObject getNonePromo() {
		JSONObject nonePromo = new JSONObject();
		nonePromo.put("promoNumber", NONE_PROMO_NUMBER);
		nonePromo.put("promoName", NONE_PROMO_NAME);
		return nonePromo;
	}

	/**
	 * Asks the server for promotions that apply to this row, by category, item number, type number
	 * (service type or commodity model) and the customer's member number. The dialog then lists
	 * no-promo first, the card discount second if any, and the server promotions after. A non-200
	 * reply only hides the loading dialog.
	 */
	private void loadPromoItems(final JSONObject item) {
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpResult result) {
				super.onPostExecute(result);
				hideLoadingDialog();

				if (result.getStatusCode() == 200) {
					JSONArray promoItems = JSONArray.parseArray(result.getData());
					logWarn(promoItems.toJSONString());

					// 如果会员卡有折扣,加上会员卡优惠项
					JSONObject memberCardItem = getItemMemberCardPromo(item);
					if (memberCardItem != null) {
						promoItems.add(0, memberCardItem);
					}
					JSONObject noneItem = new JSONObject();
					noneItem.put("promoNumber", NONE_PROMO_NUMBER);
					noneItem.put("promoName", NONE_PROMO_NAME);
					promoItems.add(0, noneItem);
					selectItemPromo(item, promoItems);
				}
			}
		};
		String category = item.getString("category");
		String dataNumber = item.getString("number");
		String dataTypeNumber = null;
		if ("service".equals(category)) {
			dataTypeNumber = item.getString("serviceTypeNumber");
		} else {
			dataTypeNumber = item.getString("commodityModelNumber");
		}

		String memberNumber = null;
		if (customerObj != null) {
			memberNumber = customerObj.getString("memberNumber");
		}

		Map<String, String> requestParams = new HashMap<>();
		requestParams.put("category", category);
		requestParams.put("dataNumber", dataNumber);
		requestParams.put("dataTypeNumber", dataTypeNumber);
		requestParams.put("memberNumber", memberNumber);

		String url = "http://crm-server.example:8616/crmPromo/getAvailablePromoItem.action";
		showLoadingDialog("正在读取促销信息...", false);
		task.start(new HttpRequestParam[] { new HttpRequestParam(url, requestParams) });
	}

	/**
	 * Preselects the row's current promoNumber. Choosing one re-prices the row and redraws the
	 * list, but totals are refreshed only on the next calcResult.
	 */
	private void selectItemPromo(final JSONObject item, JSONArray promos) {
		String selected = item.getString("promoNumber");
		new SingleChoicDialog(this, "选择优惠活动", promos, "promoNumber", "promoName", selected) {
			@Override
			protected void onSelect(String selected, Map<String, Object> selectPromoItem) {
				changeItemPromo(item, selectPromoItem);
				adapter.notifyDataSetChanged();
			}
		};
	}

	/**
	 * Only buy rows that are not packages are re-priced; any server promotion picked earlier on
	 * such a row is replaced by the default.
	 */
	private void resetAllItemPromo() {
		for (int i = 0; i < adapter.getCount(); i++) {
			JSONObject item = (JSONObject) adapter.getItem(i);
			final String sellRecordType = item.getString("sellRecordType");
			final String category = item.getString("category");

			if (SellRecordType.BUY.valueEquals(sellRecordType) && !"package".equals(category)) {
				setItemDefaultPromo(item);
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * The default is the card discount when one applies to the row's category, otherwise the
	 * no-promo list price.
	 */
	private void setItemDefaultPromo(JSONObject item) {
		JSONObject memberCardPromo = getItemMemberCardPromo(item);
		if (memberCardPromo != null) {
			changeItemPromo(item, memberCardPromo);
		} else {
			changeItemPromo(item, getNonePromo());
		}
	}

	/**
	 * Stores the promo on the row and re-prices it. The card promo takes price times the category
	 * discount over 100; because price is a Double this is floating division, so price 120 at 85
	 * gives 102, or 204 for a count of 2. No-promo uses the list price. Both reset max to 100
	 * without clamping count.
	 */
	private void changeItemPromo(JSONObject item, Map<String, Object> promoItem) {
		final String promoNumber = DataConvert.toString(promoItem.get("promoNumber"));
		final String promoName = DataConvert.toString(promoItem.get("promoName"));
		item.put("promoNumber", promoNumber);
		item.put("promoName", promoName);
		if (MEMBERCARD_PROMO_NUMBER.equals(promoNumber)) {
			Double discountPrice;
			if ("service".equals(item.getString("category"))) {
				discountPrice = item.getDouble("price") * serviceDiscount / 100;
			} else {
				discountPrice = item.getDouble("price") * commodityDiscount / 100;
			}
			int count = item.getIntValue("count");
			item.put("discountPrice", discountPrice);
			item.put("totalPrice", discountPrice * count);
			item.put("max", 100);
		} else if (NONE_PROMO_NUMBER.equals(promoNumber)) {
			Double discountPrice = item.getDouble("price");
			int count = item.getIntValue("count");
			item.put("discountPrice", discountPrice);
			item.put("totalPrice", discountPrice * count);
			item.put("max", 100);
		} else {
			// A server promo supplies its own price and purchase cap; a missing or 0 cap means
			// 100, and count is clamped to the cap. For example, a count of 5 with a maxBuyNumber
			// of 3 becomes 3, priced at the promo's price times 3.
			Double discountPrice = DataConvert.toDouble(promoItem.get("price"));
			int count = item.getIntValue("count");

			Integer maxBuyNumber = DataConvert.toInteger(promoItem.get("maxBuyNumber"));
			if (maxBuyNumber == null || maxBuyNumber == 0) {
				maxBuyNumber = 100;
			}
			if (count > maxBuyNumber) {
				count = maxBuyNumber;
			}
			item.put("count", count);
			item.put("max", maxBuyNumber);
			item.put("discountPrice", discountPrice);
			item.put("totalPrice", discountPrice * count);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only OK results are processed. A cancelled customer pick with no customer yet clears the
		// type choice, which keeps tabs 1 and 2 locked.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case RC_ADD_ITEM: {
				Bundle bundle = data.getExtras();
				String str = bundle.getString("data");
				JSONObject item = JSON.parseObject(str);
				addBuyItem(item);
			}
				break;

			case RC_ADD_PACKAGE: {
				Bundle bundle = data.getExtras();
				String str = bundle.getString("packageJson");
				JSONObject item = JSON.parseObject(str);
				addBuyPackage(item);
			}
				break;
			// Each chosen prestored service becomes a use-type service row. A new row uses
			// useCount as its count, a discountPrice of 0 (so it adds nothing to the order total)
			// and remainCount as max. An existing matching row has its count replaced by useCount
			// rather than increased.
			case RC_ADD_PRESTORE: {
				Bundle bundle = data.getExtras();
				String str = bundle.getString("prestoreServices");
				JSONArray arr = JSON.parseArray(str);
				for (int i = 0; i < arr.size(); i++) {
					JSONObject item = arr.getJSONObject(i);

					logWarn(item.toJSONString());
					// sellRecordType and category are set before findSameItem because the match
					// compares both.
					item.put("sellRecordType", SellRecordType.USE.getValue());
					item.put("category", "service");
					JSONObject obj = findSameItem(item);
					if (obj == null) {
						int useCount = item.getInteger("useCount");
						Double price = item.getDouble("price");
						item.put("count", useCount);
						item.put("discountPrice", 0d);
						item.put("totalPrice", price * useCount);
						// 最大值是剩余的数量
						item.put("max", item.getInteger("remainCount"));
						adapter.addItem(item);
					} else {
						obj.put("count", item.getInteger("useCount").intValue());
						adapter.notifyDataSetChanged();
					}
				}
			}
				break;
			case RC_SELECT_MEMBERCARD:// 选择客户
				// A newly chosen customer drops any current card in selectCustomer, and that
				// customer's cards are then loaded for the chooser.
				String jsonCustomer = data.getStringExtra("customer");
				customerObj = JSON.parseObject(jsonCustomer);
				selectCustomer();
				loadMemberCardList();
				break;
			case RC_MEMBERCARD_RECHARGE:
				// 会员卡充值成功
				double rechargeAmount = data.getDoubleExtra("rechargeAmount", 0);
				double givingAmount = data.getDoubleExtra("givingAmount", 0);
				serviceDiscount = data.getIntExtra("serviceDiscount", serviceDiscount);
				commodityDiscount = data.getIntExtra("commodityDiscount", commodityDiscount);

				double balance = memberCardObj.getDoubleValue("balance");
				double giveBalance = memberCardObj.getDoubleValue("giveBalance");

				memberCardObj.put("balance", balance + rechargeAmount);
				memberCardObj.put("giveBalance", giveBalance + givingAmount);
				memberCardObj.put("serviceDiscount", serviceDiscount);
				memberCardObj.put("commodityDiscount", commodityDiscount);

				TextView tvBalance = (TextView) flPanel1.findViewById(R.id.balance);
				tvBalance.setText(memberCardObj.getString("balance"));
				calcResult();
				break;
			default:
				break;
			}
			// Runs after every OK result to refresh the totals; it does not rebuild payment rows,
			// which only calcResult does.
			calcTotalAmount();
		} else {
			if (requestCode == RC_SELECT_MEMBERCARD) {
				// 没有选择到客户
				if (customerObj == null) {
					rgSelectCustomerType.clearCheck();
				}
			}
		}
	}

	/**
	 * Packages are matched by id. A new package starts at count 1 with its price as discountPrice
	 * and a max of 100. A repeat adds 1 up to max and refreshes the price from the incoming item.
	 * Packages never get promo fields.
	 */
	private void addBuyPackage(JSONObject item) {
		item.put("sellRecordType", SellRecordType.BUY.getValue());
		item.put("category", "package");
		JSONObject obj = findSameItem(item);

		Double discountPrice = item.getDouble("price");

		if (obj == null) {
			item.put("count", 1);
			item.put("discountPrice", discountPrice);
			item.put("totalPrice", discountPrice);
			item.put("max", 100);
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
	}

	/**
	 * Category, price and typeId come from whichever name key is present, servicePrice or
	 * commodityPrice. If neither name key is present, price and typeId stay 0 and category is left
	 * as given.
	 */
	private void addBuyItem(JSONObject item) {
		item.put("sellRecordType", SellRecordType.BUY.getValue());
		Double price = 0d;
		Long typeId = 0l;
		if (item.containsKey("serviceName")) {
			// service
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

		// Buy rows are matched by typeId, so an item whose typeId equals an existing row's only
		// raises that row's count, up to max. For example, max 3 and count 3 keep 3 and show the
		// limit toast. A new row gets MAX_BUY_NUMBER and its default promo before it is added.
		JSONObject obj = findSameItem(item);
		if (obj == null) {
			item.put("count", 1);
			item.put("max", MAX_BUY_NUMBER);
			setItemDefaultPromo(item);
			adapter.addItem(item);
		} else {
			int count = obj.getIntValue("count");
			int max = obj.getIntValue("max");
			if (count < max) {
				count++;
			} else {
				count = max;
				showShortToast("该项的购买上限为" + max);
			}
			Double discountPrice = obj.getDouble("discountPrice");
			obj.put("count", count);
			obj.put("totalPrice", discountPrice * count);
			adapter.notifyDataSetChanged();
		}

	}

	/**
	 * Returns the first row with the same category and sellRecordType. Packages and prestore-use
	 * rows must then share the id, while other rows must share the typeId. It returns null when
	 * nothing matches.
	 */
	private JSONObject findSameItem(JSONObject item) {
		Long findId = item.getLong("id");
		Long findTypeId = item.getLong("typeId");
		String findSellRecordType = item.getString("sellRecordType");
		String findCategory = item.getString("category");
		for (int i = 0; i < adapter.getCount(); i++) {
			JSONObject item1 = (JSONObject) adapter.getItem(i);
			String category = item1.getString("category");
			// 必须是同类型的消费项目
			if (category.equals(findCategory)) {
				String sellRecordType = item1.getString("sellRecordType");
				if (sellRecordType.equals(findSellRecordType)) {
					Long id = item1.getLong("id");
					Long typeId = item1.getLong("typeId");

					if ("package".equals(category)) {
						if (id.equals(findId)) {
							return item1;
						}
					} else if (SellRecordType.USE.valueEquals(sellRecordType)) {
						if (id.equals(findId)) {
							return item1;
						}
					} else {
						if (typeId.equals(findTypeId)) {
							return item1;
						}
					}
				}
			}
		}
		return null;
	}

	private class CheckoutItemAdapter extends MapAdapter {
		public CheckoutItemAdapter(Context context, List<Map<String, Object>> data, ListView listView) {
			super(context, data, listView);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are JSONObjects stored in the adapter's map list; the ViewHolder caches child
			// lookups, and the strike-through on the original price is set once when the view is
			// inflated.
			final JSONObject item = (JSONObject) data.get(position);
			ViewHolder holder;
			if (convertView == null) {
				convertView = this.inflater.inflate(R.layout.item_checkout_item, null);
				holder = new ViewHolder();

				holder.ivImage = (ImageView) convertView.findViewById(R.id.image);
				holder.ivCategory = (ImageView) convertView.findViewById(R.id.category);
				holder.tvName = (TextView) convertView.findViewById(R.id.name);
				holder.tvDescription = (TextView) convertView.findViewById(R.id.description);
				holder.tvType = (TextView) convertView.findViewById(R.id.type);

				holder.tvOriginalPrice = (TextView) convertView.findViewById(R.id.original_price);
				holder.tvOriginalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);

				holder.tvDiscountPrice = (TextView) convertView.findViewById(R.id.discount_price);
				holder.tvTotalPrice = (TextView) convertView.findViewById(R.id.total_price);
				holder.tvCount = (TextView) convertView.findViewById(R.id.count);
				holder.tvSellRecordType = (TextView) convertView.findViewById(R.id.item_type);
				holder.tvPackageName = (TextView) convertView.findViewById(R.id.package_name);

				holder.ibLeft = (ImageButton) convertView.findViewById(R.id.left);
				holder.ibRight = (ImageButton) convertView.findViewById(R.id.right);

				holder.tvPromoItem = (TextView) convertView.findViewById(R.id.promo_item);

				holder.tvPackageName.setVisibility(View.GONE);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// category: package, service or commodity; sellRecordType: buy, prestore, use or give
			final String category = item.getString("category");
			LinearLayout llPrice = (LinearLayout) convertView.findViewById(R.id.ll_price);

			((View) holder.tvPromoItem.getParent()).setVisibility(View.GONE);
			holder.tvPromoItem.setText("");

			String number = item.getString("number");
			String sellRecordType = item.getString("sellRecordType");
			// Use and give rows hide the price block, while prestore and buy rows show it. Use
			// rows take their image key from serviceNumber instead of number.
			if (SellRecordType.USE.valueEquals(sellRecordType)) {
				holder.tvSellRecordType.setText(R.string.sell_record_type_use);
				holder.tvSellRecordType.setBackgroundResource(R.drawable.sell_record_type_use_bg);
				llPrice.setVisibility(View.GONE);
				number = item.getString("serviceNumber");
			} else if (SellRecordType.GIVE.valueEquals(sellRecordType)) {
				holder.tvSellRecordType.setText(R.string.sell_record_type_give);
				holder.tvSellRecordType.setBackgroundResource(R.drawable.sell_record_type_give_bg);
				llPrice.setVisibility(View.GONE);
			} else if (SellRecordType.PRESTORE.valueEquals(sellRecordType)) {
				holder.tvSellRecordType.setText(R.string.sell_record_type_prestore);
				holder.tvSellRecordType.setBackgroundResource(R.drawable.sell_record_type_prestore_bg);
				llPrice.setVisibility(View.VISIBLE);
			} else {
				holder.tvSellRecordType.setText(R.string.sell_record_type_buy);
				holder.tvSellRecordType.setBackgroundResource(R.drawable.sell_record_type_buy_bg);
				llPrice.setVisibility(View.VISIBLE);
			}

			String url = UrlUtils.createGetImageUrl(null, category, number, "main");
			CherryUtils.loadHttpImage(url, holder.ivImage, 16384, true, mAsyncTasks, R.drawable.default_image_small,
					null);

			if ("package".equals(category)) {
				holder.ivCategory.setImageResource(R.drawable.item_package);
				holder.tvName.setText(item.getString("titleName"));
				holder.tvOriginalPrice.setText(CherryUtils.formatAmount(item.getDouble("price")));
				holder.tvDescription.setText(item.getString("description"));
				holder.tvType.setText("");
			} else if ("service".equals(category)) {
				String promoNumber = item.getString("promoNumber");
				if (!TextUtils.isEmpty(promoNumber)) {
					((View) holder.tvPromoItem.getParent()).setVisibility(View.VISIBLE);
					holder.tvPromoItem.setText(item.getString("promoName"));
				}

				holder.ivCategory.setImageResource(R.drawable.item_service);
				if (SellRecordType.USE.valueEquals(sellRecordType)) {
					holder.tvName.setText(item.getString("name"));
					holder.tvOriginalPrice.setText(CherryUtils.formatAmount(item.getDouble("originalPrice")));
				} else {
					holder.tvName.setText(item.getString("serviceName"));
					holder.tvOriginalPrice.setText(CherryUtils.formatAmount(item.getDouble("servicePrice")));
				}
				holder.tvDescription.setText(item.getString("description"));
				holder.tvType.setText(item.getString("serviceType"));
			} else if ("commodity".equals(category)) {
				String promoNumber = item.getString("promoNumber");
				if (!TextUtils.isEmpty(promoNumber)) {
					((View) holder.tvPromoItem.getParent()).setVisibility(View.VISIBLE);
					holder.tvPromoItem.setText(item.getString("promoName"));
				}

				holder.ivCategory.setImageResource(R.drawable.item_commodity);
				holder.tvName.setText(item.getString("commodityName"));
				holder.tvOriginalPrice.setText(CherryUtils.formatAmount(item.getDouble("commodityPrice")));
				holder.tvDescription.setText(item.getString("description"));
				holder.tvType.setText(item.getString("commodityModel"));
			}

			holder.tvCount.setText(item.getString("count"));
			holder.tvDiscountPrice.setText(CherryUtils.formatAmount(item.getDouble("discountPrice")));
			holder.tvTotalPrice.setText(CherryUtils.formatAmount(item.getDouble("totalPrice")));

			// The listener is rebuilt on each bind so it closes over the row currently shown. It
			// keeps count between 1 and max and recomputes totalPrice from discountPrice. It then
			// calls calcResult, which resets the payment rows. For example, max 3 and count 3
			// leave plus at 3.
			OnClickListener leftRightClickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					int viewId = v.getId();

					int max = item.getIntValue("max");
					Integer count = item.getInteger("count");
					if (count == null)
						count = 1;
					if (viewId == R.id.left) {
						if (count > 1)
							count = count - 1;
					} else {
						if (count < max)
							count = count + 1;
					}

					Double discountPrice = item.getDouble("discountPrice");

					item.put("count", count);
					item.put("totalPrice", discountPrice * count);

					adapter.notifyDataSetChanged();
					calcResult();
				}
			};
			holder.ibLeft.setOnClickListener(leftRightClickListener);
			holder.ibRight.setOnClickListener(leftRightClickListener);

			// Tapping the promo line fetches and offers the promotions for this row.
			OnClickListener promoItemClickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					loadPromoItems(item);
				}
			};
			holder.tvPromoItem.setOnClickListener(promoItemClickListener);

			return convertView;
		}

		/**
		 * Cached child views of one item row, filled once at inflation and reused through the
		 * view's tag.
		 */
		private final class ViewHolder {
			public TextView tvName;
			public TextView tvDescription;
			public TextView tvType;
			public TextView tvOriginalPrice;
			public TextView tvDiscountPrice;
			public TextView tvTotalPrice;
			public TextView tvCount;
			public TextView tvPackageName;

			public ImageView ivImage;
			public ImageView ivCategory;
			public ImageButton ibLeft;
			public ImageButton ibRight;
			public TextView tvSellRecordType;
			public TextView tvPromoItem;
		}
	}

}
