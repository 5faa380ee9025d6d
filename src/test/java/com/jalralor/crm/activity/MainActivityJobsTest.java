/*
 * Walks one member through MainActivity's tabs, first outside any store and then inside the one
 * store created for him, then recreates the activity and logs out from the settings screen. The
 * checks rest on which tab buttons are gone and which fragment is visible after each tap.
 */
package com.jalralor.crm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.jalralor.AppSupport;
import com.jalralor.Cherry;
import com.jalralor.R;
import com.jalralor.activity.Login;
import com.jalralor.fragment.FragmentCompreReportForm;
import com.jalralor.fragment.FragmentCustomer;
import com.jalralor.fragment.FragmentMe;
import com.jalralor.fragment.FragmentMeirongYuan;
import com.jalralor.fragment.FragmentMyShop;
import com.jalralor.fragment.FragmentShop;
import com.jalralor.pulltorefresh.PullToRefreshListView;
import com.jalralor.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MainActivity's tabs without and within a store, and log out. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityJobsTest extends AppSupport {
	private static final String MOBILE = "13800000072";

	@Test
	public void theTabsOfAMemberThenOfTheStoreAndLogOut() {
		// The store is given only the COMMON and MEMBER_MANAGE functions, not every permission.
		StandInServer.addStore(MOBILE, "secret", "美容店", "COMMON", "MEMBER_MANAGE");
		MainActivity main = launchAs(MOBILE);

		// not in a store: 店铺 lists the member's stores, 我的 and 报表 (one store) are there
		FragmentMyShop myShop = shown(main, FragmentMyShop.class);
		// Outside a store the title is the app name.
		assertEquals(main.getString(R.string.app_name), title(main));
		ListView stores = ((PullToRefreshListView) view(myShop, R.id.pullToRefreshListView1)).getRefreshableView();
		await(() -> stores.getCount() == 1);
		// The first two tabs stay GONE until a store is entered.
		assertEquals(View.GONE, main.findViewById(R.id.rb1).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.rb2).getVisibility());
		click(main, R.id.rb4);
		assertEquals(MOBILE, text(shown(main, FragmentMe.class).getView(), R.id.mobile));
		click(main, R.id.rb5);
		WebView report = (WebView) shown(main, FragmentCompreReportForm.class).getView();
		// Only the URL's end is compared, leaving out the server address.
		assertTrue(shadowOf(report).getLastLoadedUrl().endsWith("reportForm/main.action?what=compre"));

		// into the store: its tabs
		click(main, R.id.rb3);
		// shown waits until the store list fragment is visible again before its list is tapped.
		shown(main, FragmentMyShop.class);
		stores.performItemClick(null, 0, stores.getItemIdAtPosition(0));
		await(() -> title(main).equals("美容店"));
		assertEquals("美容店", text(shown(main, FragmentShop.class).getView(), R.id.storeInfoStoreName));
		// Inside the store the report tab disappears.
		assertEquals(View.GONE, main.findViewById(R.id.rb5).getVisibility());
		click(main, R.id.rb1);
		shown(main, FragmentMeirongYuan.class);
		click(main, R.id.rb2);
		shown(main, FragmentCustomer.class);
		click(main, R.id.rb4);
		FragmentMe me = shown(main, FragmentMe.class);
		assertEquals(View.VISIBLE, view(me, R.id.iv_status).getVisibility());

		// the screen turned: still in the store
		MainActivity turned = turn(main);
		// turn saves and recreates the activity; the new one must still be in the store.
		assertEquals("美容店", title(turned));

		// log out from the settings
		click(turned, R.id.rb4);
		view(shown(turned, FragmentMe.class), R.id.empInfoSettingId).performClick();
		EmpInfoSetting settings = next();
		click(settings, R.id.btnclearid);
		confirm();
		assertEquals(Login.class, next().getClass());
		// Logging out leads to Login and turns the saved autologin setting off.
		assertFalse(Cherry.getSetting().getBoolean("autologin", false));
	}
}
