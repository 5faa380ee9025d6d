/*
 * Shows a date-picking AlertDialog that starts on the given date, or today when none is given, and
 * passes the choice to onSelect. The calendar field keeps the starting date's time of day. OK
 * overwrites only year, month and day, so the returned Date keeps that time.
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

import com.jalralor.R;

import java.util.Calendar;
import java.util.Date;

/**
 * 对话框： 选一个日期
 */
@SuppressLint("InflateParams")
public abstract class SelectDateDialog extends AlertDialog
{
	private DatePicker dpDate;
	private Calendar calendar;

	public SelectDateDialog(Context context)
	{
		this(context, null);
	}

	public SelectDateDialog(Context context, Date selectedDate)
	{
		this(context, null, selectedDate);
	}

	public SelectDateDialog(Context context, String title, Date selectedDate)
	{
		super(context);

		View view = LayoutInflater.from(context).inflate(R.layout.dialog_select_date, null);

		setView(view);

		dpDate = (DatePicker) view.findViewById(R.id.date);

		setTitle(TextUtils.isEmpty(title) ? "选择日期" : title);

		Date date = selectedDate == null ? new Date() : selectedDate;

		calendar = Calendar.getInstance();
		calendar.setTime(date);
		int year = calendar.get(Calendar.YEAR);
		// Calendar months are zero-based, the same range DatePicker.init and getMonth use, so the
		// value passes through unchanged.
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);

		dpDate.init(year, month, day, null);

		setCancelable(true);
		setCanceledOnTouchOutside(true);

		setButton(BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				calendar.set(Calendar.YEAR, dpDate.getYear());
				calendar.set(Calendar.MONTH, dpDate.getMonth());
				calendar.set(Calendar.DAY_OF_MONTH, dpDate.getDayOfMonth());
				// The same Calendar is reused, so each OK starts from the previous result.
				// onSelect runs before the dialog is dismissed.
				onSelect(calendar.getTime());
				dismiss();
			}
		});

		setButton(BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dismiss();
			}
		});
	}

	/**
	 * 用户点击“确定”按钮时被调用
	 * 
	 * @param selectedDate
	 *            用户选择的日期
	 */
	public abstract void onSelect(Date selectedDate);
}
