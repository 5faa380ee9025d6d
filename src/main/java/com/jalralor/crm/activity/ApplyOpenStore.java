/*
 * Collects a shop-opening application: company, licence, contact, legal-representative and shop
 * details, plus up to four photos, and sends it to the server. Text values live in the form views.
 * saveShopApply copies them into the shared applyObj JSON, and showShopApply copies them back and
 * loads each photo from a local temp file or, when the application has an id, from the server. On
 * a fresh start an existing application is fetched and shown. Submitting validates the form, posts
 * applyObj, then uploads each locally chosen photo under the returned application id. Photo paths,
 * whichPhoto and applyObj go into the saved instance state so a recreated activity restores them,
 * and local temp files are deleted once the activity finishes.
 */
package com.jalralor.crm.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.activity.WebActivity;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.asyncTask.UploadFileAsyncTask;
import com.jalralor.asyncTask.UploadImageAsyncTask;
import com.jalralor.config.Config;
import com.jalralor.dialog.SelectAreaDialog;
import com.jalralor.dialog.SelectPhotoDialog;
import com.jalralor.dialog.SelectStartEndDateDialog;
import com.jalralor.imageloader.ImageLoader;
import com.jalralor.net.RequestResult;
import com.jalralor.utils.BitmapUtil;
import com.jalralor.utils.BucketHelper;
import com.jalralor.utils.CherryUtils;
import com.jalralor.utils.UrlUtils;
import com.jalralor.utils.UtilsDate;
import com.jalralor.validation.TextValidator;
import com.jalralor.validation.ValidationModel;
import com.jalralor.validation.validations.RegexValidation;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 申请开店
 */
public class ApplyOpenStore extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener
{
	/**
	 * 公司名称
	 */
	private EditText	etCompanyName;
	/**
	 * 营业执照注册号
	 */
	private EditText	etBusinessLicenseRegistrationNumber;
	/**
	 * 营业期限
	 */
	private TextView	tvOperationPeriod;
	/**
	 * 营业执照所在地
	 */
	private TextView	tvLocation;
	/**
	 * 联系人姓名
	 */
	private EditText	etContactsName;
	/**
	 * 联系人职位
	 */
	private EditText	etContactsPosition;
	/**
	 * 营业执照照片
	 */
	private ImageView	ivBusinessLicense;
	/**
	 * 卫生许可证照片
	 */
	private ImageView	ivHygienicLicense;
	/**
	 * 法人代表姓名
	 */
	private EditText	etCorporationName;
	/**
	 * 法人身份证号码
	 */
	private EditText	etIdNumber;
	/**
	 * 证件有效期
	 */
	private TextView	tvCertificateValidityPeriod;
	/**
	 * 法人代表照片
	 */
	private ImageView	ivCorporationPhoto;
	/**
	 * 店铺名称
	 */
	private EditText	etShopName;
	/**
	 * 店铺地址
	 */
	private EditText	etShopAddress;
	/**
	 * 提交申请
	 */
	private Button		btnSubmit;
	/**
	 * 店铺LOGO
	 */
	private ImageView	ivShopLogo;
	
	/**
	 * Scroll container of the form; scrollToView measures offsets relative to it, and the photo
	 * clicks clear focus from its focused child.
	 */
	private ScrollView	scrollView1;
	
	/**
	 * 店铺申请信息json对象
	 */
	private JSONObject	applyObj						= new JSONObject();
	
	/**
	 * Checks the required text fields on submit; it is built in onCreate after initViews so the
	 * views it wraps already exist.
	 */
	private TextValidator					validator;
	
	/**
	 * Must be checked before submit sends anything.
	 */
	private CheckBox						cbAgreeProtocol;
	/**
	 * Only clicked, so it is kept as a plain View; a click opens the bundled agreement page in
	 * WebActivity.
	 */
	private View							tvShopProtocol;
	
	/**
	 * 正在选择哪张照片。1-营业执照,2-卫生许可证,3-法人照片,4-店铺LOGO
	 */
	private int								whichPhoto						= -1;
	/**
	 * Values stored in whichPhoto so the next picker result in onActivityResult reaches the
	 * matching image slot.
	 */
	private static final int				PHOTO_BUSINESS_LICENSE			= 1;
	private static final int				PHOTO_HYGIENIC_LICENSE			= 2;
	private static final int				PHOTO_CORPORATION_PHOTO			= 3;
	private static final int				PHOTO_SHOP_LOGO					= 4;
	/**
	 * Each photo path has three states. Null means no photo yet, which blocks submit for the three
	 * required photos. An empty string means the image was loaded from the server and needs no
	 * upload. Any other value is a local temp file that uploadPhotos sends and removePhotos
	 * deletes.
	 */
	private String							businessLicensePhoto				= null;
	private String							hygienicLicensePhoto				= null;
	private String							corporationPhoto					= null;
	private String							shopLogo						= null;
	
