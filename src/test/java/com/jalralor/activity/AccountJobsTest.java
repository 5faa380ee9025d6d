package com.jalralor.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.jalralor.AppSupport;
import com.jalralor.Cherry;
import com.jalralor.R;
import com.jalralor.config.Config;
import com.jalralor.crm.activity.EmpInfoSetting;
import com.jalralor.crm.activity.MainActivity;
import com.jalralor.dialog.UpdateDialog;
import com.jalralor.fragment.FragmentMyShop;
import com.jalralor.net.HttpNetClient;
import com.jalralor.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Account jobs from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends AppSupport {
	/**
	 * Used both as the account name and as the number that receives the SMS codes.
	 */
	private static final String MOBILE = "13800000071";

	@Test
	public void aWrongPasswordOrAnEmptyFieldFailsTheLogin() {
		StandInServer.addStore(MOBILE, "secret", "美容店");
		Login login = launch();
		type(login, R.id.username, MOBILE);
		type(login, R.id.password, "wrong");
		click(login, R.id.loginButton);
		awaitToast("登录失败:用户名或密码错误");

		// Clearing recorded toasts between the two attempts means the second awaitToast can only
		// pass on a toast raised by the empty-password attempt.
		ShadowToast.reset();
		type(login, R.id.password, "");
		click(login, R.id.loginButton);
		awaitToast("登录失败:用户名或密码错误");
		// No activity is started and autologin stays false, so a failed login never leaves the app
		// set to log in on its own.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertFalse(Cherry.getSetting().getBoolean("autologin", false));
	}

	@Test
	public void registersWithTheSmsCodeAndTheAccountIsBackInLogin() {
		Login login = launch();
		click(login, R.id.btn_reg);
		RegisterActivity reg = next();
		click(reg, R.id.tv_user_protocol);
		WebActivity protocol = next();
		// The protocol link opens WebActivity on the bundled asset page, and the WebView's last
		// loaded URL shows that the page was actually loaded.
		assertEquals("file:///android_asset/htmls/user_protocol.html", shadowOf((WebView) protocol.findViewById(R.id.web_view)).getLastLoadedUrl());

		type(reg, R.id.mobile, MOBILE);
		click(reg, R.id.btn_get_code);
		// Lets the code request finish before the wrong code "x" is tried.
		awaitTasks();
		type(reg, R.id.et_code, "x");
		type(reg, R.id.password, "secret");
		type(reg, R.id.password_again, "other");
		click(reg, R.id.cb_agree_protocol);
		click(reg, R.id.submit);
		// The password mismatch is caught first; only once the passwords match does the wrong code
		// reach the server and produce the second toast.
		awaitToast("两次输入密码不一致");
		type(reg, R.id.password_again, "secret");
		click(reg, R.id.submit);
		awaitToast("注册失败,验证码错误");

		type(reg, R.id.et_code, StandInServer.smsCode(MOBILE, 1));
		click(reg, R.id.submit);
		await(reg::isFinishing);
		returnResult(login, reg);
		assertEquals(MOBILE, text(login, R.id.username));
		assertEquals("secret", text(login, R.id.password));

		// in no store yet, the new member sees the 店铺 tab
		click(login, R.id.loginButton);
		shown(next(), FragmentMyShop.class);
	}

	@Test
	public void resetsThePasswordWithTheSmsCode() {
		StandInServer.addStore(MOBILE, "secret", "美容店");
		Login login = launch();
		click(login, R.id.btn_reset_password);
		ResetPasswordActivity reset = next();
		type(reset, R.id.mobile, MOBILE);
		click(reset, R.id.btn_get_code);
		// The code arrives only after the request completes, and reading it earlier gives null, so
		// the test waits for it.
		await(() -> StandInServer.smsCode(MOBILE, 2) != null);
		type(reset, R.id.et_code, StandInServer.smsCode(MOBILE, 2));
		type(reset, R.id.password, "newpass");
		type(reset, R.id.password_again, "newpass");
		click(reset, R.id.submit);
		await(reset::isFinishing);
		returnResult(login, reset);
		assertEquals("newpass", text(login, R.id.password));

		click(login, R.id.loginButton);
		// The new password carried back in the result logs in straight to MainActivity.
		assertEquals(MainActivity.class, next().getClass());
	}

	@Test
	public void offersANewerVersionDownloadsItAndRemembersAnIgnoredOne() throws Exception {
		StandInServer.addStore(MOBILE, "secret", "美容店");
		File apk = File.createTempFile("JalraLor", ".apk");
		Files.write(apk.toPath(), "apk of version 2".getBytes());
		StandInServer.setLatestVersion(2, "2.0", apk);

		Login login = launch();
		await(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
		Dialog offer = ShadowDialog.getLatestDialog();
		assertEquals("2.0", ((TextView) offer.findViewById(R.id.version_name)).getText().toString());
		offer.findViewById(R.id.btn_no_remind).performClick();
		// The no-remind button stores the offered version code, here 2, under ignore_version.
		assertEquals(2, Cherry.getSetting().getInt("ignore_version", 0));

		// logged in, MainActivity checks by itself too: the ignored version is not offered again
		type(login, R.id.username, MOBILE);
		type(login, R.id.password, "secret");
		click(login, R.id.loginButton);
		MainActivity main = next();
		// Exactly one UpdateDialog has ever been shown, so MainActivity's own check skipped the
		// ignored version.
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof UpdateDialog).count());

		// by hand from the settings it is offered, and downloaded
		EmpInfoSetting settings = open(main, R.id.rb4, R.id.empInfoSettingId);
		click(settings, R.id.check_update);
		// Comparing with offer keeps the earlier dialog from satisfying the wait for the manual
		// one.
		await(() -> ShadowDialog.getLatestDialog() != offer && ShadowDialog.getLatestDialog().isShowing());
		Dialog manual = ShadowDialog.getLatestDialog();
		// The manual offer hides no-remind, so an ignored version can still be installed by hand.
		assertEquals(View.GONE, manual.findViewById(R.id.btn_no_remind).getVisibility());
		manual.findViewById(R.id.btn_update).performClick();
		await(() -> !manual.isShowing());
		// The file saved under Config.TEMP_PATH must hold exactly the bytes written into the APK
		// the server serves.
		assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(new File(Config.TEMP_PATH + "JalraLor.apk").toPath()));
	}

	@Test
	public void aCallThatFindsTheSessionGoneLogsInAgainAndReentersTheStore() {
		MainActivity main = ownerInStore(MOBILE);
		JSONObject store = Config.getStoreObj();
		String session = Cherry.getSetting().getString("jsessionId", null);

		// With sessions expired, changing shop makes a call the server rejects. The client then
		// logs in again, gets a new jsessionId and re-enters the same store. Config.getStoreObj
		// returning a new object with the same id shows this happened.
		StandInServer.expireSessions();
		click(main, R.id.btn_change_shop);
		await(() -> Config.getStoreObj() != store);
		assertFalse(session.equals(Cherry.getSetting().getString("jsessionId", null)));
		assertEquals(store.get("id"), Config.getStoreObj().get("id"));
		// A later call made with the renewed session succeeds.
		assertEquals(200, HttpNetClient.post(API + "crmEmployeeManage/employeeList.action", null).getStatusCode());
	}
}
