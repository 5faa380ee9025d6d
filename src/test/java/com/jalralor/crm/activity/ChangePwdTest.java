/*
 * Changes the logged-in user's password through the SMS code screen and checks that both the app's
 * saved setting and the server take the new password. The mobile field is prefilled from the
 * login, the code is read back from StandInServer once sent, and the form is submitted with
 * matching passwords.
 */
package com.jalralor.crm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.jalralor.AppSupport;
import com.jalralor.Cherry;
import com.jalralor.R;
import com.jalralor.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ChangePwdTest extends AppSupport {
	private static final String MOBILE = "13900000106";

	@Before
	public void login() {
		loginToNewStore(MOBILE);
	}

	@Test
	public void theNewPasswordIsSetWithTheSmsCodeAndSavedForAutoLogin() {
		ActivityController<ChangePwd> controller = Robolectric.buildActivity(ChangePwd.class).setup();
		ChangePwd activity = controller.get();
		EditText mobile = (EditText) activity.findViewById(R.id.mobile);
		assertEquals(MOBILE, mobile.getText().toString());
		activity.findViewById(R.id.btn_get_code).performClick();
		// The code is sent asynchronously, so the test waits until it can be read for this mobile.
		await(() -> StandInServer.smsCode(MOBILE, 2) != null);

		((EditText) activity.findViewById(R.id.et_code)).setText(StandInServer.smsCode(MOBILE, 2));
		((EditText) activity.findViewById(R.id.password)).setText("newpass");
		((EditText) activity.findViewById(R.id.password_again)).setText("newpass");
		activity.findViewById(R.id.submit).performClick();
		await(activity::isFinishing);
		// The activity is destroyed before the saved setting is read, ending its lifecycle first.
		controller.destroy();

		assertEquals("newpass", Cherry.getSetting().getString("password", null));
		// A login answering with member data shows the server accepted the new password.
		assertTrue(post("userlogin.action", "username", MOBILE, "password", "newpass").contains("member"));
	}
}