	/**
	 * Builds views and listeners before the validator, because the validator wraps those views.
	 * The server application is fetched only on a fresh start; after recreation
	 * onRestoreInstanceState repopulates the form from the bundle, and a fetch would replace
	 * applyObj and the shown fields.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apply_open_store);

		initViews();
		initEvents();

		//表单验证器
		validator = new TextValidator(this)
		
		//公司名称
		.add(new ValidationModel(etCompanyName, new RegexValidation(null, "请填写公司名称", "", true)))
		//营业执照注册号
		.add(new ValidationModel(etBusinessLicenseRegistrationNumber, new RegexValidation(null, "请填写营业执照注册号", "", true)))
		//营业期限
		.add(new ValidationModel(tvOperationPeriod, new RegexValidation(null, "请选择营业期限", "", true)))
		//营业执照所在地
		.add(new ValidationModel(tvLocation, new RegexValidation(null, "请选择营业执照所在地", "", true)))
		//联系人姓名
		.add(new ValidationModel(etContactsName, new RegexValidation(null, "请填写联系人", "", true)))
		//联系人职位
		.add(new ValidationModel(etContactsPosition, new RegexValidation(null, "请填写联系人职位", "", true)))
		//法人代表姓名
		.add(new ValidationModel(etCorporationName, new RegexValidation(null, "请填写法人代表姓名", "", true)))
		//法人身份证号码
		.add(new ValidationModel(etIdNumber, new RegexValidation("^[1-9]\\d{5}[1-9]\\d{3}((0\\d)|(1[0-2]))(([0|1|2]\\d)|3[0-1])\\d{3}([0-9]|X)$", "请填写法人代表身份证号", "请填写正确的身份证号", true)))
		//证件有效期
		.add(new ValidationModel(tvCertificateValidityPeriod, new RegexValidation(null, "请选择身份证有效期", "", true)))
		//店铺名称
		.add(new ValidationModel(etShopName, new RegexValidation(null, "请填写店铺名称", "", true)))
		//店铺地址
		.add(new ValidationModel(etShopAddress, new RegexValidation(null, "请填写店铺地址", "", true)))
		.execute();
		
		// When a check fails, the form scrolls so the failing field comes into view.
		validator.setOnValidFailListener(new TextValidator.OnValidFailListener()
		{
			
			@Override
			public void onFail(TextView tv, String msg)
			{
				scrollToView(tv);
			}
		});

		if (savedInstanceState == null)
		{
			loadShopApply();
		}
	}
	
	/**
	 * Finds v's y offset inside scrollView1 by adding v's top to the top of each ancestor up to
	 * scrollView1, then scrolls to 20dp above it. Example: v top 40, parent top 300, that parent's
	 * parent is scrollView1 with top 0, density 2: 40 + 300 + 0 - 40 = 300. v must sit inside
	 * scrollView1, since the walk stops only there.
	 */
	private void scrollToView(View v)
	{
		int scrollY = v.getTop();
		View p = (View) v.getParent();
		while (true)
		{
			if (p != scrollView1)
			{
				scrollY += p.getTop();
				p = (View) p.getParent();
			}
			else
			{
				break;
			}
		}
		
		// The loop exits with p equal to scrollView1, so the scroll view's own top is added as
		// well.
		scrollY += p.getTop();
		scrollView1.smoothScrollTo(0, scrollY - (int) (20 * Config.screenDensity));
	}
	
	/**
	 * Looks up every form view; must run before initEvents and before the validator is built.
	 */
	@Override
	protected void initViews()
	{
		etCompanyName = (EditText) this.findViewById(R.id.et_company_name);
		etBusinessLicenseRegistrationNumber = (EditText) this.findViewById(R.id.et_business_license_registration_number);
		tvOperationPeriod = (TextView) this.findViewById(R.id.tv_operation_period);
		tvLocation = (TextView) this.findViewById(R.id.tv_location);
		etContactsName = (EditText) this.findViewById(R.id.et_contacts_name);
		etContactsPosition = (EditText) this.findViewById(R.id.et_contacts_position);
		ivBusinessLicense = (ImageView) this.findViewById(R.id.iv_business_license);
		ivHygienicLicense = (ImageView) this.findViewById(R.id.iv_hygienic_license);
		etCorporationName = (EditText) this.findViewById(R.id.et_corporation_name);
		etIdNumber = (EditText) this.findViewById(R.id.et_id_number);
		tvCertificateValidityPeriod = (TextView) this.findViewById(R.id.tv_certificate_validity_period);
		ivCorporationPhoto = (ImageView) this.findViewById(R.id.iv_corporation_photo);
		etShopName = (EditText) this.findViewById(R.id.et_shop_name);
		etShopAddress = (EditText) this.findViewById(R.id.et_shop_address);
		btnSubmit = (Button) this.findViewById(R.id.btn_submit);
		ivShopLogo = (ImageView) this.findViewById(R.id.iv_shop_logo);
		scrollView1 = (ScrollView) this.findViewById(R.id.scrollView1);
		cbAgreeProtocol = (CheckBox) this.findViewById(R.id.cb_agree_protocol);
		tvShopProtocol = (View) this.findViewById(R.id.tv_shop_protocol);
	}

