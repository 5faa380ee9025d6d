/*
 * Shows a paged list of store promotions loaded from the server, and lets the user open, add,
 * modify or delete one depending on the functions FunctionCache reports. onCreate wires the views
 * and listeners, then fetches page 1. Pull-to-refresh resets page to 1 and load-more increments it
 * before each fetch; loadPromos then either replaces or appends the adapter contents. Results from
 * the add and modify screens are merged into the adapter locally without refetching. Every touch
 * on the list records its coordinates so the long-press menu can be placed near the finger.
 */
package com.jalralor.crm.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.adapters.MapAdapter;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.cache.FunctionCache;
import com.jalralor.utils.CherryUtils;
import com.jalralor.utils.UtilsDate;
import com.jalralor.view.AutoListView;
import com.jalralor.view.PopMenu;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * 店铺促销管理
 * 
 */
public class PromoManage extends BaseActivity implements AutoListView.OnRefreshListener,
		AutoListView.OnLoadListener {

	/**
	 * Request codes that pair each startActivityForResult call with its branch in
	 * onActivityResult.
	 */
	private static final int ADD_PROMO = 1;
	private static final int MODIFY_PROMO = 2;
	/**
	 * Intent extra key under which the add and modify screens return the promotion as a JSON
	 * string.
	 */
	private static final String KEY_PROMO = "promo";

	private PromoListAdapter adapter;

	/**
	 * One-based page number sent with each list request. onRefresh resets it, onLoad increments
	 * it, and a failed load-more decrements it again.
	 */
	private int page = 1;
	/**
	 * Rows per request; it is also given to the list as its page size, so both sides agree on how
	 * many items a full page holds.
	 */
	private int rows = 10;

	private AutoListView lvPromos;
	/**
	 * Last touch position relative to the list, written by the touch listener before a long click
	 * fires and read when positioning the popup menu.
	 */
	private float px;
	private float py;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_promo_manage);

		initViews();

		initEvents();

		// The initial load runs in refresh mode (0) with page still at 1, so the adapter starts
		// from an empty, cleared state.
		loadPromos(0);
	}

	@Override
	protected void initViews() {
		lvPromos = (AutoListView) findViewById(R.id.autoListView1);

		lvPromos.setPageSize(rows);

		adapter = new PromoListAdapter(this, lvPromos);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	protected void initEvents() {
		lvPromos.setOnLoadListener(this);

		lvPromos.setOnRefreshListener(this);

		lvPromos.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves the event to the list, so scrolling, clicks and long
				// clicks still work; the listener only records the position.
				px = event.getX();
				py = event.getY();
				return false;
			}
		});

		lvPromos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Rows whose id is -1 are ignored; only real items open the detail screen.
				if (id != -1) {
					Bundle bundle = new Bundle();
					bundle.putLong("promoId", id);

					startActivity(DetailPromo.class, bundle);
				}
			}
		});

		lvPromos.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, final long id) {
				logWarn(id + "");

				if (id != -1) {
					PopMenu menu = new PopMenu(PromoManage.this,
							ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT) {
						@Override
						protected void onMenuClick(int position, String text,
								Map<String, Object> data) {
							// The menu dispatches on the item text, so these labels must match the
							// strings passed to addItem below.
							if ("修改".equals(text)) {
								Bundle bundle = new Bundle();
								bundle.putLong("promoId", id);
								startActivityForResult(ModifyPromo.class,
										MODIFY_PROMO, bundle);
							} else if ("删除".equals(text)) {
								removePromo(id);
							}
						}
					};
					// Each action is added only if the matching function is in FunctionCache, so
					// the menu may end up with one item or none.
					if (FunctionCache.has("MODIFY_PROMO")) {
						menu.addItem("修改");
					}
					if (FunctionCache.has("REMOVE_PROMO")) {
						menu.addItem("删除");
					}

					// 当存在可用的功能时,才显示菜单
					if (!menu.getData().isEmpty()) {
						// The menu is 100 density-independent pixels wide; for example, mDensity
						// 2.0 gives 200 px.
						int menuWidth = (int) (100 * mDensity);

						menu.setWidth(menuWidth);

						int[] p = new int[2];

						parent.getLocationOnScreen(p);

						// The x offset puts the menu's right edge 10 dp left of the touch point.
						// For example, with px 500 and density 2 it is 500 - 200 - 20 = 280. The y
						// offset is the touch y plus the list's on-screen top, minus 10 dp.
						menu.showAsDropDown(parent, (int) (px - menuWidth - 10
								* mDensity), (int) (py + p[1] - 10 * mDensity));
					}
				}
				// Returning true consumes the long press, so the item click listener does not also
				// open the detail screen.
				return true;
			}
		});
	}

	/**
	 * 删除促销活动
	 * 
	 * @param id
	 */
	private void removePromo(final long id) {
		// The adapter's own object is fetched by id, both for the name shown in the prompt and as
		// the exact reference that removeItem drops later.
		final JSONObject obj = (JSONObject) adapter.getItemById(id);

		String promoName = obj.getString("name");

		showAlertDialog("删除确认", "确定要删除该促销活动[" + promoName + "]吗?", "确定",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
							@Override
							protected void onPostExecute(HttpResult result) {
								// The loading dialog is hidden before the status is checked, so it
								// closes on both success and failure.
								hideLoadingDialog();
								super.onPostExecute(result);

								if (result.getStatusCode() == HttpURLConnection.HTTP_OK) {
									showShortToast("删除促销活动成功");

									// The row is removed locally rather than reloading the list,
									// so the current page and scroll position are kept.
									adapter.removeItem(obj);
								} else {
									showShortToast("删除促销活动失败");
								}
							}
						};

						String url = "http://crm.example:8616/crmPromo/removePromo.action";
						Map<String, String> requestParams = new HashMap<String, String>();

						requestParams.put("promoId", id + "");

						showLoadingDialog("数据处理中...");

						task.start(new HttpAsyncTask.HttpRequestParam(url, requestParams));
					}
				}, "取消", null);
	}

	/**
	 * 
	 * @param mode
	 *            0:下拉刷新(默认) 1:加载更多
	 */
	private void loadPromos(final int mode) {
		// Mode 0 replaces the adapter contents with page 1, and mode 1 appends the next page. Each
		// mode must end with the matching onRefreshComplete or onLoadComplete so the list leaves
		// its loading state.
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpResult result) {
				super.onPostExecute(result);

				if (result.getStatusCode() == HttpURLConnection.HTTP_OK) {
					JSONArray arr = JSONArray.parseArray(result.getData());

					if (mode == 1) {
						lvPromos.onLoadComplete();
					} else {
						// The list is cleared only after a successful refresh response, so a
						// failed refresh keeps the rows already shown.
						adapter.clear();

						lvPromos.onRefreshComplete();
					}

					adapter.addJsonArray(arr);

					// Reports how many items this page returned, for the list to compare against
					// the page size set in initViews.
					lvPromos.setResultSize(arr.size());
				} else {
					showShortToast("读取店铺促销列表失败，请稍后再试");
					if (mode == 1) {
						// Undoes the increment made in onLoad, so the next load-more requests the
						// same page again.
						page--;
						lvPromos.onLoadComplete();
					} else {
						lvPromos.onRefreshComplete();
					}
				}
			}
		};

		String url = "http://crm.example:8616/crmPromo/getStorePromoList.action";
		Map<String, String> requestParams = new HashMap<String, String>();

		requestParams.put("page", page + "");
		requestParams.put("rows", rows + "");

		task.start(new HttpAsyncTask.HttpRequestParam(url, requestParams));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.add_actionbar_menu, menu);

		// 判断是否有添加功能权限,没有则移除menu
		if (!FunctionCache.has("ADD_PROMO")) {
			// Without the ADD_PROMO function, the add item from the menu resource is removed. The
			// null check covers a menu that lacks the item.
			MenuItem addMenu = menu.findItem(R.id.add);

			if (addMenu != null) {
				menu.removeItem(addMenu.getItemId());
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.add:
			// No extras are needed; onActivityResult reads the new promotion back from the result
			// intent.
			startActivityForResult(AddPromo.class, ADD_PROMO, null);
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored, leaving the list untouched.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case ADD_PROMO:
				JSONObject obj = JSON.parseObject(data
						.getStringExtra(KEY_PROMO));

				// A newly added promotion is inserted at the top of the list, not fetched from the
				// server.
				adapter.addItem(0, obj);
				break;
			case MODIFY_PROMO:
				obj = JSON.parseObject(data.getStringExtra(KEY_PROMO));

				// The edited promotion is handed to the adapter to replace its current entry.
				adapter.replaceItem(obj);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onLoad() {
		// The page is incremented before loading; loadPromos decrements it if the request fails.
		page++;

		loadPromos(1);
	}

	@Override
	public void onRefresh() {
		page = 1;

		loadPromos(0);
	}

	@SuppressLint("InflateParams")
	private final class PromoListAdapter extends MapAdapter {

		public PromoListAdapter(Context context,
				AdapterView<ListAdapter> adapterView) {
			super(context, adapterView);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are inflated only when no recycled view is supplied; otherwise the recycled
			// view is refilled.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_promo_list, null);
			}

			JSONObject promoObj = (JSONObject) getItem(position);

			TextView tvName = (TextView) convertView.findViewById(R.id.name);
			TextView tvStartTime = (TextView) convertView
					.findViewById(R.id.start_time);
			TextView tvEndTime = (TextView) convertView
					.findViewById(R.id.end_time);
			TextView tvDiscount = (TextView) convertView
					.findViewById(R.id.discount);
			TextView tvReduce = (TextView) convertView
					.findViewById(R.id.reduce);
			TextView tvMaxBuyNumber = (TextView) convertView
					.findViewById(R.id.max_buy_number);

			tvName.setText(promoObj.getString("name"));

			// Start and end times are shown to the minute.
			tvStartTime.setText(UtilsDate.getString(
					promoObj.getDate("startTime"), "yyyy-MM-dd HH:mm"));
			tvEndTime.setText(UtilsDate.getString(promoObj.getDate("endTime"),
					"yyyy-MM-dd HH:mm"));
			Integer discount = promoObj.getInteger("discount");
			tvDiscount.setText(CherryUtils.formatDiscount(discount));
			Double reduce = promoObj.getDouble("reduce");

			// A missing reduce amount is shown as 0.00 rather than left blank.
			if (reduce != null) {
				tvReduce.setText(CherryUtils.formatAmount(reduce));
			} else {
				tvReduce.setText("0.00");
			}

			Integer maxBuyNumber = promoObj.getInteger("maxBuyNumber");

			// A null or zero maxBuyNumber is shown as the no-purchase-limit label; any other value
			// is shown as the number.
			if (maxBuyNumber == null || maxBuyNumber == 0) {
				tvMaxBuyNumber.setText("不限购");
			} else {
				tvMaxBuyNumber.setText(maxBuyNumber + "");
			}

			return convertView;
		}

	}

}
