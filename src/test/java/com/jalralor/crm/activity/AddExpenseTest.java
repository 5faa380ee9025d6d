package com.jalralor.crm.activity;

import static com.jalralor.crm.activity.Screens2Support.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;
import com.jalralor.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AddExpenseTest {
	@Before
	public void login() {
		StandInServer.start();
		Screens2Support.loginToNewStore("13900000103");
		Screens2Support.post("crmExpenseManage/addExpenseType.action", "expenseType", "房租");
	}

	@After
	public void stopServer() {
		StandInServer.stop();
	}

	@Test
	public void anExpenseOfTheCurrentMonthIsStored() {
		AddExpense activity = Robolectric.buildActivity(AddExpense.class).setup().get();
		activity.findViewById(R.id.expenseTypeId).performClick();
		await(() -> latestPopup() != null);
		choose(latestPopup(), 0);
		activity.findViewById(R.id.ddStatusId).performClick();
		choose(latestPopup(), 1);
		((EditText) activity.findViewById(R.id.expenseAmount)).setText("3000");
		shadowOf(activity).clickMenuItem(R.id.ok);
		await(activity::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Calendar now = Calendar.getInstance();
		JSONObject row = JSON.parseObject(Screens2Support.post("crmExpenseManage/storeExpenseList.action",
				"jsonParams", "{\"expenseYear\":" + now.get(Calendar.YEAR) + "}")).getJSONArray("rows").getJSONObject(0);
		assertEquals("房租", row.getString("expenseType"));
		assertEquals("支出", row.getString("expenseStatus"));
		assertEquals(now.get(Calendar.MONTH) + 1, row.getIntValue("expenseMonth"));
		assertEquals(3000, row.getIntValue("amount"));
	}

	private static PopupWindow latestPopup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private static void choose(PopupWindow menu, int position) {
		ListView list = (ListView) menu.getContentView().findViewById(R.id.menu_list);
		list.performItemClick(null, position, position);
	}
}