	/**
	 * The three picker TextViews react to both clicks and focus, so reaching one by focus also
	 * opens its dialog. The image views, the submit button and the agreement link react to clicks
	 * only.
	 */
	@Override
	protected void initEvents()
	{
		tvOperationPeriod.setOnClickListener(this);
		tvOperationPeriod.setOnFocusChangeListener(this);
		tvLocation.setOnClickListener(this);
		tvLocation.setOnFocusChangeListener(this);
		tvCertificateValidityPeriod.setOnClickListener(this);
		tvCertificateValidityPeriod.setOnFocusChangeListener(this);
		ivBusinessLicense.setOnClickListener(this);
		ivHygienicLicense.setOnClickListener(this);
		ivCorporationPhoto.setOnClickListener(this);
		ivShopLogo.setOnClickListener(this);
		btnSubmit.setOnClickListener(this);

		tvShopProtocol.setOnClickListener(this);
	}

	/**
	 * Dispatches clicks by comparing the view with the stored fields. Submit runs only when every
	 * validator rule passes; submit then checks the photos and the agreement box itself.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == tvOperationPeriod)
		{
			selectOperationPeriod();
		}
		else if (v == tvLocation)
		{
			selectLocation();
		}
		else if (v == tvCertificateValidityPeriod)
		{
			selectCertificateValidityPeriod();
		}
		else if (v == ivBusinessLicense)
		{
			if (scrollView1.getFocusedChild() != null)
			{
				//弹出照片选择对话框前清除输入框焦点
				scrollView1.getFocusedChild().clearFocus();
			}
			selectBusinessLicensePhoto();
		}
		else if (v == ivHygienicLicense)
		{
			if (scrollView1.getFocusedChild() != null)
			{
				//弹出照片选择对话框前清除输入框焦点
				scrollView1.getFocusedChild().clearFocus();
			}
			selectHygienicLicensePhoto();
		}
		else if (v == ivCorporationPhoto)
		{
			if (scrollView1.getFocusedChild() != null)
			{
				//弹出照片选择对话框前清除输入框焦点
				scrollView1.getFocusedChild().clearFocus();
			}
			selectCorporationPhoto();
		}
		else if (v == ivShopLogo)
		{
			if (scrollView1.getFocusedChild() != null)
			{
				//弹出照片选择对话框前清除输入框焦点
				scrollView1.getFocusedChild().clearFocus();
			}
			selectShopLogo();
		}
		else if (v == btnSubmit)
		{
			if (validator.validate())
			{
				submit();
			}
		}
		else if (v == tvShopProtocol)
		{
			// Opens the agreement page from the app's assets in WebActivity, passing its title and
			// url in the bundle.
			Bundle bundle = new Bundle();
			bundle.putString("title", "店铺服务协议");
			bundle.putString("url", "file:///android_asset/htmls/shop_protocol.html");
			startActivity(WebActivity.class, bundle);
			tvShopProtocol.requestFocusFromTouch();
		}
	}
	
	/**
	 * Fetches any existing application. Submit is enabled here only when a response with result 0
	 * arrives. If that response carries data, it replaces applyObj as a whole, so its id and
	 * region ids drive later image loading and the area dialog. The loading dialog is hidden
	 * whatever the outcome.
	 */
	private void loadShopApply()
	{
		HttpAsyncTask task = new HttpAsyncTask()
		{
			@Override
			protected void onPostExecute(HttpResult httpResult)
			{
				super.onPostExecute(httpResult);

				hideLoadingDialog();

				if (httpResult.getStatusCode() == 200)
				{
					RequestResult rr = JSON.parseObject(httpResult.getData(), RequestResult.class);
					if (rr.getResult() == 0)
					{
						btnSubmit.setEnabled(true);
						if (rr.getData() != null)
						{
							applyObj = (JSONObject) rr.getData();
							showShopApply();
						}
						ApplyOpenStore.this.logWarn(JSON.toJSONString(rr.getData()));
					}
				}
			}
		};
		
		String url = "http://crm.example:8616/businessApply/getOpenStoreApply.action";
		
		// The dialog is shown before the request starts and hidden in onPostExecute.
		showLoadingDialog("");
		task.start(new HttpAsyncTask.HttpRequestParam(url, null));
	}

