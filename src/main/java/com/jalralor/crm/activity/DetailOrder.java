/*
 * Shows the full detail of one order. onCreate reads the order id, and initViews binds every view
 * before calling loadOrderDetail, whose parsed response goes to showOrderInfo. That method splits
 * the response into an order, a store, an optional discount-change record and three arrays, then
 * fills the summary fields. For each array it either hides the container or appends one inflated
 * row per element through addOrderItem, addPaymentRecord or addOrderPromo. Service, commodity and
 * package rows open the matching detail screen with the item's dataNumber.
 */
package com.jalralor.crm.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.enums.OrderType;
import com.jalralor.enums.SellRecordType;
import com.jalralor.imageloader.ImageLoader;
import com.jalralor.utils.CherryUtils;
import com.jalralor.utils.DataConvert;
import com.jalralor.utils.UrlUtils;
import com.jalralor.utils.UtilsDate;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DetailOrder extends BaseActivity {

	private ImageView storeLogoImage;
	
	private TextView tvOrderType;		//订单类型
	private TextView numberTextView;
	private TextView storeNameTextView;
	private TextView tvDiscountAmount;	//	折前金额
	private TextView tvRealAmount;		//折后金额
	private TextView tvCardAmount;		//	余额支付金额
	private TextView createTimeTextView;
	private TextView tvOldDiscount;		//	原折扣
	private TextView tvNewDiscount;		//	新折扣
	private LinearLayout llDetailList;	// 详细订单List
	private LinearLayout llPaymentModes;	// 支付方式
	private LinearLayout llOrderPromo;		// 订单活动

	/**
	 * The "id" extra is passed through DataConvert.toString, so it does not need to be stored as a
	 * String.
	 */
	private String orderId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_detail);
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		orderId = DataConvert.toString(bundle.get("id"));
		
		initViews();
	}
	
	protected void initViews() {
		storeLogoImage = (ImageView)findViewById(R.id.remember_detail_storeLogoImage);
		storeNameTextView = (TextView)findViewById(R.id.remember_detail_storeName);
		numberTextView = (TextView)findViewById(R.id.remember_detail_number);
		createTimeTextView = (TextView)findViewById(R.id.remember_detail_createTime);
		tvOrderType = (TextView) findViewById(R.id.order_type);		//	订单类型
		tvDiscountAmount = (TextView) findViewById(R.id.order_discount_amount);
		tvRealAmount = (TextView) findViewById(R.id.order_real_amount);
		tvCardAmount = (TextView) findViewById(R.id.tv_card_amount);
		tvOldDiscount = (TextView) findViewById(R.id.old_discount);
		tvNewDiscount = (TextView) findViewById(R.id.new_discount);
		llDetailList = (LinearLayout)findViewById(R.id.remember_detail_orderList);
		llPaymentModes = (LinearLayout) findViewById(R.id.remember_detail_paymentMode);
		llOrderPromo = (LinearLayout) findViewById(R.id.ll_order_promo);
		
		// The request starts only after all fields are bound, because showOrderInfo writes to
		// every one of them.
		loadOrderDetail();
	}

	protected void initEvents() {
		
	}

	/**
	 * 加载订单详细信息
	 */
	private void loadOrderDetail(){
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpResult result) {
				super.onPostExecute(result);
				
				// The dialog is hidden whatever the status. A non-200 response leaves the screen
				// unfilled and shows no message.
				hideLoadingDialog();
				if (result.getStatusCode() == 200) {
					// 数据显示
					logWarn(result.getData());
					String resultStr = result.getData();
		            JSONObject resultJson = JSONObject.parseObject(resultStr);
		            showOrderInfo(resultJson);
				}
			}
		};
		String url = "http://shop-server.example:8616/crmOrder/getOrderDetail.action";
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("orderId", ""+orderId);
		
		showLoadingDialog("数据加载中...");
		task.start(new HttpAsyncTask.HttpRequestParam(url, requestParams));
	}
	
	/**
	 * 显示订单信息
	 * @param obj
	 */
	private void showOrderInfo(JSONObject obj) {
		// The response must contain both an "order" and a "store" object. The store id is used
		// only to load the logo.
		JSONObject orderObj = obj.getJSONObject("order");
		JSONObject storeObj = obj.getJSONObject("store");
		Long storeId = storeObj.getLong("id");
		
		loadStoreLogo(storeId);
		
		String number = orderObj.getString("number");	// 订单编号
		String storeName = storeObj.getString("storeName");	// 商铺名称
		Double totalAmount = orderObj.getDouble("totalAmount");	// 折扣前
		Double realAmount = orderObj.getDouble("realAmount");	// 折扣后
		Date createTime = orderObj.getDate("createTime");
		String orderType = orderObj.getString("orderType");
		Double cardAmount = orderObj.getDouble("cardAmount");
		String orderPaymentMode = orderObj.getString("paymentMode");
		
		OrderType ot = OrderType.valueOf(orderType);
		if (ot != null) {
			// The server's orderType string is mapped to the OrderType constant of that name, and
			// the constant's getName text is shown.
			tvOrderType.setText(ot.getName());
		}
		storeNameTextView.setText(storeName);
		numberTextView.setText(number);
		tvDiscountAmount.setText(CherryUtils.formatAmount(totalAmount));
		tvRealAmount.setText(CherryUtils.formatAmount(realAmount));
		createTimeTextView.setText(UtilsDate.getString(createTime, "yyyy-MM-dd HH:mm:ss"));
		// The card-amount row is revealed only when the payment mode equals the Chinese word for
		// "balance" (case-insensitive) and cardAmount is above zero. A cardAmount of 0 or null
		// leaves the row as the layout sets it.
		if ("余额".equalsIgnoreCase(orderPaymentMode) && (cardAmount != null && cardAmount > 0)) {
			((View) tvCardAmount.getParent()).setVisibility(View.VISIBLE);
			tvCardAmount.setText(CherryUtils.formatAmount(cardAmount));
		}
		// 折扣变化
		JSONObject discountChangeRecord = obj.getJSONObject("discountChangeRecord");
		// The discount-change record is optional. Stored percentages are printed with a suffix, so
		// oldDiscount 90 and newDiscount 85 show "90%" and "85%", and the container holding the
		// old value becomes visible.
		if (discountChangeRecord != null) {
			Integer oldDiscount = discountChangeRecord.getInteger("oldDiscount");
			Integer newDiscount = discountChangeRecord.getInteger("newDiscount");
			tvOldDiscount.setText(oldDiscount + "%");
			tvNewDiscount.setText(newDiscount + "%");
			((View) tvOldDiscount.getParent()).setVisibility(View.VISIBLE);
		}
		JSONArray orderItems = obj.getJSONArray("orderItems");
		JSONArray paymentRecords = obj.getJSONArray("paymentRecords");
		JSONArray orderPromos = obj.getJSONArray("orderPromos");
		//添加显示订单明细
		if (orderItems == null || orderItems.isEmpty()) {
			llDetailList.setVisibility(View.GONE);
		} else {
			for(int i = 0; i < orderItems.size(); i++){
				JSONObject jsonObj = orderItems.getJSONObject(i);	
				addOrderItem(jsonObj);
			}			
		}
		
		//添加显示 支付明细
		if (paymentRecords == null || paymentRecords.isEmpty()) {
			llPaymentModes.setVisibility(View.GONE);
		} else {
			for(int i = 0; i < paymentRecords.size(); i++){
				JSONObject jsonObj = paymentRecords.getJSONObject(i);	
				addPaymentRecord(jsonObj);
			}
		}
		
		//添加显示 订单活动
		if (orderPromos == null || orderPromos.isEmpty()) {
			llOrderPromo.setVisibility(View.GONE);
		} else {
			for(int i = 0; i < orderPromos.size(); i++){
				JSONObject jsonObj = orderPromos.getJSONObject(i);	
				addOrderPromo(jsonObj);
			}
		}
	}
	
	private void loadStoreLogo(Long storeId) {
		// 门店logo 
		String url = UrlUtils.createGetImageUrl(null, "shop", storeId, "logo");
		CherryUtils.loadHttpImage(url, storeLogoImage, 2500, false, mAsyncTasks, R.drawable.default_image_small, null);
	}
	
	/**
	 * 添加 支付记录
	 * @param obj
	 */
	@SuppressLint("InflateParams")
	private void addPaymentRecord(JSONObject obj) {
		// Each payment row shows the mode text and the formatted amount.
		String paymentMode = obj.getString("paymentMode");
		Double amount = obj.getDouble("amount");
		
		View view = getLayoutInflater().inflate(R.layout.item_payment,null);
		TextView tvPaymentMode = (TextView)view.findViewById(R.id.payment_mode);
		TextView tvAmount = (TextView)view.findViewById(R.id.amount);
		TextView tvBalancePay = (TextView)view.findViewById(R.id.balance_pay);
		TextView tvGiveBalancePay = (TextView) view.findViewById(R.id.give_balance_pay);
		
		tvPaymentMode.setText(paymentMode);
		tvAmount.setText(CherryUtils.formatAmount(amount));
		// Only payments whose mode is exactly the Chinese text for "member card balance" reveal
		// the extra line. That line splits the payment into balancePay and giveBalancePay.
		if ("会员卡余额".equals(paymentMode)) {
			((View) tvBalancePay.getParent()).setVisibility(View.VISIBLE);
			tvBalancePay.setText(CherryUtils.formatAmount(obj.getDouble("balancePay")));
			tvGiveBalancePay.setText(CherryUtils.formatAmount(obj.getDouble("giveBalancePay")));
		}
		
		llPaymentModes.addView(view);
	}
	
	/**
	 * 添加 订单活动
	 * @param obj
	 */
	@SuppressLint("InflateParams")
	private void addOrderPromo(JSONObject obj) {
		String promoName = obj.getString("promoName");
		// The amount comes from the JSON field "reduce" and is shown formatted next to the
		// promotion's name.
		Double reduct = obj.getDouble("reduce");
		
		View view = getLayoutInflater().inflate(R.layout.item_order_promo,null);
		TextView tvPromoName = (TextView)view.findViewById(R.id.promo_name);
		TextView tvReduceAmount = (TextView)view.findViewById(R.id.reduct_amount);
		
		tvPromoName.setText(promoName);
		tvReduceAmount.setText(CherryUtils.formatAmount(reduct));
		
		llOrderPromo.addView(view);
	}
	
	@SuppressLint("InflateParams")
	private void addOrderItem(JSONObject jsonObj) {
		// Reads one order item and builds its row: image, name, count, spec, prices, sale-type
		// badge, promotion line and, for some categories, a click target.
		String sellRecordName = jsonObj.getString("name");
		String category = jsonObj.getString("category");
		Double originalPrice = jsonObj.getDouble("originalPrice");
		Double discountPrice = jsonObj.getDouble("discountPrice");
		String count = jsonObj.getString("count");
		String sellRecordType = jsonObj.getString("type");
		String dataNumber = jsonObj.getString("dataNumber");
		
		View view = getLayoutInflater().inflate(R.layout.item_order_item_detail,null);
		
		ImageView image = (ImageView)view.findViewById(R.id.image);
		setImageView(image,category,dataNumber);
		
		TextView name = (TextView)view.findViewById(R.id.name);
		name.setText(sellRecordName);
		
		TextView countTextView = (TextView)view.findViewById(R.id.num);
		// The count is prefixed with a multiplication sign, so a count of 3 shows "×3".
		countTextView.setText("×" + count);
		
		TextView serviceTypeView = (TextView)view.findViewById(R.id.serverTypeId);
		serviceTypeView.setText(jsonObj.getString("spec"));
		
		TextView tvOriginalPrice = (TextView) view.findViewById(R.id.tv_original_price);
		TextView tvPromoName = (TextView) view.findViewById(R.id.promo_name);
		TextView tvDiscountPrice = (TextView) view.findViewById(R.id.tv_discount_price);
		TextView tvSellRecoreType = (TextView) view.findViewById(R.id.tv_sell_record_type);
		// Recharge items hide the count, spec, original price and type badge. The later setText
		// calls still run on these hidden views.
		if ("recharge".equals(category)) {
			countTextView.setVisibility(View.GONE);
			serviceTypeView.setVisibility(View.GONE);
			tvOriginalPrice.setVisibility(View.GONE);
			tvSellRecoreType.setVisibility(View.GONE);
		}
		tvOriginalPrice.setText(CherryUtils.formatAmount(originalPrice) + "元");
		// USE and GIVE items strike through the original price and hide the discounted price.
		// PRESTORE and every other type (shown as a purchase) leave both prices as they are.
		if (SellRecordType.USE.valueEquals(sellRecordType)) {
			tvSellRecoreType.setText(R.string.sell_record_type_use);
			tvSellRecoreType.setBackgroundResource(R.drawable.sell_record_type_use_bg);
			tvOriginalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			tvDiscountPrice.setVisibility(View.GONE);
		} else if (SellRecordType.GIVE.valueEquals(sellRecordType)) {
			tvSellRecoreType.setText(R.string.sell_record_type_give);
			tvSellRecoreType.setBackgroundResource(R.drawable.sell_record_type_give_bg);
			tvOriginalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			tvDiscountPrice.setVisibility(View.GONE);
		} else if (SellRecordType.PRESTORE.valueEquals(sellRecordType)) {
			tvSellRecoreType.setText(R.string.sell_record_type_prestore);
			tvSellRecoreType.setBackgroundResource(R.drawable.sell_record_type_prestore_bg);
		} else {
			tvSellRecoreType.setText(R.string.sell_record_type_buy);
			tvSellRecoreType.setBackgroundResource(R.drawable.sell_record_type_buy_bg);
		}
		
		// A promoId shows the promotion name and discounted price and strikes through the original
		// price. Without one, a package shows the Chinese "package price" label with its
		// discountPrice, and anything else hides the whole promotion line.
		if (jsonObj.getLong("promoId") != null) {
			tvPromoName.setText(jsonObj.getString("promoName"));
			tvDiscountPrice.setText(CherryUtils.formatAmount(discountPrice) + "元");
			tvOriginalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		} else if ("package".equals(category)) {
			tvPromoName.setText("套餐价");
			tvDiscountPrice.setText(CherryUtils.formatAmount(discountPrice) + "元");
			tvOriginalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		} else {
			((View) tvPromoName.getParent()).setVisibility(View.GONE);
		}
		
		// The category picks the icon, the detail screen and the bundle key: serviceNumber,
		// commodityNumber or packageNumber. Any other category, such as recharge, gets no icon and
		// no click listener.
		final Bundle bundle = new Bundle();
		Class<?> clazz = null;
		
		ImageView ivItemType = (ImageView) view.findViewById(R.id.iv_item_type);
		if("service".equals(category)){
			ivItemType.setImageResource(R.drawable.item_service);
			clazz = DetailService.class;
			bundle.putString("serviceNumber", dataNumber);
		} else if ("commodity".equals(category)) {
			ivItemType.setImageResource(R.drawable.item_commodity);
			clazz = DetailCommodity.class;
			bundle.putString("commodityNumber", dataNumber);
		} else if ("package".equals(category)) {
			ivItemType.setImageResource(R.drawable.item_package);
			clazz = DetailPackage.class;
			bundle.putString("packageNumber", dataNumber);
		} else {
			ivItemType.setVisibility(View.GONE);
		}
		
		if ( clazz != null) {
			// The class is copied to a final local so the anonymous listener can capture it.
			final Class<?> c = clazz;
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(c, bundle);
				}
			});
		}
		
		llDetailList.addView(view);
	}
	
	/**
	 * Non-recharge items load the image over HTTP from a URL built from the category and
	 * dataNumber with "main", and pass null as the task list. Recharge items load the local
	 * recharge icon through ImageLoader, tied to mAsyncTasks.
	 */
	private void setImageView(View v, String type, String value) {
		ImageView iv = (ImageView)v;
		if(!"recharge".equals(type)){
			String url = UrlUtils.createGetImageUrl(null, type, value, "main");
			CherryUtils.loadHttpImage(url, iv, 16384, true, null, R.drawable.default_image_middle , null);	
		} else {
			ImageLoader.fromRes(R.drawable.icon_recharge,iv).setAsyncTaskList(mAsyncTasks).load();
		}
	}
}
