/*
 * Lets the user edit the current store's details. The store JSON from the launching intent is
 * parsed into storeObj, shown in the form, and kept as the one working copy that the area dialog,
 * the image uploads and the save request all read or update. Tapping the header image or the logo
 * sets selectedImageViewFlag and opens a photo dialog. Results returned through onActivityResult
 * are previewed locally and uploaded at once, separately from the text fields. Saving validates
 * the form, copies every field into storeObj and posts it as JSON; on HTTP 200 it stores the
 * object through Config.setStoreObj and finishes with RESULT_OK.
 */
package com.jalralor.crm.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.activity.SelectImage;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.asyncTask.UploadFileAsyncTask;
import com.jalralor.config.Config;
import com.jalralor.dialog.SelectAreaDialog;
import com.jalralor.dialog.SelectPhotoDialog;
import com.jalralor.utils.BucketHelper;
import com.jalralor.utils.CherryUtils;
import com.jalralor.utils.UrlUtils;
import com.jalralor.validation.TextValidator;
import com.jalralor.validation.ValidationModel;
import com.jalralor.validation.validations.NumberValidation;
import com.jalralor.validation.validations.RegexValidation;
import com.jalralor.view.CircularImage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 修改门店信息
 */
public class ModifyStoreInfo extends BaseActivity implements View.OnClickListener{
	/**
	 * Either "main" or "logo". It is set only in onClick, just before a photo dialog opens, and
	 * every result handler reads it to pick which view to refresh and which upload parameters to
	 * send.
	 */
	private String selectedImageViewFlag;//标记当前修改的是门店图片还是门店logo
	/**
	 * Working copy of the store. Form fields and area choices are written into it, and its "id"
	 * keys both the image URLs and the uploads.
	 */
	private JSONObject storeObj;//存放当前门店对象的json
	
	private SelectPhotoDialog selectStoreLogoDialog;//"选择门店Logo"对话框
	private SelectPhotoDialog selectPhotoDialog;//"选择门店图片"对话框
	private TextValidator validator;//验证器
	/**
	 * Kept from the OK tap so saveStoreInfo can disable it during the request and re-enable it
	 * when the response arrives.
	 */
	private MenuItem clickMenu;//修改信息的菜单

	private ImageView storeImage;// 门店头部图片img控件
	private CircularImage shopLogo;//门店LogoImg控件
	
