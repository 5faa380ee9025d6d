/*
 * Collects a new consultation customer's details and an SMS verification code, submits them, and
 * then opens the initial-diagnosis screen with the archive number the server returns. Before a
 * code is requested, the mobile field is checked by its own validator. The submit validator checks
 * both mobile and name. A successful code request starts a Timer countdown whose ticks reach the
 * UI through the handler: message 1 shows the remaining seconds on the code button, and message 2
 * restores its original label and re-enables it. Submission packs the profile into one JSON string
 * parameter alongside the code.
 */
package com.jalralor.crm.activity;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.config.Config;
import com.jalralor.net.RequestResult;
import com.jalralor.utils.DataConvert;
import com.jalralor.utils.UtilsDate;
import com.jalralor.validation.TextValidator;
import com.jalralor.validation.ValidationModel;
import com.jalralor.validation.validations.RegexValidation;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class AddMemberConsult extends BaseActivity {

	private EditText edname;
	private EditText edmobile;
	private TextView tvbirthday;
	private EditText edheight;
	private EditText edweight;
	private Spinner spMarriage;
	private Spinner spSex;
	private EditText edoccupation;
	private EditText edaddress;

	private ValidationModel mobileValidationModel;
	private TextValidator mobileValidator;
	private TextValidator validator;
	/**
	 * Label captured from the code button at startup so it can be put back when the countdown
	 * ends.
	 */
	private String originalText;

	private EditText etvcode;
	private Button btnNextStep;
	private Button btnGetCode;

	/**
	 * Seconds left before the code button becomes usable again. startCountDown sets it and the
	 * Timer thread decrements it.
	 */
	private int remainSeconds = 0;

	/**
	 * Runs on the thread that created the activity, so the Timer thread only posts message codes
	 * here and never touches the button itself.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				btnGetCode.setText(remainSeconds + "s");
				break;
			case 2:
				btnGetCode.setText(originalText);
				btnGetCode.setEnabled(true);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_member_consult);
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		edname = (EditText) findViewById(R.id.name);
		edmobile = (EditText) findViewById(R.id.mobile);
		tvbirthday = (TextView) findViewById(R.id.birthday);
		edheight = (EditText) findViewById(R.id.height);
		edweight = (EditText) findViewById(R.id.weight);

		spMarriage = (Spinner) findViewById(R.id.sp_marriage);
		spSex = (Spinner) findViewById(R.id.sp_sex);

		edoccupation = (EditText) findViewById(R.id.occupation);
		etvcode = (EditText) findViewById(R.id.et_vcode);

		btnNextStep = (Button) findViewById(R.id.btnNextStep);
		btnGetCode = (Button) findViewById(R.id.btn_get_code);
		originalText = btnGetCode.getText().toString();
		edaddress = (EditText) findViewById(R.id.address);

		// 手机验证
		mobileValidationModel = new ValidationModel(
				edmobile,
				new RegexValidation("^[1][3578]\\d{9}$", "请输入手机号",
						"请输入正确的11位手机号",
						true));

		// The pattern accepts exactly 11 digits: a 1, then 3, 5, 7 or 8, then nine more digits.
		// For example, 13812345678 passes, while 12812345678 and 1381234567 fail. This validator
		// alone guards the get-code button.
		mobileValidator = new TextValidator(this).add(mobileValidationModel).execute();

		// Reuses the same mobile model and adds a name rule, so submitting needs both fields valid
		// while requesting a code needs only the mobile.
		validator = new TextValidator(this).add(mobileValidationModel)
				.add(new ValidationModel(edname, new RegexValidation(null, 
						"请输入姓名", "", true)))
				.execute();
	}

	@Override
	protected void initEvents() {
		tvbirthday.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker always opens on today's date; a birthday already shown in the text
				// view is not read back.
				Calendar c = Calendar.getInstance();
				Date birthday = new Date();
				c.setTime(birthday);

				new DatePickerDialog(AddMemberConsult.this, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						// monthOfYear is zero-based like Calendar.MONTH, so it is set directly.
						// The text becomes, for example, 1990-03-15, and that string is later sent
						// as the birthday.
						Calendar c = Calendar.getInstance();
						c.set(Calendar.YEAR, year);
						c.set(Calendar.MONTH, monthOfYear);
						c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						tvbirthday.setText(UtilsDate.getString(c.getTime(), "yyyy-MM-dd"));
					}
				}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
			}
		});

		btnGetCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only a valid mobile number is needed to request a code.
				if (mobileValidator.validate()) {
					sendCode();
				}
			}
		});

		btnNextStep.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (validator.validate()) {
					sendPostVoid();
				}
			}
		});

	}

	private Timer timer;

	/**
	 * Disables the code button, replaces any running timer, and ticks once per second starting
	 * immediately. With seconds = 60, the first tick drops remainSeconds to 59 and shows 59s; the
	 * sixtieth tick reaches 0, posts message 2 and cancels the timer, so the button is usable
	 * again after about 59 seconds. With seconds ≤ 0, the first tick restores the button at once.
	 */
	private void startCountDown(int seconds) {
		btnGetCode.setEnabled(false);

		//停止计时器
		if (timer != null) {
			// Cancelling first keeps two timers from decrementing the same counter.
			timer.cancel();
		}

		remainSeconds = seconds;

		timer = new Timer();

		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				if (remainSeconds > 0) {
					remainSeconds--;
				}

				if (remainSeconds <= 0) {
					handler.sendEmptyMessage(2);
					timer.cancel();
				} else {
					handler.sendEmptyMessage(1);
				}
			}
		}, 0, 1000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the countdown so no more messages are posted to the handler after the activity is
		// destroyed.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	private void sendCode() {
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpResult result) {
				super.onPostExecute(result);
				hideLoadingDialog();
				// Re-enabled for every outcome; on success startCountDown disables it again
				// straight away.
				btnGetCode.setEnabled(true);
				if (result.getStatusCode() == 200) {
					String json = result.getData();
					RequestResult rr = JSON.parseObject(json, RequestResult.class);
					if (rr.getResult() == 0) {
						showShortToast("验证码已成功发送");
						// The server's data field gives the countdown length in seconds. If it
						// cannot be converted to an integer, 60 is used.
						Integer i = DataConvert.toInteger(rr.getData());
						if (i == null) {
							i = 60;
						}
						startCountDown(i);
					} else {
						showShortToast(rr.getMsg());
					}

				} else {
					showShortToast("获取验证码失败，请稍后再试");
				}
			}
		};

		Map<String, String> requestParams = new HashMap<String, String>();
		String mobile = edmobile.getText().toString();
		requestParams.put("mobile", mobile);
		requestParams.put("appName", "cx");
		requestParams.put("type", "3");

		String url = "http://api.shop.example:8616/SMSVerify/send.action";

		// Disabled while the request is in flight so repeated taps cannot send several codes;
		// onPostExecute re-enables it.
		btnGetCode.setEnabled(false);

		task.start(new HttpAsyncTask.HttpRequestParam[] { new HttpAsyncTask.HttpRequestParam(url, requestParams) });
	}

	private void sendPostVoid() {
		HttpAsyncTask task = new HttpAsyncTask() {

			@Override
			protected void onPostExecute(HttpResult result) {
				super.onPostExecute(result);
				// Re-enabled before the result is inspected so the user can retry after any
				// failure.
				btnNextStep.setEnabled(true);
				hideLoadingDialog();
				if (result.getStatusCode() == 200) {
					String json = result.getData();
					RequestResult rr = JSON.parseObject(json, RequestResult.class);
					if (rr.getResult() == 0) {
						showShortToast("添加成功");

						Bundle bundle = new Bundle();
						// On success, the data is read as an object holding beautyArchives.number.
						// That archive number is handed to the diagnosis screen, and this activity
						// finishes so back navigation skips the form.
						String archiveNumber = ((JSONObject) rr.getData()).getJSONObject("beautyArchives").getString("number");
						bundle.putString("archiveNumber", archiveNumber);
						startActivity(InitDiagnosisActivity.class, bundle);
						defaultFinish();
					} else if (rr.getResult() == 1) {
						showShortToast(rr.getMsg());
					} else {
						showShortToast("添加失败，请稍后再试");
					}
				} else {
					showShortToast("添加失败，请稍后再试");
				}
			}
		};
		String url = "http://api.shop.example:8616/crmConsultation/createCustomer.action";
		Map<String, String> requestParams = new HashMap<String, String>();

		// Profile fields go into one map, serialized below as the customerJson parameter. Spinner
		// selections are stored as their selected item objects, and storeNumber comes from the
		// current store configuration.
		Map<String, Object> memberObj = new HashMap<String, Object>();
		memberObj.put("name", edname.getText().toString());
		memberObj.put("mobile", edmobile.getText().toString());
		memberObj.put("birthday", tvbirthday.getText().toString());
		memberObj.put("sex", spSex.getSelectedItem());
		memberObj.put("height", edheight.getText().toString());
		memberObj.put("weight", edweight.getText().toString());
		memberObj.put("marriage", spMarriage.getSelectedItem());
		memberObj.put("occupation", edoccupation.getText().toString());
		memberObj.put("address", edaddress.getText().toString());
		memberObj.put("storeNumber", Config.getStoreObj().getString("number"));

		requestParams.put("appName", "cx");
		String code = etvcode.getText().toString();
		requestParams.put("code", code); // 验证码
		requestParams.put("customerJson", JSON.toJSONString(memberObj));

		HttpAsyncTask.HttpRequestParam params = new HttpAsyncTask.HttpRequestParam(url, requestParams);

		showLoadingDialog("正在向服务器提交信息...", false);

		// Stays disabled until onPostExecute so repeated taps cannot submit twice.
		btnNextStep.setEnabled(false);
		task.execute(new HttpAsyncTask.HttpRequestParam[] { params });
	}

}
