/*
 * Lists the conversations returned by ChatMessageDao.findUnreadMessageList, showing a portrait,
 * nickname, last message, time and unread count for each. The list is rebuilt each time the screen
 * resumes and on every chat broadcast while it is visible. Tapping a row opens ChatActivity for
 * that conversation. When ChatActivity returns after marking messages read, onResume refreshes the
 * counts.
 */
package com.jalralor.crm.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.adapters.MapAdapter;
import com.jalralor.db.ChatMessageDao;
import com.jalralor.smack.ChatMessage;
import com.jalralor.utils.CherryUtils;
import com.jalralor.utils.UrlUtils;
import com.jalralor.utils.UtilsDate;

import java.util.Date;

/**
 * 消息：与各会员的对话列表
 */
public class ChatMessageManage extends BaseActivity {
	private ListView lvMessage;
	private ConversationAdapter adapter;

	/** 收到新消息时刷新列表 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			loadMessages();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_message_manage);
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		lvMessage = (ListView) findViewById(R.id.lv_message);
		adapter = new ConversationAdapter(this, lvMessage);
	}

	@Override
	protected void initEvents() {
		lvMessage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				JSONObject item = (JSONObject) adapter.getItem(position);
				Bundle bundle = new Bundle();
				// These keys match what ChatActivity reads; the row's nick is passed under the
				// name nickName.
				bundle.putString("to", item.getString("to"));
				bundle.putString("toNumber", item.getString("toNumber"));
				bundle.putString("nickName", item.getString("nick"));
				startActivity(ChatActivity.class, bundle);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Loading here, not in onCreate, refreshes the list each time the user comes back from a
		// conversation.
		loadMessages();
		// Registered in onResume and unregistered in onPause, so refreshes happen only while this
		// list is visible.
		registerReceiver(receiver, new IntentFilter("com.jalralor.ChatActivity"));
	}

	@Override
	protected void onPause() {
		unregisterReceiver(receiver);
		super.onPause();
	}

	private void loadMessages() {
		// Clearing first makes each load replace the rows instead of adding duplicate
		// conversations.
		adapter.clear();
		adapter.addJsonData(ChatMessageDao.getInstance(this).findUnreadMessageList());
	}

	private class ConversationAdapter extends MapAdapter {
		public ConversationAdapter(Context context, AdapterView<ListAdapter> adapterView) {
			super(context, adapterView);
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_chat_conversation, null);
			}
			JSONObject item = (JSONObject) getItem(position);
			// The portrait is requested by the conversation's member number, and the default
			// employee photo is used until or unless it loads.
			String url = UrlUtils.createGetImageUrl(null, "member", item.getString("toNumber"), "portrait");
			CherryUtils.loadHttpImage(url, (ImageView) convertView.findViewById(R.id.iv_photo), 90000, true,
					mAsyncTasks, R.drawable.employee_photo_default, null);
			((TextView) convertView.findViewById(R.id.tv_nick)).setText(item.getString("nick"));
			((TextView) convertView.findViewById(R.id.tv_message)).setText(
					ChatMessage.formatMessage(item.getString("message"), ChatMessageManage.this));
			((TextView) convertView.findViewById(R.id.tv_time)).setText(
					UtilsDate.getDateTimeStr(new Date(item.getLongValue("time"))));
			// 未读条数
			TextView tvCount = (TextView) convertView.findViewById(R.id.tv_count);
			// Read as a string so that a missing count gives null and hides the badge below.
			String count = item.getString("count");
			tvCount.setText(count);
			// The badge is set on every bind because recycled rows would otherwise keep the
			// previous row's count or visibility.
			tvCount.setVisibility(TextUtils.isEmpty(count) ? View.GONE : View.VISIBLE);
			return convertView;
		}
	}
}
