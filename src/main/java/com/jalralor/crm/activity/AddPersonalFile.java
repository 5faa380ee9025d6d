/*
 * Creates a personal file entry for a member. It shows the member passed in the memberJson extra,
 * lets the user pick a service and attach up to five photos, then saves. Photos from the camera or
 * gallery become tiles inserted into the grid at index 1; each tile is tagged with an AddImageBean
 * that both its delete button and the submit step read. Saving has two phases: a first request
 * creates the record and returns its id, then every tile's file is uploaded against that id with
 * progress shown in the loading dialog. The activity finishes when the upload task ends.
 */
package com.jalralor.crm.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.activity.ViewImage;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.asyncTask.UploadFileAsyncTask;
import com.jalralor.asyncTask.UploadImageAsyncTask;
import com.jalralor.bean.AddImageBean;
import com.jalralor.bean.ViewImageBean;
import com.jalralor.config.Config;
import com.jalralor.dialog.SelectPhotoDialog;
import com.jalralor.utils.BitmapUtil;
import com.jalralor.utils.BucketHelper;
import com.jalralor.utils.CherryUtils;
import com.jalralor.utils.ConstellationUtils;
import com.jalralor.utils.UrlUtils;
import com.jalralor.view.CircularImage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddPersonalFile extends BaseActivity implements View.OnClickListener {
	private ImageView ivAddImage;
	private Button addButton;
	private CircularImage memberImageView;
	private TextView memberName;
	private TextView memberMobile;
	private ImageView sexImage;
	private ImageView constellation;
	private EditText descriptionView;
	private RelativeLayout selectServiceLayout;
	private JSONObject memberJsonObj;
	private GridLayout glImages;
	private LayoutInflater inflater;
	private SelectPhotoDialog selectPhotoDialog;
	
	private String serviceId;
	private String serviceTypeId;
	
	/**
	 * Cap on attached photos. currSelectNum counts tiles added minus tiles deleted, and the
	 * difference between the two is the most the photo dialog may select.
	 */
	private final int MAX_SELECT_IMAGE_NUM = 5;
	private int currSelectNum = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		setContentView(R.layout.activity_add_personal_file);
		Bundle bundle = getIntent().getExtras();
		// The caller must supply memberJson, because loadMemberInfo reads memberJsonObj without a
		// null check.
		if(bundle!=null){
			memberJsonObj = JSONObject.parseObject(bundle.getString("memberJson"));
		}
		
		memberName = (TextView) findViewById(R.id.memberName);
		memberMobile = (TextView) findViewById(R.id.memberMobile);
		memberImageView = (CircularImage) findViewById(R.id.memberImageView);
		sexImage = (ImageView) findViewById(R.id.sexImage);
		constellation = (ImageView) findViewById(R.id.constellation);
		selectServiceLayout = (RelativeLayout) findViewById(R.id.selectServiceLayout);
		descriptionView = (EditText) findViewById(R.id.personalFileDescription);
		ivAddImage = (ImageView) findViewById(R.id.image);
		addButton = (Button) findViewById(R.id.addButton);
		glImages = (GridLayout) findViewById(R.id.gl_images);
		inflater = LayoutInflater.from(this);
		// Created with the full remaining capacity; onClick resets the limit each time the dialog
		// is shown.
		selectPhotoDialog = new SelectPhotoDialog(this, MAX_SELECT_IMAGE_NUM - currSelectNum, false, 0, 0);
		loadMemberInfo();
	}
	
	/**
	 * 加载客户信息
	 */
	private void loadMemberInfo(){
		memberName.setText(memberJsonObj.getString("name"));
		memberMobile.setText(memberJsonObj.getString("mobile"));
		String sex = memberJsonObj.getString("sex");
		// Any value other than the male literal, including a missing sex, shows the female icon.
		if("男".equals(sex)){
			sexImage.setImageResource(R.drawable.male);
		}else{
			sexImage.setImageResource(R.drawable.female);
		}
		
		// The portrait URL is built from the member id, and the constellation icon is derived from
		// the birthday date.
		Long id = memberJsonObj.getLong("id");
		String url = UrlUtils.createGetImageUrl(null, "member", id, "portrait");
		CherryUtils.loadHttpImage(url, memberImageView, Integer.MAX_VALUE, false,  null, R.drawable.employee_photo_default, null);
		ConstellationUtils.inflate(memberJsonObj.getDate("birthday"), constellation);
	}
	

	@Override
	protected void initEvents() {
		ivAddImage.setOnClickListener(this);
		addButton.setOnClickListener(this);
		selectServiceLayout.setOnClickListener(this);
	}
	
	@SuppressLint("InflateParams")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored, so nothing is added or changed.
		if (resultCode != RESULT_OK)
			return;

		Bundle bundle = data != null ? data.getExtras() : null;
		switch (requestCode) {
		case 6:// 拍摄照片
			// Camera result: the captured photo is resized into a separate temp file and shown in
			// a new tile inserted at index 1, so the newest photo appears right after child 0.
			View v = inflater.inflate(R.layout.item_add_image, null);
			v.setOnClickListener(this);
			glImages.addView(v, 1);
			ImageView iv = (ImageView) v.findViewById(R.id.image);

			File temp = BitmapUtil.resizeBitmapToTempFile(Config.TAKE_PHOTO_TEMP_FILE, 1000000);
			AddImageBean aib = new AddImageBean(temp.getPath(), null);
			v.setTag(aib);
			
			CherryUtils.loadFileImage(temp.getPath(), iv, 16384, false,  mAsyncTasks, -1, null);
			
			// 添加删除按钮
			ImageView delete = (ImageView) v.findViewById(R.id.delete);
			delete.setVisibility(View.VISIBLE);
			delete.setTag(temp.getPath());
			delete.setOnClickListener(this);
			// The delete button's final tag is the tile's AddImageBean, which the delete case in
			// onClick casts and reads.
			delete.setTag(aib);
			currSelectNum++;
			break;
		// Gallery result: the selected items arrive as a serializable list under images, and each
		// one gets a tile at index 1. So adding A and then B gives the grid order child 0, B, A.
		case 4:// 从相册选择的返回值
			@SuppressWarnings("unchecked")
			ArrayList<BucketHelper.ImageItem> imageItems = (ArrayList<BucketHelper.ImageItem>) bundle.getSerializable("images");
			
			for (int i = 0; i < imageItems.size(); i++) {
				BucketHelper.ImageItem ii = imageItems.get(i);
				aib = new AddImageBean(ii.imagePath, null);
				v = inflater.inflate(R.layout.item_add_image_personal_file, null);
				v.setTag(aib);
				v.setOnClickListener(this);
				glImages.addView(v, 1);
				iv = (ImageView) v.findViewById(R.id.image);
				
				CherryUtils.loadFileImage(ii.imagePath, iv, 16384, true,  mAsyncTasks, -1, null);
				
				delete = (ImageView) v.findViewById(R.id.delete);
				delete.setVisibility(View.VISIBLE);
				delete.setOnClickListener(this);
				delete.setTag(aib);
				currSelectNum++;
			}
			break;
		// Service result: the returned JSON supplies id, serviceTypeId and the display names. The
		// id must be numeric, since Long.valueOf parses it for the image URL. The hint is hidden
		// once a service is chosen.
		case 7:		//选择服务时
			String json = bundle.getString("data");
			Log.i("json", json);
			JSONObject jsonObj = JSONObject.parseObject(json);
			serviceId = jsonObj.getString("id");
			String url = UrlUtils.createGetImageUrl(null, "service", Long.valueOf(serviceId), "main");
			CherryUtils.loadHttpImage(url, (ImageView)(selectServiceLayout.findViewById(R.id.serviceMainView)), 16384, 
					true, mAsyncTasks, R.drawable.default_image_small, null);
			serviceTypeId = jsonObj.getString("serviceTypeId");
			((TextView)(selectServiceLayout.findViewById(R.id.serviceName))).setText(jsonObj.getString("serviceName"));	
			((TextView)(selectServiceLayout.findViewById(R.id.serviceType))).setText(jsonObj.getString("serviceType"));	
			selectServiceLayout.findViewById(R.id.hint).setVisibility(View.GONE);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image:
			// The limit is recomputed on each open. For example, with 3 photos attached, only 2
			// more may be picked.
			selectPhotoDialog.setMaxSelect(MAX_SELECT_IMAGE_NUM - currSelectNum);
			selectPhotoDialog.show();
			break;
		case R.id.selectServiceLayout:
			Intent intent=new Intent();
			// Request code 7 matches the service case in onActivityResult, which reads the choice
			// back.
			intent.putExtra("mode", 2);
			intent.setClass(this, ServiceCommodityManage.class);
			startActivityForResult(intent,7);
			break;
		case R.id.addButton:	//点击提交时
			submit();
			break;
		case R.id.delete://点击删除按钮时
			AddImageBean aib = (AddImageBean) v.getTag();
			// Only files under Config.TEMP_PATH are deleted from disk; gallery images outside it
			// are just detached from the grid.
			if (aib.path.startsWith(Config.TEMP_PATH)) {
				File f = new File(aib.path);
				f.delete();
			}
			// The delete view sits inside its tile, so removing its parent removes the whole tile.
			glImages.removeView((View) v.getParent());
			currSelectNum--;
			break;
		// Any other click is on a photo tile. Child 0 is skipped, and the tapped tile's position
		// minus one becomes the start index. For example, tapping child 2 opens the viewer at
		// index 1 over all tiles in grid order.
		default://点击上传的图片时
			ArrayList<ViewImageBean> images = new ArrayList<ViewImageBean>();
			int count = glImages.getChildCount();
			int index = 0;
			for (int i = 1; i < count; i++) {
				View view = glImages.getChildAt(i);
				if (view == v) {
					index = i - 1;
				}
				aib = (AddImageBean) view.getTag();
				images.add(new ViewImageBean(0, aib.path,
						aib.description));
			}
			Bundle bundle = new Bundle();
			bundle.putInt("index", index);
			bundle.putSerializable("images", images);
			startActivity(ViewImage.class, bundle);
			break;
		}
	}
	
	private void submit() {
		// An empty description blocks saving. A service is not required, so serviceId and
		// serviceTypeId may go into the request map as null.
		if (!validate()) {
			showShortToast("必须输入描述!");
			return;
		}

		showLoadingDialog("正在保存...", false);

		HttpAsyncTask task = new HttpAsyncTask() {
			@Override
			protected void onPostExecute(HttpResult result) {
				super.onPostExecute(result);
				// A non-200 response ends the flow here; otherwise the loading dialog stays up
				// through the uploads.
				if (result.getStatusCode() != 200) {
					hideLoadingDialog();
					showShortToast("系统异常, 请稍后重试!");
				} else {
					try {
						// Any exception while building or starting the uploads hides the dialog
						// and reports failure.
						List<UploadFileAsyncTask.UploadFileTaskParam> uploadParams = upload(result);
						upload(uploadParams, result.getData());
					} catch (Exception e) {
						e.printStackTrace();
						hideLoadingDialog();
						showShortToast("增加失败!");
					}
				}
			}
			
			private List<UploadFileAsyncTask.UploadFileTaskParam> upload(HttpResult result) {
				// The response body is used directly as the new record's id and sent as dataId
				// with every photo.
				String duangId = result.getData();
				List<UploadFileAsyncTask.UploadFileTaskParam> uploadParams = new ArrayList<UploadFileAsyncTask.UploadFileTaskParam>();
				int count = glImages.getChildCount();
				// Scans every child from 0. Children without an AddImageBean tag, with an empty
				// path, or whose file no longer exists are skipped.
				for (int i = 0; i < count; i++) {
					View v = glImages.getChildAt(i);
					AddImageBean aib = (AddImageBean) v.getTag();
					if (aib == null || TextUtils.isEmpty(aib.path))
						continue;
					File file = new File(aib.path);
					if (!file.exists())
						continue;

					Map<String, String> param = new HashMap<String, String>();
					param.put("category", "personalFile");
					param.put("dataId", duangId);
					param.put("description", aib.description);
					String url = "http://api.shop.example:8616/crmImageManage/uploadImageToAlbum.action";
					UploadFileAsyncTask.UploadFileTaskParam uparam = new UploadFileAsyncTask.UploadFileTaskParam(url,
							param, file);
					uploadParams.add(uparam);
				}
				return uploadParams;
			}
			
			// The activity finishes only when this upload task completes. onProgressUpdate
			// receives a zero-based index and the total; for example, values 0 and 3 show photo 1
			// of 3.
			private void upload(List<UploadFileAsyncTask.UploadFileTaskParam> uploadParams, String data) {
				UploadImageAsyncTask task = new UploadImageAsyncTask(mAsyncTasks) {
					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						hideLoadingDialog();
						showShortToast("完成");
						AddPersonalFile.this.defaultFinish();
					}

					@Override
					protected void onProgressUpdate(Integer... values) {
						super.onProgressUpdate(values);
						int index = values[0];
						int count = values[1];
						AddPersonalFile.this.setLoadingDialogMessage("正在上传第"
								+ (index + 1) + "张照片,共" + count + "张...");
					}
				};
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uploadParams);
			}							
		};
		
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("memberId", memberJsonObj.getString("id"));
		requestParams.put("storeServiceId", serviceId);
		requestParams.put("storeServiceTypeId", serviceTypeId);
		requestParams.put("description", descriptionView.getText().toString());

		String url = "http://api.shop.example:8616/crmPersonalFile/add.action";
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
				new HttpAsyncTask.HttpRequestParam(url, requestParams));
	}
	
	/**
	 * Only emptiness is checked, so whitespace-only text passes.
	 */
	private boolean validate() {
		String desc = descriptionView.getText().toString();
		return !desc.isEmpty();
		
	}
}
