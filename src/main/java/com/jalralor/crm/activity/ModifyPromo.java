/*
 * Edits an existing promotion: it takes the promotion id from the launching intent, downloads the
 * promotion and its items, fills the form, and lets the user change times, discount, reduction and
 * purchase limit. Items can be added from the service/commodity picker, removed by swiping, and
 * given per-item promo prices and limits. promoObj holds the promotion fields, discount holds the
 * integer rate, and the adapter holds the item list; submit reads all three into two JSON strings
 * for the modify request. The id check runs before the views are bound, and the details load only
 * after the views and validator exist.
 */
package com.jalralor.crm.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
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
import com.jalralor.adapters.MapAdapter;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.asyncTask.HttpAsyncTask.HttpRequestParam;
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
import com.jalralor.view.SlideDragListView.RemoveDirection;
import com.jalralor.view.SlideDragListView.RemoveListener;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@SuppressLint({"InflateParams","DefaultLocale"})
public class ModifyPromo extends BaseActivity implements OnClickListener {
	
	// Request code passed to startActivityForResult; onActivityResult handles only results
	// carrying it.
	private static final int RC_ADD_ITEM = 1;//选择项目activity的请求码
	
	private Long promoId;//促销活动id
	
	private EditText etName;//活动名称
	private EditText etReduce;//立减
	private EditText etMaxBuyNumber;//每个用户限购
	
	private TextView tvStartTime;//开始时间
	private TextView tvEndTime;//结束时间
	private TextView tvDiscount;//折扣
	
	private Button btnAddItem;//添加项目按钮
	
	private SlideDragListView lvItems;
	private PromoItemAdapter adapter;
	
	// Replaced wholesale by the "promo" object from the detail response; afterwards it holds the
	// chosen start and end Dates, and submit writes the form fields into it before serializing it.
	private JSONObject promoObj = new JSONObject();//促销活动信息
	// Whole-number rate where 100 means full price, e.g. 85 means 85% of the original price; null
	// from the server falls back to 100.
	private Integer discount = 100;//保存折扣信息,折扣用整数表示
	
	private TextValidator validator;
	
	// Assigned only when the OK action is tapped, so submit (called right after) can disable it
	// and its response callback can re-enable it.
	private MenuItem btnOk;
	
	// Finishes at once if the extras are missing or promoId cannot be converted to a Long, so no
	// view is bound and no request is made without an id.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_promo);
		
		//从上一页获得活动id
		Bundle bundle = getIntent().getExtras();
		if(bundle==null){
			defaultFinish();
			return;
		}
		
		promoId = DataConvert.toLong(bundle.get("promoId"));
		if(promoId==null){
			defaultFinish();
			return;
		}
		
		initViews();
		initEvents();
		
		// The name field is the only validated input; submit returns without doing anything while
		// it is empty.
		validator = new TextValidator(this)
		.add(new ValidationModel(etName,new RegexValidation(null, "请输入促销名称", "", true)))
		.execute();
		
