/*
 * Drives the customer detail screen, reached from the customer list, with Robolectric against a
 * server the tests also post to directly. The first test sets up a store, a customer and a card.
 * It adds points and a tip through the screen's dialogs, then checks the stored record and the
 * intents for the card and personal file screens. The second test grants only two permissions and
 * checks which entries are hidden. Both tests reach the screen through openFromCustomerList, so
 * the store must hold exactly one customer.
 */
package com.jalralor.crm.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.AppSupport;
import com.jalralor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CustomerDetailsActivityTest extends AppSupport {
	@Test
	public void fromTheCustomerListPointsAndATipAreSentAndTheCardScreensOpen() {
		loginToNewStore("13900000022");
		JSONObject customer = createCustomer("李娜", "13700000022");
		JSONObject card = openCard(customer, "500");
		CustomerDetailsActivity activity = openFromCustomerList();

		ListView cards = (ListView) activity.findViewById(R.id.lv_member_card);
		// The cards are awaited before the list is used, because getView and the item click
		// further down need the single card opened above to be present as row 0.
		await(() -> cards.getAdapter().getCount() == 1);
		assertEquals("李娜", text(activity, R.id.tv_name));

		activity.findViewById(R.id.btn_add_integral).performClick();
		// getLatestAlertDialog gives the dialog shown most recently, so it must be read right
		// after the click that opens it.
		AlertDialog points = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) points.findViewById(R.id.number)).setText("20");
		points.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The whole label 积分：20 is compared, so the 20 typed above must be the customer's entire
		// total; this holds only because the customer starts with no points.
		await(() -> "积分：20".equals(text(activity, R.id.tv_integral)));
		// Reading the record back from the server shows the points were saved, not only displayed;
		// its memberId is reused for the personal file check below.
		JSONObject stored = JSON.parseObject(post("crmStoreCustomerManage/getStoreCustomerDetail.action",
				"customerNumber", customer.getString("number")));
		assertEquals(20, stored.getIntValue("integral"));

		activity.findViewById(R.id.btn_send_tip).performClick();
		Dialog tip = ShadowDialog.getLatestDialog();
		((EditText) tip.findViewById(R.id.content)).setText("明天记得来做护理");
		tip.findViewById(R.id.ok).performClick();
		awaitToast("提醒已发送");

		cards.performItemClick(cards.getAdapter().getView(0, null, cards), 0, 0);
		// Item 3 of the card's action list is expected to start BackMemberCard with the card's id,
		// so reordering that list breaks this index.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		// getNextStartedActivity consumes the intent, so the personal file check below sees only
		// the intent its own click started.
		Intent back = shadowOf(activity).getNextStartedActivity();
		assertEquals(BackMemberCard.class.getName(), back.getComponent().getClassName());
		assertEquals(card.getString("id"), back.getStringExtra("memberCardId"));

		activity.findViewById(R.id.btn_personal_file).performClick();
		Intent files = shadowOf(activity).getNextStartedActivity();
		assertEquals(PersonalFile.class.getName(), files.getComponent().getClassName());
		// The personal file screen receives the member as JSON in memberJson, and that JSON's id
		// must equal the memberId stored for the customer.
		assertEquals(stored.getString("memberId"), JSON.parseObject(files.getStringExtra("memberJson")).getString("id"));
	}

	@Test
	public void entriesFollowThePermissions() {
		// Only these two permissions are granted, and every button in the loop below is expected
		// to be GONE.
		loginToNewStore("13900000023", "MEMBER_MANAGE", "MEMBER_CARD_MANAGE");
		openCard(createCustomer("周敏", "13700000023"), "0");
		CustomerDetailsActivity activity = openFromCustomerList();
		ListView cards = (ListView) activity.findViewById(R.id.lv_member_card);
		await(() -> cards.getAdapter().getCount() == 1);

		for (int id : new int[] { R.id.btn_beauty_archives, R.id.btn_personal_file, R.id.btn_member_duang, R.id.btn_send_tip, R.id.btn_add_integral }) {
			assertEquals(View.GONE, activity.findViewById(id).getVisibility());
		}
		cards.performItemClick(cards.getAdapter().getView(0, null, cards), 0, 0);
		// With these permissions the card's action list is expected to hold a single entry,
		// whereas the first test picks its item 3.
		assertEquals(1, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
	}

	/** The customer tab's list (CustomersManage in management mode) opens the page of its first customer. */
	private static CustomerDetailsActivity openFromCustomerList() {
		// With showAll and no select flag, a row click is expected to start
		// CustomerDetailsActivity; that activity is then built from the captured intent, so it
		// receives exactly the extras the click put in.
		CustomersManage customers = Robolectric.buildActivity(CustomersManage.class, new Intent().putExtra("showAll", true)).setup().get();
		ListView list = list(customers, R.id.customersListView);
		await(() -> rows(list) == 1);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent next = shadowOf(customers).getNextStartedActivity();
		assertEquals(CustomerDetailsActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(CustomerDetailsActivity.class, next).setup().get();
	}
}
