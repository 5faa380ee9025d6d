/*
 * Lists one member's personal-file entries page by page, 15 at a time, and offers an action-bar
 * button that opens AddPersonalFile. The member JSON comes from the "memberJson" extra and is kept
 * in member. Its id filters every request, and the same JSON is forwarded when adding an entry.
 * Paging is driven by the list callbacks rather than by load: onRefresh resets currPage to 1,
 * onLoad advances it, and only a failed load-more inside load steps it back.
 */
package com.jalralor.crm.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.adapters.PersonalFileAdapter;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.utils.CherryUtils;
import com.jalralor.view.AutoListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PersonalFile extends BaseActivity implements AutoListView.OnLoadListener,AutoListView.OnRefreshListener{
	private AutoListView listView;
	/**
	 * The list shared with the adapter. load changes it in place and then notifies the adapter.
	 */
	private List<Map<String, String>> data;
	private PersonalFileAdapter adapter;
	private JSONObject member;
	private int currPage=1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// There is no setContentView here, because initViews sets the layout and starts the first
		// load before initEvents registers the listeners.
		super.onCreate(savedInstanceState);
		initViews();
		initEvents();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.add_actionbar_menu, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case R.id.add:
			Intent intent=new Intent();
			// The whole member object is passed along so that the add screen knows which member
			// the new entry belongs to.
			intent.putExtra("memberJson", member.toJSONString());
			
			intent.setClass(this, AddPersonalFile.class);
			startActivity(intent);
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void initViews() {
		setContentView(R.layout.activity_personal_file);
		
		Bundle bundle = getIntent().getExtras();
		if(bundle!=null){
			member=JSONObject.parseObject(bundle.getString("memberJson"));
		}

		data=new ArrayList<Map<String,String>>();
		listView=(AutoListView)findViewById(R.id.profile_list);
		// Must match the "rows" value of 15 sent in load.
		listView.setPageSize(15);
		adapter=new PersonalFileAdapter(this,data);
		listView.setAdapter(adapter);
		// The first load uses the initial currPage of 1.
		load(0);
	}
	@Override
	protected void initEvents() {
		listView.setOnRefreshListener(this);
		listView.setOnLoadListener(this);
	}
	
	/** loadFunction: 0 重新加载, 1 加载下一页 */
	private void load(final int loadFunction) {
		HttpAsyncTask task = new HttpAsyncTask(){
			@Override
			protected void onPostExecute(HttpResult result) {
				super.onPostExecute(result);
				if (result.getStatusCode() != 200) {
					showShortToast("系统异常, 请稍后重试!");
					if (loadFunction == 0) {
						listView.onRefreshComplete();
					} else {
						listView.onLoadComplete();
						currPage--;
					}
				} else {
					action(result.getData());
				}
			}
			private void action(String resultData){
				// The response is an object whose "rows" array is converted into string maps, with
				// "createTime" passed to CherryUtils.parse together with a minute-precision
				// pattern.
				JSONArray ja=JSONObject.parseObject(resultData).getJSONArray("rows");
				List<Map<String, String>> list=CherryUtils.parse(ja,new String[]{"createTime"},null,"yyyy-MM-dd HH:mm");
				switch(loadFunction){
				case 0:
					listView.onRefreshComplete();
					data.clear();
					data.addAll(list);
					break;
				case 1:
					listView.onLoadComplete();
					data.addAll(list);
					break;
				}
				listView.setResultSize(list.size());
				adapter.notifyDataSetChanged();
			}
		};
		
		JSONObject obj=new JSONObject();
		// Every page is restricted to the member's "id".
		obj.put("memberId", member.getLong("id"));

		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("params", obj.toJSONString());
		requestParams.put("page", currPage+"");
		requestParams.put("rows", "15");
		String url="http://shop.example:8616/crmPersonalFile/getList.action";

		// The thread-pool executor lets this request run alongside other AsyncTasks instead of
		// queuing behind them on the serial default executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpAsyncTask.HttpRequestParam(url, requestParams));
	}
	
	@Override
	public void onRefresh() {
		// A refresh always restarts from page 1, and the response then replaces all rows.
		currPage=1;
		load(0);
	}
	@Override
	public void onLoad() {
		// The page is advanced before the request. A failure inside load undoes this.
		currPage++;
		load(1);
	}
}
