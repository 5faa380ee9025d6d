/*
 * Shows the details of one package. onCreate reads the packageNumber extra, and initViews finds
 * the views and starts loadDataByServer. That method sends one HTTP request for the package detail
 * and loads the package's main image on its own. On status 200, bindDataToUI parses the JSON,
 * fills in the name, the two prices and the description, and hands the storePackageItems array to
 * PackageItemAdapter. The adapter is not attached to a list; it only builds one row view per item,
 * and those rows are added straight into a LinearLayout. For any other status this class only
 * hides the loading dialog.
 */
package com.jalralor.crm.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.adapters.MapAdapter;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.utils.CherryUtils;
import com.jalralor.utils.UrlUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 套餐详情
 */
public class DetailPackage extends BaseActivity {

	private TextView packageName;
	private TextView packageRegularPrice;
	private TextView packagePrice;
	private TextView packageDescription;
	private ImageView packageImageView;
	private LinearLayout packageItemList;
	/**
	 * Comes from the launching intent and is used twice: as the request parameter and to build the
	 * main image URL.
	 */
	private String packageNumber;
	/**
	 * Built with no AdapterView attached, so it only holds the item data and creates row views
	 * when asked.
	 */
	private PackageItemAdapter itemAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail_package);

		Intent intent = getIntent();
		// Precondition: the launching intent carries extras with a packageNumber, because
		// getExtras is dereferenced directly.
		packageNumber = intent.getExtras().getString("packageNumber");
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		packageName = (TextView) findViewById(R.id.packageName);
		packageRegularPrice = (TextView) findViewById(R.id.packageRegularPrice);
		packagePrice = (TextView) findViewById(R.id.packagePrice);
		packageDescription = (TextView) findViewById(R.id.packageDescriptionView);
		packageItemList = (LinearLayout) findViewById(R.id.packageItemList);
		itemAdapter = new PackageItemAdapter(this, null);

		packageImageView = (ImageView) findViewById(R.id.packageImageView);
		// Sets the image height to three quarters of the screen width, giving a 4:3 area; a
		// 1080-pixel-wide screen gets an 810-pixel image.
		packageImageView.getLayoutParams().height = (int) (mScreenWidth * 0.75f);

		// Loading starts from inside initViews, so every view field above must be assigned before
		// this call, including packageImageView, which the image load uses.
		loadDataByServer();
	}

	@Override
	protected void initEvents() {

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			this.defaultFinish();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void loadDataByServer() {

		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {

			@Override
			protected void onPostExecute(HttpResult result) {
				// The dialog is hidden before the status check, so it also closes when the request
				// fails.
				hideLoadingDialog();
				super.onPostExecute(result);
				if (result.getStatusCode() == 200) {
					bindDataToUI(result.getData());
				}
			}

		};

		String url = "http://shop-api.example:8616/crmStorePackageManage/getStorePackageDetail.action";
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("packageNumber", packageNumber);

		HttpAsyncTask.HttpRequestParam params = new HttpAsyncTask.HttpRequestParam(
				url, requestParams);

		showLoadingDialog("数据加载中...");
		task.start(new HttpAsyncTask.HttpRequestParam[] { params });

		// This image load runs apart from the detail request and passes null where the item rows
		// pass mAsyncTasks.
		String imageUrl = UrlUtils.createGetImageUrl(null, "package",
				packageNumber, "main");
		CherryUtils.loadHttpImage(imageUrl, packageImageView, 1000000, false,
				null, R.drawable.default_image_middle, null);
	}

	private void bindDataToUI(String result) {
		logWarn(result);
		// Expects a JSON object that holds a storePackage object and a storePackageItems array.
		JSONObject resultJson = JSONObject.parseObject(result);
		JSONObject p = resultJson.getJSONObject("storePackage");
		JSONArray pi = resultJson.getJSONArray("storePackageItems");
		packageName.setText(p.getString("titleName"));
		packagePrice.setText(CherryUtils.formatAmount(p.getDouble("price")));
		packageDescription.setText(p.getString("description"));
		packageRegularPrice.setText(CherryUtils.formatAmount(p
				.getDouble("regularPrice")));

		// Rows are appended, never replaced, so this method expects to run once per screen. Each
		// getView call gets a null convertView, so every item is given its own newly inflated row.
		itemAdapter.addJsonArray(pi);
		for (int i = 0; i < itemAdapter.getCount(); i++) {
			packageItemList.addView(itemAdapter.getView(i, null, null));
		}
	}

	public class PackageItemAdapter extends MapAdapter {

		public PackageItemAdapter(Context context,
				AdapterView<ListAdapter> adapterView) {
			super(context, adapterView);
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// With no convertView, a new row is inflated and its holder is stored in the view's
			// tag; a reused view gets back the holder that getViewHolder stored there.
			if (convertView == null) {
				convertView = DetailPackage.this.mInflater.inflate(
						R.layout.item_package_detail_list, null);
				holder = getViewHolder(convertView);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			JSONObject item = (JSONObject) getItem(position);
			bindData(item, holder);

			return convertView;
		}

		private ViewHolder getViewHolder(View convertView) {
			ViewHolder holder = new ViewHolder();
			holder.ivImage = (ImageView) convertView
					.findViewById(R.id.iv_image);
			holder.ivItemType = (ImageView) convertView
					.findViewById(R.id.iv_item_type);
			holder.tvDescription = (TextView) convertView
					.findViewById(R.id.tv_description);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tvNum = (TextView) convertView.findViewById(R.id.tv_num);
			holder.tvPrice = (TextView) convertView.findViewById(R.id.tv_price);
			holder.tvType = (TextView) convertView.findViewById(R.id.tv_type);
			convertView.setTag(holder);
			return holder;
		}

		@SuppressLint("DefaultLocale")
		private void bindData(JSONObject item, ViewHolder holder) {
			JSONObject itemObj = item.getJSONObject("item");
			String dataNumber = item.getString("dataNumber");
			String itemtype = item.getString("itemtype");
			// The image path uses the item type in lower case; for example, SERVICE becomes
			// service.
			String url = UrlUtils.createGetImageUrl(null,
					itemtype.toLowerCase(), dataNumber, "main");
			CherryUtils.loadHttpImage(url, holder.ivImage, 90000, true,
					DetailPackage.this.mAsyncTasks, R.drawable.default_image_middle, null);

			// The comparison is against the upper-case word, so only an exact SERVICE takes the
			// service branch. Every other value, including a lower-case service, is shown as a
			// commodity.
			if ("service".toUpperCase().equals(itemtype)) {
				holder.ivItemType.setImageResource(R.drawable.item_service);
				holder.tvName.setText(itemObj.getString("serviceName"));
				holder.tvDescription.setText(itemObj.getString("description"));
				holder.tvPrice.setText(CherryUtils.formatAmount(itemObj
						.getDouble("servicePrice")));
				holder.tvType.setText(itemObj.getString("serviceType"));
				holder.tvNum.setText(item.getString("itemNumber"));
			} else {
				// Commodity rows read commodityName, commodityPrice and commodityModel from the
				// nested item object, while itemNumber always comes from the outer entry.
				holder.ivItemType.setImageResource(R.drawable.item_commodity);
				holder.tvName.setText(itemObj.getString("commodityName"));
				holder.tvDescription.setText(itemObj.getString("description"));
				holder.tvPrice.setText(CherryUtils.formatAmount(itemObj
						.getDouble("commodityPrice")));
				holder.tvType.setText(itemObj.getString("commodityModel"));
				holder.tvNum.setText(item.getString("itemNumber"));
			}

		}

		private class ViewHolder {
			public ImageView ivImage;
			public ImageView ivItemType;
			public TextView tvName;
			public TextView tvDescription;
			public TextView tvNum;
			public TextView tvType;
			public TextView tvPrice;
		}
	}
}
