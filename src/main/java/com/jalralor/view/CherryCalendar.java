/*
 * Draws one month from the month field, which always holds the 1st at midnight, and maps taps back
 * to the same grid. onDraw and onTouchEvent share titleHeight, weekHeight, rowHeight and cellDate,
 * so a tapped cell reports the date drawn in it. Marks are stored under a yyyy-MM-dd key, so only
 * the day of a Date matters. Tapping the outer quarters of the title moves the month and tells the
 * date-changed listener.
 */
package com.jalralor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A month calendar: a title with "<" and ">" to change month, the week days, and six rows of
 * seven day cells starting on the Sunday on or before the 1st. A day may carry a mark text.
 */
public class CherryCalendar extends View {

	public interface OnCalendarClickListener {
		void onCalendarClick(int row, int col, Date date);
	}

	public interface OnCalendarDateChangedListener {
		void onCalendarDateChanged(Date date);
	}

	private static final String[] WEEK = { "日", "一", "二", "三", "四", "五", "六" };

	private final SimpleDateFormat dayKey = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	/**
	 * Keyed by dayKey text, so a second mark for the same day replaces the first.
	 */
	private final Map<String, String> marks = new HashMap<String, String>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float density;
	/** The first day of the month shown. */
	private final Calendar month = Calendar.getInstance();
	private OnCalendarClickListener onCalendarClickListener;
	private OnCalendarDateChangedListener onCalendarDateChangedListener;
	private float downX, downY;

	public CherryCalendar(Context context) {
		this(context, null);
	}

	public CherryCalendar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CherryCalendar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		density = getResources().getDisplayMetrics().density;
		paint.setTextAlign(Paint.Align.CENTER);
		setMonth(new Date());
	}

	public void setOnCalendarClickListener(OnCalendarClickListener listener) {
		onCalendarClickListener = listener;
	}

	public void setOnCalendarDateChangedListener(OnCalendarDateChangedListener listener) {
		onCalendarDateChangedListener = listener;
	}

	public void addMark(Date date, String text) {
		marks.put(dayKey.format(date), text);
		invalidate();
	}

	/** Redraws the month shown with its marks. */
	public void setCalendarDate() {
		invalidate();
	}

	private void setMonth(Date date) {
		month.setTime(date);
		// With day 1 and the time zeroed, month.add in onTouchEvent lands on the 1st of the next
		// or previous month, and cellDate counts its offsets from the 1st.
		month.set(Calendar.DAY_OF_MONTH, 1);
		month.set(Calendar.HOUR_OF_DAY, 0);
		month.set(Calendar.MINUTE, 0);
		month.set(Calendar.SECOND, 0);
		month.set(Calendar.MILLISECOND, 0);
	}

	private float titleHeight() {
		return 44 * density;
	}

	private float weekHeight() {
		return 28 * density;
	}

	private float rowHeight() {
		// The six equal rows share the laid-out height left below the title and the week bar.
		return (getHeight() - titleHeight() - weekHeight()) / 6;
	}

	/** The date in the cell at row, col. */
	private Calendar cellDate(int row, int col) {
		Calendar c = (Calendar) month.clone();
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, so 1 - DAY_OF_WEEK steps back to the grid's
		// Sunday. If the 1st is a Wednesday (4), row 0 col 0 is 3 days before it and row 0 col 3
		// is the 1st.
		c.add(Calendar.DAY_OF_MONTH, 1 - c.get(Calendar.DAY_OF_WEEK) + row * 7 + col);
		return c;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 320 dp is the wanted width, and the height makes the day cells square: a width of 700 px
		// gives six rows of 100 px below the title and week bar.
		int width = resolveSize((int) (320 * density), widthMeasureSpec);
		int height = (int) (titleHeight() + weekHeight() + 6 * width / 7f);
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cellWidth = getWidth() / 7f;
		float rowHeight = rowHeight();
		paint.setColor(Color.BLACK);
		paint.setTextSize(18 * density);
		float titleY = titleHeight() / 2 + 6 * density;
		canvas.drawText(new SimpleDateFormat("yyyy年MM月", Locale.CHINA).format(month.getTime()), getWidth() / 2f, titleY, paint);
		canvas.drawText("<", getWidth() / 8f, titleY, paint);
		canvas.drawText(">", getWidth() * 7 / 8f, titleY, paint);
		paint.setTextSize(13 * density);
		for (int col = 0; col < 7; col++) {
			canvas.drawText(WEEK[col], cellWidth * (col + 0.5f), titleHeight() + weekHeight() / 2 + 5 * density, paint);
		}
		String today = dayKey.format(new Date());
		for (int row = 0; row < 6; row++) {
			for (int col = 0; col < 7; col++) {
				Calendar c = cellDate(row, col);
				String key = dayKey.format(c.getTime());
				float x = cellWidth * (col + 0.5f);
				float top = titleHeight() + weekHeight() + row * rowHeight;
				// Days of the neighbouring months are drawn light gray, and today's cell is drawn
				// red over either colour.
				boolean inMonth = c.get(Calendar.MONTH) == month.get(Calendar.MONTH);
				paint.setColor(key.equals(today) ? Color.RED : inMonth ? Color.BLACK : Color.LTGRAY);
				paint.setTextSize(16 * density);
				canvas.drawText("" + c.get(Calendar.DAY_OF_MONTH), x, top + rowHeight * 0.45f, paint);
				String mark = marks.get(key);
				if (mark != null) {
					paint.setColor(0xffff6699);
					paint.setTextSize(10 * density);
					canvas.drawText(mark, x, top + rowHeight * 0.8f, paint);
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			float x = event.getX(), y = event.getY();
			// A finger that moved more than 10 dp between down and up counts as a drag and is
			// ignored.
			if (Math.abs(x - downX) > 10 * density || Math.abs(y - downY) > 10 * density) {
				return true;
			}
			if (y < titleHeight()) {
				// Only the outer quarters of the title, where < and > are drawn, change the month;
				// the middle half does nothing.
				if (x < getWidth() / 4f || x > getWidth() * 3 / 4f) {
					month.add(Calendar.MONTH, x < getWidth() / 4f ? -1 : 1);
					invalidate();
					if (onCalendarDateChangedListener != null) {
						onCalendarDateChangedListener.onCalendarDateChanged(month.getTime());
					}
				}
			} else if (y >= titleHeight() + weekHeight()) {
				// Taps on the week bar match neither branch. Row and col are clamped, so a tap on
				// the last pixel row or column maps to the last cell.
				int row = Math.min(5, (int) ((y - titleHeight() - weekHeight()) / rowHeight()));
				int col = Math.min(6, (int) (x / (getWidth() / 7f)));
				if (onCalendarClickListener != null) {
					onCalendarClickListener.onCalendarClick(row, col, cellDate(row, col).getTime());
				}
			}
		}
		// Returning true for every event keeps the view receiving the UP that follows its DOWN.
		return true;
	}
}
