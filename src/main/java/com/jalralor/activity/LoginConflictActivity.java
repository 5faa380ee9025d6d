/*
 * Shown when the account has been signed in elsewhere. It removes the saved autologin setting and
 * then offers two buttons: one restarts at Login as the only activity in a new task, the other
 * just closes this screen.
 */
package com.jalralor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.jalralor.Cherry;
import com.jalralor.R;

/**
 * 账号在其他地方登录后显示: 可重新登录或退出
 */
public class LoginConflictActivity extends BaseActivity implements View.OnClickListener {

	private Button btnRelogin;
	private Button btnExit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_conflict);
		// 不再自动登录, 以免把另一处的登录挤下线
		Cherry.removeSetting("autologin");

		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		btnRelogin = (Button) findViewById(R.id.btn_relogin);
		btnExit = (Button) findViewById(R.id.btn_exit);
	}

	@Override
	protected void initEvents() {
		btnRelogin.setOnClickListener(this);
		btnExit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Both buttons reach defaultFinish; Relogin first clears the task and starts Login.
		if (v == btnRelogin) {
			Intent intent = new Intent(this, Login.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		defaultFinish();
	}
}
