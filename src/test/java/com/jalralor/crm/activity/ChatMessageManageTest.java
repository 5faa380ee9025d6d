/*
 * Checks the conversation list: one row per peer with its nickname and unread count, a reload on
 * the chat broadcast, and opening a conversation. Messages are stored through receive and
 * ChatMessage.saveMessage before the screen is built, so it reads them at creation.
 */
package com.jalralor.crm.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalralor.AppSupport;
import com.jalralor.R;
import com.jalralor.smack.ChatMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ChatMessageManageTest extends AppSupport {
	@Before
	public void signIn() throws ReflectiveOperationException {
		chatAs("anna");
	}

	@Test
	public void listsTheConversationsAndOpensOne() {
		receive("lily", "莉莉", "明天还有位置吗");
		receive("lily", "莉莉", "想做面部护理");
		// Tom's message is saved as sent, so his conversation has no unread count.
		ChatMessage.saveMessage(RuntimeEnvironment.getApplication(), "tom", "Mtom", "汤姆", "收到");

		ChatMessageManage activity = Robolectric.buildActivity(ChatMessageManage.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.lv_message);
		assertEquals(2, list.getAdapter().getCount());
		// Row order is not fixed, so lily's row is found by her "to" value.
		int lily = "lily".equals(((Map<?, ?>) list.getAdapter().getItem(0)).get("to")) ? 0 : 1;
		View row = list.getAdapter().getView(lily, null, list);
		assertEquals("莉莉", ((TextView) row.findViewById(R.id.tv_nick)).getText().toString());
		// Lily's two received messages give an unread count of "2"; tom's row hides its count.
		assertEquals("2", ((TextView) row.findViewById(R.id.tv_count)).getText().toString());
		assertEquals(View.GONE, list.getAdapter().getView(1 - lily, null, list).findViewById(R.id.tv_count).getVisibility());

		receive("mary", "玛丽", "你好");
		// The broadcast carries no message; the list reloads and gains mary's conversation.
		activity.sendBroadcast(new Intent("com.jalralor.ChatActivity"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, list.getAdapter().getCount());

		// The intent for the chat must carry the peer's id, number and nickname, the extras
		// ChatActivity reads.
		list.performItemClick(row, lily, 0);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("lily", next.getStringExtra("to"));
		assertEquals("Mlily", next.getStringExtra("toNumber"));
		assertEquals("莉莉", next.getStringExtra("nickName"));
	}
}