	/**
	 * Each photo selector records its slot in whichPhoto before opening the picker, because the
	 * result comes back later through onActivityResult without naming the image it belongs to.
	 */
	private void selectBusinessLicensePhoto()
	{
		whichPhoto = PHOTO_BUSINESS_LICENSE;
		SelectPhotoDialog d = new SelectPhotoDialog(this, 1, false, -1, -1);
		d.show();
	}
	
	private void selectHygienicLicensePhoto()
	{
		whichPhoto = PHOTO_HYGIENIC_LICENSE; 

		SelectPhotoDialog d = new SelectPhotoDialog(this, 1, false, -1, -1);
		d.show();
	}
	
	private void selectCorporationPhoto()
	{
		whichPhoto = PHOTO_CORPORATION_PHOTO;
		
		SelectPhotoDialog d = new SelectPhotoDialog(this, 1, false, -1, -1);
		d.show();
	}
	
	/**
	 * The logo differs from the other three selectors only in the last three dialog arguments,
	 * true, 192 and 192, where the others pass false, -1 and -1.
	 */
	private void selectShopLogo()
	{
		whichPhoto = PHOTO_SHOP_LOGO;
		
		SelectPhotoDialog d = new SelectPhotoDialog(this, 1, true, 192, 192);
		d.show();
	}
	
	
	
	/**
	 * Resolves the picked image path from the request code: 4 reads the first item of the images
	 * extra list, 5 uses the crop temp file and 6 the take-photo temp file. The image is resized
	 * into a new temp file. The slot named by whichPhoto deletes its previous local file, stores
	 * the new path and loads it into its view. Results other than RESULT_OK change nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode == RESULT_OK)
		{
			String imageFile = null;
			if (requestCode == 4)
			{
				ArrayList<BucketHelper.ImageItem> images = (ArrayList<BucketHelper.ImageItem>) data.getExtras().getSerializable("images");
				BucketHelper.ImageItem ii = images.get(0);
				imageFile = ii.imagePath;
			}
			else if (requestCode == 5)
			{
				imageFile = Config.CROP_TEMP_FILE;
			}
			else if (requestCode == 6)
			{
				imageFile = Config.TAKE_PHOTO_TEMP_FILE;
			}
			
			//把选择的原始图片处理为要使用的图片
			File temp = BitmapUtil.resizeBitmapToTempFile(imageFile, 1000000);
			
			// whichPhoto is restored from the saved state, so this still reaches the right slot if
			// the activity was recreated while the picker was open.
			switch (whichPhoto)
			{
				case PHOTO_BUSINESS_LICENSE :
					// 删除已存在的营业执照照片
					if (!TextUtils.isEmpty(businessLicensePhoto))
					{
						new File(businessLicensePhoto).delete();
					}
					businessLicensePhoto = temp.getPath();
					CherryUtils.loadFileImage(businessLicensePhoto, ivBusinessLicense, 1000000, false, mAsyncTasks, -1, imageLoaderListener);
					break;
				case PHOTO_HYGIENIC_LICENSE :
					//删除已存在的卫生许可证照片
					if (!TextUtils.isEmpty(hygienicLicensePhoto))
					{
						new File(hygienicLicensePhoto).delete();
					}
					hygienicLicensePhoto = temp.getPath();
					CherryUtils.loadFileImage(hygienicLicensePhoto, ivHygienicLicense, 1000000, false, mAsyncTasks, -1, imageLoaderListener);
					break;
				case PHOTO_CORPORATION_PHOTO :
					//删除已存在的法人代表照片
					if (!TextUtils.isEmpty(corporationPhoto))
					{
						new File(corporationPhoto).delete();
					}
					corporationPhoto = temp.getPath();
					
					CherryUtils.loadFileImage(corporationPhoto, ivCorporationPhoto, 1000000, false, mAsyncTasks, -1, imageLoaderListener);
					break;
				case PHOTO_SHOP_LOGO :
					//删除已存在的店铺LOGO
					if (!TextUtils.isEmpty(shopLogo))
					{
						new File(shopLogo).delete();
					}
					shopLogo = temp.getPath();
					
					// The logo loads with 36*1024 as its limit and no listener, so here its view
					// height is not adjusted, unlike in showShopApply.
					CherryUtils.loadFileImage(shopLogo, ivShopLogo, 36*1024, false, mAsyncTasks, -1, null);
					break;
				default :
					break;
			}
		}
	}
	
	/**
	 * Called when an image finishes loading into one of the four views. It scales the view height
	 * so the image keeps its aspect ratio at the view's current width. Example: a 600-pixel-wide
	 * view showing a 1200x900 bitmap gets r = 0.5 and height 450. A null bitmap leaves everything
	 * unchanged.
	 */
	private ImageLoader.ImageLoaderListener		imageLoaderListener = new ImageLoader.ImageLoaderListener()
	{
		
		@Override
		public void onLoadFinish(ImageLoader loader, Bitmap bitmap)
		{
			//调整图片的大小为原始比例
			if (bitmap != null)
			{
				int width = loader.getImageView().getWidth();
				float r = (float) width / bitmap.getWidth();

				int height = (int) (bitmap.getHeight() * r);
				ViewGroup.LayoutParams lp = loader.getImageView().getLayoutParams();
				lp.height = height;
				loader.getImageView().setLayoutParams(lp);

				// 标记照片已存在，但没有需要上传的本地文件
				if (loader.getSource() == 2)
				{
					// The slot is found by comparing the loader's ImageView with each field. The
					// empty string lets submit pass its null check, while uploadPhotos skips the
					// slot.
					if (loader.getImageView() == ivBusinessLicense)
					{
						businessLicensePhoto = "";
					}
					else if (loader.getImageView() == ivHygienicLicense)
					{
						hygienicLicensePhoto = "";
					}
					else if (loader.getImageView() == ivCorporationPhoto)
					{
						corporationPhoto = "";
					}
					else if (loader.getImageView() == ivShopLogo)
					{
						shopLogo = "";
					}
				}
			}
		}
	};
	
