/*
 * Shows three pageable two-tab-style grids (services, commodities and packages) inside one
 * fragment and lets the user open an item's detail screen or send it to checkout. A radio button
 * per list toggles which grid is visible. Each grid's pull-down resets its page counter to 1 and
 * clears its adapter, and its pull-up advances the counter; both then fetch one page over HTTP and
 * append the JSON "rows" array to that grid's adapter. Buying a service or commodity first fetches
 * its detail to pick a service type or model, then merges the choice into the item and passes it
 * to buyItems, which opens Checkout.
 */
package com.jalralor.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;
import com.jalralor.activity.BaseFragment;
import com.jalralor.adapters.MapAdapter;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.asyncTask.HttpAsyncTask.HttpRequestParam;
import com.jalralor.asyncTask.HttpAsyncTask.HttpResult;
import com.jalralor.cache.FunctionCache;
import com.jalralor.config.Config;
import com.jalralor.crm.activity.Checkout;
import com.jalralor.crm.activity.DetailCommodity;
import com.jalralor.crm.activity.DetailPackage;
import com.jalralor.crm.activity.DetailService;
import com.jalralor.pulltorefresh.PullToRefreshBase;
import com.jalralor.pulltorefresh.PullToRefreshBase.OnRefreshListener;
import com.jalralor.pulltorefresh.PullToRefreshGridView;
import com.jalralor.utils.CherryUtils;
import com.jalralor.utils.UrlUtils;
import com.jalralor.utils.UtilsDate;
import com.jalralor.view.SingleChoicDialog;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each of the three lists owns a PullToRefreshGridView, an adapter and a page counter; the counter
 * for a list is only changed by that list's load method and its response handler.
 */
@SuppressLint("InflateParams")
public class FragmentMeirongYuan extends BaseFragment implements OnCheckedChangeListener, OnClickListener {

	private RadioButton						rbService;
	private RadioButton						rbCommodity;
	private RadioButton						rbPackage;
	private PullToRefreshGridView			ptrgService;
	// 每页请求条数
	private int								rows				= 10;
	// 美容元服务页数
	private int								pageService			= 1;
	// 美容元商品页数
	private int								pageCommodity		= 1;
	// 美容元套装页数
	private int								pagePackage			= 1;

