/*
 * Builds the home screen: a pull-to-refresh scroll view holding an advert slideshow, three
 * shortcut buttons with red-dot badges, and up to two recent store activities. init(), also run by
 * a pull-down, fetches adverts first, and the advert callback then fetches store activities, so
 * one refresh makes both requests in turn. A broadcast receiver registered in onCreateView turns
 * incoming messages into badge visibility, and tapping a button hides its badge again. Store
 * activity rows come from the inner adapter but are added directly to a LinearLayout.
 */
package com.jalralor.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.Cherry;
import com.jalralor.R;
import com.jalralor.activity.BaseFragment;
import com.jalralor.adapters.MapAdapter;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.crm.activity.ChatMessageManage;
import com.jalralor.crm.activity.StoreActivity;
import com.jalralor.crm.activity.StoreActivityDetail;
import com.jalralor.crm.activity.StoreReservation;
import com.jalralor.crm.activity.ViewAdvert;
import com.jalralor.enums.AdvertType;
import com.jalralor.imageloader.ImageLoader;
import com.jalralor.net.RequestResult;
import com.jalralor.pulltorefresh.PullToRefreshBase;
import com.jalralor.pulltorefresh.PullToRefreshScrollView;
import com.jalralor.smack.Msg;
import com.jalralor.utils.CherryUtils;
import com.jalralor.utils.UrlUtils;
import com.jalralor.utils.UtilsDate;
import com.jalralor.view.ImageSlideView;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("InflateParams")
public class FragmentIndex extends BaseFragment implements View.OnClickListener {

	/**
	 * Request codes for startActivityForResult; onActivityResult compares against them to decide
	 * whether to reload store activities.
	 */
	private static final int RC_STORE_ACTIVITY = 1;
	private static final int RC_VIEW_STOREACTIVITY_DETAIL = 10;
	
	private PullToRefreshScrollView mPullScrollView;
	private LinearLayout llMainButtonContainer;
	private LinearLayout llStoreActivityContainer;
	private RelativeLayout btnShopActivity;
	private RelativeLayout btnMyReservation;
	private RelativeLayout btnMyMessage;
	private ImageView ivShopActivityRedPoint;
	private ImageView ivMyReservationRedPoint;
	private ImageView ivMyMessageRedPoint;
	
	private StoreActivityAdapter storeActivityAdapter;
	
	private BroadcastReceiver receiver;
	private ImageSlideView isv;
	
	/**
	 * Set at the end of initEvents; until then reloadData does nothing, since the views and
	 * adapter it needs are not yet bound.
	 */
	private boolean isInit = false;
	
	/**
	 * Shared by every server-loaded slide; the local fallback slides get no listener. The slide
	 * data must be a JSONObject, and the advert screen opens only when its "url" is non-empty,
	 * receiving the whole advert serialized under "advert".
	 */
	private ImageSlideView.PageItem.PageItemClickListener pageItemClickListener = new ImageSlideView.PageItem.PageItemClickListener(){
		@Override
		public void onItemClick(ImageSlideView.PageItem pageItem) {
			JSONObject data = (JSONObject) pageItem.data;
			String url = data.getString("url");
			if(!TextUtils.isEmpty(url)) {
    		   Bundle bundle = new Bundle();
    		   bundle.putString("advert", JSON.toJSONString(pageItem.data));
    		   startActivity(ViewAdvert.class, bundle);
    		}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The pull-to-refresh wrapper is stored in mView as the fragment's root view, and the
		// inflated layout goes inside its inner ScrollView.
		mPullScrollView = new PullToRefreshScrollView(getActivity());
		mView = mPullScrollView;
		ScrollView mScrollView = mPullScrollView.getRefreshableView();
		View view = View.inflate(getActivity(), R.layout.layout_main_index, null);
		mScrollView.addView(view);
		
		// Expects a JSON string in the "msg" extra; null or blank strings are ignored, otherwise
		// the JSON is mapped to a Msg and turned into a badge.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String msgStr = intent.getExtras().getString("msg");
				if(msgStr != null && msgStr.trim().length() > 0) {
					JSONObject json = JSONObject.parseObject(msgStr);
					Msg msg = JSON.toJavaObject(json, Msg.class);
					resolveMsg(msg);
				}
			}
		};
		// Only broadcasts with this action reach the receiver; it stays registered until onDestroy
		// unregisters it.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.jalralor.MainActivity");
		getActivity().registerReceiver(receiver, filter);
		
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroy() {
		getActivity().unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	protected void initViews() {
		llMainButtonContainer = (LinearLayout) findViewById(R.id.ll_main_button_container);
		llStoreActivityContainer = (LinearLayout) findViewById(R.id.ll_store_activity_container);
		btnShopActivity = (RelativeLayout) findViewById(R.id.shop_activity_button);
		btnMyReservation = (RelativeLayout) findViewById(R.id.my_reservation_button);
		btnMyMessage = (RelativeLayout) findViewById(R.id.my_message_button);
		ivShopActivityRedPoint = (ImageView) findViewById(R.id.shop_activity_red_point);
		ivMyReservationRedPoint = (ImageView) findViewById(R.id.my_reservation_red_point);
		ivMyMessageRedPoint = (ImageView) findViewById(R.id.my_message_red_point);
		isv = (ImageSlideView) findViewById(R.id.imageSlideView1);
		storeActivityAdapter = new StoreActivityAdapter(getActivity(), null);
	}

	@Override
	protected void initEvents() {
		btnShopActivity.setOnClickListener(this);
		btnMyReservation.setOnClickListener(this);
		btnMyMessage.setOnClickListener(this);
		
		// Runs once: the listener removes itself on the first layout pass, so the 4.5 aspect ratio
		// is applied after the container has been measured and is not reapplied on later layouts.
		llMainButtonContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
			@Override
			public void onGlobalLayout() {
				llMainButtonContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				CherryUtils.setViewAspect(llMainButtonContainer, 4.5);
			}
		});
		
