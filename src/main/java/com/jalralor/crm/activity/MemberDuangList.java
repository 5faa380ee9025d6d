/*
 * Shows the duang posts in a paged list with pull-to-refresh and load-more. load(0), run at start
 * and on refresh, replaces the rows, and load(1) appends the next page; both share currPage, which
 * moves forward at dispatch and back after a failed append. Tapping a row reads the post id from
 * the row's duang_id view and opens MemberDuangDetail with it as the "duangId" extra. The add menu
 * item opens MemberDuang.
 */
package com.jalralor.crm.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.adapters.MemberDuangAutoListAdapter;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.utils.CherryUtils;
import com.jalralor.view.AutoListView;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("HandlerLeak")
public class MemberDuangList extends BaseActivity implements AutoListView.OnRefreshListener, AutoListView.OnLoadListener, AdapterView.OnItemClickListener {
	
	private AutoListView autoList;
	private MemberDuangAutoListAdapter adapter;
	private List<Map<String,String>> data;
	/**
	 * Next page number to request.
	 */
	private int currPage = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
		initEvents();
	}
	
	@Override
	protected void initViews() {
		setContentView(R.layout.activity_member_duang_list);
		autoList = (AutoListView) findViewById(R.id.auto_list);
		data = new ArrayList<Map<String,String>>();
		// Keys pair with view ids by position; "id" appears twice, so it fills both duang_id and
		// main_image.
		String [] from = {"id", "createEmpId", "nickName", "createTime", "id", "title"
							, "replyerNickName", "replyContent", "replyTime"};
		adapter = new MemberDuangAutoListAdapter(this, data, R.layout.item_duang_list, from, new int[]{R.id.duang_id, R.id.head_portrait, R.id.nick_name
																									, R.id.create_time, R.id.main_image, R.id.title
																									, R.id.duang_list_replyer_nick_name, R.id.duang_list_reply_content, R.id.duang_list_reply_createTime});
		autoList.setAdapter(adapter);
		load(0);
	}
	
	private void load(final int loadFunction) {
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpResult result) {
				// A null body also counts as a failure. A failed refresh only ends the refresh
				// indicator, while a failed append also rolls currPage back so the same page is
				// retried.
				if ((result.getStatusCode() != HttpURLConnection.HTTP_OK) || (result.getData() == null)) {
					if (loadFunction == 0) {
						autoList.onRefreshComplete();
					} else {
						currPage--;
						autoList.onLoadComplete();
					}
					showShortToast("系统异常, 请稍后重试!");
				} else {
					String resultData = result.getData();
					JSONArray ja = JSONArray.parseArray(resultData);
					List<Map<String, String>> resultList = CherryUtils.parse(ja, new String[]{"createTime", "replyTime"}, "duang", null);
					action(loadFunction, resultList);
				}
			}
			
			private void action(int loadFunction, List<Map<String, String>> resultList) {
				switch (loadFunction) {
					// Old rows are cleared only after a successful refresh, so a failed refresh
					// leaves them on screen.
					case 0:
						autoList.onRefreshComplete();
						data.clear();
						data.addAll(resultList);
						break;
					case 1:
						autoList.onLoadComplete();
						data.addAll(resultList);
						break;
				}
				// Both modes pass the page's row count to the list.
				autoList.setResultSize(resultList.size());
				adapter.notifyDataSetChanged();
			}
		};
		Map<String, String> params = new HashMap<String, String>();
		params.put("page", "" + currPage);
		params.put("rows", "15");
		String url = "http://crm.example:8616/crmDuang/getList.action";
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpAsyncTask.HttpRequestParam(url, params));
		// Raised at dispatch; after the first request it is 2.
		currPage++;
	}

	@Override
	protected void initEvents() {
		autoList.setOnLoadListener(this);
		autoList.setOnRefreshListener(this);
		autoList.setOnItemClickListener(this);
	}

	/* (non-Javadoc)
	 * @see com.jalralor.view.AutoListView.OnLoadListener#onLoad()
	 */
	@Override
	public void onLoad() {
		load(1);
	}

	/* (non-Javadoc)
	 * @see com.jalralor.view.AutoListView.OnRefreshListener#onRefresh()
	 */
	@Override
	public void onRefresh() {
		// Resets to page 1 so the refresh asks for page 1 and leaves currPage at 2.
		currPage = 1;
		load(0);
	}

	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The id comes from the duang_id TextView, which the adapter fills from "id"; a row
		// without that view is ignored.
		TextView duangIdView = (TextView) view.findViewById(R.id.duang_id);
		if (duangIdView != null) {
			String duangId = duangIdView.getText().toString();
			Intent intent = new Intent();
			intent.putExtra("duangId", duangId);
			intent.setClass(MemberDuangList.this, MemberDuangDetail.class);
			startActivity(intent);
		}
	}
	
	/*
	 * 加号
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.add_actionbar_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.add) {
			// The add item opens MemberDuang; every item still passes to the superclass handler.
			startActivity(MemberDuang.class);
		}
		return super.onOptionsItemSelected(item);
	}
}
