/*
 * Drives the app's XMPP chat end to end. ShopSmackService runs under Robolectric as the logged-in
 * member, while a separate Smack TCP connection logs in as the other party to send or listen for
 * stanzas. Each test polls with await until the asynchronous network and UI work settles. It then
 * checks ChatActivity's list and the ChatMessageDao rows, the notification a reservation message
 * raises, or the conflict screen that follows a second login. The fields service and other hold
 * what a test opened, so stop can release both afterwards.
 */
package com.jalralor.crm.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.jalralor.AppSupport;
import com.jalralor.Cherry;
import com.jalralor.R;
import com.jalralor.activity.LoginConflictActivity;
import com.jalralor.db.ChatMessageDao;
import com.jalralor.services.ShopSmackService;
import com.jalralor.smack.ChatMessage;
import com.jalralor.smack.MsgType;
import com.jalralor.smack.MsgUtils;
import com.jalralor.smack.Smack;
import com.jalralor.standin.StandInServer;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Jobs 55, 56 and 57 against prosody (stubs/xmpp/start.sh): ShopSmackService as the logged-in member, a plain Smack
 * connection as the other side. For job 55 ChatActivity sends, and the other side's replies are stored and shown in order.
 */
@RunWith(RobolectricTestRunner.class)
public class XmppJobsTest extends AppSupport {
	/**
	 * CHAT_ME is the mobile the member logs in with and CHAT_LOGIN the XMPP name hire gives her,
	 * so the service's JID is checked against CHAT_LOGIN, not the mobile.
	 */
	private static final String CHAT_ME = "13800000551", CHAT_PEER = "13800000552", CHAT_LOGIN = "xiaomei551";
	private ServiceController<ShopSmackService> service;
	/**
	 * Only the last connection login opened is kept here, so a test that calls login twice leaves
	 * the first one for stop to miss.
	 */
	private XMPPTCPConnection other;

	@After
	public void stop() {
		// Both fields are null-checked because a test can fail before it creates either of them.
		if (other != null) {
			other.disconnect();
		}
		if (service != null) {
			service.destroy();
		}
	}

	/** Starts the service as the member who logs in with this mobile, and waits until it is in XMPP as chatLogin. */
	private void startServiceAs(String me, String chatLogin) {
		// The login and the saved username and password come before buildService, so they are
		// already in place when the service is created.
		logIn(me);
		Cherry.setSetting("username", me);
		Cherry.setSetting("password", "secret");
		Smack smack = Smack.getInstance();
		// create() then startCommand(0, 1) runs onCreate and then onStartCommand with flags 0 and
		// start id 1, the order Android uses.
		service = Robolectric.buildService(ShopSmackService.class).create().startCommand(0, 1);
		// Being authenticated is not enough: the full JID must begin with chatLogin followed by
		// "@", so a session under another name keeps the wait going.
		await(() -> smack.isAuthenticated() && smack.getConnection().getUser().startsWith(chatLogin + "@"));
	}

