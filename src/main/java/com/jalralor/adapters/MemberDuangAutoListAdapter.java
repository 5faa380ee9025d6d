/*
 * Fills list rows from string maps. getView reuses the recycled row or inflates a new one, then
 * bind walks the parallel from/to arrays. Each key's value goes into the matching TextView, or is
 * turned into an image URL and loaded into the matching ImageView. While binding, bind checks
 * whether any reply key holds non-empty text, and shows or hides the reply block to match. The
 * ImageView's own id decides which image kind and placeholder setView uses.
 */
package com.jalralor.adapters;

import android.content.Context;
import android.util.Log;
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

public class MemberDuangAutoListAdapter extends BaseAdapter {

	private List<Map<String, String>> list;
	private LayoutInflater mInflater;
	private int resourceId;
	private String[] from;
	private int[] to;

	public MemberDuangAutoListAdapter(Context context,
			List<Map<String, String>> list, int resource, String[] from,
			int[] to) {
		this.list = list;
		this.resourceId = resource;
		this.from = from;
		this.to = to;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Map<String, String> data = list.get(position);
		String title = data.get("title");
		// Logs the position and title at warning level on every getView call.
		Log.w("TEST", "view position:" + position + ", title:" + title);
		if (convertView == null) {
			// The row is inflated against parent without attaching it; a recycled row is rebound
			// in full, so old values are overwritten.
			convertView = mInflater.inflate(resourceId, parent, false);
		}
		bind(data, convertView);
		return convertView;
	}

	private void bind(Map<String, String> data, View view) {
		String key;

		boolean isExistReply = false;
		// from[i] is the map key for view id to[i], so from needs at least to.length entries; an
		// id not found in the row gives null and fails both instanceof checks.
		for (int i = 0; i < to.length; i++) {
			View v = view.findViewById(to[i]);
			key = from[i];
			String value = data.get(key);
			if (v instanceof TextView) {
				setView((TextView) v, value);
			} else if (v instanceof ImageView) {
				setView((ImageView) v, value);
			}

			// For example, replyContent "ok" sets the flag; if all three reply keys are null or
			// empty it stays false.
			if (!isExistReply
					&& value != null
					&& !value.isEmpty()
					&& (key.equals("replyerNickName")
							|| key.equals("replyContent") || key
								.equals("replyTime"))) {
				isExistReply = true;
			}
		}

		// Both branches are needed because a recycled row may still carry the visibility set for
		// another item.
		if (!isExistReply) {
			view.findViewById(R.id.reply_layout).setVisibility(View.GONE);
		} else {
			view.findViewById(R.id.reply_layout).setVisibility(View.VISIBLE);
		}
	}

	private void setView(TextView v, String value) {
		TextView tv = (TextView) v;
		tv.setText(value);
	}

	private void setView(ImageView v, String value) {
		ImageView iv = (ImageView) v;
		String url = null;
		int defaultResId = -1;
		// Any other ImageView id leaves url null and defaultResId -1, and both are passed to the
		// loader unchanged.
		switch (iv.getId()) {
		case R.id.main_image:
			// The map value is converted to a long and used as the duang id in the URL.
			url = UrlUtils.createGetImageUrl(null, "duang",
					DataConvert.toLong(value), "main");
			defaultResId = R.drawable.default_image_large;
			break;
		case R.id.head_portrait:
			url = UrlUtils.createGetImageUrl(null, "member",
					DataConvert.toLong(value), "portrait");
			defaultResId = R.drawable.employee_photo_default;
			break;
		}
		CherryUtils.loadHttpImage(url, iv, Integer.MAX_VALUE, true, null,
				defaultResId, null);
	}

}
