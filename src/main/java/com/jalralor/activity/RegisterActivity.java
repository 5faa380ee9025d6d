/*
 * Registration screen: the get-code button checks only the mobile number and requests an SMS code;
 * on success a one-second countdown keeps that button disabled. Submit checks all fields and the
 * agreement checkbox, posts the registration, and on success returns the mobile number and
 * password to the caller with RESULT_OK. A Timer thread updates remainSeconds and posts messages
 * to a Handler created on the main thread, which changes the button text. onDestroy cancels the
 * timer so no ticks run after the screen is gone.
 */
package com.jalralor.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.jalralor.R;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.net.RequestResult;
import com.jalralor.utils.DataConvert;
import com.jalralor.validation.TextValidator;
import com.jalralor.validation.ValidationModel;
import com.jalralor.validation.validations.EqualOtherValidation;
import com.jalralor.validation.validations.RegexValidation;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 注册页面
 * 
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {
	/** 短信代码 */
	private EditText etCode;
	/** 获取短信代码 */
	private Button btnGetCode;
	/** 手机号 */
	private EditText etMobile;
	// 密码
	private EditText etPassword;
	// 确认密码
	private EditText etPasswordAgain;
	private Button btnSubmit;

	/**
	 * One model is shared by both validators, so the get-code check and the full submit check use
	 * identical mobile rules.
	 */
	private ValidationModel mobileValidationModel;

	private TextValidator validator;

	private TextValidator mobileValidator;

	/**
	 * At most one countdown runs at a time; startCountDown cancels the previous timer and
	 * onDestroy cancels the current one.
	 */
	private Timer timer;

	/**
	 * Written on the Timer thread and read on the main thread by the handler.
	 */
	private int remainSeconds = 0;

	/**
	 * Captured in initViews, before any countdown text replaces the label, so message 2 can
	 * restore it.
	 */
	private String originalText;

	private CheckBox cbAgreeProtocol;

	private View tvUserProtocol;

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
		setContentView(R.layout.activity_register);
		initViews();
		initEvents();
		// 这里不校验短信代码，只校验手机号是否有效
		mobileValidationModel = new ValidationModel(etMobile, new RegexValidation("^[1][3578]\\d{9}$", "请输入手机号",
				"请输入正确的11位手机号", true));
		mobileValidator = new TextValidator(this).add(mobileValidationModel).execute();
		// 整体校验
		validator = new TextValidator(this).add(mobileValidationModel)
				.add(new ValidationModel(etCode, new RegexValidation(null, "请输入验证码", "请输入正确的验证码", true)))
				.add(new ValidationModel(etPassword, new RegexValidation("^.{3,}$", "密码不能为空", "密码长度不能少于3位", true)))
				.add(new ValidationModel(etPasswordAgain, new EqualOtherValidation(etPassword, "两次输入密码不一致")))
				.execute();
	}

	@Override
	protected void initViews() {
		etMobile = (EditText) findViewById(R.id.mobile);
		etPassword = (EditText) findViewById(R.id.password);
		etPasswordAgain = (EditText) findViewById(R.id.password_again);
		btnSubmit = (Button) findViewById(R.id.submit);
		etCode = (EditText) findViewById(R.id.et_code);
		btnGetCode = (Button) findViewById(R.id.btn_get_code);
		originalText = btnGetCode.getText().toString();
		cbAgreeProtocol = (CheckBox) findViewById(R.id.cb_agree_protocol);
		tvUserProtocol = findViewById(R.id.tv_user_protocol);
	}

	@Override
	protected void initEvents() {
		btnSubmit.setOnClickListener(this);
		btnGetCode.setOnClickListener(this);
		tvUserProtocol.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == btnSubmit) {
			if (validator.validate()) {
				submit();
			}
		} else if (v == btnGetCode) {
			if (mobileValidator.validate()) {
				sendCode();
			}
		} else if (v == tvUserProtocol) {
			Bundle bundle = new Bundle();
			bundle.putString("title", "优品用户协议");
			bundle.putString("url", "file:///android_asset/htmls/user_protocol.html");
			startActivity(WebActivity.class, bundle);
		}
	}

	/**
	 * 设置倒计时
	 * 
	 * @param seconds
	 */
	private void startCountDown(int seconds) {
		this.btnGetCode.setEnabled(false);
		if (timer != null) {
			timer.cancel();
		}
		remainSeconds = seconds;
		timer = new Timer();
		// The first tick runs at once (delay 0), then every 1000 ms. Example: 60 shows "59s" at
		// once, and after 59 more ticks it reaches 0, sends message 2 and cancels. A start of 0
		// sends message 2 on the first tick.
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
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * 获取验证码
	 */
	private void sendCode() {
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpResult result) {
				super.onPostExecute(result);
				hideLoadingDialog();
				// The button is enabled here first; on success startCountDown disables it again
				// right after.
				btnGetCode.setEnabled(true);
				if (result.getStatusCode() == HttpURLConnection.HTTP_OK) {
					RequestResult rr = JSON.parseObject(result.getData(), RequestResult.class);
					// Result 0 means sent; the response data gives the countdown length, and 60
					// seconds is used when it cannot be read as an integer.
					if (rr.getResult() == 0) {
						showShortToast("验证码已成功发送");
						Integer i = DataConvert.toInteger(rr.getData());
						if(i == null){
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
		String mobile = etMobile.getText().toString();
		requestParams.put("mobile", mobile);
		requestParams.put("appName", "cx");
		requestParams.put("type", "1");
		String url = "http://api.example:8616/SMSVerify/send.action";
		// Disabled until the response arrives, to prevent duplicate SMS requests.
		btnGetCode.setEnabled(false);
		task.start(new HttpAsyncTask.HttpRequestParam(url, requestParams));
	}

	private void submit() {
		// Nothing is sent until the agreement checkbox is ticked, even after the fields pass
		// validation.
		if (!cbAgreeProtocol.isChecked()) {
			showShortToast("请先查看并同意优品用户协议!");
		} else {
			final String mobile = etMobile.getText().toString();
			final String password = etPassword.getText().toString();
			String code = etCode.getText().toString();
			HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
				@Override
				protected void onPostExecute(HttpResult result) {
					hideLoadingDialog();
					btnSubmit.setEnabled(true);
					super.onPostExecute(result);
					if (result.getStatusCode() == HttpURLConnection.HTTP_OK) {
						RequestResult rr = JSON.parseObject(result.getData(), RequestResult.class);
						// Result 0 returns the mobile number as username plus the password to
						// Login; result 1 shows the server message; any other code shows nothing
						// and leaves the screen open.
						if (rr.getResult() == 0) {
							showShortToast("注册成功");
							Intent intent = new Intent();
							intent.putExtra("username", mobile);
							intent.putExtra("password", password);
							setResult(RESULT_OK, intent);
							defaultFinish();
						} else if (rr.getResult() == 1) {
							showShortToast("注册失败," + rr.getMsg());
						}
					} else {
						showShortToast("注册失败,请稍后再试");
					}
				}
			};
			Map<String, String> requestParams = new HashMap<String, String>();
			// Uses the same appName value as the SMS request in sendCode.
			requestParams.put("appName", "cx");
			requestParams.put("code", code);
			requestParams.put("mobile", mobile);
			requestParams.put("password", password);
			String url = "http://api.example:8616/reg.action";
			showLoadingDialog("正在注册账号...");
			btnSubmit.setEnabled(false);
			task.start(new HttpAsyncTask.HttpRequestParam(url, requestParams));
		}
	}
}
