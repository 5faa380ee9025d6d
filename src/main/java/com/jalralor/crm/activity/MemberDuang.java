/*
 * Builds a new duang from a title, an optional cropped main image and up to nine album images,
 * each with an editable description. Photo requests are shared between the main image and the
 * album, and whichPhoto records which one the next result belongs to. Album tiles are inserted
 * into glImages from index 1 upward, and each tile's tag is an AddImageBean that holds its path
 * and description. Submitting first creates the duang record, then uploads the album images and
 * the main image under the returned id, and finishes once the upload task ends.
 */
package com.jalralor.crm.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.activity.SelectImage;
import com.jalralor.activity.ViewImage;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.asyncTask.UploadFileAsyncTask;
import com.jalralor.asyncTask.UploadImageAsyncTask;
import com.jalralor.bean.AddImageBean;
import com.jalralor.bean.ViewImageBean;
import com.jalralor.config.Config;
import com.jalralor.dialog.InputTextDialog;
import com.jalralor.dialog.SelectPhotoDialog;
import com.jalralor.utils.BitmapUtil;
import com.jalralor.utils.BucketHelper;
import com.jalralor.utils.CherryUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 咚一下: posts a new duang (title, main image, album images with descriptions).
 */
@SuppressLint("InflateParams")
public class MemberDuang extends BaseActivity implements View.OnClickListener {
	private EditText edTitle;
	private ImageView ivTitleImage;
	/**
	 * Null until a main image is chosen; while it is null no main-image upload is queued.
	 */
	private String titleImageFile;
	private ImageView ivAddImage;
	private Button addButton;
	private GridLayout glImages;
	private LayoutInflater inflater;
	private SelectPhotoDialog selectPhotoDialog;
	/**
	 * Set to 1 by a tap on the main image and 2 by a tap on the add tile before a dialog opens;
	 * onActivityResult uses it to send the photo to the right place.
	 */
	private int whichPhoto;

