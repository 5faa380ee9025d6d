/*
 * Collects a promotion's name, start and end times, discount, flat reduction and purchase limit,
 * plus a list of services or commodities picked on another screen, and posts them to the server.
 * Items come back through onActivityResult, which prices each one from the discount and reduction
 * current at that moment and adds it to the PromoItemAdapter unless an equal item is already
 * listed. promoObj holds the chosen times between dialog callbacks and gathers the remaining
 * fields at submit. The ok menu item calls submit, which checks the form, the time order and every
 * item's price, then sends two JSON strings and hands the server's data back to the caller on
 * success.
 */
package com.jalralor.crm.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import com.jalralor.adapters.MapAdapter;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.dialog.InputDiscountDialog;
import com.jalralor.dialog.InputTextDialog;
import com.jalralor.dialog.SelectDateTimeDialog;
import com.jalralor.utils.CherryUtils;
import com.jalralor.utils.DataConvert;
import com.jalralor.utils.UrlUtils;
import com.jalralor.utils.UtilsDate;
import com.jalralor.validation.TextValidator;
import com.jalralor.validation.ValidationModel;
import com.jalralor.validation.validations.RegexValidation;
import com.jalralor.view.SlideDragListView;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@SuppressLint({"InflateParams","DefaultLocale"})
public class AddPromo extends BaseActivity implements View.OnClickListener{

	 // Request code for the item picker; onActivityResult handles results only when this code and
	 // RESULT_OK both match.
	 private static final int RC_ADD_ITEM = 1;

