/*
 * Shows one day's reservations for the current employee as an hour-by-hour schedule, built from
 * the date and JSON array that ReservationCalendarActivity passes in the intent. onCreate parses
 * both extras, then showReservations turns each reservation into a ScheduleItem that carries the
 * member portrait URL and the original JSON. Tapping an item fetches its full detail by id and
 * shows it in ReservationDetailDialog, which fills in member and employee info and loads both
 * portraits. Missing or unparsable extras leave date or reservations null, and the screen then
 * shows only what is available.
 */
package com.jalralor.crm.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.utils.CherryUtils;
import com.jalralor.utils.DataConvert;
import com.jalralor.utils.UrlUtils;
import com.jalralor.utils.UtilsDate;
import com.jalralor.view.CircularImage;
import com.jalralor.view.ScheduleListView;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 指定日,员工预约日程表(当前员工)
 * 
 */
public class ReservationSchedule extends BaseActivity {

	private Date date;

	private JSONArray reservations;

	private ScheduleListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_reservation_schedule);

		// 接收自calendaractivity的数据
		String dateStr = getIntent().getStringExtra("date");
		String reservationStr = getIntent().getStringExtra("reservations");

		if (dateStr != null) {
			try {
				// A parse failure leaves date null, so showReservations sets neither the list date
				// nor the title.
				date = UtilsDate.getDate(dateStr);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (reservationStr != null) {
			// The array is parsed here once and read only by showReservations.
			reservations = JSON.parseArray(reservationStr);
		}

		initViews();

		initEvents();

		showReservations();
	}

	private void showReservations() {
		if (date != null) {
			listView.setDate(date);

			getActionBar().setTitle(
					UtilsDate.getString(date, "yyyy年MM月dd日") + "预约计划");
		}

		if (reservations != null) {
			List<ScheduleListView.ScheduleItem> items = new ArrayList<ScheduleListView.ScheduleItem>();

			for (int i = 0; i < reservations.size(); i++) {
				JSONObject reservation = reservations.getJSONObject(i);

				Date time = reservation.getDate("reservationTime");
				Long memberId = reservation.getLong("memberId");
				String description = reservation.getString("description");

				String url = UrlUtils.createGetImageUrl(
						null, "member", memberId, "portrait");
				
				// The original reservation JSON is kept as the item's data so the click listener
				// can read its id.
				ScheduleListView.ScheduleItem item = new ScheduleListView.ScheduleItem(time, description, url, reservation);
				
				items.add(item);
			}

			listView.addScheduleItems(items);
		}

		// The visible schedule runs from hour 8 to hour 22, whatever the reservation times are.
		listView.setStartHour(8);
		listView.setEndHour(22);
	}

	@Override
	protected void initViews() {
		listView = (ScheduleListView) findViewById(R.id.scheduleListView1);
	}

	@Override
	protected void initEvents() {
		listView.setScheduleItemClickListener(new ScheduleListView.OnScheduleItemClickListener() {
			@Override
			public void onScheduleItemClick(ScheduleListView.ScheduleItem item) {
				// The cast holds because showReservations stores each reservation JSONObject as
				// the item data.
				Long id = ((JSONObject) item.data).getLong("id");

				loadReservationDetail(id);
			}
		});
	}

	private void loadReservationDetail(Long id) {
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpResult result) {
				super.onPostExecute(result);

				if (result.getStatusCode() == HttpURLConnection.HTTP_OK) {
					// A body that fails to parse and one that parses to null both end in the same
					// failure toast.
					JSONObject obj = null;
					try {
						obj = JSON.parseObject(result.getData());
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (obj != null) {
						showReservationDetail(obj);
					} else {
						showShortToast("获取预约详情失败");
					}
				} else {
					showShortToast("获取预约详情失败");
				}
			}
		};

		Map<String, String> params = new HashMap<String, String>();

		// The Long id is converted through DataConvert.toString for the string-valued parameter
		// map.
		params.put("id", DataConvert.toString(id));

		String url = "http://crm.example:8616/reservationManage/getReservationDetail.action";

		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				new HttpAsyncTask.HttpRequestParam(url, params));
	}

	private void showReservationDetail(JSONObject reservationObj) {
		// The dialog builds and shows itself in its constructor, so no reference to it is kept.
		new ReservationDetailDialog(this, reservationObj);
	}

	/**
	 * 预约详情
	 * 
	 */
	private class ReservationDetailDialog extends Dialog {

		private TextView tvTime;
		private TextView tvMemberName;
		private TextView tvMemberMobile;
		private CircularImage ciMemberPhoto;
		private TextView tvEmpName;
		private TextView tvEmpMobile;
		private CircularImage ciEmpPhoto;
		private TextView tvDescription;

		/**
		 * The constructor does all the setup and ends by calling show, so creating the dialog
		 * displays it at once.
		 */
		public ReservationDetailDialog(Context context, JSONObject reservation) {
			super(context);

			setContentView(R.layout.layout_reservation_detail);

			tvTime = (TextView) findViewById(R.id.time);
			tvMemberName = (TextView) findViewById(R.id.member_name);
			tvMemberMobile = (TextView) findViewById(R.id.member_mobile);
			ciMemberPhoto = (CircularImage) findViewById(R.id.member_photo);
			tvEmpName = (TextView) findViewById(R.id.emp_name);
			tvEmpMobile = (TextView) findViewById(R.id.emp_mobile);
			ciEmpPhoto = (CircularImage) findViewById(R.id.emp_photo);
			tvDescription = (TextView) findViewById(R.id.description);

			// The reservation time is shown in the yyyy年MM月dd日 HH点mm分 pattern.
			Date reservationTime = reservation.getDate("reservationTime");

			tvTime.setText(UtilsDate.getString(reservationTime, "yyyy年MM月dd日 HH点mm分"));
			tvDescription.setText(reservation.getString("description"));
			tvMemberName.setText(reservation.getString("memberNickName"));
			tvMemberMobile.setText(reservation.getString("memberMobile"));

			String url = UrlUtils.createGetImageUrl(
					null, "member", reservation.getLong("memberId"), "portrait");
			
			// Member and employee portraits load with the same arguments, and both fall back to
			// the employee default drawable.
			CherryUtils.loadHttpImage(url, ciMemberPhoto, Integer.MAX_VALUE, true, mAsyncTasks, 
					R.drawable.employee_photo_default, null);

			tvEmpName.setText(reservation.getString("empName"));
			tvEmpMobile.setText(reservation.getString("empMobile"));

			url = UrlUtils.createGetImageUrl(
					null, "employee", reservation.getLong("empId"), "portrait");
			
			CherryUtils.loadHttpImage(url, ciEmpPhoto, Integer.MAX_VALUE, true, mAsyncTasks, 
					R.drawable.employee_photo_default, null);
			
			setTitle("预约详情");
			// The dialog can be dismissed with Back or by tapping outside it.
			setCancelable(true);
			setCanceledOnTouchOutside(true);
			show();
		}

	}
}