	private XMPPTCPConnection login(String user, String resource) throws Exception {
		// SecurityMode.required makes the connection fail unless TLS is negotiated; each call
		// overwrites other.
		other = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setHost("im.example").setPort(5222)
				.setServiceName("im.example").setSecurityMode(ConnectionConfiguration.SecurityMode.required)
				.setUsernameAndPassword(user, "secret").setResource(resource).build());
		other.connect().login();
		return other;
	}

	@Test
	public void aMessageGoesToTheMemberAndTheReplyIsStoredAndShown() throws Exception {
		chatAs(CHAT_ME); // a new ChatMessageDao database
		loginToNewStore(CHAT_PEER);
		hire(CHAT_ME, "小美", CHAT_LOGIN); // she logs in with her mobile; chats go to her login name
		startServiceAs(CHAT_ME, CHAT_LOGIN);

		XMPPTCPConnection peer = login(CHAT_PEER, "peer");
		List<Message> received = new CopyOnWriteArrayList<Message>();
		// The listener is registered before anything is sent, and a CopyOnWriteArrayList is used
		// because Smack calls async listeners on its own threads while the test thread reads the
		// list.
		peer.addAsyncStanzaListener(p -> received.add((Message) p), new StanzaTypeFilter(Message.class));

		Intent intent = new Intent().putExtra("to", CHAT_PEER).putExtra("toNumber", "M2").putExtra("nickName", CHAT_PEER);
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
		type(chat, R.id.et_message, "明天下午有空吗");
		click(chat, R.id.btn_send);
		await(() -> !received.isEmpty());
		// The body is JSON whose "message" field is itself a JSON string, so the typed text is two
		// parses deep: body, then body.message, then its "message".
		JSONObject body = JSONObject.parseObject(received.get(0).getBody());
		assertEquals(0, body.getIntValue("type"));
		assertEquals("明天下午有空吗", JSONObject.parseObject(body.getString("message")).getString("message"));

		// The reply reuses the received envelope, keeping its type 0, and swaps in new inner text
		// and a nick, addressed to CHAT_LOGIN's bare JID.
		JSONObject reply = new JSONObject();
		reply.put("message", "有空，三点见");
		reply.put("nick", "丽丽");
		body.put("message", reply.toJSONString());
		Message m = new Message(CHAT_LOGIN + "@im.example");
		m.setBody(body.toJSONString());
		peer.sendStanza(m);
		ListView list = (ListView) chat.findViewById(R.id.lv_chat);
		// Two rows are the sent message plus the reply, which must sit at position 1 and also be
		// the first row the DAO returns for CHAT_PEER on page 1 of 20.
		await(() -> list.getAdapter().getCount() == 2);
		assertEquals("有空，三点见", ((ChatMessage) list.getAdapter().getItem(1)).getMessage());
		assertEquals("有空，三点见", ChatMessageDao.getInstance(chat).findByTo(CHAT_PEER, 1, 20).get(0).getMessage());

		// ten more, shown in the order sent
		for (int i = 1; i <= 10; i++) {
			// The same reply and body objects are re-serialised for each of the ten stanzas, which
			// go out back to back.
			reply.put("message", "第" + i + "条");
			body.put("message", reply.toJSONString());
			Message next = new Message(CHAT_LOGIN + "@im.example");
			next.setBody(body.toJSONString());
			peer.sendStanza(next);
		}
		await(() -> list.getAdapter().getCount() == 12);
		for (int i = 1; i <= 10; i++) {
			// The list must keep arrival order: message i sits at i + 1, so "第1条" is at 2 and
			// "第10条" at 11, after the first two rows.
			assertEquals("第" + i + "条", ((ChatMessage) list.getAdapter().getItem(i + 1)).getMessage());
		}
	}

	@Test
	public void aReservationMessageNotifiesAndOpensTheReservation() throws Exception {
		StandInServer.addStore("13800000561", "secret", "丽人店");
		startServiceAs("13800000561", "13800000561");
		// The sending account is added after the service starts; it only has to exist before the
		// login call below.
		StandInServer.addStore("13800000562", "secret", "丽人店");
		JSONObject reservation = new JSONObject();
		reservation.put("id", 4711L);
		Message m = new Message("13800000561@im.example");
		// MsgUtils.createMessage wraps the reservation JSON with type RESERVATION; its id 4711
		// must come back as the notification intent's "reservationId" extra, which reads 0 if
		// missing.
		m.setBody(MsgUtils.createMessage(MsgType.RESERVATION, reservation.toJSONString()));
		login("13800000562", "server").sendStanza(m);

		NotificationManager nm = (NotificationManager) service.get().getSystemService(Context.NOTIFICATION_SERVICE);
		await(() -> shadowOf(nm).getNotification(1) != null);
		Notification n = shadowOf(nm).getNotification(1);
		Intent opens = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MemberReservation.class.getName(), opens.getComponent().getClassName());
		assertEquals(4711L, opens.getLongExtra("reservationId", 0));
	}

	@Test
	public void aSecondLoginElsewhereShowsTheConflictScreenAndStopsTheService() throws Exception {
		StandInServer.addStore("13800000571", "secret", "丽人店");
		startServiceAs("13800000571", "13800000571");
		// Logging in with the same account and Smack.XMPP_RESOURCE is expected to make the service
		// stop itself and start LoginConflictActivity.
		login("13800000571", Smack.XMPP_RESOURCE);

		await(() -> shadowOf(service.get()).isStoppedBySelf());
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(LoginConflictActivity.class.getName(), started.getComponent().getClassName());
	}
}
