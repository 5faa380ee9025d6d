/*
 * Exercises the member-card screens against a fresh store that holds one customer created in the
 * setup. Each case opens a card, either through the add-card flow or with openCard, and reaches
 * the customer's page through customerPage. It then opens an entry of the card's menu with
 * cardMenu and drives the screen that entry starts. Both the UI and the server state, read back
 * with post, are checked. After a card screen finishes, returnResult hands its result to the
 * customer's page, so the page's card list can refresh before the assertions poll it.
 */
package com.jalralor.crm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.AppSupport;
import com.jalralor.R;
import com.jalralor.config.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Member cards: open, prestore, refund, detail and recharge history; the card screens open from the customer's page. */
@RunWith(RobolectricTestRunner.class)
public class MemberCardJobsTest extends AppSupport {
	private JSONObject customer;

	@Before
	public void customerOfTheStore() {
		loginToNewStore("13800000131");
		customer = createCustomer("李娜", "13700000131");
	}

	@Test
	public void openACardForAChosenCustomer() {
		// A card type must exist before the type popup has anything to list; its amount and
		// givingAmount reappear below as the card's balance and giveBalance.
		post("crmMemberCardManage/addMemberCardType.action", "jsonMemberCardType",
				"{\"name\":\"金卡\",\"serviceDiscount\":90,\"commodityDiscount\":95,\"amount\":1000,\"givingAmount\":200}");
		AddMemberCard add = open(main(), R.id.rb4, R.id.addMemberCard);

		click(add, R.id.rb_select_customer);
		CustomersManage customers = next();
		tap(list(customers, R.id.customersListView), 0);
		returnResult(add, customers);
		assertEquals("李娜", text(add, R.id.name));
		click(add, R.id.next1);
		// Pressing next before any type is chosen is expected to raise this toast; the type is
		// picked only afterwards.
		awaitToast("请选择会员卡类型");
		click(add, R.id.type);
		ListView types = popupMenu();
		await(() -> types.getCount() == 1);
		choose(0);
		click(add, R.id.next1);
		click(add, R.id.next2);
		click(add, R.id.ok);
		confirm();
		awaitToast("会员卡开通成功");
		assertTrue(add.isFinishing());

		JSONObject card = cards().getJSONObject(0);
		assertEquals("金卡", card.getString("name"));
		assertEquals(1000, card.getDoubleValue("balance"), 0.001);
		assertEquals(200, card.getDoubleValue("giveBalance"), 0.001);
		assertEquals(90, card.getIntValue("serviceDiscount"));
	}

	@Test
	public void prestoreAServicePaidFromTheCard() {
		service("面部护理", "60分钟", "100");
		openCard(customer, "500");
		CustomerDetailsActivity page = customerPage();
		cardMenu(page, "会员卡预存");
		AddMemberCardPrestore prestore = next();

		click(prestore, R.id.next1);
		click(prestore, R.id.add_item);
		SelectServiceActivity services = next();
		tap(list(services, R.id.lv_service), 0);
		await(services::isFinishing);
		returnResult(prestore, services);
		ListView items = (ListView) prestore.findViewById(R.id.lv_item);
		await(() -> items.getCount() == 1);
		click(prestore, R.id.next2);
		// The asserted total is 90.00 for a service listed at 100, and the balance check below
		// follows from it: 500 − 90.00 = 410.00.
		assertEquals("90.00", text(prestore, R.id.total_pay_amount));
		click(prestore, R.id.ok);
		confirm();
		awaitToast("操作成功");

		returnResult(page, prestore);
		await(() -> "余额：410.00".equals(cardRow(page, R.id.tv_card_balance)));
		JSONObject row = JSON.parseObject(post("crmPrestoreServiceManage/getPrestoreServiceList.action", "jsonParams",
				"{\"memberCardId\":" + cards().getJSONObject(0).get("id") + "}")).getJSONArray("rows").getJSONObject(0);
		assertEquals("面部护理", row.getString("name"));
		assertEquals(1, row.getIntValue("remainCount"));
	}

