/*
 * Shows a paged list of store services fetched from the CRM server. It runs in one of two modes
 * read from the fragment arguments: managing services (add, edit, list and unlist) or picking one
 * to send back to the calling activity. Sort, filter and name search write into shared fields
 * (sort, order, queryParams) and then request a pull-down refresh, which reloads from page 1;
 * pulling up appends the next page. Clicks and long presses branch on the mode, and results from
 * the add and modify screens are merged into the adapter in onActivityResult.
 */
package com.jalralor.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;
import com.jalralor.activity.BaseFragment;
import com.jalralor.adapters.MapAdapter;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.cache.FunctionCache;
import com.jalralor.crm.activity.AddService;
import com.jalralor.crm.activity.DetailService;
import com.jalralor.crm.activity.ModifyService;
import com.jalralor.imageloader.ImageLoader;
import com.jalralor.pulltorefresh.PullToRefreshBase;
import com.jalralor.pulltorefresh.PullToRefreshListView;
import com.jalralor.utils.CherryUtils;
import com.jalralor.utils.DataConvert;
import com.jalralor.utils.UrlUtils;
import com.jalralor.utils.UtilsDate;
import com.jalralor.view.PopMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 服务管理
 */
@SuppressLint({ "InflateParams", "ClickableViewAccessibility" })
public class FragmentServiceManage extends BaseFragment implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {
	// These values have two meanings. As the argument of loadServiceList they choose a full reload
	// or the next page. As values of the mode field, 1 means managing services and 2 means
	// selecting one.
	private static final int REFRESH = 1, LOAD = 2;
	private ImageButton btnAdd, btnSearch;
	private View llSearch;
	private EditText etText;
	private ImageView ivOk;
	private Button btnSort, btnFilter;
	// Built once in initViews and reused, unlike the long-press menu, which is built on every
	// press.
	private PopMenu pmSort, pmFilter;
	private PullToRefreshListView lvService;
	private ServiceListAdapter adapter;
	// Last touch point on the list, recorded by the touch listener in initEvents and used to place
	// the long-press menu near the finger.
	private float px, py;// 触屏的x,y坐标
	// Sent as the jsonParams value on every list load. The filter menu sets "states" and the
	// search box sets or removes "serviceName"; entries persist until overwritten.
	private JSONObject queryParams = new JSONObject();
	// The page number starts at 1. A refresh resets it, a load-more request increments it first,
	// and a failed load-more decrements it again.
	int page = 1;
	// Page size sent to the server; a returned page shorter than this marks the end of the data.
	int rows = 10;
	// These stay null until a sort item is picked, so until then no sort or order parameter is
	// sent.
	private String sort, order;
	private int mode;// 模式,1管理服务，2选择服务

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_service_manage, container,
				false);
		Bundle arguments = getArguments();
		// A missing "mode" argument defaults to LOAD, which here means select mode.
		mode = arguments.getInt("mode", LOAD);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	protected void initViews() {
		// 找到控件并初始化
		btnAdd = (ImageButton) findViewById(R.id.add);
		btnSearch = (ImageButton) findViewById(R.id.search);
		// 根据模式显示按钮
		if (mode == REFRESH && FunctionCache.has("ADD_STORE_SERVICE")) {
			// The add button appears only in manage mode and only when FunctionCache grants
			// "ADD_STORE_SERVICE".
			btnAdd.setVisibility(View.VISIBLE);
		} else {
			btnAdd.setVisibility(View.GONE);
		}
		lvService = (PullToRefreshListView) findViewById(R.id.lv_service);
		// Whether pull-up stays available afterwards is decided by setHasMoreData after each page
		// arrives.
		lvService.setScrollLoadEnabled(true);// 允许上拉加载
		btnSort = (Button) findViewById(R.id.sort);
		btnFilter = (Button) findViewById(R.id.filter);
		// The adapter starts empty and is filled only by loadServiceList and onActivityResult.
		adapter = new ServiceListAdapter(getActivity(),
				new ArrayList<Map<String, Object>>(),
				lvService.getRefreshableView());
		// 创建popmenu
		createSortPopMenu();
		createFilterPopMenu();
		llSearch = findViewById(R.id.ll_search);
		etText = (EditText) findViewById(R.id.text);
		ivOk = (ImageView) findViewById(R.id.ok);
	}

	@Override
	protected void initEvents() {
		// 为ui添加事件
		btnAdd.setOnClickListener(this);
		lvService.getRefreshableView().setOnItemClickListener(this);
		lvService.getRefreshableView().setOnItemLongClickListener(this);
		// Returns false so the touch is not consumed and the list still scrolls and delivers
		// clicks; this listener only records the coordinates.
		lvService.getRefreshableView().setOnTouchListener(
				new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						px = event.getX();
						py = event.getY();
						return false;
					}
				});
		// 添加下拉刷新和上拉加载监听
		lvService
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						loadServiceList(REFRESH);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						loadServiceList(LOAD);
					}
				});
		btnSearch.setOnClickListener(this);
		btnSort.setOnClickListener(this);
		btnFilter.setOnClickListener(this);
		ivOk.setOnClickListener(this);
	}

	/**
	 * 创建排序菜单
	 */
	private void createSortPopMenu() {
		pmSort = new PopMenu(mContext, mScreenWidth, LayoutParams.WRAP_CONTENT) {
			@Override
			protected void onMenuClick(int position, String text,
					Map<String, Object> item) {
				// Positions follow the label order added below: 0 is name ascending, 1 lowest
				// price, 2 highest price, 3 newest first and 4 oldest first. Reordering the labels
				// requires changing this switch to match.
				btnSort.setText(text);
				switch (position) {
				case 0:
					sort = "serviceName";
					order = "asc";
					break;
				case 1:
					sort = "servicePrice";
					order = "asc";
					break;
				case 2:
					sort = "servicePrice";
					order = "desc";
					break;
				case 3:
					sort = "createTime";
					order = "desc";
					break;
				case 4:
					sort = "createTime";
					order = "asc";
					break;
				default:
					break;
				}
				lvService.doPullRefreshing(true, 100L);
			}
		};
		pmSort.addItems(new String[] { "名称", "价格最低", "价格最高", "最近增加", "最早增加" });
	}

	/**
	 * 创建筛选菜单
	 */
	private void createFilterPopMenu() {
		pmFilter = new PopMenu(mContext, mScreenWidth,
				LayoutParams.WRAP_CONTENT) {
			@Override
			protected void onMenuClick(int position, String text,
					Map<String, Object> item) {
				btnFilter.setText(text);
				// Positions match the labels below: 0 is all (states 1 and 2), 1 is on sale (state
				// 1) and 2 is unlisted (state 2). Each choice replaces any earlier "states" entry.
				switch (position) {
				case 0:
					queryParams.put("states", new int[] { 1, 2 });
					break;
				case 1:
					queryParams.put("states", new int[] { 1 });
					break;
				case 2:
					queryParams.put("states", new int[] { 2 });
					break;
				default:
					break;
				}
				lvService.doPullRefreshing(true, 100L);
			}
		};
		pmFilter.addItems(new String[] { "全部", "未下架", "已下架" });
	}

	@Override
	protected void init() {
		// First load once views and listeners exist, with a longer delay than the user-triggered
		// refreshes.
		lvService.doPullRefreshing(true, 500L);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search:
			// Hiding the search bar does not clear a name already stored in queryParams.
			if (llSearch.getVisibility() == View.GONE) {
				llSearch.setVisibility(View.VISIBLE);
			} else {
				llSearch.setVisibility(View.GONE);
			}
			break;
		case R.id.ok:
			String text = etText.getText().toString();
			// An empty box removes the name condition, so pressing OK with no text clears the
			// search.
			if (!TextUtils.isEmpty(text)) {
				queryParams.put("serviceName", text);
			} else {
				queryParams.remove("serviceName");
			}
			lvService.doPullRefreshing(true, 100L);
			break;
		case R.id.add:
			// Request code 1 is handled in onActivityResult by adding the new service to the list.
			startActivityForResult(AddService.class, 1, null);
			break;
		case R.id.sort:
			pmSort.showAsDropDown(v);
			break;
		case R.id.filter:
			pmFilter.showAsDropDown(v);
			break;
		default:
			break;
		}
	}

	/**
	 * 服务上架，下架操作
	 */
	private void changeServiceState(final JSONObject service, final int state) {
		// On success the state is written into the same JSONObject the adapter holds, so
		// notifyDataSetChanged redraws the row's unlisted icon without reloading. On failure the
		// item is left unchanged.
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpAsyncTask.HttpResult result) {
				super.onPostExecute(result);
				if (result.getStatusCode() == 200) {
					if (state == 1) {
						showShortToast("服务上架成功");
					} else {
						showShortToast("服务下架成功");
					}
					service.put("state", state);
					adapter.notifyDataSetChanged();
				} else {
					showShortToast("操作失败");
				}
			}
		};
		Map<String, String> requestParams = new HashMap<>();
		requestParams.put("serviceNumber", service.getString("number"));
		requestParams.put("state", DataConvert.toString(state));
		task.executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR,
				new HttpAsyncTask.HttpRequestParam(
						"http://crm.example:8616/crmStoreServiceManage/changeState.action",
						requestParams));
	}

	/**
	 * 加载服务列表
	 */
	private void loadServiceList(final int mode) {
		// Refresh discards the loaded rows before sending; load-more advances the page first. For
		// example, with pages 1 and 2 shown, page becomes 3; if that fails it drops back to 2, so
		// the next pull-up asks for 3 again.
		if (mode == REFRESH) {
			page = 1;
			adapter.clear();
		} else {
			page++;
		}
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpAsyncTask.HttpResult result) {
				super.onPostExecute(result);
				// Both completions are called because one callback serves both pull-up and
				// pull-down and does not record which started it.
				lvService.onPullUpRefreshComplete();
				lvService.onPullDownRefreshComplete();
				try {
					if (result.getStatusCode() != 200) {
						showShortToast("读取数据错误");
						if (mode == LOAD) {
							page--;
						}
					} else {
						String str = result.getData();
						logWarn("result:" + str);
						// 解析找到rows列表加入adapter中
						JSONArray arr = JSONObject.parseObject(str).getJSONArray(
								"rows");
						adapter.addJsonArray(arr);
						lvService.setLastUpdatedLabel(UtilsDate
								.getCurrentTime());
						// With rows at 10, a full page of 10 keeps pull-up on, while 7 or 0 rows
						// turn it off. A last page of exactly 10 leaves it on until the next
						// pull-up returns 0 rows.
						lvService.setHasMoreData(arr.size() == rows);// 设置是否加载更多以启用上拉加载功能
					}
				} catch (Exception e) {
					showShortToast("读取数据错误");
					if (mode == LOAD) {
						page--;
					}
				}
			}
		};
		Map<String, String> requestParams = new HashMap<>();
		// Filter and search conditions go as one JSON string; page and rows go as decimal strings.
		requestParams.put("jsonParams", queryParams.toJSONString());
		if (sort != null) {
			requestParams.put("sort", sort);
			requestParams.put("order", order);
		}
		requestParams.put("page", "" + page);
		requestParams.put("rows", "" + rows);
		task.start(new HttpAsyncTask.HttpRequestParam(
				"http://crm.example:8616/crmStoreServiceManage/storeServiceList.action",
				requestParams));
	}

	/**
	 * 将所选的服务和服务类型返回
	 */
	private void returnResult(Map<String, Object> service,
			Map<String, Object> serviceType) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// 返回服务类型，价格，服务类型id和编号
		service.put("serviceType", serviceType.get("serviceType"));
		service.put("servicePrice", serviceType.get("price"));
		service.put("serviceTypeId", serviceType.get("id"));
		service.put("serviceTypeNumber", serviceType.get("number"));
		bundle.putString("data", JSON.toJSONString(service));
		intent.putExtras(bundle);
		getActivity().setResult(Activity.RESULT_OK, intent);
		getActivity().finish();
	}

	/**
	 * 选择服务，读取服务类型后返回
	 */
	private void selectService(final JSONObject service) {
		String number = service.getString("number");
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpAsyncTask.HttpResult result) {
				hideLoadingDialog();
				super.onPostExecute(result);
				if (result.getStatusCode() == 200) {
					try {
						JSONObject obj = JSONObject
								.parseObject(result.getData());
						@SuppressWarnings("unchecked")
						final List<Map<String, Object>> serviceTypes = (List<Map<String, Object>>) obj
								.get("serviceTypes");
						// With exactly one type the choice is skipped. Otherwise a dialog lists
						// the types and the tapped row index selects from serviceTypes. A missing
						// serviceTypes list throws here and ends in the failure toast.
						if (serviceTypes.size() == 1) {
							returnResult(service, serviceTypes.get(0));
						} else {
							TypeListAdapter adapter = new TypeListAdapter(
									getActivity(), serviceTypes, null);
							AlertDialog.Builder builder = new AlertDialog.Builder(
									getActivity()).setTitle("选择服务类型")
									.setAdapter(
											adapter,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													returnResult(service,
															serviceTypes
																	.get(which));
												}
											});
							builder.create().show();
						}
					} catch (Exception e) {
						showShortToast("读取服务类型数据失败");
					}
				} else {
					showShortToast("读取服务类型数据失败");
				}
			}
		};
		Map<String, String> requestParams = new HashMap<>();
		requestParams.put("serviceNumber", number);
		task.start(new HttpAsyncTask.HttpRequestParam(
				"http://crm.example:8616/crmStoreServiceManage/getStoreServiceDetail.action",
				requestParams));
	}

	// 服务列表项单击回调
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		String number = ((JSONObject) adapter.getItem(position))
				.getString("number");
		// In manage mode a tap opens the detail screen; in select mode it tries to pick the
		// service.
		if (mode == REFRESH) {
			Bundle bundle = new Bundle();
			bundle.putString("serviceNumber", number);
			startActivity(DetailService.class, bundle);
		} else {// 单击选择服务
			JSONObject service = (JSONObject) parent.getAdapter().getItem(
					position);
			Integer state = service.getInteger("state");
			// Unlisted services (state 2) cannot be selected.
			if (state == 2) {
				showShortToast("该服务已下架");
			} else {
				// 读取服务详情并选择服务类型
				selectService(service);
			}
		}
	}

	// 列表项长按回调
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		final JSONObject storeService = (JSONObject) adapter.getItem(position);
		final Integer state = storeService.getInteger("state");
		final String number = storeService.getString("number");
		// Items depend on the service's current state and the user's granted functions. The click
		// handler tells them apart by their label text.
		if (mode == REFRESH) {
			// 显示所有长按菜单
			PopMenu menu = new PopMenu(mContext, LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT) {
				@Override
				protected void onMenuClick(int position, String text,
						Map<String, Object> item) {
					if ("修改".equals(text)) {
						Bundle bundle = new Bundle();
						bundle.putString("serviceNumber", number);
						startActivityForResult(ModifyService.class, 2, bundle);
					} else if ("上架".equals(text) || "下架".equals(text)) {// 上架下架按钮
						final int finalState;
						String name = storeService.getString("serviceName");
						String msg = "确定要将[" + name + "]";
						// Offers the opposite state: a listed service (state 1) gets finalState 2,
						// and anything else gets finalState 1. Nothing is sent until the user
						// confirms in the dialog.
						if (state == 1) {
							finalState = 2;
							msg += "下架吗? 服务下架后，包含该服务的套餐也将下架";
						} else {
							finalState = 1;
							msg += "上架吗?";
						}
						new AlertDialog.Builder(mContext).setTitle(msg)
								.setPositiveButton("确定", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										changeServiceState(storeService,
												finalState);
									}
								}).setNegativeButton("取消", null).show();
					}
				}
			};
			if (FunctionCache.has("CHANGE_STORE_SERVICE_STATE")) {
				menu.addItem((state == 1) ? "下架" : "上架");
			}
			if (FunctionCache.has("MODIFY_STORE_SERVICE")) {
				menu.addItem("修改");
			}
			// With neither function granted the menu is empty and nothing is shown, yet the long
			// press is still consumed.
			if (menu.getData().size() > 0) {
				// 根据触屏点位置显示弹出
				int menuWidth = (int) (100 * mDensity);
				menu.setWidth(menuWidth);
				int[] location = new int[2];
				parent.getLocationOnScreen(location);
				menu.showAsDropDown(parent,
						(int) (px - menuWidth - 10 * mDensity),
						(int) (py + location[1] - 10 * mDensity));
			}
		} else {// 选择服务模式下显示服务详情
			Bundle bundle = new Bundle();
			bundle.putString("serviceNumber", number);
			startActivity(DetailService.class, bundle);
		}
		// Returning true consumes the long press so onItemClick does not also fire.
		return true;
	}

	// activity返回回调
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Canceled results are ignored. Codes 1 (add button) and 2 (modify item) both return the
		// service as JSON under "service".
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 1:// 添加了服务
				String s = data.getExtras().getString("service");
				JSONObject serviceObj = JSON.parseObject(s);
				adapter.addItem(serviceObj);
				break;
			case 2:// 服务修改了
				s = data.getExtras().getString("service");
				serviceObj = JSON.parseObject(s);
				String number = serviceObj.getString("number");
				String url = UrlUtils.createGetImageUrl(null, "service",
						number, "main");
				// The URL is built the same way getView builds it, so the row image is marked for
				// forced reload and shows the updated picture.
				ImageLoader.addForceLoad(url);// 强制再次加载服务列表项图标
				adapter.replaceItem(serviceObj);
				break;
			default:
				break;
			}
		}
	}

	// Keeps a row's child views in the row's tag so recycled rows skip the findViewById lookups.
	private final class ViewHolder {
		public TextView tvName, tvPrice, tvDescription, tvType;
		public ImageView ivImage, ivStopSell;
	}

	// 服务列表适配器
	private class ServiceListAdapter extends MapAdapter {
		public ServiceListAdapter(Context context,
				List<Map<String, Object>> data, ListView listView) {
			super(context, data, listView);
		}

		@Override
		@SuppressLint("InflateParams")
		public View getView(int position, View convertView, ViewGroup parent) {
			// Every item must be a JSONObject, or this cast fails.
			JSONObject item = (JSONObject) data.get(position);
			final ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_service_list, null);
				holder = new ViewHolder();
				holder.ivImage = (ImageView) convertView
						.findViewById(R.id.image);
				holder.tvName = (TextView) convertView.findViewById(R.id.name);
				holder.tvPrice = (TextView) convertView
						.findViewById(R.id.price);
				holder.tvDescription = (TextView) convertView
						.findViewById(R.id.description);
				holder.tvType = (TextView) convertView.findViewById(R.id.type);
				holder.ivStopSell = (ImageView) convertView
						.findViewById(R.id.stop_sell);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String number = item.getString("number");
			holder.tvName.setText(item.getString("serviceName"));
			holder.tvPrice.setText(CherryUtils.formatAmount(item
					.getDouble("servicePrice")));
			holder.tvDescription.setText(item.getString("description"));
			holder.tvType.setText(item.getString("serviceType"));
			// getIntValue treats a missing state as 0, so only state 2 shows the unlisted mark.
			if (item.getIntValue("state") == 2) {
				holder.ivStopSell.setVisibility(View.VISIBLE);// 显示已下架图标
			} else {
				holder.ivStopSell.setVisibility(View.GONE);
			}
			// The image URL depends only on the service number, the same key onActivityResult uses
			// to force a reload.
			String url = UrlUtils.createGetImageUrl(null, "service", number,
					"main");
			CherryUtils.loadHttpImage(url, holder.ivImage,
					16384, true, mAsyncTasks,
					R.drawable.default_image_small, null);
			return convertView;
		}
	}

	// 服务类型选择列表适配器
	private class TypeListAdapter extends MapAdapter {
		public TypeListAdapter(Context context,
				List<Map<String, Object>> data, ListView listView) {
			super(context, data, listView);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, but with no holder the two text views are looked up again
			// on every call.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.item_select_type_or_model, null);
			}
			TextView tvName = (TextView) convertView.findViewById(R.id.name);
			TextView tvPrice = (TextView) convertView.findViewById(R.id.price);
			@SuppressWarnings("unchecked")
			Map<String, Object> item = (Map<String, Object>) getItem(position);
			String typeName = DataConvert.toString(item.get("serviceType"));
			String price = DataConvert.toString(item.get("price"));
			tvName.setText(typeName);
			tvPrice.setText(price);
			return convertView;
		}
	}
}
