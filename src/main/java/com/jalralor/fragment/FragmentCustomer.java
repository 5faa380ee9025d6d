/*
 * Lists customers page by page in a pull-to-refresh list, either all customers of the current
 * store or only those of the current employee, filtered by an optional query string. Pulling down
 * or pressing search restarts from page 1 and clears the list, while pulling up asks for the next
 * page. A failed request steps the page counter back so the same page is asked for again. Tapping
 * a row either returns that customer to the calling activity as a result or opens its details
 * screen, depending on the operateItemFlag argument.
 */
package com.jalralor.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.activity.BaseFragment;
import com.jalralor.adapters.MapAdapter;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.asyncTask.RequestResultTask;
import com.jalralor.config.Config;
import com.jalralor.crm.activity.CustomerDetailsActivity;
import com.jalralor.enums.OperateItemFlag;
import com.jalralor.pulltorefresh.PullToRefreshBase;
import com.jalralor.pulltorefresh.PullToRefreshListView;
import com.jalralor.utils.CherryUtils;
import com.jalralor.utils.UrlUtils;
import com.jalralor.utils.UtilsDate;

import java.util.HashMap;
import java.util.Map;

/**
 * 会员资料页碎片
 */
public class FragmentCustomer extends BaseFragment {
	/**
	 * Modes passed to loadCustomersData: REFRESH restarts at page 1, LOAD fetches the page after
	 * the current one.
	 */
	private static final int REFRESH = 1;
	private static final int LOAD = 2;
	
	/** 会员list视图 */
	private PullToRefreshListView customersListView;
	/** 自定义 list适配器 */
	private CustomerListAdapter adapter;
	/** 操作类型，是选择会员，还是查看会员详细信息*/
	private String operateItemFlag;
	/** 显示所有会员，还是该员工的会员 */
	private boolean showAll = false;
	/** 第几页,页数 */
	private int page=1;
	/** 每页多少条数据 */
	private int rows = 10;
	
	private EditText etQueryString;
	private View btnSearch;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the soft keyboard hidden when the screen opens, even though the screen holds a
		// search field.
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		// Without arguments operateItemFlag stays null, which makes item clicks open the details
		// screen, and showAll stays false.
		if(getArguments() != null){
			operateItemFlag = getArguments().getString("operateItemFlag");
			showAll = getArguments().getBoolean("showAll");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_member, container, false);
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	/**
	 * 加载会员数据
	 */
	private void loadCustomersData(final int refreshOrLoad) {
		// page changes before the request is built, so the request below already carries the new
		// page number.
		if(refreshOrLoad == REFRESH){
			page = 1;
			adapter.clear();
		}else{
			page++;
		}
		RequestResultTask task = new RequestResultTask(mAsyncTasks) {
			@Override
			public void onReturn(HttpAsyncTask.HttpResult httpResult) {
				// Both pull indicators are completed because this callback cannot tell whether the
				// load came from a pull-down, a pull-up or the search button.
				customersListView.onPullUpRefreshComplete();
				customersListView.onPullDownRefreshComplete();
		  	}
			/**
			 * 成功获取 会员信息
			 * @param data
			 */
			@Override
			public void onSuccess(Object data) {
				JSONArray arr = (JSONArray)data;
				adapter.addJsonArray(arr);
				customersListView.setLastUpdatedLabel(UtilsDate.getCurrentTime()); // 设置最后更新标签内容
				// A full page means more may follow: with rows at 10, a reply of 10 items keeps
				// scroll loading on, while a reply of 7 turns it off.
				customersListView.setHasMoreData(arr.size() == rows);
			}
			/**
			 * 业务异常 （服务器端增删改 时抛出的异常）
			 * @param errorCode
			 * @param errorMsg
			 * @param data
			 */
			@Override
			public void onBusinessError(int errorCode, String errorMsg, Object data) {
				showShortToast(errorMsg);
				// Undoes the increment made before a LOAD request, so the next pull-up asks for
				// the same page again.
				page--;
			}
			/**
			 * 请求错误（由网络不通 造成的错误）
			 * @param statusCode
			 * @param data
			 */
			@Override
			public void onError(int statusCode, String data) {
				showShortToast("加载数据失败，请稍后再试");
				page--;
			};
		};
		
		String url = "http://app-server.example:8616/crmStoreCustomerManage/customerListByEmployeeNumber.action";
		JSONObject paramsObj = new JSONObject();
		// showAll chooses the store-wide endpoint keyed by store number; otherwise the employee
		// endpoint keyed by the employee's number is used.
		if(showAll){
			url = "http://app-server.example:8616/crmStoreCustomerManage/customerList.action";
			paramsObj.put("storeNumber", Config.getStoreObj().get("number"));
		}else{
			paramsObj.put("employeeNumber", Config.getEmployeeObj().get("number"));
			
		}
		// The current search text goes with every request, pull-up loads included, and an empty
		// field sends no filter at all.
		if(!TextUtils.isEmpty(etQueryString.getText())){
			paramsObj.put("queryString", etQueryString.getText().toString());
		}
		paramsObj.put("page", page);
		paramsObj.put("rows", rows);
		Map<String, String> requestParams = new HashMap<String, String>();
		// All paging and filter values travel as one JSON string in the jsonParams form field.
		requestParams.put("jsonParams", paramsObj.toJSONString());
		task.setUrl(url).setParams(requestParams)
		.start();
	}
	
