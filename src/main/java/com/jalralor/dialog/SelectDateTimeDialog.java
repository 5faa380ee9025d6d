/*
 * Abstract alert dialog that lets the user pick a date and a 24-hour time, starting from a given
 * Date or from the current moment. The constructor fills the two pickers from one shared Calendar
 * and sets up two buttons. The positive button writes the pickers back into that same Calendar and
 * passes the result to onSelect. The negative button calls onClear, and subclasses supply both
 * callbacks.
 */
package com.jalralor.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.jalralor.R;

import java.util.Calendar;
import java.util.Date;

@SuppressLint("InflateParams")
abstract public class SelectDateTimeDialog extends AlertDialog {
	private DatePicker dpDate;
	private TimePicker tpTime;
	/**
	 * Shared by the constructor and the confirm handler; confirming overwrites it from year down
	 * to milliseconds.
	 */
	private Calendar calendar;

	public SelectDateTimeDialog(Context context) {
		this(context, null);
	}

	public SelectDateTimeDialog(Context context, Date time) {
		this(context, null, time);
	}

	public SelectDateTimeDialog(Context context, String title, Date time) {

		super(context);

		View view = LayoutInflater.from(context).inflate(R.layout.dialog_select_date_time, null);
		setView(view);
		dpDate = (DatePicker) view.findViewById(R.id.date);
		tpTime = (TimePicker) view.findViewById(R.id.time);

		setTitle(TextUtils.isEmpty(title) ? "选择日期时间" : title);

		if (time == null)
			time = new Date();
		calendar = Calendar.getInstance();
		calendar.setTime(time);
		int year = calendar.get(Calendar.YEAR);
		// Calendar months count from zero, as DatePicker expects, so March is 2 here and passes
		// through unchanged.
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		dpDate.init(year, month, day, null);
		tpTime.setIs24HourView(true);
		tpTime.setCurrentHour(hour);
		tpTime.setCurrentMinute(minute);

		setCancelable(true);
		setCanceledOnTouchOutside(true);

		setButton(BUTTON_POSITIVE, "确定", new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				calendar.set(Calendar.YEAR, dpDate.getYear());
				calendar.set(Calendar.MONTH, dpDate.getMonth());
				calendar.set(Calendar.DAY_OF_MONTH, dpDate.getDayOfMonth());
				calendar.set(Calendar.HOUR_OF_DAY, tpTime.getCurrentHour());
				calendar.set(Calendar.MINUTE, tpTime.getCurrentMinute());
				// Zeroing seconds and milliseconds makes the result exact to the minute: a start
				// of 14:30:27.500 confirmed unchanged yields 14:30:00.000.
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				onSelect(calendar.getTime());

				dismiss();
			}
		});

		setButton(BUTTON_NEGATIVE, "清除", new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the callback runs here; AlertDialog itself closes the dialog after a button
				// handler returns.
				onClear();
			}
		});
	}

	abstract public void onSelect(Date date);

	abstract public void onClear();
}
