/*
 * Runs a three-step form that opens a member card: basic card and customer data, then prestored
 * packages and gifted services or commodities, then payment rows. On the first two steps the
 * shared validator must pass before the radio buttons move forward. Leaving step one with no
 * customer object starts a server call that creates one. The item adapter, the discount fields and
 * the list of payment records feed `calcTotalAmount` and `calcTotalPayAmount`. `submit` can only
 * be confirmed when the due amount equals the paid amount, rounded to two decimals. Payment modes,
 * card types and employees load in the background when the activity starts.
 */
package com.jalralor.crm.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import com.jalralor.asyncTask.RequestResultTask;
import com.jalralor.bean.PaymentMode;
import com.jalralor.config.Config;
import com.jalralor.dialog.InputDiscountDialog;
import com.jalralor.enums.OperateItemFlag;
import com.jalralor.enums.SellRecordType;
import com.jalralor.net.RequestResult;
import com.jalralor.utils.CherryUtils;
import com.jalralor.utils.DataConvert;
import com.jalralor.utils.UrlUtils;
import com.jalralor.utils.UtilsDate;
import com.jalralor.validation.TextValidator;
import com.jalralor.validation.ValidationModel;
import com.jalralor.validation.validations.NumberValidation;
import com.jalralor.validation.validations.RegexValidation;
import com.jalralor.view.PopMenu;
import com.jalralor.view.SingleChoicDialog;
import com.jalralor.view.SlideDragListView;
import com.jalralor.view.SlideDragListView.RemoveDirection;
import com.jalralor.view.SlideDragListView.RemoveListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles both button clicks and radio-button changes itself, so `onClick` and `onCheckedChanged`
 * dispatch by comparing the view against the stored fields.
 */
public class AddMemberCard extends BaseActivity implements OnClickListener, OnCheckedChangeListener {
	/**
	 * Request codes passed to `startActivityForResult`; `onActivityResult` switches on them to
	 * decide how to parse the returned extras.
	 */
	private static final int RC_ADD_ITEM = 1;
	private static final int RC_ADD_PACKAGE = 2;
	private static final int RC_SELECT_CUSTOMER = 3;

	private TextValidator validator;
	private FrameLayout flPanel1;
	private FrameLayout flPanel2;
	private FrameLayout flPanel3;
	private Button btnAddItem;
	private Button btnAddPackage;
	private Button btnAddPaymentMode;
	private Button btnNext1;
	private Button btnNext2;
	private Button btnOk;
	private Button btnType;
	private TextView tvDescription;
	private EditText etRechargeAmount;
	private EditText etGivingAmount;
	private TextView tvServiceDiscount;
	private TextView tvCommodityDiscount;
	private EditText etName;
	private EditText etMobile;
	private TextView tvSex;
	private TextView tvBirthday;
	private EditText etRealCardNumber;
	private EditText etTotalAmount;
	private TextView tvTotalPayAmount;
	private TextView tvNeedPayAmount;
	private PopMenu pmType;
	private SlideDragListView lvItem;
	private PrestoreItemAdapter adapter;
	private LinearLayout llPaymentModes;
	private RadioButton rbRadio0;
	private RadioButton rbRadio1;
	private RadioButton rbRadio2;
	private RadioGroup rgCustomer;
	private RadioButton rbNewCustomer;
	private RadioButton rbSelectCustomer;

	private String empId;
	private Button btnEmpSelect;
	private List<Map<String, Object>> empList;

	/**
	 * Starts empty and is replaced by the server list in `loadPaymentModes`; if it is still empty
	 * after that call, a single cash entry is added, so code that reads element 0 after loading
	 * finds an entry.
	 */
	private List<PaymentMode> paymentModes = new ArrayList<PaymentMode>();
	/**
	 * One JSON record per payment row shown in `llPaymentModes`, kept in the same order.
	 * `clearPaymentMode` empties both together, and the delete button removes a row from both.
	 */
	private List<JSONObject> paymentRecords = new ArrayList<JSONObject>();
	/**
	 * Percentages where 100 means full price: `calcTotalAmount` multiplies a price by the value
	 * and divides by 100, so 80 turns a 50.00 service into 40.00.
	 */
	private Integer serviceDiscount = 100;
	private Integer commodityDiscount = 100;
	private List<Map<String, Object>> memberCardTypes;
	/**
	 * Amount due, rounded to two decimals. `calcTotalAmount` recomputes it and so does the
	 * total-amount text watcher; `validate` compares it with `totalPayAmount`.
	 */
	private Double totalAmount = 0d;
	/**
	 * Sum of the amounts in `paymentRecords`, rounded to two decimals by `calcTotalPayAmount`.
	 */
	private Double totalPayAmount = 0d;
	/**
	 * The card holder; null means no customer has been created or chosen yet, which makes
	 * `goPanel1` and `goPanel2` call `createCustomer`. `submit` reads its fields without a null
	 * check, so it must be set before confirming.
	 */
	private JSONObject customerObj;

	@Override
	@SuppressWarnings("unchecked")
	protected void onCreate(Bundle savedInstanceState) {
		// Created before the base `onCreate` runs, so the list exists before any later step or the
		// employee request appends to it.
		empList = new ArrayList<>();
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_add_member_card);

		this.initViews();
		this.initEvents();

		validator = new TextValidator(this);
		// A regex validation with a null pattern and the required flag is used throughout as a
		// plain "must not be empty" check. Here it applies to the card-type button's text.
		validator.add(new ValidationModel(btnType, new RegexValidation(null, "请选择会员卡类型", null, true)));

		// 充值金额
		validator.add(new ValidationModel(etRechargeAmount, new NumberValidation(0L, Config.MAX_RECHARGE_AMOUNT,
				"充值金额不能为空", "充值金额只能在0到" + Config.MAX_RECHARGE_AMOUNT + "之间", true)));

		// 赠送金额
		validator.add(new ValidationModel(etGivingAmount, new NumberValidation(0L, Config.MAX_GIVING_AMOUNT, "赠送金额不能为空",
				"赠送金额只能在0到" + Config.MAX_GIVING_AMOUNT + "之间", true)));

