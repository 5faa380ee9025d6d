/*
 * A day planner built on ListView, with one row for each hour from 0 to 23. Every row is inflated
 * once, up front, and holds a container that takes schedule item views in time order. The adapter
 * shows only the hours from startHour to endHour and hands back the prebuilt row for each one.
 * Because rows are never recycled, items already placed in a row stay there when the visible range
 * changes. addScheduleItem(s) places each item's view by its hour and also keeps the item in a
 * list; clear empties both the list and the rows. When a date is set, items from other days are
 * still stored but are not shown.
 */
package com.jalralor.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalralor.R;
import com.jalralor.utils.CherryUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Rows are inflated with a null parent because they are built in the constructor, before the list
 * can act as their parent; this annotation silences the lint warning about that.
 */
@SuppressLint("InflateParams")
public class ScheduleListView extends ListView {

    public static interface OnScheduleItemClickListener {
        void onScheduleItemClick(ScheduleItem item);
    }

    /**
     * The time decides both the hour row and the order within that row. An item with a null time
     * is never shown, although addScheduleItem still stores it. The data value is not read here;
     * it only travels back to the listener inside the item.
     */
    public static class ScheduleItem {
        public Date time;
        public String title;
        public String imageUrl;
        public Object data;

        public ScheduleItem(Date time, String title, String imageUrl, Object data) {
            this.time = time;
            this.title = title;
            this.imageUrl = imageUrl;
            this.data = data;
        }
    }

    private LayoutInflater inflater;
    private ScheduleAdapter adapter;
    /**
     * One prebuilt row per hour, indexed by HOUR_OF_DAY. The adapter returns these exact views, so
     * whatever has been added to a row stays in it.
     */
    private View[] childViews = new View[24];
    /**
     * When null, items from any day are shown; otherwise only items on the same calendar day as
     * this date are shown.
     */
    private Date date;
    /**
     * Holds every item added, including items that were not displayed; only clear() empties it.
     */
    private List<ScheduleItem> items = new ArrayList<ScheduleListView.ScheduleItem>();
    /**
     * Inclusive hour range. The setters keep it within 0..23 with start <= end, so the adapter
     * count endHour - startHour + 1 is at least 1; the defaults give 24 rows.
     */
    private int startHour = 0;
    private int endHour = 23;
    private OnScheduleItemClickListener scheduleItemClickListener;

    public ScheduleListView(Context context) {
        this(context, null);
    }