	 // Shared between the date dialogs, which store or remove startTime and endTime, and submit,
	 // which adds the other fields and serializes the whole object.
	 private JSONObject promoObj = new JSONObject();
	 private EditText etName;
	 private TextView tvStartTime;
	 private TextView tvEndTime;
	 private TextView tvDiscount;
     // Percentage of the original price, so 100 means no discount; it is read as discount/100.0
     // only when an item is added, so changing it later does not reprice rows already listed.
     private Integer discount = 100;
	 private EditText etReduce;
	 private EditText etMaxBuyNumber;
	 private Button btnAddItem;
	 private SlideDragListView lvItems;
	 private PromoItemAdapter adapter;
	 private TextValidator validator;
	 // Set only when the ok item is selected; the request callback re-enables it, which relies on
	 // onOptionsItemSelected having stored it before submit runs.
	 private MenuItem btnOk;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_promo);
		initViews();
		initEvents();
		// Only the name field is registered here; submit calls validate before any other check.
		validator = new TextValidator(this)
		.add(new ValidationModel(etName, new RegexValidation(null, "请输入促销名称","",true)))
		.execute();
	}

	@Override
	protected void initViews() {
		etName = (EditText) this.findViewById(R.id.name);
		tvStartTime = (TextView) this.findViewById(R.id.start_time);
		tvEndTime = (TextView) this.findViewById(R.id.end_time);
		tvDiscount = (TextView) this.findViewById(R.id.discount);
		etReduce = (EditText) this.findViewById(R.id.reduce);
		etMaxBuyNumber = (EditText) this.findViewById(R.id.max_buy_number);
		btnAddItem = (Button) this.findViewById(R.id.add_item);
		lvItems = (SlideDragListView) this.findViewById(R.id.listView1);
		adapter = new PromoItemAdapter(this,lvItems);// 设置适配器
		
	}

	@Override
	protected void initEvents() {
		tvStartTime.setOnClickListener(this);
		tvEndTime.setOnClickListener(this);
		btnAddItem.setOnClickListener(this);
		tvDiscount.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				new InputDiscountDialog(AddPromo.this, discount) {
					
					@Override
					public boolean onInputOk(Integer newData) {
						// The label is refreshed only when the returned value compares as
						// different, and returning true lets the dialog close.
						if(newData != discount){
							discount = newData;
							tvDiscount.setText(CherryUtils.formatDiscount(discount));
						}
						return true;
					}
				}.show();
			}
		});
		// A swipe removes the row by its position directly from the adapter.
		lvItems.setRemoveListener(new SlideDragListView.RemoveListener(){

			@Override
			public void removeItem(SlideDragListView.RemoveDirection direction, int position) {
				adapter.removeItem(position);
			}
			
		});
	}
	
	@Override
	public void onClick(View v) {
		if(v == tvStartTime){
			selectTime(v);
		}else if(v == tvEndTime){
			selectTime(v);
		}else if(v == btnAddItem){
			Intent intent = new Intent();
			// The picker is expected to return the chosen item as a JSON string under the "data"
			// extra, which onActivityResult parses.
			intent.putExtra("mode", 2);
			intent.setClass(this, ServiceCommodityManage.class);
			startActivityForResult(intent, RC_ADD_ITEM);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.ok_actionbar_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	        case R.id.ok:
	        	// Kept so submit can disable the button and the request callback can enable it
	        	// again.
	        	this.btnOk = item;
	        	submit();
				break;
	        default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	//选择时间
	private void selectTime(final View v){
		String title = null;
		Date time = null;
		// Any view other than tvStartTime is treated as the end time; the dialog opens on the
		// stored date, or with null if none has been chosen.
		if(v == tvStartTime){
			title = "选择促销活动开始时间";
			time = promoObj.getDate("startTime");
		}else {
			title = "选择促销活动结束时间";
			time = promoObj.getDate("endTime");
		}
		SelectDateTimeDialog dialog = new SelectDateTimeDialog(this,title,time){

			@Override
			public void onSelect(Date value) {
				if(v == tvStartTime){
					promoObj.put("startTime", value);
					tvStartTime.setText(UtilsDate.getString(value,"yyyy-MM-dd HH:mm"));
				}else {
					promoObj.put("endTime", value);
					tvEndTime.setText(UtilsDate.getString(value,"yyyy-MM-dd HH:mm"));
				}
			}

			@Override
			public void onClear() {
				if(v == tvStartTime){
					promoObj.remove("startTime");
					tvStartTime.setText("");
				}else {
					promoObj.remove("endTime");
					tvEndTime.setText("");
				}
			}
			
		};
		dialog.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == RESULT_OK){
			//添加新项目
			if(requestCode == RC_ADD_ITEM){
				// Reduction and limit are read from the fields at the moment the item arrives;
				// when conversion gives null, for example on a blank field, both fall back to 0.
				Double reduce = DataConvert.toDouble(etReduce.getText().toString());
				if(reduce == null){
					reduce = 0.0;
				}
				
				Integer maxBuyNumber = DataConvert.toInteger(etMaxBuyNumber.getText().toString());
				if(maxBuyNumber == null){
					maxBuyNumber = 0;
				}
				
				String str = data.getExtras().getString("data");
				JSONObject item = JSON.parseObject(str);
				Double price = 0.0;
				// The category is inferred from which name key the picked JSON carries; if neither
				// is present, no category is set and the price stays 0.0.
				if(item.containsKey("serviceName")){
					item.put("category", "service");
					price = item.getDouble("servicePrice");
				}else if(item.containsKey("commodityName")){
					item.put("category", "commodity");
					price = item.getDouble("commodityPrice");
				}
				
				// A picked item that matches an existing row is silently dropped, so the list
				// keeps the first copy and its edited values.
				JSONObject obj = findSameItem(item);
				if(obj == null){
			    	item.put("price", price);
			    	item.put("maxBuyNumber", maxBuyNumber);
			    	// For example, price 200, discount 80 and reduce 10 give 200 * 0.8 - 10 = 150.
			    	Double promoPrice = price * (discount/100.0) - reduce;
			    	item.put("promoPrice", promoPrice);
					adapter.addItem(item);
				}
			}
		}
	}

	//查找列表中是否已有相同编号和类型的项目
	private JSONObject findSameItem(JSONObject item){
		// Two rows match only when both the id and the category-specific type id agree; a row that
		// lacks that type key never matches.
		Long id = item.getLong("id");
		String category = item.getString("category");
		String typeIdKey = null;
		if("service".equals(category)){
			typeIdKey = "serviceTypeId";
		}else if("commodity".equals(category)){
			typeIdKey = "commodityModelId";
		}
		
		Long typeId = item.getLong(typeIdKey);
		for(int i = 0;i < adapter.getCount();i++){
			JSONObject obj = (JSONObject) adapter.getItem(i);
			Long objId = obj.getLong("id");
			if(objId.equals(id)){
				if(obj.containsKey(typeIdKey)){
					if(typeId.equals(obj.getLong(typeIdKey))){
						return obj;
					}
				}
			}
		}
		
		return null;
	}
	
	//检测数据并提交
	private void submit(){
		if(validator.validate()){
			Date startTime = promoObj.getDate("startTime");
			Date endTime = promoObj.getDate("endTime");
			// If either time is missing the check is skipped, and equal times pass because after
			// is strict.
			if(startTime != null && endTime != null){
				if(startTime.after(endTime)){
					showShortToast("开始时间不能晚于结束时间");
					return;
				}
			}
			
			promoObj.put("name", etName.getText().toString());
			promoObj.put("discount", discount);
			// Reduction and limit are sent as the raw field text, not as the parsed numbers used
			// for item pricing.
			promoObj.put("reduce", etReduce.getText().toString());
			promoObj.put("maxBuyNumber", etMaxBuyNumber.getText().toString()); 
			JSONArray itemArr = new JSONArray();
			JSONObject obj;
			// Each row is rebuilt into a smaller object that carries numbers rather than ids: item
			// number, type or model number, limit, promo price and original price.
			for(int i = 0;i < adapter.getCount();i++){
				JSONObject item = (JSONObject) adapter.getItem(i);
				String category = item.getString("category");
				obj = new JSONObject();
				obj.put("category", category);
				obj.put("dataNumber", item.get("number"));
				obj.put("maxBuyNumber", item.get("maxBuyNumber"));
				if("service".equals(category)){
					obj.put("dataTypeNumber", item.get("serviceTypeNumber"));
				}else {
					obj.put("dataTypeNumber", item.get("commodityModelNumber"));
				}
				Double promoPrice = item.getDouble("promoPrice");
				Double originalPrice = item.getDouble("price");
				// Exact Double equality: with discount 100 and reduce 0 an item's promo price
				// equals its price, so submit stops at that row with a toast and sends nothing.
				if(promoPrice.equals(originalPrice)){
					showShortToast("服务或商品的促销价不能等于原价");
					return;
				}
				
				obj.put("price", promoPrice);				
				obj.put("originalPrice", originalPrice);
				itemArr.add(obj);
			}

			// The callback re-enables the button and hides the loading dialog whatever the
			// outcome; only status 200 returns the response data under "promo" and closes the
			// screen.
			HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks){

				@Override
				protected void onPostExecute(HttpResult result) {
					super.onPostExecute(result);
					btnOk.setEnabled(true);
					hideLoadingDialog();
					if(result.getStatusCode() == 200){
						showShortToast("增加促销活动成功");
						Intent intent = new Intent();
						intent.putExtra("promo", result.getData());
						setResult(RESULT_OK,intent);
						defaultFinish();
					}else {
						showShortToast("增加促销活动失败");
					}
				}
			};
			String url = "http://shop.example:8616/crmPromo/addPromo.action";
			Map<String,String> requestParams = new HashMap<String,String>();
			requestParams.put("jsonPromo", promoObj.toJSONString());
			requestParams.put("jsonPromoItems", itemArr.toJSONString());
			// Disabling the button before starting the task keeps a second tap from sending
			// another request until the callback runs.
			this.btnOk.setEnabled(false);
			showLoadingDialog("正在保存促销...",false);
			task.start(new HttpAsyncTask.HttpRequestParam(url,requestParams));			
		}
	}
	
	// Binds each item's JSON object to a row; tapping the promo price edits it in place, and the
	// two arrow buttons change the row's purchase limit.
	private class PromoItemAdapter extends MapAdapter{

		public PromoItemAdapter(Context context, AdapterView<ListAdapter> adapterView) {
			super(context, adapterView);
		}

		private final class ViewHolder {
			public ImageView ivImage;
			public ImageView ivCategory;
			public TextView tvName;
			public TextView tvDescription;
			public TextView tvType;
			public TextView tvOriginalPrice;
			public TextView tvPromoPrice;
			public TextView tvMaxBuyNumber;	
			public ImageButton ibLeft; 
			public ImageButton ibRight;
		}
		
		/**
		 * The holder is cached in the view's tag, so the findViewById lookups run once per
		 * inflated row and recycled rows reuse them.
		 */
		private ViewHolder getViewHolder(View convertView){
			ViewHolder holder = (ViewHolder) convertView.getTag();
			if(holder == null){
				holder = new ViewHolder();
				holder.ivImage = (ImageView) convertView.findViewById(R.id.image);
				holder.ivCategory = (ImageView) convertView.findViewById(R.id.category);
				holder.tvName = (TextView) convertView.findViewById(R.id.name);
				holder.tvDescription = (TextView) convertView.findViewById(R.id.description);
				holder.tvType = (TextView) convertView.findViewById(R.id.type);
				holder.tvOriginalPrice = (TextView) convertView.findViewById(R.id.original_price);
				holder.tvPromoPrice = (TextView) convertView.findViewById(R.id.promo_price);
				holder.tvMaxBuyNumber = (TextView) convertView.findViewById(R.id.max_buy_number);
				holder.ibLeft = (ImageButton) convertView.findViewById(R.id.left);
				holder.ibRight = (ImageButton) convertView.findViewById(R.id.right);
				convertView.setTag(holder);
			}
			
			return holder;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final JSONObject item = (JSONObject) this.getItem(position);
			if(convertView == null){
				convertView = inflater.inflate(R.layout.item_promo_item, null);
			}			
			ViewHolder holder = getViewHolder(convertView);
			String number = item.getString("number");
			String category = item.getString("category");
			String url = null;
			// Looked up on every bind and forced visible, so a recycled row always shows its price
			// block.
			LinearLayout llPrice =(LinearLayout) convertView.findViewById(R.id.ll_price);
			llPrice.setVisibility(View.VISIBLE);
			if("service".equals(category)){ //服务
				holder.ivCategory.setImageResource(R.drawable.item_service);
				holder.tvName.setText(item.getString("serviceName"));
				// The original price is shown from the category's own price key, the same value
				// onActivityResult copied into "price".
				holder.tvOriginalPrice.setText(CherryUtils.formatAmount(item.getDouble("servicePrice")));
				holder.tvDescription.setText(item.getString("description"));
				holder.tvType.setText(item.getString("serviceType"));
				url = UrlUtils.createGetImageUrl(null,"service",number,"main");
			}else if("commodity".equals(category)){ //商品
				holder.ivCategory.setImageResource(R.drawable.item_commodity);
				holder.tvName.setText(item.getString("commodityName"));
				holder.tvOriginalPrice.setText(CherryUtils.formatAmount(item.getDouble("commodityPrice")));
				holder.tvDescription.setText(item.getString("description"));
				holder.tvType.setText(item.getString("commodityModel"));
				url = UrlUtils.createGetImageUrl(null,"commodity",number,"main");
			}
			Integer maxBuyNumber = item.getInteger("maxBuyNumber");
			if(maxBuyNumber == null){
				maxBuyNumber = 0;
			}
			// A limit of 0, or a missing one, is shown as the unlimited label rather than a
			// number.
			if(maxBuyNumber == 0){
				holder.tvMaxBuyNumber.setText("不限购");
			}else {
				holder.tvMaxBuyNumber.setText(maxBuyNumber + "");
			}
			holder.tvPromoPrice.setText(CherryUtils.formatAmount(item.getDouble("promoPrice")));
			// Listeners are recreated on each bind so they capture this row's item, not the item a
			// recycled view last showed.
			holder.tvPromoPrice.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					//更改促销价
					final double discountPrice = item.getDoubleValue("promoPrice");
					String price = CherryUtils.formatAmount(discountPrice);
					InputTextDialog itd = new InputTextDialog(AddPromo.this,price,"更改项目促销价",InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL) {
						
						@Override
						protected boolean onInputOk(String inputMsg, View v) {
							// Returning false on blank or unparsable input keeps the dialog open;
							// a valid value is written into the item and the list redrawn, and
							// equality with the original price is only checked at submit.
							if (TextUtils.isEmpty(inputMsg)) {
								showShortToast("请输入价格");
								return false;
							}
							Double promoPrice = DataConvert.toDouble(inputMsg);
							if (promoPrice == null) {
								showShortToast("请输入价格");
								return false;
							}
							item.put("promoPrice", promoPrice);
							int count = item.getIntValue("count");
							adapter.notifyDataSetChanged();
							return true;
						}
					};
					itd.show();
				}
				
			});
			
			View.OnClickListener clickListener = new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					int id = v.getId();
					// The arrows keep the limit within 0 to 100; a missing value starts at 1, so
					// the first tap gives 0 or 2.
					int max = 100;
					Integer count = item.getInteger("maxBuyNumber");
					if(count == null){
						count = 1;
					}
					if(id == R.id.left){
						if(count > 0){
							count = count - 1;
						}
					}else {
						if(count < max){
							count = count + 1;
						}
					}
					
					item.put("maxBuyNumber",count);
					adapter.notifyDataSetChanged();
				}
				
			};
			holder.ibLeft.setOnClickListener(clickListener);
			holder.ibRight.setOnClickListener(clickListener);
			// url stays null when the category is neither service nor commodity.
			CherryUtils.loadHttpImage(url,holder.ivImage,64*64*4,true,mAsyncTasks,R.drawable.default_image_small,null);
			return convertView;
		}
		
	}
	

}