		// Pull-down reruns the whole chain (adverts, then store activities); pull-up does nothing.
		mPullScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>(){
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				init();
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
			}
		});
		
		isInit = true;
	}
	
	/**
	 * Requests page 1 with 2 rows, so the home screen shows at most two store activities. On HTTP
	 * 200 the adapter contents are replaced and the rows rebuilt; a parse failure shows a toast,
	 * and any other status leaves the old rows in place.
	 */
	private void loadNewStoreActivity() {
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks){
			@Override
			protected void onPostExecute(HttpAsyncTask.HttpResult result) {
				super.onPostExecute(result);
				
				// The refresh indicator is closed here because this request is the last step of
				// the refresh chain.
				if(mPullScrollView.isPullRefreshing()){
					mPullScrollView.onPullDownRefreshComplete();
					mPullScrollView.setLastUpdatedLabel(UtilsDate.getString(new Date(), "yyyy-MM-dd HH:mm:ss"));
				}
				
				if(result.getStatusCode() == 200){
					try{
						final JSONArray arr = JSON.parseArray(result.getData());
						storeActivityAdapter.clear();
						storeActivityAdapter.addJsonArray(arr);
						showStoreActivitys();
					}catch(Exception e){
						showShortToast("加载店铺动态数据失败");
						e.printStackTrace();
					}
				}
			}
		};
		
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("page", "1");
		requestParams.put("rows", "2");
		String url = "http://api.example:8616/crmStoreActivity/getList.action";
		task.start(new HttpAsyncTask.HttpRequestParam[]{new HttpAsyncTask.HttpRequestParam(url, requestParams)});
	}
	
	/**
	 * Reloads only the store activities, not the adverts.
	 */
	public void reloadData() {
		if(isInit) {
			loadNewStoreActivity();
		}
	}
	
	/**
	 * Clears the container first so rows are not duplicated; each position gets getView with a
	 * null convertView, so every row is newly inflated.
	 */
	private void showStoreActivitys() {
		llStoreActivityContainer.removeAllViews();
		for(int i=0; i<storeActivityAdapter.getCount(); i++) {
			View view = storeActivityAdapter.getView(i, null, null);
			llStoreActivityContainer.addView(view);
		}
	}

	/**
	 * Coming back from the store activity list always reloads; coming back from a detail screen
	 * reloads only when the result code is not 0, the value of RESULT_CANCELED.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == RC_STORE_ACTIVITY){
			loadNewStoreActivity();
		}else if(requestCode == RC_VIEW_STOREACTIVITY_DETAIL && resultCode != 0) {
			loadNewStoreActivity();
		}
	}

	/**
	 * Fallback slideshow of five bundled images (item type 1, no data, no click listener); init
	 * must follow the addItem calls.
	 */
	private void addLocalAdverts() {
		isv.addItem(new ImageSlideView.PageItem(1, R.drawable.slide_1, null, null));
		isv.addItem(new ImageSlideView.PageItem(1, R.drawable.slide_2, null, null));
		isv.addItem(new ImageSlideView.PageItem(1, R.drawable.slide_3, null, null));
		isv.addItem(new ImageSlideView.PageItem(1, R.drawable.slide_4, null, null));
		isv.addItem(new ImageSlideView.PageItem(1, R.drawable.slide_5, null, null));
		isv.init(mContext);
	}
	
	/**
	 * The slideshow is cleared on every response. A 200 response whose result is 0 and whose array
	 * is non-empty gives one type-2 slide per advert, with the image URL built from the advert id.
	 * An empty array, a parse exception or a non-200 status falls back to local images. A 200 with
	 * a nonzero result leaves the slideshow empty.
	 */
	private void loadAdverts() {
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks){
			@Override
			protected void onPostExecute(HttpAsyncTask.HttpResult result) {
				super.onPostExecute(result);
				isv.clearItem();
				if(result.getStatusCode() == 200) {
					try{
						RequestResult rr = JSON.parseObject(result.getData(), RequestResult.class);
						if(rr.getResult() == 0) {
							final JSONArray arr = (JSONArray) rr.getData();
							if(arr.size() > 0) {
								for(int i=0; i<arr.size(); i++) {
									JSONObject ad = arr.getJSONObject(i);
									Long advertId = ad.getLong("id");
									String imgUrl = UrlUtils.createGetImageUrl(null, "advert", advertId, "main");
									// Only a pull refresh registers each image URL with
									// ImageLoader.addForceLoad; a normal load does not.
									if(mPullScrollView.isPullRefreshing()){
										ImageLoader.addForceLoad(imgUrl);
									}
									ImageSlideView.PageItem pi = new ImageSlideView.PageItem(2, -1, imgUrl, ad);
									pi.setItemClickListener(pageItemClickListener);
									isv.addItem(pi);
								}
								isv.init(mContext);
							}else{
								addLocalAdverts();
							}
						}
					}catch(Exception e){
						addLocalAdverts();
					}
				}else{
					addLocalAdverts();
				}
				
				// Runs whatever the advert outcome, so store activities always load after the
				// adverts.
				loadNewStoreActivity();
			}
		};
		
		String url = "http://api.example:8616/crmAdvert/getNewAdvertList.action";
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("type", AdvertType.CX_APP_MAIN_TOP.getValue());
		task.start(new HttpAsyncTask.HttpRequestParam[]{new HttpAsyncTask.HttpRequestParam(url, requestParams)});
	}
	
	@Override
	protected void init() {
		loadAdverts();
	}

	@Override
	public void onClick(View v) {
		// Each button hides its own badge before navigating. The message and shop-activity buttons
		// also remove their stored flags ("newMessage", "newShopActivity"); the reservation button
		// removes none.
		if(v == btnMyMessage) {
			ivMyMessageRedPoint.setVisibility(View.GONE);
			Cherry.removeSetting("newMessage");
			startActivity(ChatMessageManage.class);
		}else if(v == btnShopActivity) {
			ivShopActivityRedPoint.setVisibility(View.GONE);
			Cherry.removeSetting("newShopActivity");
			Bundle bundle = new Bundle();
			// Opened with mode 1; its result code RC_STORE_ACTIVITY makes onActivityResult reload
			// the list.
			bundle.putInt("mode", 1);
			startActivityForResult(StoreActivity.class, RC_STORE_ACTIVITY, bundle);
		}else if(v == btnMyReservation) {
			ivMyReservationRedPoint.setVisibility(View.GONE);
			startActivity(StoreReservation.class);
		}
	}
	
	/**
	 * Maps Msg type 0 to messages, 1 to reservations and 3 to shop activities; other types are
	 * ignored. Badges are only shown here and only hidden in onClick.
	 */
	private void resolveMsg(Msg msg) {
		switch (msg.getType()) {
		case 0:
			ivMyMessageRedPoint.setVisibility(View.VISIBLE);
			break;
		case 1:
			ivMyReservationRedPoint.setVisibility(View.VISIBLE);
			break;
		case 3:
			ivShopActivityRedPoint.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	/**
	 * Given a null adapter view because showStoreActivitys places its rows into a LinearLayout by
	 * hand.
	 */
	private class StoreActivityAdapter extends MapAdapter {

		public StoreActivityAdapter(Context context, AdapterView<ListAdapter> adapterView) {
			super(context, adapterView);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				convertView = View.inflate(context, R.layout.layout_main_store_activity_item, null);
			}
			
			ViewHolder holder = getViewHolder(convertView);
			// Items are JSONObjects, as added by addJsonArray in loadNewStoreActivity.
			final JSONObject obj = (JSONObject) getItem(position);
			
			Long id = obj.getLong("id");
			
			String url = UrlUtils.createGetImageUrl(null, "storeActivity", id, "main");
			
			CherryUtils.loadHttpImage(url, holder.ivMainImage, 280000, true, mAsyncTasks, R.drawable.default_image_large, null);

			holder.tvTitle.setText(obj.getString("title"));
			holder.tvStoreName.setText(obj.getString("storeName"));
			// The price block shows only when both prices exist and the original is above zero,
			// which also prevents dividing by zero. The discount is the price ratio times ten,
			// rounded to one decimal: prePrice 68 and orgPrice 100 give 6.8, shown as "6.8 折".
			Double discountPrice = obj.getDouble("prePrice");
			Double originalPrice = obj.getDouble("orgPrice");
			if(discountPrice != null && originalPrice != null && originalPrice > 0.0){
				double discount = CherryUtils.round((discountPrice/originalPrice*10), 1);
				holder.tvDiscountPrice.setText("￥" + CherryUtils.formatAmount(discountPrice));
				holder.tvOriginalPrice.setText(
						"￥" + CherryUtils.formatAmount(originalPrice));
				holder.tvDiscount.setText(discount+" 折");
				((View)holder.tvDiscountPrice.getParent()).setVisibility(View.VISIBLE);
			}else{
				((View)holder.tvDiscountPrice.getParent()).setVisibility(View.GONE);
			}
			
			// The state is judged against the server's "currentTime", not the device clock. With
			// neither start nor end it shows as begun; before the start it shows not begun; after
			// the end it shows ended; otherwise begun. The start check comes first, so it decides
			// the state when both could apply.
			Date startTime = obj.getDate("startTime");
			Date endTime = obj.getDate("endTime");
			Date currentTime = obj.getDate("currentTime");
			if(startTime == null && endTime == null) {
				holder.tvState.setText(R.string.store_activity_begin_text);
				holder.tvState.setTextColor(getResources().getColor(R.color.store_activity_begin_text_color));
				holder.tvState.setBackgroundResource(R.drawable.store_activity_begin_bg);
			} else if(startTime != null && UtilsDate.compare(currentTime, startTime) == -1) {
				holder.tvState.setText(R.string.store_activity_not_begin_text);
				holder.tvState.setTextColor(getResources().getColor(R.color.store_activity_not_begin_text_color));
				holder.tvState.setBackgroundResource(R.drawable.store_activity_not_begin_bg);
			} else if(endTime != null && UtilsDate.compare(currentTime, endTime) == 1) {
				holder.tvState.setText(R.string.store_activity_end_text);
				holder.tvState.setTextColor(getResources().getColor(R.color.store_activity_end_text_color));
				holder.tvState.setBackgroundResource(R.drawable.store_activity_end_bg);
			} else {
				holder.tvState.setText(R.string.store_activity_begin_text);
				holder.tvState.setTextColor(getResources().getColor(R.color.store_activity_begin_text_color));
				holder.tvState.setBackgroundResource(R.drawable.store_activity_begin_bg);
			}
			
			String status = obj.getString("status");
			// INVISIBLE rather than GONE keeps the label's space, so the row layout does not
			// shift.
			if("CANCELED".equals(status)) {
				holder.tvCanceled.setVisibility(View.VISIBLE);
			} else {
				holder.tvCanceled.setVisibility(View.INVISIBLE);
			}
			
			// A new listener is set on every call, capturing this row's id, so a reused view would
			// never open a stale activity.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putLong("storeActivityId", id);
					startActivityForResult(StoreActivityDetail.class, RC_VIEW_STOREACTIVITY_DETAIL, bundle);
				}
			});
			
			return convertView;
		}
		
		/**
		 * The holder is cached in the view's tag. Child lookups and the strike-through on the
		 * original price happen only on the first call for a view.
		 */
		private ViewHolder getViewHolder(View convertView){
			ViewHolder holder = null;
			if(convertView.getTag() != null){
				holder = (ViewHolder) convertView.getTag();
			}else{
				holder = new ViewHolder();
				holder.tvState = (TextView) convertView.findViewById(R.id.tv_state);
				holder.ivMainImage = (ImageView) convertView.findViewById(R.id.iv_main_image);
				holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_name);
				holder.tvStoreName = (TextView) convertView.findViewById(R.id.tv_store_name);
				holder.tvDiscountPrice = (TextView) convertView.findViewById(R.id.tv_discount_price);
				holder.tvDiscount = (TextView) convertView.findViewById(R.id.tv_discount);
				holder.tvOriginalPrice = (TextView) convertView.findViewById(R.id.tv_original_price);
				holder.tvOriginalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
				holder.tvCanceled = (TextView) convertView.findViewById(R.id.tv_canceled);
				convertView.setTag(holder);
			}
			return holder;
		}
		
		private class ViewHolder {
			public TextView tvState;
			public ImageView ivMainImage;
			public TextView tvTitle;
			public TextView tvStoreName;
			public TextView tvDiscount;
			public TextView tvDiscountPrice;
			public TextView tvOriginalPrice;
			public TextView tvCanceled;
		}
	}
	
}
