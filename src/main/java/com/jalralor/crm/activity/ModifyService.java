package com.jalralor.crm.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.activity.SelectImage;
import com.jalralor.activity.ViewImage;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.asyncTask.UploadFileAsyncTask;
import com.jalralor.asyncTask.UploadImageAsyncTask;
import com.jalralor.bean.ModifyImageBean;
import com.jalralor.bean.ViewImageBean;
import com.jalralor.config.Config;
import com.jalralor.dialog.InputTextDialog;
import com.jalralor.dialog.SelectPhotoDialog;
import com.jalralor.utils.BitmapUtil;
import com.jalralor.utils.BucketHelper;
import com.jalralor.utils.CherryUtils;
import com.jalralor.utils.DataConvert;
import com.jalralor.utils.UrlUtils;
import com.jalralor.validation.TextValidator;
import com.jalralor.validation.ValidationModel;
import com.jalralor.validation.validations.RegexValidation;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 修改服务: AddService's form, filled from getStoreServiceDetail and the service album; ModifyCommodity
 * is the same screen for a commodity. Without an item number it is an empty form sent to addUrl (AddCommodity).
 */
@SuppressLint("InflateParams")
public class ModifyService extends BaseActivity implements View.OnClickListener, View.OnLongClickListener {

	/** ModifyCommodity sets its own names, endpoints, resources and texts in place of these. */
	protected String category = "service", storeKey = "storeService", typeKey = "serviceType", rowTypeKey = "serviceType",
			jsonKey = "jsonStoreService", jsonTypesKey = "jsonStoreServiceTypes", word = "服务", typeWord = "规格";
	protected String detailUrl = "http://shop-api.example:8616/crmStoreServiceManage/getStoreServiceDetail.action";
	protected String modifyUrl = "http://cherry.example:8616/crmStoreServiceManage/modifyStoreService.action", addUrl;
	protected int layoutId = R.layout.activity_add_service, typeLayoutId = R.layout.layout_service_type,
			typeRowId = R.id.service_type, typeId = R.id.type, addTypeId = R.id.add_service_type,
			deleteTypeId = R.id.delete_service_type;

	private EditText edName;

	private EditText edDescription;

	private ImageView ivTitleImage;

	/** A newly picked title image; null keeps the one on the server. */
	private String titleImageFile;

	private ImageView ivAddImage;

	private LinearLayout llContainer;

	private Button btnAddType;

	private GridLayout glImages;

	private LayoutInflater inflater;

	private SelectPhotoDialog selectPhotoDialog;

	private int whichPhoto;

	private String itemNumber;

	private String verb = "修改";

	private JSONObject itemObj;

	private JSONObject albumObj;

	/** Ids of the album images deleted on this screen. */
	private List<Long> removeImageIds = new ArrayList<Long>();

	private TextValidator validator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(layoutId);

