/*
 * Drives the app from a cold launch with a registered store account. The login screen takes the
 * mobile and password, and MainActivity then lists that account's single store. A second launch
 * skips the login screen because the saved login is found.
 */
package com.jalralor.crm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.jalralor.AppSupport;
import com.jalralor.Cherry;
import com.jalralor.R;
import com.jalralor.activity.Login;
import com.jalralor.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** The app from its start (the README's start command): the stand-in holds 13800000000 / secret, the owner of 美容店. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppSupport {
	@Test
	public void startsAtLoginThenLogsInByItselfWithTheSavedLogin() {
		StandInServer.addStore("13800000000", "secret", "美容店");
		assertTrue(RuntimeEnvironment.getApplication() instanceof Cherry);

		Activity login = launch();
		assertTrue(login instanceof Login);
		type(login, R.id.username, "13800000000");
		type(login, R.id.password, "secret");
		click(login, R.id.loginButton);
		MainActivity main = next();
		ListView stores = list(main, R.id.pullToRefreshListView1);
		// The store list fills asynchronously, so the count is polled until it reaches the one
		// store registered above.
		await(() -> stores.getCount() == 1);
		System.out.println("logged in as 13800000000; tab 店铺 lists the stores: " + ((Map<?, ?>) stores.getItemAtPosition(0)).get("name"));

		// the next start of the app finds the saved login
		assertEquals(MainActivity.class, launch().getClass());
		// This is the flag the second launch relied on; logging out in MainActivityJobsTest
		// expects it to be cleared.
		assertTrue(Cherry.getSetting().getBoolean("autologin", false));
	}
}
