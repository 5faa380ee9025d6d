/*
 * On launch, either goes straight to the login screen or, when an autologin flag and both saved
 * credentials are present, posts them to the login action on a background thread. A reply that
 * carries a member object fills Config with the member and store count. It then saves the
 * credentials again with autologin on, opens MainActivity in a fresh task and keeps the session
 * id. A missing member object or any exception while reading the reply sends the user to Login
 * instead. Both routes finish this activity with the same fade transition.
 */
package com.jalralor.crm.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;

import com.alibaba.fastjson.JSONObject;
import com.jalralor.Cherry;
import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.activity.Login;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.config.Config;
import com.jalralor.net.HttpNetClient;

import java.util.HashMap;
import java.util.Map;

public class LauncherActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android only accepts window features requested before content is set, so this must stay
		// ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_launcher);
		
		// 判断是否已自动登录
		boolean autologin = Cherry.getSetting().getBoolean("autologin", false);
		String username = Cherry.getSetting().getString("username", null);
		String password = Cherry.getSetting().getString("password", null);
		// All three are required; a false flag or either credential being null skips the network
		// call entirely.
		if (autologin && username != null && password != null) {
			// 自动登录
			doLogin(username, password);
		} else {
			// 跳转到登录界面
			startLoginActivity();
		}
	}

	@Override
	protected void initViews() {
	}

	@Override
	protected void initEvents() {
	}

	public void doLogin(final String username, final String password) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("username", username);
		params.put("password", password);

		HttpAsyncTask task = new HttpAsyncTask() {

			@Override
			protected void onPostExecute(HttpResult result) {
				super.onPostExecute(result);
				// Any exception from parsing or reading the body, such as a malformed reply, falls
				// to the catch below and falls back to the login screen.
				String data = result.getData();
				try {
					JSONObject jsonObj = JSONObject.parseObject(data);

					// 处理用户信息
					JSONObject memberObj = jsonObj.getJSONObject("member");
					if (memberObj == null) {
						startLoginActivity();
						return;
					}
					Config.setMemberObj(memberObj);
					Config.setStoreCount(jsonObj.getIntValue("storeCount")); // 店铺数量
					// Credentials are saved and autologin is switched on only after the server has
					// returned a member object.
					Cherry.setSetting("username", username);
					Cherry.setSetting("password", password);
					Cherry.setSetting("autologin", true);

					// 跳入到主界面
					Intent intent = new Intent();
					intent.setClass(LauncherActivity.this, MainActivity.class);
					// NEW_TASK with CLEAR_TASK empties the back stack, so Back from the main
					// screen cannot return to this launcher.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					finishActivity();

					// 获取登录成功后的sessionId，供后续访问时使用
					String sessionId = HttpNetClient.getSessionId();
					if (sessionId != null) {
						HttpNetClient.saveSessionId(sessionId);
					}

				} catch (Exception e) {
					e.printStackTrace();
					startLoginActivity();
				}
			}

		};
		// 每次进入应用之后都要去登录，故把之前保存的sessionId清空
		Cherry.removeSetting("jsessionId");
		// The thread pool executor lets this request run in parallel instead of waiting behind
		// other AsyncTasks on the default serial executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				new HttpAsyncTask.HttpRequestParam("http://crm.example:8616/userlogin.action", params));
	}

	/**
	 * overridePendingTransition must come right after finish for the fade to apply to this exit.
	 */
	private void finishActivity() {
		finish();
		overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
	}

	private void startLoginActivity() {
		Intent intent = new Intent();
		intent.setClass(this, Login.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finishActivity();
	}

}
