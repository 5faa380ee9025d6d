/*
 * Shows one member card's details from a JSON object passed in the launch extras, then fetches and
 * lists its prestored services. onCreate parses the card and runs initViews, initEvents,
 * bindDataToView and loadPrestore in that order, and every later step reads the shared
 * memberCardObj. The prestore request ends in a callback that builds one row per service into
 * llPrestoreContainer. The two buttons open OrderList filtered to this card, as either the
 * consumption or the recharge history.
 */
package com.jalralor.crm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.enums.OrderType;
import com.jalralor.utils.CherryUtils;
import com.jalralor.utils.UrlUtils;
import com.jalralor.utils.UtilsDate;

import java.util.HashMap;
import java.util.Map;

/**
 * 会员卡详情
 * 
 */
public class MemberCardDetail extends BaseActivity implements View.OnClickListener {
	
	// UI组件======================================
	private ImageView ivMemberCardBg;
	private TextView tvName;
	private TextView tvBalance;
	private TextView tvServiceCount;
	private TextView tvCreateTime;
	private View btnMemberCardOrder;	// 会员卡消费记录
	private View btnRechargeHistory;	// 会员卡充值记录
	private LinearLayout llPrestoreContainer;
	
	// 数据对象=====================================
	private JSONObject memberCardObj;
	/**
	 * Index of the card in the list that launched this screen; it only selects the background
	 * image and defaults to 0 when absent.
	 */
	private int position = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_membercard_detail);
		
		// 获取参数
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Without extras, or with an empty card string, the screen closes before any view is
		// looked up, so no other method runs on a null memberCardObj.
		if (bundle == null) {
			defaultFinish();
		} else {
			String jsonMemberCard = bundle.getString("jsonMemberCard");
			if (TextUtils.isEmpty(jsonMemberCard)) {
				defaultFinish();
			} else {
				memberCardObj = JSON.parseObject(jsonMemberCard);
				position  = bundle.getInt("position", 0);
				// The views must be found before initEvents and bindDataToView use them, and
				// loadPrestore needs the card's id, so this order is required.
				initViews();
				initEvents();
				bindDataToView();
				loadPrestore();
			}
		}
	}
	
	/*
	 * 初始化视图
	 */
	@Override
	protected void initViews() {
		ivMemberCardBg = (ImageView) findViewById(R.id.iv_membercard_bg);
		tvName = (TextView) findViewById(R.id.tv_name);
		tvBalance = (TextView) findViewById(R.id.tv_balance);
		tvServiceCount = (TextView) findViewById(R.id.tv_service_count);
		tvCreateTime = (TextView) findViewById(R.id.tv_create_time);
		btnMemberCardOrder = findViewById(R.id.btn_membercard_order);
		btnRechargeHistory = findViewById(R.id.btn_recharge_history);
		llPrestoreContainer = (LinearLayout) findViewById(R.id.ll_prestore_container);
	}

	/*
	 * 添加事件
	 */
	@Override
	protected void initEvents() {
		btnMemberCardOrder.setOnClickListener(this);
		btnRechargeHistory.setOnClickListener(this);
	}
	
	/*
	 * 绑定数据到视图
	 */
	private void bindDataToView() {
		// Cards alternate backgrounds by position parity, for example position 4 gets bg_1 and
		// position 3 gets bg_2.
		if (position % 2 == 0) {
			ivMemberCardBg.setImageResource(R.drawable.membercard_bg_1);
		} else {
			ivMemberCardBg.setImageResource(R.drawable.membercard_bg_2);
		}
		
		// 会员卡名称
		tvName.setText(memberCardObj.getString("name"));
		
		// 会员卡余额
		tvBalance.setText(CherryUtils.formatAmount(Double.valueOf(memberCardObj.getDoubleValue("balance") + memberCardObj.getDoubleValue("giveBalance"))));
		
		// 会员卡服务次数
		Integer serviceCount = memberCardObj.getInteger("serviceCount");
		// A card with no service count shows 0 instead of the text "null".
		if (serviceCount == null) {
			serviceCount = 0;
		}
		tvServiceCount.setText("" + serviceCount);
		
		// 开卡时间
		tvCreateTime.setText(UtilsDate.getDateStr(memberCardObj.getDate("createTime")));
	}
	
	/*
	 * 查询会员卡的预存服务记录
	 */
	private void loadPrestore() {
		// The task is registered in mAsyncTasks. The dialog is hidden on every result, but rows
		// are parsed only on status 200, so a failed request leaves the section hidden.
		HttpAsyncTask ayncTask = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpAsyncTask.HttpResult result) {
				super.onPostExecute(result);
				hideLoadingDialog();
				if (result.getStatusCode() == 200) {
					JSONArray arr = JSON.parseObject(result.getData()).getJSONArray("rows");
					showPrestore(arr);
				}
			}
		};
		
		String url = "http://shop.example:8616/crmPrestoreServiceManage/getPrestoreServiceList.action";
		JSONObject paramsObj = new JSONObject();
		paramsObj.put("memberCardId", memberCardObj.getString("id"));
		// Asks the server only for services with at least one remaining use.
		paramsObj.put("remainCount", 1);
		Map<String, String> requestParams = new HashMap<String, String>();
		// The server takes every filter as one JSON string in the single form field jsonParams.
		requestParams.put("jsonParams", paramsObj.toJSONString());
		showLoadingDialog("数据加载中...");
		ayncTask.start(new HttpAsyncTask.HttpRequestParam[]{new HttpAsyncTask.HttpRequestParam(url, requestParams)});
	}
	
	/*
	 * 显示预存服务列表
	 */
	private void showPrestore(JSONArray arr) {
		// The section's parent stays hidden unless there is at least one row. Rows are appended to
		// the container without clearing it first.
		if (arr.size() > 0) {
			((View)llPrestoreContainer.getParent()).setVisibility(View.VISIBLE);
			for (int i = 0; i < arr.size(); i++) {
				JSONObject obj = arr.getJSONObject(i);
				// Each row is inflated without a parent and attached only by addView below.
				View view = View.inflate(this, R.layout.item_membercard_detail_prestore_service, null);
				
				ImageView ivServiceImage = (ImageView) view.findViewById(R.id.iv_service_image);
				String url = UrlUtils.createGetImageUrl(null, "service", obj.get("serviceNumber"), "main");
				CherryUtils.loadHttpImage(url, ivServiceImage, 67500, true, mAsyncTasks, R.drawable.default_image_large, null);
				
				TextView tvServiceName = (TextView) view.findViewById(R.id.tv_service_name);
				tvServiceName.setText(obj.getString("name"));
				
				TextView tvServiceType = (TextView) view.findViewById(R.id.tv_service_type);
				tvServiceType.setText(obj.getString("serviceType") + "/次");
				
				TextView tvServiceCount = (TextView) view.findViewById(R.id.tv_service_count);
				tvServiceCount.setText(obj.getString("remainCount") + "次");
				
				llPrestoreContainer.addView(view);
			}
		}
	}

	/*
	 * 按钮点击事件
	 */
	@Override
	public void onClick(View v) {
		if (v == btnMemberCardOrder) {
			// 会员卡消费记录
			Bundle bundle = new Bundle();
			JSONObject paramsObj = new JSONObject();
			// Both buttons send the same card and store filter to OrderList and differ only in
			// orderType and title. The hide flags drop the store, member and employee columns,
			// which would repeat this card's own data.
			paramsObj.put("memberCardId", memberCardObj.get("id"));
			paramsObj.put("storeId", memberCardObj.get("storeId"));
			paramsObj.put("orderType", OrderType.CHECKOUT);
			bundle.putString("jsonParams", paramsObj.toJSONString());
			bundle.putString("title", "会员卡消费记录");
			bundle.putBoolean("hideStoreInfo", true);
			bundle.putBoolean("hideMemberInfo", true);
			bundle.putBoolean("hideEmpInfo", true);
			startActivity(OrderList.class, bundle);
			
		} else if (v == btnRechargeHistory) {
			// 会员卡充值记录
			Bundle bundle = new Bundle();
			JSONObject paramsObj = new JSONObject();
			paramsObj.put("memberCardId", memberCardObj.get("id"));
			paramsObj.put("storeId", memberCardObj.get("storeId"));
			paramsObj.put("orderType", OrderType.MEMBERCARD_RECHARGE);
			bundle.putString("jsonParams", paramsObj.toJSONString());
			bundle.putString("title", "会员卡充值记录");
			bundle.putBoolean("hideStoreInfo", true);
			bundle.putBoolean("hideMemberInfo", true);
			bundle.putBoolean("hideEmpInfo", true);
			startActivity(OrderList.class, bundle);

		}
	}
}
