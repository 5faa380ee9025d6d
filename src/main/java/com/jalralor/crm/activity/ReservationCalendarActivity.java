/*
 * Shows the current employee's confirmed reservations for one month on a calendar, marking each
 * day with its count and opening that day's schedule when a day with reservations is tapped.
 * loadReservation requests the month around a given date and stores the returned rows in the
 * reservations field. showReservationsOnCalendar counts those rows per day, and
 * getDateReservations filters the same field on each click. Each load replaces the field
 * wholesale, so clicks see only the most recently loaded month.
 */
package com.jalralor.crm.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.enums.ReservationStatus;
import com.jalralor.utils.UtilsDate;
import com.jalralor.view.CherryCalendar;

import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ReservationCalendarActivity extends BaseActivity {

	private CherryCalendar calendar;

	/**
	 * Rows from the last successful load; null until the first response arrives, and possibly null
	 * if the response has no rows key.
	 */
	private JSONArray reservations;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_calendar);

		initViews();

		initEvents();

		// The first load passes refresh=true so the calendar redraws once the marks are added.
		// Later loads come from month changes and pass false.
		loadReservation(new Date(), true);
	}

	@Override
	protected void initViews() {
		calendar = (CherryCalendar) findViewById(R.id.calendar);
	}

	@Override
	protected void initEvents() {
		calendar.setOnCalendarClickListener(new CherryCalendar.OnCalendarClickListener() {
			@Override
			public void onCalendarClick(int row, int col, Date date) {
				JSONArray dateReservations = getDateReservations(date);

				// Days without reservations do nothing when tapped.
				if (dateReservations.size() > 0) {
					Intent intent = new Intent();
					intent.setClass(ReservationCalendarActivity.this,
							ReservationSchedule.class);
					intent.putExtra("date", UtilsDate.getString(date,
							"yyyy-MM-dd"));
					// The day's reservations travel as a JSON string, with the date as a
					// yyyy-MM-dd string; ReservationSchedule parses both back.
					intent.putExtra("reservations",
							dateReservations.toJSONString());
					startActivity(intent);
				}
			}
		});

		calendar.setOnCalendarDateChangedListener(new CherryCalendar.OnCalendarDateChangedListener() {
			@Override
			public void onCalendarDateChanged(Date date) {
				loadReservation(date, false);
			}
		});
	}

	/**
	 * 获取指定日的所有预约
	 * 
	 * @param date
	 * @return
	 */
	private JSONArray getDateReservations(Date date) {
		// Reservations are matched to the day by comparing yyyy-MM-dd strings, so the time of day
		// is ignored.
		String dateStr = UtilsDate.getString(date, "yyyy-MM-dd");

		JSONArray result = new JSONArray();

		// 预约数据尚未加载时没有可返回的预约
		if (reservations == null) {
			return result;
		}

		for (int i = 0; i < reservations.size(); i++) {
			JSONObject reservation = reservations.getJSONObject(i);
			Date d = reservation.getDate("reservationTime");
			String str = UtilsDate.getString(d, "yyyy-MM-dd");

			if (str.equals(dateStr)) {
				result.add(reservation);
			}
		}

		return result;
	}

	private void loadReservation(final Date date, final boolean refresh) {
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpResult result) {
				super.onPostExecute(result);

				if (result.getStatusCode() == HttpURLConnection.HTTP_OK) {
					try {
						logWarn(result.getData());

						JSONObject obj = JSON.parseObject(result.getData());

						// Replaces the previous month's data even when the new array is empty or
						// null.
						reservations = obj.getJSONArray("rows");

						showReservationsOnCalendar(refresh);
					} catch (Exception e) {
						showShortToast("获取预约数据失败");
					}
				} else {
					showShortToast("获取预约数据失败");
				}
			}
		};
		String url = "http://crm.example:8616/reservationManage/getMyByEmp.action";
		JSONObject jsonParams = new JSONObject();

		Calendar c = Calendar.getInstance();

		c.setTime(date);

		// 传两个日期，通常为当月第一天和最后一天
		Date st = UtilsDate.getFirstDayInMonth(c.getTime(), 1);
		Date et = UtilsDate.getLastDayInMonth(c.getTime(), 1);

		st = UtilsDate.extractDate(st);
		et = UtilsDate.extractDate(et);

		jsonParams.put("startDate", st);
		jsonParams.put("endDate", et);
		// Only confirmed reservations are requested, so the marks and schedules count no other
		// statuses.
		jsonParams.put("status", ReservationStatus.CONFIRMED.getValue());

		Map<String, String> queryParams = new HashMap<String, String>();

		// The whole filter is sent as one JSON string in the jsonParam query parameter.
		queryParams.put("jsonParam", jsonParams.toJSONString());

		// Runs on the thread-pool executor, so this request does not wait behind other AsyncTasks
		// on the serial default executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				new HttpAsyncTask.HttpRequestParam(url, queryParams));
	}

	private void showReservationsOnCalendar(boolean refresh) {
		if (reservations != null && !reservations.isEmpty()) {
			Map<String, Integer> map = new HashMap<String, Integer>();

			for (int i = 0; i < reservations.size(); i++) {
				JSONObject reservation = reservations.getJSONObject(i);
				String str = UtilsDate.getString(
						reservation.getDate("reservationTime"), "yyyy-MM-dd");
				// Counts per day; for example, two reservations on one day and one on another give
				// the marks "2预约" and "1预约".
				Integer count = map.get(str);

				if (count == null) {
					count = 1;
				} else {
					count = count + 1;
				}

				map.put(str, count);
			}

			for (String key : map.keySet()) {
				try {
					// Each key is parsed back into a Date for addMark. A key that fails to parse
					// only skips that one mark.
					Date date = UtilsDate.getDate(key);
					Integer count = map.get(key);

					calendar.addMark(date, count + "预约");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Only the initial load forces the calendar to refresh its date.
			if (refresh) {
				calendar.setCalendarDate();
			}
		}
	}
}