	/**
	 * Opens the matching picker when one of the three picker TextViews gains focus; losing focus
	 * does nothing.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		if (hasFocus)
		{
			if (v == tvOperationPeriod)
			{
				selectOperationPeriod();
			}
			else if (v == tvLocation)
			{
				selectLocation();
			}
			else if (v == tvCertificateValidityPeriod)
			{
				selectCertificateValidityPeriod();
			}
		}
	}
	
	/**
	 * Opens the area dialog preselected with the ids from applyObj; for a new application these
	 * are null, since fastjson's getLong returns null for a missing key. The chosen ids and names
	 * go straight into applyObj, because saveShopApply never copies the location text back.
	 */
	private void selectLocation()
	{
		SelectAreaDialog d = new SelectAreaDialog(this, 
												applyObj.getLong("provinceId"),
												applyObj.getLong("cityId"), 
												applyObj.getLong("areaId"), 
													new SelectAreaDialog.OnSelectListener()
		{
			
			@Override
			public void onSelect(Long selectProvinceId, String selectProvinceName, Long selectCityId, String selectCityName, Long selectAreaId, String selectAreaName)
			{
				applyObj.put("provinceId", selectProvinceId);
				applyObj.put("provinceName", selectProvinceName);
				applyObj.put("cityId", selectCityId);
				applyObj.put("cityName", selectCityName);
				applyObj.put("areaId", selectAreaId);
				applyObj.put("areaName", selectAreaName);
				
				// The label is the three names separated by spaces; showShopApply builds the same
				// text from the stored names.
				tvLocation.setText(selectProvinceName + " " + selectCityName + " " + selectAreaName);
			}
		});
		
		d.show();
	}
	