		// Runs last because its callback writes into the views and the adapter created above.
		loadPromoDetail();//加载促销信息
		
	}
	
	@Override
	protected void initViews(){
		etName = (EditText)findViewById(R.id.name);
		tvStartTime = (TextView)findViewById(R.id.start_time);
		tvEndTime = (TextView)findViewById(R.id.end_time);
		tvDiscount = (TextView)findViewById(R.id.discount);
		etReduce = (EditText)findViewById(R.id.reduce);
		etMaxBuyNumber = (EditText)findViewById(R.id.max_buy_number);
		
		btnAddItem = (Button)findViewById(R.id.add_item);
		
		lvItems = (SlideDragListView) findViewById(R.id.listView1);
		// The adapter is bound to the swipe list and is the single store of promotion items used
		// by duplicate checks and submit.
		adapter = new PromoItemAdapter(this, lvItems);
	}
	
	@Override
	protected void initEvents(){
		tvStartTime.setOnClickListener(this);
		tvEndTime.setOnClickListener(this);
		btnAddItem.setOnClickListener(this);
		
		tvDiscount.setOnClickListener(new OnClickListener() {//选择折扣
			@Override
			public void onClick(View v) {
				// The dialog opens on the current rate; on confirm the field and label change only
				// when the value differs, and returning true closes the dialog.
				InputDiscountDialog idd = new InputDiscountDialog(ModifyPromo.this, discount) {
					@Override
					public boolean onInputOk(Integer discount) {
						
						if(discount!=ModifyPromo.this.discount){//如果值改变
							ModifyPromo.this.discount = discount;
							tvDiscount.setText(CherryUtils.formatDiscount(ModifyPromo.this.discount));//update ui
						}
						
						return true;
					}
				};
				idd.show();
			}
		});
		
		//侧滑删除
		lvItems.setRemoveListener(new RemoveListener() {
			@Override
			public void removeItem(RemoveDirection direction, int position) {
				// Swipe in either direction removes the row at that position from the adapter.
				adapter.removeItem(position);//移除该项
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		if(v==tvStartTime){
			selectTime(v);//选择开始时间
		}else if(v==tvEndTime){
			selectTime(v);//选择结束时间
		}else if(v==btnAddItem){//点击添加项目
			Intent intent = new Intent();
			// Mode 2 asks the picker for services or commodities; the chosen item returns as a
			// JSON string under the "data" extra.
			intent.putExtra("mode", 2);//服务或商品多选模式
			intent.setClass(this, ServiceCommodityManage.class);//跳到项目选择activity
			startActivityForResult(intent, RC_ADD_ITEM);//请求码
		}
	}
	/**
	 * 加载促销活动详情
	 */
	private void loadPromoDetail(){
		// Expects a JSON body with a "promo" object and an "items" array; on status 200 the form
		// is filled first, then the items are appended to the list. Any other status only shows a
		// toast, leaving the form empty.
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpResult result) {
				super.onPostExecute(result);
				
				hideLoadingDialog();
				
				if(result.getStatusCode()==200){
					JSONObject obj = JSONObject.parseObject(result.getData());
					
					// Replaces the whole object, so times picked before the response arrives are
					// discarded.
					promoObj = obj.getJSONObject("promo");
					
					JSONArray itemArr = obj.getJSONArray("items");
					
					showPromoInfo();//显示促销信息
					
					adapter.addJsonArray(itemArr);//追加促销项目
					
				}else{
					showShortToast("加载数据失败,请稍后再试");
				}
			}
		};
		
		String url = "http://api.example:8616/crmPromo/getPromoDetail.action";
		Map<String, String> requestParams = new HashMap<String,String>();
		requestParams.put("promoId", DataConvert.toString(promoId));
		showLoadingDialog("数据加载中...");
		// The loading dialog opened above is hidden in onPostExecute on both the success and the
		// failure path.
		task.start(new HttpRequestParam[]{new HttpRequestParam(url,requestParams)});
	}
	
	/**
	 * 显示促销信息
	 */
	private void showPromoInfo(){
		// Each field is shown only here; later edits live in the views until submit copies them
		// back into promoObj.
		etName.setText(promoObj.getString("name"));//显示促销活动名称
		
		tvStartTime.setText(UtilsDate.getString(promoObj.getDate("startTime"), "yyyy-MM-dd HH:mm"));//显示开始时间
		tvEndTime.setText(UtilsDate.getString(promoObj.getDate("endTime"), "yyyy-MM-dd HH:mm"));//显示结束时间
		
		// Converts the stored integer to the field so the discount dialog and new items use the
		// loaded rate.
		discount = promoObj.getInteger("discount");//获得折扣
		if(discount==null)discount = 100;//如果没有设置折扣
		tvDiscount.setText(CherryUtils.formatDiscount(discount));
		
		Double reduce = promoObj.getDouble("reduce");
		if(reduce!=null)//每减 如果不为空
			etReduce.setText(CherryUtils.formatAmount(reduce));
		
		// maxBuyNumber is shown as returned; a missing value leaves the field empty, which
		// onActivityResult treats as 0.
		etMaxBuyNumber.setText(promoObj.getString("maxBuyNumber"));
		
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
				btnOk = item;
				// The button reference is saved first because submit disables it while the request
				// runs.
				submit();//提交促销活动
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * 选择时间
	 * @param v
	 */
	private void selectTime(final View v){
		// The same dialog code serves both time fields; v decides which promoObj key is read as
		// the initial time and which key and label the result updates.
		String title;
		Date time;
		if(v==tvStartTime){
			title = "选择促销活动开始时间";
			time = promoObj.getDate("startTime");
		}else{
			title = "选择促销活动结束时间";
			time = promoObj.getDate("endTime");
		}
		SelectDateTimeDialog dialog = new SelectDateTimeDialog(this, title, time) {
			@Override
			public void onSelect(Date _time) {
				if(v==tvStartTime){//如果选择开始时间
					promoObj.put("startTime", _time);//保存时间
					tvStartTime.setText(UtilsDate.getString(_time, "yyyy-MM-dd HH:mm"));//显示时间
				}else{//如果选择结束时间
					promoObj.put("endTime", _time);//保存时间
					tvEndTime.setText(UtilsDate.getString(_time, "yyyy-MM-dd HH:mm"));//显示时间
				}
			}
			
			@Override
			public void onClear() {
				// Clearing removes the key rather than storing null, so submit skips its
				// start-before-end check when either time is absent.
				if(v==tvStartTime){//清空开始时间
					promoObj.remove("startTime");
					tvStartTime.setText("");
				}else{//清空结束时间
					promoObj.remove("endTime");
					tvEndTime.setText("");
				}
			}
		};
		dialog.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled picks are ignored, and only results for RC_ADD_ITEM are handled.
		if(resultCode==Activity.RESULT_OK){
			/**选择项目后返回*/
			if(requestCode==RC_ADD_ITEM){
				//获得在创建促销时设置的折扣率
				Double discount = DataConvert.toDouble(this.discount);
				// this.discount is converted to a Double so discount/100 below is a fractional
				// rate instead of integer division.
				if(discount==null)discount = 100.0;
				//获得在创建促销时设置的立减
				Double reduce = DataConvert.toDouble(etReduce.getText().toString());
				// An empty or unparsable reduction field counts as no reduction.
				if(reduce == null)reduce = 0.0;
				//获得限购数
				Integer maxBuyNumber = DataConvert.toInteger(etMaxBuyNumber.getText().toString());
				//如果限购数为空,设为0
				if(maxBuyNumber==null)
					maxBuyNumber = 0;
				
				//添加项目
				String str = data.getExtras().getString("data");
				JSONObject item = JSON.parseObject(str);
				//计算原价和折后价格
				Double price = 0.0;
				// The picked item carries either serviceName or commodityName; the category set
				// here is what findSameItem, getView and submit branch on.
				if(item.containsKey("serviceName")){//如果是服务
					item.put("category", "service");//保存category字段
					price = item.getDouble("servicePrice");//获得服务的原价
				}else if(item.containsKey("commodityName")){//如果是商品
					item.put("category", "commodity");//保存category字段
					price = item.getDouble("commodityPrice");//获得商品的原价
				}
				//判断是否存在相同项目
				JSONObject obj = findSameItem(item);
				//如果不存在相同项目
				if(obj==null){
					item.put("price", price);
					item.put("maxBuyNumber", maxBuyNumber);
					// Example: price 200, discount 85, reduce 10 gives 200 × 0.85 − 10 = 160.
					Double promoPrice = price*(discount/100)-reduce;//优惠价
					item.put("promoPrice", promoPrice);
					// A duplicate pick is dropped without a message, keeping the existing row and
					// its edited prices.
					adapter.addItem(item);//添加
				}
			}
		}
	}
	
	/**
	 * 判断项目是否重复
	 * @param item
	 * @return 返回重复的项目
	 */
	private JSONObject findSameItem(JSONObject item){
		// Two items match only when the id and the type key's value are both equal; for services
		// the key is serviceTypeId, for commodities commodityModelId.
		Long id = item.getLong("id");
		String category = item.getString("category");
		String typeIdKey = null;
		if("service".equals(category)){//如果是服务
			typeIdKey = "serviceTypeId";//保存typeid
		}else if("commodity".equals(category)){//如果是商品
			typeIdKey = "commodityModelId";//保存typeid
		}
		Long typeId = item.getLong(typeIdKey);
		for(int i=0;i<adapter.getCount();i++){
			JSONObject item1 = (JSONObject) adapter.getItem(i);
			Long _id = item1.getLong("id");
			if(_id.equals(id)){//id相同
				//如果存在typeid
				if(item1.containsKey(typeIdKey)){
					Long _typeId = item1.getLong(typeIdKey);
					if(typeId.equals(_typeId)){//相等typeid相同
						return item1;//返回重复的项目
					}
				}
			}
		}
		return null;
	}
	
	/**提交促销*/
	private void submit(){
		// Stops before building anything when the name is empty or the start time is after the end
		// time; equal times are accepted.
		if(validator.validate()){
			
			Date startTime = promoObj.getDate("startTime");
			Date endTime = promoObj.getDate("endTime");
			
			if(startTime!=null&&endTime!=null){
				//判断开始时间不能晚于结束时间
				if(startTime.after(endTime)){
					showShortToast("开始时间不能晚于结束时间");
					return;
				}
			}
			
			promoObj.put("name", etName.getText().toString());//设置促销名称
			promoObj.put("discount", discount);//设置折扣
			// reduce and maxBuyNumber are sent as the raw field text, so an empty field is sent as
			// an empty string.
			promoObj.put("reduce", etReduce.getText().toString());//设置每减
			promoObj.put("maxBuyNumber", etMaxBuyNumber.getText().toString());//设置最大限购数
			
			JSONArray itemArr = new JSONArray();//保存所有项目
			
			// Each item is reduced to category, number, type number, limit and both prices; the
			// first item whose promo price equals its original price aborts the whole submit with
			// a toast and no request.
			for(int i=0;i<adapter.getCount();i++){
				JSONObject item = (JSONObject) adapter.getItem(i);
				String category = item.getString("category");
				//创建一个项目对象，保存category,编号,限购数和价格
				JSONObject obj = new JSONObject();
				obj.put("category", category);
				obj.put("dataNumber", item.get("number"));//编号
				obj.put("maxBuyNumber", item.get("maxBuyNumber"));//最大购买数
				//保存typeNumber
				if("service".equals(category)){//服务
					// Every category other than "service" takes the commodity model number.
					obj.put("dataTypeNumber", item.get("serviceTypeNumber"));//typeNumber
				}else{//商品
					obj.put("dataTypeNumber", item.get("commodityModelNumber"));//typeNumber
				}
				//获得优惠价和原价
				Double promoPrice = item.getDouble("promoPrice");
				Double originalPrice = item.getDouble("price");
				if(promoPrice.equals(originalPrice)){//优惠价和原价不能相等
					showShortToast("服务或商品的促销价不能等于原价");
					return;
				}
				obj.put("price", promoPrice);//优惠价
				obj.put("originalPrice", originalPrice);//原价
				itemArr.add(obj);
			}
			
			HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
				@Override
				protected void onPostExecute(HttpResult result) {
					super.onPostExecute(result);
					
					// Re-enabled on any response status, so a failed save can be retried.
					btnOk.setEnabled(true);
					
					hideLoadingDialog();
					
					if(result.getStatusCode()==200){
						showShortToast("修改促销活动成功");
						Intent intent = new Intent();
						// The raw response body is handed back to the caller as the "promo" extra
						// before the activity closes.
						intent.putExtra("promo", result.getData());
						setResult(Activity.RESULT_OK, intent);
						defaultFinish();
					}else{
						showShortToast("修改促销活动失败");
					}
					
				}
			};
			
			String url = "http://api.example:8616/crmPromo/modifyPromo.action";
			Map<String, String> requestParams = new HashMap<String,String>();
			// Both payloads go as form fields holding JSON strings: the full promotion and the
			// reduced item array.
			requestParams.put("jsonPromo", promoObj.toJSONString());
			requestParams.put("jsonPromoItems", itemArr.toJSONString());
			
			btnOk.setEnabled(false);//设置不可点击
			showLoadingDialog("正在保存促销...", false);
			task.start(new HttpRequestParam[]{new HttpRequestParam(url, requestParams)});
		}
	}
	
	/**item的listview内置适配器*/
	private class PromoItemAdapter extends MapAdapter{
		
		public PromoItemAdapter(Context context, AdapterView<ListAdapter> adapterView) {
			super(context, adapterView);
		}
		
		/**
		 * Looks up the row's child views once and caches them in the view's tag, so recycled rows
		 * reuse the cached holder.
		 */
		private ViewHolder getViewHolder(View convertView){
			ViewHolder holder = (ViewHolder) convertView.getTag();
			if(holder==null){
				holder = new ViewHolder();
				holder.ivImage = (ImageView)convertView.findViewById(R.id.image);//图像
				holder.ivCategory = (ImageView)convertView.findViewById(R.id.category);//分类图标
				holder.tvName = (TextView)convertView.findViewById(R.id.name);//名称
				holder.tvDescription = (TextView)convertView.findViewById(R.id.description);//描述
				holder.tvType = (TextView)convertView.findViewById(R.id.type);//类型
				holder.tvOriginalPrice = (TextView) convertView.findViewById(R.id.original_price);
				holder.tvPromoPrice = (TextView)convertView.findViewById(R.id.promo_price);
				holder.tvMaxBuyNumber = (TextView)convertView.findViewById(R.id.max_buy_number);
				holder.ibLeft =(ImageButton)convertView.findViewById(R.id.left);
				holder.ibRight = (ImageButton)convertView.findViewById(R.id.right);
				
				convertView.setTag(holder);
			}
			return holder;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// data and inflater come from MapAdapter; each row reads its JSONObject by position.
			final JSONObject item = (JSONObject) data.get(position);
			
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_promo_item, null);//布局
			}
			
			final ViewHolder holder = getViewHolder(convertView);//获得holder
			
			String number = item.getString("number");//id编号
			
			String category = item.getString("category");//分类
			
			String url = null;
			
			((LinearLayout) convertView.findViewById(R.id.ll_price)).setVisibility(View.VISIBLE);
			
			// Name, original price, type label and image path depend on category; original price
			// is read from servicePrice or commodityPrice, not from the price key set when the
			// item was added.
			if ("service".equals(category)) {//如果是服务
				
				holder.ivCategory.setImageResource(R.drawable.item_service);//显示服务图标
				
				holder.tvName.setText(item.getString("serviceName"));//服务名称
				holder.tvOriginalPrice.setText(CherryUtils.formatAmount(item.getDouble("servicePrice")));//原价
				holder.tvDescription.setText(item.getString("description"));//描述
				
				holder.tvType.setText(item.getString("serviceType"));//类型
				
				url = UrlUtils.createGetImageUrl(null, "service", number, "main");
				
			} else if ("commodity".equals(category)) {//如果是商品
				
				holder.ivCategory.setImageResource(R.drawable.item_commodity);//显示商品图标
				
				holder.tvName.setText(item.getString("commodityName"));//商品名称
				holder.tvOriginalPrice.setText(CherryUtils.formatAmount(item.getDouble("commodityPrice")));//原价
				holder.tvDescription.setText(item.getString("description"));//描述
				
				holder.tvType.setText(item.getString("commodityModel"));//类型
				
				url = UrlUtils.createGetImageUrl(null, "commodity", number, "main");
				
			}
			
			
			//获得最大购买数
			Integer maxBuyNumber = item.getInteger("maxBuyNumber");
			if(maxBuyNumber==null)
				maxBuyNumber = 0;
			// A limit of 0 or no limit at all is displayed as unlimited.
			if(maxBuyNumber==0){//如果最大购买数为0,则显示不限购
				holder.tvMaxBuyNumber.setText("不限购");
			}else{
				holder.tvMaxBuyNumber.setText(""+maxBuyNumber);
			}
			
			holder.tvPromoPrice.setText(CherryUtils.formatAmount(item.getDouble("promoPrice")));//设置优惠价
			// Listeners are recreated on each bind and capture this row's item, so a recycled view
			// always edits the item it currently shows.
			holder.tvPromoPrice.setOnClickListener(new OnClickListener() {//点击输入项目价格
				@Override
				public void onClick(final View v) {
					//获得提示的价格
					double discountPrice = item.getDoubleValue("promoPrice");
					
					String s = String.format(CherryUtils.formatAmount(discountPrice));
					
					InputTextDialog itd = new InputTextDialog(ModifyPromo.this,s,"更改项目促销价",
							InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL) {
						@Override
						protected boolean onInputOk(String content, View v) {
							// Returning false keeps the dialog open when the input is empty or
							// cannot be parsed as a number.
							if(TextUtils.isEmpty(content)){
								showShortToast("请输入价格");
								return false;
							}
							Double promoPrice = DataConvert.toDouble(content);
							if(promoPrice==null){//无法解析的价格
								showShortToast("请输入价格");
								return false;
							}
							// Only the in-memory item changes; the new price is sent on the next
							// submit.
							item.put("promoPrice", promoPrice);//设置优惠后的价格
							item.getIntValue("count");//购买的数量
							adapter.notifyDataSetChanged();
							return true;
						}
					};
					itd.show();
				}
			});
			
			//-+点击事件
			OnClickListener clickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The limit stays between 0 and 100: minus stops at 0, plus stops at 100. A
					// missing limit starts at 1, so one tap on plus gives 2.
					Integer max = 100;
					Integer count = 1;
					
					count = item.getInteger("maxBuyNumber");
					if(count==null)
						count = 1;
					
					int id = v.getId();
					if(id==R.id.left){//减
						if(count > 0)
							count--;
					}else if(id==R.id.right){//加
						if (count < max)//未达上限
							count++;
					}
					// Stored as an Integer and the list is refreshed, so the row label and the
					// submitted maxBuyNumber both reflect the new value.
					item.put("maxBuyNumber", count);//设置最大购买数
					
					notifyDataSetChanged();//更新数据
				}
			};
			
			holder.ibLeft.setOnClickListener(clickListener);
			holder.ibRight.setOnClickListener(clickListener);
			
			// Loads the category's main image for this number into the row, with a small default
			// image as placeholder.
			CherryUtils.loadHttpImage(url, holder.ivImage, 16384, true, 
					mAsyncTasks, R.drawable.default_image_small, null);
			
			return convertView;
		}
		/**内置 holder类*/
		private final class ViewHolder{
			public ImageView ivImage;//图像
			public ImageView ivCategory;//分类标识
			public TextView tvName;
			public TextView tvDescription;
			public TextView tvType;
			public TextView tvOriginalPrice;//商户设置的原价
			public TextView tvPromoPrice;//优惠价格	
			/**
			 * Filled from the item's maxBuyNumber, where 0 is displayed as unlimited.
			 */
			public TextView tvMaxBuyNumber;//最大限购数，0无限
			
			/**
			 * Minus and plus buttons that share one listener and tell the action apart by view id.
			 */
			public ImageButton ibLeft;
			public ImageButton ibRight;
		}
	}
	
}