	@Test
	public void refundACard() {
		openCard(customer, "500");
		CustomerDetailsActivity page = customerPage();
		cardMenu(page, "退卡");
		BackMemberCard back = next();

		// The refund field is prefilled with the card's full balance, shown as 500.0, before it is
		// overwritten with 450.
		await(() -> "500.0".equals(text(back, R.id.backBalance)));
		type(back, R.id.backBalance, "450");
		type(back, R.id.et_backReason, "搬家");
		click(back, R.id.backMemberCard);
		confirm();
		awaitToast("成功!");

		returnResult(page, back);
		ListView cards = (ListView) page.findViewById(R.id.lv_member_card);
		// After the refund the page's card list ends up empty; this is how the refund shows on the
		// customer's page.
		await(() -> cards.getAdapter().getCount() == 0);
	}

	@Test
	public void cardDetailWithItsConsumeOrders() {
		service("面部护理", "60分钟", "100");
		JSONObject card = openCard(customer, "500");
		// The checkout is posted straight to the server so that the detail screen has one consumed
		// service. Paying 90 from a 500 balance leaves 410.00 and a service count of 1.
		post("crmBusinessManage/checkout.action", "memberCardNumber", card.getString("number"), "needPayAmount", "90", "jsonItems",
				"[{\"sellRecordType\":\"BUY\",\"category\":\"service\",\"id\":1,\"typeId\":1,\"count\":1,\"discountPrice\":90}]", "jsonPaymentRecords",
				"[{\"paymentMode\":\"会员卡余额\",\"amount\":90}]", "empId", Config.getEmployeeObj().getString("id"));
		CustomerDetailsActivity page = customerPage();
		cardMenu(page, "会员卡详情");
		MemberCardDetail detail = next();

		assertEquals("410.00", text(detail, R.id.tv_balance));
		assertEquals("1", text(detail, R.id.tv_service_count));
		click(detail, R.id.btn_membercard_order);
		OrderList orders = next();
		ListView rows = (ListView) orders.findViewById(R.id.consumerRecord_list_view);
		// The order list is expected to hold three rows, and the consumed service is read from
		// position 1.
		await(() -> rows.getAdapter().getCount() == 3);
		View row = rows.getAdapter().getView(1, null, rows);
		assertEquals("面部护理", text(row, R.id.name));
		assertEquals("90.00", text(row, R.id.total_amount));
	}

	@Test
	public void rechargeHistoryOfACard() {
		openCard(customer, "500");
		CustomerDetailsActivity page = customerPage();
		cardMenu(page, "充值记录");
		MemberCardRechargeHistory history = next();

		ListView rows = (ListView) history.findViewById(R.id.memberCardRechargeHistoryList);
		await(() -> rows.getAdapter().getCount() == 3);
		assertEquals("\uffe5500.0", text(rows.getAdapter().getView(1, null, rows), R.id.rechargeBalance));
	}

	/** The customer's page, from the store's customer list (店铺 tab, 客户管理). */
	private static CustomerDetailsActivity customerPage() {
		// Goes through the 店铺 tab every time, then waits until the page's card list holds exactly
		// one card, so it fits only cases that opened exactly one card first.
		CustomersManage customers = open(main(), R.id.rb3, R.id.customerManage);
		tap(list(customers, R.id.customersListView), 0);
		CustomerDetailsActivity page = next();
		await(() -> ((ListView) page.findViewById(R.id.lv_member_card)).getAdapter().getCount() == 1);
		return page;
	}

	/** Taps the customer's first card and the entry of that name. */
	private static void cardMenu(CustomerDetailsActivity page, String entry) {
		ListView cards = (ListView) page.findViewById(R.id.lv_member_card);
		// The click passes a freshly built view of row 0 and id 0, so the menu always belongs to
		// the first card.
		cards.performItemClick(cards.getAdapter().getView(0, null, cards), 0, 0);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter entries = menu.getListView().getAdapter();
		for (int i = 0; i < entries.getCount(); i++) {
			// The loop doesn't stop at a match: every entry equal to the label is clicked, and if
			// none matches, nothing is clicked.
			if (entry.equals(entries.getItem(i))) {
				shadowOf(menu).clickOnItem(i);
			}
		}
	}

	private static String cardRow(CustomerDetailsActivity page, int id) {
		ListView cards = (ListView) page.findViewById(R.id.lv_member_card);
		// Builds a new view of row 0 from the adapter instead of reading an on-screen child, so
		// the text comes from the adapter's current data.
		return text(cards.getAdapter().getView(0, null, cards), id);
	}

	private JSONArray cards() {
		// Reads the server's card list for the customer; callers take index 0 because each case
		// opens a single card.
		return JSON.parseArray(post("crmMemberCardManage/getMemberCardListByCustomer.action", "customerNumber", customer.getString("number")));
	}
}