	private EditText name;//门店名称
	private EditText address;//门店地址
	private EditText contacts;//门店联系人
	private EditText telephone;//门店联系电话
	private EditText description;//公司描述
	private TextView tvAreaInfo;//省市区
	private EditText storeInfoStorePhoneEdit;//公司电话
	private EditText etFirstDayInMonth;//报表结算日
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_store_info);
		initViews();
		initEvents();
				
		Intent intent = getIntent();//获得传入的门店JSON字符串，并转化为JSONObject
		String storeJson = intent.getExtras().getString("store");
		// A missing or empty store string closes the screen before any field is read, because
		// every later step needs storeObj.
		if (TextUtils.isEmpty(storeJson)) {
			defaultFinish();
			return;
		}
		// Parsed once. Later edits change this object in place and never re-read the intent.
		storeObj = JSONObject.parseObject(storeJson);
		//初始化UI，将JSON中得到的数据分别显示在对应的UI上
		tvAreaInfo.setText(storeObj.getString("provinceName") + " " + storeObj.getString("cityName") + " " + storeObj.getString("areaName"));
		address.setText(storeObj.getString("address"));
		name.setText(storeObj.getString("storeName"));
		contacts.setText(storeObj.getString("contacts"));
		telephone.setText(storeObj.getString("telephone"));
		description.setText(storeObj.getString("description"));
		storeInfoStorePhoneEdit.setText(storeObj.getString("storePhone"));
		etFirstDayInMonth.setText(storeObj.getString("firstDayInMonth"));
		//下载门店图片和门店图标
		loadStoreImage();
		loadStoreLogo();
		//对输入框进行验证
		validator = new TextValidator(this)
				.add(new ValidationModel(name, new RegexValidation(null,"请输入店铺名称","",true)))
				.add(new ValidationModel(etFirstDayInMonth, new NumberValidation(1L,28L,"请输入店铺报表结算起始日",	"必须在1到28之间",true)))
				.execute();
	}
	
	/** 
     * 处理相册选择、拍照和裁剪图片返回的结果。
     * @param requestCode：int型，取值为4，5，6，标记是通过哪种方式添加的图片
     * @param resultCode：int型，只处理RESULT_OK
     * @param data：Intent型，返回的数据。
     */	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored, so the previous image stays in place.
		if (RESULT_OK == resultCode) {
			Bundle bundle;
			String imagePath;
			switch (requestCode) {
			// Album pick: the first selected image is previewed and uploaded straight away, with
			// no cropping step.
			case 4:// 相册
				bundle = data.getExtras();
				imagePath = parseResultForModifyStoreImageInAlbum(bundle);
				uploadImageToServer(imagePath);
				break;
			// Crop result: the upload always reads the crop output file, whichever dialog started
			// the flow; the flag only decides which view shows the preview.
			case 5:// 裁剪图片
				modifyStoreImageOrLogo();
				uploadImageToServer(Config.CROP_TEMP_FILE);//将裁剪好的图片上传到服务器
				break;
			// Camera photo: nothing is uploaded here. The photo is handed to the cropper at the
			// target size for the current flag, and uploading is left to the crop case.
			case 6:// 拍照
				modifyStoreImageOrLogoUseCROP();
				break;
			default:
				break;
			}
		}
	}
	
	/**
     * 创建选项菜单
     * @param menu：Menu型，选项菜单的容器
     * @return 返回值为布尔型，true(表示加载OK，可以显示)。
     */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.ok_actionbar_menu, menu);
		return true;
	}

	/**
     * 对菜单事件进行处理。
     * @param item：MenuItem型，即被选中的那个Item。
     */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:// actionBar 返回事件
			finish();
			break;
		case R.id.ok:// 点击OK事件
			clickMenu = item;
			// The validator built in onCreate requires a store name and a firstDayInMonth number
			// from 1 to 28. Nothing is sent unless both pass.
			if(validator.validate()){//对输入框内容进行验证，如果成功则保存门店
				saveStoreInfo();
			}
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}
	
	/**
     * 对Activity中将要触发事件的控件显式地注册监听器从而启用此控件上的监听函数
     */
	@Override
	protected void initEvents() {
		tvAreaInfo.setOnClickListener(this);
		storeImage.setOnClickListener(this);
		shopLogo.setOnClickListener(this);
	}

	/**
     * 得到在XML中声明的组件具体对象。
     */
	@Override
	protected void initViews() {
		storeImage = (ImageView) findViewById(R.id.storeInfoStoreImageImageView);
		shopLogo = (CircularImage) findViewById(R.id.storeInfoLogoImageView);
		name = (EditText) findViewById(R.id.storeInfoStoreNameEdit);
		address = (EditText) findViewById(R.id.storeInfoStoreAddressEdit);
		contacts = (EditText) findViewById(R.id.storeInfoStoreContactsEdit);
		telephone = (EditText) findViewById(R.id.storeInfoStoreTelephoneEdit);
		description = (EditText) findViewById(R.id.storeInfoStoreDescriptionEdit);
		
		tvAreaInfo = (TextView) findViewById(R.id.area_info);
		storeInfoStorePhoneEdit = (EditText) findViewById(R.id.storeInfoStorePhoneEdit);
		etFirstDayInMonth = (EditText) findViewById(R.id.firstDayInMonth);
		
		// The header dialog crops to 640×200 and the logo dialog to a square 192×192. The same
		// sizes are passed to imageCrop when a camera photo is cropped.
		selectPhotoDialog = new SelectPhotoDialog(this, 1, true, 640, 200);
		selectStoreLogoDialog = new SelectPhotoDialog(this, 1, true, 192, 192);
	}

	/**
     * 当注册了监听的控件接收到一个点击事件时回调。
     * @param v：即被点击的控件。
     */
	@Override
	public void onClick(View v) {
		if (v == tvAreaInfo) {//当市省区控件被点击时弹出"省市区选择"对话框
			// The store's current province, city and area IDs preselect the dialog. The chosen IDs
			// and names then replace them in storeObj, so the next save sends the new area.
			new SelectAreaDialog(this, storeObj.getLong("provinceId"), storeObj.getLong("cityId"), storeObj.getLong("areaId"), new SelectAreaDialog.OnSelectListener() {
				@Override
				public void onSelect(Long selectProvinceId, String selectProvinceName, Long selectCityId, String selectCityName, Long selectAreaId, String selectAreaName) {
					//当确认选择后，更改当前storeObj的相关信息（省市区的id和名字）
					storeObj.put("provinceId", selectProvinceId);
					storeObj.put("cityId", selectCityId);
					storeObj.put("areaId", selectAreaId);
					storeObj.put("provinceName", selectProvinceName);
					storeObj.put("cityName", selectCityName);
					storeObj.put("areaName", selectAreaName);
					
					tvAreaInfo.setText(storeObj.getString("provinceName") + " " + storeObj.getString("cityName") + " " + storeObj.getString("areaName"));
				}
			}).show();
		} else if (v == storeImage) {//当头部图片控件storeImage被点击时
			ViewGroup.LayoutParams params = storeImage.getLayoutParams();
			// The height is 0.3125 of the screen width, which equals 200/640, the header crop
			// ratio. For example, a 1080-pixel-wide screen gives (int)337.5 = 337.
			params.height = (int) (mScreenWidth * 0.3125);
			selectedImageViewFlag = "main";
			selectPhotoDialog.show();//弹出"选择门店图片对话框"
		} else if (v == shopLogo) {//当Logo控件被点击时
			selectedImageViewFlag = "logo";
			selectStoreLogoDialog.show();//弹出"选择门店Logo对话框"
		}
	}
	
	/**
     * 将拍照/相册和裁剪后的图片上传到服务器
     * @param imagePath：String型，图片的路径。
     */
	private void uploadImageToServer(String imagePath) {
		// Only progress logging is overridden. The header or logo left on screen is the local
		// preview, not an image fetched back from the server.
		UploadFileAsyncTask uploadTask = new UploadFileAsyncTask(mAsyncTasks) {
			@Override
			protected void onProgressUpdate(Integer... values) {
				Integer index = values[0];
				Log.i("test", "正在上传第" + index + "张图片。");
			}
		};

		List<UploadFileAsyncTask.UploadFileTaskParam> params = new ArrayList<UploadFileAsyncTask.UploadFileTaskParam>();
		String url = "http://crm-server.example:8616/crmImageManage/uploadImage.action";//上传图片到服务器的地址
		Map<String, String> requestParams = new HashMap<String, String>();//上传的参数
		// Category "shop" plus the store id tie the image to this store. "function" separates
		// header from logo, and loadStoreImage and loadStoreLogo use the same values to fetch
		// them.
		requestParams.put("category", "shop");
		requestParams.put("dataId", storeObj.getString("id"));
		File file;
		if (selectedImageViewFlag.equals("main")) {//如果是"门店图片"，则生成参数
			requestParams.put("description", "店招");
			requestParams.put("function", "main");
			CherryUtils.loadFileImage(imagePath, storeImage, 128000, false, mAsyncTasks, -1, null);//本地加载
		} else if (selectedImageViewFlag.equals("logo")) {//如果是"门店Logo",则生成参数
			requestParams.put("description", "店铺LOGO");
			requestParams.put("function", "logo");
			CherryUtils.loadFileImage(imagePath, shopLogo, 128000, false, mAsyncTasks, -1, null);
		}
		// The task takes a list of file parameters, so the single image is wrapped in a one-item
		// list.
		file = new File(imagePath);
		UploadFileAsyncTask.UploadFileTaskParam uftp = new UploadFileAsyncTask.UploadFileTaskParam(url, requestParams, file);
		params.add(uftp);
		uploadTask.execute(params);//启动任务
	}
	
	/**
     * 加载并显示"门店图片"
     */
	private void loadStoreImage() {
		ViewGroup.LayoutParams layoutParams = storeImage.getLayoutParams();
		// Uses the same 200/640 height ratio as the header crop, so the downloaded image fills the
		// same box.
		layoutParams.height = (int) (mScreenWidth * 0.3125);
		// Fetched by store id and function "main", the same pair uploadImageToServer sends for the
		// header.
		String url = UrlUtils.createGetImageUrl(null, "shop",storeObj.getLong("id"), "main");//在服务器端的路径
		CherryUtils.loadHttpImage(url, storeImage, 128000, false, mAsyncTasks,R.drawable.default_image_large, null);//调用模板显示图片
	}
	
	/**
     * 加载并显示"门店Logo"
     */
	private void loadStoreLogo() {
		String url = UrlUtils.createGetImageUrl(null, "shop",storeObj.getLong("id"), "logo");
		CherryUtils.loadHttpImage(url, shopLogo, 36864, false, mAsyncTasks,R.drawable.default_image_small, null);//调用模板显示图片
	}
	
	/**
     * 对相册中取得的Bundle型文件进行解析。
     * @param bundle：相册中取得的Bundle型文件。
     * @return imagePath：String型，图片的路径。
     */
	private String parseResultForModifyStoreImageInAlbum(Bundle bundle) {
		// get(0) requires at least one image in the result. Only that first image is used, even if
		// several come back.
		ArrayList<BucketHelper.ImageItem> images = (ArrayList<BucketHelper.ImageItem>) bundle.getSerializable("images");
		BucketHelper.ImageItem ii = images.get(0);
		
		//如果启动相册的是"选择公司图片"对话框
		if (selectedImageViewFlag.equals("main")) {
			// Preview only; onActivityResult uploads the returned path next.
			CherryUtils.loadFileImage(ii.imagePath, storeImage, 16384, false, mAsyncTasks, -1, null);//本地加载
			
		//如果启动相册的是"选择公司logo图片"对话框
		} else if (selectedImageViewFlag.equals("logo")) {
			CherryUtils.loadFileImage(ii.imagePath, shopLogo, 16384, false, mAsyncTasks, -1, null);
		}
		return ii.imagePath;//返回图片的路径
	}
	
	/**
     * 将"选择公司图片"或"选择公司logo图片"对话框中拍摄的照片直接进行裁剪
     */
	private void modifyStoreImageOrLogoUseCROP() {
		//如果是"选择公司图片"对话框
		if (selectedImageViewFlag.equals("main")) {
			// Crops the camera's temp file to the same target size as the dialog that took the
			// photo.
			SelectImage.imageCrop(ModifyStoreInfo.this, Uri.fromFile(new File(Config.TAKE_PHOTO_TEMP_FILE)), 640, 200);//调用SelectImage类中的静态方法，对图片进行裁剪
		} else if (selectedImageViewFlag.equals("logo")) {
			SelectImage.imageCrop(ModifyStoreInfo.this, Uri.fromFile(new File(Config.TAKE_PHOTO_TEMP_FILE)), 192, 192);
		}
	}
	
	/**
     * "选择公司图片"或"选择公司logo图片"对话框中的照片在裁剪之后的操作
     */
	private void modifyStoreImageOrLogo() {
		//如果是"选择公司图片"对话框
		if (selectedImageViewFlag.equals("main")) {
			// Shows the crop output at once; onActivityResult then uploads the same file.
			CherryUtils.loadFileImage(Config.CROP_TEMP_FILE, storeImage, 16384, false, mAsyncTasks, -1, null);
		//如果是"选择公司logo图片"对话框
		} else if (selectedImageViewFlag.equals("logo")) {
			CherryUtils.loadFileImage(Config.CROP_TEMP_FILE, shopLogo, 16384, false, mAsyncTasks, -1, null);
		}
	}
	
	/**
     * 保存用户通过编辑框输入的公司信息
     */
	private void saveStoreInfo() {
		HttpAsyncTask task = new HttpAsyncTask() {
			@Override
			protected void onPostExecute(HttpAsyncTask.HttpResult result) {
				// The menu is re-enabled and the loading dialog hidden before the status check, so
				// both success and failure leave the screen usable.
				clickMenu.setEnabled(true);
				hideLoadingDialog();
				super.onPostExecute(result);
				if (result.getStatusCode() == 200) {
					// Only on success is the edited storeObj published to Config, where other
					// screens read the current store. On failure storeObj keeps the edits, but
					// Config still holds the old copy.
					Config.setStoreObj(storeObj);
					setResult(RESULT_OK);
					defaultFinish();
					showShortToast("修改店铺信息成功");
				} else {
					showShortToast("修改店铺信息失败，请稍后再试");
				}
			}
		};
		
		String url = "http://crm-server.example:8616/crmStoreInfoManage/modifyStoreInfo.action";//修改信息的链接
		Map<String, String> requestParams = new HashMap<String, String>();
		// Form values overwrite storeObj before it is serialised. The request therefore carries
		// them together with the id and area fields already in the object.
		storeObj.put("storeName", name.getText().toString());
		storeObj.put("address", address.getText().toString());
		storeObj.put("contacts", contacts.getText().toString());
		storeObj.put("telephone", telephone.getText().toString());
		storeObj.put("description", description.getText().toString());
		storeObj.put("storePhone", storeInfoStorePhoneEdit.getText().toString());
		storeObj.put("firstDayInMonth", etFirstDayInMonth.getText().toString());
		
		// The whole store is sent as one JSON string under "jsonStore".
		requestParams.put("jsonStore", storeObj.toJSONString());
		HttpAsyncTask.HttpRequestParam params = new HttpAsyncTask.HttpRequestParam(url, requestParams);
		
		// Disabling OK stops a second save from starting while this request runs.
		clickMenu.setEnabled(false);
		showLoadingDialog("正在修改店铺信息...");
		task.start(params);
	}
}
