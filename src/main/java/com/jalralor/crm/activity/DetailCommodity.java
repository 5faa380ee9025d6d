/*
 * Shows one store commodity, keyed by the commodity number passed in the launching intent. That
 * number drives three separate loads: the main image, a detail request that fills in the name and
 * description and adds one row per model with its price, and an album request that adds one
 * captioned image row per entry. initViews must run first, because it binds the views and the
 * inflater that the response callbacks write into. Both HTTP tasks are registered in mAsyncTasks
 * and run on the thread-pool executor, so their responses can arrive in either order. Only the
 * detail response closes the loading dialog.
 */
package com.jalralor.crm.activity;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.asyncTask.HttpAsyncTask.HttpRequestParam;
import com.jalralor.utils.CherryUtils;
import com.jalralor.utils.DataConvert;
import com.jalralor.utils.UrlUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("InflateParams")
public class DetailCommodity extends BaseActivity {
	/**
	 * Read from the intent extras in onCreate and used as the key for the main image, the detail
	 * request and the album request.
	 */
	private String commodityNumber;
	private TextView tvName;
	private TextView tvDescription;
	private ImageView ivTitleImage;
	private LayoutInflater inflater;
	private LinearLayout llCommodityImages;
	private LinearLayout llCommodityModels;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_detail_commodity);
		// Must come before the image load and the requests, since they use ivTitleImage and the
		// callbacks use the inflater and container layouts bound here.
		initViews();
		initEvents();
		
		// 读取商品编号
		commodityNumber = super.getIntent().getExtras().getString("commodityNumber");

		// 加载商品图片
		String url = UrlUtils.createGetImageUrl(null, "commodity", commodityNumber, "main");
		CherryUtils.loadHttpImage(url, ivTitleImage, Integer.MAX_VALUE, false, this.mAsyncTasks, R.drawable.default_image_large, null);
		
		// Shown before both requests start, but only loadCommodity's callback hides it, so the
		// album may still be loading after it closes.
		super.showLoadingDialog("正在载入数据...");
		// 加载商品详细信息
		this.loadCommodity();
		// 加载商品相册
		this.loadCommodityAlbumImages();
	}

	/**
	 * Inflates one model row, fills in the model name and formatted price, and appends it to
	 * llCommodityModels; a null object still adds the row with its layout's default text.
	 */
	private void addCommodityModels(JSONObject typeObj) {
		View view = inflater.inflate(R.layout.layout_commodity_model_detail, null);
		TextView tv1 = (TextView) view.findViewById(R.id.model);
		TextView tv2 = (TextView) view.findViewById(R.id.price);
		if (typeObj != null) {
			tv1.setText(typeObj.getString("modelName"));
			tv2.setText(CherryUtils.formatAmount(typeObj.getDouble("price")));
		}
		this.llCommodityModels.addView(view);
	}
	
	/**
	 * Adds one album row whose image is fetched by image id alone; the other URL parts are passed
	 * as null.
	 */
	private void addCommodityImage(Long imageId, String description) {
		View view = this.inflater.inflate(R.layout.layout_image_detail, null);
		ImageView ivImage = (ImageView) view.findViewById(R.id.image);
		TextView tvDescription = (TextView) view.findViewById(R.id.description);
		tvDescription.setText(description);
		// 加载商品图片
		String url = UrlUtils.createGetImageUrl(imageId, null, null, null);
		CherryUtils.loadHttpImage(url, ivImage, Integer.MAX_VALUE, false, this.mAsyncTasks, R.drawable.default_image_large, null);
		this.llCommodityImages.addView(view);
	}

	// 加载店铺商品详细信息
	private void loadCommodity() {
		HttpAsyncTask task = new HttpAsyncTask(this.mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpResult result) {
				// Hidden before the status check so the dialog closes on success, on HTTP failure
				// and on parse failure alike.
				DetailCommodity.this.hideLoadingDialog();
				super.onPostExecute(result);
				if (result.getStatusCode() == 200) {
					try {
						JSONObject obj = JSONObject.parseObject(result.getData());
						JSONObject commodityObj = obj.getJSONObject("storeCommodity");
						JSONArray typesArr = obj.getJSONArray("commodityModels");
						// When the commodity has no model entries, one row is built from its own
						// model and price fields. An empty array gives exactly one row, while
						// three entries give three rows and no fallback row.
						if (typesArr.isEmpty()) {
							JSONObject typeObj = new JSONObject();
							typeObj.put("modelName", commodityObj.get("commodityModel"));
							typeObj.put("price", commodityObj.get("commodityPrice"));
							DetailCommodity.this.addCommodityModels(typeObj);
						}
						for (int i = 0; i < typesArr.size(); i++) {
							JSONObject typeObj = typesArr.getJSONObject(i);
							DetailCommodity.this.addCommodityModels(typeObj);
						}
						tvName.setText(commodityObj.getString("commodityName"));
						tvDescription.setText(commodityObj.getString("description"));
					} catch (Exception e) {
						DetailCommodity.this.showShortToast("读取店铺商品数据失败");
					}
				} else {
					DetailCommodity.this.showShortToast("读取店铺商品数据失败");
				}
			}
		};
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("commodityNumber", commodityNumber);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpRequestParam("http://shop.example:8616/crmStoreCommodityManage/getStoreCommodityDetail.action", requestParams));
	}

	// 加载商品图片
	private void loadCommodityAlbumImages() {
		HttpAsyncTask task = new HttpAsyncTask(this.mAsyncTasks) {
			@SuppressWarnings("unchecked")
			@Override
			protected void onPostExecute(HttpResult result) {
				super.onPostExecute(result);
				int statusCode = result.getStatusCode();
				try {
					// A non-200 status is ignored without a message; only an exception while
					// parsing or reading the list shows the album failure toast.
					if (statusCode == 200) {
						JSONObject obj = JSONObject.parseObject(result.getData());
						// A response without imageList leaves the album section empty.
						if (obj.containsKey("imageList")) {
							// fastjson parses arrays into JSONArray, which is a List, and objects
							// into JSONObject, which is a Map<String, Object>, so this cast holds.
							List<Map<String, Object>> imageList = (List<Map<String, Object>>) obj.get("imageList");
							for (int i = 0; i < imageList.size(); i++) {
								Map<String, Object> image = imageList.get(i);
								Long imageId = DataConvert.toLong(image.get("id"));
								String desc = DataConvert.toString(image.get("description"));
								addCommodityImage(imageId, desc);
							}
						}
					}
				} catch (Exception e) {
					showShortToast("读取商品相册失败");
				}
			}
		};
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("dataId", commodityNumber);
		requestParams.put("category", "commodity");
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpRequestParam("http://shop.example:8616/crmAlbumManage/getOneAlbumWithImageList.action", requestParams));
	}

	@Override
	protected void initViews() {
		inflater = LayoutInflater.from(this);
		llCommodityModels = (LinearLayout) super.findViewById(R.id.ll_commodity_models);
		llCommodityImages = (LinearLayout) super.findViewById(R.id.ll_commodity_images);
		tvName = (TextView) super.findViewById(R.id.name);
		tvDescription = (TextView) super.findViewById(R.id.description);
		ivTitleImage = (ImageView) super.findViewById(R.id.title_image);
		// Gives the header image a 4:3 box: on a 1080-pixel-wide screen the height becomes (int)
		// (1080 * 0.75) = 810 pixels.
		ivTitleImage.getLayoutParams().height = (int) (mScreenWidth * 0.75f);
	}

	/**
	 * Nothing is wired here; this screen handles no clicks.
	 */
	@Override
	protected void initEvents() {}

}
