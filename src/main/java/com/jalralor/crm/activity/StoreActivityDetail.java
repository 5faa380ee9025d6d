/*
 * Shows the detail screen for one store activity, taking its id from the launch extras. It fetches
 * the activity record and its album images over HTTP, then fills in the header, price, time, image
 * rows and status-dependent buttons. storeActivityInfo holds the fetched JSON. Publish and cancel
 * patch its status and re-run showStoreActivityInfo, so the buttons follow the new state, and
 * every successful action sets the activity result to the action's code plus the id. Vote-type
 * activities get a fragment in vote_info, which switches from selecting to viewing when
 * onVoteSuccess fires.
 */
package com.jalralor.crm.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.cache.FunctionCache;
import com.jalralor.enums.StoreActivityType;
import com.jalralor.fragment.FragmentVoteSelect;
import com.jalralor.fragment.FragmentVoteView;
import com.jalralor.imageloader.ImageLoader;
import com.jalralor.net.RequestResult;
import com.jalralor.utils.CherryUtils;
import com.jalralor.utils.DataConvert;
import com.jalralor.utils.UrlUtils;
import com.jalralor.utils.UtilsDate;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class StoreActivityDetail extends BaseActivity implements FragmentVoteSelect.OnVoteSuccessEvent, View.OnClickListener {

	/**
	 * Result codes handed to setResult by resultData; they differ from Activity.RESULT_OK (-1), so
	 * callers must compare against these constants to tell which action succeeded.
	 */
	public static final int RESULT_OK_PUBLISH = 1;
	public static final int RESULT_OK_CANCEL = 2;
	public static final int RESULT_OK_REMOVE = 3;
	
	/**
	 * Sent as "id" or "dataId" in every request and returned in the result intent.
	 */
	private String storeActivityId;
	private ImageView storeLogo;
	private TextView storeName;
	private ImageView mainImage;
	private TextView title;
	private LinearLayout ll_activityPrice;
	private TextView tv_orgPrice;
	private TextView tv_prePrice;

	private LinearLayout ll_activityTime;
	private TextView tv_startTime;
	private TextView tv_endTime;
	
	private LinearLayout contentLayout;
	
	/**
	 * Null until the detail request succeeds; the action buttons only get listeners inside
	 * showStoreActivityInfo, so their handlers never run before this is set.
	 */
	private JSONObject storeActivityInfo;
	private Button btnPublish;
	private Button btnCancel;
	private Button btnRemove;
	private TextView tvCanceled;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_store_activity_detail);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// finish() does not end onCreate, so the else branch is what keeps an id-less launch from
		// building views and sending requests.
		if (bundle == null) {
			finish();
		} else {
			storeActivityId = DataConvert.toString(bundle.get("storeActivityId"));
			
			initViews();
			initEvents();
			
			// The two requests are issued back to back and are independent; a failure in either
			// one closes the screen.
			loadStoreActivity();
			loadImages();
		}
	}

	@Override
	protected void initViews() {
		storeLogo = (ImageView) findViewById(R.id.store_activity_detail_logo);
		storeName = (TextView) findViewById(R.id.store_activity_detail_store_name);
		mainImage = (ImageView) findViewById(R.id.main_image);
		title = (TextView) findViewById(R.id.title);
		contentLayout = (LinearLayout) findViewById(R.id.content_layout);
	
		ll_activityPrice = (LinearLayout) findViewById(R.id.ll_activityPrice);
		ll_activityTime = (LinearLayout) findViewById(R.id.ll_activityTime);
		
		tv_orgPrice = (TextView) findViewById(R.id.tv_orgPrice);
		tv_prePrice = (TextView) findViewById(R.id.tv_prePrice);
		
		tv_startTime = (TextView) findViewById(R.id.tv_startTime);
		tv_endTime = (TextView) findViewById(R.id.tv_endTime);
		
		btnPublish = (Button) findViewById(R.id.btn_publish);
		btnCancel = (Button) findViewById(R.id.btn_cancel);
		btnRemove = (Button) findViewById(R.id.btn_remove);
		tvCanceled = (TextView) findViewById(R.id.tv_canceled);
	}

	/**
	 * Left empty because click listeners depend on the loaded status and permissions and are
	 * attached in showStoreActivityInfo.
	 */
	@Override
	protected void initEvents() {
	}
	
	private void loadStoreActivity() {
		HttpAsyncTask task = new HttpAsyncTask() {
			
			@Override
			protected void onPostExecute(HttpAsyncTask.HttpResult result) {
				super.onPostExecute(result);
				
				// The dialog opened just before the request is dismissed on both success and
				// failure.
				hideLoadingDialog();
				if (result.getStatusCode() != 200) {
					showShortToast("加载数据失败，请稍后再试");
					finish();
					return;
				}

				String data = result.getData();
				// Kept as a field because the publish and cancel callbacks later edit its status
				// and redraw from it.
				storeActivityInfo = JSONObject.parseObject(data);
				showStoreActivityInfo();
				
				// Only vote-type activities get a vote fragment; the server's "voted" flag decides
				// whether it starts in select or view mode.
				if (StoreActivityType.VOTE.valueEquals(storeActivityInfo.getString("type"))) {
					boolean voted = storeActivityInfo.getBoolean("voted");
					showVote(voted);
				}
			}
		};

		Map<String, String> requestParams = new HashMap<String,String>();
		requestParams.put("id", storeActivityId);

		String url = "http://crm.shop.example:8616/crmStoreActivity/getBean.action";
		showLoadingDialog("数据加载中...");
		task.start(new HttpAsyncTask.HttpRequestParam[]{new HttpAsyncTask.HttpRequestParam(url, requestParams)});
	}

	private void loadImages() {
		HttpAsyncTask task = new HttpAsyncTask() {
			
			@Override
			protected void onPostExecute(HttpAsyncTask.HttpResult result) {
				super.onPostExecute(result);
				
				// A missing body is treated as failure, and it closes the whole screen even if the
				// detail request has already drawn its data.
				if (result.getStatusCode() != 200 || result.getData() == null) {
					showShortToast("加载数据失败，请稍后再试");
					finish();
					return;
				}

				String data = result.getData();
				JSONObject obj = JSONObject.parseObject(data);
				// fastjson returns null when the key is absent, which showImages treats as "no
				// images".
				JSONArray imageList = obj.getJSONArray("imageList");
				
				showImages(imageList);
			}
		};

		Map<String, String> requestParams = new HashMap<String,String>();
		requestParams.put("category", "storeActivity");
		requestParams.put("dataId", storeActivityId);

		String url = "http://crm.shop.example:8616/crmAlbumManage/getOneAlbumWithImageList.action";
		// Runs on the thread pool executor so it can proceed alongside the detail request started
		// in loadStoreActivity.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpAsyncTask.HttpRequestParam(url, requestParams));
	}	

	/**
	 * Called once after loading and again after each successful publish or cancel; each branch
	 * sets only the views it touches, so the result depends on both the status and the user's
	 * function permissions.
	 */
	private void showStoreActivityInfo() {
		
		Long storeId = storeActivityInfo.getLong("storeId");
		String titleStr = storeActivityInfo.getString("title");
		
		// 店铺显示
		// 店铺logo
		String url = UrlUtils.createGetImageUrl(null, "shop", storeId, "logo");
		CherryUtils.loadHttpImage(url, storeLogo, 90000, true, mAsyncTasks, R.drawable.default_image_small, null);
		this.storeName.setText(storeActivityInfo.getString("storeName"));
		
		// 封面图片
		url = UrlUtils.createGetImageUrl(null, "storeActivity", storeActivityId, "main");
		CherryUtils.loadHttpImage(url, mainImage, 1000000, true, mAsyncTasks, R.drawable.default_image_large, null);
		this.title.setText(titleStr);

		Double orgPrice = storeActivityInfo.getDouble("orgPrice");
		Double prePrice = storeActivityInfo.getDouble("prePrice");
		// The price row is made visible only when both prices exist; otherwise its layout state is
		// left as is.
		if (orgPrice != null && prePrice != null) {
			ll_activityPrice.setVisibility(View.VISIBLE);
			tv_orgPrice.setText(CherryUtils.formatAmount(orgPrice));
			tv_prePrice.setText(CherryUtils.formatAmount(prePrice));
		}
		
		Date startTime = storeActivityInfo.getDate("startTime");
		Date endTime = storeActivityInfo.getDate("endTime");
		if (startTime != null && endTime != null) {
			ll_activityTime.setVisibility(View.VISIBLE);
			tv_startTime.setText(UtilsDate.getString(startTime, "yyyy-MM-dd HH:mm"));
			tv_endTime.setText(UtilsDate.getString(endTime, "yyyy-MM-dd HH:mm"));
		}
		
		String status = storeActivityInfo.getString("status");
		
		// 功能设置
		// 按状态和权限显示发布/取消/删除按钮
		if ("CANCELED".equals(status) && FunctionCache.has("PUBLISH_STORE_ACTIVITY")) {
			btnCancel.setVisibility(View.GONE);
			btnPublish.setVisibility(View.VISIBLE);
			btnPublish.setOnClickListener(this);
			
			tvCanceled.setVisibility(View.VISIBLE);
		}
		if ("NORMAL".equals(status) && FunctionCache.has("CANCEL_STORE_ACTIVITY")) {
			btnPublish.setVisibility(View.GONE);
			btnCancel.setVisibility(View.VISIBLE);
			btnCancel.setOnClickListener(this);
			
			tvCanceled.setVisibility(View.GONE);
		}
		// Removal depends only on permission, not on status.
		if (FunctionCache.has("REMOVE_STORE_ACTIVITY")){
			btnRemove.setVisibility(View.VISIBLE);
			btnRemove.setOnClickListener(this);
		}
		
	}

	@Override
	public void onClick(View v) {
		// One listener serves all three buttons, so the source is matched by identity against the
		// fields.
		if (v == btnPublish) {
			publishStoreActivity();
		} else if (v == btnCancel) {
			cancelStoreActivity();
		} else if (v == btnRemove) {
			removeStoreActivity();
		}
	}

	@SuppressLint("InflateParams") 
	private void showImages(JSONArray imageList) {
		if (imageList == null) {
			return;
		}
		for (int i=0; i<imageList.size(); i++) {
			// Each image inflates its own row, which is appended to contentLayout in list order.
			View view = View.inflate(this, R.layout.layout_duang_detail, null);
			
			ImageView image = (ImageView) view.findViewById(R.id.image);
			TextView description = (TextView) view.findViewById(R.id.description);
			
			JSONObject imageObj = imageList.getJSONObject(i);
			// Album images are addressed by their own id alone, unlike the logo and cover URLs.
			String url = UrlUtils.createGetImageUrl(imageObj.getLong("id"),null, null, null);
			
			ImageLoader.ImageLoaderListener loadListener = new ImageLoader.ImageLoaderListener() {
				
				@Override
				public void onLoadFinish(ImageLoader loader, Bitmap bitmap) {
					if (bitmap != null) {
						
						// The view comes from the loader so the callback resizes the ImageView
						// this loader filled.
						ViewGroup.LayoutParams lp = loader.getImageView().getLayoutParams();
						
						// 按屏幕宽度等比缩放图片高度
						int ivWidth = mScreenWidth;
						int bmpWidth = bitmap.getWidth();
						int bmpHeight = bitmap.getHeight();
						float ratio = (float) bmpWidth / (float) bmpHeight;
						int ivHeight = (int) (ivWidth / ratio);
						
						lp.width = ivWidth;
						lp.height = ivHeight;
						loader.getImageView().setLayoutParams(lp);
					}
				}
			};
			CherryUtils.loadHttpImage(url, image, 1000000, true, mAsyncTasks, R.drawable.default_image_large, loadListener );
			String desc = DataConvert.toString(imageObj.get("description"));
			// Rows without a description hide the text view instead of showing an empty line.
			if (desc == null) {
				description.setVisibility(View.GONE);
			} else {
				description.setText(desc);
			}
			contentLayout.addView(view);
		}
	}
	
	private void removeStoreActivity() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this)
        .setTitle("确定要删除吗?");
		dialog.setPositiveButton("确定",  new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {

				HttpAsyncTask task = new HttpAsyncTask() {
					@Override
					protected void onPostExecute(HttpAsyncTask.HttpResult result) {
						super.onPostExecute(result);
						
						if (result.getStatusCode() == 200) {
							RequestResult rr = JSON.parseObject(result.getData(), RequestResult.class);
							// A RequestResult of 0 means success; other values except 1 show the
							// failure toast.
							if (rr.getResult() == 0) {
								showShortToast("删除店铺活动成功");
								// The result must be set before finishing so the caller receives
								// RESULT_OK_REMOVE with the id.
								resultData(RESULT_OK_REMOVE);
								defaultFinish();
							} else if (rr.getResult() == 1) {
							} else{
								showShortToast("删除失败，请稍后再试");
							}
						} else {
							showShortToast("删除失败，请稍后再试");
						}
					}
				};

				Map<String, String> requestParams = new HashMap<String,String>();
				requestParams.put("id", storeActivityId);

				String url = "http://crm.shop.example:8616/crmStoreActivity/remove.action";
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpAsyncTask.HttpRequestParam(url, requestParams));
			}
		});
		// The neutral button only dismisses the dialog; no request is sent.
		dialog.setNeutralButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//Do Nothing
			}
		});
		dialog.create().show();
	}

	private void cancelStoreActivity() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this)
        .setTitle("确定要取消吗?");
		dialog.setPositiveButton("确定",  new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {

				HttpAsyncTask task = new HttpAsyncTask() {
					@Override
					protected void onPostExecute(HttpAsyncTask.HttpResult result) {
						super.onPostExecute(result);
						
						if (result.getStatusCode() == 200) {
							RequestResult rr = JSON.parseObject(result.getData(), RequestResult.class);
							if (rr.getResult() == 0) {
								showShortToast("取消店铺活动成功");
								
								// The local record is patched to match the server so the buttons
								// switch without reloading; the screen stays open after this.
								storeActivityInfo.put("status", "CANCELED");
								showStoreActivityInfo();

								resultData(RESULT_OK_CANCEL);
							} else if (rr.getResult() == 1) {
							} else{
								showShortToast("取消失败，请稍后再试");
							}
						} else {
							showShortToast("取消失败，请稍后再试");
						}
					}
				};

				Map<String, String> requestParams = new HashMap<String,String>();
				requestParams.put("id", storeActivityId);

				String url = "http://crm.shop.example:8616/crmStoreActivity/cancel.action";
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpAsyncTask.HttpRequestParam(url, requestParams));
			}
		});
		dialog.setNeutralButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//Do Nothing
			}
		});
		dialog.create().show();
	}
	
	private void publishStoreActivity() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this)
        .setTitle("确定要发布吗?");
		dialog.setPositiveButton("确定",  new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {

				HttpAsyncTask task = new HttpAsyncTask() {
					@Override
					protected void onPostExecute(HttpAsyncTask.HttpResult result) {
						super.onPostExecute(result);
						
						if (result.getStatusCode() == 200) {
							RequestResult rr = JSON.parseObject(result.getData(), RequestResult.class);
							if (rr.getResult() == 0) {
								showShortToast("发布店铺活动成功");

								// Mirrors the cancel path: switching to NORMAL makes
								// showStoreActivityInfo offer Cancel again when permitted.
								storeActivityInfo.put("status", "NORMAL");
								showStoreActivityInfo();
								
								resultData(RESULT_OK_PUBLISH);
							} else if (rr.getResult() == 1) {
							} else {
								showShortToast("发布失败，请稍后再试");
							}
						} else {
							showShortToast("发布失败，请稍后再试");
						}
					}
				};

				Map<String, String> requestParams = new HashMap<String,String>();
				requestParams.put("id", storeActivityId);

				String url = "http://crm.shop.example:8616/crmStoreActivity/publish.action";
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpAsyncTask.HttpRequestParam(url, requestParams));
			}
		});
		dialog.setNeutralButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//Do Nothing
			}
		});
		dialog.create().show();
	}

	/**
	 * setResult overwrites any earlier result, so the last successful action wins; cancel followed
	 * by publish returns RESULT_OK_PUBLISH.
	 */
	private void resultData(int result) {
		Intent intent = new Intent();
		intent.putExtra("storeActivityId", storeActivityId);
		setResult(result, intent);
	}
	
	@Override
	public void onVoteSuccess() {
		showVote(true);
	}
	
	/**
	 * replace keeps at most one vote fragment in vote_info, so repeated calls swap it instead of
	 * stacking.
	 */
	private void showVote(boolean voted) {
		
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		
		Fragment fragment = null;
		
		if (!voted) {
			fragment = new FragmentVoteSelect(storeActivityId);
			transaction.replace(R.id.vote_info, fragment);
		} else {
			fragment = new FragmentVoteView(storeActivityId);
			transaction.replace(R.id.vote_info, fragment);
		}
		transaction.commit();
	}
}
