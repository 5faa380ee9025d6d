/*
 * Checks that the relogin button clears autologin, starts Login with FLAG_ACTIVITY_CLEAR_TASK and
 * finishes LoginConflictActivity.
 */
package com.jalralor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.jalralor.Cherry;
import com.jalralor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginConflictActivityTest {

	@Test
	public void reloginGoesBackToLoginWithoutAutoLogin() {
		// Autologin is set first so the final assertFalse proves the click turned it off rather
		// than passing on a default.
		Cherry.setSetting("autologin", true);
		LoginConflictActivity activity = Robolectric.buildActivity(LoginConflictActivity.class).setup().get();

		activity.findViewById(R.id.btn_relogin).performClick();

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(Login.class.getName(), next.getComponent().getClassName());
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		assertFalse(Cherry.getSetting().getBoolean("autologin", false));
		assertTrue(activity.isFinishing());
	}
}
