/*
 * Wraps a ListView in a PopupWindow to show a menu of map-backed entries and leaves the response
 * to the subclass's onMenuClick. Entries come from maps, strings or a JSON array and are held by a
 * MapAdapter, and each row shows the value under textKey. selectPosition ties taps, programmatic
 * clicks and row highlighting together, and the highlighted row is whichever index was last
 * chosen.
 */
package com.jalralor.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.jalralor.R;
import com.jalralor.adapters.MapAdapter;
import com.jalralor.utils.DataConvert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("InflateParams")
public abstract class PopMenu {

    /**
     * -1 means nothing chosen; clearItem resets to it.
     */
    private int selectPosition = -1;
    private ListView listView;
    private PopupWindow popupWindow;
    private String idKey = "id";
    /**
     * Key read both for the row text and for the text passed to onMenuClick.
     */
    private String textKey = "text";
    private MapAdapter adapter;

    public PopMenu(Context context, int width, int height) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_pop_menu, null);
        this.listView = (ListView) view.findViewById(R.id.menu_list);
        // The adapter starts empty; the add methods fill it.
        adapter = new PopAdapter(context, new ArrayList<Map<String, Object>>(), this.listView);
        this.listView.setAdapter(adapter);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The popup closes, then onMenuClick runs, and selectPosition changes only
                // afterwards, so during the callback getSelectPosition still gives the previous
                // choice.
                dismiss();
                // Reads the adapter field at tap time, so one set through setAdapter is used.
                Map<String, Object> item = (Map<String, Object>) adapter.getItem(position);
                onMenuClick(position, DataConvert.toString(item.get(textKey)), item);
                selectPosition = position;
            }
        });
        popupWindow = new PopupWindow(view, width, height);
        // A background drawable lets the PopupWindow dismiss on outside touches.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
    }

    /**
     * Runs the same callback as a tap without opening or closing the popup, and sets
     * selectPosition before onMenuClick. Positions outside 0 to count − 1 are ignored.
     */
    public void click(int position) {
        if (position >= 0 && position < adapter.getCount()) {
            selectPosition = position;
            Map<String, Object> item = (Map<String, Object>) adapter.getItem(position);
            String text = DataConvert.toString(item.get(textKey));
            onMenuClick(position, text, item);
        }
    }

    public void setWidth(int width) {
        this.popupWindow.setWidth(width);
    }

    public void setHeight(int height) {
        this.popupWindow.setHeight(height);
    }

    public void setBackground(int colorId) {
        this.listView.setBackgroundResource(colorId);
    }

    /**
     * Replaces the built-in listener, so taps then no longer dismiss the popup or reach
     * onMenuClick.
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        listView.setOnItemClickListener(listener);
    }

    public void addItems(List<Map<String, Object>> items) {
        adapter.addData(items);
    }

    public void addItems(String[] items) {
        for (String s : items) {
            Map<String, Object> obj = new HashMap<String, Object>();
            // Stored under the literal key "text", which matches textKey only while textKey keeps
            // its default.
            obj.put("text", s);
            adapter.addItem(obj);
        }
    }

    public void addJSONArrayItems(JSONArray arr) {
        adapter.addJsonArray(arr);
    }

    public void addItem(Map<String, Object> obj) {
        adapter.addItem(obj);
    }

    public void addItem(String s) {
        Map<String, Object> obj = new HashMap<String, Object>();
        obj.put("text", s);
        adapter.addItem(obj);
    }

    public void clearItem() {
        adapter.clear();
        // Resetting to -1 keeps an old index from highlighting a row in the new list.
        selectPosition = -1;
    }

    public List<Map<String, Object>> getData() {
        return adapter.getData();
    }

    /**
     * 根据传入的view来定位弹出窗口，使其在view的下方显示
     */
    public void showAsDropDown(View parent) {
        // Opens just below the anchor in screen coordinates: an anchor at (40, 100) with height 48
        // places the window at (40, 148).
        int[] p = new int[2];
        parent.getLocationOnScreen(p);
        popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, p[0], p[1] + parent.getHeight());
        // Focus and outside touch are set after showing, so update() is called to apply them to
        // the open window.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.update();
        if (selectPosition > 0) {
            listView.setSelection(selectPosition);
        }
    }

    public void showAsDropDown(View parent, int x, int y) {
        // x and y are used as given, not offset from parent.
        popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, x, y);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.update();
    }

    public void setAdapter(MapAdapter adapter) {
        // Later taps and add calls go to the new adapter, since they all read this field.
        this.adapter = adapter;
        this.listView.setAdapter(adapter);
    }

    public MapAdapter getAdapter() {
        return this.adapter;
    }

    protected abstract void onMenuClick(int id, String text, Map<String, Object> data);

    public void dismiss() {
        popupWindow.dismiss();
    }

    public String getIdKey() {
        return idKey;
    }

    public void setIdKey(String idKey) {
        this.idKey = idKey;
    }

    public String getTextKey() {
        return textKey;
    }

    public void setTextKey(String textKey) {
        this.textKey = textKey;
    }

    public int getSelectPosition() {
        return selectPosition;
    }

    public void setSelectPosition(int selectPosition) {
        this.selectPosition = selectPosition;
    }

    public Object getSelectItem() {
        return this.adapter.getItem(selectPosition);
    }

    private final class PopAdapter extends MapAdapter {

        public PopAdapter(Context context, List<Map<String, Object>> data, ListView listView) {
            super(context, data, listView);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                // Rows are inflated once and reused through the holder tag; only text and color
                // are set on each call.
                convertView = LayoutInflater.from(context).inflate(R.layout.item_pop_menu, null);
                holder = new ViewHolder();
                convertView.setTag(holder);
                holder.tvMenuTitle = (TextView) convertView.findViewById(R.id.text);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Map<String, Object> item = (Map<String, Object>) this.getItem(position);
            final String text = DataConvert.toString(item.get(textKey));
            holder.tvMenuTitle.setText(text);
            // getView reads selectPosition at draw time: the chosen row is blue and the rest dark
            // gray.
            if (selectPosition == position) {
                holder.tvMenuTitle.setTextColor(0xff0099ff);
            } else {
                holder.tvMenuTitle.setTextColor(0xff222222);
            }
            return convertView;
        }

        private final class ViewHolder {
            TextView tvMenuTitle;
        }
    }
}
