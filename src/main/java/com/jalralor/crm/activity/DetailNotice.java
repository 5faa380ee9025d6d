/*
 * Shows one store notice and, for the member who created it, who has read it. onCreate takes
 * noticeId from the extras and binds views, then loadData fetches the notice and stores it in the
 * shared noticeObj field. showNoticeInfo reads that field to fill the header and sends a
 * mark-as-read request when the notice is unread. When createEmpId matches the logged-in member's
 * id from Config, it reveals the receiver section and calls loadNoticeReceivers. That method
 * appends one row per receiver to a plain LinearLayout, using NoticeReceiverAdapter only to build
 * the row views.
 */
package com.jalralor.crm.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.adapters.MapAdapter;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.config.Config;
import com.jalralor.utils.DataConvert;
import com.jalralor.utils.UtilsDate;

import java.util.HashMap;
import java.util.Map;

public class DetailNotice extends BaseActivity {
	/**
	 * Id of the notice, converted by DataConvert.toLong from whatever type the extra holds. Every
	 * request sends it back as a string through DataConvert.toString.
	 */
	private Long	noticeId;
	
	private TextView	tvStoreName;
	private TextView	tvSender;
	private TextView	tvTime;
	private TextView	tvContent;
	private LinearLayout	lvReceiver;
	
	private JSONObject noticeObj;
	private NoticeReceiverAdapter	adapter;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail_notice);

		Bundle bundle = getIntent().getExtras();
		if(bundle != null) {
			noticeId = DataConvert.toLong(bundle.get("noticeId"));
		}
		// With no bundle, noticeId stays null and the screen is asked to finish.
		if(noticeId == null) {
			defaultFinish();
		}

		initViews();
		initEvents();
		loadData();
	}

	@Override
	protected void initViews() {
		tvStoreName = (TextView) findViewById(R.id.store_name);
		tvSender = (TextView) findViewById(R.id.sender);
		tvTime = (TextView) findViewById(R.id.time);
		tvContent = (TextView) findViewById(R.id.content);
		lvReceiver = (LinearLayout) findViewById(R.id.lv_receiver_list);
		
		// The adapter gets no AdapterView. It holds the receiver JSON objects and builds row views
		// that are added to lvReceiver by hand.
		adapter = new NoticeReceiverAdapter(this, null);
	}

	@Override
	protected void initEvents() {

	}
	
	private void loadData() {
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks){
			@Override
			protected void onPostExecute(HttpResult result) {
				// The dialog shown before start is hidden before the status check, so it also
				// closes when the request fails.
				hideLoadingDialog();
				super.onPostExecute(result);
				if(result.getStatusCode() == 200){
					String jsonStr = result.getData();
					noticeObj = JSONObject.parseObject(jsonStr);
					showNoticeInfo();
				}else{
					showShortToast("读取数据失败");
				}
			}
		};
		String url = "http://shop-server.example:8616/crmNotice/getNoticeDetailInfo.action";
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("noticeId", DataConvert.toString(noticeId));

		showLoadingDialog("数据读取中...");
		task.start(new HttpAsyncTask.HttpRequestParam(url, requestParams));
	}
	
	private void loadNoticeReceivers() {
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpResult result) {
				// The same loading dialog is shown again for the receivers request, and this
				// callback hides it whatever the status.
				hideLoadingDialog();
				super.onPostExecute(result);
				if (result.getStatusCode() == 200) {
					JSONArray arr = JSONArray.parseArray(result.getData());
					adapter.addJsonArray(arr);
					// Rows are built for the adapter's whole contents after the new array is
					// added. Each row is passed a null convertView, so it gets a freshly inflated
					// view.
					for(int i=0; i<adapter.getCount(); i++) {
						lvReceiver.addView(adapter.getView(i, null, null));
					}
				}
			}
		};
		String url = "http://shop-server.example:8616/crmNotice/getNoticeReceiverInfoList.action";
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("noticeId", DataConvert.toString(noticeId));

		showLoadingDialog("数据读取中...");
		task.start(new HttpAsyncTask.HttpRequestParam(url, requestParams));
	}
	
	private void showNoticeInfo() {
		tvStoreName.setText(noticeObj.getString("storeName"));
		
		String post = noticeObj.getString("post");
		// The post is appended in parentheses only when present. Sender A with post B gives "A
		// (B)", and with no post the text is just "A".
		tvSender.setText(noticeObj.getString("sender") + (post!=null ? "  (" + post + ")" : ""));
		tvTime.setText(UtilsDate.getDateTimeStr(noticeObj.getDate("time")));
		tvContent.setText(noticeObj.getString("content"));
		
		boolean isRead = noticeObj.getBoolean("isRead");
		// An unread notice triggers a read request whose result is ignored. The notice already on
		// screen is not reloaded.
		if(!isRead) {
			HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks){
				@Override
				protected void onPostExecute(HttpResult result) {
					super.onPostExecute(result);
				}
			};
			String url = "http://shop-server.example:8616/crmNotice/read.action";
			Map<String, String> requestParams = new HashMap<String, String>();
			requestParams.put("noticeId", DataConvert.toString(noticeId));
			task.start(new HttpAsyncTask.HttpRequestParam(url, requestParams));
		}
		
		Long createMemberId = noticeObj.getLong("createEmpId");
		// Only the notice's creator sees the receiver list. Long.equals compares the two boxed ids
		// by value.
		if(createMemberId.equals(Config.getMemberObj().getLong("id"))) {
			lvReceiver.setVisibility(View.VISIBLE);
			loadNoticeReceivers();
		}
	}
	
	@SuppressLint("InflateParams")
	private class NoticeReceiverAdapter extends MapAdapter{
		public NoticeReceiverAdapter(Context context, AdapterView<ListAdapter> adapterView) {
			super(context, adapterView);
		}
		
		/**
		 * Both badges are hidden first, then status 0 shows "unread" and any other status shows
		 * "read". Hiding first keeps exactly one badge visible even when a convertView is reused.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.item_store_notice_receiver_list, null);
			}
			final TextView tvName = (TextView) convertView.findViewById(R.id.name);
			TextView tvRead = (TextView) convertView.findViewById(R.id.read);
			TextView tvUnread = (TextView) convertView.findViewById(R.id.unread);
			
			JSONObject item = (JSONObject) getItem(position);
			tvName.setText(item.getString("receiverName"));
			tvRead.setVisibility(View.GONE);
			tvUnread.setVisibility(View.GONE);
			int status = item.getIntValue("status");
			if(status== 0) {
				tvUnread.setVisibility(View.VISIBLE);
			} else {
				tvRead.setVisibility(View.VISIBLE);
			}
			return convertView;
		}
	}
}