	@Override
	protected void initViews() {
		customersListView = (PullToRefreshListView) mView.findViewById(R.id.customersListView);
		customersListView.setScrollLoadEnabled(true); // 启用加载更多数据
		// The adapter is bound to the inner ListView, not to the pull-to-refresh wrapper around
		// it.
		adapter = new CustomerListAdapter(getActivity(), customersListView.getRefreshableView());
		
		etQueryString = (EditText) mView.findViewById(R.id.query_string);
		btnSearch = mView.findViewById(R.id.btn_search);
	}
	
	/**
	 * The item listener casts the host activity to BaseActivity, so this fragment must sit in one.
	 */
	@Override
	protected void initEvents() {
		// 给单个item添加监听
		customersListView.getRefreshableView().setOnItemClickListener(new CustomerListOnItemClickListener((BaseActivity) getActivity(),
				CustomerDetailsActivity.class, operateItemFlag));
		// 添加上拉下拉监听
		customersListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadCustomersData(REFRESH);
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadCustomersData(LOAD);
			}
		});
		// Search reuses REFRESH, so results restart at page 1 with the current query.
		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadCustomersData(REFRESH);
			}
		});
	}
	
	@Override
	protected void init() {
		loadCustomersData(REFRESH);
	}

	/**
	 * 会员条目点击监听：选择时返回该会员，否则查看会员详细信息
	 */
	private class CustomerListOnItemClickListener implements AdapterView.OnItemClickListener {
		private BaseActivity context;
		private Class<?> cls;
		private String operateItemFlag;
		

		/**
		 * 会员条目点击监听 构造器
		 * @param context 当前Fragment 所在Activity
		 * @param cls 当前Fragment 所要跳转的activity 界面，如果选择是 则不用跳转
		 * @param operateItemFlag 操作条目标识 ： 是选择会员条目，还是查看会员详细信息
		 */
		public CustomerListOnItemClickListener(BaseActivity context, Class<?> cls, String operateItemFlag) {
			this.context = context;
			this.cls = cls;
			this.operateItemFlag = operateItemFlag;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Rows are JSON objects, and in both branches the whole object is passed on as a JSON
			// string under the customer extra.
			JSONObject item = (JSONObject) adapter.getItem(position);
			// The constant's value is compared against the flag, so a null flag falls through to
			// the details branch.
			if(OperateItemFlag.getValue(OperateItemFlag.SELECT_ITEM).equals(this.operateItemFlag)){
				// 选择此会员时，直接返回该此会员
				Intent intent = new Intent();
				intent.putExtra("customer", item.toJSONString());
				// Select mode hands the chosen customer back to the activity that started this one
				// and then closes it.
				context.setResult(Activity.RESULT_OK, intent);
				context.finish(); // 销毁该activity
			}else{
				Intent intent = new Intent(context, cls);
				intent.putExtra("customer", item.toJSONString());
				context.startActivity(intent);
			}
		}
	}

	/**
	 * 会员列表 数据适配器
	 */
	private class CustomerListAdapter extends MapAdapter {
		
		/**
		 * 会员 适配器 构造器
		 * @param context 上下文
		 * @param adapterView 使用该适配器的列表视图
		 */
		public CustomerListAdapter(Context context,
				AdapterView<ListAdapter> adapterView) {
			super(context, adapterView);
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when the list offers one; inflating with a null parent is why
			// the InflateParams lint warning is suppressed.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_customer_list, null);
			}
			JSONObject item = (JSONObject) getItem(position);
			ImageView ivPhoto = (ImageView) convertView.findViewById(R.id.iv_photo);
			TextView tvName= (TextView) convertView.findViewById(R.id.tv_name);
			TextView tvMobile = (TextView) convertView.findViewById(R.id.tv_mobile);
			TextView tvSex = (TextView) convertView.findViewById(R.id.tv_sex);

			// The member number picks the portrait image, and the default employee photo drawable
			// is passed alongside the image view.
			String memberNumber= item.getString("memberNumber");
			// 创建图片Url地址
			String url = UrlUtils.createGetImageUrl(null, "member", memberNumber, "portrait");
			// 加载网络图片
			CherryUtils.loadHttpImage(url, ivPhoto, 90000, true, 
					FragmentCustomer.this.mAsyncTasks, R.drawable.employee_photo_default,null);
			
			tvName.setText(item.getString("name"));
			tvMobile.setText(item.getString("mobile"));
			tvSex.setText(item.getString("sex"));
			
			return convertView;
		}
	}
}
