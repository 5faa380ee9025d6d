package com.jalralor.crm.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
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
import com.jalralor.utils.CherryUtils;
import com.jalralor.utils.DataConvert;
import com.jalralor.utils.UrlUtils;
import com.jalralor.utils.UtilsDate;
import com.jalralor.view.AutoListView;
import com.jalralor.view.CircularImage;
import com.jalralor.view.PopMenu;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 员工服务记录
 *
 */
public class EmployeeServiceList extends BaseActivity implements AutoListView.OnRefreshListener,AutoListView.OnLoadListener{
	private Long employeeId;
	private Date startDate;
	private Date endDate;
	private PopMenu pmFilter;
	private AutoListView listView;// 万用列表的List
	private Button btnFilter;
	private MyServiceRecordAdapter adapter;

	private int page = 1;
	private int rows = 10;
	private String queryMark = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_employee_service_list);
		
		Bundle bundle = getIntent().getExtras();
		employeeId = DataConvert.toLong(bundle.get("employeeId"));
		if(employeeId==null){
			defaultFinish();
		}
		
		String ss = bundle.getString("startDate");
		if(!TextUtils.isEmpty(ss)){
			startDate = UtilsDate.getDate(ss);
		}
		
		String es = bundle.getString("endDate");
		if(!TextUtils.isEmpty(es)){
			endDate = UtilsDate.getDate(es);
		}
		
		initViews();
		initEvents();
		
		loadData(0);
	}

	@Override
	protected void initViews() {
		listView = (AutoListView) findViewById(R.id.autoListView1);
		listView.setPageSize(rows);
		adapter = new MyServiceRecordAdapter(this, new ArrayList<Map<String, Object>>(), listView);
		
		btnFilter = (Button) findViewById(R.id.filter);
		createFilterPopMenu();
	}

	@Override
	protected void initEvents() {
		listView.setOnLoadListener(this);
		listView.setOnRefreshListener(this);
		
		btnFilter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pmFilter.showAsDropDown(btnFilter);
			}
		});
	}

	/**
	 * mode 1 加载下一页，0 刷新
	 */
	private void loadData(final int mode){
		if (mode == 1) {
			page++;
		} else if (mode == 0) {
			page = 1;
		} else {
			return;
		}
		
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks){
			@Override
			protected void onPostExecute(HttpResult result) {
				super.onPostExecute(result);
				if (result.getStatusCode()==200) {
					JSONArray arr = JSONArray.parseArray(result.getData());
					if (mode == 1) {
						listView.onLoadComplete();
					} else {
						adapter.clear();
						listView.onRefreshComplete();
					}

					adapter.addJsonArray(arr);
					listView.setResultSize(arr.size());
				} else if (mode == 1) {
					page--;
					listView.onLoadComplete();
				} else {
					listView.onRefreshComplete();
				}
			}
		};
		
		String url = "http://crm-server.example:8616/crmStoreServiceManage/getStoreEmployeeServiceRecord.action";
		Map<String, String> requestParams = new HashMap<>();
		requestParams.put("mark", queryMark);
		requestParams.put("employeeId", DataConvert.toString(employeeId));
		requestParams.put("startDate", UtilsDate.getDateStr(startDate));
		requestParams.put("endDate", UtilsDate.getDateStr(endDate));

		requestParams.put("page", page + "");
		requestParams.put("rows", rows + "");

		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				new HttpAsyncTask.HttpRequestParam(url, requestParams));
	}
	
	@Override
	public void onLoad() {
		loadData(1);
	}

	@Override
	public void onRefresh() {
		loadData(0);
	}
	
	private class MyServiceRecordAdapter extends MapAdapter {

		public MyServiceRecordAdapter(Context context,
				List<Map<String, Object>> data, ListView listView) {
			super(context, data, listView);
		}
		
		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewholder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_employeel_service_list, null);
				viewholder = new ViewHolder();

				viewholder.tvTime = (TextView) convertView.findViewById(R.id.time);
				
				viewholder.ivService = (ImageView) convertView.findViewById(R.id.service_image);
				viewholder.tvServiceName = (TextView) convertView.findViewById(R.id.service_name);
				viewholder.tvServiceDescription = (TextView) convertView.findViewById(R.id.service_description);
				viewholder.tvServiceType = (TextView) convertView.findViewById(R.id.service_type);

				viewholder.ciMemberPhoto = (CircularImage) convertView.findViewById(R.id.member_photo);
				viewholder.tvMemberName = (TextView) convertView.findViewById(R.id.member_name);
				viewholder.ivMemberSex = (ImageView) convertView.findViewById(R.id.member_sex);
				viewholder.tvMemberMobile = (TextView) convertView.findViewById(R.id.member_mobile);
				viewholder.tvEvaluate = (TextView) convertView.findViewById(R.id.evaluate);
				viewholder.llMember = convertView.findViewById(R.id.ll_member);
				convertView.setTag(viewholder);
			} else {
				viewholder = (ViewHolder) convertView.getTag();
			}

			JSONObject item = (JSONObject) getItem(position);

			viewholder.tvTime.setText(UtilsDate.getString(item.getDate("createTime"),"yyyy-MM-dd HH:mm"));
			
			String url = UrlUtils.createGetImageUrl(null, "service", item.getLong("serviceId"), "main");
			CherryUtils.loadHttpImage(url, viewholder.ivService, Integer.MAX_VALUE, true, mAsyncTasks, R.drawable.default_image_small, null);
			viewholder.tvServiceName.setText(item.getString("serviceName"));
			viewholder.tvServiceDescription.setText(item.getString("serviceDescription"));
			viewholder.tvServiceType.setText(item.getString("serviceType"));

			Long memberId = item.getLong("memberId");
			if (memberId != null) {
				viewholder.llMember.setVisibility(View.VISIBLE);
				viewholder.tvEvaluate.setVisibility(View.VISIBLE);
				
				url = UrlUtils.createGetImageUrl(null, "member", memberId, "portrait");
				CherryUtils.loadHttpImage(url, viewholder.ciMemberPhoto, 16384, true, mAsyncTasks, R.drawable.employee_photo_default, null);
				
				viewholder.tvMemberName.setText(CherryUtils.getShowName(item.getString("memberName"), item.getString("memberNickName")));
				viewholder.tvMemberMobile.setText(item.getString("memberMobile"));

				String sex = item.getString("memberSex");
				if ("女".equals(sex)) {
					viewholder.ivMemberSex.setImageResource(R.drawable.female);
				} else {
					viewholder.ivMemberSex.setImageResource(R.drawable.male);
				}

				Integer mark = item.getInteger("mark");
				if (mark!=null && mark == 1) {
					Integer score = item.getInteger("score");
					if(score==null){
						score = 0;
					}
					viewholder.tvEvaluate.setText("客户评分:"+score);
					viewholder.tvEvaluate.setTextColor(getResources().getColor(R.color.member_already_evaluate));
				} else {
					viewholder.tvEvaluate.setText(R.string.member_not_evaluate);
					viewholder.tvEvaluate.setTextColor(getResources().getColor(R.color.member_not_evaluate));
				}
			} else {
				viewholder.llMember.setVisibility(View.GONE);
				viewholder.tvEvaluate.setVisibility(View.GONE);
			}
			return convertView;
		}

		
		private class ViewHolder {
			public TextView tvTime;
			public ImageView ivService;
			public TextView tvServiceName;
			public TextView tvServiceDescription;
			public TextView tvServiceType;
			public CircularImage ciMemberPhoto;
			public TextView tvMemberName;
			public ImageView ivMemberSex;
			public TextView tvMemberMobile;
			public TextView tvEvaluate;
			public View llMember;
		}
	}
	
	/**
	 * 初始化筛选条件选择菜单
	 */
	private void createFilterPopMenu(){
		pmFilter = new PopMenu(this, mScreenWidth, ViewGroup.LayoutParams.WRAP_CONTENT){
			@Override
			protected void onMenuClick(int position, String text, Map<String, Object> item) {
				switch(position){
				case 0:
					queryMark = null;
					break;
				case 1:
					queryMark = 1+"";
					break;
				case 2:
					queryMark = 0+"";
					break;
				}
				loadData(0);
				btnFilter.setText(text);
			}	
		};
		pmFilter.addItems(new String[]{"全部", "已评价", "未评价"});
	}
}
