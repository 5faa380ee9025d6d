/*
 * Shows a paged, filterable list of orders fetched from the server, and opens an order's detail
 * screen when a row is tapped. The caller passes a JSON filter in the "jsonParams" extra, which
 * becomes queryParams. The time and type pop-up menus then add or remove the "period",
 * "startDate", "endDate" and "orderType" keys on that same object and call loadData(0) to reload
 * from the first page. loadData keeps currPage in step with pull-to-refresh and load-more.
 * OrderListAdapter renders each JSON row and hides the store, member or employee sections
 * according to the three hide flags.
 */
package com.jalralor.crm.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.adapters.MapAdapter;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.dialog.SelectStartEndDateDialog;
import com.jalralor.enums.OrderType;
import com.jalralor.imageloader.ImageLoader;
import com.jalralor.utils.CherryUtils;
import com.jalralor.utils.DataConvert;
import com.jalralor.utils.UrlUtils;
import com.jalralor.utils.UtilsDate;
import com.jalralor.view.AutoListView;
import com.jalralor.view.PopMenu;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 会员订单列表
 * 
 * 使用方式：
 * Bundle bundle=new Bundle();
 * bundle.putString("jsonParams", jsonParams);
 * b.putBoolean("hideStoreInfo", true); //隐藏门店信息
 * b.putBoolean("hideMemberInfo", true);//隐藏会员信息
 * b.putBoolean("hideEmpInfo", true);   //隐藏员工信息
 * 这些隐藏参数可以不指定
 */
public class OrderList extends BaseActivity implements AdapterView.OnItemClickListener,AutoListView.OnRefreshListener,AutoListView.OnLoadListener{

	/**
	 * Page size, sent as "rows" with every request and also given to the list view, so both sides
	 * agree on how many orders make up one page.
	 */
	private final int ROWS=10;//每页记录数
	/**
	 * A 1-based page number. Every reload resets it to 1 and each load-more advances it; if a
	 * load-more request fails, it is stepped back.
	 */
	private int currPage=1;
	private AutoListView listView1;
	private OrderListAdapter adapter;

	/**查询参数*/
	private JSONObject queryParams=new JSONObject();

