/*
 * Checks the chat screen without a live XMPP connection, using messages stored locally and
 * broadcast as the service would. Setup signs in as one user; each test stores messages from
 * peers, opens the chat for one peer and checks its rows, the unread count and the static
 * ChatActivity.to that marks the open conversation. It does not extend AppSupport and uses its
 * helpers through a static import.
 */
package com.jalralor.crm.activity;

import static com.jalralor.AppSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.jalralor.R;
import com.jalralor.db.ChatMessageDao;
import com.jalralor.smack.ChatMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** What works without a live XMPP connection: the stored conversation and messages the service broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
	@Before
	public void signIn() throws ReflectiveOperationException {
		chatAs("anna");
	}

	@Test
	public void showsTheConversationAndAddsTheBroadcastMessagesOfThisPeer() {
		receive("lily", "莉莉", "明天还有位置吗");
		ChatMessage.saveMessage(RuntimeEnvironment.getApplication(), "lily", "Mlily", "莉莉", "有的[smile]");
		// One received and one sent message belong to lily; tom's message is kept to test messages
		// from another peer.
		ChatMessage other = receive("tom", "汤姆", "你好");

		Intent intent = new Intent().putExtra("to", "lily").putExtra("toNumber", "Mlily").putExtra("nickName", "莉莉");
		ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
		ChatActivity activity = controller.get();
		ListView list = (ListView) activity.findViewById(R.id.lv_chat);
		assertEquals("lily", ChatActivity.to);
		// Only lily's two messages are listed, received first and sent second.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("明天还有位置吗", text(list, 0, R.id.tv_message_in));
		assertEquals("有的[smile]", text(list, 1, R.id.tv_message_out));
		// The one remaining unread message is tom's; opening lily's conversation leaves only his
		// unread.
		assertEquals(1, ChatMessageDao.getInstance(activity).findUnreadMessageCount().intValue());

		// Tom's message is broadcast while lily's chat is open and must not be added to the list.
		activity.sendBroadcast(new Intent("com.jalralor.ChatActivity").putExtra("chatMessage", JSON.toJSONString(other)));
		ChatMessage reply = receive("lily", "莉莉", "那我下午三点到");
		activity.sendBroadcast(new Intent("com.jalralor.ChatActivity").putExtra("chatMessage", JSON.toJSONString(reply)));
		// Broadcasts are delivered on the main looper, so it is run before checking the list.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("那我下午三点到", text(list, 2, R.id.tv_message_in));
		// Lily's reply arrives while her chat is open, so the unread count stays at tom's one.
		assertEquals(1, ChatMessageDao.getInstance(activity).findUnreadMessageCount().intValue());

		controller.pause();
		// Pausing clears the open peer, so later messages for lily count as unread again.
		assertNull(ChatActivity.to);
	}

	@Test
	public void scrollingUpShowsEachOlderMessageOnceAfterANewOneArrived() throws InterruptedException {
		for (int i = 1; i <= 21; i++) {
			receive("lily", "莉莉", "消息" + i);
			// The short sleep keeps successive messages from sharing a millisecond, so their order
			// stays unambiguous.
			Thread.sleep(2);
		}
		Intent intent = new Intent().putExtra("to", "lily").putExtra("toNumber", "Mlily").putExtra("nickName", "莉莉");
		ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.lv_chat);
		// Of 21 stored messages only 20 are shown at first.
		assertEquals(20, list.getAdapter().getCount());
		ChatMessage newest = receive("lily", "莉莉", "消息22");
		activity.sendBroadcast(new Intent("com.jalralor.ChatActivity").putExtra("chatMessage", JSON.toJSONString(newest)));
		shadowOf(Looper.getMainLooper()).idle();

		// the user scrolls to the top
		list.setSelection(0);
		// Measuring and laying out after setSelection makes the list report its first visible
		// position as 0 before the scroll listener runs.
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// Scrolling to the top loads the one older message: 20 shown, plus the new one, plus 消息1,
		// gives 22, with no message repeated.
		assertEquals(22, list.getAdapter().getCount());
		assertEquals("消息1", text(list, 0, R.id.tv_message_in));
		assertEquals("消息2", text(list, 1, R.id.tv_message_in));
	}

	private static String text(ListView list, int position, int id) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
