package com.jalralor.crm.activity;

import static com.jalralor.AppSupport.await;
import static com.jalralor.AppSupport.click;
import static com.jalralor.AppSupport.launch;
import static com.jalralor.AppSupport.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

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

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** MainActivity's tabs without and within a store, and log out (jobs.md §3, 7-9 and 6). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityJobsTest {
	private static final String MOBILE = "13800000072";

	@After
	public void stopServer() {
		StandInServer.stop();
	}

	@Test
	public void theTabsOfAMemberThenOfTheStoreAndLogOut() {
		AppSupport.freshStart();
		StandInServer.addStore(MOBILE, "secret", "美容店", "COMMON", "MEMBER_MANAGE");
		Cherry.setSetting("username", MOBILE);
		Cherry.setSetting("password", "secret");
		Cherry.setSetting("autologin", true);
		MainActivity main = launch();

		// not in a store: 店铺 lists the member's stores, 我的 and 报表 (one store) are there
		FragmentMyShop myShop = shown(main, FragmentMyShop.class);
		ListView stores = ((PullToRefreshListView) myShop.getView().findViewById(R.id.pullToRefreshListView1)).getRefreshableView();
		await(() -> stores.getCount() == 1);
		assertEquals(View.GONE, main.findViewById(R.id.rb1).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.rb2).getVisibility());
		click(main, R.id.rb4);
		assertEquals(MOBILE, text(shown(main, FragmentMe.class), R.id.mobile));
		click(main, R.id.rb5);
		WebView report = (WebView) shown(main, FragmentCompreReportForm.class).getView();
		assertTrue(shadowOf(report).getLastLoadedUrl().endsWith("reportForm/main.action?what=compre"));

		// into the store: its tabs
		click(main, R.id.rb3);
		shown(main, FragmentMyShop.class);
		stores.performItemClick(null, 0, stores.getItemIdAtPosition(0));
		await(() -> ((TextView) main.findViewById(R.id.main_title)).getText().toString().equals("美容店"));
		assertEquals("美容店", text(shown(main, FragmentShop.class), R.id.storeInfoStoreName));
		assertEquals(View.GONE, main.findViewById(R.id.rb5).getVisibility());
		click(main, R.id.rb1);
		shown(main, FragmentMeirongYuan.class);
		click(main, R.id.rb2);
		shown(main, FragmentCustomer.class);
		click(main, R.id.rb4);
		FragmentMe me = shown(main, FragmentMe.class);
		assertEquals(View.VISIBLE, me.getView().findViewById(R.id.iv_status).getVisibility());

		// log out from the settings
		me.getView().findViewById(R.id.empInfoSettingId).performClick();
		EmpInfoSetting settings = next();
		click(settings, R.id.btnclearid);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(Login.class, next().getClass());
		assertFalse(Cherry.getSetting().getBoolean("autologin", false));
	}

	/** Waits until the fragment of the class is the one MainActivity shows. */
	private static <T extends Fragment> T shown(MainActivity main, Class<T> cls) {
		await(() -> main.getFragmentManager().getFragments().stream().anyMatch(f -> cls.isInstance(f) && f.isVisible()));
		return main.getFragmentManager().getFragments().stream().filter(f -> cls.isInstance(f) && f.isVisible()).map(cls::cast).findFirst().get();
	}

	private static String text(Fragment f, int id) {
		return ((TextView) f.getView().findViewById(id)).getText().toString();
	}
}