	private final int MAX_SELECT_IMAGE_NUM = 9;
	/**
	 * Counts album tiles: incremented in addImage, decremented on delete, and used to limit how
	 * many more can be picked.
	 */
	private int currSelectNum = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_duang);
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		edTitle = (EditText) findViewById(R.id.title);
		ivTitleImage = (ImageView) findViewById(R.id.title_image);
		// The main image view's height is set to three quarters of the screen width.
		ivTitleImage.getLayoutParams().height = (int) (mScreenWidth * 0.75f);
		ivAddImage = (ImageView) findViewById(R.id.image);
		addButton = (Button) findViewById(R.id.addButton);
		glImages = (GridLayout) findViewById(R.id.gl_images);
		inflater = LayoutInflater.from(this);
		selectPhotoDialog = new SelectPhotoDialog(this, MAX_SELECT_IMAGE_NUM, false, 0, 0);
	}

	@Override
	protected void initEvents() {
		ivTitleImage.setOnClickListener(this);
		ivAddImage.setOnClickListener(this);
		addButton.setOnClickListener(this);
	}

	private void addImage(String path) {
		AddImageBean aib = new AddImageBean(path, null);
		View v = inflater.inflate(R.layout.item_add_image, null);
		v.setTag(aib);
		v.setOnClickListener(this);
		// Index 1 puts the newest tile first and leaves child 0 alone; every loop over tiles
		// starts at 1 for the same reason.
		glImages.addView(v, 1);
		CherryUtils.loadFileImage(path, (ImageView) v.findViewById(R.id.image), 16384, true, mAsyncTasks, -1, null);
		ImageView delete = (ImageView) v.findViewById(R.id.delete);
		delete.setVisibility(View.VISIBLE);
		delete.setOnClickListener(this);
		delete.setTag(aib);
		TextView description = (TextView) v.findViewById(R.id.description);
		description.setVisibility(View.VISIBLE);
		description.setOnClickListener(this);
		description.setTag(aib);
		currSelectNum++;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK)
			return;

		switch (requestCode) {
		case 6:// 拍摄照片
			if (whichPhoto == 1) {
				// A camera photo taken for the main image goes through cropping; the crop result
				// then comes back as case 5.
				SelectImage.imageCrop(this, Uri.fromFile(new File(Config.TAKE_PHOTO_TEMP_FILE)), 600, 450);
			} else {
				// A camera photo for the album is resized to a temporary file, and that copy
				// becomes the tile.
				addImage(BitmapUtil.resizeBitmapToTempFile(Config.TAKE_PHOTO_TEMP_FILE, 1000000).getPath());
			}
			break;
		case 5:// 剪切完成
			titleImageFile = Config.CROP_TEMP_FILE;
			CherryUtils.loadFileImage(titleImageFile, ivTitleImage, Integer.MAX_VALUE, false, mAsyncTasks, -1, null);
			break;
		case 4:// 从相册选择的返回值
			// For the main image the dialog allows one pick, so this loop sets titleImageFile at
			// most once. For the album it adds one tile per picked image.
			for (BucketHelper.ImageItem ii : (ArrayList<BucketHelper.ImageItem>) data.getExtras().getSerializable("images")) {
				if (whichPhoto == 1) {
					titleImageFile = ii.imagePath;
					CherryUtils.loadFileImage(titleImageFile, ivTitleImage, Integer.MAX_VALUE, false, mAsyncTasks, -1, null);
				} else {
					addImage(ii.imagePath);
				}
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_image:
			whichPhoto = 1;
			new SelectPhotoDialog(this, 1, true, 600, 450).show();
			break;
		case R.id.image:
			whichPhoto = 2;
			// Only the remaining slots can be picked; with 3 tiles present the dialog allows 6.
			selectPhotoDialog.setMaxSelect(MAX_SELECT_IMAGE_NUM - currSelectNum);
			selectPhotoDialog.show();
			break;
		case R.id.addButton:
			submit();
			break;
		case R.id.delete://点击删除按钮时
			AddImageBean aib = (AddImageBean) v.getTag();
			// Only files under Config.TEMP_PATH, such as resized camera copies, are deleted;
			// images picked from the gallery stay on disk.
			if (aib.path.startsWith(Config.TEMP_PATH)) {
				new File(aib.path).delete();
			}
			// The delete icon sits inside the tile, so its parent is the tile that is removed from
			// the grid.
			glImages.removeView((View) v.getParent());
			currSelectNum--;
			break;
		case R.id.description:
			final TextView tv = (TextView) v;
			final AddImageBean aib1 = (AddImageBean) v.getTag();
			new InputTextDialog(this, aib1.description, "请输入图片描述") {
				@Override
				protected boolean onInputOk(String text, View button) {
					aib1.description = text;
					// An empty description shows the placeholder text, while the bean keeps the
					// empty string.
					tv.setText(TextUtils.isEmpty(text) ? "描述..." : text);
					return true;
				}
			}.show();
			break;
		default://点击上传的图片时
			ArrayList<ViewImageBean> images = new ArrayList<ViewImageBean>();
			int index = 0;
			for (int i = 1; i < glImages.getChildCount(); i++) {
				View view = glImages.getChildAt(i);
				if (view == v) {
					// Child indices start at 1 and the images list at 0, so tapping child 3 opens
					// the viewer at index 2.
					index = i - 1;
				}
				AddImageBean aib2 = (AddImageBean) view.getTag();
				images.add(new ViewImageBean(0, aib2.path, aib2.description));
			}
			Bundle bundle = new Bundle();
			bundle.putInt("index", index);
			bundle.putSerializable("images", images);
			startActivity(ViewImage.class, bundle);
			break;
		}
	}

	private void submit() {
		// Only the title is required; a post without images is allowed.
		if (TextUtils.isEmpty(edTitle.getText().toString().trim())) {
			showShortToast("必须输入内容!");
			return;
		}

		// The dialog stays up through both the create request and the uploads and is hidden only
		// on a create failure or when the upload finishes.
		showLoadingDialog("正在保存...", false);

		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpResult result) {
				super.onPostExecute(result);
				if (result.getStatusCode() != 200) {
					hideLoadingDialog();
					showShortToast("系统异常, 请稍后重试!");
				} else {
					// The body of a successful create response is used as the duang id for every
					// upload.
					upload(result.getData());
				}
			}
		};

		JSONObject json = new JSONObject();
		json.put("title", edTitle.getText().toString());
		json.put("createEmpType", "employee");
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("json", json.toJSONString());
		task.start(new HttpAsyncTask.HttpRequestParam("http://api.shop.example:8616/crmDuang/add.action", requestParams));
	}

	/** Uploads the album images, then the main image, under the new duang's id. */
	private void upload(String duangId) {
		List<UploadFileAsyncTask.UploadFileTaskParam> uploadParams = new ArrayList<UploadFileAsyncTask.UploadFileTaskParam>();
		for (int i = 1; i < glImages.getChildCount(); i++) {
			AddImageBean aib = (AddImageBean) glImages.getChildAt(i).getTag();
			File file = new File(aib.path);
			// Tiles whose file no longer exists are skipped, so the upload count can be lower than
			// the tile count.
			if (file.exists()) {
				Map<String, String> param = new HashMap<String, String>();
				param.put("category", "duang");
				param.put("dataId", duangId);
				param.put("description", aib.description);
				uploadParams.add(new UploadFileAsyncTask.UploadFileTaskParam(
						"http://api.shop.example:8616/crmImageManage/uploadImageToAlbum.action", param, file));
			}
		}
		// The main image is queued last, after all album images.
		if (titleImageFile != null) {
			uploadParams.add(UploadImageAsyncTask.createUploadImageParam(
					"http://api.shop.example:8616/crmImageManage/uploadImage.action", titleImageFile, "duang", duangId,
					"主图", "main"));
		}
		UploadImageAsyncTask task = new UploadImageAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				hideLoadingDialog();
				showShortToast("完成");
				defaultFinish();
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				super.onProgressUpdate(values);
				// values[0] is the zero-based index of the current upload and values[1] is the
				// total, so the first of five shows as 1 of 5.
				setLoadingDialogMessage("正在上传第" + (values[0] + 1) + "张照片,共" + values[1] + "张...");
			}
		};
		task.start(uploadParams);
	}
}
