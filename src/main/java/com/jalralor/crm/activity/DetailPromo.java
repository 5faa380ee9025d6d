/*
 * Shows the details of one promotion and the services and commodities it covers. onCreate closes
 * the screen if the intent has no extras or if promoId does not convert to a Long. Otherwise it
 * wires up the views and calls loadPromoDetail. When that request returns, it stores the promo
 * object in promoObj, fills the header through showPromoInfo and passes the items array to
 * PromoItemAdapter. The adapter is attached to the ListView and builds one row per item. A status
 * other than 200 only shows a failure toast.
 */
package com.jalralor.crm.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.adapters.MapAdapter;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.utils.CherryUtils;
import com.jalralor.utils.DataConvert;
import com.jalralor.utils.UrlUtils;
import com.jalralor.utils.UtilsDate;

import java.util.HashMap;
import java.util.Map;

@SuppressLint({ "InflateParams", "DefaultLocale" })
public class DetailPromo extends BaseActivity {

	private TextView tvName;
	private TextView tvStartTime;
	private TextView tvEndTime;
	private TextView tvDiscount;
	private TextView tvReduce;
	private TextView tvMaxBuyNumber;
	private ListView lvItems;

	private Long promoId;
	// Starts as an empty object and is replaced by the server's promo object before showPromoInfo
	// reads it.
	private JSONObject promoObj = new JSONObject();
	private PromoItemAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail_promo);

		Bundle bundle = getIntent().getExtras();
		if (bundle == null) {
			defaultFinish();
			return;
		}
		// A null result here ends the activity before any request is sent, so later code can rely
		// on promoId being set.
		promoId = DataConvert.toLong(bundle.get("promoId"));
		if (promoId == null) {
			defaultFinish();
			return;
		}

		initViews();
		initEvents();
		loadPromoDetail();
	}

	@Override
	protected void initViews() {
		tvName = (TextView) findViewById(R.id.name);
		tvStartTime = (TextView) findViewById(R.id.start_time);
		tvEndTime = (TextView) findViewById(R.id.end_time);
		tvDiscount = (TextView) findViewById(R.id.discount);
		tvReduce = (TextView) findViewById(R.id.reduce);
		tvMaxBuyNumber = (TextView) findViewById(R.id.max_buy_number);
		lvItems = (ListView) findViewById(R.id.listView1);

		// Unlike the package screen, this adapter is bound to the ListView, so rows come from the
		// list's normal view recycling.
		adapter = new PromoItemAdapter(this, lvItems);
	}

	@Override
	protected void initEvents() {

	}

	private void loadPromoDetail() {
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {

			@Override
			protected void onPostExecute(HttpResult result) {
				// The loading dialog is hidden whatever the outcome; a failure shows a
				// try-again-later toast rather than partial data.
				super.onPostExecute(result);
				hideLoadingDialog();
				if (result.getStatusCode() == 200) {
					JSONObject obj = JSONObject.parseObject(result.getData());
					promoObj = obj.getJSONObject("promo");
					JSONArray itemArr = obj.getJSONArray("items");

					showPromoInfo();
					adapter.addJsonArray(itemArr);
				} else {
					showShortToast("加载数据失败,请稍后再试");
				}
			}

		};

		String url = "http://shop-api.example:8616/crmPromo/getPromoDetail.action";
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("promoId", DataConvert.toString(promoId));

		showLoadingDialog("数据加载中...");
		task.start(new HttpAsyncTask.HttpRequestParam[] { new HttpAsyncTask.HttpRequestParam(url, requestParams) });
	}

	private void showPromoInfo() {
		tvName.setText(promoObj.getString("name"));
		tvStartTime.setText(UtilsDate.getString(promoObj.getDate("startTime"),
				"yyyy-MM-dd HH:mm"));
		tvEndTime.setText(UtilsDate.getString(promoObj.getDate("endTime"),
				"yyyy-MM-dd HH:mm"));
		Double discount = promoObj.getDouble("discount");
		// Discount and reduce are optional, and a missing one leaves its TextView with the text
		// from the layout. The discount is printed with no decimals using half-up rounding, so 8.5
		// shows as 9 and 7.4 as 7.
		if (discount != null)
			tvDiscount.setText(String.format("%.0f", discount));
		Double reduce = promoObj.getDouble("reduce");
		if (reduce != null)
			tvReduce.setText(CherryUtils.formatAmount(reduce));
		// getString turns a numeric maxBuyNumber into text, and a missing key gives null, which
		// leaves the view empty.
		tvMaxBuyNumber.setText(promoObj.getString("maxBuyNumber"));
	}

	private class PromoItemAdapter extends MapAdapter {

		public PromoItemAdapter(Context context,
				AdapterView<ListAdapter> adapterView) {
			super(context, adapterView);
		}

		/**
		 * Reuses the holder stored in the view's tag when there is one, so the view lookups and
		 * the strike-through setup happen only once per inflated row.
		 */
		private ViewHolder getViewHolder(View convertView) {
			ViewHolder holder = (ViewHolder) convertView.getTag();
			if (holder == null) {
				holder = new ViewHolder();
				holder.ivImage = (ImageView) convertView.findViewById(R.id.image);
				holder.ivCategory = (ImageView) convertView
						.findViewById(R.id.category);
				holder.tvName = (TextView) convertView.findViewById(R.id.name);
				holder.tvDescription = (TextView) convertView
						.findViewById(R.id.description);
				holder.tvType = (TextView) convertView.findViewById(R.id.type);
				holder.tvOriginalPrice = (TextView) convertView
						.findViewById(R.id.original_price);
				// Crosses out the original price so it reads as replaced by the promo price shown
				// next to it.
				holder.tvOriginalPrice.getPaint().setFlags(
						Paint.STRIKE_THRU_TEXT_FLAG);
				holder.tvPromoPrice = (TextView) convertView
						.findViewById(R.id.promo_price);
				holder.tvMaxBuyNumber = (TextView) convertView
						.findViewById(R.id.max_buy_number);
				convertView.setTag(holder);
			}
			return holder;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			JSONObject item = (JSONObject) this.data.get(position);

			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.item_promo_detail_item, null);
			}
			ViewHolder holder = getViewHolder(convertView);
			String number = item.getString("number");
			String category = item.getString("category");
			String url = null;
			LinearLayout llPrice = (LinearLayout) convertView
					.findViewById(R.id.ll_price);
			llPrice.setVisibility(View.VISIBLE);
			// The category decides which field names give the name, original price and type, and
			// which image folder is used. Any category other than service or commodity leaves url
			// null.
			if ("service".equals(category)) {
				holder.ivCategory.setImageResource(R.drawable.item_service);
				holder.tvName.setText(item.getString("serviceName"));
				holder.tvOriginalPrice.setText(String.format("%.2f",
						item.getDouble("servicePrice")));
				holder.tvDescription.setText(item.getString("description"));
				holder.tvType.setText(item.getString("serviceType"));
				url = UrlUtils.createGetImageUrl(null, "service",
						number, "main");
			} else if ("commodity".equals(category)) {
				holder.ivCategory.setImageResource(R.drawable.item_commodity);
				holder.tvName.setText(item.getString("commodityName"));
				holder.tvOriginalPrice.setText(String.format("%.2f",
						item.getDouble("commodityPrice")));
				holder.tvDescription.setText(item.getString("description"));
				holder.tvType.setText(item.getString("commodityModel"));
				url = UrlUtils.createGetImageUrl(null, "commodity",
						number, "main");
			}

			// A missing maxBuyNumber counts as 0, and 0 shows the no-limit label; null or 0 gives
			// the label, while 3 shows 3.
			Integer maxBuyNumber = item.getInteger("maxBuyNumber");
			if (maxBuyNumber == null) {
				maxBuyNumber = 0;
			}
			if (maxBuyNumber == 0) {
				holder.tvMaxBuyNumber.setText("不限购");
			} else {
				holder.tvMaxBuyNumber.setText(maxBuyNumber + "");
			}
			// The original price is printed with two fixed decimals through String.format, while
			// the promo price goes through CherryUtils.formatAmount.
			holder.tvPromoPrice.setText(CherryUtils.formatAmount(item
					.getDouble("promoPrice")));

			CherryUtils.loadHttpImage(url, holder.ivImage, 16384, true,
					DetailPromo.this.mAsyncTasks, R.drawable.default_image_small, null);

			return convertView;
		}

		private final class ViewHolder {
			public ImageView ivCategory;
			public ImageView ivImage;
			public TextView tvName;
			public TextView tvDescription;
			public TextView tvType;
			public TextView tvOriginalPrice;
			public TextView tvPromoPrice;
			public TextView tvMaxBuyNumber;
		}
	}
}
