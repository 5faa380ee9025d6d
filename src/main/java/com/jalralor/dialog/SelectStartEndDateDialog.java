/*
 * Abstract full-width dialog with two date pickers for choosing a date range, starting from given
 * dates or today. On confirm, each picked day becomes a Date through UtilsDate.extractDate, and
 * both go to onSelect. The boolean that onSelect returns decides whether the dialog closes. The
 * cancel button closes it by default, but its text and listener can be replaced after
 * construction.
 */
package com.jalralor.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.jalralor.R;
import com.jalralor.utils.UtilsDate;

import java.util.Calendar;
import java.util.Date;

@SuppressLint("InflateParams")
abstract public class SelectStartEndDateDialog extends Dialog {

	private TextView tvTitle;
	private DatePicker dpStart;
	private DatePicker dpEnd;
	private Button btnOk;
	private Button btnCancel;

	public SelectStartEndDateDialog(Context context) {
		this(context, null, null);
	}

	public SelectStartEndDateDialog(Context context, Date startDate, Date endDate) {
		this(context, null, startDate, endDate);
	}

	public SelectStartEndDateDialog(Context context, String title, Date startDate, Date endDate) {
		super(context, R.style.Theme_Light_FullScreenDialogAct);

		setContentView(R.layout.dialog_select_start_end_date);

		setCancelable(true);
		setCanceledOnTouchOutside(true);

		// Stretches the window to screen width with 10 px padding on each side and lets the height
		// follow the content.
		Window win = this.getWindow();
		win.getDecorView().setPadding(10, 0, 10, 0);
		WindowManager.LayoutParams lp = win.getAttributes();
		lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		win.setAttributes(lp);

		tvTitle = (TextView) findViewById(R.id.tv_title);
		dpStart = (DatePicker) findViewById(R.id.dp_start);
		dpEnd = (DatePicker) findViewById(R.id.dp_end);
		btnOk = (Button) findViewById(R.id.btn_ok);
		btnCancel = (Button) findViewById(R.id.btn_cancel);

		tvTitle.setText(TextUtils.isEmpty(title) ? "选择日期范围" : title);

		// Each null bound falls back to the current date on its own, so passing only a start gives
		// a range that ends today.
		if (startDate == null)
			startDate = new Date();
		if (endDate == null)
			endDate = new Date();

		Calendar c = Calendar.getInstance();
		c.setTime(startDate);
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		dpStart.init(year, month, day, null);

		c.setTime(endDate);
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH);
		day = c.get(Calendar.DAY_OF_MONTH);
		dpEnd.init(year, month, day, null);

		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A fresh Calendar starts at the current time of day; only year, month and day are
				// replaced, and the time part is left to UtilsDate.extractDate.
				Calendar c = Calendar.getInstance();
				c.set(Calendar.YEAR, dpStart.getYear());
				c.set(Calendar.MONTH, dpStart.getMonth());
				c.set(Calendar.DAY_OF_MONTH, dpStart.getDayOfMonth());
				Date startDate = UtilsDate.extractDate(c.getTime());

				// Reusing c is fine because startDate has already been taken out as its own Date.
				c.set(Calendar.YEAR, dpEnd.getYear());
				c.set(Calendar.MONTH, dpEnd.getMonth());
				c.set(Calendar.DAY_OF_MONTH, dpEnd.getDayOfMonth());
				Date endDate = UtilsDate.extractDate(c.getTime());

				// No ordering check is made here; onSelect can reject an end before the start by
				// returning false, which keeps the dialog open for correction.
				if(onSelect(startDate, endDate))
					dismiss();
			}
		});
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	abstract public boolean onSelect(Date startDate, Date endDate) ;

	public void setCancelButtonText(String text)
	{
		btnCancel.setText(text);
	}
	
	/**
	 * Replaces the default listener, so the caller's listener must dismiss the dialog itself if it
	 * should close.
	 */
	public void setCancelButtonClickListener(View.OnClickListener l)
	{
		btnCancel.setOnClickListener(l);
	}
}
