/*
 * Fills the member card type form with a name, a recharge amount and a giving amount, confirms it,
 * and reads the store's card type list back from the server. No discount is entered, so both
 * discounts are expected to be stored as 100. The store is new, so the created type is the first
 * entry of the list.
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

@RunWith(RobolectricTestRunner.class)
public class AddMemberCardTypeTest extends AppSupport {
	@Before
	public void login() {
		loginToNewStore("13900000108");
	}

	@Test
	public void aNewCardTypeWithoutDiscountsIsStored() {
		AddMemberCardType activity = Robolectric.buildActivity(AddMemberCardType.class).setup().get();
		((EditText) activity.findViewById(R.id.name)).setText("金卡");
		((EditText) activity.findViewById(R.id.recharge_amount)).setText("1000");
		((EditText) activity.findViewById(R.id.giving_amount)).setText("200");
		shadowOf(activity).clickMenuItem(R.id.ok);
		// Waiting for the activity to finish keeps the server query from running before the form
		// has been handled.
		await(activity::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		JSONObject type = JSON.parseArray(post("crmMemberCardManage/getMemberCardTypeList.action")).getJSONObject(0);
		assertEquals("金卡", type.getString("name"));
		assertEquals(100, type.getIntValue("serviceDiscount"));
		assertEquals(100, type.getIntValue("commodityDiscount"));
		assertEquals(1000, type.getIntValue("amount"));
		assertEquals(200, type.getIntValue("givingAmount"));
	}
}
