/*
 * Abstract base for list adapters whose rows are maps, leaving getView to subclasses. It holds the
 * row list and offers add, insert, remove, replace and lookup methods that change the list in
 * place and call notifyDataSetChanged. Row identity comes from the value under idKey ("id" by
 * default), converted with DataConvert.toLong.
 */
package com.jalralor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.utils.DataConvert;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class MapAdapter extends BaseAdapter {
	protected Context context;
	protected LayoutInflater inflater;
	protected List<Map<String, Object>> data;
	/**
	 * The key read by getItemId, replaceItem, getItemById and getItemPositionById; set it before
	 * relying on any of them.
	 */
	private String idKey = "id";

	public MapAdapter(Context context, List<Map<String, Object>> data) {
		this.data = data;
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	/**
	 * When a view is given, the adapter attaches itself to it; a null view skips this.
	 */
	public MapAdapter(Context context, List<Map<String, Object>> data, AdapterView<ListAdapter> adapterView) {
		this(context, data);
		if (adapterView != null) {
			adapterView.setAdapter(this);
		}
	}
	
	public MapAdapter(Context context) {
		this(context, new ArrayList<Map<String, Object>>());
	}
	
	public MapAdapter(Context context, AdapterView<ListAdapter> adapterView) {
		this(context, new ArrayList<Map<String, Object>>(), adapterView);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions return null instead of throwing.
		return position >= 0 && position < data.size() ? data.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		long l = -1;
		try {
			// The id is the row's idKey value as a long; it is -1 for out-of-range positions or
			// when conversion throws.
			l = position >= 0 && position < data.size() ? DataConvert.toLong(data.get(position).get(idKey)) : -1;
		} catch (Exception exception) {
		}
		return l;
	}

	public List<Map<String, Object>> getData() {
		return data;
	}
	
	public String getIdKey() {
		return idKey;
	}

	public void setIdKey(String idKey) {
		this.idKey = idKey;
	}

	/**
	 * 获取某一字段的值.
	 */
	public Object getItemFieldValue(int position, String key) {
		Map<String, Object> item = (Map<String, Object>) getItem(position);
		return item != null ? item.get(key) : null;
	}
	
	/**
	 * Null or empty input is ignored and triggers no refresh.
	 */
	public void addData(List<Map<String, Object>> items) {
		if (items != null && !items.isEmpty()) {
			data.addAll(items);
			notifyDataSetChanged();
		}
	}
	
	public void addData(int position, List<Map<String, Object>> items) {
		if (items != null && !items.isEmpty()) {
			data.addAll(position, items);
			notifyDataSetChanged();
		}
	}
	
	public void addJsonData(List<JSONObject> items) {
		if (items != null && !items.isEmpty()) {
			// fastjson's JSONObject implements Map<String, Object>, so the objects go into the
			// list directly.
			data.addAll(items);
			notifyDataSetChanged();
		}
	}
	
	public void addJsonData(int position, List<JSONObject> items) {
		if (items != null && !items.isEmpty()) {
			data.addAll(position, items);
			notifyDataSetChanged();
		}
	}

	public void addJsonArray(JSONArray items) {
		if (items != null && !items.isEmpty()) {
			for (int i = 0; i < items.size(); i++) {
				JSONObject obj = items.getJSONObject(i);
				data.add(obj);
			}
			notifyDataSetChanged();
		}
	}
	
	public void addJsonArray(int position, JSONArray items) {
		if (items != null && !items.isEmpty()) {
			for (int i = 0; i < items.size(); i++) {
				JSONObject obj = items.getJSONObject(i);
				// Offsetting by i keeps the array order, e.g. three objects at position 2 land at
				// 2, 3 and 4.
				data.add(position + i, obj);
			}
			notifyDataSetChanged();
		}
	}
	
	public void addItem(Map<String, Object> item) {
		if (item != null && !item.isEmpty()) {
			data.add(item);
			notifyDataSetChanged();
		}
	}
	
	public void addItem(int position, Map<String, Object> item) {
		if (item != null && !item.isEmpty()) {
			data.add(position, item);
			notifyDataSetChanged();
		}
	}

	/**
	 * An out-of-range position throws IndexOutOfBoundsException from the list.
	 */
	public void removeItem(int position) {
		data.remove(position);
		notifyDataSetChanged();
	}

	public void removeItem(Map<String, Object> item) {
		data.remove(item);
		notifyDataSetChanged();
	}

	public void clear() {
		data.clear();
		notifyDataSetChanged();
	}
	
	public void replaceItem(Map<String, Object> item) {
		// Every row whose id matches is replaced, not just the first; when none match, the list
		// stays the same but a refresh still happens.
		long id1 = DataConvert.toLong(item.get(idKey));
		for (int i = 0; i < data.size(); i++) {
			Map<String, Object> obj = data.get(i);
			long id2 = DataConvert.toLong(obj.get(idKey));
			if (id1 == id2) {
				data.set(i, item);
			}
		}
		notifyDataSetChanged();
	}
	
	public Map<String, Object> getItemById(Long id) {
		if (id != null) {
			for (Map<String, Object> map : data) {
				// Returns the first row whose converted id equals the given one; a null id returns
				// null without scanning.
				Long itemId = DataConvert.toLong(map.get(idKey));
				if (id.equals(itemId)) {
					return map;
				}
			}
			return null;
		}
		else {
			return null;
		}
	}
	
	/**
	 * Same matching as getItemById but returns the index, or -1 when nothing matches or the id is
	 * null.
	 */
	public int getItemPositionById(Long id) {
		if (id != null) {
			for (int i = 0; i < data.size(); i++) {
				Map<String, Object> item = data.get(i);
				Long itemId = DataConvert.toLong(item.get(idKey));
				if (id.equals(itemId)) {
					return i;
				}
			}
			return -1;
		}
		else {
			return -1;
		}
	}
}