	/**
	 * Mode flags passed to the load methods: REFRESH restarts at page 1 with an emptied adapter,
	 * LOAD asks for the next page.
	 */
	private static final int				REFRESH				= 1;
	private static final int				LOAD				= 2;
	private PullToRefreshGridView			ptrgCommodity;
	private PullToRefreshGridView			ptrgPackage;
	private ServiceListAdapter				serviceAdapter;
	private CommodityListAdapter			commodityAdapter;
	private PackageListAdapter				packageAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated layout must be stored in mView before delegating to BaseFragment's
		// onCreateView, whose result is what this method returns.
		mView = inflater.inflate(R.layout.fragment_meirongyuan, container, false);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	protected void initViews() {
		rbService = (RadioButton) findViewById(R.id.rb_service);
		rbCommodity = (RadioButton) findViewById(R.id.rb_commodity);
		rbPackage = (RadioButton) findViewById(R.id.rb_package);

		ptrgService = (PullToRefreshGridView) findViewById(R.id.ptrl_service);
		ptrgService.setScrollLoadEnabled(true);
		// Grid spacing in pixels scaled by screen density, e.g. a density of 2.0 gives 12 px
		// between cells.
		int outsideSpacing = (int) (6 * Config.screenDensity);
		GridView gridService = ptrgService.getRefreshableView();
		gridService.setNumColumns(2);
		gridService.setHorizontalSpacing(outsideSpacing);
		gridService.setVerticalSpacing(outsideSpacing);
		gridService.setPadding(0, 0, 0, 0);

		ptrgCommodity = (PullToRefreshGridView) findViewById(R.id.ptrl_commodity);
		ptrgCommodity.setScrollLoadEnabled(true);
		GridView gridCommodity = ptrgCommodity.getRefreshableView();
		gridCommodity.setNumColumns(2);
		gridCommodity.setHorizontalSpacing(outsideSpacing);
		gridCommodity.setVerticalSpacing(outsideSpacing);
		gridCommodity.setPadding(0, 0, 0, 0);

		ptrgPackage = (PullToRefreshGridView) findViewById(R.id.ptrg_package);
		ptrgPackage.setScrollLoadEnabled(true);
		GridView gridPackage = ptrgPackage.getRefreshableView();
		// Packages use a single full-width column with 10 density-scaled pixels between rows,
		// unlike the two-column service and commodity grids.
		gridPackage.setNumColumns(1);
		gridPackage.setVerticalSpacing((int) (10 * Config.screenDensity));
		gridPackage.setPadding(0, 0, 0, 0);

		// Each adapter is bound to the GridView inside its pull-to-refresh wrapper, so
		// addJsonArray and clear on the adapter drive what that grid shows.
		serviceAdapter = new ServiceListAdapter(mContext, ptrgService.getRefreshableView());
		commodityAdapter = new CommodityListAdapter(mContext, ptrgCommodity.getRefreshableView());
		packageAdapter = new PackageListAdapter(mContext, ptrgPackage.getRefreshableView());

		mView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

			@SuppressWarnings("deprecation")
			@SuppressLint("NewApi")
			@Override
			public void onGlobalLayout() {
				// The listener removes itself first so the initial tab selection runs exactly
				// once, after the first layout pass rather than on every later one.
				mView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				// Starts with only the service grid visible, matching the bold text given to
				// rbService in initEvents.
				changeVisibleList(rbService);
			}

		});
	}

	@Override
	protected void initEvents() {
		rbService.setOnCheckedChangeListener(this);
		rbCommodity.setOnCheckedChangeListener(this);
		rbPackage.setOnCheckedChangeListener(this);

		// rbService is bolded by hand because onCheckedChanged only bolds a button when its
		// checked state changes.
		rbService.getPaint().setFakeBoldText(true);

		// Pull-down maps to REFRESH and pull-up to LOAD; the same pairing is repeated for the
		// commodity and package grids below.
		ptrgService.setOnRefreshListener(new OnRefreshListener<GridView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				loadServiceList(REFRESH);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				loadServiceList(LOAD);
			}

		});

		ptrgCommodity.setOnRefreshListener(new OnRefreshListener<GridView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				loadCommodityList(REFRESH);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				loadCommodityList(LOAD);
			}
		});

		ptrgPackage.setOnRefreshListener(new OnRefreshListener<GridView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				loadPackageList(REFRESH);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				loadPackageList(LOAD);
			}

		});

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only the newly checked button switches the visible grid; the button losing its check
		// just drops its bold text.
		if (isChecked) {
			buttonView.getPaint().setFakeBoldText(true);
			changeVisibleList(buttonView);
		} else {
			buttonView.getPaint().setFakeBoldText(false);
		}
	}

	/**
	 * Compares by identity against the three radio buttons; any other view leaves all visibilities
	 * unchanged.
	 */
	private void changeVisibleList(View v) {
		if (v == rbService) {
			ptrgService.setVisibility(View.VISIBLE);
			ptrgCommodity.setVisibility(View.GONE);
			ptrgPackage.setVisibility(View.GONE);
			
		} else if (v == rbCommodity) {
			ptrgService.setVisibility(View.GONE);
			ptrgCommodity.setVisibility(View.VISIBLE);
			ptrgPackage.setVisibility(View.GONE);
			
		} else if (v == rbPackage) {
			ptrgService.setVisibility(View.GONE);
			ptrgCommodity.setVisibility(View.GONE);
			ptrgPackage.setVisibility(View.VISIBLE);
			
		}
	}

	@Override
	protected void init() {
		// Starts a pull-down refresh on every grid, so each list loads page 1 through the REFRESH
		// listeners attached in initEvents, which must already be set.
		ptrgService.doPullRefreshing(true, 100);
		
		ptrgCommodity.doPullRefreshing(true, 100);
		
		ptrgPackage.doPullRefreshing(true, 100);
		
	}

	@Override
	public void onClick(View v) {
		
	}

	/**
	 * Adjusts pageService before the request so the page sent is the one wanted: REFRESH sends
	 * page 1, LOAD after page 3 sends page 4.
	 */
	private void loadServiceList(final int mode) {
		if (mode == REFRESH) {
			pageService = 1;
			// Clearing happens before the request, so the old items disappear even if the refresh
			// fails.
			serviceAdapter.clear();
		} else {
			pageService++;
		}

		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {

			@Override
			protected void onPostExecute(HttpResult result) {
				super.onPostExecute(result);
				// Both completion calls run on every response, so the grid's refresh indicator
				// stops whichever direction started it.
				ptrgService.onPullUpRefreshComplete();
				ptrgService.onPullDownRefreshComplete();
				try {
					// On a failed LOAD the counter is stepped back so the next pull-up asks for
					// the same page again; a failed REFRESH keeps the counter at 1.
					if (result.getStatusCode() != HttpURLConnection.HTTP_OK) {
						if (mode == LOAD) {
							pageService--;
						}
						showShortToast("读取数据错误");
					} else {
						String str = result.getData();
						JSONObject obj = JSONObject.parseObject(str);
						List<Map> list = (List<Map>) obj.get("rows");
						// Any parse failure, a missing "rows" array or an adapter error lands in
						// the catch below, which rolls back the page the same way as a non-OK
						// status.
						JSONArray arr = obj.getJSONArray("rows");

						serviceAdapter.addJsonArray(arr);
						ptrgService.setLastUpdatedLabel(UtilsDate.getCurrentTime());
						// A full page means more may follow: with rows at 10, a reply of 10 items
						// keeps pull-up loading on, while 7 items turns it off.
						ptrgService.setHasMoreData(arr.size() == rows);
					}
				} catch (Exception e) {
					if (mode == LOAD) {
						pageService--;
					}
					showShortToast("读取数据错误");
				}
			}

		};

		// Page number and page size are sent as string parameters; the server is expected to
		// answer with a JSON object holding a "rows" array.
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("page", "" + pageService);
		requestParams.put("rows", "" + rows);
		task.start(new HttpRequestParam("http://shop.example:8616/crmStoreServiceManage/storeServiceList.action", requestParams));

	}

	/**
	 * Same paging and rollback scheme as loadServiceList, applied to pageCommodity, the commodity
	 * adapter and the commodity grid.
	 */
	private void loadCommodityList(final int mode) {
		if (mode == REFRESH) {
			pageCommodity = 1;
			commodityAdapter.clear();
		} else {
			pageCommodity++;
		}

		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {

			@Override
			protected void onPostExecute(HttpResult result) {
				super.onPostExecute(result);
				ptrgCommodity.onPullUpRefreshComplete();
				ptrgCommodity.onPullDownRefreshComplete();
				try {
					if (result.getStatusCode() != HttpURLConnection.HTTP_OK) {
						if (mode == LOAD) {
							pageCommodity--;
						}
						showShortToast("读取数据错误");
					} else {
						String str = result.getData();
						JSONObject obj = JSONObject.parseObject(str);
						JSONArray arr = obj.getJSONArray("rows");
						commodityAdapter.addJsonArray(arr);
						ptrgCommodity.setLastUpdatedLabel(UtilsDate.getCurrentTime());
						ptrgCommodity.setHasMoreData(arr.size() == rows);
					}
				} catch (Exception e) {
					if (mode == LOAD) {
						pageCommodity--;
					}
					showShortToast("读取数据错误");
				}
			}

		};

		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("page", "" + pageCommodity);
		requestParams.put("rows", "" + rows);
		task.start(new HttpRequestParam("http://shop.example:8616/crmStoreCommodityManage/storeCommodityList.action", requestParams));

	}

	/**
	 * Same paging and rollback scheme as loadServiceList, applied to pagePackage, the package
	 * adapter and the package grid.
	 */
	private void loadPackageList(final int mode) {

		if (mode == REFRESH) {
			pagePackage = 1;
			packageAdapter.clear();
		} else {
			pagePackage++;
		}
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpResult result) {
				super.onPostExecute(result);
				ptrgPackage.onPullUpRefreshComplete();
				ptrgPackage.onPullDownRefreshComplete();
				try {
					if (result.getStatusCode() != HttpURLConnection.HTTP_OK) {
						if (mode == LOAD) {
							pagePackage--;
						}
						showShortToast("读取数据错误");
					} else {
						String str = result.getData();
						JSONObject obj = JSONObject.parseObject(str);
						JSONArray arr = obj.getJSONArray("rows");
						packageAdapter.addJsonArray(arr);
						ptrgPackage.setLastUpdatedLabel(UtilsDate.getCurrentTime());
						ptrgPackage.setHasMoreData(arr.size() == rows);
					}
				} catch (Exception e) {
					if (mode == LOAD) {
						pagePackage--;
					}
					showShortToast("读取数据错误");
				}
			}
		};

		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("page", "" + pagePackage);
		requestParams.put("rows", "" + rows);
		task.start(new HttpRequestParam("http://shop.example:8616/crmStorePackageManage/storePackageList.action", requestParams));

	}

	/**
	 * Adapter for service items; each item is a JSONObject from the service list's "rows" array
	 * with serviceName, servicePrice and number.
	 */
	@SuppressLint("InflateParams")
	private class ServiceListAdapter extends MapAdapter {

		public ServiceListAdapter(Context context, GridView gridView) {
			super(context, gridView);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view is reused as is; only a missing one is inflated from the item
			// layout.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_fragment_service_list, null);
			}
			// The holder cached in the view's tag saves repeated findViewById calls when a view is
			// recycled.
			ViewHolder vh = (ViewHolder) convertView.getTag();
			if (vh == null) {
				vh = new ViewHolder();
				vh.ivImg = (ImageView) convertView.findViewById(R.id.ivImg);
				vh.tvName = (TextView) convertView.findViewById(R.id.tvName);
				vh.tvPrice = (TextView) convertView.findViewById(R.id.tvPrice);
				vh.btnBuy = (Button) convertView.findViewById(R.id.btn_buy);
				convertView.setTag(vh);
			}
			// The item is captured as final so the click listeners below act on the row bound now,
			// not on whatever the view shows later.
			final JSONObject item = (JSONObject) getItem(position);
			vh.tvName.setText(item.getString("serviceName"));
			vh.tvPrice.setText("￥" + CherryUtils.formatAmount(item.getDouble("servicePrice")));

			// The image address is built from the item's "number", so the same number always maps
			// to the same main image.
			String url = UrlUtils.createGetImageUrl(null, "service", item.getString("number"), "main");
			CherryUtils.loadHttpImage(url, vh.ivImg, 250000, true, mAsyncTasks, R.drawable.default_image_middle, null);

			// The buy button is shown and wired only when FunctionCache reports the CHECKOUT
			// function.
			if (FunctionCache.has("CHECKOUT")) {
				vh.btnBuy.setVisibility(View.VISIBLE);
				vh.btnBuy.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						buyService(item);
					}
				});
			}

			// Tapping anywhere on the cell opens the service detail screen, keyed by the item's
			// number.
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Bundle bundle = new Bundle();
					bundle.putString("serviceNumber", item.getString("number"));
					startActivity(DetailService.class, bundle);
				}
			});
			return convertView;
		}

		/**
		 * Holds the cell's views so getView can rebind data without searching the layout each
		 * time.
		 */
		private class ViewHolder {
			public ImageView ivImg;
			public TextView tvName;
			public TextView tvPrice;
			public Button btnBuy;
		}
	}

	/**
	 * Adapter for commodity items; mirrors ServiceListAdapter but reads commodityName and
	 * commodityPrice and opens the commodity detail screen.
	 */
	@SuppressLint("InflateParams")
	private class CommodityListAdapter extends MapAdapter {

		public CommodityListAdapter(Context context, GridView gridView) {
			super(context, gridView);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_fragment_commodity_list, null);
			}
			ViewHolder vh = (ViewHolder) convertView.getTag();
			if (vh == null) {
				vh = new ViewHolder();
				vh.ivImg = (ImageView) convertView.findViewById(R.id.ivImg);
				vh.tvName = (TextView) convertView.findViewById(R.id.tvName);
				vh.tvPrice = (TextView) convertView.findViewById(R.id.tvPrice);
				vh.btnBuy = (Button) convertView.findViewById(R.id.btn_buy);
				convertView.setTag(vh);
			}
			final JSONObject item = (JSONObject) getItem(position);
			vh.tvName.setText(item.getString("commodityName"));
			vh.tvPrice.setText("￥" + CherryUtils.formatAmount(item.getDouble("commodityPrice")));

			String url = UrlUtils.createGetImageUrl(null, "commodity", item.getString("number"), "main");
			CherryUtils.loadHttpImage(url, vh.ivImg, 250000, true, mAsyncTasks, R.drawable.default_image_middle, null);

			// Buying a commodity goes through buyCommodity, which fetches its models before
			// checkout.
			if (FunctionCache.has("CHECKOUT")) {
				vh.btnBuy.setVisibility(View.VISIBLE);
				vh.btnBuy.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						buyCommodity(item);
					}
				});
			}

			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putString("commodityNumber", item.getString("number"));
					startActivity(DetailCommodity.class, bundle);
				}
			});

			return convertView;
		}

		private class ViewHolder {
			public ImageView ivImg;
			public TextView tvName;
			public TextView tvPrice;
			public Button btnBuy;
		}
	}

	/**
	 * Adapter for package items, bound to the single-column grid; shows a current price and a
	 * struck-through regular price.
	 */
	@SuppressLint("InflateParams")
	private class PackageListAdapter extends MapAdapter {
		public PackageListAdapter(Context context, GridView gridView) {
			super(context, gridView);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_fragment_package_list, null);
			}
			ViewHolder vh = (ViewHolder) convertView.getTag();
			if (vh == null) {
				vh = new ViewHolder();
				vh.ivImg = (ImageView) convertView.findViewById(R.id.iv_main_image);
				vh.tvName = (TextView) convertView.findViewById(R.id.tv_name);
				vh.tvPrice = (TextView) convertView.findViewById(R.id.tv_price);
				vh.tvOriginalPrice = (TextView) convertView.findViewById(R.id.tv_original_price);
				// The strike-through flag is set only when the holder is first created; the
				// recycled view keeps it, so it need not be set again on each bind.
				vh.tvOriginalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
				vh.btnBuy = (Button) convertView.findViewById(R.id.btn_buy);
				convertView.setTag(vh);
			}
			final JSONObject item = (JSONObject) getItem(position);
			vh.tvName.setText(item.getString("titleName"));
			vh.tvPrice.setText("￥" + CherryUtils.formatAmount(item.getDouble("price")));
			vh.tvOriginalPrice.setText("原价 ￥" + CherryUtils.formatAmount(item.getDouble("regularPrice")));

			String url = UrlUtils.createGetImageUrl(null, "package", item.getString("number"), "main");
			CherryUtils.loadHttpImage(url, vh.ivImg, 270000, true, mAsyncTasks, R.drawable.default_image_large, null);

			// Packages need no type or model choice, so the buy button goes straight to checkout.
			if (FunctionCache.has("CHECKOUT")) {
				vh.btnBuy.setVisibility(View.VISIBLE);
				vh.btnBuy.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tags the adapter's own item object with its category before checkout;
						// the key stays on that object afterwards.
						item.put("category", "package");
						buyItems(item);
					}
				});
			}

			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Unlike the other adapters, the package number is passed as an Intent extra
					// rather than in a Bundle.
					Intent intent = new Intent(mContext, DetailPackage.class);
					intent.putExtra("packageNumber", item.getString("number"));
					startActivity(intent);
				}
			});
			return convertView;
		}

		private class ViewHolder {
			public ImageView ivImg;
			public TextView tvName;
			public TextView tvPrice;
			public TextView tvOriginalPrice;
			public Button btnBuy;
		}
	}

	/**
	 * Checkout receives a one-element JSON array serialized to a string under the "items" key,
	 * e.g. [{"category":"package",...}] for a package.
	 */
	private void buyItems(JSONObject item) {
		JSONArray items = new JSONArray();
		items.add(item);
		Bundle bundle = new Bundle();
		bundle.putString("items", items.toJSONString());
		startActivity(Checkout.class, bundle);
	}

	/**
	 * Fetches the service's detail by its number to read its serviceTypes, then either buys the
	 * only type or lets the user pick one.
	 */
	private void buyService(final JSONObject service) {
		String number = service.getString("number");
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpResult result) {
				// The loading dialog is hidden before anything else so it closes on success, error
				// and exception alike.
				hideLoadingDialog();
				super.onPostExecute(result);
				if (result.getStatusCode() == HttpURLConnection.HTTP_OK) {
					try {
						JSONArray serviceTypes = JSONObject.parseObject(result.getData()).getJSONArray("serviceTypes");
						// Exactly one type is bought without asking; zero or several types both go
						// to the choice dialog.
						if (serviceTypes.size() == 1) {
							JSONObject serviceType = serviceTypes.getJSONObject(0);
							buy(serviceType);
						} else {
							// The dialog lists serviceTypes by their "serviceType" field and hands
							// the chosen entry back as a map, cast here to JSONObject.
							new SingleChoicDialog(mContext, "选择服务规格", serviceTypes, "serviceType", "serviceType", null) {
								@Override
								protected void onSelect(String name, Map<String, Object> value) {
									JSONObject serviceType = (JSONObject) value;
									buy(serviceType);
								}
							};
						}
					} catch (Exception e) {
						showShortToast("读取服务类型数据失败");
					}
				} else {
					showShortToast("读取服务类型数据失败");
				}
			}

			// Writes the chosen type onto the service item, replacing servicePrice with the type's
			// price, so checkout sees the selected variant's name, price, id and number.
			private void buy(JSONObject serviceType) {
				service.put("category", "service");
				service.put("serviceType", serviceType.get("serviceType"));
				service.put("servicePrice", serviceType.get("price"));
				service.put("serviceTypeId", serviceType.get("id"));
				service.put("serviceTypeNumber", serviceType.get("number"));
				buyItems(service);
			}
		};

		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("serviceNumber", number);
		HttpRequestParam requestParam = new HttpRequestParam("http://shop.example:8616/crmStoreServiceManage/getStoreServiceDetail.action", requestParams);
		task.start(requestParam);
	}

	/**
	 * Same flow as buyService, but reads commodityModels from the commodity detail and shows
	 * models by "modelName".
	 */
	private void buyCommodity(final JSONObject commodity) {
		String number = commodity.getString("number");
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpResult result) {
				hideLoadingDialog();
				super.onPostExecute(result);
				if (result.getStatusCode() == HttpURLConnection.HTTP_OK) {
					try {
						JSONArray commodityModels = JSONObject.parseObject(result.getData()).getJSONArray("commodityModels");
						// One model buys directly; zero or several open the selection dialog.
						if (commodityModels.size() == 1) {
							JSONObject commodityModel = commodityModels.getJSONObject(0);
							buy(commodityModel);
						} else {
							new SingleChoicDialog(mContext, "选择商品规格", commodityModels, "modelName", "modelName", null) {
								@Override
								protected void onSelect(String name, Map<String, Object> value) {
									JSONObject commodityModel = (JSONObject) value;
									buy(commodityModel);
								}
							};
						}
					} catch (Exception e) {
						showShortToast("读取商品型号数据失败");
					}
				} else {
					showShortToast("读取商品型号数据失败");
				}
			}

			// Replaces commodityPrice with the chosen model's price and adds its name, id and
			// number before sending the commodity to checkout.
			private void buy(JSONObject commodityModel) {
				commodity.put("category", "commodity");
				commodity.put("commodityModel", commodityModel.get("modelName"));
				commodity.put("commodityPrice", commodityModel.get("price"));
				commodity.put("commodityModelId", commodityModel.get("id"));
				commodity.put("commodityModelNumber", commodityModel.get("number"));
				buyItems(commodity);
			}
		};

		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("commodityNumber", number);
		HttpRequestParam requestParam = new HttpRequestParam("http://shop.example:8616/crmStoreCommodityManage/getStoreCommodityDetail.action", requestParams);
		task.start(requestParam);
	}

}
