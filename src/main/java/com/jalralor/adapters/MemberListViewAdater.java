/*
 * Fills list rows from string maps in the same way: it reuses or inflates the row, then bindData
 * copies each from key into the view with the matching to id. Text views get the value as text.
 * Every ImageView, whatever its id, gets a member portrait looked up by the value as a member id.
 * There is no reply handling and no per-id image choice.
 */
package com.jalralor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalralor.R;
import com.jalralor.utils.CherryUtils;
import com.jalralor.utils.DataConvert;
import com.jalralor.utils.UrlUtils;

import java.util.List;
import java.util.Map;

public class MemberListViewAdater extends BaseAdapter {

	private List<Map<String, String>> list;
	private LayoutInflater mInflater;
	private int resourceId;
	private String[] from;
	private int[] to;
	public MemberListViewAdater(Context context, List<Map<String, String>> list,
			int resource, String[] from, int[] to) {
		this.list = list;
		this.resourceId = resource;
		this.from = from;
		this.to = to;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Map<String, String> data = list.get(position);
		View v;
		if (convertView == null) {
			v = mInflater.inflate(resourceId, parent, false);
		} else {
			v = convertView;
		}

		bindData(data, v);

		return v;
	}

	private void bindData(Map<String, String> data, View v) {

		int count = to.length;
		for (int i = 0; i < count; i++) {
			// from[i] is the key for view id to[i]; ids missing from the row give null and are
			// skipped.
			View tar = v.findViewById(to[i]);
			String key = from[i];
			// The raw map value passes through DataConvert.toString before it reaches either
			// setter.
			String value = DataConvert.toString(data.get(key));
			if (tar instanceof TextView) {
				setTextView(tar, value);
			} else if (tar instanceof ImageView) {
				setImageView(tar, value);
			}
		}
	}

	private void setTextView(View v, String value) {
		TextView tv = (TextView) v;
		tv.setText(value);
	}

	private void setImageView(View v, String value) {
		ImageView imageView = (ImageView) v;
		// The value is converted to a long and used as the member id in the portrait URL.
		String url = UrlUtils.createGetImageUrl(null, "member",
				DataConvert.toLong(value), "portrait");
		
		CherryUtils.loadHttpImage(url, imageView, 16384, true, null,
				R.drawable.employee_photo_default, null);
	}

}
