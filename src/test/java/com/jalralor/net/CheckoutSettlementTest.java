package com.jalralor.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;

/** A checkout paid from a member card, as Checkout sends it: the card's balance parts pay at most what the card holds. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutSettlementTest {
	private static final String API = "http://crm-server.example:8616/";
	private static final String ITEMS = "[{\"sellRecordType\":\"BUY\",\"category\":\"service\",\"id\":1,\"typeId\":1,\"count\":2,\"discountPrice\":100}]";

	@Before
	public void startServer() {
		StandInServer.start();
		StandInServer.addStore("13800000005", "secret", "美容店");
	}

	@After
	public void stopServer() {
		StandInServer.stop();
	}

	@Test
	public void cardBalancePaysOnlyWhatTheCardHolds() {
		post("userlogin.action", "username", "13800000005", "password", "secret");
		String empId = json(post("myShopManager/loginToStore.action", "storeId", "1")).getJSONObject("employee").getString("id");
		post("crmStoreServiceManage/addStoreService.action", "jsonStoreService", "{\"serviceName\":\"面部护理\"}", "jsonStoreServiceTypes",
				"[{\"serviceType\":\"60分钟\",\"price\":\"100\"}]");
		String customer = json(post("crmStoreCustomerManage/createCustomer.action", "jsonCustomer", "{\"name\":\"张三\",\"mobile\":\"13900000005\"}"))
				.getJSONObject("data").getString("number");
		String card = json(post("crmMemberCardManage/addMemberCard.action", "jsonMemberCard", "{\"name\":\"金卡\",\"customerNumber\":\"" + customer + "\"}",
				"needPayAmount", "150", "jsonRechargeHistory", "{\"amount\":150,\"givingAmount\":50}", "jsonPaymentRecords",
				"[{\"paymentMode\":\"现金\",\"amount\":150}]", "jsonPrestores", "[]", "jsonGivings", "[]", "empId", empId)).getJSONObject("data").getString("number");

		JSONObject tooMuch = json(post("crmBusinessManage/checkout.action", "memberCardNumber", card, "needPayAmount", "200", "jsonItems", ITEMS,
				"jsonPaymentRecords", "[{\"paymentMode\":\"会员卡余额\",\"amount\":200,\"balancePay\":200,\"giveBalancePay\":0}]", "empId", empId));
		assertEquals(5, tooMuch.getIntValue("errorCode"));

		JSONObject paid = json(post("crmBusinessManage/checkout.action", "memberCardNumber", card, "needPayAmount", "200", "jsonItems", ITEMS,
				"jsonPaymentRecords", "[{\"paymentMode\":\"会员卡余额\",\"amount\":200,\"balancePay\":150,\"giveBalancePay\":50}]", "empId", empId));
		assertEquals(0, paid.getIntValue("result"));
		JSONObject after = json(post("crmMemberCardManage/getMemberCardById.action", "memberCardId", card));
		assertEquals(0, after.getDoubleValue("balance") + after.getDoubleValue("giveBalance"), 0.001);
		JSONObject order = JSONArray.parseArray(post("crmOrder/orderList.action", "page", "1", "rows", "10", "jsonParams", "{\"storeId\":1,\"orderType\":\"CHECKOUT\"}"))
				.getJSONObject(0);
		assertEquals(200, order.getDoubleValue("realAmount"), 0.001);
	}

	private static JSONObject json(String body) {
		return JSONObject.parseObject(body);
	}

	/** The body of a 200 answer to an HttpAsyncTask post. */
	private static String post(String path, String... params) {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < params.length; i += 2) {
			map.put(params[i], params[i + 1]);
		}
		AtomicReference<HttpAsyncTask.HttpResult> result = new AtomicReference<>();
		new HttpAsyncTask() {
			@Override
			protected void onResult(HttpResult httpResult) {
				result.set(httpResult);
			}
		}.start(new HttpAsyncTask.HttpRequestParam(API + path, map));
		long end = System.currentTimeMillis() + 10000;
		while (result.get() == null) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			LockSupport.parkNanos(5000000);
		}
		assertEquals(result.get().getData(), 200, result.get().getStatusCode());
		return result.get().getData();
	}
}
