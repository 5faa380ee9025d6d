/*
 * Runs a form screen for creating a service: a name, a description, a main title image, an ordered
 * grid of extra photos with captions, and one or more type and price rows. onCreate builds the
 * validator before the first type row, because every row added or removed registers its fields
 * with that validator. Results from photo pickers arrive in onActivityResult and fill either the
 * title image or the grid, depending on whichPhoto. On OK, submit posts the service and its types;
 * once the server reply gives a service number, uploadPhotos sends every grid photo and then the
 * title image. Only after that does the activity finish, returning the saved service as JSON.
 */
package com.jalralor.crm.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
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
import com.jalralor.bean.AddImageBean;
import com.jalralor.bean.ViewImageBean;
import com.jalralor.config.Config;
import com.jalralor.dialog.InputTextDialog;
import com.jalralor.dialog.SelectPhotoDialog;
import com.jalralor.utils.BitmapUtil;
import com.jalralor.utils.BucketHelper;
import com.jalralor.utils.CherryUtils;
import com.jalralor.validation.TextValidator;
import com.jalralor.validation.ValidationModel;
import com.jalralor.validation.validations.RegexValidation;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("InflateParams")
public class AddService extends BaseActivity implements View.OnClickListener, View.OnLongClickListener {

	private EditText edName;

	private EditText edDescription;

	private ImageView ivTitleImage;

	/**
	 * Path of the chosen title image; submit refuses to run while it is null.
	 */
	private String titleImageFile;

	private ImageView ivAddImage;

	private LinearLayout llContainer;

	private Button btnAddServiceType;

	private GridLayout glImages;

	private LayoutInflater inflater;

	private SelectPhotoDialog selectPhotoDialog;

	/**
	 * Set by onClick before a photo dialog opens: 1 means results go to the title image, and 2
	 * means they are added to the grid.
	 */
	private int whichPhoto;
	
	/**
	 * Filled from the form in submit, then replaced by the server's "storeService" object, which
	 * is what the result intent returns.
	 */
	private JSONObject serviceObj = new JSONObject();
	
