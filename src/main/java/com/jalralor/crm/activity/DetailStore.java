/*
 * Shows one store's details: onCreate reads the store id from the launching intent, starts loading
 * the logo and the main image, and then requests the store record, whose callback fills the text
 * views. The storeId field is shared by the info request, the apply request and the bundle passed
 * on, so it must be set before any of them runs. Tapping the apply button asks the server whether
 * an application is possible and, on a reply of "0", opens SubmitApplyForJob for the same store.
 */
package com.jalralor.crm.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.utils.CherryUtils;
import com.jalralor.utils.DataConvert;
import com.jalralor.utils.UrlUtils;
import com.jalralor.view.CircularImage;

import java.util.HashMap;
import java.util.Map;

/**
 * 店铺详细信息
 *
 */

public class DetailStore extends BaseActivity implements View.OnClickListener {

	private CircularImage logo; // 店铺logo
	private ImageView storeInfoStoreImageImageView;// 店铺主图
	private TextView name; // 店铺名称
	private TextView address; // 店铺地址
	private TextView contacts; // 联系人
	private TextView telephone; // 联系电话
	private TextView description; // 门店描述
	private TextView storePhone; // 门店电话

	private View btnApplyForJob; // 申请入驻

	/**
	 * Assigned once in onCreate from the "storeId" extra and read by both requests and by the
	 * bundle handed to SubmitApplyForJob.
	 */
	private Long storeId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail_store);
		// The views must exist before initEvents attaches the click listener to btnApplyForJob,
		// and both steps need the layout set just above.
		initViews();
		initEvents();
		// 获得门店的id
		storeId = DataConvert.toLong(getIntent().getExtras().get("storeId"));
		// 获得logo图片的URL
		String url = UrlUtils.createGetImageUrl(null, "shop", storeId, "logo");
		// The two image URLs differ only in the last argument, so the logo and the main image are
		// both looked up by the same store id.
		String urlMain = UrlUtils.createGetImageUrl(null, "shop", storeId,
				"main");
		// 加载logo图片
		CherryUtils.loadHttpImage(url, logo, Integer.MAX_VALUE, false,
				mAsyncTasks, R.drawable.default_image_small, null);
		// 加载店铺主图
		CherryUtils.loadHttpImage(urlMain, storeInfoStoreImageImageView,
				Integer.MAX_VALUE, false, mAsyncTasks,
				R.drawable.default_image_small, null);
		// Called last because the request puts storeId into its parameters.
		LoadStoreInfo();
	}

	@Override
	protected void initViews() {
		storeInfoStoreImageImageView = (ImageView) findViewById(R.id.storeInfoStoreImageImageView);
		logo = (CircularImage) findViewById(R.id.storeInfoLogoImageView);
		name = (TextView) findViewById(R.id.storeInfoStoreName);
		address = (TextView) findViewById(R.id.storeInfoStoreAddress);
		contacts = (TextView) findViewById(R.id.storeInfoStoreContacts);
		telephone = (TextView) findViewById(R.id.storeInfoStoreTelephone);
		description = (TextView) findViewById(R.id.storeInfoStoreDescription);
		storePhone = (TextView) findViewById(R.id.storeInfoStorePhone);
		btnApplyForJob = findViewById(R.id.btn_apply_for_job);
	}

	@Override
	protected void initEvents() {
		btnApplyForJob.setOnClickListener(this);
	}

	/**
	 * Runs the request on the thread pool executor, so it can run at the same time as the two
	 * image loads. The callback fills each text view and uses an empty string wherever a key is
	 * absent or null.
	 */
	private void LoadStoreInfo() {
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpResult result) {
				super.onPostExecute(result);
				// 假如返回的结果状态码为200，则表示服务器成功响应请求
				if (result.getStatusCode() == 200) {
					try {
						JSONObject storeObj = JSONObject.parseObject(result
								.getData());
						name.setText(storeObj.getString("storeName") == null ? ""
								: storeObj.getString("storeName"));
						contacts.setText(storeObj.getString("contacts") == null ? ""
								: storeObj.getString("contacts"));
						telephone
								.setText(storeObj.getString("telephone") == null ? ""
										: storeObj.getString("telephone"));
						description
								.setText(storeObj.getString("description") == null ? ""
										: storeObj.getString("description"));
						storePhone
								.setText(storeObj.getString("storePhone") == null ? ""
										: storeObj.getString("storePhone"));
						// Province, city, area and street are joined with single spaces, and the
						// spaces stay even when a part is missing; a record with only address "X"
						// shows as three spaces followed by "X".
						address.setText((storeObj.getString("provinceName") == null ? ""
								: storeObj.getString("provinceName"))
								+ " "
								+ (storeObj.getString("cityName") == null ? ""
										: storeObj.getString("cityName"))
								+ " "
								+ (storeObj.getString("areaName") == null ? ""
										: storeObj.getString("areaName"))
								+ " "
								+ (storeObj.getString("address") == null ? ""
										: storeObj.getString("address")));
					} catch (Exception e) {
						// Any exception while parsing the body or setting the text, such as a body
						// that is not a JSON object, ends here with the same message as a bad
						// status.
						showShortToast("读取店铺数据失败");
					}
				} else {
					showShortToast("读取店铺数据失败");
				}
			}
		};
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("storeId", storeId + "");
		task.executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR,
				new HttpAsyncTask.HttpRequestParam("http://shop-api.example:8616/myShopManager/getStoreById.action", // Url地址
						requestParams // 请求参数
				));
	}

	@Override
	public void onClick(View v) {
		// Compared by reference because btnApplyForJob is the only view that registers this
		// listener.
		if (v == btnApplyForJob) {
			applyForJob();
		}
	}

	// 点击申请入驻按钮
	private void applyForJob() {
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {

			@Override
			protected void onPostExecute(HttpResult result) {
				// The dialog is hidden and the button re-enabled before the result is checked, so
				// the button works again whatever the outcome.
				hideLoadingDialog();
				btnApplyForJob.setEnabled(true);
				super.onPostExecute(result);
				if (result.getStatusCode() == 200) {
					// A body of exactly "0" means the application may go ahead; any other body is
					// shown to the user as the message text.
					if ("0".equals(result.getData())) {
						Bundle bundle = new Bundle();
						bundle.putLong("storeId", storeId);
						startActivity(SubmitApplyForJob.class, bundle);
					} else {
						showShortToast(result.getData());
					}
				} else {
					showShortToast("向服务器请求数据失败，请稍后再试");
				}
			}
		};
		String url = "http://shop-api.example:8616/myShopManager/canApplyForJob.action";// 申请入驻
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("storeId", DataConvert.toString(storeId));
		// The button stays disabled until the response arrives, so repeated taps can't send
		// duplicate requests.
		btnApplyForJob.setEnabled(false);
		showLoadingDialog("请求数据中...", false);
		task.start(new HttpAsyncTask.HttpRequestParam(url, // Url地址
				requestParams// 请求参数
				));
	}
}
