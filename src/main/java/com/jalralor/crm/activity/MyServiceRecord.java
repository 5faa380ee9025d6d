/*
 * Shows the employee's service records as a paged list with pull-to-refresh and load-more,
 * filtered by whether the member has given an evaluation. onRefresh, onLoad and the filter menu
 * all call loadData. loadData sets the page counter itself, to 1 for mode 0 and one higher for
 * mode 1, then sends mark, page and rows. Its callback clears the adapter on refresh, appends on
 * load-more, and moves page back when a load-more fails. queryMark is shared between the filter
 * menu and every request.
 */
package com.jalralor.crm.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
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
import com.jalralor.utils.UrlUtils;
import com.jalralor.utils.UtilsDate;
import com.jalralor.view.AutoListView;
import com.jalralor.view.CircularImage;
import com.jalralor.view.PopMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyServiceRecord extends BaseActivity implements
		AutoListView.OnRefreshListener, AutoListView.OnLoadListener {

	private MyServiceRecordAdapter adapter;
	private AutoListView listView;

	/**
	 * 1-based page counter. Only loadData changes it.
	 */
	private int page = 1;
	private int rows = 10;

	// 查询条件
	private Button btnFilter; // 过滤条件按钮
	private PopMenu pmFilter; // 过滤菜单
	/**
	 * The filter sent as mark: null for 全部, "1" for 已评价 and "0" for 未评价, as set by the filter
	 * menu.
	 */
	private String queryMark = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_my_service_record);

		initViews();
		initEvents();

		loadData(0);
	}

	@Override
	protected void initViews() {
		listView = (AutoListView) findViewById(R.id.autoListView1);
		listView.setPageSize(rows);
		// The adapter starts with an empty list, which the first refresh fills.
		adapter = new MyServiceRecordAdapter(this, new ArrayList<Map<String, Object>>(), listView);

		btnFilter = (Button) findViewById(R.id.filter);
		// The menu is built here so it exists before initEvents makes the filter button open it.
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
	 * 创建过滤条件弹出菜单
	 */
	private void createFilterPopMenu() {
		pmFilter = new PopMenu(this, mScreenWidth, ViewGroup.LayoutParams.WRAP_CONTENT) {
			@Override
			protected void onMenuClick(int position, String text,
					Map<String, Object> item) {
				// Positions follow the order given to addItems below: 0 clears the filter, 1
				// selects evaluated records, 2 selects unevaluated ones. Any other position leaves
				// queryMark unchanged, and the list still reloads.
				switch (position) {
				case 0:
					queryMark = null;
					break;
				case 1:
					queryMark = "1";
					break;
				case 2:
					queryMark = "0";
				}
				// 刷新数据
				loadData(0);

				// The button label shows the chosen menu text. It is set after the reload has been
				// started.
				btnFilter.setText(text);
			}
		};
		pmFilter.addItems(new String[] { "全部", "已评价", "未评价" });
	}

	/**
	 * 服务记录适配器
	 */
	private class MyServiceRecordAdapter extends MapAdapter {
		public MyServiceRecordAdapter(Context context,
				List<Map<String, Object>> data, ListView listView) {
			super(context, data, listView);
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// A new row is inflated and its holder is stored in the tag. A recycled row gets its
			// existing holder back from the tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_my_service_record,
						null);
				holder = new ViewHolder();
				holder.tvTime = (TextView) convertView.findViewById(R.id.time);
				holder.ivService = (ImageView) convertView
						.findViewById(R.id.service_image);
				holder.tvServiceName = (TextView) convertView
						.findViewById(R.id.service_name);
				holder.tvServiceDescription = (TextView) convertView
						.findViewById(R.id.service_description);
				holder.tvServiceType = (TextView) convertView
						.findViewById(R.id.service_type);
				holder.ciMemberPhoto = (CircularImage) convertView
						.findViewById(R.id.member_photo);
				holder.tvMemberName = (TextView) convertView
						.findViewById(R.id.member_name);
				holder.ivMemberSex = (ImageView) convertView
						.findViewById(R.id.member_sex);
				holder.tvMemberMobile = (TextView) convertView
						.findViewById(R.id.member_mobile);
				holder.tvEvaluate = (TextView) convertView
						.findViewById(R.id.evaluate);
				holder.llMember = convertView.findViewById(R.id.ll_member);
				holder.ibChat = (ImageButton) convertView
						.findViewById(R.id.chat);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			JSONObject item = (JSONObject) getItem(position);

			// createTime is shown to the minute, in the yyyy-MM-dd HH:mm pattern.
			holder.tvTime.setText(UtilsDate.getString(item.getDate("createTime"),
					"yyyy-MM-dd HH:mm"));

			// 获取服务图片
			String url = UrlUtils.createGetImageUrl(null, "service",
					item.get("serviceNumber"), "main");
			// 显示服务图片
			CherryUtils.loadHttpImage(url, holder.ivService, Integer.MAX_VALUE,
					true, MyServiceRecord.this.mAsyncTasks, R.drawable.default_image_small, null);

			// The service image is loaded above from serviceNumber with no size limit, and a
			// default small image is used in its place. These text fields come straight from the
			// item.
			holder.tvServiceName.setText(item.getString("serviceName"));
			holder.tvServiceDescription.setText(item
					.getString("serviceDescription"));
			holder.tvServiceType.setText(item.getString("serviceType"));

			String memberNumber = item.getString("memberNumber");
			// The member section and evaluation label appear only when memberNumber is present.
			// Otherwise both are hidden, so a recycled row never shows the previous record's
			// member.
			if (memberNumber != null) {
				holder.llMember.setVisibility(View.VISIBLE);
				holder.tvEvaluate.setVisibility(View.VISIBLE);

				url = UrlUtils.createGetImageUrl(null, "member", memberNumber,
						"portrait");
				// 显示会员图片
				CherryUtils.loadHttpImage(url, holder.ciMemberPhoto, 16384,
						true, MyServiceRecord.this.mAsyncTasks, R.drawable.employee_photo_default,
						null);

				holder.tvMemberName.setText(item.getString("customerName"));
				holder.tvMemberMobile.setText(item.getString("customerMobile"));

				String sex = item.getString("customerSex");
				// Any value other than 女, including null, shows the male icon.
				if ("女".equals(sex)) {
					holder.ivMemberSex.setImageResource(R.drawable.female);
				} else {
					holder.ivMemberSex.setImageResource(R.drawable.male);
				}

				// The null check comes before the comparison, so a missing mark counts as not
				// evaluated instead of failing on unboxing. Only a mark of 1 counts as evaluated.
				Integer mark = item.getInteger("mark");
				if (mark != null && mark == 1) {
					holder.tvEvaluate
							.setText(R.string.member_already_evaluate);
					holder.tvEvaluate.setTextColor(MyServiceRecord.this.getResources().getColor(
							R.color.member_already_evaluate));
				} else {
					holder.tvEvaluate.setText(R.string.member_not_evaluate);
					holder.tvEvaluate.setTextColor(MyServiceRecord.this.getResources().getColor(
							R.color.member_not_evaluate));
				}
			} else {
				holder.llMember.setVisibility(View.GONE);
				holder.tvEvaluate.setVisibility(View.GONE);
			}
			
			return convertView;
		}

	}

	/**
	 * Holds one service row's child views. It is stored in the row's tag by getView.
	 */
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
		public ImageButton ibChat;
	}

	/**
	 * 加载列表数据
	 * 
	 * @param mode
	 *            0=刷新，1=加载更多
	 */
	private void loadData(final int mode) {
		// 设置页数
		if (mode == 1) {
			// Load-more asks for the next page. If it fails, the callback moves page back; for
			// example page 3 becomes 4, and a failure returns it to 3.
			page += 1;
		} else if (mode == 0) {
			page = 1;
		} else {
			// Any mode other than 0 or 1 returns without sending a request.
			return;
		}

		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpResult result) {
				super.onPostExecute(result);
				// No loading dialog is shown for this list. Only the list's own refresh or load
				// state is ended.
				if (result.getStatusCode() == 200) { // 请求数据成功
					JSONArray arr = JSONArray.parseArray(result.getData());
					if (mode == 1) {
						listView.onLoadComplete();
					} else {
						adapter.clear();
						listView.onRefreshComplete();
					}
					// In refresh mode the adapter was cleared just above, so these rows replace
					// the old ones. In load-more mode they are appended.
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

		String url = "http://shop-server.example:8616/crmStoreServiceManage/getStoreEmployeeServiceRecord.action";
		// 请求参数
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("mark", queryMark);
		requestParams.put("page", page + "");
		requestParams.put("rows", rows + "");

		// Running on the thread pool executor lets this request run alongside other AsyncTasks,
		// instead of waiting in the default serial queue.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				new HttpAsyncTask.HttpRequestParam(url, requestParams));
	}

	@Override
	public void onRefresh() {
		// A refresh resets to page 1 and keeps the current queryMark filter.
		loadData(0);
	}

	@Override
	public void onLoad() {
		// loadData advances the page itself, so this only passes load-more mode.
		loadData(1);
	}

}