	/**隐藏门店信息*/
	private boolean hideStoreInfo=false; 
	/**隐藏会员信息*/
	private boolean hideMemberInfo=false;
	/**隐藏员工信息*/
	private boolean hideEmpInfo=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_list);

		// Without extras, queryParams stays an empty object, so only the menu defaults set below
		// shape the first query.
		Bundle bundle = getIntent().getExtras();
		if(bundle!=null){
			String jsonParams=bundle.getString("jsonParams");
			// A bundle without a filter string ends the activity before any view or menu is
			// created, so no request is sent.
			if(jsonParams==null||jsonParams.isEmpty()){
				defaultFinish();
				return;
			}
			queryParams=JSONObject.parseObject(jsonParams);
			hideStoreInfo=DataConvert.toBoolean(bundle.get("hideStoreInfo"));
			hideMemberInfo=DataConvert.toBoolean(bundle.get("hideMemberInfo"));
			hideEmpInfo=DataConvert.toBoolean(bundle.get("hideEmpInfo"));
			
			// The title is optional; without it, the screen keeps its default title.
			String title = bundle.getString("title");
			if(!TextUtils.isEmpty(title)){
				setTitle(title);
			}
		}
		// The views and both menus must exist before the date check below, because both of its
		// branches use pmQueryTime.
		initViews();
		initEvents();
		createQueryTimePopMenu();
		createQueryTypePopMenu();

		// With no caller-supplied dates, clicking item 0 ("today") sets the period and starts the
		// first load. When dates are present, the menu only shows "custom" (index 6) and loads
		// directly, because item 6's handler would open the date dialog instead of loading.
		if(queryParams.getDate("startDate")==null&&queryParams.getDate("endDate")==null){
			pmQueryTime.click(0);
		}else{
			//queryParams参数中存在日期，默认显示“自定义”时间
			pmQueryTime.setSelectPosition(6);
			loadData(0);
		}
	}

	@Override
	protected void initViews() {
		btnQueryTime=(Button)findViewById(R.id.query_time);
		btnQueryType=(Button)findViewById(R.id.query_type);

		listView1 = (AutoListView)findViewById(R.id.consumerRecord_list_view);
		// The list view is told the same ROWS value that goes into each request.
		listView1.setPageSize(ROWS);
		adapter = new OrderListAdapter(this, new ArrayList<Map<String,Object>>(), listView1);

	}
	@Override
	protected void initEvents() {
		listView1.setOnLoadListener(this);
		listView1.setOnRefreshListener(this);
		listView1.setOnItemClickListener(this);

		btnQueryTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pmQueryTime.showAsDropDown(v);
			}
		});
		btnQueryType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pmQueryType.showAsDropDown(v);
			}
		});
	}
	/**
	 * Each button shows the text of its menu's current choice. Each button opens its menu as a
	 * drop-down below itself.
	 */
	private Button btnQueryTime,btnQueryType;
	private PopMenu pmQueryTime,pmQueryType;//菜单
	
	/**
	 * Menu positions 0 to 5 map to server-side "period" keywords and reload page one, so the
	 * switch must stay aligned with the label array added at the end. Position 6 does not reload
	 * by itself; the date dialog reloads after a range is confirmed. Position 7 removes all three
	 * time keys, so no time restriction is sent.
	 */
	private void createQueryTimePopMenu() {
		//创建日期查询列表
		pmQueryTime=new PopMenu(this,ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) {
			@Override
			protected void onMenuClick(int position, String text, Map<String, Object> item) {
				btnQueryTime.setText(text);
				switch(position){
				case 0:
					queryParams.put("period", "today");
					OrderList.this.loadData(0);
					break;
				case 1:
					queryParams.put("period", "yesterday");
					OrderList.this.loadData(0);
					break;
				case 2:
					queryParams.put("period", "this_week");
					OrderList.this.loadData(0);
					break;
				case 3:
					queryParams.put("period", "last_week");
					OrderList.this.loadData(0);
					break;
				case 4:
					queryParams.put("period", "this_month");
					OrderList.this.loadData(0);
					break;
				case 5:
					queryParams.put("period", "last_month");
					OrderList.this.loadData(0);
					break;
				case 6:
					selectDate();//时间选择菜单
					break;
				case 7:
					queryParams.remove("period");
					queryParams.remove("startDate");
					queryParams.remove("endDate");
					OrderList.this.loadData(0);
					break;
				}
			}
		};
		pmQueryTime.addItems(new String[]{"今天", "昨天", "本周", "上周", "本月", "上月","自定义","全部"});
		pmQueryTime.setSelectPosition(0);
	}
	
	/**
	 * The dialog starts from any dates already in queryParams, or null when there are none. On
	 * confirm, "period" is removed so that only the explicit range is sent, and the list reloads
	 * from page one.
	 */
	private void selectDate() {
		Date startDate = queryParams.getDate("startDate");
		Date endDate = queryParams.getDate("endDate");
		new SelectStartEndDateDialog(this, "请选择查询的日期范围",startDate,endDate) {
			@Override
			public boolean onSelect(Date startDate, Date endDate) {
				queryParams.remove("period");
				queryParams.put("startDate", startDate);
				queryParams.put("endDate", endDate);
				OrderList.this.loadData(0);
				return true;
			}
		}.show();
	}

	/**
	 * Position 0 removes the type filter and positions 1 to 4 store an OrderType value. Their
	 * order must match the names added at the end of this method.
	 */
	private void createQueryTypePopMenu() {
		//创建订单类型列表
		pmQueryType=new PopMenu(this,ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) {
			@Override
			protected void onMenuClick(int position, String text,Map<String, Object> item) {
				btnQueryType.setText(text);
				switch(position){
				case 0://全部
					queryParams.remove("orderType");
					OrderList.this.loadData(0);
					break;
				case 1://结账
					queryParams.put("orderType", OrderType.CHECKOUT.getValue());
					OrderList.this.loadData(0);
					break;
				case 2://开卡
					queryParams.put("orderType", OrderType.OPEN_MEMBERCARD.getValue());
					OrderList.this.loadData(0);
					break;
				case 3://充值
					queryParams.put("orderType", OrderType.MEMBERCARD_RECHARGE.getValue());
					OrderList.this.loadData(0);
					break;
				case 4://预存
					queryParams.put("orderType", OrderType.MEMBERCARD_PRESTORE.getValue());
					OrderList.this.loadData(0);
					break;
				}
			}
		};
		pmQueryType.addItems(new String[]{"全部",OrderType.CHECKOUT.getName(), OrderType.OPEN_MEMBERCARD.getName(), 
				OrderType.MEMBERCARD_RECHARGE.getName(),OrderType.MEMBERCARD_PRESTORE.getName()});
		pmQueryType.setSelectPosition(0);//默认选中第1个 
	}

	
	/** loadFunction: 0 重新加载, 1 加载下一页 */
	private void loadData(int loadFunction) {
		// On status 200, the body is parsed as a JSON array of order rows. A reload replaces the
		// adapter's rows and a load-more appends them. setResultSize then gets this page's count,
		// for example 7 rows against a page size of 10. On any other status, a failed load-more
		// undoes its page increment: if page 3 fails, currPage returns to 2, so the next onLoad
		// asks for page 3 again.
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpResult result) {
				super.onPostExecute(result);
				if(result.getStatusCode()==200){
					String resultStr = result.getData();
					JSONArray arr = JSONArray.parseArray(resultStr);
					switch(loadFunction){
					case 0:
						adapter.clear();
						adapter.addJsonArray(arr);
						listView1.onRefreshComplete();
						break;
					case 1:
						adapter.addJsonArray(arr);
						listView1.onLoadComplete();
						break;
					}
					listView1.setResultSize(arr.size());
					adapter.notifyDataSetChanged();
				}else{
					showShortToast("读取数据错误");
					if(loadFunction==1){
						currPage--;
						listView1.onLoadComplete();
					}else{
						listView1.onRefreshComplete();
					}
				}
			}};
		String url="http://shop.example:8616/crmOrder/orderList.action";
		Map<String, String> requestParams = new HashMap<String, String>();
		// The page number is settled before the request is built, so any filter change, which
		// always calls loadData(0), starts again from page 1.
		if(loadFunction==1){
			currPage++;
		}else{
			currPage=1;
		}
		requestParams.put("page", currPage+"");
		requestParams.put("rows", ROWS+"");
		// The whole filter object is serialized on every request, so each menu change is carried
		// by the next load.
		requestParams.put("jsonParams", queryParams.toJSONString());
		task.start(new HttpAsyncTask.HttpRequestParam[]{new HttpAsyncTask.HttpRequestParam(url, requestParams)});
	}

	//点击列表
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// List positions run one ahead of adapter indexes, so position 1 maps to item 0. The guard
		// keeps position-1 at or below the last adapter index.
		if(adapter.getCount()>=position){
			Object temp = adapter.getItem(position-1);
			// The row is converted to a JSONObject to read "orderId", which DetailOrder receives
			// as the "id" extra.
			JSONObject dataRow =(JSONObject)JSONObject.toJSON(temp);

			String orderId = dataRow.getString("orderId");
			Intent intent = new Intent(this, DetailOrder.class);
			intent.putExtra("id", orderId);
			startActivity(intent);
		}
	}

	/**
	 * Renders order rows using the outer activity's hide flags, its mAsyncTasks for image loads,
	 * and its resources for type colours.
	 */
	public class OrderListAdapter extends MapAdapter{
		public OrderListAdapter(Context context, List<Map<String, Object>> data,ListView listView) {
			super(context, data, listView1);
		}

		@SuppressLint("InflateParams") 
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are read as JSONObjects, as added through addJsonArray. Recycled views are
			// rebound in full, which is why optional sections are set explicitly VISIBLE or GONE
			// wherever they vary from row to row.
			JSONObject item =(JSONObject)getItem(position);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_order_list, null);
			}

			bindData(item, convertView);
			return convertView;
		}

		private void bindData(JSONObject item,View view) {
			TextView tvOrderNumber = (TextView)view.findViewById(R.id.order_number);
			tvOrderNumber.setText(item.getString("orderNumber"));
			
			TextView tvStoreName = (TextView)view.findViewById(R.id.store_name);
			if(hideStoreInfo){
				//隐藏门店的图标信息
				((View)tvStoreName.getParent()).setVisibility(View.GONE);
			}else{
				tvStoreName.setText(item.getString("storeName"));
			}
						
			// The label and colour are chosen by matching the row's orderType against each
			// OrderType value. An unmatched type keeps the colour white and sets no text.
			TextView tvOrderType = (TextView)view.findViewById(R.id.order_type);
			String orderType = item.getString("orderType");
			int color=Color.WHITE;
			if(OrderType.OPEN_MEMBERCARD.valueEquals(orderType)){
				tvOrderType.setText(OrderType.OPEN_MEMBERCARD.getName());
				color=getResources().getColor(R.color.order_type_open_member_card);
			}
			else if(OrderType.MEMBERCARD_RECHARGE.valueEquals(orderType)){
				tvOrderType.setText(OrderType.MEMBERCARD_RECHARGE.getName());
				color=getResources().getColor(R.color.order_type_member_card_recharge);
			}
			else if(OrderType.CHECKOUT.valueEquals(orderType)){
				tvOrderType.setText(OrderType.CHECKOUT.getName());
				color=getResources().getColor(R.color.order_type_checkout);
			}
			else if(OrderType.MEMBERCARD_PRESTORE.valueEquals(orderType)){
				tvOrderType.setText(OrderType.MEMBERCARD_PRESTORE.getName());
				color=getResources().getColor(R.color.order_type_member_card_prestore);
			}
			tvOrderType.setTextColor(color);
			
			ImageView ivImage = (ImageView)view.findViewById(R.id.image);
			String dataNumber = item.getString("dataNumber");
			String category = item.getString("category");//通过category判断显示的图像

			// A non-empty category shows the image block. "recharge" uses the bundled recharge
			// icon; any other category builds an image URL from the category and dataNumber. The
			// item name is set only in this branch.
			if (!TextUtils.isEmpty(category)) { //有category时显示图像
				((View)ivImage.getParent()).setVisibility(View.VISIBLE);
				
				if("recharge".equals(category)){ //充值显示特殊的充值图标
					ImageLoader.fromRes(R.drawable.icon_recharge, ivImage).load();
				}else{
					//显示图像
					String url= UrlUtils.createGetImageUrl(null, category, dataNumber, "main");
					CherryUtils.loadHttpImage(url, ivImage, 40000, true, mAsyncTasks, R.drawable.default_image_small,null);
				}
				
				TextView tvName = (TextView)view.findViewById(R.id.name);
				tvName.setText(item.getString("itemName"));
			}else{
				//没有category时不显示图像
				((View)ivImage.getParent()).setVisibility(View.GONE);
			}

			TextView tvCreateTime = (TextView)view.findViewById(R.id.create_time);
			// createTime is shown with seconds precision in year-month-day order.
			tvCreateTime.setText(UtilsDate.getString(item.getDate("createTime"),"yyyy-MM-dd HH:mm:ss"));

			TextView tvTotalAmount = (TextView)view.findViewById(R.id.total_amount);
			tvTotalAmount.setText(CherryUtils.formatAmount(item.getDouble("realAmount")));

			TextView tvMemberCard = (TextView)view.findViewById(R.id.membercard_info);
			// The member-card line appears only when the row carries a memberCardId. It is set
			// both ways because views are recycled.
			Long memberCardId=item.getLong("memberCardId");
			if(memberCardId==null){
				((View)tvMemberCard.getParent()).setVisibility(View.GONE);
			}else{
				((View)tvMemberCard.getParent()).setVisibility(View.VISIBLE);
				tvMemberCard.setText(item.getString("memberCardName")+" "+item.getString("memberCardNumber"));
			}
			
			//获取显示图像的部分，接下来判断会员部分是否需要进行显示
			ImageView ivMemberPhoto = (ImageView) view.findViewById(R.id.member_photo);
			if(hideMemberInfo){
				//隐藏会员图片的父节点
				((View)ivMemberPhoto.getParent()).setVisibility(View.GONE);
			}else{
				//不隐藏会员图片信息则获取会员名称控件
				TextView tvMemberName = (TextView) view.findViewById(R.id.member_name);
				
				// Without a memberNumber, the row is labelled as a non-member customer, and the
				// photo call gets a null URL with the same default drawable.
				String memberNumber= item.getString("memberNumber");
				if(memberNumber != null){
					//当会员编号不为空时通过URL下载到图片
					String url= UrlUtils.createGetImageUrl(null, "member", memberNumber, "portrait");
					CherryUtils.loadHttpImage(url, ivMemberPhoto, 10000, true, mAsyncTasks,R.drawable.employee_photo_default,null);
					
					//为会员的名称设置
					tvMemberName.setText(item.getString("memberName"));
				}else{
					//当会员编号为空时默认设置为非会员客户
					CherryUtils.loadHttpImage(null, ivMemberPhoto, 10000, true, mAsyncTasks,R.drawable.employee_photo_default,null);
					//为会员的名称设置
					tvMemberName.setText("非会员客户");
				}
			}

			//获取显示图像的部分，接下来判断员工部分是否需要进行显示
			ImageView ivEmpPhoto = (ImageView) view.findViewById(R.id.emp_photo);
			// The employee photo URL is built from employeeNumber with no null check, unlike the
			// member branch.
			if(hideEmpInfo){
				//隐藏员工图片的父节点
				((View)ivEmpPhoto.getParent()).setVisibility(View.GONE);
			}else{
				//不隐藏员工则获取员工名称控件
				TextView tvEmpName = (TextView)view.findViewById(R.id.emp_name);
				
				//获取到员工的编号
				String employeeNumber=item.getString("employeeNumber");
				
				//通过URL下载到图片
				String url= UrlUtils.createGetImageUrl(null, "employee", employeeNumber, "portrait");
				CherryUtils.loadHttpImage(url, ivEmpPhoto, 10000, true, mAsyncTasks,R.drawable.employee_photo_default,null);
				
				//为员工的名称设置名字
				tvEmpName.setText(item.getString("empName"));
			}

		}
	}

	/**
	 * Load-more from the list view. loadData(1) advances currPage itself.
	 */
	@Override
	public void onLoad() {
		loadData(1);
	}
	@Override
	public void onRefresh() {
		loadData(0);
	}
}
