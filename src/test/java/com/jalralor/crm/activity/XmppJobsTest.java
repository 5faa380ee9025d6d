package com.jalralor.crm.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.jalralor.AppSupport;
import com.jalralor.Cherry;
import com.jalralor.activity.LoginConflictActivity;
import com.jalralor.services.ShopSmackService;
import com.jalralor.smack.MsgType;
import com.jalralor.smack.MsgUtils;
import com.jalralor.smack.Smack;
import com.jalralor.standin.StandInServer;

import org.jivesoftware.smack.ConnectionConfiguration;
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

/** Jobs 56 and 57 against prosody (stubs/xmpp/start.sh): ShopSmackService as the logged-in member, a plain Smack connection as the other side. */
@RunWith(RobolectricTestRunner.class)
public class XmppJobsTest extends AppSupport {
	private ServiceController<ShopSmackService> service;
	private XMPPTCPConnection other;

	@After
	public void stop() {
		if (other != null) {
			other.disconnect();
		}
		if (service != null) {
			service.destroy();
		}
	}

	private void startServiceAs(String me) {
		StandInServer.addStore(me, "secret", "丽人店");
		logIn(me);
		Cherry.setSetting("username", me);
		Cherry.setSetting("password", "secret");
		Smack smack = Smack.getInstance();
		service = Robolectric.buildService(ShopSmackService.class).create().startCommand(0, 1);
		await(() -> smack.isAuthenticated() && smack.getConnection().getUser().startsWith(me + "@"));
	}

	private XMPPTCPConnection login(String user, String resource) throws Exception {
		other = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setHost("im.example").setPort(5222)
				.setServiceName("im.example").setSecurityMode(ConnectionConfiguration.SecurityMode.required)
				.setUsernameAndPassword(user, "secret").setResource(resource).build());
		other.connect().login();
		return other;
	}

	@Test
	public void aReservationMessageNotifiesAndOpensTheReservation() throws Exception {
		startServiceAs("13800000561");
		StandInServer.addStore("13800000562", "secret", "丽人店");
		JSONObject reservation = new JSONObject();
		reservation.put("id", 4711L);
		Message m = new Message("13800000561@im.example");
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
		startServiceAs("13800000571");
		login("13800000571", Smack.XMPP_RESOURCE);

		await(() -> shadowOf(service.get()).isStoppedBySelf());
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(LoginConflictActivity.class.getName(), started.getComponent().getClassName());
	}
}
