/*
 * Shows job applications in a paged list with pull-to-refresh and load-more, optionally limited to
 * a store id passed in the launching intent. Two drop-down menus edit one shared JSON filter,
 * covering direction (myId or memberId) and status, and each menu choice reloads from page one.
 * loadData posts the page number, the page size and the serialized filter, then replaces or
 * appends the adapter rows. Tapping a row opens the detail screen, and any status it returns is
 * written into the cached row without refetching.
 */
package com.jalralor.crm.activity;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.adapters.MapAdapter;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.config.Config;
import com.jalralor.utils.CherryUtils;
import com.jalralor.utils.DataConvert;
import com.jalralor.utils.UrlUtils;
import com.jalralor.utils.UtilsDate;
import com.jalralor.view.AutoListView;
import com.jalralor.view.CircularImage;
import com.jalralor.view.PopMenu;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("InflateParams")
public class ApplyForJobLists extends BaseActivity implements  AutoListView.OnRefreshListener,AutoListView.OnLoadListener,View.OnClickListener {
	
	/**
	 * Matches the detail screen's reply in onActivityResult.
	 */
	private static final int RC_VIEW_APPLY_FOR_JOB_DETAIL = 1;

	private class ViewHolder{
		public TextView tvStoreName;
		public TextView tvstoreNumber;
		public TextView tvMemberName;
		public TextView tvTime;
		public TextView tvStatus;
		public TextView tvMemberMobile;
		public TextView tvRemark;
		public CircularImage ivPhoto;
	}
	
	/**
	 * Both arrays are indexed by a row's numeric status. The status menu sends position minus one,
	 * so its entries after the first map to indices 0 to 2 here.
	 */
	private static final String[] statusTexts = new String[]{"审核中", "已通过", "已拒绝","未知"};
	private static final int[] statusColor = new int[]{0xffff9900,0xff00cc00,0xffcc0000,0xeeaaaaaa};
	
	private class MyApplyForJobListAdapter extends MapAdapter{

		public MyApplyForJobListAdapter(Context context, ListView listView) {
			super(context, listView);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled row already carries its ViewHolder as its tag, so the view lookups run
			// only once per inflated row.
			if(convertView == null){
				convertView = inflater.inflate(R.layout.item_apply_for_job_lists,null);
				
				holder = new ViewHolder();
				holder.tvStoreName = (TextView)convertView.findViewById(R.id.store_name);
				holder.tvstoreNumber = (TextView)convertView.findViewById(R.id.store_number);
				holder.tvMemberName = (TextView)convertView.findViewById(R.id.member_name);
				holder.tvTime = (TextView)convertView.findViewById(R.id.time);
				holder.tvStatus = (TextView)convertView.findViewById(R.id.status);
				holder.tvMemberMobile = (TextView)convertView.findViewById(R.id.member_mobile);
				holder.tvRemark = (TextView)convertView.findViewById(R.id.remark);
				holder.ivPhoto =  (CircularImage)convertView.findViewById(R.id.photo);
				
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			JSONObject item = (JSONObject)getItem(position);
			// The portrait URL comes from the row's memberId. The load is registered in the
			// activity's mAsyncTasks and shows the default photo drawable until an image arrives.
			String url = UrlUtils.createGetImageUrl(null, "member", item.getLong("memberId"), "portrait");
			CherryUtils.loadHttpImage(url, holder.ivPhoto, Integer.MAX_VALUE, true,mAsyncTasks,R.drawable.employee_photo_default,null);

			holder.tvStoreName.setText(item.getString("storeName"));
			holder.tvstoreNumber.setText(item.getString("storeNumber"));
			Date createTimeDt = item.getDate("createTime");
			holder.tvTime.setText(UtilsDate.getDateTimeStr(createTimeDt));
			holder.tvMemberName.setText(item.getString("memberName"));
			holder.tvMemberMobile.setText(item.getString("memberMobile"));
			// The status string is converted to an integer and used directly as the index into
			// statusTexts and statusColor.
			Integer status = DataConvert.toInteger(item.getString("status"));
			holder.tvStatus.setText(statusTexts[status]);
			holder.tvStatus.setTextColor(statusColor[status]);

			holder.tvRemark.setText(item.getString("remark"));
			
			return convertView;
		}
	}
	
	private Long storeId;
	
	private AutoListView listView;
	private MyApplyForJobListAdapter adapter;
	/**
	 * page is 1-based. rows is both the page size sent to the server and the size given to the
	 * list view.
	 */
	private int page = 1;
	private int rows = 10;
	
	private Button btnWhat;
	private Button btnStatus;
	private PopMenu pmWhat;
	private PopMenu pmStatus;
	
	/**
	 * Reused across requests, with page, rows and jsonParams overwritten on every loadData call.
	 */
	private Map<String,String> requestParams = new HashMap<String,String>();
	
	/**
	 * Filter shared by the menus, the row-click handler and loadData. It holds storeId, then
	 * either myId or memberId, and optionally status.
	 */
	private JSONObject paramsObj = new JSONObject();
	
