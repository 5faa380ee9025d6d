/*
 * Shows a paged list of store activities fetched as JSON over HTTP, in one of two modes read from
 * the "mode" intent extra. View mode filters by the current member and manage mode by the current
 * store number. onCreate reads the mode, then initViews builds the list and adapter and starts the
 * first refresh, and initEvents wires pull-down to reload page 1 and pull-up to fetch the next
 * page. Tapping a row opens a detail screen whose result code patches or removes that row in
 * place, while the publish screen's OK result triggers a full reload.
 */
package com.jalralor.crm.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.adapters.MapAdapter;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.cache.FunctionCache;
import com.jalralor.config.Config;
import com.jalralor.pulltorefresh.PullToRefreshBase;
import com.jalralor.pulltorefresh.PullToRefreshListView;
import com.jalralor.utils.CherryUtils;
import com.jalralor.utils.DataConvert;
import com.jalralor.utils.UrlUtils;
import com.jalralor.utils.UtilsDate;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class StoreActivity extends BaseActivity {

	private PullToRefreshListView pullToRefreshListView;
	
	private ListView listView;
	
	private StoreActivityAdapter adapter;
	
	/**
	 * Page number sent to the server, starting at 1; load resets it to 1 on REFRESH, increments it
	 * before a LOAD request and decrements it again if that request fails.
	 */
	private int page = 1;
	
	/**
	 * Page size sent as "rows"; a response of exactly this many items is taken to mean more pages
	 * may exist.
	 */
	private int rows = 10;
	
	/** 刷新状态 */
	public static final int REFRESH = 1;

	/** 加载状态 */
	public static final int LOAD = 2;
	
	/** 查看数据的状态 */
	public static final int MODE_VIEW = 1;
	
	/** 管理数据的状态 */
	public static final int MODE_MANAGE = 2;
	
	/** 当前模式 */
	private int mode = MODE_VIEW;
	
	/** 查看详情界面的请求码 */
    private static final int RC_VIEW_STOREACTIVITY_DETAIL = 10;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_activity);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Without extras, or without a "mode" key, the screen stays in MODE_VIEW.
			mode = extras.getInt("mode", MODE_VIEW);
		}
		initViews();
		initEvents();
		
	}
	
	@Override
	protected void initViews() {
		pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pullToRefreshListView1);
		pullToRefreshListView.setScrollLoadEnabled(true);
		listView = pullToRefreshListView.getRefreshableView();
		// Divider height is 5 scaled by mDensity, so a density of 2 gives 10 px.
		listView.setDividerHeight((int) (5 * mDensity));
		adapter = new StoreActivityAdapter(this,listView);
		// The first fetch starts here, so the list, pull-to-refresh view and adapter must already
		// be assigned when its callback runs.
		load(REFRESH);
	}
	
	@Override
	protected void initEvents() {
		pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				StoreActivity.this.load(REFRESH);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				StoreActivity.this.load(LOAD);
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// Rows whose id is -1 do not open the detail screen; any other id is passed on as
            	// "storeActivityId".
            	if (id != -1) {
					Bundle extras = new Bundle();
					extras.putLong("storeActivityId", id);
					StoreActivity.this.startActivityForResult(StoreActivityDetail.class, RC_VIEW_STOREACTIVITY_DETAIL, extras);
				}
            }
        });
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.add_actionbar_menu, menu);
		MenuItem addMenu = menu.findItem(R.id.add);
		if (addMenu != null) {
			// The add button is removed unless FunctionCache reports the "ADD_STORE_ACTIVITY"
			// function.
			if (FunctionCache.has("ADD_STORE_ACTIVITY") == false) {
				menu.removeItem(addMenu.getItemId());
			}
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.add:
			// Request code 1 is the value onActivityResult checks to reload the list after
			// publishing.
			StoreActivity.this.startActivityForResult(StoreActivityPublish.class,
					1,
					null);
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				load(REFRESH);
			}
		} else if (requestCode == RC_VIEW_STOREACTIVITY_DETAIL) {
			// A result code of 0 leaves the list untouched; other codes look up the row by the id
			// the detail screen returns as a string extra.
			if (resultCode != 0) {
				Long id = DataConvert.toLong(data.getStringExtra("storeActivityId"));
				JSONObject obj = (JSONObject) adapter.getItemById(id);
				if (obj != null) {
					// Codes 1 and 2 overwrite "status" on the adapter's own JSONObject, so the
					// redraw shows or hides the canceled label; code 3 drops the row.
					if (resultCode == 1) {
						obj.put("status", "NORMAL");
						adapter.notifyDataSetChanged();
					} else if (resultCode == 2) {
						obj.put("status", "CANCELED");
						adapter.notifyDataSetChanged();
					} else if (resultCode == 3) {
						adapter.removeItem(obj);
					}
				}
			}
		}
	}
	
	/**
	 * Builds the request for the current page and filter, and in the callback merges the result
	 * into the adapter according to REFRESH or LOAD.
	 */
	private void load(final int loadFunction) {
		HttpAsyncTask task = new HttpAsyncTask() {
			@Override
			protected void onPostExecute(HttpAsyncTask.HttpResult result) {
				super.onPostExecute(result);
				if (result.getStatusCode() == 200) {
					JSONArray arr = JSON.parseArray(result.getData());
					// Rows are cleared only after a successful refresh, so a failed refresh keeps
					// the old list visible.
					if (loadFunction == REFRESH) {
						adapter.clear();
					}
					adapter.addJsonArray(arr);
					pullToRefreshListView.onPullDownRefreshComplete();
					pullToRefreshListView.onPullUpRefreshComplete();
					// With rows = 10, a reply of 10 items keeps pull-up loading enabled, while a
					// reply of 7 marks the end of the data.
					pullToRefreshListView.setHasMoreData(arr.size() == rows);
					pullToRefreshListView.setLastUpdatedLabel(UtilsDate.getCurrentTime());
				} else {
					showShortToast("加载数据失败，请稍后再试");
					if (loadFunction == LOAD) {
						// Undoing the increment lets the next pull-up request the same page again
						// instead of skipping it.
						page--;
					}
					// Both refresh indicators are stopped on failure too, so the list does not
					// stay stuck in a loading state.
					pullToRefreshListView.onPullDownRefreshComplete();
					pullToRefreshListView.onPullUpRefreshComplete();
				}
			}
		};
		// The page counter changes before the parameters are built, so the request always carries
		// the updated page.
		if (loadFunction == REFRESH) {
			page = 1;
		} else {
			page++;
		}
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("page", page + "");
		requestParams.put("rows", rows + "");
		JSONObject obj = new JSONObject();
		// Manage mode filters by the store's "number" from Config; view mode filters by the
		// member's "id".
		if (mode == MODE_MANAGE) {
			obj.put("storeNumber", Config.getStoreObj().get("number"));
		} else {
			obj.put("memberId", Config.getMemberObj().get("id"));	
		}
		// The filter travels as a JSON string under the single "params" key, next to the plain
		// page and rows values.
		requestParams.put("params", obj.toJSONString());
		
		String url = "http://shop.example:8616/crmStoreActivity/getList.action";
		task.start(new HttpAsyncTask.HttpRequestParam[] { new HttpAsyncTask.HttpRequestParam(url, requestParams) });
	}
	
	/**
	 * Renders each JSONObject row with its image, title, store, price block, time-based state
	 * badge and canceled label.
	 */
	private class StoreActivityAdapter extends MapAdapter {

		public StoreActivityAdapter(Context context,AdapterView<ListAdapter> adapterView) {
			super(context, adapterView);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.layout_main_store_activity_item, null);
			}
			// Holder lookup is done on every call, so recycled views reuse the child views they
			// found the first time.
			ViewHolder holder = getViewHolder(convertView);
			final JSONObject obj = (JSONObject) getItem(position);
			
			/* 主图处理 */
			Long id = obj.getLong("id");
			// The image URL is built from the row's id under "storeActivity" with the "main"
			// variant.
			String url = UrlUtils.createGetImageUrl(null,
					"storeActivity", 
					id,
					"main");
			CherryUtils.loadHttpImage(url, 
					holder.ivMainImage, 
					280000,
					true,
					mAsyncTasks,
					R.drawable.default_image_large,
					null);
			holder.tvTitle.setText(obj.getString("title"));
			holder.tvStoreName.setText(obj.getString("storeName"));
			
			Double discountPrice = obj.getDouble("prePrice");
			Double originalPrice = obj.getDouble("orgPrice");
			// The price block is hidden when either price is missing or the original price is not
			// positive, which also avoids dividing by zero.
			if (discountPrice == null || originalPrice == null || originalPrice <= 0) {
				((View)holder.tvDiscountPrice.getParent()).setVisibility(View.GONE);
			} else {
				// The discount is the sale price as tenths of the original, rounded to one
				// decimal: prePrice 68 and orgPrice 80 give 68 / 80 × 10 = 8.5, shown as "8.5 折".
				double discount = CherryUtils.round(discountPrice / originalPrice * 10D, 1);
				holder.tvDiscountPrice.setText("￥" + CherryUtils.formatAmount(discountPrice));
				holder.tvOriginalPrice.setText("￥" + CherryUtils.formatAmount(originalPrice));
				holder.tvDiscount.setText(discount + " 折");
				((View)holder.tvDiscountPrice.getParent()).setVisibility(View.VISIBLE);
			}
			
			/* 活动状态处理 */
			Date startTime = obj.getDate("startTime");
			Date endTime = obj.getDate("endTime");
			Date currentTime = obj.getDate("currentTime");
			// With no start or end time the activity counts as running. Otherwise, a compare
			// result of -1 against startTime shows not started, and a result of 1 against endTime
			// shows ended. Every other case also counts as running, and currentTime is taken from
			// the row itself.
			if (startTime == null && endTime == null) {
				holder.tvState.setText(R.string.store_activity_begin_text);
				holder.tvState.setTextColor(getResources().getColor(R.color.store_activity_begin_text_color));
				holder.tvState.setBackgroundResource(R.drawable.store_activity_begin_bg);
			} else if (startTime != null && UtilsDate.compare(currentTime, startTime) == -1) {
				holder.tvState.setText(R.string.store_activity_not_begin_text);
				holder.tvState.setTextColor(getResources().getColor(R.color.store_activity_not_begin_text_color));
				holder.tvState.setBackgroundResource(R.drawable.store_activity_not_begin_bg);
			} else if (endTime != null && UtilsDate.compare(currentTime, endTime) == 1) {
				holder.tvState.setText(R.string.store_activity_end_text);
				holder.tvState.setTextColor(getResources().getColor(R.color.store_activity_end_text_color));
				holder.tvState.setBackgroundResource(R.drawable.store_activity_end_bg);
			} else {
				holder.tvState.setText(R.string.store_activity_begin_text);
				holder.tvState.setTextColor(getResources().getColor(R.color.store_activity_begin_text_color));
				holder.tvState.setBackgroundResource(R.drawable.store_activity_begin_bg);
			}
			
			String status = obj.getString("status");
			// INVISIBLE rather than GONE keeps the label's space, so rows do not shift when the
			// status changes.
			if ("CANCELED".equals(status)) {
				holder.tvCanceled.setVisibility(View.VISIBLE);
			} else {
				holder.tvCanceled.setVisibility(View.INVISIBLE);
			}
			
			
			return convertView;
		}
		
		private ViewHolder getViewHolder(View convertView) {
			final ViewHolder holder;
			// The tag caches the holder on the view, so findViewById runs only once per inflated
			// view.
			if (convertView.getTag() != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				holder = new ViewHolder();
				holder.tvState = (TextView) convertView.findViewById(R.id.tv_state);
				holder.ivMainImage = (ImageView) convertView.findViewById(R.id.iv_main_image);
				holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_name);
				holder.tvStoreName = (TextView) convertView.findViewById(R.id.tv_store_name);
				holder.tvDiscountPrice = (TextView) convertView.findViewById(R.id.tv_discount_price);
				holder.tvDiscount = (TextView) convertView.findViewById(R.id.tv_discount);
				holder.tvOriginalPrice = (TextView) convertView.findViewById(R.id.tv_original_price);
				// The strike-through flag is set once when the holder is created and stays on the
				// recycled view.
				holder.tvOriginalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
				holder.tvCanceled = (TextView) convertView.findViewById(R.id.tv_canceled);
				convertView.setTag(holder);
			}
			return holder;
		}
		
		/**
		 * Cached child views of one list item, stored as the item view's tag.
		 */
		private class ViewHolder {
			
			public TextView tvState;
			
			public ImageView ivMainImage;
			
			public TextView tvTitle;
			
			public TextView tvStoreName;
			
			public TextView tvDiscountPrice;
			
			public TextView tvDiscount;
			
			public TextView tvOriginalPrice;
			
			public TextView tvCanceled;
			
		}
		
	}

}
