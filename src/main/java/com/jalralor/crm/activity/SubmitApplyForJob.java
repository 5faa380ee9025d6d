/*
 * Collects and sends a job application for the store whose storeId arrives in the intent extras.
 * Without that id the screen finishes at once. The fields are pre-filled from the member profile
 * in Config, and the sex and birthday pickers write straight into applyForJobObj. On submit the
 * validator checks the required fields first. Name, ID number and remark are then copied in, and
 * the object is posted as JSON. A response body of exactly "0" closes the screen.
 */
package com.jalralor.crm.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.config.Config;
import com.jalralor.utils.DataConvert;
import com.jalralor.utils.UtilsDate;
import com.jalralor.validation.TextValidator;
import com.jalralor.validation.ValidationModel;
import com.jalralor.validation.validations.RegexValidation;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SubmitApplyForJob extends BaseActivity implements View.OnClickListener {

	private Long storeId;
	private EditText etName;
	private TextView tvSex;
	private TextView tvBirthday;
	private EditText etIdNumber;
	private EditText etRemark;
	private Button btnSubmit;
	private TextValidator validator;
	/**
	 * Holds the request body as it is built: storeId at start, sex and birthday from the profile
	 * or the pickers, and the text fields at submit time.
	 */
	private JSONObject applyForJobObj = new JSONObject();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_submit_apply_for_job);

		Bundle bundle = getIntent().getExtras();
		// Without extras or a usable storeId the activity finishes and returns before any view or
		// validator is set up.
		if (bundle == null) {
			defaultFinish();
			return;
		}
		storeId = DataConvert.toLong(bundle.get("storeId"));
		if (storeId == null) {
			defaultFinish();
			return;
		}
		applyForJobObj.put("storeId", storeId);

		initViews();
		initEvents();

		// Built after initViews because it needs the view references. Name, sex, birthday and ID
		// number are required, while remark is never checked.
		validator = new TextValidator(SubmitApplyForJob.this)
				.add(new ValidationModel(etName, new RegexValidation(null, "请输入名字", "", true)))
				.add(new ValidationModel(tvSex, new RegexValidation(null, "输选择性别", "", true)))
				.add(new ValidationModel(tvBirthday, new RegexValidation(null, "请选择出生年月", "", true)))
				.add(new ValidationModel(etIdNumber, new RegexValidation(null, "请输入身份证号", "", true)))
				.execute();
	}

	@Override
	protected void initViews() {
		etName = (EditText) findViewById(R.id.name);
		etName.setText(Config.getMemberObj().getString("name"));

		tvSex = (TextView) findViewById(R.id.sex);
		String sex = Config.getMemberObj().getString("sex");
		// The profile's sex is stored even when it is empty, and it is sent unless the user picks
		// another one.
		applyForJobObj.put("sex", sex);
		if (!TextUtils.isEmpty(sex)) {
			tvSex.setText(sex);
		}

		tvBirthday = (TextView) findViewById(R.id.birthday);
		Date birthday = Config.getMemberObj().getDate("birthday");
		// A birthday is stored only when the profile has one. Otherwise the picker falls back to
		// today.
		if (birthday != null) {
			applyForJobObj.put("birthday", birthday);
			tvBirthday.setText(UtilsDate.getDateStr(birthday));
		}

		etIdNumber = (EditText) findViewById(R.id.idnumber);
		String idNumber = Config.getMemberObj().getString("cardNo");
		if (idNumber != null) {
			etIdNumber.setText(idNumber);
		}

		etRemark = (EditText) findViewById(R.id.remark);
		btnSubmit = (Button) findViewById(R.id.submit);
	}

	@Override
	protected void initEvents() {
		tvSex.setOnClickListener(this);
		tvBirthday.setOnClickListener(this);
		btnSubmit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == tvSex) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The list opens with no item pre-selected (-1). `which` indexes the same array
			// resource that fills the list.
			builder.setTitle("选择性别").setSingleChoiceItems(R.array.sex_list, -1, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String[] ss = getResources().getStringArray(R.array.sex_list);
					String sex = ss[which];
					applyForJobObj.put("sex", sex);
					tvSex.setText(sex);
					dialog.dismiss();
				}
			}).create().show();
		} else if (v == tvBirthday) {
			Calendar c = Calendar.getInstance();
			Date birthday = applyForJobObj.getDate("birthday");
			// With no birthday chosen yet, the picker opens at today's date.
			if (birthday == null) {
				birthday = new Date();
			}
			c.setTime(birthday);
			DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					Calendar c = Calendar.getInstance();
					// Both Calendar and DatePicker use zero-based months, so the values pass
					// through unchanged. For example, 5 March 1990 arrives as (1990, 2, 5). The
					// time of day is left at the current time.
					c.set(year, monthOfYear, dayOfMonth);
					applyForJobObj.put("birthday", c.getTime());
					tvBirthday.setText(UtilsDate.getString(c.getTime(), "yyyy-MM-dd"));
				}
			}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
			datePickerDialog.show();
		} else if (v == btnSubmit) {
			submit();
		}
	}

	private void submit() {
		// If validation fails, nothing is sent and the button stays enabled.
		if (!validator.validate()) {
			return;
		}
		// The text fields are read only at submit time, so edits made after the pre-fill are what
		// gets sent.
		applyForJobObj.put("name", etName.getText().toString());
		applyForJobObj.put("idNumber", etIdNumber.getText().toString());
		applyForJobObj.put("remark", etRemark.getText().toString());

		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpResult result) {
				hideLoadingDialog();
				// The button is re-enabled on every outcome, undoing the disable done before the
				// request.
				btnSubmit.setEnabled(true);
				if (result.getStatusCode() == 200) {
					// Only a body of exactly "0" counts as success. Any other body is appended to
					// the failure toast.
					if ("0".equals(result.getData())) {
						defaultFinish();
						showShortToast("提交入职申请成功");
					} else {
						showShortToast("提交入职申请失败" + result.getData());
					}
				} else {
					showShortToast("申请失败,请稍后再试");
				}
				super.onPostExecute(result);
			}
		};

		String url = "http://crm.example:8616/myShopManager/applyForJob.action";
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("jsonApplyForJob", applyForJobObj.toJSONString());
		// The button is disabled and a dialog that cannot be cancelled is shown, so the form
		// cannot be submitted twice while a request is running.
		btnSubmit.setEnabled(false);
		showLoadingDialog("正在提交入职申请...", false);
		task.start(new HttpAsyncTask.HttpRequestParam(url, requestParams));
	}
}
