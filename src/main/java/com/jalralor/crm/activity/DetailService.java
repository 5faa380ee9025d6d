/*
 * Shows one store service: its main image, its name and description, one row per service type with
 * its price, and the images from its album. onCreate wires up the views, reads serviceNumber,
 * starts loading the title image and then sends two separate requests. loadService fetches the
 * detail and loadServiceAlbumImages fetches the album, and each adds rows to its own LinearLayout
 * when it returns. Only the detail request closes the loading dialog, and each request reports its
 * own failure with a toast.
 */
package com.jalralor.crm.activity;

import android.annotation.SuppressLint;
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
import com.jalralor.utils.CherryUtils;
import com.jalralor.utils.DataConvert;
import com.jalralor.utils.UrlUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("InflateParams")
public class DetailService extends BaseActivity {

	private TextView tvName;
	private TextView tvDescription;
	private ImageView ivTitleImage;
	private LinearLayout llServiceTypes;
	private LinearLayout llServiceImages;
	/**
	 * Created in initViews, and both add methods depend on it, so initViews must run before either
	 * request returns.
	 */
	private LayoutInflater inflater;

	private String serviceNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail_service);

		// Views are wired before the extras are read, so ivTitleImage already exists when the
		// image load below starts.
		initViews();
		initEvents();

		Bundle bundle = getIntent().getExtras();
		// Precondition: the intent carries extras with a serviceNumber, because the bundle is used
		// without a null check.
		serviceNumber = bundle.getString("serviceNumber");

		String url;
		url = UrlUtils.createGetImageUrl(null, "service",
				serviceNumber, "main");
		CherryUtils.loadHttpImage(url, ivTitleImage, Integer.MAX_VALUE, false,
				mAsyncTasks, R.drawable.default_image_small, null);

		showLoadingDialog("正在载入数据...");
		loadService(serviceNumber);
		loadServiceAlbumImages(serviceNumber);
	}

	private void addServiceType(JSONObject typeObj) {
		View view = inflater.inflate(R.layout.layout_service_type_detail, null);
		TextView tv1 = (TextView) view.findViewById(R.id.type);
		TextView tv2 = (TextView) view.findViewById(R.id.price);

		// A null typeObj still adds a row, left with whatever text the layout holds.
		if (typeObj != null) {
			tv1.setText(typeObj.getString("serviceType"));
			tv2.setText(CherryUtils.formatAmount(typeObj.getDouble("price")));
		}

		llServiceTypes.addView(view);
	}

	private void addServiceImage(Long imageId, String description) {
		View view = inflater.inflate(R.layout.layout_image_detail, null);
		ImageView ivImage = (ImageView) view.findViewById(R.id.image);
		TextView tvDescription = (TextView) view.findViewById(R.id.description);

		tvDescription.setText(description);
		// Album images are fetched by numeric id alone, with the category, number and size
		// arguments left null.
		String url = UrlUtils.createGetImageUrl(imageId, null, null, null);
		CherryUtils.loadHttpImage(url, ivImage, Integer.MAX_VALUE, false,
				mAsyncTasks, R.drawable.default_image_middle, null);
		llServiceImages.addView(view);
	}

	private void loadService(String number) {
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpResult result) {
				// Hidden before the status check so the dialog closes however the detail request
				// ends; the album request never touches it.
				hideLoadingDialog();
				super.onPostExecute(result);
				if (result.getStatusCode() == 200) {
					try {
						JSONObject obj = JSONObject.parseObject(result.getData());
						JSONObject serviceObj = obj.getJSONObject("storeService");
						JSONArray typesArr = obj.getJSONArray("serviceTypes");
						// When the array is empty, one row is built from the service's own fields;
						// a service of type X priced 50 with no type list gets a single row
						// showing X and 50. A missing array or object throws inside the try and
						// ends in the same failure toast as a bad status.
						if (typesArr.isEmpty()) {
							// no separate types: show the service's own type and price
							JSONObject typeObj = new JSONObject();
							typeObj.put("serviceType",
									serviceObj.get("serviceType"));
							typeObj.put("price", serviceObj.get("servicePrice"));
							addServiceType(typeObj);
						}
						for (int i = 0; i < typesArr.size(); i++) {
							JSONObject obj2 = typesArr.getJSONObject(i);
							addServiceType(obj2);
						}
						tvName.setText(serviceObj.getString("serviceName"));
						tvDescription.setText(serviceObj.getString("description"));
					} catch (Exception e) {
						showShortToast("读取店铺服务数据失败");
					}
				} else {
					showShortToast("读取店铺服务数据失败");
				}

			}

		};

		String url = "http://shop-api.example:8616/crmStoreServiceManage/getStoreServiceDetail.action";
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("serviceNumber", serviceNumber);
		task.start(new HttpAsyncTask.HttpRequestParam[] { new HttpAsyncTask.HttpRequestParam(url, requestParams) });
	}

	@SuppressWarnings("unchecked")
	private void loadServiceAlbumImages(final String number) {
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {

			@Override
			protected void onPostExecute(HttpResult result) {
				super.onPostExecute(result);
				int statusCode = result.getStatusCode();
				try {
					if (statusCode == 200) {
						JSONObject obj = JSONObject.parseObject(result.getData());

						// A response without imageList adds nothing and shows no message, and a
						// status other than 200 is also silent in this callback.
						if (obj.containsKey("imageList")) {
							List<Map<String, Object>> imageList = (List<Map<String, Object>>) obj
									.get("imageList");
							// Rows are added in list order, so the album appears in the order the
							// server returns it.
							for (int i = 0; i < imageList.size(); i++) {
								Map<String, Object> image = imageList.get(i);
								Long imageId = DataConvert.toLong(image.get("id"));
								String desc = DataConvert.toString(image
										.get("description"));
								addServiceImage(imageId, desc);
							}
						}
					}
				} catch (Exception e) {
					showShortToast("读取服务相册失败");
				}
			}

		};

		String url = "http://shop-api.example:8616/crmAlbumManage/getOneAlbumWithImageList.action";
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("dataId", number);
		requestParams.put("category", "service");
		task.start(new HttpAsyncTask.HttpRequestParam[] { new HttpAsyncTask.HttpRequestParam(url, requestParams) });
	}

	@Override
	protected void initViews() {
		inflater = LayoutInflater.from(this);
		llServiceTypes = (LinearLayout) findViewById(R.id.ll_service_types);
		llServiceImages = (LinearLayout) findViewById(R.id.ll_service_images);
		tvName = (TextView) findViewById(R.id.name);
		tvDescription = (TextView) findViewById(R.id.description);
		ivTitleImage = (ImageView) findViewById(R.id.title_image);
		// Gives the same 4:3 area as the package screen: the height is 0.75 of the screen width,
		// cut down to an int, so 1080 gives 810.
		ivTitleImage.getLayoutParams().height = (int) (mScreenWidth * 0.75f);
	}

	@Override
	protected void initEvents() {

	}
}