		itemNumber = getIntent().getStringExtra(category + "Number");
		initViews();
		initEvents();
		validator = new TextValidator(this).add(new ValidationModel(edName, new RegexValidation(null,
				"请输入" + word + "名", "", true))).execute();
		if (itemNumber == null) {
			verb = "增加";
			itemObj = new JSONObject();
			addType(new JSONObject(), false);
			return;
		}
		String url = UrlUtils.createGetImageUrl(null, category, itemNumber, "main");
		CherryUtils.loadHttpImage(url, ivTitleImage, Integer.MAX_VALUE, false, mAsyncTasks,
				R.drawable.default_image_small, null);
		showLoadingDialog("正在载入数据...");
		loadItem();
		loadAlbumImages();
	}

	@Override
	protected void initViews() {
		edName = (EditText) findViewById(R.id.name);
		edDescription = (EditText) findViewById(R.id.description);
		ivAddImage = (ImageView) findViewById(R.id.image);
		ivTitleImage = (ImageView) findViewById(R.id.title_image);
		ivTitleImage.getLayoutParams().height = (int) (mScreenWidth * 0.75f);
		llContainer = (LinearLayout) findViewById(R.id.ll_container);
		btnAddType = (Button) findViewById(addTypeId);
		glImages = (GridLayout) findViewById(R.id.gl_images);
		inflater = LayoutInflater.from(this);
		selectPhotoDialog = new SelectPhotoDialog(this, 10, false, 0, 0);
	}

	@Override
	protected void initEvents() {
		ivAddImage.setOnClickListener(this);
		ivTitleImage.setOnClickListener(this);
		btnAddType.setOnClickListener(this);
	}

	private void loadItem() {
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpResult result) {
				hideLoadingDialog();
				super.onPostExecute(result);
				try {
					JSONObject obj = JSONObject.parseObject(result.getData());
					itemObj = obj.getJSONObject(storeKey);
					JSONArray typesArr = obj.getJSONArray(typeKey + "s");
					if (typesArr.isEmpty()) {
						// no separate types: edit the item's own type and price
						JSONObject typeObj = new JSONObject();
						typeObj.put(rowTypeKey, itemObj.get(typeKey));
						typeObj.put("price", itemObj.get(category + "Price"));
						typesArr.add(typeObj);
					}
					for (int i = 0; i < typesArr.size(); i++) {
						addType(typesArr.getJSONObject(i), i > 0);
					}
					edName.setText(itemObj.getString(category + "Name"));
					edDescription.setText(itemObj.getString("description"));
				} catch (Exception e) {
					itemObj = null;
					showShortToast("读取店铺" + word + "数据失败");
				}
			}
		};
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put(category + "Number", itemNumber);
		task.start(new HttpAsyncTask.HttpRequestParam(detailUrl, requestParams));
	}

	private void loadAlbumImages() {
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpResult result) {
				super.onPostExecute(result);
				try {
					if (result.getStatusCode() == 200) {
						JSONObject obj = JSONObject.parseObject(result.getData());
						albumObj = obj.getJSONObject("album");
						JSONArray imageList = obj.getJSONArray("imageList");
						// each image goes in front of the others, so the last one is added first
						for (int i = imageList.size() - 1; i >= 0; i--) {
							JSONObject image = imageList.getJSONObject(i);
							Long imageId = image.getLong("id");
							addImage(new ModifyImageBean(imageId, UrlUtils.createGetImageUrl(imageId, null, null, null),
									null, image.getString("description")), true);
						}
					}
				} catch (Exception e) {
					showShortToast("读取" + word + "相册失败");
				}
			}
		};
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("dataId", itemNumber);
		requestParams.put("category", category);
		task.start(new HttpAsyncTask.HttpRequestParam(
				"http://shop-api.example:8616/crmAlbumManage/getOneAlbumWithImageList.action", requestParams));
	}

	/**
	 * The row keeps the type object, so a kept type is sent back with its id and number.
	 */
	private void addType(JSONObject typeObj, boolean canDelete) {
		View view = inflater.inflate(typeLayoutId, null);
		view.setTag(typeObj);
		if (canDelete) {
			ImageButton ibDelete = (ImageButton) view.findViewById(deleteTypeId);
			ibDelete.setVisibility(View.VISIBLE);
			ibDelete.setOnClickListener(this);
			ibDelete.setTag(view);
		}
		EditText ed1 = (EditText) view.findViewById(typeId);
		EditText ed2 = (EditText) view.findViewById(R.id.price);
		ed1.setText(typeObj.getString(rowTypeKey));
		ed2.setText(DataConvert.toString(typeObj.get("price")));
		validator.add(new ValidationModel(ed1, new RegexValidation(null,
				"请输入" + word + typeWord, "", true))).add(new ValidationModel(ed2, new RegexValidation(null,
						"请输入" + word + "价格", "", true))).execute();
		llContainer.addView(view);
	}

	private void removeType(View v) {
		View view = (View) v.getTag();
		validator.remove((EditText) view.findViewById(typeId));
		validator.remove((EditText) view.findViewById(R.id.price));
		validator.execute();
		llContainer.removeView(view);
	}

	/**
	 * Puts an album image in front of the others; imageId null means a local file not yet uploaded.
	 */
	private void addImage(ModifyImageBean mib, boolean useCache) {
		View v = inflater.inflate(R.layout.item_add_image, null);
		v.setTag(mib);
		v.setOnLongClickListener(this);
		v.setOnClickListener(this);
		glImages.addView(v, 1);
		ImageView iv = (ImageView) v.findViewById(R.id.image);
		if (mib.imageId == null) {
			CherryUtils.loadFileImage(mib.path, iv, 16 * 1024, useCache, mAsyncTasks, -1, null);
		} else {
			CherryUtils.loadHttpImage(mib.url, iv, 16 * 1024, true, mAsyncTasks, R.drawable.default_image_small,
					null);
		}
		ImageView delete = (ImageView) v.findViewById(R.id.delete);
		delete.setVisibility(View.VISIBLE);
		delete.setOnClickListener(this);
		delete.setTag(mib);
		TextView description = (TextView) v.findViewById(R.id.description);
		description.setVisibility(View.VISIBLE);
		description.setOnClickListener(this);
		description.setTag(mib);
		if (!TextUtils.isEmpty(mib.description)) {
			description.setText(mib.description);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image:
			selectPhotoDialog.show();
			whichPhoto = 2;
			break;
		case R.id.title_image:
			new SelectPhotoDialog(this, 1, true, 600, 450).show();
			whichPhoto = 1;
			break;
		case R.id.delete:
			ModifyImageBean mib = (ModifyImageBean) v.getTag();
			if (mib.imageId != null) {
				removeImageIds.add(mib.imageId);
			} else if (mib.path.startsWith(Config.TEMP_PATH)) {
				new File(mib.path).delete();
			}
			glImages.removeView((View) v.getParent());
			break;
		case R.id.description:
			final TextView tv = (TextView) v;
			final ModifyImageBean mib1 = (ModifyImageBean) v.getTag();
			new InputTextDialog(this, mib1.description, "请输入图片描述") {
				@Override
				protected boolean onInputOk(String text, View button) {
					mib1.description = text;
					if (!TextUtils.isEmpty(text)) {
						tv.setText(text);
					} else {
						tv.setText("描述...");
					}
					return true;
				}
			}.show();
			break;
		default:
			if (v.getId() == addTypeId) {
				addType(new JSONObject(), true);
			} else if (v.getId() == deleteTypeId) {
				removeType(v);
			} else if (moving) {
				// a second tap while an image is selected swaps the two images
				int nindex = glImages.indexOfChild(v);
				moving = false;
				mv.clearAnimation();
				if (sindex != nindex) {
					glImages.removeView(v);
					glImages.removeView(mv);
					if (sindex > nindex) {
						glImages.addView(mv, nindex);
						glImages.addView(v, sindex);
					} else {
						glImages.addView(v, sindex);
						glImages.addView(mv, nindex);
					}
				}
			} else {
				ArrayList<ViewImageBean> images = new ArrayList<ViewImageBean>();
				int count = glImages.getChildCount();
				int index = 0;
				for (int i = 1; i < count; i++) {
					View view = glImages.getChildAt(i);
					if (view == v) {
						index = i - 1;
					}
					ModifyImageBean mib2 = (ModifyImageBean) view.getTag();
					if (mib2.imageId == null) {
						images.add(new ViewImageBean(0, mib2.path, mib2.description));
					} else {
						images.add(new ViewImageBean(1, mib2.url, mib2.description));
					}
				}
				Bundle bundle = new Bundle();
				bundle.putInt("index", index);
				bundle.putSerializable("images", images);
				startActivity(ViewImage.class, bundle);
			}
			break;
		}
		if (moving) {
			moving = false;
			mv.clearAnimation();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 4:
				@SuppressWarnings("unchecked")
				ArrayList<BucketHelper.ImageItem> images = (ArrayList<BucketHelper.ImageItem>) data.getExtras()
						.getSerializable("images");
				for (BucketHelper.ImageItem ii : images) {
					if (whichPhoto == 1) {
						titleImageFile = ii.imagePath;
						CherryUtils.loadFileImage(titleImageFile, ivTitleImage, Integer.MAX_VALUE, false, mAsyncTasks,
								-1, null);
					} else {
						addImage(new ModifyImageBean(null, null, ii.imagePath, null), true);
					}
				}
				break;
			case 5:
				titleImageFile = Config.CROP_TEMP_FILE;
				CherryUtils.loadFileImage(titleImageFile, ivTitleImage, Integer.MAX_VALUE, false, mAsyncTasks, -1, null);
				break;
			case 6:
				if (whichPhoto == 1) {
					SelectImage.imageCrop(this, Uri.fromFile(new File(Config.TAKE_PHOTO_TEMP_FILE)), 600, 450);
				} else {
					File temp = BitmapUtil.resizeBitmapToTempFile(Config.TAKE_PHOTO_TEMP_FILE, 1000000);
					addImage(new ModifyImageBean(null, null, temp.getPath(), null), itemNumber != null);
				}
				break;
			}
		}
	}

	private JSONArray getTypes() {
		JSONArray result = new JSONArray();
		int count = llContainer.getChildCount();
		for (int i = 0; i < count; i++) {
			View view = llContainer.getChildAt(i);
			if (view.getId() == typeRowId) {
				JSONObject obj = (JSONObject) view.getTag();
				obj.put(rowTypeKey, ((EditText) view.findViewById(typeId)).getText().toString());
				obj.put("price", ((EditText) view.findViewById(R.id.price)).getText().toString());
				result.add(obj);
			}
		}
		return result;
	}

	private void submit() {
		if (itemNumber == null && titleImageFile == null) {
			showShortToast("请选择" + word + "主图");
			return;
		}
		showLoadingDialog("正在保存" + word + "...", false);
		itemObj.put(category + "Name", edName.getText().toString());
		itemObj.put("description", edDescription.getText().toString());
		JSONArray types = getTypes();
		JSONObject obj = types.getJSONObject(0);
		itemObj.put(typeKey, obj.get(rowTypeKey));
		itemObj.put(category + "Price", obj.get("price"));
		if (itemNumber == null) {
			itemObj.put("state", 1);
		}
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpResult result) {
				super.onPostExecute(result);
				try {
					// adding takes only a 200 answer
					JSONObject obj = itemNumber != null || result.getStatusCode() == 200
							? JSONObject.parseObject(result.getData()) : null;
					if ("info".equals(obj.getString("type"))) {
						itemObj = obj.getJSONObject(storeKey);
						changeAlbumImages();
					} else {
						hideLoadingDialog();
						showShortToast(obj.getString("msg"));
					}
				} catch (Exception e) {
					hideLoadingDialog();
					showShortToast(verb + word + "失败");
				}
			}
		};
		Map<String, String> params = new HashMap<String, String>();
		params.put(jsonKey, JSON.toJSONString(itemObj));
		params.put(jsonTypesKey, JSON.toJSONString(types));
		task.start(new HttpAsyncTask.HttpRequestParam(itemNumber == null ? addUrl : modifyUrl, params));
	}

	/**
	 * Sends the kept images' new places and the removed ids, as AddArchiveDiaryActivity does, then
	 * uploads the new images at their places and a new title image.
	 */
	private void changeAlbumImages() {
		String number = itemObj.getString("number");
		final List<UploadFileAsyncTask.UploadFileTaskParam> uparams = new ArrayList<UploadFileAsyncTask.UploadFileTaskParam>();
		List<ModifyImageBean> modifyImages = new ArrayList<ModifyImageBean>();
		int count = glImages.getChildCount();
		for (int i = 1; i < count; i++) {
			ModifyImageBean mib = (ModifyImageBean) glImages.getChildAt(i).getTag();
			if (mib.imageId != null) {
				ModifyImageBean modify = new ModifyImageBean(mib.imageId, null, null, mib.description);
				modify.index = i - 1;
				modifyImages.add(modify);
			} else if (new File(mib.path).exists()) {
				Map<String, String> params = new HashMap<String, String>();
				params.put("category", category);
				params.put("dataId", number);
				if (itemNumber != null) {
					params.put("index", "" + (i - 1));
				}
				params.put("description", mib.description);
				uparams.add(new UploadFileAsyncTask.UploadFileTaskParam(
						"http://cherry.example:8616/crmImageManage/uploadImageToAlbum.action", params, new File(mib.path)));
			}
		}
		if (titleImageFile != null) {
			uparams.add(UploadImageAsyncTask.createUploadImageParam(
					"http://cherry.example:8616/crmImageManage/uploadImage.action", titleImageFile, category, number,
					word + "主展示照片", "main"));
		}
		if (albumObj == null || (modifyImages.isEmpty() && removeImageIds.isEmpty())) {
			uploadPhotos(uparams);
			return;
		}
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpResult result) {
				super.onPostExecute(result);
				if (result.getStatusCode() == 200) {
					uploadPhotos(uparams);
				} else {
					hideLoadingDialog();
					showShortToast("修改" + word + "相册失败");
				}
			}
		};
		Map<String, String> params = new HashMap<String, String>();
		params.put("albumId", albumObj.getString("id"));
		params.put("jsonRemoveIds", JSON.toJSONString(removeImageIds));
		params.put("jsonModifyImages", JSON.toJSONString(modifyImages));
		task.start(new HttpAsyncTask.HttpRequestParam(
				"http://cherry.example:8616/crmImageManage/changeAlbumImages.action", params));
	}

	private void uploadPhotos(List<UploadFileAsyncTask.UploadFileTaskParam> uparams) {
		UploadImageAsyncTask task = new UploadImageAsyncTask(mAsyncTasks) {

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				hideLoadingDialog();
				showShortToast(verb + word + "成功");
				Intent intent = new Intent();
				intent.putExtra(category, itemObj.toJSONString());
				setResult(RESULT_OK, intent);
				defaultFinish();
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				super.onProgressUpdate(values);
				setLoadingDialogMessage("正在上传第" + (values[0] + 1) + "张照片," + "共" + values[1] + "张...");
			}
		};
		task.start(uparams);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.ok_actionbar_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.ok:
			if (itemObj != null && validator.validate()) {
				submit();
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private int sindex;
	private boolean moving = false;
	private View mv = null;

	@Override
	public boolean onLongClick(View v) {
		AnimationSet animationSet = new AnimationSet(true);
		ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 1.05f, 1.0f, 1.05f,
				Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 1.0f);
		scaleAnimation.setDuration(300);
		scaleAnimation.setRepeatCount(Animation.INFINITE);
		scaleAnimation.setRepeatMode(Animation.REVERSE);
		animationSet.addAnimation(scaleAnimation);
		v.startAnimation(animationSet);
		moving = true;
		mv = v;
		sindex = glImages.indexOfChild(v);
		return true;
	}
}
