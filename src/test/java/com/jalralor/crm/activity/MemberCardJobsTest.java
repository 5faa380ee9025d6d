package com.jalralor.crm.activity;

import static com.jalralor.AppSupport.await;
import static com.jalralor.AppSupport.click;
import static com.jalralor.AppSupport.next;
import static com.jalralor.AppSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.AppSupport;
import com.jalralor.R;
import com.jalralor.config.Config;
import com.jalralor.pulltorefresh.PullToRefreshListView;
import com.jalralor.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Member cards: open, prestore, refund, detail and recharge history (jobs.md §3, 27, 28, 30-32); the card screens open from the customer's page. */
@RunWith(RobolectricTestRunner.class)
public class MemberCardJobsTest {
	private JSONObject customer;

	@Before
	public void ownerInStore() {
		AppSupport.freshStart();
		Screens2Support.loginToNewStore("13800000131");
		customer = Screens2Support.createCustomer("李娜", "13700000131");
	}

	@After
	public void stopServer() {
		StandInServer.stop();
	}

	@Test
	public void openACardForAChosenCustomer() {
		Screens2Support.post("crmMemberCardManage/addMemberCardType.action", "jsonMemberCardType",
				"{\"name\":\"金卡\",\"serviceDiscount\":90,\"commodityDiscount\":95,\"amount\":1000,\"givingAmount\":200}");
		MainActivity main = main();
		click(main, R.id.rb4);
		await(() -> main.findViewById(R.id.addMemberCard) != null);
		click(main, R.id.addMemberCard);
		AddMemberCard add = next();

		click(add, R.id.rb_select_customer);
		CustomersManage customers = next();
		pickFirst(list(customers, R.id.customersListView));
		returnResult(add, customers);
		assertEquals("李娜", text(add, R.id.name));
		click(add, R.id.type);
		ListView types = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.menu_list);
		await(() -> types.getCount() == 1);
		types.performItemClick(null, 0, 0);
		click(add, R.id.next1);
		click(add, R.id.next2);
		click(add, R.id.ok);
		confirm();
		toast("会员卡开通成功");
		assertTrue(add.isFinishing());

