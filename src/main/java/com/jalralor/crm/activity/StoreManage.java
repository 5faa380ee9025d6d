/*
 * Shows one store's details. On creation it fetches the store record from the server as JSON,
 * keeps it in storeObj, and fills the text views, a banner image and a logo from it. The same
 * storeObj is passed as a JSON string to the edit screen from the action-bar modify item, and to
 * the map screen from the position button. Both do nothing until the fetch has set storeObj. After
 * a successful edit the record is reread from Config and redrawn, and RESULT_OK is passed back to
 * this screen's caller.
 */
package com.jalralor.crm.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.cache.FunctionCache;
import com.jalralor.config.Config;
import com.jalralor.imageloader.ImageLoader;
import com.jalralor.utils.CherryUtils;
import com.jalralor.utils.UrlUtils;
import com.jalralor.view.CircularImage;

/**
 * 门店信息页面
 * 
 */
public class StoreManage extends BaseActivity {
	// 门店编号
	private Long storeId;
	// 门店图片
	private ImageView storeInfoStoreImageImageView;
	// 门店LOGO
	private CircularImage logo;
	// 门店名称
	private TextView name;
	// 门店地址
	private TextView address;
	// 门店联系人
	private TextView contacts;
	// 联系人手机
	private TextView telephone;
	// 公司固话
	private TextView storePhone;
	// 门店描述
	private TextView description;
	// 编号
	private TextView storeInfoNumberId;
	// 门店位置按钮
	private Button btnViewStorePosition;

	// 省份名称，城市名称，区县名称，地址
	private String provinceName, cityName, areaName, addr;

	/**
	 * Parsed store record, null until the first successful fetch. It is shared by the menu
	 * handler, the position button and showStoreInfo, so each of them must check it or run only
	 * after it is set.
	 */
	private JSONObject storeObj;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_manage);
		initViews();
		initEvents();
		// Views must be bound before loadStoreInfo, because its callback writes into them.
		loadStoreInfo();
	}

	/**
	 * 读取门店信息
	 */
	private void loadStoreInfo() {
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpAsyncTask.HttpResult result) {
				// The dialog is hidden whatever the status, so a failed request leaves the page
				// empty but usable. Only a 200 response is parsed.
				hideLoadingDialog();
				super.onPostExecute(result);
				if (result.getStatusCode() == 200) {
					String storeInfoStr = result.getData();
					parseResult(storeInfoStr);
				}
			};
		};
		String url = "http://shop-server.example:8616/crmStoreInfoManage/getStoreInfo.action";
		showLoadingDialog("正在读取店铺数据...");
		// Runs on the shared thread pool instead of the serial default executor, so this request
		// does not queue behind other AsyncTasks. No request parameters are sent.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				new HttpAsyncTask.HttpRequestParam(url, null));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.modify_actionbar_menu, menu);
		// 处理修改功能
		MenuItem menuItem = menu.findItem(R.id.modify);
		if (menuItem != null) {
			// Without the MODIFY_STORE_INFO function the item is removed, so users lacking it
			// never see the edit entry.
			if (!FunctionCache.has("MODIFY_STORE_INFO")) {
				menu.removeItem(menuItem.getItemId());
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.modify:
			// Before the fetch completes there is no record to edit, so the tap is ignored.
			if (storeObj == null) {
				break;
			}
			Intent intent = new Intent(this, ModifyStoreInfo.class);
			intent.putExtra("store", storeObj.toJSONString());
			// Request code 2 is what onActivityResult checks to recognise a return from this
			// editor.
			startActivityForResult(intent, 2);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 2) {
				// The refreshed record is read from Config, not from the returned Intent, so the
				// editor's result data is never used here.
				storeObj = Config.getStoreObj();
				//清除缓存以及View的标记。
				ImageLoader.clearLoader(logo);
				ImageLoader.clearLoader(storeInfoStoreImageImageView);
				showStoreInfo();
				// Passes the change on to whoever opened this screen, so that screen can refresh
				// too.
				setResult(Activity.RESULT_OK);
			}
		}
	};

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
		storeInfoNumberId = (TextView) findViewById(R.id.storeInfoNumberId);
		btnViewStorePosition = (Button) findViewById(R.id.btn_view_store_position);
	}

	@Override
	protected void initEvents() {
		btnViewStorePosition.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (storeObj == null) {
					return;
				}
				Bundle bundle = new Bundle();
				bundle.putString("store", storeObj.toJSONString());
				startActivity(StoreMapActivity.class, bundle);
			}
		});
	}

	/**
	 * 解析返回的结果
	 * 
	 * @param result
	 */
	private void parseResult(String result) {
		// The newly parsed object replaces any earlier record before the views are redrawn.
		storeObj = JSONObject.parseObject(result);
		showStoreInfo();
	}

	/**
	 * 在界面上显示门店信息<br>
	 * 
	 */
	private void showStoreInfo() {
		// 显示门店信息。
		storeId = storeObj.getLong("id");
		// Each text field falls back to an empty string when its key is absent or null.
		name.setText(storeObj.getString("storeName") == null ? "" : storeObj
				.getString("storeName"));
		contacts.setText(storeObj.getString("contacts") == null ? "" : storeObj
				.getString("contacts"));
		telephone.setText(storeObj.getString("telephone") == null ? ""
				: storeObj.getString("telephone"));
		description.setText(storeObj.getString("description") == null ? ""
				: storeObj.getString("description"));
		storePhone
				.setText(storeObj.getString("storePhone") == null ? ""
						: storeObj.getString("storePhone"));
		storeInfoNumberId.setText(storeObj.getString("number") == null ? ""
				: storeObj.getString("number"));
		provinceName = storeObj.getString("provinceName");
		cityName = storeObj.getString("cityName");
		areaName = storeObj.getString("areaName");
		addr = storeObj.getString("address");
		// The address line is the province, city, area and street parts joined by single spaces.
		address.setText(provinceName + " " + cityName + " " + areaName + " "
				+ addr);
		// Both image URLs use storeId, which is set at the top of this method, so the images must
		// load after it.
		loadStoreImage();
		loadStoreLogo();
	}

	/**
	 * 下载门店图片。
	 */
	private void loadStoreImage() {
		// 根据设备屏幕宽度来确定图片高度，宽高比为16:5
		ViewGroup.LayoutParams layoutparams = storeInfoStoreImageImageView.getLayoutParams();
		// The height follows a 16:5 ratio of the screen width. For example, a 1080-pixel-wide
		// screen gives 1080 × 5 / 16 = 337.5, truncated to 337.
		layoutparams.height = (int) (mScreenWidth * (5.00/16.00));
		// The image URL is built from the "shop" type, the store id and the "main" slot. The size
		// limit is passed as the single product 400 × 320 = 128000.
		String url = UrlUtils.createGetImageUrl(null, "shop", storeId, "main");
		// 开始异步加载图片。支持的图片最大宽高为400*320。
		CherryUtils.loadHttpImage(url, storeInfoStoreImageImageView, 400 * 320,
				false, mAsyncTasks, R.drawable.default_image_large, null);
	}

	/**
	 * 下载门店Logo
	 */
	private void loadStoreLogo() {
		// Uses the same URL builder as the banner, with the "logo" slot. The limit is passed as
		// 192 × 192 = 36864, and a smaller default drawable is used.
		String url = UrlUtils.createGetImageUrl(null, "shop", storeId, "logo");
		// 开始异步加载图片。支持的图片最大宽高为192*192。
		CherryUtils.loadHttpImage(url, logo, 192 * 192, false, mAsyncTasks,
				R.drawable.default_image_small, null);
	}
}
