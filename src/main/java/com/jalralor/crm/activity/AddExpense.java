/*
 * Form for adding a store expense. onCreate sets the year and month to the current date and builds
 * a validator that requires a type, an amount and an income or expense status. The type comes from
 * a drop-down filled by a request for the current store's expense types, the status from a fixed
 * two-item menu, and the year and month from a date-picker dialog. The OK action validates the
 * form, disables itself and posts the fields as one JSON string. It re-enables itself on failure
 * and finishes with RESULT_OK on success.
 */
package com.jalralor.crm.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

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
import com.jalralor.view.PopMenu;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * 类说明  新增费用信息: ModifyExpense's form, starting empty in the current month.
 */
public class AddExpense extends BaseActivity implements View.OnClickListener {
	private TextView expenseType;// 费用类别
	private EditText expenseAmount;// 费用金额
	private EditText expenseRemark;// 备注
	private TextView expenseYearMonthTextView; // 费用产生年月
	private TextView ddStatusId; // 费用状态

	/** The month is kept 0-based (0 to 11), as DatePicker expects. */
	private int currentYear;
	private int currentMonth;

	private TextValidator validator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_expense);
		initViews();
		initEvents();

		// Only the year and month of today are kept; the day is dropped.
		Calendar now = Calendar.getInstance();
		currentYear = now.get(Calendar.YEAR);
		currentMonth = now.get(Calendar.MONTH);
		// Shown 1-based, e.g. a Calendar MONTH of 0 is displayed as 1月.
		expenseYearMonthTextView.setText(currentYear + "年" + (currentMonth + 1) + "月");

		// The remark and the year-month are not validated; the year-month always has a value from
		// the defaults above.
		validator = new TextValidator(this)
		.add(new ValidationModel(expenseType, 
				new RegexValidation(null, "必须输入费用类别", "", true)))
		.add(new ValidationModel(expenseAmount, 
				new RegexValidation(null, "请输入费用金额", "", true)))
		.add(new ValidationModel(ddStatusId, 
				new RegexValidation(null, "请选择收入或支出", "", true)))
		.execute();
	}

	@Override
	protected void initViews() {
		expenseType = (TextView) findViewById(R.id.expenseTypeId);
		expenseAmount = (EditText) findViewById(R.id.expenseAmount);
		expenseRemark = (EditText) findViewById(R.id.expenseRemark);
		expenseYearMonthTextView = (TextView) findViewById(R.id.expenseYearMonth);
		ddStatusId = (TextView) findViewById(R.id.ddStatusId);
	}

	@Override
	protected void initEvents() {
		ddStatusId.setOnClickListener(this);
		expenseType.setOnClickListener(this);
		expenseYearMonthTextView.setOnClickListener(this);
		// The image button opens the expense list screen.
		findViewById(R.id.imgbtnId).setOnClickListener(this);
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
			// The request is sent only after every rule passes.
			if (validator.validate()) {
				submit(item);
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void submit(final MenuItem menu) {
		// Disabled to block duplicate submissions while the request runs; it is re-enabled only
		// when the request fails.
		menu.setEnabled(false);

		JSONObject expenseObj = new JSONObject();
		// The type and status are sent as their displayed text, e.g. "支出", and the amount as the
		// raw text that was entered.
		expenseObj.put("expenseType", expenseType.getText().toString());
		expenseObj.put("expenseYear", currentYear);
		expenseObj.put("expenseMonth", currentMonth + 1); //将0-~11 转换成 1~12月
		expenseObj.put("amount", expenseAmount.getText().toString());
		expenseObj.put("expenseRemark", expenseRemark.getText().toString());
		expenseObj.put("expenseStatus", ddStatusId.getText().toString());

		Map<String, String> params = new HashMap<String, String>();
		// The whole record goes as a single form field holding JSON.
		params.put("jsonStoreExpense", expenseObj.toJSONString());
		HttpAsyncTask httpAsyncTask = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpResult result) {
				super.onPostExecute(result);
				// Success requires status 200 and a JSON body whose type field is "info". Any
				// other reply only re-enables OK, with no message.
				if (result.getStatusCode() == 200
						&& "info".equals(JSONObject.parseObject(result.getData()).getString("type"))) {
					Toast.makeText(AddExpense.this, "新增费用信息成功", Toast.LENGTH_SHORT).show();
					// RESULT_OK tells the starting screen that a record was added.
					setResult(RESULT_OK);
					finish();
				} else {
					menu.setEnabled(true);
				}
			}
		};
		httpAsyncTask.start(new HttpAsyncTask.HttpRequestParam(
				"http://api.example:8616/crmExpenseManage/addStoreExpense.action", params));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.imgbtnId) {
			startActivity(MyExpenseManagers.class);
		} else if (v == ddStatusId) {
			// The menu width matches the status field so the drop-down lines up under it.
			PopMenu pmStatus = new PopMenu(this, ddStatusId.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT) {
				@Override
				protected void onMenuClick(int position, String text, Map<String, Object> item) {
					ddStatusId.setText(text);
				}
			};
			pmStatus.addItems(new String[]{"收入", "支出"});
			pmStatus.showAsDropDown(v);
		} else if (v == expenseType) {
			selectExpenseType();
		} else if (v == expenseYearMonthTextView) {
			selectYearMonth();
		}
	}

	/** 选择费用类别, from the current store's types. */
	private void selectExpenseType() {
		// A new request runs each time the field is tapped. The menu appears only on a 200 reply;
		// otherwise nothing visible happens.
		HttpAsyncTask httpAsyncTask = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpResult result) {
				super.onPostExecute(result);
				if (result.getStatusCode() == 200) {
					PopMenu pmType = new PopMenu(AddExpense.this, expenseType.getWidth(),
							ViewGroup.LayoutParams.WRAP_CONTENT) {
						@Override
						protected void onMenuClick(int position, String text, Map<String, Object> item) {
							expenseType.setText(text);
						}
					};
					// The expenseType property of each array element becomes a menu label.
					pmType.setTextKey("expenseType");
					pmType.addJSONArrayItems(JSONArray.parseArray(result.getData()));
					pmType.showAsDropDown(expenseType);
				}
			}
		};
		Map<String, String> requestParams = new HashMap<String, String>();
		// Requires Config.getStoreObj() to be set, because the store id is read from it and sent
		// inside the jsonParams JSON string.
		requestParams.put("storeId", Config.getStoreObj().getString("id"));
		Map<String, String> param = new HashMap<String, String>();
		param.put("jsonParams", JSON.toJSONString(requestParams));
		httpAsyncTask.start(new HttpAsyncTask.HttpRequestParam(
				"http://api.example:8616/crmExpenseManage/getStoreExpenseTypeByParams.action", param));
	}

	/** 产生年月, in ModifyExpense's year-month dialog. */
	@SuppressLint("InflateParams")
	private void selectYearMonth() {
		// Inflated with a null root because AlertDialog supplies the parent, hence the lint
		// suppression.
		View view = getLayoutInflater().inflate(R.layout.dialog_expense_year_month_set, null);
		final DatePicker datePicker = (DatePicker) view.findViewById(R.id.expenseYearMonthTimePicker);
		// The calendar view is hidden, leaving only the year, month and day fields.
		datePicker.setCalendarViewShown(false);
		// The day is fixed at 1; only the year and month are read back.
		datePicker.init(currentYear, currentMonth, 1, null);
		new AlertDialog.Builder(this).setView(view).setTitle("设置费用产生日期")
				.setPositiveButton("确  定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Values are committed only on OK; cancelling keeps the previous year and
						// month.
						currentYear = datePicker.getYear();
						currentMonth = datePicker.getMonth();
						expenseYearMonthTextView.setText(currentYear + "年" + (currentMonth + 1) + "月");
					}
				}).setNegativeButton("取  消", null).show();
	}
}
