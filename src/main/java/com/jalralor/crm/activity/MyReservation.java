/*
 * Lists the signed-in employee's reservations for one day, filtered by status, and lets the user
 * change the day, change the status or open a reservation. All filter values live in the shared
 * paramsObj: employeeNumber, date and an optional status. Every change writes to it and calls
 * loadReservationList, which sends the whole object as jsonParams and replaces the list with the
 * reply. onCreate must fill paramsObj before the first load, and the date button reads the current
 * day back from it. A RESULT_OK return from the detail screen triggers a reload.
 */
package com.jalralor.crm.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.adapters.MapAdapter;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.config.Config;
import com.jalralor.dialog.SelectDateDialog;
import com.jalralor.enums.ReservationStatus;
import com.jalralor.net.RequestResult;
import com.jalralor.utils.CherryUtils;
import com.jalralor.utils.DataConvert;
import com.jalralor.utils.UrlUtils;
import com.jalralor.utils.UtilsDate;
import com.jalralor.view.PopMenu;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MyReservation extends BaseActivity implements
		android.view.View.OnClickListener {
	private Button btnReservationStatus;
	private Button btnReservationDate;

	private PopMenu pmStatus;

	private ListView lvReservation;
	private MyReservationAdapter adapter;

	/**
	 * Holds the query sent with every load. When the status key is missing, no status filter is
	 * sent and all statuses are listed.
	 */
	private JSONObject paramsObj = new JSONObject();

	/**
	 * Request code for the detail screen. onActivityResult reloads the list only for this code.
	 */
	private static final int RC_VIEW_RESERVATION_DETAIL = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_reservation);

		initViews();
		initEvents();

		// Both keys are set before the first loadReservationList, so the opening request already
		// carries the employee and today's date.
		paramsObj.put("employeeNumber", Config.getEmployeeObj().get("number"));
		paramsObj.put("date", new Date());
		
		loadReservationList();
		// The status button shows pmStatus. The menu is built here, so it exists by the time any
		// click can arrive.
		createStatusPopMenu();
	}

	@Override
	protected void initViews() {
		lvReservation = (ListView) this.findViewById(R.id.lv_reservation);
		adapter = new MyReservationAdapter(this, lvReservation);
		
		btnReservationStatus = (Button) this.findViewById(R.id.btn_reservation_status);
		btnReservationDate = (Button) this.findViewById(R.id.btn_reservation_date);
	}

	@Override
	protected void initEvents() {
		btnReservationStatus.setOnClickListener(this);
		btnReservationDate.setOnClickListener(this);
		
		lvReservation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Bundle bundle = new Bundle();
				bundle.putLong("reservationId", id);
				// The row id is passed on as reservationId. The screen is started for a result so
				// that changes made there can trigger a reload here.
				MyReservation.this.startActivityForResult(MemberReservation.class, RC_VIEW_RESERVATION_DETAIL, bundle);
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v == btnReservationStatus) {
			pmStatus.showAsDropDown(v);
		} else if (v == btnReservationDate) {
			// The date held in paramsObj is the dialog's initial selection, so it opens on the day
			// currently listed.
			Date date = paramsObj.getDate("date");
			new SelectDateDialog(this, "选择预约的日期", date) {
				@Override
				public void onSelect(Date selectedDate) {
					paramsObj.put("date", selectedDate);
					// The button shows the today label when the chosen day matches the current
					// date. Otherwise it shows the date in the yyyy年MM月dd日 pattern.
					if (UtilsDate.isSameDay(selectedDate, new Date())) {
						btnReservationDate.setText("今日预约");
					} else {
						btnReservationDate.setText(UtilsDate.getString(selectedDate, "yyyy年MM月dd日"));
					}
					
					loadReservationList();
				}
			}.show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.calendar_actionbar_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.calendar_view) {
			startActivity(ReservationCalendarActivity.class);
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 创建状态过滤的弹出菜单
	 */
	private void createStatusPopMenu() {
		pmStatus = new PopMenu(this, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT) {
			@Override
			protected void onMenuClick(int position, String text,
					Map<String, Object> item) {
				// Value 0 belongs to the 全部 entry built below. Choosing it removes status, so the
				// server gets no status filter; any other value is sent as the filter.
				Integer status = DataConvert.toInteger(item.get("value"));
				if (status == 0) {
					paramsObj.remove("status");
				} else {
					paramsObj.put("status", status);
				}
				
				btnReservationStatus.setText(text);
				loadReservationList();
			}
		};
		// 添加状态菜单项
		JSONArray arr = new JSONArray();
		// The 全部 entry comes first with value 0, followed by one entry per ReservationStatus in
		// enum order. Each entry uses the enum's value and its localized text.
		JSONObject allObj = new JSONObject();
		allObj.put("value", 0);
		allObj.put("text", "全部");
		arr.add(allObj);
		for (ReservationStatus rs : ReservationStatus.values()) {
			JSONObject statusObj = new JSONObject();
			statusObj.put("value", rs.getValue());
			statusObj.put("text", this.getString(rs.getTextResId()));
			arr.add(statusObj);
		}
		// These keys tell the menu which JSON fields hold each entry's value and label.
		pmStatus.setIdKey("value");
		pmStatus.setTextKey("text");
		pmStatus.addJSONArrayItems(arr);
	}

	/**
	 * 加载我的预约列表
	 */
	private void loadReservationList() {
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpResult result) {
				super.onPostExecute(result);
				hideLoadingDialog();
				// A load succeeds only if the HTTP status is 200 and the decoded RequestResult
				// reports result 0. Both failure kinds show the same toast and leave the current
				// rows in place.
				if (result.getStatusCode() == 200) {
					RequestResult rr = JSON.parseObject(result.getData(),
							RequestResult.class);
					if (rr.getResult() == 0) {
						// The list is not paged, so each successful load replaces all rows.
						JSONArray arr = (JSONArray) rr.getData();
						adapter.clear();
						adapter.addJsonArray(arr);
					} else {
						showShortToast("加载预约列表失败");
					}
				} else {
					showShortToast("加载预约列表失败");
				}
			}
		};
		// 请求URL
		String url = "http://shop-server.example:8616/reservationManage/reservationList.action";
		// 设置请求参数
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("jsonParams", paramsObj.toJSONString());
		
		showLoadingDialog("数据加载中...");
		task.start(new HttpAsyncTask.HttpRequestParam(url, requestParams));

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 成功返回
		if (resultCode == RESULT_OK) {
			// Other request codes, and results other than RESULT_OK, leave the list as it is.
			switch (requestCode) {
			case RC_VIEW_RESERVATION_DETAIL:
				loadReservationList();
				break;
			}
		}
	}

	/**
	 * 预约列表适配器
	 */
	private class MyReservationAdapter extends MapAdapter {

		public MyReservationAdapter(Context context,
				AdapterView<ListAdapter> adapterView) {
			super(context, adapterView);
		}

		/**
		 * A view holder cached in the view's tag avoids repeated findViewById calls. The status
		 * text and background are set only when the item has a status.
		 */
		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater
						.inflate(R.layout.item_my_reservation, null);
			}
			ViewHolder holder = getViewHolder(convertView);

			// 获取列表数据项
			JSONObject item = (JSONObject) getItem(position);

			// 加载会员照片
			String memberNumber = item.getString("memberNumber");

			String url = UrlUtils.createGetImageUrl(null, "member",
					memberNumber, "portrait");
			// 显示会员图片
			CherryUtils.loadHttpImage(url, holder.ivPhoto, 250000, true,
					MyReservation.this.mAsyncTasks, R.drawable.employee_photo_default, null);

			// Only the hour and minute are shown, because the list covers a single day.
			holder.tvTime.setText(UtilsDate.getString(
					item.getDate("reservationTime"), "HH:mm"));
			holder.tvCustomerName.setText(item.getString("customerName"));
			holder.tvCustomerMobile.setText(item.getString("customerMobile"));
			holder.tvReservationService.setText(item
					.getString("reservationService"));
			
			Integer status = item.getInteger("status");
			if (status != null) {
				ReservationStatus rs = ReservationStatus.get(status);
				holder.tvStatus.setText(rs.getTextResId());
				holder.tvStatus.setBackgroundResource(rs.getColorResId());
			}

			return convertView;
		}

		/**
		 * The holder is created the first time a view is bound and stored in its tag. Later
		 * bindings of the recycled view get it straight from the tag.
		 */
		private ViewHolder getViewHolder(View convertView) {
			ViewHolder holder = (ViewHolder) convertView.getTag();
			if (holder == null) {
				holder = new ViewHolder();
				holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
				holder.tvCustomerName = (TextView) convertView.findViewById(R.id.tv_customer_name);
				holder.tvCustomerMobile = (TextView) convertView.findViewById(R.id.tv_customer_mobile);
				holder.tvStatus = (TextView) convertView.findViewById(R.id.tv_status);
				holder.ivPhoto = (ImageView) convertView.findViewById(R.id.iv_photo);

				holder.tvReservationService = (TextView) convertView
						.findViewById(R.id.tv_reservation_service);

				convertView.setTag(holder);
			}

			return holder;
		}

		/**
		 * Caches the row's child views. One holder is tied to each inflated row through its tag.
		 */
		private class ViewHolder {
			public TextView tvTime;
			public TextView tvCustomerName;
			public TextView tvCustomerMobile;
			public TextView tvStatus;
			public ImageView ivPhoto;

			public TextView tvReservationService;
		}

	}
}
