/*
 * Shows a paged list of stores that can be filtered by area and by a search text, and reloads it
 * when the user refreshes, scrolls or changes a filter. The filters live in paramsObj, which the
 * area dialog and the submit button both change before calling loadData(0). loadData also takes
 * the list's pull-to-refresh (mode 0) and load-more (mode 1) callbacks. loadData moves the page
 * counter, sends page, rows and the filters as JSON, and then replaces or appends the adapter rows
 * when the result comes back. No request is made until the user acts.
 */
package com.jalralor.crm.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.adapters.MapAdapter;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.dialog.SelectAreaDialog;
import com.jalralor.utils.CherryUtils;
import com.jalralor.utils.UrlUtils;
import com.jalralor.view.AutoListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StoreQueryManager extends BaseActivity
		implements AutoListView.OnRefreshListener, AutoListView.OnLoadListener, View.OnClickListener {

	/**
	 * One-based page counter. It is moved before the request is sent and undone if a load-more
	 * fails, so a retry asks for the same page again.
	 */
	private int page = 1;
	/**
	 * Page size, used both as the list's page size and as the rows parameter of every request.
	 */
	private int rows = 10;
	private MyStoreQueryAdapter adapter;
	private AutoListView listView;
	private TextView tvAreaInfo;
	private TextView etQueryString;
	private Button btnSubmitId;
	/**
	 * Filter state shared by the click handlers and loadData. It is serialized on every request,
	 * so a change only takes effect on the next load.
	 */
	private JSONObject paramsObj = new JSONObject();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_query_manager);
		initViews();
		initEvents();
		// The list is told that zero results came back and that loading is done, so it starts
		// empty rather than waiting on a load that was never sent.
		listView.setResultSize(0);
		listView.onLoadComplete();
	}

	@Override
	protected void initViews() {
		listView = (AutoListView) findViewById(R.id.storeShowListId);
		listView.setPageSize(rows);
		tvAreaInfo = (TextView) findViewById(R.id.tvarea_infoId);
		etQueryString = (TextView) findViewById(R.id.et_query_string);
		btnSubmitId = (Button) findViewById(R.id.btnSubmitId);
		// The adapter starts with an empty list and is filled only by loadData.
		adapter = new MyStoreQueryAdapter(this, new ArrayList<Map<String, Object>>(), listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int pos, long id) {
				logWarn("id:" + id);
				// A row whose id is -1 opens nothing. Any other id is passed to DetailStore as
				// storeId.
				if (id != -1l) {
					Bundle bundle = new Bundle();
					bundle.putLong("storeId", id);
					startActivity(DetailStore.class, bundle);
				}
			}
		});

	}

	// mode 0 reloads from the first page, mode 1 loads the next page
	private void loadData(final int mode) {
		// Only mode 0 and mode 1 are accepted. Any other value returns before a task is created.
		if (mode == 0) {
			page = 1;
		} else if (mode == 1) {
			++page;
		} else {
			return;
		}

		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpResult result) {
				super.onPostExecute(result);
				// onPostExecute runs on the UI thread. In mode 0 the old rows are cleared only
				// here, after a 200 response, so a failed refresh keeps what was shown.
				if (result.getStatusCode() == 200) {
					JSONArray arr = JSONArray
							.parseArray(result.getData());
					if (mode == 1) {
						listView.onLoadComplete();
					} else {
						adapter.clear();
						listView.onRefreshComplete();
					}
					adapter.addJsonArray(arr);
					// Reports how many rows this page returned, for example 10 or 4 with a page
					// size of 10.
					listView.setResultSize(arr.size());
				} else {
					if (mode == 1) {
						// A failed load-more rolls the counter back. For example, if page 3 fails,
						// page returns to 2 and the next onLoad asks for 3 again.
						--page;
						listView.onLoadComplete();
					} else {
						listView.onRefreshComplete();
					}
				}
			}
		};
		String url = "http://crm.example:8616/myShopManager/getStoreListByParams.action";
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("page", page + "");
		requestParams.put("rows", rows + "");
		// All filters are sent as one JSON string. Keys that were removed are simply absent.
		requestParams.put("jsonParams",paramsObj.toJSONString());
		// Runs on the thread pool executor, so this request does not wait behind other queued
		// async tasks.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpAsyncTask.HttpRequestParam(url, requestParams));
	}

	@Override
	protected void initEvents() {
		listView.setOnLoadListener(this);
		listView.setOnRefreshListener(this);
		tvAreaInfo.setOnClickListener(this);
		btnSubmitId.setOnClickListener(this);
	}

	@Override
	public void onLoad() {
		loadData(1);
	}

	@Override
	public void onRefresh() {
		loadData(0);
	}

	@Override
	public void onClick(View v) {
		if (v == tvAreaInfo) {
			SelectAreaDialog areaDialog = new SelectAreaDialog(this, null, null, null,
					new SelectAreaDialog.OnSelectListener() {

						@Override
						public void onSelect(Long selectProvinceId, String selectProvinceName, Long selectCityId,
								String selectCityName, Long selectAreaId, String selectAreaName) {
							// The three selected ids replace any earlier area filter. The list
							// then reloads from page 1 before the label is updated.
							paramsObj.put("provinceId", selectProvinceId);
							paramsObj.put("cityId", selectCityId);
							paramsObj.put("areaId", selectAreaId);
							loadData(0);
							tvAreaInfo.setText(selectProvinceName + " " + selectCityName + " " + selectAreaName);
						}
					});
			areaDialog.show();
		}else if(v==btnSubmitId){
			// A blank field removes queryString, so an earlier search term is not sent again.
			if(!TextUtils.isEmpty(etQueryString.getText())){
				paramsObj.put("queryString", etQueryString.getText().toString());
			}else{
				paramsObj.remove("queryString");
			}

			loadData(0);
		}
	}

	private class ViewHolder {
		public TextView tvStoreNumber;
		public TextView tvStoreName;
		public ImageView storeImage;
		public TextView tvPost;
	}

	private class MyStoreQueryAdapter extends MapAdapter {

		public MyStoreQueryAdapter(Context context, List<Map<String, Object>> data, ListView listView) {
			super(context, data, listView);
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holer = null;
			// A row is inflated only when no recycled view is offered. Its holder is kept in the
			// view's tag so later calls skip the lookups.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_storequery_list, null);
				holer = new ViewHolder();
				holer.tvStoreNumber = (TextView) convertView.findViewById(R.id.number);
				holer.tvStoreName = (TextView) convertView.findViewById(R.id.name);
				holer.storeImage = (ImageView) convertView.findViewById(R.id.logo);
				holer.tvPost = (TextView) convertView.findViewById(R.id.post);
				convertView.setTag(holer);
			} else {
				holer = (ViewHolder) convertView.getTag();
			}
			JSONObject item = (JSONObject) getItem(position);
			// The logo URL is built from the store's id, and the small default image is shown
			// while it loads or if it fails.
			String url = UrlUtils.createGetImageUrl(null, "shop", item.getLong("id"), "logo");
			CherryUtils.loadHttpImage(url, holer.storeImage, Integer.MAX_VALUE, true, mAsyncTasks,
					R.drawable.default_image_small, null);
			holer.tvStoreName.setText(item.getString("name"));
			// A missing number is shown as the label prefix followed by an empty string, not as
			// "null".
			holer.tvStoreNumber.setText("编号：" + (item.getString("number")==null?"":item.getString("number")));
			String post=item.getString("post");
			// The post text is cleared when it is empty, because a recycled row would otherwise
			// keep the previous store's post.
			if(!TextUtils.isEmpty(post)){
				holer.tvPost.setText("店内职务: " + post);
			}else{
				holer.tvPost.setText("");
			}
			return convertView;
		}

	}
}
