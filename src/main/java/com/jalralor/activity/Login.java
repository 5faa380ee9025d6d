/*
 * Login screen: it pre-fills the saved credentials, starts an automatic update check and posts the
 * credentials when the login button is pressed. On success it stores the member and store count in
 * Config, saves the credentials and the autologin flag that Cherry's silent re-login reads, opens
 * MainActivity in a fresh task and saves the session id. The register and reset-password screens
 * return credentials through onActivityResult, which fills the fields without logging in.
 */
package com.jalralor.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.jalralor.Cherry;
import com.jalralor.R;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.config.Config;
import com.jalralor.crm.activity.MainActivity;
import com.jalralor.net.HttpNetClient;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class Login extends BaseActivity implements View.OnClickListener {

	/**
	 * Both request codes are handled the same way in onActivityResult; they only need to differ
	 * from other results.
	 */
	private static final int RC_REGISTER = 1;
	private static final int RC_RESET_PASSWORD = 2;

	private Button btnLogin;
	private Button btnReg;
	private Button btnResetPassword;

	private EditText edUserName;
	private EditText edPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView; Android rejects window feature requests once content
		// has been added.
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_layout);

		initViews();
		initEvents();

		String username = Cherry.getSetting().getString("username", null);
		String password = Cherry.getSetting().getString("password", null);

		edUserName.setText(username);
		edPassword.setText(password);
		// true marks an automatic check, so ignored versions are skipped and no "already latest"
		// toast appears.
		Cherry.checkUpdate(this, true);
	}

	@Override
	protected void initViews() {
		btnLogin = ((Button) this.findViewById(R.id.loginButton));
		btnReg = (Button) findViewById(R.id.btn_reg);
		btnResetPassword = (Button) findViewById(R.id.btn_reset_password);
		edUserName = (EditText) this.findViewById(R.id.username);
		edPassword = (EditText) this.findViewById(R.id.password);
	}

	@Override
	protected void initEvents() {
		btnLogin.setOnClickListener(this);
		btnReg.setOnClickListener(this);
		btnResetPassword.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == btnLogin) {
			String username = edUserName.getText().toString();
			String password = edPassword.getText().toString();
			doLogin(username, password);
		} else if (v == btnReg) {
			startActivityForResult(RegisterActivity.class, RC_REGISTER, null);
		} else if (v == btnResetPassword) {
			startActivityForResult(ResetPasswordActivity.class, RC_RESET_PASSWORD, null);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored; on RESULT_OK the intent must carry "username"
		// and "password" extras.
		if (resultCode == RESULT_OK && (requestCode == RC_REGISTER || requestCode == RC_RESET_PASSWORD)) {
			Bundle bundle = data.getExtras();
			String username = bundle.getString("username");
			String password = bundle.getString("password");
			edUserName.setText(username);
			edPassword.setText(password);
		}
	}

	public void doLogin(final String username, final String password) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("username", username);
		params.put("password", password);
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpResult result) {
				// The dialog is hidden and the button re-enabled before parsing, so every outcome,
				// including exceptions, restores the UI.
				hideLoadingDialog();
				super.onPostExecute(result);
				btnLogin.setEnabled(true);
				String data = result.getData();
				try {
					JSONObject obj = JSONObject.parseObject(data);
					JSONObject memberObj = obj.getJSONObject("member");
					// A response without "member" counts as bad credentials, and nothing is saved.
					if (memberObj == null) {
						showShortToast("登录失败:用户名或密码错误");
						return;
					}
					Config.setMemberObj(memberObj);
					Config.setStoreCount(obj.getIntValue("storeCount"));
					// 保存登录信息
					Cherry.setSetting("username", username);
					Cherry.setSetting("password", password);
					Cherry.setSetting("autologin", true);

					Intent intent = new Intent();
					intent.setClass(Login.this, MainActivity.class);
					// NEW_TASK together with CLEAR_TASK removes this screen from the back stack,
					// so Back from MainActivity does not return here.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					defaultFinish();
					overridePendingTransition(com.jalralor.R.anim.fade_out, com.jalralor.R.anim.fade_in);

					String sessionId = HttpNetClient.getSessionId();
					if (sessionId != null) {
						HttpNetClient.saveSessionId(sessionId);
					}
				} catch (Exception e) {
					// Unparseable body: status 200 is reported as wrong credentials, any other
					// status as unreachable server, e.g. 500 with an HTML body shows the
					// connection message.
					e.printStackTrace();
					String errorMsg = "登录失败:";
					if (result.getStatusCode() == HttpURLConnection.HTTP_OK) {
						errorMsg += "用户名或密码错误";
					} else {
						errorMsg += "无法连接服务器";
					}
					showShortToast(errorMsg);
				}
			}
		};
		// Disabled until the response arrives, which stops duplicate login requests.
		btnLogin.setEnabled(false);
		showLoadingDialog("正在登录...");
		// Same order as Cherry.login: the old session id is dropped before sending, and a new one
		// is stored only after success.
		Cherry.removeSetting("jsessionId");
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				new HttpAsyncTask.HttpRequestParam("http://api.example:8616/userlogin.action", params));
	}
}