	/**
	 * Id of the last tapped row, so the status returned by the detail screen can be applied to
	 * that row.
	 */
	private Long selectItemId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apply_for_job_lists);
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			// The storeId is added to the filter once and is never removed afterwards.
			storeId = DataConvert.toLong(bundle.get("storeId"));
			if(storeId != null){
				paramsObj.put("storeId", storeId);
			}
		}
		
		initViews();
		initEvents();
		// Clicking a menu entry in code sets the filter and also triggers the first load. With a
		// store id or at least one configured store, position 0 (myId) is chosen; otherwise
		// position 1 (memberId) is chosen and the toggle is hidden.
		if(storeId!=null){
			btnWhat.setVisibility(View.GONE);
			pmWhat.click(0);
		}else if(Config.getStoreCount()>0){
			pmWhat.click(0);
		}else{
			pmWhat.click(1);
			btnWhat.setVisibility(View.GONE);
		}
	}

	@Override
	protected void initViews() {
		listView = (AutoListView)findViewById(R.id.applyForJobListId);
		listView.setPageSize(rows);
		
		adapter = new MyApplyForJobListAdapter(this,listView);
		
		btnWhat = (Button)findViewById(R.id.what);
		btnStatus = (Button)findViewById(R.id.status);
		pmWhat = new PopMenu(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT){

			@Override
			protected void onMenuClick(int position, String text,
					Map<String, Object> item) {
				// myId and memberId are mutually exclusive, so the other key is removed before one
				// is put.
				if(position == 0){
					paramsObj.remove("memberId");
					paramsObj.put("myId", Config.getMemberObj().get("id"));
				}else{
					paramsObj.remove("myId");
					paramsObj.put("memberId", Config.getMemberObj().get("id"));
				}
				loadData(0);
				btnWhat.setText(text);
			}
		};
		pmWhat.addItems(new String[]{"我收到的","我发出的"});
		pmStatus = new PopMenu(this,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT){

			@Override
			protected void onMenuClick(int position, String text,
					Map<String, Object> item) {
				if(position == 0){
					paramsObj.remove("status");
				}else{
					// For example, the third entry (position 2) sends status 1.
					paramsObj.put("status", position-1);
				}
				loadData(0);
				btnStatus.setText(text);
			}
		};
		pmStatus.addItems(new String[]{"全部","审核中","已通过","已拒绝"});
	}

	@Override
	protected void initEvents() {
		listView.setOnLoadListener(this);
		listView.setOnRefreshListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Rows whose id is -1 do not open the detail screen.
				if(id!=-1L){
					selectItemId = id;
					ComponentName comp = new ComponentName(ApplyForJobLists.this, ApplyForJobDetail.class);
					Intent intent = new Intent();
					intent.setComponent(comp);
					intent.putExtra("id", id);
					// The mode extra is set only while the filter uses myId; otherwise no mode is
					// passed.
					if(paramsObj.containsKey("myId")){
						intent.putExtra("mode", 0);
					}
					
					startActivityForResult(intent,RC_VIEW_APPLY_FOR_JOB_DETAIL);
				}
			}
		});
		
		btnWhat.setOnClickListener(this);
		btnStatus.setOnClickListener(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == RESULT_OK){
			if(requestCode == RC_VIEW_APPLY_FOR_JOB_DETAIL){
				// A result without a status extra defaults to -1, which leaves the list unchanged.
				Integer status = data.getIntExtra("status", -1);
				if(status!=-1){
					((JSONObject)adapter.getItemById(selectItemId)).put("status", status);
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// datatype 1 loads the next page, 0 reloads from the first page
	private void loadData(final int datatype){
		// The page is changed before the request is built. For example, a load-more from page 3
		// requests page 4.
		if(datatype == 1){
			page++;
		}else if(datatype == 0){
			page = 1;
		}else{
			return;
		}
		HttpAsyncTask task = new HttpAsyncTask(this.mAsyncTasks){
			@Override
			protected void onPostExecute(HttpResult result) {
				super.onPostExecute(result);
				if(result.getStatusCode() == 200){
					String str = result.getData();
					JSONArray arr = JSON.parseArray(str);
					// A refresh clears the old rows only after a successful response, so a failed
					// refresh keeps the current list.
					if(datatype == 1){
						listView.onLoadComplete();
					}else{
						adapter.clear();
						listView.onRefreshComplete();
					}
					adapter.addJsonArray(arr);
					// Tells the list view how many rows this page returned.
					listView.setResultSize(arr.size());
				}else{
					if(datatype == 1){
						// Rolls back the increment so the next load-more asks for the same page
						// again, for example 4 back to 3.
						page--;
						listView.onLoadComplete();
					}else{
						listView.onRefreshComplete();
					}
				}
			}
		};
		String url = "http://crm.example:8616/myShopManager/getApplyForJobList.action";
		requestParams.put("page", ""+page);
		requestParams.put("rows", ""+rows);
		requestParams.put("jsonParams",paramsObj.toJSONString());
		// Runs on the shared thread pool, so it can run alongside the image loads.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpAsyncTask.HttpRequestParam(url,requestParams));
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh restarts at page one with the current filter.
		loadData(0);
	}

	@Override
	public void onLoad() {
		// Scrolling to the end fetches the next page.
		loadData(1);
	}

	@Override
	public void onClick(View v) {
		// Both filter buttons share this listener, and each one opens its own menu below itself.
		if(v == btnWhat){
			pmWhat.showAsDropDown(v);
		}else if(v == btnStatus){
			pmStatus.showAsDropDown(v);
		}
	}
}
