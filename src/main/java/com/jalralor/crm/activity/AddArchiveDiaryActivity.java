/*
 * Lets staff create or edit a service diary for one customer: the customer, service, service time,
 * five optional text sections, and up to six "before" and six "after" photos. In onCreate, the
 * extras decide the mode. An existing diary in "jsonDiary" fills the form and loads its two albums
 * from the server. Otherwise an "archiveNumber" is required. Saving is a strict chain of async
 * steps: submit saves the diary, then processImages sorts the photos, then changeBeforeImages,
 * changeAfterImages and uploadImages run in turn. Each step starts the next only on success, and
 * the last step returns the saved diary JSON as the activity result.
 */
package com.jalralor.crm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.asyncTask.UploadFileAsyncTask;
import com.jalralor.asyncTask.UploadImageAsyncTask;
import com.jalralor.bean.ModifyImageBean;
import com.jalralor.config.Config;
import com.jalralor.dialog.SelectDateTimeDialog;
import com.jalralor.dialog.SelectPhotoDialog;
import com.jalralor.imageloader.ImageLoader;
import com.jalralor.utils.BitmapUtil;
import com.jalralor.utils.BucketHelper;
import com.jalralor.utils.CherryUtils;
import com.jalralor.utils.UrlUtils;
import com.jalralor.utils.UtilsDate;
import com.jalralor.view.CircularImage;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance edits exactly one diary; it serves as the click listener for the service image, the
 * time field and both add buttons, and as the change listener for all five section checkboxes.
 */
public class AddArchiveDiaryActivity extends BaseActivity implements View.OnClickListener,CompoundButton.OnCheckedChangeListener {
	/**
	 * Request code for the service picker; onActivityResult matches it to tell that result apart
	 * from the photo results (codes 4 and 6).
	 */
	private static final int RC_SELECT_SERVICE = 1;
	private CircularImage ciPhoto;
	private TextView tvName;
	private ScrollView scrollView;
	private ImageView ivServiceImage;
	private TextView tvServiceName;
	private TextView tvServiceTime;
	private EditText etCustomerFeedback;
	private EditText etSalesFocus;
	private EditText etNursingFocus;
	private EditText etConstitutionAnalyse;
	private EditText etSkinAnalyse;
	private Button btnAddBeforeImage;
	private Button btnAddAfterImage;
	private GridLayout glBeforeImages;
	private GridLayout glAfterImages;
	
	private CheckBox cbCustomerFeedback;
	private CheckBox cbSalesFocus;
	private CheckBox cbNursingFocus;
	private CheckBox cbConstitutionAnalyse;
	private CheckBox cbSkinAnalyse;
	/**
	 * Customer JSON from the "customer" extra; showCustomerInfo reads its "memberNumber" and
	 * "name".
	 */
	private JSONObject customerObj;
	private String archiveNumber;
	/**
	 * The JSON sent to the server on save; after a successful save it is replaced by the server's
	 * copy, whose "id" then tags every image request.
	 */
	private JSONObject diaryObj=new JSONObject();
	/**
	 * Set only by the service picker result, so it stays null in edit mode until the user picks a
	 * service again.
	 */
	private JSONObject serviceObj;
	
	/**
	 * List order equals the order of thumbnails in the grid and becomes the "index" sent to the
	 * server for each image.
	 */
	private List<DiaryImageBean> beforeImages=new ArrayList<AddArchiveDiaryActivity.DiaryImageBean>();//服务前相册
	private List<DiaryImageBean> afterImages=new ArrayList<AddArchiveDiaryActivity.DiaryImageBean>();//服务后相册
	
	/**
	 * Set only when an existing diary's album loads with HTTP 200; only the change steps read its
	 * "id", and those steps send a request only when server images were modified or removed.
	 */
	private JSONObject beforeAlbumObj;
	private JSONObject afterAlbumObj;
	
	/**
	 * Rebuilt on every processImages call; they hold the server images that remain, with their new
	 * positions.
	 */
	private List<ModifyImageBean> beforeModifyImages=new ArrayList<ModifyImageBean>();
	private List<ModifyImageBean> afterModifyImages=new ArrayList<ModifyImageBean>();
	/**
	 * Ids of server images the user deleted; these lists grow on each delete and are never
	 * cleared, so they are resent on every save attempt.
	 */
	private List<Long> beforeRemoveImages=new ArrayList<Long>();
	private List<Long> afterRemoveImages=new ArrayList<Long>();
	
	
	/**
	 * Remembers which grid the open photo dialog serves, because the photo results in
	 * onActivityResult do not say it.
	 */
	private int currentAddImageType;
	
