/*
 * Checks CustomersManage in select mode. Opened with the SELECT_ITEM flag, showAll and a title, it
 * shows the title in its action bar. When the single customer's row is clicked, it finishes with
 * RESULT_OK and the customer as a JSON string in the customer extra. login logs into a fresh store
 * before the test.
 */
package com.jalralor.crm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.AppSupport;
import com.jalralor.R;
import com.jalralor.enums.OperateItemFlag;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomersManageTest extends AppSupport {
	@Before
	public void login() {
		loginToNewStore("13900000021");
	}

	@Test
	public void inSelectModeTheChosenCustomerIsReturned() {
		JSONObject customer = createCustomer("王芳", "13700000021");
		// The SELECT_ITEM value turns a row click into a returned result; without it, as
		// openFromCustomerList relies on, the click starts CustomerDetailsActivity instead.
		Intent intent = new Intent().putExtra("operateItemFlag", OperateItemFlag.SELECT_ITEM.getValue())
				.putExtra("showAll", true).putExtra("title", "选择要开卡的客户");
		CustomersManage activity = Robolectric.buildActivity(CustomersManage.class, intent).setup().get();
		assertEquals("选择要开卡的客户", activity.getActionBar().getTitle().toString());

		ListView list = list(activity, R.id.customersListView);
		await(() -> rows(list) == 1);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The result carries the whole customer as a JSON string, so number and name are read from
		// the parsed object and compared with what createCustomer returned.
		JSONObject chosen = JSON.parseObject(shadowOf(activity).getResultIntent().getStringExtra("customer"));
		assertEquals(customer.getString("number"), chosen.getString("number"));
		assertEquals("王芳", chosen.getString("name"));
	}
}