	/**
	 * Preselects the stored period when it has the form start至end with both parts in yyyy-MM-dd;
	 * otherwise both ends default to today. The stored value 长期 has no separator and so also falls
	 * back to today.
	 */
	private void selectOperationPeriod()
	{
		Date startDate = new Date();
		Date endDate = new Date();
		
		String str = applyObj.getString("operationPeriod");
		// indexOf > 0 requires at least one character before the separator, so a value starting
		// with it is not split.
		if (!TextUtils.isEmpty(str) && str.indexOf("至") > 0)
		{
			String[] ss = str.split("至");
			startDate = UtilsDate.getDate(ss[0], "yyyy-MM-dd");
			endDate = UtilsDate.getDate(ss[1], "yyyy-MM-dd");
		}
		
		final SelectStartEndDateDialog d = new SelectStartEndDateDialog(this, "请选择营业期限", startDate, endDate)
		{
			@Override
			public boolean onSelect(Date startDate, Date endDate)
			{
				// 结束日期必须晚于开始日期
				if (UtilsDate.compare(startDate, endDate) >= 0)
				{
					showShortToast("结束日期必须晚于开始日期");
					// Only a compare result below zero is accepted, so equal dates are refused as
					// well; returning false after the toast stores nothing.
					return false;
				}
				String startStr = UtilsDate.getString(startDate, "yyyy-MM-dd");
				String endStr = UtilsDate.getString(endDate, "yyyy-MM-dd");
				// Stored and shown as the start date, the separator and the end date, each as
				// yyyy-MM-dd, which is the form the preselection code splits.
				String s = startStr + "至" + endStr;
				
				applyObj.put("operationPeriod", s);
				tvOperationPeriod.setText(s);
				
				return true;
			}
		};
		
		// The dialog's cancel button is relabelled and repurposed: it stores the literal 长期
		// instead of a date range and closes the dialog itself.
		d.setCancelButtonText("长期");
		d.setCancelButtonClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				String s = "长期";
				
				applyObj.put("operationPeriod", s);
				tvOperationPeriod.setText(s);
				d.dismiss();
			}
		});
		
		d.show();
	}
	
	/**
	 * Same flow as selectOperationPeriod, for the ID card validity period stored under
	 * certificateValidityPeriod.
	 */
	private void selectCertificateValidityPeriod()
	{
		Date startDate = new Date();
		Date endDate = new Date();
		
		String str = applyObj.getString("certificateValidityPeriod");
		if (!TextUtils.isEmpty(str) && str.indexOf("至") > 0)
		{
			String[] ss = str.split("至");
			startDate = UtilsDate.getDate(ss[0], "yyyy-MM-dd");
			endDate = UtilsDate.getDate(ss[1], "yyyy-MM-dd");
		}
		
		final SelectStartEndDateDialog d = new SelectStartEndDateDialog(this, "请选择身份证有效期", startDate, endDate)
		{
			@Override
			public boolean onSelect(Date startDate, Date endDate)
			{
				// 结束日期必须晚于开始日期
				if (UtilsDate.compare(startDate, endDate) >= 0)
				{
					showShortToast("结束日期必须晚于开始日期");
					return false;
				}
				String startStr = UtilsDate.getString(startDate, "yyyy-MM-dd");
				String endStr = UtilsDate.getString(endDate, "yyyy-MM-dd");
				String s = startStr + "至" + endStr;
				
				applyObj.put("certificateValidityPeriod", s);
				tvCertificateValidityPeriod.setText(s);
				
				return true;
			}
		};
		
		d.setCancelButtonText("长期");
		d.setCancelButtonClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				String s = "长期";
				
				applyObj.put("certificateValidityPeriod", s);
				tvCertificateValidityPeriod.setText(s);
				d.dismiss();
			}
		});
		
		d.show();
	}
	
	/**
	 * Runs after the validator passes. The licence, hygiene permit and representative photos must
	 * each be non-null, meaning a local file or a server image. The first missing one is scrolled
	 * to and reported; the logo is optional. Next the agreement box must be checked. Only then are
	 * the field texts copied into applyObj and posted as the jsonShopApply parameter.
	 */
	private void submit()
	{
		if (businessLicensePhoto == null)
		{
			scrollToView(ivBusinessLicense);
			showShortToast("请选择企业法人营业执照照片");
			return;
		}
		if (hygienicLicensePhoto == null)
		{
			scrollToView(ivHygienicLicense);
			showShortToast("请选择卫生许可证照片");
			return;
		}
		if (corporationPhoto == null)
		{
			scrollToView(ivCorporationPhoto);
			showShortToast("请选择法人代表照片");
			return;
		}
		
		if (!cbAgreeProtocol.isChecked())
		{
			showShortToast("请先查看并同意店铺服务协议!");
			return;
		}
		
		// Copies the current field texts into applyObj so the posted JSON matches the form.
		saveShopApply();
		
		// 先上传申请
		
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks)
		{
			@Override
			protected void onPostExecute(HttpResult result)
			{
				// Re-enabled on every outcome, since it was disabled just before the request
				// started.
				btnSubmit.setEnabled(true);

				super.onPostExecute(result);
				if (result.getStatusCode() == 200)
				{
					RequestResult rr = JSON.parseObject(result.getData(), RequestResult.class);
					
					if (rr.getResult() == 0)
					{
						// The reply data must carry the application id; the photos are uploaded
						// against it, and the loading dialog stays open through the upload.
						JSONObject obj = (JSONObject) rr.getData();
						
						// 申请成功，再上传照片
						uploadPhotos(obj.getString("id"));
					}
					else
					{
						showShortToast("申请开店失败，请稍后再试");
						hideLoadingDialog();
					}
				}
				else
				{
					showShortToast("申请开店失败，请稍后再试");
					hideLoadingDialog();
				}
			}
		};
		
		Map<String, String> requestParams = new HashMap<>();
		requestParams.put("jsonShopApply", applyObj.toJSONString());
		
		String url = "http://crm.example:8616/businessApply/openStoreApply.action";
		showLoadingDialog("正在提交开店申请...", false);
		// Disabled while the request runs so a second tap cannot post the application twice.
		btnSubmit.setEnabled(false);
		task.start(new HttpAsyncTask.HttpRequestParam(url, requestParams));
	}
	
	/**
	 * Builds one upload entry per photo slot holding a local file path; empty and null slots are
	 * skipped, so server-side images are not sent again. Each entry carries the application id, a
	 * caption and the key that showShopApply later uses to fetch the same image. When the task
	 * finishes it hides the dialog, reports success, sets RESULT_OK and closes the activity.
	 */
	private void uploadPhotos(String applyId)
	{
		List<UploadFileAsyncTask.UploadFileTaskParam> uploadParams = new ArrayList<UploadFileAsyncTask.UploadFileTaskParam>();
		
		String url = "http://crm.example:8616/crmImageManage/uploadImage.action";
		if (!TextUtils.isEmpty(businessLicensePhoto))
		{
			uploadParams.add(UploadImageAsyncTask.createUploadImageParam(url, businessLicensePhoto, "shopApply", applyId, "企业法人营业执照", "shopapply_businessLicense"));
		}
		
		if (!TextUtils.isEmpty(hygienicLicensePhoto))
		{
			uploadParams.add(UploadImageAsyncTask.createUploadImageParam(url, hygienicLicensePhoto, "shopApply", applyId, "卫生许可证", "shopapply_hygienicLicense"));
		}
		
		if (!TextUtils.isEmpty(corporationPhoto))
		{
			uploadParams.add(UploadImageAsyncTask.createUploadImageParam(url, corporationPhoto, "shopApply", applyId, "法人代表照片", "shopapply_corporationPhoto"));
		}
		
		if (!TextUtils.isEmpty(shopLogo))
		{
			uploadParams.add(UploadImageAsyncTask.createUploadImageParam(url, shopLogo, "shopApply", applyId, "店铺LOGO", "shopapply_shoplogo"));
		}
		
		UploadImageAsyncTask task = new UploadImageAsyncTask(mAsyncTasks)
		{
			@Override
			protected void onPostExecute(Void result)
			{
				super.onPostExecute(result);
				
				hideLoadingDialog();
				
				showShortToast("申请开店成功");
				setResult(RESULT_OK);
				defaultFinish();
			}
			
			@Override
			protected void onProgressUpdate(Integer... values)
			{
				super.onProgressUpdate(values);
				// values[0] is a zero-based index and values[1] the total, so the first of three
				// photos reads as 第1张 and 共3张.
				int index = values[0];
				int count = values[1];
				setLoadingDialogMessage("正在上传第" + (index + 1) + "张照片,共" + count + "张...");
			}
		};
		
		task.start(uploadParams);
	}
	
	/**
	 * Deletes each slot that holds a local temp file; empty strings, which mark server images, and
	 * nulls are skipped.
	 */
	private void removePhotos()
	{
		if (!TextUtils.isEmpty(businessLicensePhoto))
		{
			new File(businessLicensePhoto).delete();
		}
		if (!TextUtils.isEmpty(hygienicLicensePhoto))
		{
			new File(hygienicLicensePhoto).delete();
		}
		if (!TextUtils.isEmpty(corporationPhoto))
		{
			new File(corporationPhoto).delete();
		}
		if (!TextUtils.isEmpty(shopLogo))
		{
			new File(shopLogo).delete();
		}
	}
	
	/**
	 * Saves the photo states, the pending slot and applyObj. applyObj is refreshed from the fields
	 * first, so typed but unsaved text is kept across recreation.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putString("businessLicensePhoto", businessLicensePhoto);
		outState.putString("hygienicLicensePhoto", hygienicLicensePhoto);
		outState.putString("corporationPhoto", corporationPhoto);
		outState.putString("shopLogo", shopLogo);
		outState.putInt("whichPhoto", whichPhoto);
		saveShopApply();
		outState.putString("shopApply", applyObj.toJSONString());
		
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Restores the values in the order they were saved, then redraws the form. showShopApply
	 * reloads each photo from its local file, or from the server when the slot is empty and
	 * applyObj has an id.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		businessLicensePhoto = savedInstanceState.getString("businessLicensePhoto");
		hygienicLicensePhoto = savedInstanceState.getString("hygienicLicensePhoto");
		corporationPhoto = savedInstanceState.getString("corporationPhoto");
		shopLogo = savedInstanceState.getString("shopLogo");
		whichPhoto = savedInstanceState.getInt("whichPhoto");
		applyObj = JSONObject.parseObject(savedInstanceState.getString("shopApply"));
		showShopApply();
	}
	
	/**
	 * Copies the free-text and date-period fields into applyObj; the location and its ids are left
	 * out because selectLocation writes them directly.
	 */
	private void saveShopApply()
	{
		applyObj.put("companyName", etCompanyName.getText().toString());
		applyObj.put("businessLicenseRegistrationNumber", etBusinessLicenseRegistrationNumber.getText().toString());
		applyObj.put("operationPeriod", tvOperationPeriod.getText().toString());
		applyObj.put("contactsName", etContactsName.getText().toString());
		applyObj.put("contactsPosition", etContactsPosition.getText().toString());
		applyObj.put("corporationName", etCorporationName.getText().toString());
		applyObj.put("idNumber", etIdNumber.getText().toString());
		applyObj.put("certificateValidityPeriod", tvCertificateValidityPeriod.getText().toString());
		applyObj.put("shopName", etShopName.getText().toString());
		applyObj.put("shopAddress", etShopAddress.getText().toString());
	}
	
	/**
	 * Reverse of saveShopApply, plus the photos. The location label is built only when
	 * provinceName is present. For each photo a local path wins; otherwise, if applyObj has an id,
	 * the image is fetched with the same key uploadPhotos used. A load the listener sees with
	 * source 2 then marks the slot with an empty string.
	 */
	private void showShopApply()
	{
		etCompanyName.setText(applyObj.getString("companyName"));
		etBusinessLicenseRegistrationNumber.setText(applyObj.getString("businessLicenseRegistrationNumber"));
		tvOperationPeriod.setText(applyObj.getString("operationPeriod"));
		etContactsName.setText(applyObj.getString("contactsName"));
		etContactsPosition.setText(applyObj.getString("contactsPosition"));
		etCorporationName.setText(applyObj.getString("corporationName"));
		etIdNumber.setText(applyObj.getString("idNumber"));
		tvCertificateValidityPeriod.setText(applyObj.getString("certificateValidityPeriod"));
		etShopName.setText(applyObj.getString("shopName"));
		etShopAddress.setText(applyObj.getString("shopAddress"));
		
		if (applyObj.getString("provinceName") != null)
		{
			tvLocation.setText(applyObj.getString("provinceName") + " " + applyObj.getString("cityName") + " " + applyObj.getString("areaName"));
		}
		
		Long id = applyObj.getLong("id");
		
		if (!TextUtils.isEmpty(businessLicensePhoto))
		{
			CherryUtils.loadFileImage(businessLicensePhoto, ivBusinessLicense, 1000000, false, mAsyncTasks, -1, imageLoaderListener);
		}
		else if (id != null)
		{
			String url = UrlUtils.createGetImageUrl(null, "shopApply", id, "shopapply_businessLicense");
			CherryUtils.loadHttpImage(url, ivBusinessLicense, 1000000, false, mAsyncTasks, -1, imageLoaderListener);
		}
		
		if (!TextUtils.isEmpty(hygienicLicensePhoto))
		{
			CherryUtils.loadFileImage(hygienicLicensePhoto, ivHygienicLicense, 1000000, false, mAsyncTasks, -1, imageLoaderListener);
		}
		else if (id != null)
		{
			String url = UrlUtils.createGetImageUrl(null, "shopApply", id, "shopapply_hygienicLicense");
			CherryUtils.loadHttpImage(url, ivHygienicLicense, 1000000, false, mAsyncTasks, -1, imageLoaderListener);
		}
		
		if (!TextUtils.isEmpty(corporationPhoto))
		{
			CherryUtils.loadFileImage(corporationPhoto, ivCorporationPhoto, 1000000, false, mAsyncTasks, -1, imageLoaderListener);
		}
		else if (id != null)
		{
			String url = UrlUtils.createGetImageUrl(null, "shopApply", id, "shopapply_corporationPhoto");
			CherryUtils.loadHttpImage(url, ivCorporationPhoto, 1000000, false, mAsyncTasks, -1, imageLoaderListener);
		}
		
		if (!TextUtils.isEmpty(shopLogo))
		{
			CherryUtils.loadFileImage(shopLogo, ivShopLogo, 36*1024, false, mAsyncTasks, -1, imageLoaderListener);
		}
		else if (id != null)
		{
			String url = UrlUtils.createGetImageUrl(null, "shopApply", id, "shopapply_shoplogo");
			CherryUtils.loadHttpImage(url, ivShopLogo, 36*1024, false, mAsyncTasks, -1, imageLoaderListener);
		}
	}
	
	/**
	 * Temp photo files are removed only when the activity is finishing, so a configuration change
	 * keeps them for the restored instance.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (isFinishing())
		{
			removePhotos();
		}
	}
}