	private static final int ADD_IMAGE_TYPE_BEFORE=1;
	private static final int ADD_IMAGE_TYPE_AFTER=2;
	/**
	 * Upload jobs for new local images; processImages fills it and uploadImages runs it.
	 */
	private List<UploadFileAsyncTask.UploadFileTaskParam> uploadImages=new ArrayList<UploadFileAsyncTask.UploadFileTaskParam>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_archive_diary);
		Bundle bundle = getIntent().getExtras();
		// Views and listeners are set up before showDiary, so the setChecked(true) calls there
		// already run onCheckedChanged.
		initViews();
		initEvents();
		// Without extras there is no customer to show, so the screen closes at once.
		if(bundle==null){
			defaultFinish();
		}else{
			String customer = bundle.getString("customer");//会员的信息
			if(TextUtils.isEmpty(customer)){
				defaultFinish();
			}else{
				customerObj = JSON.parseObject(customer);
				String jsonDiary = bundle.getString("jsonDiary");
				// A non-empty "jsonDiary" means edit mode; an empty or missing one means a new
				// diary.
				if(!TextUtils.isEmpty(jsonDiary)){
					//编辑日记
					diaryObj = JSON.parseObject(jsonDiary);
					showDiary();
					//加载前后相册的图片
					loadBeforeAlbumImages();
					// Both album loads run in parallel, and their thumbnails appear whenever each
					// response arrives.
					loadAfterAlbumImages();
					//强制重新加载相册图片，不使用ImageLoader缓存
					clearImageCache();
				}else{
					//添加日记
					archiveNumber = bundle.getString("archiveNumber");//档案的编号
					// A new diary must belong to an archive, so a missing number closes the screen
					// before init runs.
					if(TextUtils.isEmpty(archiveNumber)){
						defaultFinish();
						return;
					}
					// The server key is "archivesNumber", which differs from the extra name
					// "archiveNumber".
					diaryObj.put("archivesNumber", archiveNumber);
				}
				init();
			}
		}
	}
	
	@Override
	protected void initViews() {
		scrollView = (ScrollView) findViewById(R.id.scrollView1);
		ciPhoto = (CircularImage) findViewById(R.id.ci_photo);
		tvName = (TextView) findViewById(R.id.tv_name);
		ivServiceImage = (ImageView) findViewById(R.id.iv_service_image);
		tvServiceName = (TextView) findViewById(R.id.tv_service_name);
		tvServiceTime = (TextView) findViewById(R.id.tv_service_time);
		btnAddBeforeImage = (Button) findViewById(R.id.btn_add_before_image);
		
		btnAddAfterImage = (Button) findViewById(R.id.btn_add_after_image);
		glBeforeImages = (GridLayout) findViewById(R.id.gl_before_images);
		glAfterImages = (GridLayout) findViewById(R.id.gl_after_images);
		
		cbSkinAnalyse = (CheckBox) findViewById(R.id.cb_skinAnalyse);
		cbConstitutionAnalyse = (CheckBox) findViewById(R.id.cb_constitutionAnalyse);
		cbNursingFocus = (CheckBox) findViewById(R.id.cb_nursingFocus);
		cbSalesFocus = (CheckBox) findViewById(R.id.cb_salesFocus);
		cbCustomerFeedback = (CheckBox) findViewById(R.id.cb_customerFeedback);
		etSkinAnalyse = (EditText) findViewById(R.id.et_skinAnalyse);
		etConstitutionAnalyse = (EditText) findViewById(R.id.et_constitutionAnalyse);
		etNursingFocus = (EditText) findViewById(R.id.et_nursingFocus);
		etSalesFocus = (EditText) findViewById(R.id.et_salesFocus);
		etCustomerFeedback = (EditText) findViewById(R.id.et_customerFeedback);
	}

	@Override
	protected void initEvents() {
		ivServiceImage.setOnClickListener(this);
		tvServiceTime.setOnClickListener(this);
		btnAddBeforeImage.setOnClickListener(this);
		btnAddAfterImage.setOnClickListener(this);
		cbSkinAnalyse.setOnCheckedChangeListener(this);
		cbConstitutionAnalyse.setOnCheckedChangeListener(this);
		cbNursingFocus.setOnCheckedChangeListener(this);
		cbSalesFocus.setOnCheckedChangeListener(this);
		cbCustomerFeedback.setOnCheckedChangeListener(this);
	}
	
	private void init() {
		showCustomerInfo();
	}
	
	/**
	 * Fills the form from diaryObj in edit mode; only sections whose text is non-empty are checked
	 * and shown.
	 */
	private void showDiary(){
		tvServiceName.setText(diaryObj.getString("serviceName"));
		// Formats the stored date as minutes precision, e.g. 2-digit month and day, then "HH:mm".
		tvServiceTime.setText(UtilsDate.getString(diaryObj.getDate("serviceTime"), "yyyy-MM-dd HH:mm"));
		String serviceNumber = diaryObj.getString("serviceNumber");
		String url = UrlUtils.createGetImageUrl(null, "service", serviceNumber, "main");
		CherryUtils.loadHttpImage(url, ivServiceImage, 90000, true, mAsyncTasks, R.drawable.default_image_middle, null);
		
		
		String skinAnalyse = diaryObj.getString("skinAnalyse");//肌肤分析
		if(!TextUtils.isEmpty(skinAnalyse)){
			// Checking the box also triggers onCheckedChanged, which shows the section and scrolls
			// to it.
			cbSkinAnalyse.setChecked(true);
			etSkinAnalyse.setText(skinAnalyse);
			((View) etSkinAnalyse.getParent()).setVisibility(View.VISIBLE);
		}
		
		String constitutionAnalyse = diaryObj.getString("constitutionAnalyse");//体质分析
		if(!TextUtils.isEmpty(constitutionAnalyse)){
			cbConstitutionAnalyse.setChecked(true);
			etConstitutionAnalyse.setText(constitutionAnalyse);
			((View) etConstitutionAnalyse.getParent()).setVisibility(View.VISIBLE);
		}
		
		String nursingFocus = diaryObj.getString("nursingFocus");//护理重点
		if(!TextUtils.isEmpty(nursingFocus)){
			cbNursingFocus.setChecked(true);
			etNursingFocus.setText(nursingFocus);
			((View) etNursingFocus.getParent()).setVisibility(View.VISIBLE);
		}
		
		String salesFocus = diaryObj.getString("salesFocus");//营销重点
		if(!TextUtils.isEmpty(salesFocus)){
			cbSalesFocus.setChecked(true);
			etSalesFocus.setText(salesFocus);
			((View) etSalesFocus.getParent()).setVisibility(View.VISIBLE);
		}
		
		String customerFeedback = diaryObj.getString("customerFeedback");//客户反馈
		if(!TextUtils.isEmpty(customerFeedback)){
			cbCustomerFeedback.setChecked(true);
			etCustomerFeedback.setText(customerFeedback);
			((View) etCustomerFeedback.getParent()).setVisibility(View.VISIBLE);
		}
	}
	/**
	 * 显示会员的基本信息
	 */
	private void showCustomerInfo() {
		String memberNumber = customerObj.getString("memberNumber");//会员的编号
		String name = customerObj.getString("name");
		tvName.setText(name);
		//加载会员的头像
		String url = UrlUtils.createGetImageUrl(null, "member", memberNumber, "portrait");
		CherryUtils.loadHttpImage(url, ciPhoto, 90000, true, mAsyncTasks, R.drawable.employee_photo_default, null);
	}
	
	/**
	 * The picker result uses the key "number", while the diary stores the same value as
	 * "serviceNumber".
	 */
	private void showServiceInfo() {
		String serviceNumber = serviceObj.getString("number");
		String serviceName = serviceObj.getString("serviceName");
		tvServiceName.setText(serviceName);
		
		//加载服务的图片
		String url = UrlUtils.createGetImageUrl(null, "service", serviceNumber, "main");
		CherryUtils.loadHttpImage(url, ivServiceImage, 90000, true, mAsyncTasks, R.drawable.default_image_middle, null);
	}

	@Override
	public void onClick(View v) {
		if(v==ivServiceImage){
			startActivityForResult(SelectServiceActivity.class, RC_SELECT_SERVICE, null);
		}else if(v==tvServiceTime){
			// The date dialog opens only after a service has been picked on this screen, since
			// serviceObj is set nowhere else.
			if(serviceObj==null){
				showShortToast("请先选择一个服务");
			}else{
				// Passes the picked service's "serviceTime", possibly null, to the dialog as its
				// starting value.
				Date serviceTime = serviceObj.getDate("serviceTime");
				new SelectDateTimeDialog(this, "请选择什么时候做的服务", serviceTime ) {
					@Override
					public void onSelect(Date selectedTime) {
						// Stores a Date object; submit refuses to save while this key is absent.
						diaryObj.put("serviceTime", selectedTime);
						tvServiceTime.setText(UtilsDate.getString(selectedTime, "yyyy-MM-dd HH:mm"));
					}
					@Override
					public void onClear() {
						// Clearing removes the key, so a later submit shows the "select service
						// time" toast.
						diaryObj.remove("serviceTime");
						tvServiceTime.setText("");
					}
				}.show();
			}
		}else if(v==btnAddBeforeImage){
			selectBeforeImage();
		}else if(v==btnAddAfterImage){
			selectAfterImage();
		}
	}
	
	/**
	 * Takes the view's y position on the screen and uses it as the scroll offset of the
	 * ScrollView.
	 */
	private void scrollTo(View view){
		int[] pos=new int[2];
		view.getLocationOnScreen(pos);
		scrollView.scrollTo(0, pos[1]);
	}
	

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Unchecking hides the section and removes its key, so text typed earlier is not saved;
		// checking only shows it, and submit copies the text later.
		switch (buttonView.getId()) {
		case R.id.cb_skinAnalyse:
			if(isChecked){
				((View) etSkinAnalyse.getParent()).setVisibility(View.VISIBLE);
				scrollTo(etSkinAnalyse);
			}else{
				((View) etSkinAnalyse.getParent()).setVisibility(View.GONE);
				diaryObj.remove("skinAnalyse");
			}
			break;
		case R.id.cb_constitutionAnalyse:
			if(isChecked){
				((View) etConstitutionAnalyse.getParent()).setVisibility(View.VISIBLE);
				scrollTo(etConstitutionAnalyse);
			}else{
				((View) etConstitutionAnalyse.getParent()).setVisibility(View.GONE);
				diaryObj.remove("constitutionAnalyse");
			}
			break;
		case R.id.cb_nursingFocus:
			if(isChecked){
				((View) etNursingFocus.getParent()).setVisibility(View.VISIBLE);
				scrollTo(etNursingFocus);
			}else{
				((View) etNursingFocus.getParent()).setVisibility(View.GONE);
				diaryObj.remove("nursingFocus");
			}
			break;
		case R.id.cb_salesFocus:
			if(isChecked){
				((View) etSalesFocus.getParent()).setVisibility(View.VISIBLE);
				scrollTo(etSalesFocus);
			}else{
				((View) etSalesFocus.getParent()).setVisibility(View.GONE);
				diaryObj.remove("salesFocus");
			}
			break;
		case R.id.cb_customerFeedback:
			if(isChecked){
				((View) etCustomerFeedback.getParent()).setVisibility(View.VISIBLE);
				scrollTo(etCustomerFeedback);
			}else{
				((View) etCustomerFeedback.getParent()).setVisibility(View.GONE);
				diaryObj.remove("customerFeedback");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Builds index-0 image URLs for the diary's "before" and "after" albums and registers them for
	 * forced loading.
	 */
	private void clearImageCache() {
		String url = UrlUtils.createGetAlbumImageUrl(null, "before", "diary", diaryObj.getLong("id"), 0);
		String url1 = UrlUtils.createGetAlbumImageUrl(null, "after", "diary", diaryObj.getLong("id"), 0);
		ImageLoader.addForceLoad(url);
		ImageLoader.addForceLoad(url1);
	}
	
	/**
	 * 加载服务前相册的图片
	 */
	private void loadBeforeAlbumImages() {
		// On HTTP 200, saves the album object and adds one id-only bean per listed image to both
		// the list and the grid; any other status leaves the album empty and beforeAlbumObj null.
		HttpAsyncTask httpTask=new HttpAsyncTask(mAsyncTasks){
			@Override
			protected void onPostExecute(HttpAsyncTask.HttpResult result) {
				super.onPostExecute(result);
				if(result.getStatusCode()==HttpURLConnection.HTTP_OK){
					JSONObject obj = JSON.parseObject(result.getData());
					beforeAlbumObj = obj.getJSONObject("album");//相册对象
					JSONArray imgArr = obj.getJSONArray("imageList");
					//将每一个图片的id封装到DiaryImageBean
					for(int i =0;i<imgArr.size();i++){
						Long imageId = imgArr.getJSONObject(i).getLong("id");
						DiaryImageBean dib=new DiaryImageBean(imageId,null,null);
						beforeImages.add(dib);
						addBeforeImage(dib);
					}
				}
			}
		};
		String url="http://crm-server.example:8616/crmAlbumManage/getOneAlbumWithImageList.action";
		Map<String,String> requestParams=new HashMap<String,String>();
		requestParams.put("category", "diary");
		// The existing diary's id selects which album the server returns.
		requestParams.put("dataId", diaryObj.getString("id"));
		requestParams.put("albumName", "before");
		httpTask.start(new HttpAsyncTask.HttpRequestParam(url, requestParams));
	}
	
	/**
	 * 加载服务后相册的图片
	 */
	private void loadAfterAlbumImages() {
		// Same as loadBeforeAlbumImages, but for the "after" album, afterImages and glAfterImages.
		HttpAsyncTask httpTask=new HttpAsyncTask(mAsyncTasks){
			@Override
			protected void onPostExecute(HttpAsyncTask.HttpResult result) {
				super.onPostExecute(result);
				if(result.getStatusCode()==HttpURLConnection.HTTP_OK){
					JSONObject obj = JSON.parseObject(result.getData());
					afterAlbumObj = obj.getJSONObject("album");//相册对象
					
					JSONArray imgArr = obj.getJSONArray("imageList");
					//将每一个图片的id封装到DiaryImageBean
					for(int i =0;i<imgArr.size();i++){
						Long imageId = imgArr.getJSONObject(i).getLong("id");
						DiaryImageBean dib=new DiaryImageBean(imageId,null,null);
						afterImages.add(dib);
						addAfterImage(dib);
					}
				}
			}
		};
		String url="http://crm-server.example:8616/crmAlbumManage/getOneAlbumWithImageList.action";
		Map<String,String> requestParams=new HashMap<String,String>();
		requestParams.put("category", "diary");
		requestParams.put("dataId", diaryObj.getString("id"));
		requestParams.put("albumName", "after");
		httpTask.start(new HttpAsyncTask.HttpRequestParam(url, requestParams));
	}
	
	
	/**
	 * The dialog may add at most 6 minus the current count, e.g. 4 photos present allow 2 more.
	 */
	private void selectBeforeImage(){
		currentAddImageType =ADD_IMAGE_TYPE_BEFORE;
		new SelectPhotoDialog(AddArchiveDiaryActivity.this, 6-beforeImages.size(), false, -1, -1).show();
	}

	private void selectAfterImage(){
		currentAddImageType=ADD_IMAGE_TYPE_AFTER;
		new SelectPhotoDialog(AddArchiveDiaryActivity.this, 6-afterImages.size(), false, -1, -1).show();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored for all three request codes.
		if(resultCode==RESULT_OK){
			if(requestCode==RC_SELECT_SERVICE){//选择服务后
				// The picked service arrives as a JSON string in the "data" extra; its number and
				// name are copied into the diary.
				serviceObj = JSON.parseObject(data.getStringExtra("data"));
				diaryObj.put("serviceNumber", serviceObj.get("number"));
				diaryObj.put("serviceName", serviceObj.get("serviceName"));
				showServiceInfo();//显示服务的基本信息
			}else if(requestCode==4){//从相册选择
				ArrayList<BucketHelper.ImageItem> images=(ArrayList<BucketHelper.ImageItem>) data.getExtras().getSerializable("images");
				for(BucketHelper.ImageItem ii:images){
					DiaryImageBean dib=new DiaryImageBean(null,ii.imagePath,null);
					if(currentAddImageType==ADD_IMAGE_TYPE_BEFORE){
						beforeImages.add(dib);
						addBeforeImage(dib);
					}else{
						afterImages.add(dib);
						addAfterImage(dib);
					}
				}
			}else if(requestCode==6){
				//拍照后
				File temp = BitmapUtil.resizeBitmapToTempFile(Config.TAKE_PHOTO_TEMP_FILE,1000*1000);
				DiaryImageBean dib=new DiaryImageBean(null,temp.getAbsolutePath(),null);
				if(currentAddImageType==ADD_IMAGE_TYPE_BEFORE){
					beforeImages.add(dib);
					addBeforeImage(dib);
				}else{
					afterImages.add(dib);
					addAfterImage(dib);
				}
			}
			
		}
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.ok_actionbar_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The ok action starts the save chain, and the item is still passed on to the superclass.
		if(item.getItemId()==R.id.ok){
			submit();
		}
		return super.onOptionsItemSelected(item);
	}
	private void submit() {
		// A service and a service time are both required before anything is sent.
		if(diaryObj.getString("serviceNumber")==null){
			showShortToast("请选择一个服务");
			return;
		}
		if(diaryObj.getDate("serviceTime")==null){
			showShortToast("请选择服务时间");
			return;
		}
		//店仓的编号
		diaryObj.put("storeNumber", Config.getStoreObj().get("number"));
		//店仓员工的名字
		diaryObj.put("storeEmployeeName", Config.getEmployeeObj().get("name"));
		//店仓员工的编号
		diaryObj.put("storeEmployeeNumber", Config.getEmployeeObj().get("number"));
		
		// Only checked sections are copied, so an unchecked section keeps no key after
		// onCheckedChanged removed it.
		if(cbSkinAnalyse.isChecked()){
			diaryObj.put("skinAnalyse", etSkinAnalyse.getText().toString());//肌肤分析
		}
		
		if(cbConstitutionAnalyse.isChecked()){
			diaryObj.put("constitutionAnalyse", etConstitutionAnalyse.getText().toString());//体质分析
		}
		
		if(cbNursingFocus.isChecked()){
			diaryObj.put("nursingFocus", etNursingFocus.getText().toString());//护理重点
		}
		
		if(cbSalesFocus.isChecked()){
			diaryObj.put("salesFocus", etSalesFocus.getText().toString());//营销重点
		}
		if(cbCustomerFeedback.isChecked()){
			diaryObj.put("customerFeedback", etCustomerFeedback.getText().toString());//客户反馈
		}
		
		// The save counts only when the status is 200, "info" is "ok" and a "serviceDiary" is
		// present. On success the loading dialog stays open for the image steps; on any failure it
		// closes with a toast.
		HttpAsyncTask httpTask=new HttpAsyncTask(mAsyncTasks){
			@Override
			protected void onPostExecute(HttpAsyncTask.HttpResult result) {
				super.onPostExecute(result);
				boolean saved=false;
				if(result.getStatusCode()==HttpURLConnection.HTTP_OK){
					JSONObject obj = JSON.parseObject(result.getData());
					String info = obj.getString("info");
					if("ok".equals(info)){
						if(obj.containsKey("serviceDiary")){
							// A new diary gets its server id here, and processImages needs that id
							// as "dataId" for the uploads.
							diaryObj = obj.getJSONObject("serviceDiary");//更新服务日记对象
							saved=true;
							//分析图片
							processImages();
						}
						
					}
				}
				if(!saved){
					hideLoadingDialog();
					showShortToast("保存服务日记失败");
				}
				// Logs the whole response, whatever the outcome.
				logWarn(JSON.toJSONString(result));
			}
		};
		String url="http://crm-server.example:8616/crmServiceDiary/saveServiceDiary.action";
		Map<String,String> requestParams=new HashMap<String,String>();
		// The whole diary, including storeNumber, the employee fields and the checked texts, goes
		// as one JSON string parameter.
		requestParams.put("serviceDiaryJson", diaryObj.toJSONString());
		// The dialog opens before the request; every later step closes it on failure, and
		// uploadImages closes it on completion.
		showLoadingDialog("数据保存中...");
		httpTask.start(new HttpAsyncTask.HttpRequestParam(url, requestParams));
	}
	
	/**
	 * Splits each album by bean id: a bean with a null id becomes an upload job, and a bean with
	 * an id becomes a ModifyImageBean. Both carry the bean's list position. For example, [server
	 * 11, new file, server 12] yields modify 11 at 0, an upload at 1 and modify 12 at 2.
	 */
	private void processImages(){
		uploadImages.clear();
		beforeModifyImages.clear();
		afterModifyImages.clear();
		
		String uploadUrl = "http://crm-server.example:8616/crmImageManage/uploadImageToAlbum.action";//上传图片地址
		//处理服务前相册的图片
		for(int i=0;i<beforeImages.size();i++){
			DiaryImageBean dib=beforeImages.get(i);
			if(dib.id==null){//此图片为新增的图片
				Map<String,String> map=new HashMap<String, String>();
				map.put("category", "diary");
				map.put("dataId", diaryObj.getString("id"));
				map.put("index", ""+i);
				map.put("albumName", "before");
				File f=new File(dib.path);
				UploadFileAsyncTask.UploadFileTaskParam param = new UploadFileAsyncTask.UploadFileTaskParam(uploadUrl, map, f);
				uploadImages.add(param);
			}else{
				ModifyImageBean mib=new ModifyImageBean(dib.id, null, null, null);
				mib.index=i;
				beforeModifyImages.add(mib);
			}
		}
		
		//处理服务后相册的图片
		for(int i=0;i<afterImages.size();i++){
			DiaryImageBean dib=afterImages.get(i);
			if(dib.id==null){//此图片为新增的图片
				Map<String,String> map=new HashMap<String, String>();
				map.put("category", "diary");
				map.put("dataId", diaryObj.getString("id"));
				map.put("index", ""+i);
				map.put("albumName", "after");
				File f=new File(dib.path);
				UploadFileAsyncTask.UploadFileTaskParam param = new UploadFileAsyncTask.UploadFileTaskParam(uploadUrl, map, f);
				uploadImages.add(param);
			}else{
				ModifyImageBean mib=new ModifyImageBean(dib.id, null, null, null);
				mib.index=i;
				afterModifyImages.add(mib);
			}
		}
		
		// Starts the album steps; only this method begins the before, after, upload sequence.
		changeBeforeImages();
	}
	/**
	 * Skips the request when there is nothing to modify or remove, which is always the case for a
	 * new diary because all its beans have null ids. Otherwise it sends the album id, removed ids
	 * and reordered images as JSON. Only HTTP 200 continues the chain.
	 */
	private void changeBeforeImages() {
		if(beforeModifyImages.isEmpty() && beforeRemoveImages.isEmpty()){
			changeAfterImages();
		}else{
			HttpAsyncTask httpTask=new HttpAsyncTask(mAsyncTasks){
				@Override
				protected void onPostExecute(HttpAsyncTask.HttpResult result) {
					super.onPostExecute(result);
					if(result.getStatusCode()==HttpURLConnection.HTTP_OK){
						changeAfterImages();
					}else{
						hideLoadingDialog();
						showShortToast("保存服务日记图片失败");
					}
				}
			};
			Map<String,String> requestParams = new HashMap<String, String>();
			requestParams.put("albumId", beforeAlbumObj.getString("id"));
			requestParams.put("jsonRemoveIds", JSON.toJSONString(beforeRemoveImages));
			requestParams.put("jsonModifyImages", JSON.toJSONString(beforeModifyImages));
			httpTask.start(new HttpAsyncTask.HttpRequestParam("http://crm-server.example:8616/crmImageManage/changeAlbumImages.action", requestParams));
		}
	}
	
	
	/**
	 * Mirror of changeBeforeImages for the "after" album; on success it goes on to the uploads.
	 */
	private void changeAfterImages() {
		if(afterModifyImages.isEmpty() && afterRemoveImages.isEmpty()){
			uploadImages();
		}else{
			HttpAsyncTask httpTask=new HttpAsyncTask(mAsyncTasks){
				@Override
				protected void onPostExecute(HttpAsyncTask.HttpResult result) {
					super.onPostExecute(result);
					if(result.getStatusCode()==HttpURLConnection.HTTP_OK){
						uploadImages();
					}else{
						hideLoadingDialog();
						showShortToast("保存服务日记图片失败");
					}
				}
			};
			Map<String,String> requestParams = new HashMap<String, String>();
			requestParams.put("albumId", afterAlbumObj.getString("id"));
			requestParams.put("jsonRemoveIds", JSON.toJSONString(afterRemoveImages));
			requestParams.put("jsonModifyImages", JSON.toJSONString(afterModifyImages));
			httpTask.start(new HttpAsyncTask.HttpRequestParam("http://crm-server.example:8616/crmImageManage/changeAlbumImages.action", requestParams));
		}
	}

	/**
	 * Runs even when no new images exist, so it is also the step that ends every successful save.
	 * It closes the dialog, returns the saved diary under "diary" with RESULT_OK and finishes.
	 */
	private void uploadImages() {
		UploadImageAsyncTask task=new UploadImageAsyncTask(mAsyncTasks){
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				hideLoadingDialog();
				showShortToast("保存服务日记成功");
				Intent intent=new Intent();
				Bundle bundle=new Bundle();
				bundle.putString("diary", diaryObj.toJSONString());
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				defaultFinish();
			}
			@Override
			protected void onProgressUpdate(Integer... values) {
				super.onProgressUpdate(values);
				// Progress values are a zero-based index and a total, e.g. (0, 3) shows image 1 of
				// 3.
				int index=values[0];
				int count=values[1];
				setLoadingDialogMessage("正在上传第"+(index+1)+"张照片,共"+count+"张...");
			}
		};
		task.start(uploadImages);
	}
	
	/**
	 * Sizes each thumbnail for three columns with a 2dp margin on every side. With a 1080 px grid
	 * and density 3, the margin is 6 and the width is (1080-36)/3 = 348, so three cells of 348+12
	 * fill the 1080 px.
	 */
	private void addBeforeImage(DiaryImageBean dib){
		final int totalWidth = glBeforeImages.getWidth();
		final int margin=(int) (2*Config.screenDensity);
		final int imageWidth=(totalWidth-margin*6)/3;
		final int imageHeight=imageWidth;
		// Inserts at the add button's position, so the button always stays after the last
		// thumbnail.
		int index = glBeforeImages.indexOfChild(btnAddBeforeImage);
		final View view=View.inflate(this, R.layout.layout_add_diary_image, null);
		// The tag links the cell back to its bean so removeBeforeImage can update the list.
		view.setTag(dib);
		GridLayout.LayoutParams lp=new GridLayout.LayoutParams();
		lp.width=imageWidth;
		lp.height=imageHeight;
		lp.leftMargin=margin;
		lp.topMargin=margin;
		lp.rightMargin=margin;
		lp.bottomMargin=margin;
		view.setLayoutParams(lp);
		glBeforeImages.addView(view, index);
		// Runs after the caller added the bean to the list, so the sixth image hides the add
		// button.
		if(beforeImages.size()==6){
			btnAddBeforeImage.setVisibility(View.GONE);
		}
		ViewGroup vg=(ViewGroup) view;
		ImageView ivImage = (ImageView) vg.findViewById(R.id.iv_image);
		// A null id means a local file that is not uploaded yet; otherwise the image is loaded
		// from the server by its id.
		if(dib.id==null){//显示本地图片
			CherryUtils.loadFileImage(dib.path, ivImage, 90000, false, mAsyncTasks, -1, null);
		}else{//显示已经上传的图片
			String url = UrlUtils.createGetImageUrl(dib.id, null, null, null);
			CherryUtils.loadHttpImage(url, ivImage, 90000, true, mAsyncTasks, -1, null);
		}
		
		ImageView ivDelete = (ImageView) vg.findViewById(R.id.iv_delete);//删除图片的按钮
		// The listener captures this cell's view, so each delete button removes only its own cell.
		ivDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeBeforeImage(view);
			}
		});
	}
	/**
	 * DiaryImageBean does not override equals, so remove matches the exact bean from the tag. Only
	 * server images are queued for deletion, and a local file is simply dropped.
	 */
	private void removeBeforeImage(View view){
		DiaryImageBean dib = (DiaryImageBean) view.getTag();
		beforeImages.remove(dib);
		if(dib.id!=null){
			beforeRemoveImages.add(dib.id);
		}
		glBeforeImages.removeView(view);
		// Any removal below six shows the add button again.
		if(beforeImages.size()<6){
			btnAddBeforeImage.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Mirror of addBeforeImage for the "after" grid, list and add button.
	 */
	private void addAfterImage(DiaryImageBean dib){
		final int totalWidth = glAfterImages.getWidth();
		final int margin=(int) (2*Config.screenDensity);
		final int imageWidth=(totalWidth-margin*6)/3;
		final int imageHeight=imageWidth;
		int index = glAfterImages.indexOfChild(btnAddAfterImage);
		final View view=View.inflate(this, R.layout.layout_add_diary_image, null);
		view.setTag(dib);
		GridLayout.LayoutParams lp=new GridLayout.LayoutParams();
		lp.width=imageWidth;
		lp.height=imageHeight;
		lp.leftMargin=margin;
		lp.topMargin=margin;
		lp.rightMargin=margin;
		lp.bottomMargin=margin;
		view.setLayoutParams(lp);
		glAfterImages.addView(view, index);
		if(afterImages.size()==6){
			btnAddAfterImage.setVisibility(View.GONE);
		}
		ViewGroup vg=(ViewGroup) view;
		ImageView ivImage = (ImageView) vg.findViewById(R.id.iv_image);
		if(dib.id==null){
			CherryUtils.loadFileImage(dib.path, ivImage, 90000, false, mAsyncTasks, -1, null);
		}else{
			String url = UrlUtils.createGetImageUrl(dib.id, null, null, null);
			CherryUtils.loadHttpImage(url, ivImage, 90000, true, mAsyncTasks, -1, null);
		}
		
		ImageView ivDelete = (ImageView) vg.findViewById(R.id.iv_delete);//删除图片的按钮
		ivDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeAfterImage(view);
			}
		});
		
		
	}
	/**
	 * Mirror of removeBeforeImage for the "after" album.
	 */
	private void removeAfterImage(View view){
		DiaryImageBean dib = (DiaryImageBean) view.getTag();
		afterImages.remove(dib);
		if(dib.id!=null){
			afterRemoveImages.add(dib.id);
		}
		glAfterImages.removeView(view);
		if(afterImages.size()<6){
			btnAddAfterImage.setVisibility(View.VISIBLE);
		}
	}

	
	/**
	 * One photo in either album: a non-null id marks an image already on the server, and a path
	 * marks a local file waiting for upload.
	 */
	private class DiaryImageBean{
		public Long id;
		public String path;
		public String url;
		public DiaryImageBean(Long id, String path, String url) {
			this.id = id;
			this.path = path;
			this.url = url;
		}
	}
}
