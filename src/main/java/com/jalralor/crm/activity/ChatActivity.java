/*
 * Shows one conversation with a member, reading its history from ChatMessageDao and appending new
 * messages as they arrive. The history is read in pages of ROWS: loadMessages runs on open and
 * again whenever the list stops scrolling at the top while hasMore is true, and each page goes
 * above the rows already shown. A broadcast receiver appends incoming messages for this
 * conversation and marks them read. Sending a message hands it to ChatMessage and shows the
 * locally saved copy. The static field to is set only while the screen is resumed.
 */
package com.jalralor.crm.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.adapters.EmotionAdapter;
import com.jalralor.db.ChatMessageDao;
import com.jalralor.smack.ChatMessage;
import com.jalralor.utils.SpannableUtils;
import com.jalralor.utils.UtilsDate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 聊天：与一位会员的对话
 */
public class ChatActivity extends BaseActivity implements View.OnClickListener {
	/** 正在前台对话的对方，ShopSmackService 不再为其消息显示通知 */
	public static String to;

	/**
	 * Page size; each scroll to the top asks for ROWS more messages than are already shown.
	 */
	private static final int ROWS = 20;

	private String toUser;
	private String toNumber;
	private String nickName;
	/**
	 * Set by loadMessages: true only when the DAO returned a full request, so a shorter reply
	 * stops further loading at the top.
	 */
	private boolean hasMore;
	/**
	 * Oldest first, newest last; ChatAdapter reads this list directly, so every change must be
	 * followed by notifyDataSetChanged.
	 */
	private List<ChatMessage> messages = new ArrayList<ChatMessage>();

	private ListView lvChat;
	private EditText etMessage;
	private View btnSend, btnEmotion;
	private GridView gvEmotion;
	private ChatAdapter adapter;
	private EmotionAdapter emotionAdapter;

	/** ShopSmackService 已保存收到的消息，这里只显示当前对话的消息 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ChatMessage chat = JSON.parseObject(intent.getStringExtra("chatMessage"), ChatMessage.class);
			// Broadcasts for other conversations are ignored, and a body that parses to null is
			// ignored too.
			if (chat != null && toUser.equals(chat.getTo())) {
				addMessage(chat);
				// Marking the conversation read here keeps messages already seen on screen out of
				// the unread counts in ChatMessageManage.
				ChatMessageDao.getInstance(context).setMessageToRead(toUser);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);

		Bundle bundle = getIntent().getExtras();
		toUser = bundle.getString("to");
		toNumber = bundle.getString("toNumber");
		nickName = bundle.getString("nickName");
		getActionBar().setTitle(nickName);

		initViews();
		initEvents();
		// Runs before the receiver is registered, so the first page is shown before any live
		// message is appended.
		loadMessages();
		IntentFilter filter = new IntentFilter("com.jalralor.ChatActivity");
		// The three-argument registerReceiver exists from API 26, and RECEIVER_NOT_EXPORTED limits
		// the receiver to broadcasts sent by this app; older versions use the two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	protected void initViews() {
		lvChat = (ListView) findViewById(R.id.lv_chat);
		etMessage = (EditText) findViewById(R.id.et_message);
		btnSend = findViewById(R.id.btn_send);
		btnEmotion = findViewById(R.id.btn_emotion);
		gvEmotion = (GridView) findViewById(R.id.gv_emotion);
		adapter = new ChatAdapter();
		lvChat.setAdapter(adapter);
		emotionAdapter = new EmotionAdapter(getResources().getStringArray(R.array.chat_emotions), this);
		gvEmotion.setAdapter(emotionAdapter);
	}

	@Override
	protected void initEvents() {
		btnSend.setOnClickListener(this);
		btnEmotion.setOnClickListener(this);
		gvEmotion.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SpannableString ss = new SpannableString((String) emotionAdapter.getItem(position));
				SpannableUtils.setEmotions(ss, ChatActivity.this);
				// The emotion text is converted to image spans before insertion, so it appears as
				// a picture at the cursor rather than as raw text.
				etMessage.getText().insert(etMessage.getSelectionStart(), ss);
			}
		});
		// 滚动到顶部时加载更早的消息
		lvChat.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Checking only when scrolling stops at row 0 loads at most one page per stop, and
				// hasMore prevents repeated empty reads once the history is exhausted.
				if (scrollState == SCROLL_STATE_IDLE && view.getFirstVisiblePosition() == 0 && hasMore) {
					loadMessages();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set in onResume and cleared in onPause, so to names this conversation only while it is
		// in the foreground.
		to = toUser;
	}

	@Override
	protected void onPause() {
		to = null;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate, so the receiver stays registered for the whole
		// life of the activity.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	/** 读取已显示消息之前的更早消息(新的在前)，倒序后放在列表上方 */
	private void loadMessages() {
		int shown = messages.size();
		// The read starts again from the first row and asks for shown + ROWS rows, newest first;
		// the rows already shown are then dropped. Example: with 20 shown it asks for 40, and a
		// reply of 35 rows gives hasMore false and 15 older messages.
		List<ChatMessage> list = ChatMessageDao.getInstance(this).findByTo(toUser, 1, shown + ROWS);
		if (list == null) {
			return;
		}
		hasMore = list.size() == shown + ROWS;
		// Math.min guards the case where the store now holds fewer rows than are shown, which
		// gives an empty slice instead of an exception.
		list = list.subList(Math.min(shown, list.size()), list.size());
		// The DAO order is newest first; reversing makes the slice oldest first so it can go in
		// front of the list. Because subList is a view, this reverses that part of list in place.
		Collections.reverse(list);
		messages.addAll(0, list);
		adapter.notifyDataSetChanged();
		// On the first load it jumps to the newest message. On later loads the position equals the
		// number of rows just inserted, so the row that was at the top stays in view; with 15
		// inserted it selects position 15.
		lvChat.setSelection(shown == 0 ? messages.size() - 1 : list.size());
	}