		JSONObject card = cards().getJSONObject(0);
		assertEquals("金卡", card.getString("name"));
		assertEquals(1000, card.getDoubleValue("balance"), 0.001);
		assertEquals(200, card.getDoubleValue("giveBalance"), 0.001);
		assertEquals(90, card.getIntValue("serviceDiscount"));
	}

	@Test
	public void prestoreAServicePaidFromTheCard() {
		addService();
		Screens2Support.openCard(customer, "500");
		CustomerDetailsActivity page = customerPage();
		cardMenu(page, "会员卡预存");
		AddMemberCardPrestore prestore = next();

		click(prestore, R.id.next1);
		click(prestore, R.id.add_item);
		SelectServiceActivity services = next();
		pickFirst(list(services, R.id.lv_service));
		await(services::isFinishing);
		returnResult(prestore, services);
		ListView items = (ListView) prestore.findViewById(R.id.lv_item);
		await(() -> items.getCount() == 1);
		click(prestore, R.id.next2);
		assertEquals("90.00", text(prestore, R.id.total_pay_amount));
		click(prestore, R.id.ok);
		confirm();
		toast("操作成功");

		returnResult(page, prestore);
		await(() -> "余额：410.00".equals(cardRow(page, R.id.tv_card_balance)));
		JSONObject row = JSON.parseObject(Screens2Support.post("crmPrestoreServiceManage/getPrestoreServiceList.action", "jsonParams",
				"{\"memberCardId\":" + cards().getJSONObject(0).get("id") + "}")).getJSONArray("rows").getJSONObject(0);
		assertEquals("面部护理", row.getString("name"));
		assertEquals(1, row.getIntValue("remainCount"));
	}

	@Test
	public void refundACard() {
		Screens2Support.openCard(customer, "500");
		CustomerDetailsActivity page = customerPage();
		cardMenu(page, "退卡");
		BackMemberCard back = next();

		await(() -> "500.0".equals(text(back, R.id.backBalance)));
		type(back, R.id.backBalance, "450");
		type(back, R.id.et_backReason, "搬家");
		click(back, R.id.backMemberCard);
		confirm();
		toast("成功!");

		returnResult(page, back);
		ListView cards = (ListView) page.findViewById(R.id.lv_member_card);
		await(() -> cards.getAdapter().getCount() == 0);
	}

	@Test
	public void cardDetailWithItsConsumeOrders() {
		addService();
		JSONObject card = Screens2Support.openCard(customer, "500");
		Screens2Support.post("crmBusinessManage/checkout.action", "memberCardNumber", card.getString("number"), "needPayAmount", "90", "jsonItems",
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
		await(() -> rows.getAdapter().getCount() == 3);
		View row = rows.getAdapter().getView(1, null, rows);
		assertEquals("面部护理", ((TextView) row.findViewById(R.id.name)).getText().toString());
		assertEquals("90.00", ((TextView) row.findViewById(R.id.total_amount)).getText().toString());
	}

	@Test
	public void rechargeHistoryOfACard() {
		Screens2Support.openCard(customer, "500");
		CustomerDetailsActivity page = customerPage();
		cardMenu(page, "充值记录");
		MemberCardRechargeHistory history = next();

		ListView rows = (ListView) history.findViewById(R.id.memberCardRechargeHistoryList);
		await(() -> rows.getAdapter().getCount() == 3);
		View row = rows.getAdapter().getView(1, null, rows);
		assertEquals("\uffe5500.0", ((TextView) row.findViewById(R.id.rechargeBalance)).getText().toString());
	}

	/** MainActivity as the owner finds it: logged into the store he last used. */
	static MainActivity main() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		await(() -> "美容店".equals(text(main, R.id.main_title)));
		return main;
	}

	/** The customer's page, from the store's customer list (店铺 tab, 客户管理). */
	private static CustomerDetailsActivity customerPage() {
		MainActivity main = main();
		click(main, R.id.rb3);
		await(() -> main.findViewById(R.id.customerManage) != null);
		click(main, R.id.customerManage);
		CustomersManage customers = next();
		pickFirst(list(customers, R.id.customersListView));
		CustomerDetailsActivity page = next();
		await(() -> ((ListView) page.findViewById(R.id.lv_member_card)).getAdapter().getCount() == 1);
		return page;
	}

	/** Taps the customer's first card and the entry of that name. */
	private static void cardMenu(CustomerDetailsActivity page, String entry) {
		ListView cards = (ListView) page.findViewById(R.id.lv_member_card);
		cards.performItemClick(cards.getAdapter().getView(0, null, cards), 0, 0);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter entries = menu.getListView().getAdapter();
		for (int i = 0; i < entries.getCount(); i++) {
			if (entry.equals(entries.getItem(i))) {
				shadowOf(menu).clickOnItem(i);
			}
		}
	}

	private static String cardRow(CustomerDetailsActivity page, int id) {
		ListView cards = (ListView) page.findViewById(R.id.lv_member_card);
		return ((TextView) cards.getAdapter().getView(0, null, cards).findViewById(id)).getText().toString();
	}

	/** The list of a pull-to-refresh view, once its rows are loaded. */
	static ListView list(Activity a, int id) {
		await(() -> a.findViewById(id) != null);
		ListView list = ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() - list.getFooterViewsCount() - list.getHeaderViewsCount() > 0);
		return list;
	}

	static void pickFirst(ListView list) {
		int at = list.getHeaderViewsCount();
		list.performItemClick(list.getAdapter().getView(at, null, list), at, list.getAdapter().getItemId(at));
	}

	/** Hands the result of a screen started for one back to its caller, as Android does when it finishes. */
	static void returnResult(Activity caller, Activity screen) {
		assertTrue(screen.isFinishing());
		shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	static void toast(String text) {
		await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** A service of the store, 面部护理 at 100 (id 1, type id 1 on a fresh server). */
	static void addService() {
		Screens2Support.post("crmStoreServiceManage/addStoreService.action", "jsonStoreService", "{\"serviceName\":\"面部护理\"}", "jsonStoreServiceTypes",
				"[{\"serviceType\":\"60分钟\",\"price\":100}]");
	}

	private JSONArray cards() {
		return JSON.parseArray(Screens2Support.post("crmMemberCardManage/getMemberCardListByCustomer.action", "customerNumber", customer.getString("number")));
	}
}
