/*
 * Drives the expense form as a user would, then reads the stored expense back from the server to
 * check each field. The setup logs into a fresh store and adds the expense type first, so the type
 * menu has an entry to choose. The test fills type, status and amount, confirms from the options
 * menu, waits for the activity to finish and checks the OK result before querying the server.
 */
package com.jalralor.crm.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.AppSupport;
import com.jalralor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AddExpenseTest extends AppSupport {
	@Before
	public void login() {
		loginToNewStore("13900000103");
		post("crmExpenseManage/addExpenseType.action", "expenseType", "房租");
	}

	@Test
	public void anExpenseOfTheCurrentMonthIsStored() {
		AddExpense activity = Robolectric.buildActivity(AddExpense.class).setup().get();
		activity.findViewById(R.id.expenseTypeId).performClick();
		// The type popup appears only once the list has loaded, so the choice waits for it rather
		// than clicking straight away.
		await(() -> popupMenu() != null);
		choose(0);
		activity.findViewById(R.id.ddStatusId).performClick();
		choose(1);
		((EditText) activity.findViewById(R.id.expenseAmount)).setText("3000");
		shadowOf(activity).clickMenuItem(R.id.ok);
		await(activity::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Calendar now = Calendar.getInstance();
		JSONObject row = JSON.parseObject(post("crmExpenseManage/storeExpenseList.action",
				"jsonParams", "{\"expenseYear\":" + now.get(Calendar.YEAR) + "}")).getJSONArray("rows").getJSONObject(0);
		assertEquals("房租", row.getString("expenseType"));
		assertEquals("支出", row.getString("expenseStatus"));
		// Calendar months count from zero, so the stored month is compared as MONTH + 1; March,
		// for example, is 2 + 1 = 3.
		assertEquals(now.get(Calendar.MONTH) + 1, row.getIntValue("expenseMonth"));
		assertEquals(3000, row.getIntValue("amount"));
	}
}
