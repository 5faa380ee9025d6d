/*
 * Settings screen with four rows: edit personal info, change the password, leave for the login
 * screen, and check for updates. The personal-info screen is started for a result, and a RESULT_OK
 * from it is passed on as this screen's own result. Leaving stops ShopSmackService, starts Login
 * on a cleared task and removes the "autologin" setting.
 */
package com.jalralor.crm.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jalralor.Cherry;
import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.activity.Login;
import com.jalralor.services.ShopSmackService;
import com.jalralor.utils.CherryUtils;
import com.jalralor.view.RightArrowButton;

public class EmpInfoSetting extends BaseActivity {
	/**
	 * Request code for PersonalModify; onActivityResult doesn't check it because that is the only
	 * screen this activity starts for a result.
	 */
	public static final Integer RETURNCODES = 2;
	private RightArrowButton btnempinfoid;
	private RightArrowButton btnclearid;
	private RightArrowButton modifypwdId;
	private RightArrowButton btnCheckUpdate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_emp_info_setting);

		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		btnempinfoid = (RightArrowButton) findViewById(R.id.btnempinfoid);
		btnclearid = (RightArrowButton) findViewById(R.id.btnclearid);
		modifypwdId = (RightArrowButton) findViewById(R.id.modifypwdId);
		btnCheckUpdate = (RightArrowButton) findViewById(R.id.check_update);

		// The current version name is shown as the update row's hint.
		btnCheckUpdate.setHint("当前版本: " + CherryUtils.getVersionName(this));
	}

	@Override
	protected void initEvents() {
		btnempinfoid.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(PersonalModify.class, RETURNCODES,
						null);
			}
		});

		modifypwdId.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(ChangePwd.class);
			}
		});

		btnclearid.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAlertDialog("退出确认", "确定要退出到登录界面吗？", "确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Only the confirm button leads to returnToLogin; the cancel
								// button has no listener and just closes the dialog.
								returnToLogin();
							}
						}, "取消", null);
			}
		});

		btnCheckUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Cherry.checkUpdate(EmpInfoSetting.this, false);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful edit is passed on; a cancelled edit leaves this screen's result
		// unchanged.
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK);
		}
	}

	private void returnToLogin() {
		Intent intent = new Intent();

		intent.setClass(this, ShopSmackService.class);
		// The service is stopped before the login screen starts, so it is not left running after
		// leaving.
		stopService(intent);

		intent = new Intent();

		intent.setClass(this, Login.class);
		// 清空Activity栈，并在新任务中启动登录界面
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);

		Cherry.removeSetting("autologin");

		// Finished last, after the login screen has been started and the setting removed.
		defaultFinish();
	}
}