	private void addMessage(ChatMessage chat) {
		messages.add(chat);
		adapter.notifyDataSetChanged();
		lvChat.setSelection(messages.size() - 1);
	}

	@Override
	public void onClick(View v) {
		if (v == btnSend) {
			String text = etMessage.getText().toString();
			// Whitespace-only input is ignored and nothing is sent or saved.
			if (TextUtils.isEmpty(text.trim())) {
				return;
			}
			ChatMessage.sendMessage(toUser, text);
			// The row shown is the one returned by saveMessage, so the list holds the same record
			// the DAO stored.
			addMessage(ChatMessage.saveMessage(this, toUser, toNumber, nickName, text));
			etMessage.setText("");
		} else if (v == btnEmotion) {
			gvEmotion.setVisibility(gvEmotion.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Reads messages directly; the count and items always match the list as it stands at the last
	 * notifyDataSetChanged.
	 */
	private class ChatAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public Object getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_chat_message, null);
			}
			ChatMessage chat = messages.get(position);
			((TextView) convertView.findViewById(R.id.tv_time)).setText(UtilsDate.getDateTimeStr(chat.getTime()));
			SpannableString ss = new SpannableString(chat.getMessage());
			SpannableUtils.setEmotions(ss, ChatActivity.this);
			boolean in = chat.getDirection() == ChatMessage.DIRECTION_IN;
			TextView tvIn = (TextView) convertView.findViewById(R.id.tv_message_in);
			TextView tvOut = (TextView) convertView.findViewById(R.id.tv_message_out);
			// Exactly one of the incoming and outgoing views is shown, chosen by direction; both
			// are set each time because recycled rows keep the visibility of their previous
			// message.
			tvIn.setVisibility(in ? View.VISIBLE : View.GONE);
			tvOut.setVisibility(in ? View.GONE : View.VISIBLE);
			(in ? tvIn : tvOut).setText(ss);
			return convertView;
		}
	}
}
