/*
 * Lists the reservations for a single day, for either the current store or the current employee,
 * with an optional status filter. paramsObj holds the owner key, the date (today by default) and
 * the status. The date dialog and the status menu each update it and then call
 * loadReservationList. loadReservationList shows a loading dialog, posts the filters as JSON and
 * replaces the adapter's rows when the server's result code is 0. Tapping a row opens its detail
 * for a result, and an OK result triggers a reload.
 */
package com.jalralor.crm.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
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
import com.jalralor.utils.DataConvert;
import com.jalralor.utils.UtilsDate;
import com.jalralor.view.PopMenu;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class StoreReservation extends BaseActivity implements View.OnClickListener {

	/**
	 * Request code for the detail screen, which onActivityResult matches to decide whether to
	 * reload.
	 */
	private static final int RC_VIEW_RESERVATION_DETAIL = 1;

	private ListView lvReservation;
	private Button btnReservationStatus;
	private Button btnReservationDate;
	private PopMenu pmStatus;
	private MyReservationAdapter adapter;

	/**
	 * Request filters shared by the date dialog, the status menu and loadReservationList. Every
	 * request sends the whole object.
	 */
	private JSONObject paramsObj = new JSONObject();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_reservation);
		initViews();
		initEvents();

		// When a store is configured the list is filtered by store number. Otherwise it is
		// filtered by the member's number as employee.
		if (Config.getStoreObj() != null) {
			paramsObj.put("storeNumber", Config.getStoreObj().get("number"));
		} else {
			paramsObj.put("employeeMemberNumber", Config.getMemberObj().get("number"));
		}

		// The date starts as the current moment. The server is sent the whole Date, not just the
		// day.
		paramsObj.put("date", new Date());

		loadReservationList();
		// pmStatus stays null until this line runs, and the status button's click handler depends
		// on it.
		createStatusPopMenu();
	}

	@Override
	protected void initViews() {
		lvReservation = (ListView) findViewById(R.id.lv_reservation);
		adapter = new MyReservationAdapter(this, lvReservation);

		btnReservationStatus = (Button) findViewById(R.id.btn_reservation_status);
		btnReservationDate = (Button) findViewById(R.id.btn_reservation_date);
	}

	@Override
	protected void initEvents() {
		btnReservationStatus.setOnClickListener(this);
		btnReservationDate.setOnClickListener(this);

		lvReservation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Bundle bundle = new Bundle();
				// The row id becomes reservationId for MemberReservation. Its result comes back
				// through onActivityResult.
				bundle.putLong("reservationId", id);
				startActivityForResult(MemberReservation.class, RC_VIEW_RESERVATION_DETAIL, bundle);
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v == btnReservationStatus) {
			pmStatus.showAsDropDown(v);
		} else if (v == btnReservationDate) {
			// The dialog opens at the date currently used as the filter, not necessarily today.
			Date date = paramsObj.getDate("date");
			SelectDateDialog selectDateDialog = new SelectDateDialog(this, "选择预约的日期", date) {
				@Override
				public void onSelect(Date selectedDate) {
					paramsObj.put("date", selectedDate);

					// The button reads as today's reservations when the chosen day is today;
					// otherwise it shows the formatted date.
					if (UtilsDate.isSameDay(selectedDate, new Date())) {
						btnReservationDate.setText("今日预约");
					} else {
						btnReservationDate.setText(UtilsDate.getString(selectedDate, "yyyy年MM月dd日"));
					}
					loadReservationList();
				}
			};
			selectDateDialog.show();
		}
	}

	private void createStatusPopMenu() {
		pmStatus = new PopMenu(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) {
			@Override
			protected void onMenuClick(int position, String text, Map<String, Object> item) {
				Integer status = DataConvert.toInteger(item.get("value"));
				// Value 0 is the added all entry, so the status key is removed and no status
				// filter is sent.
				if (status == 0) {
					paramsObj.remove("status");
				} else {
					paramsObj.put("status", status);
				}

				btnReservationStatus.setText(text);
				loadReservationList();
			}
		};

		// Menu entries: first an all entry with value 0, then one entry per ReservationStatus in
		// enum order, each with its value and localized text.
		JSONArray arr = new JSONArray();

		JSONObject obj = new JSONObject();
		obj.put("value", 0);
		obj.put("text", "全部");
		arr.add(obj);

		for (ReservationStatus rs : ReservationStatus.values()) {
			JSONObject obj1 = new JSONObject();
			obj1.put("value", rs.getValue());
			obj1.put("text", getString(rs.getTextResId()));
			arr.add(obj1);
		}

		// Tells the menu which JSON keys hold each entry's id and its label. onMenuClick reads
		// value back from the same item map.
		pmStatus.setIdKey("value");
		pmStatus.setTextKey("text");
		pmStatus.addJSONArrayItems(arr);
	}

	private void loadReservationList() {
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpResult result) {
				super.onPostExecute(result);
				// The loading dialog is hidden on every outcome, before the response is checked.
				hideLoadingDialog();
				if (result.getStatusCode() == 200) {
					// The body is parsed as a RequestResult. A result of 0 means success, and its
					// data is the reservation array.
					RequestResult rr = JSON.parseObject(result.getData(), RequestResult.class);
					if (rr.getResult() == 0) {
						JSONArray arr = (JSONArray) rr.getData();
						// The rows are cleared and then refilled, so every load replaces the list;
						// there is no paging here.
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

		String url = "http://crm.example:8616/reservationManage/reservationList.action";
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("jsonParams", paramsObj.toJSONString());
		// The dialog is shown before the task starts and is hidden only in onPostExecute.
		showLoadingDialog("数据加载中...");
		task.start(new HttpAsyncTask.HttpRequestParam(url, requestParams));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK return from the detail screen reloads the list. Cancelling leaves it as
		// it was.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case RC_VIEW_RESERVATION_DETAIL:
				loadReservationList();
				break;
			}
		}
	}

	private class MyReservationAdapter extends MapAdapter {
		public MyReservationAdapter(Context context, AdapterView<ListAdapter> adapterView) {
			super(context, adapterView);
		}

		private class ViewHolder {
			public TextView tvMonth;
			public TextView tvDay;
			public TextView tvTime;
			public TextView tvCustomerName;
			public TextView tvReservationService;
			public TextView tvStatus;
		}

		/**
		 * Creates the holder on first use of a view, for example one just inflated with no tag,
		 * and stores it in the tag so recycled views reuse it.
		 */
		private ViewHolder getViewHolder(View convertView) {
			ViewHolder holder = (ViewHolder) convertView.getTag();
			if (holder == null) {
				holder = new ViewHolder();
				holder.tvMonth = (TextView) convertView.findViewById(R.id.tv_month);
				holder.tvDay = (TextView) convertView.findViewById(R.id.tv_day);
				holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
				holder.tvCustomerName = (TextView) convertView.findViewById(R.id.tv_customer_name);
				holder.tvReservationService = (TextView) convertView.findViewById(R.id.tv_reservation_service);
				holder.tvStatus = (TextView) convertView.findViewById(R.id.tv_status);
				convertView.setTag(holder);
			}
			return holder;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_store_reservation, null);
			}
			ViewHolder holder = getViewHolder(convertView);
			JSONObject item = (JSONObject) getItem(position);

			// Month, day and time are all formatted from the same reservationTime value.
			holder.tvMonth.setText(UtilsDate.getString(item.getDate("reservationTime"), "MM月"));
			holder.tvDay.setText(UtilsDate.getString(item.getDate("reservationTime"), "dd"));
			holder.tvTime.setText(UtilsDate.getString(item.getDate("reservationTime"), "HH:mm"));
			holder.tvCustomerName.setText(item.getString("customerName"));
			holder.tvReservationService.setText(item.getString("reservationService"));
			Integer status = item.getInteger("status");
			// When a row has no status, the status view is left as it was. Otherwise it gets that
			// status's text and its background colour.
			if (status != null) {
				ReservationStatus rs = ReservationStatus.get(status);
				holder.tvStatus.setText(rs.getTextResId());
				holder.tvStatus.setBackgroundResource(rs.getColorResId());
			}
			return convertView;
		}
	}
}
