package com.jalralor.crm.activity;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.AppSupport;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.cache.FunctionCache;
import com.jalralor.config.Config;
import com.jalralor.db.ChatMessageDao;
import com.jalralor.net.HttpNetClient;
import com.jalralor.smack.ChatMessage;
import com.jalralor.standin.StandInServer;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Steps the customer, reservation, status and chat screen tests share. */
final class Screens2Support {
	static final String API = "http://api.example:8616/";

	private Screens2Support() {
	}

	/** Opens a store on the stand-in server and logs its owner into it as Login and MainActivity do. */
	static void loginToNewStore(String mobile, String... functions) {
		JSONObject store = StandInServer.addStore(mobile, "secret", "美容店", functions);
		Config.setMemberObj(JSON.parseObject(post("userlogin.action", "username", mobile, "password", "secret")).getJSONObject("member"));
		HttpNetClient.saveSessionId(HttpNetClient.getSessionId());
		JSONObject o = JSON.parseObject(post("myShopManager/loginToStore.action", "storeId", store.getString("id")));
		Config.setStoreObj(o.getJSONObject("store"));
		Config.setEmployeeObj(o.getJSONObject("employee"));
		FunctionCache.load(o.getJSONArray("functions").toJavaList(String.class));
	}

	/** A call to the stand-in server through the app's HTTP client; the body of its 200 answer. */
	static String post(String path, String... params) {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < params.length; i += 2) {
			map.put(params[i], params[i + 1]);
		}
		HttpAsyncTask.HttpResult r = HttpNetClient.post(API + path, map);
		assertEquals(r.getData(), 200, r.getStatusCode());
		return r.getData();
	}

	/** A customer of the logged-in store, created as AddMemberCard creates one. */
	static JSONObject createCustomer(String name, String mobile) {
		JSONObject c = new JSONObject();
		c.put("name", name);
		c.put("mobile", mobile);
		c.put("sex", "女");
		c.put("birthday", "1990-05-20");
		c.put("storeNumber", Config.getStoreObj().get("number"));
		return JSON.parseObject(post("crmStoreCustomerManage/createCustomer.action", "jsonCustomer", c.toJSONString())).getJSONObject("data");
	}

	/** A member card opened for the customer with a cash recharge, as AddMemberCard opens one. */
	static JSONObject openCard(JSONObject customer, String amount) {
		JSONObject card = new JSONObject();
		card.put("name", "金卡");
		card.put("serviceDiscount", 90);
		card.put("commodityDiscount", 100);
		card.put("customerNumber", customer.get("number"));
		card.put("holderName", customer.get("name"));
		JSONObject recharge = new JSONObject();
		recharge.put("amount", amount);
		recharge.put("givingAmount", 0);
		String body = post("crmMemberCardManage/addMemberCard.action", "jsonMemberCard", card.toJSONString(), "needPayAmount", amount,
				"jsonRechargeHistory", recharge.toJSONString(), "jsonPaymentRecords", "[{\"paymentMode\":\"现金\",\"amount\":" + amount + "}]",
				"empId", Config.getEmployeeObj().getString("id"));
		return JSON.parseObject(body).getJSONObject("data");
	}

	/**
	 * Signs in a member for the chat screens and gives ChatMessageDao a new database: its singleton
	 * outlives the Robolectric environment that closes the previous one.
	 */
	static void chatAs(String loginName) throws ReflectiveOperationException {
		JSONObject member = new JSONObject();
		member.put("loginName", loginName);
		member.put("number", "M" + loginName);
		member.put("nickName", loginName);
		Config.setMemberObj(member);
		Field instance = ChatMessageDao.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** A message from the peer, stored as ShopSmackService stores it. */
	static ChatMessage receive(String from, String nick, String text) {
		ChatMessage chat = new ChatMessage();
		chat.setDirection(ChatMessage.DIRECTION_IN);
		chat.setRead(0);
		chat.setTo(from);
		chat.setToNumber("M" + from);
		chat.setNick(nick);
		chat.setMessage(text);
		chat.setTime(new Date());
		ChatMessageDao.getInstance(RuntimeEnvironment.getApplication()).save(chat);
		return chat;
	}

	/** Runs the main looper until the condition holds (the screens' tasks work on background threads). */
	static void await(BooleanSupplier done) {
		AppSupport.await(done);
	}
}
