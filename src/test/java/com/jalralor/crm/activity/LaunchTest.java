package com.jalralor.crm.activity;

import static com.jalralor.AppSupport.await;
import static com.jalralor.AppSupport.click;
import static com.jalralor.AppSupport.next;
import static com.jalralor.AppSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.jalralor.AppSupport;
import com.jalralor.Cherry;
import com.jalralor.R;
import com.jalralor.activity.Login;
import com.jalralor.pulltorefresh.PullToRefreshListView;
import com.jalralor.standin.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** The app from its start (the README's start command): the stand-in holds 13800000000 / secret, the owner of 美容店. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@After
	public void stopServer() {
		StandInServer.stop();
	}

	@Test
	public void startsAtLoginThenLogsInByItselfWithTheSavedLogin() {
		AppSupport.freshStart();
		StandInServer.addStore("13800000000", "secret", "美容店");
		assertTrue(RuntimeEnvironment.getApplication() instanceof Cherry);

		Robolectric.buildActivity(LauncherActivity.class).setup();
		Activity login = next();
		assertTrue(login instanceof Login);
		type(login, R.id.username, "13800000000");
		type(login, R.id.password, "secret");
		click(login, R.id.loginButton);
		MainActivity main = next();
		await(() -> main.findViewById(R.id.pullToRefreshListView1) != null);
		ListView stores = ((PullToRefreshListView) main.findViewById(R.id.pullToRefreshListView1)).getRefreshableView();
		await(() -> stores.getCount() == 1);
		System.out.println("logged in as 13800000000; tab 店铺 lists the stores: " + ((Map<?, ?>) stores.getItemAtPosition(0)).get("name"));

		// the next start of the app finds the saved login
		Robolectric.buildActivity(LauncherActivity.class).setup();
		assertEquals(MainActivity.class, next().getClass());
		assertTrue(Cherry.getSetting().getBoolean("autologin", false));
	}
}
