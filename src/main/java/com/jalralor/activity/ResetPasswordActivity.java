/*
 * Lets a user reset a password by mobile number: the get-code button requests an SMS code and then
 * counts down, and the submit button sends the mobile, code and new password. Both buttons pass
 * TextValidator checks first, and the two validators share one mobile rule. Countdown ticks run on
 * a Timer thread and reach the button only through the handler. On success the mobile and new
 * password go back to the caller as RESULT_OK.
 */
package com.jalralor.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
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

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ResetPasswordActivity extends BaseActivity implements View.OnClickListener {
	private Button btnSubmit;
	//手机号
	private EditText etMobile;
	//新密码
	private EditText etPassword;
	//再输入密码
	private EditText etPasswordAgain;
	//验证码
	private EditText etCode;
	private TextValidator validator;
	private TextValidator mobileValidator;
	private ValidationModel mobileValidationModel;
	private Button btnGetCode;
	private String originalText;
	private Timer timer;

	/**
	 * Seconds left in the code countdown; written by the Timer thread and read by the handler when
	 * it redraws the label.
	 */
	private int remainSeconds = 0;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				btnGetCode.setText(remainSeconds + "s");
				break;
			case 2://恢复原始状态
				btnGetCode.setText(originalText);
				btnGetCode.setEnabled(true);
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_password);
		initViews();
		initEvents();

		// Mobile must be 11 digits, starting with 1 and then 3, 5, 7 or 8; the same model goes
		// into both validators so get-code and submit enforce the same rule.
		mobileValidationModel = new ValidationModel(etMobile, new RegexValidation(
				"^[1][3578]\\d{9}$", "请输入手机号",
				"请输入正确的11位手机号", true));
		mobileValidator = new TextValidator(this).add(mobileValidationModel)
				.execute();

		// Submit also needs a code, a password of at least 3 characters, and a repeat equal to the
		// password.
		validator = new TextValidator(this).add(mobileValidationModel)
				.add(new ValidationModel(etCode, new RegexValidation(null,"请输入验证码", "请输入正确的验证码", true)))
				.add(new ValidationModel(etPassword, new RegexValidation("^.{3,}$", "密码不能为空", "密码长度不能少于3位", true))) 
				.add(new ValidationModel(etPasswordAgain, new EqualOtherValidation(etPassword, "两次输入密码不一致")))
				.execute();
	}

	@Override
	protected void initViews() {
		etMobile = (EditText) findViewById(R.id.mobile);
		etPassword = (EditText) findViewById(R.id.password);
		etPasswordAgain = (EditText) findViewById(R.id.password_again);
		etCode = (EditText) findViewById(R.id.et_code);
		btnSubmit = (Button) findViewById(R.id.submit);
		
		btnGetCode = (Button) findViewById(R.id.btn_get_code);
		originalText=btnGetCode.getText().toString();
	}

	@Override
	protected void initEvents() {
		btnSubmit.setOnClickListener(this);
		btnGetCode.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Views are matched by identity, and each action runs only when its validator passes.
		if (v == btnSubmit) {
			if (validator.validate()) {
				submit();
			}

		} else if (v == btnGetCode) {
			if (mobileValidator.validate()) {
				sendCode();
			}
		}
	}

	// 调用服务器接口获取验证码
	private void sendCode() {
		// The button is disabled before the request and re-enabled when the response arrives, then
		// disabled again by startCountDown on success.
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpResult result) {
				super.onPostExecute(result);
				hideLoadingDialog();
				btnGetCode.setEnabled(true);
				if (result.getStatusCode() == 200) {
					RequestResult rr = JSON.parseObject(result.getData(),
							RequestResult.class);
					if (rr.getResult() == 0) {
						showShortToast("验证码已成功发送");
						// The server's data field sets the countdown length; if it does not
						// convert to an integer, 60 seconds is used.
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
		String mobile = etMobile.getText().toString();
		requestParams.put("mobile", mobile);
		requestParams.put("appName", "cx");
		//验证码类型：修改密码
		requestParams.put("type","2");
		String url = "http://shop.example:8616/SMSVerify/send.action";
		// 开始后台获取验证码
		btnGetCode.setEnabled(false);
		task.start(new HttpAsyncTask.HttpRequestParam(url, requestParams));
	}

	/**
	 * Any running timer is cancelled first, so a second successful request restarts the count
	 * instead of running two timers.
	 */
	private void startCountDown(int seconds) {
		btnGetCode.setEnabled(false);
		if (timer != null) {
			timer.cancel();
		}
		this.remainSeconds = seconds;
		timer = new Timer();
		// Delay 0 makes the first tick immediate, and it already decrements: 60 shows 59s at once,
		// and a count of 1 drops straight to 0, restoring the button and cancelling the timer.
		timer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				if (remainSeconds > 0) {
					remainSeconds--;
				}
				if (remainSeconds <= 0) {
					handler.sendEmptyMessage(2);//恢复原始状态
					timer.cancel();
				} else {
					handler.sendEmptyMessage(1);// Modify text.
				}
			}
		}, 0, 1000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stopping the timer here keeps ticks from posting to the handler after the activity is
		// gone.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/** Called after the server took the new password; ChangePwd keeps it for the next login. */
	protected void onPasswordChanged(String password) {
	}

	private void submit() {
		// Field values are read before the request, so the result handler returns what was sent
		// even if the fields change meanwhile.
		final String mobile = etMobile.getText().toString();
		final String password = etPassword.getText().toString();
		final String code = etCode.getText().toString();
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpResult result) {
				hideLoadingDialog();
				btnSubmit.setEnabled(true);
				super.onPostExecute(result);
				if (result.getStatusCode() == 200) {
					RequestResult rr = JSON.parseObject(result.getData(),
							RequestResult.class);
					if (rr.getResult() == 0) {
						showShortToast("修改密码成功");
						onPasswordChanged(password);
						// 修改成功之后返回账号和新密码并关闭
						Intent intent = new Intent();
						intent.putExtra("username", mobile);
						intent.putExtra("password", password);
						setResult(RESULT_OK, intent);
						defaultFinish();
					} else if (rr.getResult() == 1) {
						showShortToast("修改密码失败," + rr.getMsg());
					}

				} else {
					showShortToast("修改密码失败,请稍后再试");
				}
			}
		};
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("mobile", mobile);
		requestParams.put("password", password);
		requestParams.put("appName", "cx");
		requestParams.put("code", code);
		String url = "http://shop.example:8616/resetPassword.action";
		showLoadingDialog("正在修改密码...");
		// Stays disabled until the response arrives, so a second tap cannot send a duplicate
		// reset.
		btnSubmit.setEnabled(false);
		task.start(new HttpAsyncTask.HttpRequestParam(url, requestParams));
	}
}