	private TextValidator validator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_add_service);

		initViews();
		initEvents();
		validator = new TextValidator(this).add(new ValidationModel(edName, new RegexValidation(null,
				"请输入服务名", "", true))).execute();
		// The first row is added without a delete button, so it can never be removed, and submit
		// can always read row 0.
		addServiceType(false);
	}

	@Override
	protected void initViews() {
		edName = (EditText) findViewById(R.id.name);
		edDescription = (EditText) findViewById(R.id.description);
		ivAddImage = (ImageView) findViewById(R.id.image);
		ivTitleImage = (ImageView) findViewById(R.id.title_image);
		// A height of 0.75 × screen width gives a 4:3 frame, the same ratio as the 600×450 crop
		// used for the title image.
		ivTitleImage.getLayoutParams().height = (int) (mScreenWidth * 0.75f);
		llContainer = (LinearLayout) findViewById(R.id.ll_container);
		btnAddServiceType = (Button) findViewById(R.id.add_service_type);
		glImages = (GridLayout) findViewById(R.id.gl_images);
		inflater = LayoutInflater.from(this);
		selectPhotoDialog = new SelectPhotoDialog(this, 10, false, 0, 0);
	}

	@Override
	protected void initEvents() {
		ivAddImage.setOnClickListener(this);
		ivTitleImage.setOnClickListener(this);
		btnAddServiceType.setOnClickListener(this);
	}

	/**
	 * Inflates one type and price row and makes both fields required; only rows created with
	 * canDelete true get a delete button, whose tag holds the row view so removeServiceType can
	 * find it.
	 */
	private void addServiceType(boolean canDelete) {
		View view = inflater.inflate(R.layout.layout_service_type, null);
		if (canDelete) {
			ImageButton ibDelete = (ImageButton) view.findViewById(R.id.delete_service_type);
			ibDelete.setVisibility(View.VISIBLE);
			ibDelete.setOnClickListener(this);
			ibDelete.setTag(view);
		}
		EditText ed1 = (EditText) view.findViewById(R.id.type);
		EditText ed2 = (EditText) view.findViewById(R.id.price);
		validator.add(new ValidationModel(ed1, new RegexValidation(null,
				"请输入服务规格", "", true))).add(new ValidationModel(ed2, new RegexValidation(null,
						"请输入服务价格", "", true))).execute();
		llContainer.addView(view);
	}

	/**
	 * v is the row's delete button; its fields are taken out of the validator before the row
	 * leaves the layout, so validation never checks fields that are no longer on screen.
	 */
	private void removeServiceType(View v) {
		View view = (View) v.getTag();
		EditText ed1 = (EditText) view.findViewById(R.id.type);
		EditText ed2 = (EditText) view.findViewById(R.id.price);
		validator.remove(ed1);
		validator.remove(ed2);
		validator.execute();
		llContainer.removeView(view);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image:
			selectPhotoDialog.show();
			whichPhoto = 2;
			break;
		case R.id.title_image:
			// The title picker is a fresh dialog for a single image, sized 600×450, while grid
			// photos reuse the shared multi-photo dialog.
			new SelectPhotoDialog(this, 1, true, 600, 450).show();
			whichPhoto = 1;
			break;
		case R.id.add_service_type:
			addServiceType(true);
			break;
		case R.id.delete_service_type:
			removeServiceType(v);
			break;
		case R.id.delete:
			AddImageBean aib = (AddImageBean) v.getTag();
			// Only files under Config.TEMP_PATH are deleted from disk, so gallery originals are
			// kept and only the grid entry is removed.
			if (aib.path.startsWith(Config.TEMP_PATH)) {
				File f = new File(aib.path);
				f.delete();
			}
			// The delete icon's parent is the grid item, so this removes the whole photo tile.
			glImages.removeView((View) v.getParent());
			break;
		case R.id.description:
			final TextView tv = (TextView) v;
			final AddImageBean aib1 = (AddImageBean) v.getTag();
			// The dialog edits the caption stored in the shared AddImageBean, which is the same
			// object the upload later reads; an empty caption shows the placeholder text again.
			new InputTextDialog(this, aib1.description, "请输入图片描述") {
				@Override
				protected boolean onInputOk(String text, View button) {
					aib1.description = text;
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
			// moving is set by onLongClick, so this branch handles a tap on a grid item while
			// another one is selected.
			if (moving) {
				// a second tap while an image is selected swaps the two images
				int nindex = getViewIndex(v);
				moving = false;
				mv.clearAnimation();
				// Both views are removed before either is re-added so the indexes stay stable. For
				// example, with sindex 2 and nindex 4, removing the view at 4 and then the one at
				// 2 leaves both gaps; adding v at 2 and mv at 4 then swaps them.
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
				// Index 0 of the grid is never an image entry, so the loop starts at 1 and the
				// viewer index is i − 1; if v is not found, the viewer opens at 0.
				for (int i = 1; i < count; i++) {
					View view = glImages.getChildAt(i);
					if (view == v) {
						index = i - 1;
					}
					AddImageBean aib2 = (AddImageBean) view.getTag();
					images.add(new ViewImageBean(0, aib2.path, aib2.description));
				}
				Bundle bundle = new Bundle();
				bundle.putInt("index", index);
				bundle.putSerializable("images", images);
				startActivity(ViewImage.class, bundle);
			}
			break;
		}
		// Any tap that did not end a swap, such as one on a caption or a delete icon, still
		// cancels the pulsing selection.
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
				ArrayList<BucketHelper.ImageItem> images = (ArrayList<BucketHelper.ImageItem>) data.getExtras().getSerializable(
						"images");
				// For the title image each item overwrites titleImageFile, so the last one wins;
				// grid items are each inserted at index 1, just after the non-image child 0.
				for (int i = 0; i < images.size(); i++) {
					BucketHelper.ImageItem ii = images.get(i);
					if (whichPhoto == 1) {
						titleImageFile = ii.imagePath;
						CherryUtils.loadFileImage(titleImageFile, ivTitleImage, Integer.MAX_VALUE,
								false, mAsyncTasks, -1, null);
					} else {
						AddImageBean aib = new AddImageBean(ii.imagePath, null);
						View v = inflater.inflate(R.layout.item_add_image, null);
						v.setTag(aib);
						v.setOnLongClickListener(this);
						v.setOnClickListener(this);
						glImages.addView(v, 1);
						ImageView iv = (ImageView) v.findViewById(R.id.image);
						CherryUtils.loadFileImage(ii.imagePath, iv, 16 * 1024, true, mAsyncTasks, -1,
								null);
						ImageView delete = (ImageView) v.findViewById(R.id.delete);
						delete.setVisibility(View.VISIBLE);
						delete.setOnClickListener(this);
						delete.setTag(aib);
						TextView description = (TextView) v.findViewById(R.id.description);
						description.setVisibility(View.VISIBLE);
						description.setOnClickListener(this);
						description.setTag(aib);
					}
				}
				break;
			case 5:
				// Loads the cropped file at Config.CROP_TEMP_FILE as the title image.
				titleImageFile = Config.CROP_TEMP_FILE;
				CherryUtils.loadFileImage(titleImageFile, ivTitleImage, Integer.MAX_VALUE, false, mAsyncTasks, -1, null);
				break;
			case 6:
				// A camera shot for the title is sent through cropping at 600×450; a shot for the
				// grid is resized into a temp file first.
				if (whichPhoto == 1) {
					SelectImage.imageCrop(this, Uri.fromFile(new File(Config.TAKE_PHOTO_TEMP_FILE)), 600, 450);
				} else {
					View v = inflater.inflate(R.layout.item_add_image, null);
					v.setOnLongClickListener(this);
					v.setOnClickListener(this);
					glImages.addView(v, 1);
					ImageView iv = (ImageView) v.findViewById(R.id.image);
					File temp = BitmapUtil.resizeBitmapToTempFile(Config.TAKE_PHOTO_TEMP_FILE,
							1000000);
					AddImageBean aib = new AddImageBean(temp.getPath(), null);
					v.setTag(aib);
					CherryUtils.loadFileImage(temp.getPath(), iv, 16 * 1024, false, mAsyncTasks, -1,
							null);
					ImageView delete = (ImageView) v.findViewById(R.id.delete);
					delete.setVisibility(View.VISIBLE);
					delete.setTag(temp.getPath());
					delete.setOnClickListener(this);
					delete.setTag(aib);
					TextView description = (TextView) v.findViewById(R.id.description);
					description.setVisibility(View.VISIBLE);
					description.setOnClickListener(this);
					description.setTag(aib);
				}
				break;
			}
		}
	}

	/**
	 * Reads each child of llContainer whose id is service_type into a {serviceType, price} object,
	 * keeping the on-screen order.
	 */
	private JSONArray getServiceTypes() {
		JSONArray result = new JSONArray();
		int count = llContainer.getChildCount();
		for (int i = 0; i < count; i++) {
			View view = llContainer.getChildAt(i);
			if (view.getId() == R.id.service_type) {
				EditText ed1 = (EditText) view.findViewById(R.id.type);
				EditText ed2 = (EditText) view.findViewById(R.id.price);
				JSONObject obj = new JSONObject();
				obj.put("serviceType", ed1.getText().toString());
				obj.put("price", ed2.getText().toString());
				result.add(obj);
			}
		}
		return result;
	}

	/**
	 * Runs only after validator.validate() passes in onOptionsItemSelected. The first type row
	 * also supplies the service's own type and price, and state is always sent as 1.
	 */
	private void submit() {
		if (titleImageFile == null) {
			showShortToast(R.string.no_service_main_image);
			return;
		}
		showLoadingDialog("正在保存服务...", false);
		serviceObj.put("serviceName", edName.getText().toString());
		serviceObj.put("description", edDescription.getText().toString());
		JSONArray serviceTypes = getServiceTypes();
		JSONObject obj = serviceTypes.getJSONObject(0);
		serviceObj.put("serviceType", obj.get("serviceType"));
		serviceObj.put("servicePrice", obj.get("price"));
		serviceObj.put("state", 1);
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(com.jalralor.asyncTask.HttpAsyncTask.HttpResult result) {
				super.onPostExecute(result);
				try {
					// Uploads start only on HTTP 200 with type "info"; any other reply hides the
					// loading dialog and shows the server's msg or a generic failure.
					if (result.getStatusCode() == 200) {
						JSONObject obj = JSONObject.parseObject(result.getData());
						if ("info".equals(obj.getString("type"))) {
							serviceObj = obj.getJSONObject("storeService");
							// The saved service's number becomes the dataId that ties every
							// uploaded photo to this service.
							String number = serviceObj.getString("number");
							List<UploadFileAsyncTask.UploadFileTaskParam> param = new ArrayList<UploadFileAsyncTask.UploadFileTaskParam>();
							int count = glImages.getChildCount();
							// Grid photos are queued in grid order, starting at index 1, and any
							// whose file no longer exists is skipped.
							for (int i = 1; i < count; i++) {
								View v = glImages.getChildAt(i);
								AddImageBean aib = (AddImageBean) v.getTag();
								if (!TextUtils.isEmpty(aib.path)) {
									File file = new File(aib.path);
									if (file.exists()) {
										Map<String, String> params = new HashMap<String, String>();
										params.put("category", "service");
										params.put("dataId", number);
										params.put("description", aib.description);
										UploadFileAsyncTask.UploadFileTaskParam uparam = new UploadFileAsyncTask.UploadFileTaskParam(
												"http://cherry.example:8616/crmImageManage/uploadImageToAlbum.action", params, file);
										param.add(uparam);
									}
								}
							}
							// The title image is queued last and marked with function "main", so
							// it goes to a different endpoint from the album photos.
							if (titleImageFile != null) {
								Map<String, String> params = new HashMap<String, String>();
								params.put("category", "service");
								params.put("dataId", number);
								params.put("description", "服务主展示照片");
								params.put("function", "main");
								UploadFileAsyncTask.UploadFileTaskParam uparam = new UploadFileAsyncTask.UploadFileTaskParam(
										"http://cherry.example:8616/crmImageManage/uploadImage.action", params, new File(titleImageFile));
								param.add(uparam);
							}
							uploadPhotos(param);
						} else {
							hideLoadingDialog();
							showShortToast(obj.getString("msg"));
						}
					} else {
						hideLoadingDialog();
						showShortToast("增加服务失败");
					}
				} catch (Exception e) {
					e.printStackTrace();
					hideLoadingDialog();
					showShortToast("增加服务失败");
				}
			};
		};
		Map<String, String> params = new HashMap<String, String>();
		params.put("jsonStoreService", JSON.toJSONString(serviceObj));
		params.put("jsonStoreServiceTypes", JSON.toJSONString(serviceTypes));
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpAsyncTask.HttpRequestParam(
				"http://cherry.example:8616/crmStoreServiceManage/addStoreService.action", params));
	}
	
	/**
	 * The loading dialog stays open from submit until the whole upload task ends; onPostExecute
	 * then treats the save as done and returns serviceObj to the caller under the key "service".
	 */
	private void uploadPhotos(List<UploadFileAsyncTask.UploadFileTaskParam> uparams) {
		UploadImageAsyncTask task = new UploadImageAsyncTask(mAsyncTasks) {
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				hideLoadingDialog();
				showShortToast("增加服务成功");
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("service", serviceObj.toJSONString());
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				defaultFinish();		
			}
			

			@Override
			protected void onProgressUpdate(Integer... values) {
				super.onProgressUpdate(values);
				// values[0] is the zero-based index of the current upload and values[1] the total,
				// so {0, 3} shows photo 1 of 3.
				int index = values[0];
				int count = values[1];
				setLoadingDialogMessage("正在上传第" + (index+1) + "张照片," + "共" + count + "张...");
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
		// Going back via the home button finishes without setting a result.
		case android.R.id.home:
			finish();
			break;
		case R.id.ok:
			if (validator.validate()) {
				submit();
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * sindex and mv record the grid index and view of the item chosen by a long press; moving is
	 * true while that choice waits for a second tap.
	 */
	private int sindex;
	private boolean moving = false;
	private View mv = null;
	
	/**
	 * Starts a pulse from 1.0 to 1.05 that repeats and reverses every 300 ms around the
	 * bottom-right corner, and marks v as the item to swap. Returning true consumes the event, so
	 * the long press does not also fire a click.
	 */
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
		sindex = getViewIndex(v);
		return true;
	}
	
	private int getViewIndex(View v)
	{
		return glImages.indexOfChild(v);
	}
}
