/*
 * Shows a store's saved position on a 2D map and, for users with MODIFY_STORE_INFO, lets them
 * replace it with the device's current location. The store arrives as a JSON string in the "store"
 * extra, and without it the screen finishes at once. A tap on the location button asks the
 * location proxy for a fix. onLocationChanged(AMapLocation) then moves the marker and posts the
 * whole updated record to the server. On a 200 reply it also writes lat and lng into the shared
 * Config store object.
 */
package com.jalralor.crm.activity;

import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.cache.FunctionCache;
import com.jalralor.config.Config;

import java.util.HashMap;
import java.util.Map;

/**
 * 门店地图与位置编辑页面
 * 
 */
public class StoreMapActivity extends BaseActivity implements
		AMapLocationListener {

	// 地图
	private MapView mapView;
	// 高德地图对象
	private AMap aMap;
	// 去设置门店位置
	private Button btnLocation;
	//门店的JSON对象
	private JSONObject storeObj;
    //高德地图的位置管理器
    private LocationManagerProxy mLocationManagerProxy;  
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_map);

		mapView = (MapView) findViewById(R.id.map);
		//高德地图
		mapView.onCreate(savedInstanceState);
		// aMap is taken once, after mapView.onCreate, and gotoPosition relies on it.
		aMap = mapView.getMap();
		//地图位置监听。
        mLocationManagerProxy = LocationManagerProxy.getInstance(this);
		
		initViews();
		initEvents();
		// init runs last so that the map object exists before it may be centred.
		init();
	}

	@Override
	protected void initViews() {
		btnLocation = (Button)findViewById(R.id.btn_location);
		// Hiding the button is the only gate on position editing in this screen.
		if (!FunctionCache.has("MODIFY_STORE_INFO"))
			btnLocation.setVisibility(View.GONE);
	}

	@Override
	protected void initEvents() {
		btnLocation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 开始定位
                mLocationManagerProxy.requestLocationData(
                		"lbs",-1L,15.0F,StoreMapActivity.this);  
                // The dialog is hidden again in onLocationChanged(AMapLocation) once a fix
                // arrives.
                showLoadingDialog("正在定位...");
			}
		});
	}

	private void init() {
		Bundle bundle = getIntent().getExtras();
		if (bundle == null) {
			// No extras means there is no store to show, so the screen closes.
			defaultFinish();
		} else {
			String jsonStore = bundle.getString("store");
			if (TextUtils.isEmpty(jsonStore))
				defaultFinish();
			else {
				storeObj = JSONObject.parseObject(jsonStore);
				Double lat = storeObj.getDouble("lat");
				Double lng = storeObj.getDouble("lng");
				// A store lacking either coordinate shows the map's default view with no marker.
				if (lat!=null && lng!= null)
					gotoPosition(lat, lng);
			}
		}
	}

	/**
	 * 跳转到特定位置。
	 * @param lat
	 * @param lng
	 */
	private void gotoPosition(Double lat, Double lng) {
		//清除之前的标记。
		aMap.clear();
		
		// The zoom level is fixed at 17, and moveCamera jumps to the point without animation.
		LatLng latLng = new LatLng(lat, lng);
		// 设置地图中心点以及缩放级别
		CameraUpdate cu = CameraUpdateFactory
				.newLatLngZoom(latLng, 17);
		// 地图移动
		aMap.moveCamera(cu);

		// 设置标记(坐标，图标)
		MarkerOptions mos = new MarkerOptions();
		mos.position(latLng);
		mos.icon(BitmapDescriptorFactory
				.fromResource(R.drawable.location_marker));
		// aMap.clear() at the top removes any earlier marker, so at most one marker stays on the
		// map after repeated fixes.
		aMap.addMarker(mos);
	}
	
	/**
	 * 修改门店位置。
	 * @param lat
	 * @param lng
	 * @param address
	 */
	private void changeStorePosition(Double lat, Double lng, String address) {
		storeObj.put("lat", lat);
		storeObj.put("lng", lng);
		// storeObj is changed in memory before the request, so it holds the new position even if
		// the server call fails.
		storeObj.put("locationAddress", address);
		
		// 修改门店信息。
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpAsyncTask.HttpResult result) {
				super.onPostExecute(result);
				if (result.getStatusCode() == 200) {
					// Only lat and lng are copied into Config, and only on a 200 reply.
					// locationAddress is not copied.
					Config.getStoreObj().put("lat", lat);
					Config.getStoreObj().put("lng", lng);
				}
			};
		};

		String url = "http://shop-server.example:8616/crmStoreInfoManage/modifyStoreInfo.action";
		Map<String, String> requestParams = new HashMap<String, String>();
		// The full record is sent as jsonStore, not just the changed coordinates.
		requestParams.put("jsonStore", storeObj.toJSONString());
		task.start(new HttpAsyncTask.HttpRequestParam(url, requestParams));
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
		// Stops location updates to this listener when the screen is destroyed.
		mLocationManagerProxy.removeUpdates(this);
	}

	/**
	 * The plain Location callbacks are required by the listener interface but do nothing.
	 * Positions arrive through the AMapLocation overload below.
	 */
	@Override
	public void onLocationChanged(Location location) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}
	
	@Override
	public void onLocationChanged(AMapLocation alocation) {
		hideLoadingDialog();
		// The marker moves at once, before the server has confirmed the save.
		gotoPosition(alocation.getLatitude(), alocation.getLongitude());
		changeStorePosition(alocation.getLatitude(), alocation.getLongitude(), 
				alocation.getAddress());
		logWarn("获取到的店铺位置: lat="+alocation.getLatitude()+",lng="+alocation.getLongitude());
	}
}
