/*
 * Lets the user edit an existing store package: it loads the package detail for the number passed
 * in, shows its fields, image and item rows, and posts the edited package back. Each item row is a
 * JSONObject in PackageItemAdapter that carries price (list unit price), discountPrice, count and
 * totalPrice. calcTotalPrice sums the rows into the regular-price and package-price fields. Typing
 * a package price runs calcItemPrice through the TextWatcher, which spreads that price back over
 * the rows in proportion. Saving posts the package and its items, uploads a newly chosen image if
 * there is one, and then returns the updated package JSON to the caller.
 */
package com.jalralor.crm.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.activity.SelectImage;
import com.jalralor.adapters.MapAdapter;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.asyncTask.UploadFileAsyncTask;
import com.jalralor.config.Config;
import com.jalralor.dialog.InputMoneyDialog;
import com.jalralor.dialog.SelectPhotoDialog;
import com.jalralor.imageloader.ImageFileCache;
import com.jalralor.imageloader.ImageMemoryCache;
import com.jalralor.utils.BucketHelper;
import com.jalralor.utils.CherryUtils;
import com.jalralor.utils.DataConvert;
import com.jalralor.utils.UrlUtils;
import com.jalralor.validation.TextValidator;
import com.jalralor.validation.ValidationModel;
import com.jalralor.validation.validations.NumberValidation;
import com.jalralor.validation.validations.RegexValidation;
import com.jalralor.view.ListViewForScrollView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModifyPackageActivity extends BaseActivity implements OnClickListener {
	private ImageView packageImageView;
	private EditText  packageName;
	private TextView  packageRegularPrice;
	private EditText  packagePrice;
	private EditText  packageDescription;
	private Button    btnAddItem;
	private ListViewForScrollView lvItemList;
	
	private PackageItemAdapter adapter;
	private SelectPhotoDialog selectPhotoDialog;
	private TextValidator validator;
	private MenuItem okMenu;
	
	/**
	 * The storePackage object from the detail response; saving writes the edited fields into it
	 * and sends it. It stays null until loading succeeds, so saving does nothing before then.
	 */
	private JSONObject packageJson;
	private String packageNumber;
	/**
	 * Set only when the user picks or crops a new image; a non-blank value makes a successful save
	 * go on to upload the image.
	 */
	private String imagePath;
	
	/**
	 * Request code for the item picker; it must differ from the codes 4, 5 and 6 that the photo
	 * flow uses in onActivityResult.
	 */
	private static int RC_ADD_ITEM = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_shop_package);
		
		// The launching intent must carry extras with packageNumber; it keys the detail request,
		// the image URL and the upload's dataId.
		packageNumber = getIntent().getExtras().getString("packageNumber");
		
		initViews();
		initEvents();
		
		// Name is required and the package price must be a number from 0 to
		// Config.MAX_RECHARGE_AMOUNT; savePackageToServer calls validate() before sending.
		validator = new TextValidator(this)
		.add(new ValidationModel(packageName, new RegexValidation(null, "请先输入套餐名称", "", true)))
		.add(new ValidationModel(packagePrice, new NumberValidation(0L, Config.MAX_RECHARGE_AMOUNT, "请输入套餐价格", "套餐价格范围是0到"+Config.MAX_RECHARGE_AMOUNT, true)))
		.execute();
		
		// Runs last because bindDataToUI writes into the views, the adapter and the listener that
		// the steps above set up.
		loadPackageData();
	}
	
	/** 初始化组件 */
	@Override
	protected void initViews() {
		packageImageView = (ImageView)findViewById(R.id.packageImageView);
		// The height is three quarters of the screen width, a 4:3 box matching the 600x450 crop; a
		// 1080-pixel width gives 810.
		packageImageView.getLayoutParams().height = (int)(mScreenWidth*0.75f);
		packageName = (EditText)findViewById(R.id.packageName);
		packageRegularPrice = (TextView)findViewById(R.id.packageRegularPrice);
		// Starts at 0 until the detail loads, so calcItemPrice always finds a number here.
		packageRegularPrice.setText("0");
		packagePrice = (EditText)findViewById(R.id.packagePrice);
		packageDescription = (EditText)findViewById(R.id.packageDescription);
		btnAddItem = (Button)findViewById(R.id.btn_add_item);
		lvItemList = (ListViewForScrollView)findViewById(R.id.lv_item_list);
		adapter = new PackageItemAdapter(this, lvItemList);
		selectPhotoDialog = new SelectPhotoDialog(this, 1, true, 600, 450);
	}
	
	/** 初始化事件绑定 */
	@Override
	protected void initEvents() {
		packageImageView.setOnClickListener(this);
		btnAddItem.setOnClickListener(this);
	}
	
	private void loadPackageData() {
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpAsyncTask.HttpResult result) {
				hideLoadingDialog();
				// Any other status only hides the dialog, so the fields stay empty, packageJson
				// stays null and saving does nothing.
				if (result.getStatusCode() == 200) {
					bindDataToUI(result.getData());
				}
			}
		};
		String url = "http://crm-server.example:8616/crmStorePackageManage/getStorePackageDetail.action";
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("packageNumber", packageNumber);
		HttpAsyncTask.HttpRequestParam params = new HttpAsyncTask.HttpRequestParam(url, requestParams);
		
		showLoadingDialog("数据加载中...");
		task.execute(params);
	}
	
	private void bindDataToUI(String result) {
		JSONObject resultJson = JSONObject.parseObject(result);
		
		packageJson = resultJson.getJSONObject("storePackage");
		JSONArray itemJson = resultJson.getJSONArray("storePackageItems");
		
		packageName.setText(packageJson.getString("titleName"));
		packageRegularPrice.setText(CherryUtils.formatAmount(packageJson.getDouble("regularPrice")));
		packagePrice.setText(CherryUtils.formatAmount(packageJson.getDouble("price")));
		packageDescription.setText(packageJson.getString("description"));
		
		// Turns server items into the same row shape that picked items get, with category, price,
		// count, discountPrice and totalPrice; entries whose item object is null are dropped.
		JSONArray itemArr = new JSONArray();
		for (int i = 0; i < itemJson.size(); i++) {
			JSONObject item = itemJson.getJSONObject(i);
			
			String itemType = item.getString("itemtype");
			Integer num = item.getInteger("itemNumber");
			JSONObject itemObj = item.getJSONObject("item");
			if (itemObj != null) {
				Double price = 0.0;
				if (itemType.equalsIgnoreCase("service")) {
					itemObj.put("category", "service");
					price = itemObj.getDouble("servicePrice");
				} else if (itemType.equalsIgnoreCase("commodity")) {
					itemObj.put("category", "commodity");
					price = itemObj.getDouble("commodityPrice");
				}
				itemObj.put("price", price);
				itemObj.put("count", num);
				// itemPrice is the stored per-unit package price and falls back to the list price.
				// Example: list price 50, no itemPrice, itemNumber 2 gives discountPrice 50 and
				// totalPrice 100.
				Double discountPrice = item.getDouble("itemPrice");
				if (discountPrice == null) {
					discountPrice = price;
				}
				itemObj.put("discountPrice", discountPrice);
				itemObj.put("totalPrice", discountPrice*num);
				itemArr.add(itemObj);
			}
		}
		adapter.addJsonArray(itemArr);
		
		// The watcher is attached only after the loaded price has been set, so loading never
		// rescales the stored per-item prices.
		packagePrice.addTextChangedListener(packagePriceTextChangeListener);
		loadPackageImage();
	}
	
	private void loadPackageImage() {
		String imageUrl = UrlUtils.createGetImageUrl(null, "package", packageNumber, "main");
		CherryUtils.loadHttpImage(imageUrl, packageImageView, 1000000, false, mAsyncTasks, R.drawable.default_image_middle, null);
	}
	
	/** 创建菜单 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.ok_actionbar_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	/** 菜单事件监听 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;
            
        case R.id.ok:
        	// Kept so the save callbacks can enable the menu again, because saving disables it
        	// while a request is running.
        	okMenu = item;
        	savePackageToServer();
            break;
        }
		return super.onOptionsItemSelected(item);
	}
	
	/** 实现OnClickListener接口方法 */
	@Override
	public void onClick(View v) {
		if (v == packageImageView) {
			ViewGroup.LayoutParams params = packageImageView.getLayoutParams();
			// Applies the same 3:4 height before the photo dialog opens.
			params.height = (int)(mScreenWidth*0.75f);
			
			selectPhotoDialog.show();
		} else if (v == btnAddItem) {
			Intent intent = new Intent();
			intent.putExtra("mode", 2);
			intent.setClass(ModifyPackageActivity.this, ServiceCommodityManage.class);
			startActivityForResult(intent, RC_ADD_ITEM);
		}
	}
	
	/** 4：相册选图，6：拍照后开始剪切，5：剪切完成 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			// The picked item arrives as JSON in the data extra, and its category comes from
			// whichever name key it has. A new item gets count 1 and its list price as
			// discountPrice. A match found by findSameItem gets its count raised and its total
			// recomputed. Example: a match with discountPrice 40 and count 2 becomes count 3 and
			// total 120.
			if (requestCode == RC_ADD_ITEM) {
				String str = data.getExtras().getString("data");
				JSONObject item = JSON.parseObject(str);
				Double price = 0.0;
				if (item.containsKey("serviceName")) {
					item.put("category", "service");
					price = item.getDouble("servicePrice");
				} else if (item.containsKey("commodityName")) {
					item.put("category", "commodity");
					price = item.getDouble("commodityPrice");
				}
				item.put("price", price);
				Double discountPrice = price;
				JSONObject obj = findSameItem(item);
				if (obj == null) {
					item.put("count", 1);
					item.put("discountPrice", discountPrice);
					item.put("totalPrice", discountPrice);
					adapter.addItem(item);
				} else {
					int count = obj.getIntValue("count");
					++count;
					obj.put("count", count);
					item.put("discountPrice", discountPrice);
					obj.put("totalPrice", obj.getDoubleValue("discountPrice")*count);
					adapter.notifyDataSetChanged();
				}
				// Recomputing the sums overwrites the package price field with the total of the
				// discounted rows.
				calcTotalPrice();
			} else if (requestCode == 4){
				Bundle bundle = data.getExtras();
				// The album result gives the path of the chosen image, which becomes the one to
				// upload.
				imagePath = parseResultForAddPackageImageInAlbum(bundle);
				CherryUtils.loadFileImage(imagePath, packageImageView, 210000, false, mAsyncTasks, -1, null);
			} else if (requestCode == 6) {
				// The camera photo in the temp file goes to cropping at 600x450.
				addPackageImageUseCROP();
			} else if (requestCode == 5) {
				addPackageImage();
			}
		}
	}
	
	/** 找相同项目 */
	private JSONObject findSameItem(JSONObject item) {
		String number = item.getString("number");
		String category = item.getString("category");
		
		String typeKey = null;
		if ("service".equals(category)) {
			typeKey = "serviceTypeNumber";
		} else if ("commodity".equals(category)) {
			typeKey = "commodityModelNumber";
		} 
		String typeNumber = item.getString(typeKey);
		for (int i = 0; i < adapter.getCount(); i++) {
			JSONObject item1 = (JSONObject)adapter.getItem(i);
			String dataNumber = item1.getString("number");
			if (dataNumber.equals(number)) {
				if (item1.containsKey(typeKey) && typeNumber.equals(item1.getString(typeKey))) {
					return item1;
				}
			}
		}
		return null;
	}
	
	/** 计算总价 */
	private void calcTotalPrice() {
		// Sums count times list price and count times discountPrice. Example: rows (price 50,
		// discount 40, count 2) and (price 30, discount 30, count 1) give a regular price of 130
		// and a package price of 110.
		double totalOriginalPrice = 0;
		double totalPrice = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			JSONObject item = (JSONObject)adapter.getItem(i);
			double discountPrice = item.getDoubleValue("discountPrice");
			double price = item.getDoubleValue("price");
			int count = item.getIntValue("count");
			totalOriginalPrice += count*price;
			totalPrice += count*discountPrice;
		}
		
		packageRegularPrice.setText(CherryUtils.formatAmount(totalOriginalPrice));
		// The watcher is detached while writing, because otherwise this setText would run
		// calcItemPrice and rescale the per-item prices that were just set.
		packagePrice.removeTextChangedListener(packagePriceTextChangeListener);
		packagePrice.setText(CherryUtils.formatAmount(totalPrice));
		packagePrice.addTextChangedListener(packagePriceTextChangeListener);
	}
	
	/** 计算套餐实际单项价格 */
	private void calcItemPrice() {
		if (!TextUtils.isEmpty(packageRegularPrice.getText())) {
			double originalPackagePrice = DataConvert.toDouble(packageRegularPrice.getText().toString());
			double totalPrice = originalPackagePrice;
			
			if (!TextUtils.isEmpty(packagePrice.getText())) {
				totalPrice = DataConvert.toDouble(packagePrice.getText().toString());
			}
			
			double discount = totalPrice/originalPackagePrice;
			
			for (int i = 0; i < adapter.getCount(); i++) {
				JSONObject item = (JSONObject)adapter.getItem(i);
				double price = item.getDoubleValue("price");
				int count = item.getIntValue("count");
				double discountPrice = price * discount;
				double totalDiscountPrice = discountPrice*count;
				item.put("discountPrice", discountPrice);
				item.put("totalPrice", totalDiscountPrice);
			}
			
			adapter.notifyDataSetChanged();
		}
	}
	
	/** 保存套餐到服务器 */
	@SuppressLint("DefaultLocale")
	private void savePackageToServer() {
		String pName = packageName.getText().toString();
		String pRegularPrice = packageRegularPrice.getText().toString();
		String pPrice = packagePrice.getText().toString();
		String pDescription = packageDescription.getText().toString();
		// The fields are copied into packageJson before validation, so it holds the edited values
		// even when validation then stops the save.
		if (packageJson == null) {
			return;
		}
		packageJson.put("titleName", pName);
		packageJson.put("regularPrice", pRegularPrice);
		packageJson.put("price", pPrice);
		packageJson.put("description", pDescription);
		
		if (!validator.validate()) {
			return;
		}

		// With no rows it only shows a toast, and no request is sent.
		if (adapter.isEmpty()) {
			showShortToast("请先选择套餐项目！");
		} else {
			JSONArray jsonArr = new JSONArray();
			
			for (int i = 0; i < adapter.getCount(); i++) {
				JSONObject item = (JSONObject)adapter.getItem(i);
				JSONObject json = new JSONObject();
				String category = item.getString("category");
				// itemtype is the category in upper case; any row whose category is not service
				// takes its dataTypeNumber from commodityModelNumber.
				json.put("itemtype", category.toUpperCase());
				json.put("dataNumber", item.get("number"));
				if ("service".equals(category)) {
					json.put("dataTypeNumber", item.get("serviceTypeNumber"));
				} else {
					json.put("dataTypeNumber", item.get("commodityModelNumber"));
				}
				json.put("itemNumber", item.get("count"));
				json.put("itemOriginalPrice", item.get("price"));
				json.put("itemPrice", item.get("discountPrice"));
				jsonArr.add(json);
			}
			
			HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
				@Override
				protected void onPostExecute(HttpAsyncTask.HttpResult result) {
					if (result.getStatusCode() == 200) {
						String data = result.getData();
						// The save counts as a success only on status 200 with a response type of
						// info. With a new image, the loading dialog stays open and the menu stays
						// disabled until the upload callback finishes.
						if (JSONObject.parseObject(data).getString("type").equals("info")) {
							if (imagePath != null && !imagePath.trim().equals("")) {
								uploadImageToServer(imagePath, packageNumber);
							} else {
								hideLoadingDialog();
								okMenu.setEnabled(true);
								Intent intent = new Intent();
								intent.putExtra("data", packageJson.toJSONString());
								setResult(Activity.RESULT_OK, intent);
								finish();
							}
							// Returns here so a successful save skips the failure handling below.
							return;
						}
					}
					hideLoadingDialog();
					okMenu.setEnabled(true);
					showShortToast("保存失败");
				}
			};
			String url = "http://crm-server.example:8616/crmStorePackageManage/modifyPackage.action";
			Map<String, String> mapParam = new HashMap<String, String>();
			mapParam.put("packageJson", packageJson.toJSONString());
			mapParam.put("packageItemJson", jsonArr.toJSONString());
			// Disabled so a second tap cannot send another save while this one is running; both
			// callbacks enable it again.
			okMenu.setEnabled(false);
			showLoadingDialog("正在保存套餐信息...", false);
			HttpAsyncTask.HttpRequestParam params = new HttpAsyncTask.HttpRequestParam(url, mapParam);
			task.start(params);
		}
	}
	
	/** 套餐项目适配器 */
	private class PackageItemAdapter extends MapAdapter {
		/**
		 * Rows are JSONObjects in MapAdapter's data list. The listeners set up in getView change
		 * the row object directly and then refresh the totals.
		 */
		public PackageItemAdapter(Context context, AdapterView<ListAdapter> adapterView) {
			super(context, adapterView);
		}

		@SuppressLint("InflateParams") 
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// final so the listeners capture this row's object; they are set again on every bind
			// because views are recycled.
			final JSONObject item = (JSONObject)data.get(position);
			ViewHolder viewHolder;
			
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_package_item, null);

				viewHolder = new ViewHolder();
				viewHolder.ivImage = (ImageView)convertView.findViewById(R.id.image);
				viewHolder.ivCategory = (ImageView)convertView.findViewById(R.id.category);
				viewHolder.tvName = (TextView)convertView.findViewById(R.id.name);
				viewHolder.tvDescription = (TextView)convertView.findViewById(R.id.description);
				viewHolder.tvType = (TextView)convertView.findViewById(R.id.type);
				viewHolder.tvOriginalPrice = (TextView)convertView.findViewById(R.id.original_price);
				viewHolder.tvDiscountPrice = (TextView)convertView.findViewById(R.id.discount_price);
				viewHolder.tvTotalPrice = (TextView)convertView.findViewById(R.id.total_price);
				viewHolder.tvCount = (TextView)convertView.findViewById(R.id.count);
				viewHolder.ibLeft = (ImageButton)convertView.findViewById(R.id.left);
				viewHolder.ibRight = (ImageButton)convertView.findViewById(R.id.right);
				viewHolder.tvDelete = (TextView)convertView.findViewById(R.id.delete);
				
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder)convertView.getTag();
			}
			
			viewHolder.tvDelete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Removing a row means both sums must be recomputed.
					removeItem(item);
					calcTotalPrice();
				}
			});
			
			String number = item.getString("number");
			String category = item.getString("category");
			String url = null;
			((LinearLayout)convertView.findViewById(R.id.ll_price)).setVisibility(View.VISIBLE);
			if ("service".equals(category)) {
				viewHolder.ivCategory.setImageResource(R.drawable.item_service);
				viewHolder.tvName.setText(item.getString("serviceName"));
				viewHolder.tvOriginalPrice.setText(CherryUtils.formatAmount(item.getDouble("servicePrice")));
				viewHolder.tvDescription.setText(item.getString("description"));
				viewHolder.tvType.setText(item.getString("serviceType"));
				url = UrlUtils.createGetImageUrl(null, "service", number, "main");
			} else if ("commodity".equals(category)) {
				viewHolder.ivCategory.setImageResource(R.drawable.item_commodity);
				viewHolder.tvName.setText(item.getString("commodityName"));
				viewHolder.tvOriginalPrice.setText(CherryUtils.formatAmount(item.getDouble("commodityPrice")));
				viewHolder.tvDescription.setText(item.getString("description"));
				viewHolder.tvType.setText(item.getString("commodityModel"));
				url = UrlUtils.createGetImageUrl(null, "commodity", number, "main");
			} 
			
			viewHolder.tvCount.setText(item.getString("count"));
			viewHolder.tvDiscountPrice.setText(CherryUtils.formatAmount(item.getDouble("discountPrice")));
			viewHolder.tvTotalPrice.setText(CherryUtils.formatAmount(item.getDouble("totalPrice")));
			
			// Tapping the discount price opens an input for the unit price; onInputOk returns
			// false when the input is empty.
			viewHolder.tvDiscountPrice.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					final double discountPrice = item.getDoubleValue("discountPrice");
					new InputMoneyDialog(ModifyPackageActivity.this, "更改套餐项目价格", discountPrice) {
						@Override
						public boolean onInputOk(String value) {
							boolean ok = true;
							
							if (TextUtils.isEmpty(value)) {
								showShortToast("请输入价格");
								ok = false;
							} else {
								// The new unit price updates this row's total, and the package
								// price becomes the new sum while the regular price stays the
								// same.
								double discountPrice = DataConvert.toDouble(value);
								item.put("discountPrice", discountPrice);
								int count = item.getIntValue("count");
								item.put("totalPrice", discountPrice*count);
								calcTotalPrice();
								adapter.notifyDataSetChanged();
							}
							
							return ok;
						}
					};
				}
			});
			
			OnClickListener clickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					int viewId = v.getId();
					
					// The count stays between 1 and 100, or up to remainCount when itemType is
					// prestore. Example: count 1 with left stays 1, and count 100 with right stays
					// 100.
					int max = 100;
					if ("prestore".equals(item.get("itemType"))) {
						max = item.getInteger("remainCount"); 
					} 
					
					Integer count = item.getInteger("count");
					if (count == null) {
						count = 1;
					}
					
					if (viewId == R.id.left) {
						if (count > 1) {
							--count;
						}
					} else {
						if (count < max) {
							++count;
						}
					}
					
					Double discountPrice = item.getDouble("discountPrice");
					item.put("count", count);
					// The row total uses the row's current discountPrice, so a unit price edited
					// by hand is kept.
					item.put("totalPrice", discountPrice*count);

					notifyDataSetChanged();
					calcTotalPrice();
				}
			};
			viewHolder.ibLeft.setOnClickListener(clickListener);
			viewHolder.ibRight.setOnClickListener(clickListener);
			
			CherryUtils.loadHttpImage(url, viewHolder.ivImage, 16384, true, mAsyncTasks, R.drawable.default_image_small, null);
			
			return convertView;
		}
		
		private final class ViewHolder {
			public ImageView ivImage;
			public ImageView ivCategory;
			public TextView tvName;
			public TextView tvDescription;
			public TextView tvType;
			public TextView tvOriginalPrice;
			public TextView tvDiscountPrice;
			public TextView tvTotalPrice;
			public TextView tvCount;
			public ImageButton ibLeft;
			public ImageButton ibRight;
			public TextView tvDelete;
		}
	}
	
	/** 套餐金额修改事件监听 */
	private TextWatcher packagePriceTextChangeListener = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			calcItemPrice();
		}
	};
	
	/** 处理从相册添加项目图片的结果 */
	private String parseResultForAddPackageImageInAlbum(Bundle bundle) {
		// Only the first selected image is used.
		ArrayList<BucketHelper.ImageItem> images = (ArrayList<BucketHelper.ImageItem>)bundle.getSerializable("images");
		BucketHelper.ImageItem ii = images.get(0);
		return ii.imagePath;
	}
	
	/** 开始剪切 */
	private void addPackageImageUseCROP() {
		File file = new File(Config.TAKE_PHOTO_TEMP_FILE);
		SelectImage.imageCrop(this, Uri.fromFile(file), 600, 450);
	}
	
	/** 添加套餐图片 */
	private void addPackageImage() {
		// The crop output file becomes the image to upload.
		imagePath = Config.CROP_TEMP_FILE;
		CherryUtils.loadFileImage(imagePath, packageImageView, 16384, false, mAsyncTasks, -1, null);
	}
	
	/**
	 * Uploads the image with category package, function main and dataId packageNumber.
	 * onPostExecute takes no result, and it removes that image URL from the memory and file caches
	 * so later loads fetch the new image. It then returns the package JSON and finishes.
	 */
	private void uploadImageToServer(final String imagePath, final String packageNumber) {
		UploadFileAsyncTask task = new UploadFileAsyncTask(mAsyncTasks) {
			@Override
			protected void onProgressUpdate(Integer... values) {
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// This URL is built the same way as in loadPackageImage, so the cache entries
				// removed are the ones for this package's image.
				String imageUrl = UrlUtils.createGetImageUrl(null, "package", packageNumber, "main");
				ImageMemoryCache.getCache().remove(imageUrl);
				ImageFileCache.getCache().remove(imageUrl);
				hideLoadingDialog();
				okMenu.setEnabled(true);
				Intent intent = new Intent();
				intent.putExtra("data", packageJson.toJSONString());
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		};
		List<UploadFileAsyncTask.UploadFileTaskParam> params = new ArrayList<UploadFileAsyncTask.UploadFileTaskParam>();
		String url = "http://crm-server.example:8616/crmImageManage/uploadImage.action";
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("category", "package");
		requestParams.put("dataId", packageNumber);
		requestParams.put("description", "套餐主图");
		requestParams.put("function", "main");
		File file = new File(imagePath);
		UploadFileAsyncTask.UploadFileTaskParam uftp = new UploadFileAsyncTask.UploadFileTaskParam(url, requestParams, file);
		params.add(uftp);
		task.execute(params);
	}
}
