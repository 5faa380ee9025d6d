/*
 * Opens the inherited reset-password form as a change-password screen: the mobile field is filled
 * with the logged-in member's number and locked, and the new password is stored in settings once
 * it is changed.
 */
package com.jalralor.crm.activity;

import android.os.Bundle;
import android.widget.EditText;

import com.jalralor.Cherry;
import com.jalralor.R;
import com.jalralor.activity.ResetPasswordActivity;
import com.jalralor.config.Config;

/**
 * 修改密码: ResetPasswordActivity's form (SMS code to my own mobile, then the new password).
 */
public class ChangePwd extends ResetPasswordActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EditText etMobile = (EditText) findViewById(R.id.mobile);
		etMobile.setText(Config.getMemberObj().getString("mobile"));
		// Disabling the field keeps the SMS code going only to the member's own number.
		etMobile.setEnabled(false);
	}

	/** Auto-login and the chat login read the saved password. */
	@Override
	protected void onPasswordChanged(String password) {
		Cherry.setSetting("password", password);
	}
}
