/*
 * Books a reservation for the logged-in employee's store through the server, opens it from
 * StoreReservation's list, and confirms it in MemberReservation. The detail screen is built from
 * the very Intent the list started. The reservation id it carries is therefore the same one later
 * used to read the stored status.
 */
package com.jalralor.crm.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.AppSupport;
import com.jalralor.R;
import com.jalralor.config.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MemberReservationTest extends AppSupport {
	@Before
	public void login() {
		loginToNewStore("13900000031");
	}

	@Test
	public void aWaitingReservationOpenedFromTheStoreListIsConfirmed() {
		JSONObject booking = new JSONObject();
		booking.put("storeNumber", Config.getStoreObj().get("number"));
		booking.put("employeeNumber", Config.getEmployeeObj().get("number"));
		booking.put("reservationTime", System.currentTimeMillis());
		booking.put("reservationService", "面部护理");
		booking.put("description", "下午到店");
		post("reservationManage/addReservation.action", "jsonReservation", booking.toJSONString());

		StoreReservation reservations = Robolectric.buildActivity(StoreReservation.class).setup().get();
		ListView list = (ListView) reservations.findViewById(R.id.lv_reservation);
		// The new store has only this one reservation, so the list waits for exactly one row.
		await(() -> list.getAdapter().getCount() == 1);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
		// Robolectric doesn't start the next activity itself; getNextStartedActivity returns the
		// Intent, so the detail screen is built from it by hand below.
		Intent detail = shadowOf(reservations).getNextStartedActivity();

		MemberReservation activity = Robolectric.buildActivity(MemberReservation.class, detail).setup().get();
		await(() -> "下午到店".equals(((TextView) activity.findViewById(R.id.tv_description)).getText().toString()));
		assertEquals("待确认", ((TextView) activity.findViewById(R.id.tv_status)).getText().toString());
		// A waiting reservation shows 待确认 and has no finish button yet; only confirm is pressed.
		assertEquals(View.GONE, activity.findViewById(R.id.btn_finish).getVisibility());

		activity.findViewById(R.id.btn_confirm).performClick();
		await(activity::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		JSONObject stored = JSON.parseObject(post("reservationManage/getReservationDetail.action",
				"id", String.valueOf(detail.getLongExtra("reservationId", -1))));
		assertEquals(200, stored.getIntValue("status"));
	}
}