    public ScheduleListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScheduleListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.inflater = LayoutInflater.from(context);
        // In the layout editor preview, no rows are inflated and no adapter is attached.
        if (this.isInEditMode() == false) {
            this.initChildViews();
            this.adapter = new ScheduleAdapter();
            this.setAdapter(this.adapter);
        }
    }

    /**
     * Each row's label is the zero-padded hour, so i = 7 gives "07:00".
     */
    private void initChildViews() {
        for (int i = 0; i < 24; i++) {
            View view = this.inflater.inflate(R.layout.layout_schedule, null);
            TextView tvTime = (TextView) view.findViewById(R.id.time);
            tvTime.setText(String.format("%02d", i) + ":00");
            this.childViews[i] = view;
        }
    }

    /**
     * The date and the hour range are left unchanged.
     */
    public void clear() {
        this.items.clear();
        for (int i = 0; i < 24; i++) {
            LinearLayout llContainer = (LinearLayout) this.childViews[i].findViewById(R.id.container);
            llContainer.removeAllViews();
        }
    }

    /**
     * Displays the item without recording it in items. The hour comes from the default Calendar,
     * so an item at 14:35 goes into row 14, after any items whose time is earlier or equal.
     */
    public void showScheduleItem(final ScheduleItem item) {
        if (item.time == null) {
            return;
        }
        // A null date accepts any day.
        if (this.date == null || this.isSameDay(item.time, this.date) == true) {
            Calendar c = Calendar.getInstance();
            c.setTime(item.time);
            int hour = c.get(Calendar.HOUR_OF_DAY);
            LinearLayout llContainer = (LinearLayout) this.childViews[hour].findViewById(R.id.container);
            View view = this.inflater.inflate(R.layout.layout_schedule_item, null);
            // The tag carries the item so that getAddIndex can read its time when ordering later
            // inserts.
            view.setTag(item);
            CircularImage iv = (CircularImage) view.findViewById(R.id.image);
            if (item.imageUrl != null) {
                CherryUtils.loadHttpImage(item.imageUrl, iv, 250000, true, null, R.drawable.employee_photo_default, null);
            }
            // Only the image reacts to clicks. The listener field is read at click time, so a
            // listener set after the item was added still receives the click.
            iv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (scheduleItemClickListener != null) {
                        scheduleItemClickListener.onScheduleItemClick(item);
                    }
                }
            });
            int index = this.getAddIndex(llContainer, item);
            llContainer.addView(view, index);
        }
    }

    /**
     * Compares year, month and day of month in the default calendar and ignores the time of day,
     * so 09:00 and 23:59 on the same date give true.
     */
    private boolean isSameDay(Date d1, Date d2) {
        Calendar c1 = Calendar.getInstance();
        c1.setTime(d1);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(d2);
        int year1 = c1.get(Calendar.YEAR);
        int month1 = c1.get(Calendar.MONTH);
        int day1 = c1.get(Calendar.DATE);
        int year2 = c2.get(Calendar.YEAR);
        int month2 = c2.get(Calendar.MONTH);
        int day2 = c2.get(Calendar.DATE);
        if (year1 == year2 && month1 == month2 && day1 == day2) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The item is stored even when showScheduleItem skipped it because its time was null or it
     * fell on another day.
     */
    public void addScheduleItem(ScheduleItem item) {
        this.showScheduleItem(item);
        this.items.add(item);
    }

    public void addScheduleItems(List<ScheduleItem> items) {
        for (ScheduleItem item : items) {
            this.showScheduleItem(item);
            this.items.add(item);
        }
    }

    /**
     * Returns the index of the first child whose time is strictly later than the item's time.
     * Equal times therefore go after the existing ones: with children at 10:05 and 10:30, a new
     * 10:30 item gets index 2. This relies on every child's tag being a ScheduleItem with a
     * non-null time, which holds for views added by showScheduleItem.
     */
    private int getAddIndex(LinearLayout llContainer, ScheduleItem item) {
        for (int i = 0; i < llContainer.getChildCount(); i++) {
            View v = llContainer.getChildAt(i);
            ScheduleItem sitem = (ScheduleItem) v.getTag();
            if (sitem.time.getTime() > item.time.getTime()) {
                return i;
            }
        }
        return llContainer.getChildCount();
    }

    public Date getDate() {
        return date;
    }

    /**
     * Rows that are already filled are not filtered again; only later showScheduleItem calls use
     * the new date.
     */
    public void setDate(Date date) {
        this.date = date;
    }

    public int getStartHour() {
        return startHour;
    }

    /**
     * Values outside 0..23, values equal to the current one, or values above endHour are ignored
     * without notice. Any other value refreshes the adapter, so start 8 with end 18 shows 11 rows.
     */
    public void setStartHour(int startHour) {
        if (startHour < 0 || startHour > 23) {
            return;
        }
        if (this.startHour == startHour) {
            return;
        }
        if (startHour > this.endHour) {
            return;
        }
        this.startHour = startHour;
        this.adapter.notifyDataSetChanged();
    }

    public int getEndHour() {
        return endHour;
    }

    /**
     * Mirrors setStartHour: values outside 0..23, unchanged values, or values below startHour are
     * ignored.
     */
    public void setEndHour(int endHour) {
        if (endHour < 0 || endHour > 23) {
            return;
        }
        if (this.endHour == endHour) {
            return;
        }
        if (endHour < this.startHour) {
            return;
        }
        this.endHour = endHour;
        this.adapter.notifyDataSetChanged();
    }

    public OnScheduleItemClickListener getScheduleItemClickListener() {
        return scheduleItemClickListener;
    }

    public void setScheduleItemClickListener(OnScheduleItemClickListener scheduleItemClickListener) {
        this.scheduleItemClickListener = scheduleItemClickListener;
    }

    /**
     * Positions are offsets from startHour: with startHour 8, position 0 returns the 08:00 row.
     * convertView is ignored because each hour owns exactly one view.
     */
    private class ScheduleAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return endHour - startHour + 1;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return childViews[startHour + position];
        }

    }

}
