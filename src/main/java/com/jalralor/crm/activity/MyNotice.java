/*
 * Shows the user's notices as a paged list with pull-to-refresh and load-more, marks each row read
 * or unread, and opens a detail screen when a row is tapped. onCreate, onRefresh and onLoad all
 * lead to loadData, which sends the store id with the page counter and page size. Its callback
 * either replaces the adapter contents (mode 0) or appends to them (mode 1). The page field is
 * shared state: onRefresh resets it to 1, onLoad advances it before the request, and a failed
 * load-more moves it back so the same page is asked for next time.
 */
package com.jalralor.crm.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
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
import com.jalralor.config.Config;
import com.jalralor.utils.CherryUtils;
import com.jalralor.utils.UrlUtils;
import com.jalralor.utils.UtilsDate;
import com.jalralor.view.AutoListView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyNotice extends BaseActivity implements AutoListView.OnRefreshListener, AutoListView.OnLoadListener, AdapterView.OnItemClickListener{

	private AutoListView listView; // 通知栏

	private NoticeListAdapter adapter; // 通知适配器
	/**
	 * 1-based page number sent as the page parameter; it always names the last page requested.
	 */
	private int page = 1; // 当前页
	/**
	 * The same value goes to the list view through setPageSize and to the server as the rows
	 * parameter, so both use one page size.
	 */
	private int rows = 10; // 一页行数

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_notice);
		initViews(); // 初始化控件
		initEvents(); // 初始化事件
		// 加载列表数据，0为刷新，1为加载更多
		loadData(0);
	}

	/**
	 * 初始化控件
	 */
	protected void initViews() {
		listView = (AutoListView) findViewById(R.id.autoListView1);
		listView.setPageSize(rows); // 每页的行数
		adapter = new NoticeListAdapter(this, listView);
	}

	/**
	 * 初始化事件
	 */
	protected void initEvents() {
		listView.setOnLoadListener(this);
		listView.setOnRefreshListener(this);
		listView.setOnItemClickListener(this);
	}

	/**
	 * page is advanced before loadData runs, so the request asks for the next page. If that
	 * request fails, loadData moves it back. For example, after page 1 is shown page becomes 2,
	 * and a failure returns it to 1.
	 */
	@Override
    public void onLoad() { // 加载更多页
		// 当前页数+1
		page++;
		// 加载页面数据，参数1表示加载更多，0表示刷新
		loadData(1);
    }

	@Override
	public void onRefresh() {// 刷新页数
		// Resetting to 1 makes the refresh fetch the first page, which then replaces every row in
		// the adapter.
		page = 1;
		// 加载通知列表，参数0表示刷新
		loadData(0);
	}
	
    /**
     * An id of -1 is not a data row and is ignored. For a real row the cached item gets status 1
     * before the detail screen opens, so the row shows as read at once without reloading the list.
     * The same id is passed on as noticeId.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view , int position, long id) { 
    	// 判断ID是否有效
    	if (id != -1) {
    		// 获取被点击的JSON对象
    		JSONObject item = (JSONObject)adapter.getItemById(id);
    		// 设置已读状态
    		item.put("status", 1);
    		// 刷新适配器
    		adapter.notifyDataSetChanged();
    		// 向下一个界面传递参数
    		Bundle bundle = new Bundle();
    		bundle.putLong("noticeId", id);
    		// 启动下一个Activity
    		this.startActivity(DetailNotice.class, bundle);
    	}
    }
	/**
	 * 加载通知列表
	 * 
	 * @param mode
	 *            0=刷新，1=加载更多
	 */
	private void loadData(final int mode) {
		// The callback captures mode, which decides whether rows are replaced or appended and
		// which completion method the list gets.
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {

			@Override
			protected void onPostExecute(HttpResult result) {
				// The loading dialog is hidden first, so it closes on both success and failure.
				hideLoadingDialog();
				super.onPostExecute(result);
				if (result.getStatusCode() == 200) { // 请求数据成功
					JSONArray arr = JSONArray.parseArray(result.getData());
					if (mode == 0) { // 刷新
						// Clearing before adding keeps a refresh from stacking a second copy of
						// page 1 onto the old rows.
						adapter.clear(); // 清除原有数据
						adapter.addJsonArray(arr); // 添加新数据
						listView.onRefreshComplete(); // 完成刷新
					} else { // 加载更多
						adapter.addJsonArray(arr); // 添加新数据
						listView.onLoadComplete(); // 完成加载
					}
					// The number of rows just received is reported in both modes, after the
					// adapter has been updated.
					listView.setResultSize(arr.size()); // 设置返回结果数量
				} else {
					showShortToast("读取数据失败");
					if (mode == 0) { // 刷新
						listView.onRefreshComplete(); // 完成刷新
					} else { // 加载更多
						// Moves back the page that onLoad advanced, so the next load-more requests
						// the same page again.
						page--;
						listView.onLoadComplete(); // 完成加载
					}
				}
			}
		};
		// 请求URL
		String url = "http://shop-server.example:8616/crmNotice/getMyNoticeInfoList.action";

		JSONObject paramsObj = new JSONObject();
		// storeId is sent only when a store object is configured; otherwise jsonParams is an empty
		// JSON object.
		if (Config.getStoreObj() != null) {
			paramsObj.put("storeId", Config.getStoreObj().get("id"));
		}
		
		// 设置请求参数
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("jsonParams", paramsObj.toJSONString());
		requestParams.put("page", "" + page);
		requestParams.put("rows", "" + rows);
		showLoadingDialog("数据加载中...");
		task.start(new HttpAsyncTask.HttpRequestParam(url, requestParams));
	}

	/**
	 * Map样式适配器
	 */
	private class NoticeListAdapter extends MapAdapter {

		public NoticeListAdapter(Context context,
				AdapterView<ListAdapter> adapterView) {
			super(context, adapterView);
		}

		public NoticeListAdapter(Context context,
				List<Map<String, Object>> data,
				AdapterView<ListAdapter> adapterView) {
			super(context, data, adapterView);
		}

		public NoticeListAdapter(Context context) {
			super(context);
		}

		
		/**
		 * A recycled convertView is reused when one is given, but the child views are looked up
		 * again on every call. Every field is set on each call, so a recycled row shows nothing
		 * left over from its previous item.
		 */
		@SuppressLint("InflateParams") 
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// 获取数据
			JSONObject item = (JSONObject)getItem(position);

			// 加载列表项布局文件
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_my_notice_list, null);
			}
			// 获取控件
			TextView tvContent = (TextView) convertView.findViewById(R.id.content);
			TextView tvName = (TextView) convertView.findViewById(R.id.name);
			TextView tvStoreName = (TextView) convertView.findViewById(R.id.store_name);
			TextView tvTime = (TextView) convertView.findViewById(R.id.time);
			TextView tvRead = (TextView) convertView.findViewById(R.id.read);
			TextView tvUnread = (TextView) convertView.findViewById(R.id.unread);
			ImageView ivPhoto = (ImageView) convertView.findViewById(R.id.photo);
			// 设置文字
			tvContent.setText(item.getString("content"));
			tvName.setText(item.getString("sender"));
			tvStoreName.setText(item.getString("storeName"));
			tvTime.setText(UtilsDate.getDateTimeStr(item.getDate("time")));
			
			// The sender number goes into a portrait URL, and the image loads asynchronously into
			// the row with a default employee picture.
			String senderNumber = item.getString("senderNumber");
			// 获取发送人图片
			String url = UrlUtils.createGetImageUrl(null, "employee", senderNumber,"portrait");
			// 显示发送人图片
			CherryUtils.loadHttpImage(url, ivPhoto, 250000, true,
					MyNotice.this.mAsyncTasks, R.drawable.employee_photo_default, null);
			
 
			// 设置信息状态
			tvRead.setVisibility(View.GONE);
			// Both badges are hidden first and then exactly one is shown. getIntValue returns 0
			// when status is missing, so such a notice shows as unread.
			tvUnread.setVisibility(View.GONE);
			int status = item.getIntValue("status");
			if (status == 0) { //0未读，1已读
				tvUnread.setVisibility(View.VISIBLE);
			} else {
				tvRead.setVisibility(View.VISIBLE);
			}

			return convertView;
		}
	}

}
