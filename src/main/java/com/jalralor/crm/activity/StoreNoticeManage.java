/*
 * Lists store notices page by page in a list that supports pull-to-refresh and loading more at the
 * bottom. page and rows are the shared paging state. Refresh and a successful send reset page to 1
 * and replace the rows, while load-more advances page and appends. Every fetch goes through
 * loadData, whose mode chooses between clearing and appending and decides which completion call
 * the list receives. Tapping a row opens its detail by id, and the add item opens the send screen,
 * whose RESULT_OK triggers a reload.
 */
package com.jalralor.crm.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.adapters.MapAdapter;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.utils.CherryUtils;
import com.jalralor.utils.UrlUtils;
import com.jalralor.utils.UtilsDate;
import com.jalralor.view.AutoListView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own refresh, load-more and item-click listener, all registered in initEvents.
 */
public class StoreNoticeManage extends BaseActivity implements AutoListView.OnRefreshListener,
		AutoListView.OnLoadListener, AdapterView.OnItemClickListener {
	private AutoListView listView;
	private NoticeListAdapter adapter;

	// 页号
	private int page = 1;
	// 页大小
	private int rows = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_notice_manage);
		initViews();
		initEvents();
		// 首次加载数据
		loadData(0);
	}

	@Override
	protected void initViews() {
		listView = (AutoListView) findViewById(R.id.autoListView1);

		// The list is given the same page size that is sent as rows in every request.
		listView.setPageSize(rows);

		// Created once, then cleared and refilled by every refresh.
		adapter = new NoticeListAdapter(this, listView);
	}

	@Override
	protected void initEvents() {
		listView.setOnLoadListener(this);
		listView.setOnRefreshListener(this);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onLoad() {
		// page is advanced before the request, and loadData rolls it back if the request fails.
		page++;
		loadData(1);
	}

	@Override
	public void onRefresh() {
		// Refresh always restarts from page 1 and replaces all rows.
		page = 1;
		loadData(0);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A row whose id is -1 opens nothing.
		if (id != -1) {
			Bundle bundle = new Bundle();
			// The row id goes to the detail screen as noticeId.
			bundle.putLong("noticeId", id);
			startActivity(DetailNotice.class, bundle);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.add_actionbar_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.add:
			// Request code 1 matches the check in onActivityResult.
			startActivityForResult(SendStoreNotice.class, 1, null);
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// 消息发送成功。
		if (resultCode == Activity.RESULT_OK){
			if (requestCode == 1){
				// After a notice is sent, the list reloads from the first page so the new notice
				// can appear.
				page = 1;
				loadData(0);
			}
		}
	};

	/**
	 * 读取数据。
	 * 
	 * @param mode
	 *            0:刷新模式。 1：加载更多模式。
	 */
	private void loadData(final int mode) {
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {

			@Override
			protected void onPostExecute(HttpAsyncTask.HttpResult result) {
				// The dialog is hidden whatever the outcome.
				hideLoadingDialog();
				super.onPostExecute(result);
				if (result.getStatusCode() == 200) {
					JSONArray arr = JSONArray.parseArray(result.getData());
					if (mode == 0) {
						// Refresh mode clears the adapter before adding, so only the first page's
						// rows remain.
						adapter.clear();
						adapter.addJsonArray(arr);
						listView.onRefreshComplete();
					} else {
						adapter.addJsonArray(arr);
						listView.onLoadComplete();
					}
					// The count of returned rows goes to the list alongside the page size set in
					// initViews. For example, 4 rows against a size of 10.
					listView.setResultSize(arr.size());
				} else {
					showShortToast("读取数据失败");
					if (mode == 0) {
						listView.onRefreshComplete();
					} else {
						// Undoes onLoad's increment. If fetching page 3 fails, page returns to 2,
						// so the next load-more asks for page 3 again.
						page--;
						listView.onLoadComplete();
					}
				}
			};
		};

		String url = "http://shop-server.example:8616/crmNotice/getStoreNoticeInfoList.action";
		JSONObject paramsObj = new JSONObject();
		Map<String, String> requestParams = new HashMap<String, String>();
		// An empty JSON object is sent, so no filter fields are set. Paging travels as separate
		// page and rows strings.
		requestParams.put("jsonParams", paramsObj.toJSONString());
		requestParams.put("page", "" + page);
		requestParams.put("rows", "" + rows);
		showLoadingDialog("数据加载中...");
		task.start(new HttpAsyncTask.HttpRequestParam(url, requestParams));
	}

	/**
	 * 通知Adapter
	 * 
	 * 
	 */
	private class NoticeListAdapter extends MapAdapter {
		public NoticeListAdapter(Context context,
				AdapterView<ListAdapter> listView) {
			super(context, listView);
		}

		public NoticeListAdapter(Context context) {
			super(context);
		}

		public NoticeListAdapter(Context context,
				List<Map<String, Object>> items,
				AdapterView<ListAdapter> listView) {
			super(context, items, listView);
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each item is cast to a fastjson JSONObject.
			JSONObject item = (JSONObject) getItem(position);
			// Recycled rows are reused, and new rows are inflated without a parent.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_store_notice_list,
						null);
			}

			TextView tvContent = (TextView) convertView
					.findViewById(R.id.content);
			TextView tvName = (TextView) convertView.findViewById(R.id.name);
			TextView tvStoreName = (TextView) convertView
					.findViewById(R.id.store_name);
			TextView tvTime = (TextView) convertView.findViewById(R.id.time);
			ImageView ivPhoto = (ImageView) convertView
					.findViewById(R.id.photo);

			tvContent.setText(item.getString("content"));
			tvName.setText(item.getString("sender"));
			tvStoreName.setText(item.getString("storeName"));
			// time is read as a date and formatted by UtilsDate.
			tvTime.setText(UtilsDate.getDateTimeStr(item.getDate("time")));

			String senderNumber = item.getString("senderNumber");
			// The portrait is fetched by the sender's number under the "employee" type. The limit
			// is passed as 500 × 500 = 250000.
			String url = UrlUtils.createGetImageUrl(null, "employee",
					senderNumber, "portrait");
			CherryUtils.loadHttpImage(url, ivPhoto, 500 * 500, true,
					mAsyncTasks, R.drawable.employee_photo_default, null);

			return convertView;
		}
	}

}
