package com.jalralor.crm.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.jalralor.AppSupport;
import com.jalralor.Cherry;
import com.jalralor.R;
import com.jalralor.db.ChatMessageDao;
import com.jalralor.services.ShopSmackService;
import com.jalralor.smack.ChatMessage;
import com.jalralor.smack.Smack;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Job 55 against prosody (stubs/xmpp/start.sh): the service logs in, ChatActivity sends, and a peer's replies are stored and shown in order. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobTest extends AppSupport {
	private static final String ME = "13800000551", PEER = "13800000552", MY_LOGIN = "xiaomei551";
	private ServiceController<ShopSmackService> service;
	private XMPPTCPConnection peer;

	@After
	public void stop() {
		if (peer != null) {
			peer.disconnect();
		}
		if (service != null) {
			service.destroy();
		}
	}

	@Test
	public void aMessageGoesToTheMemberAndTheReplyIsStoredAndShown() throws Exception {
		chatAs(ME); // a new ChatMessageDao database
		loginToNewStore(PEER);
		hire(ME, "小美", MY_LOGIN); // she logs in with her mobile; chats go to her login name
		logIn(ME);
		Cherry.setSetting("username", ME);
		Cherry.setSetting("password", "secret");
		Smack smack = Smack.getInstance();
		service = Robolectric.buildService(ShopSmackService.class).create().startCommand(0, 1);
		await(() -> smack.isAuthenticated() && smack.getConnection().getUser().startsWith(MY_LOGIN + "@"));

		peer = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setHost("im.example").setPort(5222)
				.setServiceName("im.example").setSecurityMode(ConnectionConfiguration.SecurityMode.required)
				.setUsernameAndPassword(PEER, "secret").build());
		List<Message> received = new CopyOnWriteArrayList<Message>();
		peer.addAsyncStanzaListener(p -> received.add((Message) p), new StanzaTypeFilter(Message.class));
		peer.connect().login();

		Intent intent = new Intent().putExtra("to", PEER).putExtra("toNumber", "M2").putExtra("nickName", PEER);
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
		type(chat, R.id.et_message, "明天下午有空吗");
		click(chat, R.id.btn_send);
		await(() -> !received.isEmpty());
		JSONObject body = JSONObject.parseObject(received.get(0).getBody());
		assertEquals(0, body.getIntValue("type"));
		assertEquals("明天下午有空吗", JSONObject.parseObject(body.getString("message")).getString("message"));

		JSONObject reply = new JSONObject();
		reply.put("message", "有空，三点见");
		reply.put("nick", "丽丽");
		body.put("message", reply.toJSONString());
		Message m = new Message(MY_LOGIN + "@im.example");
		m.setBody(body.toJSONString());
		peer.sendStanza(m);
		ListView list = (ListView) chat.findViewById(R.id.lv_chat);
		await(() -> list.getAdapter().getCount() == 2);
		assertEquals("有空，三点见", ((ChatMessage) list.getAdapter().getItem(1)).getMessage());
		assertEquals("有空，三点见", ChatMessageDao.getInstance(chat).findByTo(PEER, 1, 20).get(0).getMessage());

		// ten more, shown in the order sent
		for (int i = 1; i <= 10; i++) {
			reply.put("message", "第" + i + "条");
			body.put("message", reply.toJSONString());
			Message next = new Message(MY_LOGIN + "@im.example");
			next.setBody(body.toJSONString());
			peer.sendStanza(next);
		}
		await(() -> list.getAdapter().getCount() == 12);
		for (int i = 1; i <= 10; i++) {
			assertEquals("第" + i + "条", ((ChatMessage) list.getAdapter().getItem(i + 1)).getMessage());
		}
	}
}