		// 客户姓名
		validator.add(new ValidationModel(etName, new RegexValidation(null, "请输入客户姓名", null, true)));

		// 客户电话
		validator.add(new ValidationModel(etMobile, new RegexValidation("^[1][3578]\\d{9}$", "请输入手机号", "请输入正确的11位手机号",
				true)));

		validator.add(new ValidationModel(tvSex, new RegexValidation(null, "请选择性别", null, true)));

		validator.add(new ValidationModel(tvBirthday, new RegexValidation(null, "请选择生日", null, true)));

		// `execute` runs after every model has been added; the birthday rule added last is removed
		// again when an existing customer is selected.
		validator.execute();

		// Created after `initViews` and `initEvents`. The listeners that use `adapter` only run
		// later, on user action, so it exists by then.
		adapter = new PrestoreItemAdapter(AddMemberCard.this, new ArrayList<Map<String, Object>>(), lvItem);
		this.loadPaymentModes();
		this.loadMemberCardTypes();
		this.loadEmployees();
	}

	@SuppressWarnings("unused")
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// When the system restores this activity from saved state, it calls `defaultFinish`
		// instead of rebuilding the form.
		this.defaultFinish();
	}

	@Override
	@SuppressLint("InflateParams")
	protected void initViews() {
		btnAddItem = (Button) this.findViewById(R.id.add_item);
		btnAddPackage = (Button) this.findViewById(R.id.add_package);
		btnType = (Button) this.findViewById(R.id.type);
		tvDescription = (TextView) this.findViewById(R.id.description);
		etRechargeAmount = (EditText) this.findViewById(R.id.recharge_amount);
		etGivingAmount = (EditText) this.findViewById(R.id.giving_amount);
		tvServiceDiscount = (TextView) this.findViewById(R.id.service_discount);
		tvCommodityDiscount = (TextView) this.findViewById(R.id.commodity_discount);

		etName = (EditText) this.findViewById(R.id.name);
		etMobile = (EditText) this.findViewById(R.id.mobile);
		tvSex = (TextView) this.findViewById(R.id.sex);
		tvBirthday = (TextView) this.findViewById(R.id.birthday);
		etRealCardNumber = (EditText) this.findViewById(R.id.real_card_number);

		etTotalAmount = (EditText) this.findViewById(R.id.total_amount);
		tvTotalPayAmount = (TextView) this.findViewById(R.id.total_pay_amount);
		tvNeedPayAmount = (TextView) this.findViewById(R.id.need_pay_amount);

		lvItem = (SlideDragListView) this.findViewById(R.id.lv_item);

		rbRadio0 = (RadioButton) this.findViewById(R.id.radio0);
		rbRadio1 = (RadioButton) this.findViewById(R.id.radio1);
		rbRadio2 = (RadioButton) this.findViewById(R.id.radio2);
		flPanel1 = (FrameLayout) this.findViewById(R.id.panel1);
		flPanel2 = (FrameLayout) this.findViewById(R.id.panel2);
		flPanel3 = (FrameLayout) this.findViewById(R.id.panel3);

		btnNext1 = (Button) this.findViewById(R.id.next1);
		btnNext2 = (Button) this.findViewById(R.id.next2);
		btnOk = (Button) this.findViewById(R.id.ok);

		btnAddPaymentMode = (Button) this.findViewById(R.id.add_payment_mode);
		llPaymentModes = (LinearLayout) this.findViewById(R.id.ll_payment_mode);

		btnEmpSelect = (Button) findViewById(R.id.btn_emp_select);
		// Defaults the settling employee to the configured logged-in employee; `selectEmployee`
		// can replace both the id and the button label.
		empId = Config.getEmployeeObj().getString("id");
		btnEmpSelect.setText(Config.getEmployeeObj().getString("name"));

		rgCustomer = (RadioGroup) findViewById(R.id.rg_customer);
		rbNewCustomer = (RadioButton) findViewById(R.id.rb_new_customer);
		rbSelectCustomer = (RadioButton) findViewById(R.id.rb_select_customer);

		// The type menu must exist before `loadMemberCardTypes` completes, because that callback
		// adds the loaded types to `pmType`.
		this.createTypePopMenu();
	}

	private void createTypePopMenu() {
		// The menu is created at full screen width; `onClick` narrows it to the type button's
		// width just before showing it.
		pmType = new PopMenu(AddMemberCard.this, mScreenWidth, WindowManager.LayoutParams.WRAP_CONTENT) {
			@Override
			protected void onMenuClick(int position, String text, Map<String, Object> item) {
				AddMemberCard.this.changeMemberCardType(item);
			}
		};

		pmType.setIdKey("id");
		pmType.setTextKey("name");
		pmType.setBackground(R.color.dark_white);

		MapAdapter adapter = new MemberCardTypeListAdapter(this, new ArrayList<Map<String, Object>>(), null);
		pmType.setAdapter(adapter);
	}

	/**
	 * Copies a chosen card type into the form and into the two discount fields. A null item is
	 * ignored.
	 */
	private void changeMemberCardType(Map<String, Object> item) {
		if (item != null) {
			btnType.setText(DataConvert.toString(item.get("name")));
			String amount = DataConvert.toString(item.get("amount"));
			String givingAmount = DataConvert.toString(item.get("givingAmount"));
			serviceDiscount = DataConvert.toInteger(item.get("serviceDiscount"));
			commodityDiscount = DataConvert.toInteger(item.get("commodityDiscount"));

			// Setting the recharge text does not recompute the total, because no watcher is
			// attached to that field. The due amount is refreshed when the third panel opens
			// through `calcResult`, or when a discount or item changes.
			etRechargeAmount.setText(amount);
			etGivingAmount.setText(givingAmount);
			tvServiceDiscount.setText(CherryUtils.formatDiscount(serviceDiscount));
			tvCommodityDiscount.setText(CherryUtils.formatDiscount(commodityDiscount));
		}
	}

	@Override
	protected void initEvents() {
		btnType.setOnClickListener(this);
		btnAddItem.setOnClickListener(this);
		btnAddPackage.setOnClickListener(this);
		btnAddPaymentMode.setOnClickListener(this);

		// A swipe-removed row is dropped from the adapter, then `calcResult` rebuilds the payments
		// and totals without it.
		lvItem.setRemoveListener(new RemoveListener() {
			@Override
			public void removeItem(RemoveDirection direction, int position) {
				adapter.removeItem(position);
				calcResult();
			}
		});

		rbRadio0.setOnCheckedChangeListener(this);
		rbRadio1.setOnCheckedChangeListener(this);
		rbRadio2.setOnCheckedChangeListener(this);
		rbNewCustomer.setOnCheckedChangeListener(this);
		rbSelectCustomer.setOnCheckedChangeListener(this);

		btnNext1.setOnClickListener(this);
		btnNext2.setOnClickListener(this);
		btnOk.setOnClickListener(this);

		btnEmpSelect.setOnClickListener(this);

		tvServiceDiscount.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new InputDiscountDialog(AddMemberCard.this, serviceDiscount) {
					@Override
					public boolean onInputOk(Integer discount) {
						// A changed discount reprices every prestored service or commodity through
						// `calcTotalAmount`. Its new text then triggers the total-amount watcher,
						// which resets the payment rows.
						if (serviceDiscount != discount) {
							serviceDiscount = discount;
							tvServiceDiscount.setText(CherryUtils.formatDiscount(serviceDiscount));
							calcTotalAmount();
						}
						return true;
					}
				}.show();
			}
		});

		tvCommodityDiscount.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new InputDiscountDialog(AddMemberCard.this, commodityDiscount) {
					@Override
					public boolean onInputOk(Integer discount) {
						if (commodityDiscount != discount) {
							commodityDiscount = discount;
							tvCommodityDiscount.setText(CherryUtils.formatDiscount(commodityDiscount));
							calcTotalAmount();
						}
						return true;
					}
				}.show();
			}
		});

		// Any change to the due-amount field, whether typed or set by `calcTotalAmount`, replaces
		// all payment rows with one undeletable row for the full amount. For example, 900.00
		// becomes one row of 900.00 in the first payment mode.
		etTotalAmount.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// An empty field counts as zero, so the single payment row then carries 0.
				if (!TextUtils.isEmpty(s)) {
					totalAmount = DataConvert.toDouble(s.toString());
				} else {
					totalAmount = 0d;
				}
				clearPaymentMode();
				String paymentName = "现金";
				// Falls back to the literal cash name while the payment modes have not loaded yet.
				if (paymentModes != null && !paymentModes.isEmpty()) {
					paymentName = paymentModes.get(0).getName();
				}
				addPaymentMode(paymentName, totalAmount, false, true);
				calcTotalPayAmount();
			}
		});

		tvSex.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {

				String[] sexs = (String[]) getResources().getStringArray(R.array.sex_list);
				// The sex menu is built on each click from the string array resource and sized to
				// the field's current width.
				PopMenu pmSex = new PopMenu(AddMemberCard.this, tvSex.getWidth(), LayoutParams.WRAP_CONTENT) {
					@Override
					protected void onMenuClick(int position, String text, Map<String, Object> item) {
						tvSex.setText(text);
					}
				};

				pmSex.addItems(sexs);
				pmSex.showAsDropDown(v);
			}
		});

		tvBirthday.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// The picker always opens on today's date, not on a birthday already entered.
				Calendar c = Calendar.getInstance();
				Date birthday = new Date();
				c.setTime(birthday);

				// `onDateSet` receives a zero-based month, which is what `Calendar.MONTH` expects,
				// so it is set unchanged. The text is written as year-month-day.
				DatePickerDialog dateDialog = new DatePickerDialog(AddMemberCard.this, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						Calendar c = Calendar.getInstance();
						c.set(Calendar.YEAR, year);
						c.set(Calendar.MONTH, monthOfYear);
						c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						tvBirthday.setText(UtilsDate.getString(c.getTime(), "yyyy-MM-dd"));
					}
				}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

				dateDialog.show();
			}
		});
	}

	// 根据表单创建新客户，并保存返回的客户对象
	private void createCustomer() {
		// Builds the customer from the current form text and the configured store number. The form
		// has already passed the validator, because only `goPanel1` and `goPanel2` call this.
		JSONObject obj = new JSONObject();
		obj.put("name", etName.getText().toString());
		obj.put("mobile", etMobile.getText().toString());
		obj.put("sex", tvSex.getText().toString());
		obj.put("birthday", tvBirthday.getText().toString());
		obj.put("storeNumber", Config.getStoreObj().getString("number"));

		this.showLoadingDialog("正在创建客户...");
		// `onReturn` hides the loading dialog for every outcome; only `onSuccess` stores the new
		// customer.
		new RequestResultTask(mAsyncTasks) {
			@Override
			public void onReturn(HttpResult httpResult) {
				hideLoadingDialog();
			}

			@Override
			public void onSuccess(Object data) {
				// Stores the server's customer object, so later panel changes skip creation and
				// `submit` can read the holder fields.
				customerObj = (JSONObject) data;
			}

			@Override
			public void onBusinessError(int errorCode, String errorMsg, Object data) {
				showShortToast(errorMsg);
				// On a business or transport error, the flow goes back to the first panel so the
				// customer data can be corrected.
				goPanel0();
			}

			@Override
			public void onError(int statusCode, String data) {
				showShortToast("创建客户失败，请稍后再试!");
				goPanel0();
			}
		}.setUrl("http://crm-server.example:8616/crmStoreCustomerManage/createCustomer.action")
				.addParams("jsonCustomer", obj.toJSONString()).start();
	}

	@Override
	public void onClick(View v) {
		// The card-type menu is resized to the button on each click because the button width is
		// only known after layout.
		if (v == btnType) {
			pmType.setWidth(btnType.getWidth());
			pmType.showAsDropDown(v);
		} else if (v == btnAddItem) {
			Intent intent = new Intent();
			intent.putExtra("mode", 2);
			intent.setClass(this, ServiceCommodityManage.class);
			this.startActivityForResult(intent, RC_ADD_ITEM);
		} else if (v == btnAddPackage) {
			Bundle bundle = new Bundle();
			bundle.putString("operateItemFlag", OperateItemFlag.getValue(OperateItemFlag.SELECT_ITEM));
			this.startActivityForResult(ShopPackageManage.class, RC_ADD_PACKAGE, bundle);
		} else if (v == btnAddPaymentMode) {
			// Only adds a row while something is still due. The new row is deletable and
			// pre-filled with the rounded remainder: due 900.00, paid 800.00 gives a 100.00 row.
			if (totalAmount > totalPayAmount) {
				addPaymentMode(paymentModes.get(0).getName(), CherryUtils.round(totalAmount - totalPayAmount, 2), true,
						true);
				this.calcTotalPayAmount();
			}
		} else if (v == btnNext1) {
			// The next buttons only check the radio button. The panel switch itself happens in
			// `onCheckedChanged`, which validates again.
			if (validator.validate()) {
				rbRadio1.setChecked(true);
			}
		} else if (v == btnNext2) {
			if (validator.validate()) {
				rbRadio2.setChecked(true);
			}
		} else if (v == btnOk) {
			// The confirm dialog appears only when the validator passes and the paid amount
			// matches the due amount; `submit` runs only on the positive button.
			if (this.validate()) {
				new AlertDialog.Builder(this).setTitle("确认开卡").setMessage("确认要开通会员卡吗?").setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						submit();
					}
				}).setNegativeButton("取消", null).show();
			}
		} else if (v == btnEmpSelect) {
			this.selectEmployee();
		}
	}

	/**
	 * 创建一个空白的新客户
	 */
	private void newCustomer() {
		// Clearing `customerObj` makes the next forward step create a customer from the re-enabled
		// fields.
		customerObj = null;
		etName.setEnabled(true);
		etName.setText("");
		etMobile.setEnabled(true);
		etMobile.setText("");
		tvSex.setEnabled(true);
		tvSex.setText("");
		tvBirthday.setEnabled(true);
		tvBirthday.setText("");
		// Adds the birthday rule again, since selecting an existing customer removed it. Each call
		// adds another model to the validator.
		validator.add(new ValidationModel(tvBirthday, new RegexValidation(null, "请选择生日", null, true)));
	}

	/**
	 * 选择一个客户
	 */
	private void selectCustomer() {
		Bundle bundle = new Bundle();
		// Asks the customer list to return one chosen customer; the result arrives in
		// `onActivityResult` under `RC_SELECT_CUSTOMER`.
		bundle.putString("operateItemFlag", OperateItemFlag.SELECT_ITEM.getValue());
		bundle.putBoolean("showAll", true);
		bundle.putString("title", "选择要开卡的客户");
		this.startActivityForResult(CustomersManage.class, RC_SELECT_CUSTOMER, bundle);
	}

	/**
	 * 加载员工列表
	 */
	private void loadEmployees() {
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
			protected void onPostExecute(com.jalralor.asyncTask.HttpAsyncTask.HttpResult result) {
				hideLoadingDialog();
				super.onPostExecute(result);

				// Only status 200 is parsed. Each element of the `rows` array is appended to
				// `empList`, which the employee dialog reads, so the dialog shows no employees
				// until this finishes.
				if (result.getStatusCode() == 200) {
					JSONArray arr = JSONObject.parseObject(result.getData()).getJSONArray("rows");
					for (int i = 0; i < arr.size(); i++) {
						JSONObject item = arr.getJSONObject(i);
						empList.add(item);
					}
				} else {
					showShortToast("加载店铺员工列表失败");
				}
			};
		};

		task.start(new HttpRequestParam("http://crm-server.example:8616/crmEmployeeManage/employeeList.action", null));
	}

	private void selectEmployee() {
		// 选择员工
		new SingleChoicDialog(AddMemberCard.this, "选择结算员工", empList, "id", "name", empId) {
			@Override
			protected void onSelect(String selected, Map<String, Object> item) {
				empId = selected;
				btnEmpSelect.setText(DataConvert.toString(item.get("name")));
			}
		};
	}

	/**
	 * 保存前的最后验证
	 */
	private boolean validate() {
		// A validator failure sends the user back to the first panel, where the field errors are.
		if (!validator.validate()) {
			this.goPanel0();
		} else if (Double.compare(CherryUtils.round(totalAmount, 2), CherryUtils.round(totalPayAmount, 2)) != 0) {
			showShortToast("实际付款金额与应付款金额不相等");
		} else {
			return true;
		}
		return false;
	}

	/**
	 * 提交数据
	 */
	@SuppressWarnings("unchecked")
	private void submit() {
		// The loading dialog is shown without cancel, and it is hidden whatever the HTTP status.
		// Only a parsed result of 0 closes the activity with `RESULT_OK`.
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
			protected void onPreExecute() {
				showLoadingDialog("正在开通会员卡...", false);
			};

			@Override
			protected void onPostExecute(HttpAsyncTask.HttpResult result) {
				super.onPostExecute(result);
				hideLoadingDialog();
				if (result.getStatusCode() == 200) {
					RequestResult rr = JSON.parseObject(result.getData(), RequestResult.class);
					// Result 0 is success and 1 is a reported failure whose raw response is
					// logged. Any other result, or a status other than 200, shows the generic
					// retry message.
					if (rr.getResult() == 0) {
						showShortToast("会员卡开通成功");
						setResult(RESULT_OK);
						defaultFinish();
					} else if (rr.getResult() == 1) {
						showShortToast("会员卡开通失败");
						logWarn(result.getData());
					} else {
						showShortToast("会员卡开通失败,请稍后再试");
					}
				} else {
					showShortToast("会员卡开通失败,请稍后再试");
				}
			}
		};

		Map<String, String> requestParams = new HashMap<>();

		JSONObject memberCardObj = new JSONObject();
		memberCardObj.put("name", btnType.getText().toString());
		memberCardObj.put("serviceDiscount", serviceDiscount);
		memberCardObj.put("commodityDiscount", commodityDiscount);

		// The holder, store and member numbers come from `customerObj` as the server returned or
		// the customer list supplied them, not from the edited form fields.
		memberCardObj.put("holderName", customerObj.get("name"));
		memberCardObj.put("holderMobile", customerObj.get("mobile"));
		memberCardObj.put("holderSex", customerObj.get("sex"));
		memberCardObj.put("storeNumber", customerObj.get("storeNumber"));
		memberCardObj.put("memberNumber", customerObj.get("memberNumber"));
		memberCardObj.put("customerNumber", customerObj.get("number"));
		memberCardObj.put("realCardNumber", etRealCardNumber.getText().toString());

		requestParams.put("jsonMemberCard", memberCardObj.toJSONString());

		String s = etTotalAmount.getText().toString();
		// With an empty due-amount field, the request is not sent at all; only a toast is shown.
		if (TextUtils.isEmpty(s)) {
			showShortToast("应付款不能为空");
		} else {
			requestParams.put("needPayAmount", s);

			JSONObject rechargeHistoryObj = new JSONObject();
			Double rechargeAmount = DataConvert.toDouble(etRechargeAmount.getText().toString());
			// A recharge or giving amount that fails to convert is sent as 0.
			rechargeHistoryObj.put("amount", rechargeAmount == null ? 0 : rechargeAmount); // 充值金额
			Double givingAmount = DataConvert.toDouble(etGivingAmount.getText().toString());
			rechargeHistoryObj.put("givingAmount", givingAmount == null ? 0 : givingAmount); // 赠送金额

			requestParams.put("jsonRechargeHistory", rechargeHistoryObj.toJSONString()); // 充值记录

			// 实际付款记录
			List<JSONObject> pList = new ArrayList<JSONObject>();
			// Rows with an amount of 0 are left out, and the whole `jsonPaymentRecords` parameter
			// is omitted when no row is positive.
			for (int i = 0; i < paymentRecords.size(); i++) {
				JSONObject obj = paymentRecords.get(i);
				if (obj.getDouble("amount") > 0) {
					pList.add(obj);
				}
			}
			if (!pList.isEmpty()) {
				requestParams.put("jsonPaymentRecords", JSON.toJSONString(pList));
			}

			// Prestored items go to `jsonPrestores` and all other rows go to `jsonGivings`; both
			// arrays are always sent, even when empty.
			JSONArray prestores = new JSONArray();
			JSONArray givings = new JSONArray();

			for (int i = 0; i < adapter.getCount(); i++) {
				JSONObject obj = (JSONObject) adapter.getItem(i);
				String sellRecordType = obj.getString("sellRecordType");

				JSONObject item = new JSONObject();

				// Prestored rows are always sent as packages with only id and count. Gifted rows
				// keep their category and add a type id from the service type or the commodity
				// model.
				if (SellRecordType.PRESTORE.valueEquals(sellRecordType)) {
					item.put("category", "package"); // 要么是套餐 要么是服务或商品
					// prestores
					item.put("id", obj.get("id"));
					item.put("count", obj.get("count"));
					prestores.add(item);
				} else {
					String category = obj.getString("category");
					item.put("category", category); // 要么是套餐 要么是服务或商品
					// givings
					item.put("id", obj.get("id"));
					item.put("count", obj.get("count"));
					if ("service".equals(category)) {
						item.put("typeId", obj.get("serviceTypeId"));
					} else if ("commodity".equals(category)) {
						item.put("typeId", obj.get("commodityModelId"));
					}

					givings.add(item); // 要么是服务或商品	
				}
			}

			requestParams.put("jsonPrestores", prestores.toJSONString());
			requestParams.put("jsonGivings", givings.toJSONString());

			requestParams.put("empId", empId);

			String url = "http://crm-server.example:8616/crmMemberCardManage/addMemberCard.action";
			// Runs on the thread-pool executor, so this upload does not wait behind other tasks on
			// the default serial executor.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpRequestParam(url, requestParams));
		}
	}

	/**
	 * 计算应付款总额
	 */
	private void calcTotalAmount() {
		// Total = recharge amount + the sum of discounted prestored rows. For example, recharge
		// 500 plus a 200.00 package with count 2 gives 900.00. Gifted rows are not counted.
		totalAmount = 0d;
		String recharegeAmount = etRechargeAmount.getText().toString();
		if (!TextUtils.isEmpty(recharegeAmount)) {
			totalAmount += DataConvert.toDouble(recharegeAmount);
		}

		for (int i = 0; i < adapter.getCount(); i++) {
			JSONObject item = (JSONObject) adapter.getItem(i);
			String sellRecordType = item.getString("sellRecordType");
			// Only prestored rows get `discountPrice` and `totalPrice` recomputed here; the
			// buttons in the item rows later read these stored values.
			if (SellRecordType.PRESTORE.valueEquals(sellRecordType)) {
				String category = item.getString("category");

				Double discountPrice = 0d;
				if ("package".equals(category)) {
					discountPrice = item.getDouble("price");
				} else if ("service".equals(category)) {
					// Services and commodities use their own discount percentage; packages keep
					// their list price. An unknown category is priced at 0.
					discountPrice = item.getDouble("price") * serviceDiscount / 100;
				} else if ("commodity".equals(category)) {
					discountPrice = item.getDouble("price") * commodityDiscount / 100;
				}
				int count = item.getIntValue("count");
				item.put("discountPrice", discountPrice);
				// `totalPrice` is written back onto the row before it is summed, so the list shows
				// the same figure that goes into the total.
				item.put("totalPrice", discountPrice * count);
				totalAmount += item.getDouble("totalPrice");
			}
		}
		// Setting the text below fires the total-amount watcher, which resets the payment rows to
		// a single full-amount row.
		totalAmount = CherryUtils.round(totalAmount, 2);

		etTotalAmount.setText(CherryUtils.formatAmount(totalAmount));
		adapter.notifyDataSetChanged();
	}

	private void calcTotalPayAmount() {
		// Sums every payment row, including rows with amount 0. The remainder shown is due minus
		// paid, for example 900.00 − 800.00 = 100.00.
		totalPayAmount = 0d;
		for (int i = 0; i < paymentRecords.size(); i++) {
			JSONObject obj = paymentRecords.get(i);
			totalPayAmount += obj.getDouble("amount");
		}

		totalPayAmount = CherryUtils.round(totalPayAmount, 2);

		tvTotalPayAmount.setText(CherryUtils.formatAmount(totalPayAmount));
		tvNeedPayAmount.setText(CherryUtils.formatAmount(totalAmount - totalPayAmount));

		// The "still due" line and the add-payment button are shown only while the remainder is
		// positive; overpayment or an exact match hides both.
		if (totalAmount - totalPayAmount > 0) {
			((View) tvNeedPayAmount.getParent()).setVisibility(View.VISIBLE);
			btnAddPaymentMode.setVisibility(View.VISIBLE);
		} else {
			((View) tvNeedPayAmount.getParent()).setVisibility(View.GONE);
			btnAddPaymentMode.setVisibility(View.GONE);
		}
	}

	private void calcResult() {
		// Clears the rows first. `calcTotalAmount` then sets the total text, whose watcher adds a
		// fresh full-amount row, and `calcTotalPayAmount` sums it.
		clearPaymentMode();
		this.calcTotalAmount();
		this.calcTotalPayAmount();
	}

	private void clearPaymentMode() {
		// Views and records are cleared together to keep `paymentRecords` aligned with the rows on
		// screen.
		llPaymentModes.removeAllViews();
		paymentRecords.clear();
	}

	@SuppressLint("InflateParams")
	private void addPaymentMode(String paymentMode, Double amount, boolean canDelete, boolean canChangeMode) {
		// The record is created and added to `paymentRecords` before its view. The listeners below
		// keep a reference to this record and update it in place.
		final JSONObject pmRecord = new JSONObject();
		pmRecord.put("paymentMode", paymentMode);
		// Starts at 0; a non-null `amount` argument overwrites it below.
		pmRecord.put("amount", 0); // 实际支付金额
		paymentRecords.add(pmRecord);

		final View view = this.getLayoutInflater().inflate(R.layout.item_payment_mode, null);

		if (canDelete) {
			ImageButton ibDelete = (ImageButton) view.findViewById(R.id.delete);
			ibDelete.setVisibility(View.VISIBLE);
			ibDelete.setOnClickListener(new OnClickListener() {
				// Removes exactly this record by reference, even if other rows hold equal values.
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
		// The mode button is disabled when `canChangeMode` is false. Every current caller passes
		// true.
		btnMode.setEnabled(canChangeMode);
		btnMode.setText(paymentMode);
		btnMode.setOnClickListener(new OnClickListener() {
			private JSONObject obj = pmRecord;

			@Override
			public void onClick(View v) {
				PopMenu pm = new PopMenu(AddMemberCard.this, mScreenWidth, LayoutParams.WRAP_CONTENT) {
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

		final EditText edAmount = (EditText) view.findViewById(R.id.amount);

		// A null amount leaves the field empty and the record at 0.
		if (amount != null) {
			edAmount.setText(CherryUtils.formatAmount(amount));
			pmRecord.put("amount", amount); // 实际支付金额
		}

		edAmount.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Amount text that is empty or does not convert counts as 0; every edit re-sums
				// the payments right away.
				if (!TextUtils.isEmpty(s)) {
					Double value = DataConvert.toDouble(s.toString());
					pmRecord.put("amount", value == null ? 0 : value); // 实际支付金额
				} else {
					pmRecord.put("amount", 0);
				}
				calcTotalPayAmount();
			}
		});

		llPaymentModes.addView(view);
	}

	private void loadPaymentModes() {
		// A failed load leaves `paymentModes` as it was. The empty check below then puts a single
		// cash mode in it.
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
			protected void onPostExecute(HttpResult result) {
				super.onPostExecute(result);
				if (result.getStatusCode() == 200) {
					String str = result.getData();
					paymentModes = JSON.parseArray(str, PaymentMode.class);
				} else {
					showShortToast("读取付款方式错误");
				}

				// An empty successful response also gets the cash fallback.
				if (paymentModes.isEmpty()) {
					PaymentMode pm = new PaymentMode("现金");
					paymentModes.add(pm);
				}
			};
		};
		task.start(
				new HttpRequestParam("http://crm-server.example:8616/crm/getPaymentModeList.action", null));
	}

	private void loadMemberCardTypes() {
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
			protected void onPostExecute(HttpResult result) {
				// Any exception while parsing or filling the menu shows the same error toast as a
				// failed HTTP status.
				try {
					if (result.getStatusCode() != 200) {
						showShortToast("读取会员卡类型列表错误");
					} else {
						String str = result.getData();
						memberCardTypes = (List<Map<String, Object>>) JSON.parse(str);
						pmType.addItems(memberCardTypes);
					}
				} catch (Exception e) {
					showShortToast("读取会员卡类型列表错误");
				}
			};
		};

		task.start(new HttpRequestParam("http://crm-server.example:8616/crmMemberCardManage/getMemberCardTypeList.action",
				null));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		// Every successful return is followed by `calcTotalAmount`. A cancelled return only
		// matters for customer selection, which then falls back to a new customer.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case RC_ADD_ITEM: {
				String str = data.getExtras().getString("data");
				JSONObject item = JSON.parseObject(str);
				// Returned services and commodities are always added as gifted rows. Category,
				// type id and price come from whichever of the service or commodity name keys is
				// present.
				item.put("sellRecordType", SellRecordType.GIVE);
				Double price = 0d;

				if (item.containsKey("serviceName")) {
					item.put("category", "service");
					item.put("typeId", item.get("serviceTypeId"));
					price = item.getDouble("servicePrice");
				} else if (item.containsKey("commodityName")) {
					item.put("category", "commodity");
					item.put("typeId", item.get("commodityModelId"));
					price = item.getDouble("commodityPrice");
				}

				item.put("price", price);

				// A gifted row's discount price and total are 0, so it adds nothing to the due
				// amount.
				Double discountPrice = 0d;
				// A row matching an existing one gets that row's count increased by one instead of
				// a new row.
				JSONObject obj = this.findSameItem(item);
				if (obj == null) {
					item.put("count", 1);
					item.put("discountPrice", discountPrice);
					item.put("totalPrice", discountPrice);
					adapter.addItem(item);

				} else {
					int count = obj.getIntValue("count");
					count++;
					obj.put("count", count);
					item.put("discountPrice", discountPrice);
					item.put("totalPrice", discountPrice * count);
					adapter.notifyDataSetChanged();
				}
				break;
			}

			case RC_ADD_PACKAGE: {
				String str = data.getExtras().getString("packageJson");
				JSONObject item = JSON.parseObject(str);
				// Returned packages become prestored rows priced at their list price; count starts
				// at 1, or a matching package's count goes up by one.
				item.put("sellRecordType", SellRecordType.PRESTORE);
				item.put("category", "package"); // 要么是套餐 要么是服务或商品
				JSONObject obj = this.findSameItem(item);
				Double discountPrice = item.getDouble("price");
				if (obj == null) {
					item.put("count", 1);
					item.put("discountPrice", discountPrice);
					item.put("totalPrice", discountPrice);
					adapter.addItem(item);
				} else {
					int count = obj.getIntValue("count");
					count++;
					obj.put("count", count);
					item.put("discountPrice", discountPrice);
					item.put("totalPrice", discountPrice * count);
					adapter.notifyDataSetChanged();
				}

				break;
			}

			case RC_SELECT_CUSTOMER: {
				// 选中了一个客户
				String str = data.getExtras().getString("customer");
				customerObj = JSON.parseObject(str);
				// An existing customer already has a birthday on record, so the birthday rule is
				// dropped from validation.
				validator.remove(tvBirthday);
				this.showCustomerInfo();
				break;
			}

			default:
				break;
			}
			calcTotalAmount();
		} else {
			// 取消选择客户后切回“新客户”
			if (requestCode == RC_SELECT_CUSTOMER) {
				// Checking the new-customer radio fires `onCheckedChanged`, which runs
				// `newCustomer` and clears the form.
				rgCustomer.check(R.id.rb_new_customer);
			}
		}
	}

	private void showCustomerInfo() {
		etName.setEnabled(false);
		etName.setText(customerObj.getString("name"));
		etMobile.setEnabled(false);
		etMobile.setText(customerObj.getString("mobile"));
		tvSex.setEnabled(false);
		tvSex.setText(customerObj.getString("sex"));
		tvBirthday.setEnabled(false);
		// The fields are disabled so the shown holder data stays as returned by the customer list.
		tvBirthday.setText(UtilsDate.getDateStr(customerObj.getDate("birthday")));
	}

	private JSONObject findSameItem(JSONObject item) {
		// Identifies a duplicate row. Category and sell record type must both match; packages then
		// match on id, while services and commodities match on type id. Two commodities of the
		// same model count as one row.
		final Long findId = item.getLong("id");
		final Long findTypeId = item.getLong("typeId");
		final String findSellRecordType = item.getString("sellRecordType");
		final String findCategory = item.getString("category");

		for (int i = 0; i < adapter.getCount(); i++) {
			JSONObject item1 = (JSONObject) adapter.getItem(i);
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
				// 只比较ID
				if (id.equals(findId)) {
					return item1;
				}
			} else {
				// 服务或商品必须比较服务类型
				if (typeId.equals(findTypeId)) {
					return item1;
				}
			}
		}

		return null;
	}

	/**
	 * 切换到基本信息
	 */
	private void goPanel0() {
		flPanel1.setVisibility(View.VISIBLE);
		flPanel2.setVisibility(View.GONE);
		flPanel3.setVisibility(View.GONE);
		// 稍作延迟后再选中
		rbRadio0.postDelayed(new Runnable() {
			@Override
			public void run() {
				rbRadio0.setChecked(true);
			}
		}, 10);
	}

	/**
	 * 切换到包含项目面板
	 */
	private void goPanel1() {
		flPanel1.setVisibility(View.GONE);
		flPanel2.setVisibility(View.VISIBLE);
		flPanel3.setVisibility(View.GONE);
		// The first forward step creates the customer if none exists yet; the request runs in the
		// background while the user moves on.
		if (customerObj == null) {
			this.createCustomer();
		}
	}

	/**
	 * 切换到付款面板
	 */
	private void goPanel2() {
		flPanel1.setVisibility(View.GONE);
		flPanel2.setVisibility(View.GONE);
		flPanel3.setVisibility(View.VISIBLE);
		// Entering the payment panel rebuilds the payment rows and recomputes both totals from the
		// current items and discounts.
		this.calcResult();

		if (customerObj == null) {
			this.createCustomer();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only the newly checked button matters, so the unchecking event from the same radio group
		// is ignored.
		if (isChecked) {
			if (buttonView == rbRadio0) {
				this.goPanel0();
			} else if (buttonView == rbRadio1) {
				// A failed validation sends the user back to the first panel, so the second and
				// third panels cannot be reached by tapping their radio buttons directly.
				if (validator.validate()) {
					this.goPanel1();
				} else {
					this.goPanel0();// 避免用户直接切换。
				}
			} else if (buttonView == rbRadio2) {
				if (validator.validate()) {
					this.goPanel2();
				} else {
					this.goPanel0();// 避免用户直接切换。
				}
			} else if (buttonView == rbNewCustomer) {
				newCustomer();
			} else if (buttonView == rbSelectCustomer) {
				selectCustomer();
			}
		}
	}

	/**
	 * 会员卡项目列表
	 */
	private class PrestoreItemAdapter extends MapAdapter {

		public PrestoreItemAdapter(Context context, List<Map<String, Object>> data, ListView listView) {
			super(context, data, listView);
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Rows are JSON objects, and this method both reads and writes their `count` and
			// `totalPrice` fields.
			final JSONObject item = (JSONObject) this.data.get(position);
			final ViewHolder holder;

			// Reuses the recycled row's holder so the child views are looked up only when a row is
			// first inflated.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_member_card_item, null);
				holder = new ViewHolder();
				holder.ivImage = (ImageView) convertView.findViewById(R.id.image); // 缩略图
				holder.ivCategory = (ImageView) convertView.findViewById(R.id.category); // 类别
				holder.tvName = (TextView) convertView.findViewById(R.id.name); // 名称
				holder.tvDescription = (TextView) convertView.findViewById(R.id.description); // 说明
				holder.tvType = (TextView) convertView.findViewById(R.id.type);
				holder.tvOriginalPrice = (TextView) convertView.findViewById(R.id.original_price); // 单价
				holder.tvTotalPrice = (TextView) convertView.findViewById(R.id.total_price); // 应付款
				holder.tvCount = (TextView) convertView.findViewById(R.id.count); // 数量
				holder.tvSellRecordType = (TextView) convertView.findViewById(R.id.item_type); // 类型
				holder.ibLeft = (ImageButton) convertView.findViewById(R.id.left);
				holder.ibRight = (ImageButton) convertView.findViewById(R.id.right);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			String category = item.getString("category"); // 类别
			// 根据消费记录类型显示不同的信息
			final LinearLayout llPrice = (LinearLayout) convertView.findViewById(R.id.ll_price);
			final String sellRecordType = item.getString("sellRecordType");

			// Use and gift rows hide the price block and strike through the original price;
			// prestore rows and all other types show the price block.
			if (SellRecordType.USE.valueEquals(sellRecordType)) {
				holder.tvSellRecordType.setText(R.string.sell_record_type_use);
				holder.tvSellRecordType.setBackgroundResource(R.drawable.sell_record_type_use_bg);
				holder.tvOriginalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); // 原价有删除线
				llPrice.setVisibility(View.GONE);
			} else if (SellRecordType.GIVE.valueEquals(sellRecordType)) {
				holder.tvSellRecordType.setText(R.string.sell_record_type_give);
				holder.tvSellRecordType.setBackgroundResource(R.drawable.sell_record_type_give_bg);
				holder.tvOriginalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); // 原价有删除线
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

			String number = item.getString("number"); // 编号

			// 加载缩略图
			String url = UrlUtils.createGetImageUrl(null, category, number, "main");
			CherryUtils.loadHttpImage(url, holder.ivImage, 16384, true, mAsyncTasks,
					R.drawable.default_image_small, null);

			// Name, price and type text come from different keys per category: a package uses
			// `titleName` and `price`, while services and commodities use their own name, price
			// and type fields.
			if ("package".equals(category)) {
				// 套餐
				holder.ivCategory.setImageResource(R.drawable.item_package);
				holder.tvName.setText(item.getString("titleName")); // 名称
				holder.tvOriginalPrice.setText(CherryUtils.formatAmount(item.getDouble("price"))); // 单价

				holder.tvDescription.setText(item.getString("description")); // 说明
				holder.tvType.setText("");
			} else if ("service".equals(category)) {
				// 服务
				holder.ivCategory.setImageResource(R.drawable.item_service);
				holder.tvName.setText(item.getString("serviceName")); // 名称
				holder.tvOriginalPrice.setText(CherryUtils.formatAmount(item.getDouble("servicePrice"))); // 单价
				holder.tvDescription.setText(item.getString("description")); // 说明
				holder.tvType.setText(item.getString("serviceType"));
			} else if ("commodity".equals(category)) {
				// 商品
				holder.ivCategory.setImageResource(R.drawable.item_commodity);
				holder.tvName.setText(item.getString("commodityName")); // 名称
				holder.tvOriginalPrice.setText(CherryUtils.formatAmount(item.getDouble("commodityPrice"))); // 单价
				holder.tvDescription.setText(item.getString("description")); // 说明
				holder.tvType.setText(item.getString("commodityModel"));
			}

			holder.tvCount.setText(item.getString("count")); // 数量
			holder.tvTotalPrice.setText(CherryUtils.formatAmount(item.getDouble("totalPrice"))); // 应付款

			OnClickListener clickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					int viewId = v.getId();
					// The left button lowers the count to no less than 1 and the right button
					// raises it to no more than 100. A missing count is treated as 1.
					int max = 100;

					Integer count = item.getInteger("count");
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

					// The new total is the stored discount price times the count, for example
					// 50.00 × 4 = 200.00. `calcResult` then recomputes prices for prestored rows
					// and resets the payments.
					item.put("count", count);
					item.put("totalPrice", discountPrice * count);
					PrestoreItemAdapter.this.notifyDataSetChanged();
					calcResult();
				}
			};

			holder.ibLeft.setOnClickListener(clickListener);
			holder.ibRight.setOnClickListener(clickListener);
			CherryUtils.loadHttpImage(url, holder.ivImage, 16384, true, mAsyncTasks,
					R.drawable.default_image_small, null);
			return convertView;
		}

		/**
		 * Holds a row's child views so they are looked up once per inflated row.
		 */
		private final class ViewHolder {
			public ImageView ivImage;
			public ImageView ivCategory;
			public TextView tvName;
			public TextView tvDescription;
			public TextView tvType;
			public TextView tvOriginalPrice;
			public TextView tvTotalPrice;
			public TextView tvCount;
			public TextView tvSellRecordType;
			public ImageButton ibLeft;
			public ImageButton ibRight;
		}
	}

	private class MemberCardTypeListAdapter extends MapAdapter {
		public MemberCardTypeListAdapter(Context context, List<Map<String, Object>> data, ListView listView) {
			super(context, data, listView);
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// This adapter does not keep a holder, so the child views are looked up by id on every
			// bind.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_select_member_card_type, null);
			}

			JSONObject item = (JSONObject) this.data.get(position);

			TextView tvName = (TextView) convertView.findViewById(R.id.name);
			TextView tvServiceDiscount = (TextView) convertView.findViewById(R.id.service_discount);
			TextView tvCommodityDiscount = (TextView) convertView.findViewById(R.id.commodity_discount);
			TextView tvAmount = (TextView) convertView.findViewById(R.id.recharge_amount);
			TextView tvGivingAmount = (TextView) convertView.findViewById(R.id.giving_amount);

			// Amounts go through `DataConvert` and discounts through `getInteger`; the labels add
			// a fixed prefix before the formatted value.
			Double amount = DataConvert.toDouble(item.get("amount"));
			Double givingAmount = DataConvert.toDouble(item.get("givingAmount"));

			tvName.setText(DataConvert.toString(item.get("name")));
			tvServiceDiscount.setText("服务折扣:" + CherryUtils.formatDiscount(item.getInteger("serviceDiscount")));
			tvCommodityDiscount.setText("商品折扣:" + CherryUtils.formatDiscount(item.getInteger("commodityDiscount")));
			tvAmount.setText("充值金额:" + CherryUtils.formatAmount(amount));
			tvGivingAmount.setText("赠送金额:" + CherryUtils.formatAmount(givingAmount));

			return convertView;
		}
	}
}
