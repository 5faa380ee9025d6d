/*
 * Runs checkout with a customer's member card: prestored services, a promotion, a card short of
 * money and a recharge split over two payments, plus the store's order list and order detail.
 * Setup logs into a fresh store, adds one service at 100 and one customer. Cards and prestores are
 * made straight through server actions, then the checkout screen is driven and the card's balances
 * are read back from the server.
 */
package com.jalralor.crm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.AppSupport;
import com.jalralor.R;
import com.jalralor.config.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Checkout with a member card, recharging the card there, and the store's orders. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutJobsTest extends AppSupport {
	private JSONObject customer;

	@Before
	public void customerOfTheStore() {
		loginToNewStore("13800000132");
		service("面部护理", "60分钟", "100");
		customer = createCustomer("李娜", "13700000132");
	}

	@Test
	public void checkoutUsesAPrestoredServiceAndPaysTheRestFromTheCard() {
		// The card starts at 500, and the prestore of two services at 90 takes 180 from it,
		// leaving 320.
		JSONObject card = openCard(customer, "500");
		post("crmMemberCardManage/memberCardPrestore.action", "memberCardNumber", card.getString("number"), "needPayAmount", "180",
				"jsonPrestores", "[{\"category\":\"service\",\"id\":1,\"typeId\":1,\"count\":2,\"discountPrice\":90}]", "jsonPaymentRecords",
				"[{\"paymentMode\":\"会员卡余额\",\"amount\":180}]", "empId", Config.getEmployeeObj().getString("id"));
		Checkout checkout = checkoutWithCard();
		assertEquals("320.00", text(checkout, R.id.balance));

		click(checkout, R.id.add_prestore_item);
		MemberCardPrestore prestore = next();
		ListView prestored = (ListView) prestore.findViewById(R.id.lv_service);
		await(() -> prestored.getCount() == 1);
		// The right button of the prestored row takes one of the prestored services into the
		// checkout.
		prestored.getAdapter().getView(0, null, prestored).findViewById(R.id.right).performClick();
		shadowOf(prestore).clickMenuItem(R.id.ok);
		returnResult(checkout, prestore);
		addTheService(checkout);
		// the bought service at the store's promotion instead of the card's discount
		ListView lines = (ListView) checkout.findViewById(R.id.lv_item);
		JSONObject bought = (JSONObject) lines.getAdapter().getItem(1);
		// A promotion pricing the bought line at 80, built from that line's service and type
		// numbers.
		post("crmPromo/addPromo.action", "jsonPromo", "{\"name\":\"周年庆\"}", "jsonPromoItems", "[{\"category\":\"service\",\"dataNumber\":\""
				+ bought.get("number") + "\",\"dataTypeNumber\":\"" + bought.get("serviceTypeNumber") + "\",\"price\":80}]");
		row(lines, 1).findViewById(R.id.promo_item).performClick();
		awaitTasks();
		// Item 2 of the promotion dialog picks the new promotion for the bought line.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		click(checkout, R.id.next2);
		// The prestored service is already paid, so only the promotion price of 80 is due.
		assertEquals("80.00", text(checkout, R.id.total_pay_amount));
		click(checkout, R.id.ok);
		confirm();
		awaitToast("操作成功");
		assertTrue(checkout.isFinishing());

		// the order shows its line's promotion and the promotions it used
		DetailOrder detail = newestOrder();
		ViewGroup lineViews = detail.findViewById(R.id.remember_detail_orderList), promos = detail.findViewById(R.id.ll_order_promo);
		assertEquals("周年庆", text(lineViews.getChildAt(1), R.id.promo_name));
		assertEquals(View.VISIBLE, promos.getVisibility());
		assertEquals("周年庆", text(promos.getChildAt(0), R.id.promo_name));
		JSONObject after = JSON.parseObject(post("crmMemberCardManage/getMemberCardById.action", "memberCardId", card.getString("id")));
		// The balance falls from 320 by the 80 paid, to 240.
		assertEquals(240, after.getDoubleValue("balance"), 0.001);
		assertEquals(2, after.getIntValue("serviceCount"));
		JSONObject left = JSON.parseObject(post("crmPrestoreServiceManage/getPrestoreServiceList.action", "jsonParams",
				"{\"memberCardId\":" + card.get("id") + "}")).getJSONArray("rows").getJSONObject(0);
		// One of the two prestored services was used, so one remains.
		assertEquals(1, left.getIntValue("remainCount"));
	}

	@Test
	public void aCardShortOfMoneyIsRechargedInCheckout() {
		// A card of 50 cannot cover the service at 100 with the card's 9折, which is 90.
		JSONObject card = openCard(customer, "50");
		Checkout checkout = checkoutWithCard();
		addTheService(checkout);
		click(checkout, R.id.next2);
		assertEquals(View.VISIBLE, checkout.findViewById(R.id.ll3).getVisibility());
		assertEquals("会员卡余额不足,请先给会员卡充值", text(checkout, R.id.warning_info));

		click(checkout, R.id.recharge);
		MemberCardRecharge recharge = next();
		// The discount change section is hidden when recharging from checkout.
		assertEquals(View.GONE, recharge.findViewById(R.id.ll_discount_change).getVisibility());
		type(recharge, R.id.recharge_amount, "100");
		type(recharge, R.id.giving_amount, "10");
		click(recharge, R.id.next1);
		assertEquals("100.00", text(recharge, R.id.total_pay_amount));
		click(recharge, R.id.ok);
		confirm();
		awaitToast("会员卡充值成功");

		returnResult(checkout, recharge);
		assertEquals(View.GONE, checkout.findViewById(R.id.ll3).getVisibility());
		// After recharging, the warning hides and the due amount is the discounted 90.
		assertEquals("90.00", text(checkout, R.id.total_pay_amount));
		JSONObject after = JSON.parseObject(post("crmMemberCardManage/getMemberCardById.action", "memberCardId", card.getString("id")));
		// The balance is 50 plus the 100 recharged, and the 10 given is kept apart as giveBalance.
		assertEquals(150, after.getDoubleValue("balance"), 0.001);
		assertEquals(10, after.getDoubleValue("giveBalance"), 0.001);
	}

	@Test
	public void aRechargePaidInTwoPartsIsTakenWhenThePartsAddUp() {
		openCard(customer, "50");
		Checkout checkout = checkoutWithCard();
		addTheService(checkout);
		click(checkout, R.id.next2);
		click(checkout, R.id.recharge);
		MemberCardRecharge recharge = next();
		type(recharge, R.id.recharge_amount, "99.9");
		click(recharge, R.id.next1);
		EditText first = recharge.findViewById(R.id.ll_payment_mode).findViewById(R.id.amount);
		// A lone dot is typed first, so the amount field must accept partial input before the real
		// value.
		first.setText(".");
		first.setText("10.1");
		click(recharge, R.id.add_payment_mode);
		// With 10.1 in the first payment, a second payment mode is added and the total still shows
		// the recharge amount of 99.90.
		assertEquals("99.90", text(recharge, R.id.total_pay_amount));
		click(recharge, R.id.ok);
		confirm();
		awaitToast("会员卡充值成功");
	}

	@Test
	public void theStoreOrdersAndAnOrderDetail() {
		// An order paid in cash straight through the server, for one service at 100.
		post("crmBusinessManage/checkout.action", "needPayAmount", "100", "jsonItems",
				"[{\"sellRecordType\":\"BUY\",\"category\":\"service\",\"id\":1,\"typeId\":1,\"count\":1}]", "jsonPaymentRecords",
				"[{\"paymentMode\":\"现金\",\"amount\":100}]", "empId", Config.getEmployeeObj().getString("id"));
		DetailOrder detail = newestOrder();
		assertEquals("100.00", text(detail, R.id.order_real_amount));
		assertEquals("消费", text(detail, R.id.order_type));
		View item = ((ViewGroup) detail.findViewById(R.id.remember_detail_orderList)).getChildAt(0);
		assertEquals("面部护理", text(item, R.id.name));
		// Clicking an order line opens the service's detail.
		item.performClick();
		Intent service = shadowOf(detail).getNextStartedActivity();
		assertEquals(DetailService.class.getName(), service.getComponent().getClassName());
	}

	/** The store's orders from the 店铺 tab, and the detail of the newest one once loaded. */
	private static DetailOrder newestOrder() {
		OrderList orders = open(main(), R.id.rb3, R.id.storeOrder);
		ListView rows = (ListView) orders.findViewById(R.id.consumerRecord_list_view);
		// The list needs at least three rows before row 1 is opened as the newest order.
		await(() -> rows.getAdapter().getCount() >= 3);
		rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 0);
		DetailOrder detail = next();
		await(() -> text(detail, R.id.order_real_amount).length() > 0);
		return detail;
	}

	/** Checkout from the 我的 tab, for the customer's card (会员卡, then the customer, then the card). */
	private static Checkout checkoutWithCard() {
		Checkout checkout = open(main(), R.id.rb4, R.id.checkout);
		// The first radio button chooses a member customer, which opens the customer list.
		checkout.findViewById(R.id.rg_select_customer_type).findViewById(R.id.radio1).performClick();
		CustomersManage customers = next();
		tap(list(customers, R.id.customersListView), 0);
		returnResult(checkout, customers);
		// Waits for the customer's cards to load before opening the card chooser.
		awaitTasks();
		click(checkout, R.id.number);
		// Item 1 of the card dialog is the customer's card.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		click(checkout, R.id.next1);
		return checkout;
	}

	/** Adds 面部护理 through the service picker; the card's 9折 applies. */
	private static void addTheService(Checkout checkout) {
		click(checkout, R.id.add_item);
		ServiceCommodityManage services = next();
		tap(list(services, R.id.lv_service), 0);
		// The picker finishes on its own after the tap, so the result is handed back only then.
		await(services::isFinishing);
		returnResult(checkout, services);
	}
}
