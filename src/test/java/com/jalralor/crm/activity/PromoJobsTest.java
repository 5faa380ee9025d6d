/*
 * Drives two owner workflows in a store: promotions built from two services, and member card
 * types. Each list screen launches an add or modify screen, which finishes and hands its result
 * back through returnResult before the list is checked. A long press followed by choose picks the
 * modify entry (0) or the delete entry (1). The helpers discount and pick operate the discount
 * wheel dialog and the service picker.
 */
package com.jalralor.crm.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.AppSupport;
import com.jalralor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Promotions and member card types. */
@RunWith(RobolectricTestRunner.class)
public class PromoJobsTest extends AppSupport {
	@Test
	public void addsAPromoAtADiscountThenAddsAnItemToItAndRemovesIt() {
		MainActivity main = ownerInStore("13800000121");
		service("洗发", "普通", "30");
		service("护发", "普通", "50");
		click(main, R.id.promoManage);
		PromoManage manage = next();
		shadowOf(manage).clickMenuItem(R.id.add);
		AddPromo add = next();
		type(add, R.id.name, "周年庆");
		discount(add, 8);
		// Eight steps of the wheel give 8.0折, which prices the 30 service at 30 × 0.8 = 24.00 in
		// the row below.
		assertEquals("8.0折", text(add, R.id.discount));
		pick(add, 0);
		ListView items = (ListView) add.findViewById(R.id.listView1);
		await(() -> items.getChildCount() == 1);
		assertEquals("24.00", ((TextView) items.getChildAt(0).findViewById(R.id.promo_price)).getText().toString());
		shadowOf(add).clickMenuItem(R.id.ok);
		await(add::isFinishing);
		returnResult(manage, add);

		ListView rows = (ListView) manage.findViewById(R.id.autoListView1);
		// The list is expected to hold three rows with the new promo at position 1; its item id
		// opens DetailPromo and is later used to read the stored items.
		await(() -> rows.getAdapter().getCount() == 3);
		long id = rows.getItemIdAtPosition(1);
		rows.performItemClick(null, 1, id);
		DetailPromo detail = next();
		ListView detailItems = (ListView) detail.findViewById(R.id.listView1);
		await(() -> detailItems.getChildCount() == 1);
		assertEquals("周年庆", text(detail, R.id.name));

		// the promo's discount holds for an item added later
		longPress(rows, 1);
		choose(0);
		ModifyPromo modify = next();
		await(() -> text(modify, R.id.name).equals("周年庆"));
		type(modify, R.id.name, "周年庆二期");
		pick(modify, 1);
		shadowOf(modify).clickMenuItem(R.id.ok);
		await(modify::isFinishing);
		returnResult(manage, modify);
		assertEquals("周年庆二期", ((JSONObject) rows.getItemAtPosition(1)).getString("name"));
		JSONArray stored = JSON.parseObject(post("crmPromo/getPromoDetail.action", "promoId", "" + id)).getJSONArray("items");
		// Worked through: the second service lists at 50, and at 8.0折 it is stored as 50 × 0.8 =
		// 40.
		assertEquals(40, stored.getJSONObject(1).getIntValue("promoPrice"));

		longPress(rows, 1);
		choose(1);
		confirm();
		awaitToast("删除促销活动成功");
		// Deleting leaves two rows, one fewer than after the add.
		assertEquals(2, rows.getAdapter().getCount());
	}

	@Test
	public void addsACardTypeFromTheListThenModifiesAndRemovesIt() {
		MainActivity main = ownerInStore("13800000121");
		click(main, R.id.memberCardType);
		MemberCardTypeManage manage = next();
		shadowOf(manage).clickMenuItem(R.id.add);
		AddMemberCardType add = next();
		type(add, R.id.name, "金卡");
		type(add, R.id.recharge_amount, "1000");
		type(add, R.id.giving_amount, "200");
		shadowOf(add).clickMenuItem(R.id.ok);
		await(add::isFinishing);
		returnResult(manage, add);
		ListView rows = (ListView) manage.findViewById(R.id.lv_member_card_type);
		await(() -> rows.getCount() == 1);

		longPress(rows, 0);
		choose(0);
		ModifyMemberCardType modify = next();
		await(() -> text(modify, R.id.name).equals("金卡"));
		type(modify, R.id.name, "钻石卡");
		type(modify, R.id.giving_amount, "300");
		shadowOf(modify).clickMenuItem(R.id.ok);
		await(modify::isFinishing);
		// The toast is read right after the screen finishes and before returnResult, so it comes
		// from the modify screen itself.
		assertEquals("修改会员卡类型成功", ShadowToast.getTextOfLatestToast());
		returnResult(manage, modify);
		await(() -> "钻石卡".equals(((JSONObject) rows.getItemAtPosition(0)).getString("name")));
		// The row shows the edited giving amount with two decimals, so 300 becomes 300.00.
		assertEquals("赠送金额:300.00", ((TextView) rows.getChildAt(0).findViewById(R.id.giving_amount)).getText().toString());

		longPress(rows, 0);
		choose(1);
		confirm();
		await(() -> rows.getCount() == 0);
		// Deleting the only card type empties both the list and the server's card type list.
		assertEquals(0, JSON.parseArray(post("crmMemberCardManage/getMemberCardTypeList.action")).size());
	}

	/** Picks the discount's first digit in InputDiscountDialog by dragging its wheel. */
	private static void discount(Activity promo, int tenths) {
		click(promo, R.id.discount);
		Dialog dialog = ShadowDialog.getLatestDialog();
		View wheel = dialog.findViewById(R.id.picker1);
		// One step is 36 dp turned into pixels with the display density. With density 1.0 and
		// tenths 8, the drag runs from y 500 to 500 − 8 × 36 = 212.
		float y = 500, step = 36 * wheel.getResources().getDisplayMetrics().density;
		// The down, move and up events all carry time 0 and x 0; only y changes, and the up is
		// sent at the moved position.
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, y, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, y - tenths * step, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, y - tenths * step, 0));
		dialog.findViewById(R.id.btn_ok).performClick();
	}

	/** Adds the store's service at the position through the picker. */
	private static void pick(Activity promo, int position) {
		click(promo, R.id.add_item);
		ServiceCommodityManage picker = next();
		ListView services = list(picker, R.id.lv_service);
		// Waits for both services the cases create; the click's position picks the first or the
		// second of them, and its id is passed as 0.
		await(() -> services.getCount() == 2);
		services.performItemClick(null, position, 0);
		await(picker::isFinishing);
		// The picker finishes on its own after the click, and its result is then fed back to the
		// promo screen.
		returnResult(promo, picker);
	}
}
