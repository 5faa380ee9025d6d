/*
 * Shows personal file entries, each with the creator's portrait, name, creation time and
 * description. getView inflates item_personal_file_list only when no recycled row is given. It
 * caches the four child views in a PersonalFileViewHolder stored as the row's tag, so reused rows
 * skip findViewById. The portrait URL is built from the entry's createEmpId as an employee id.
 */
package com.jalralor.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalralor.R;
import com.jalralor.utils.CherryUtils;
import com.jalralor.utils.UrlUtils;
import com.jalralor.view.CircularImage;

import java.util.List;
import java.util.Map;

public class PersonalFileAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<Map<String, String>> list;

	public PersonalFileAdapter(Context context, List<Map<String, String>> list) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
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

	@SuppressLint("InflateParams") @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PersonalFileViewHolder pfvh;
		if (convertView == null) {
			// Inflated with no parent, hence the lint suppression; the root's layout params from
			// the XML are not applied.
			convertView = inflater.inflate(R.layout.item_personal_file_list, null);
			pfvh = new PersonalFileViewHolder();
			pfvh.init(convertView);
			// The tag must be set here because the recycled-row branch casts getTag() straight to
			// the holder.
			convertView.setTag(pfvh);
		} else {
			pfvh = (PersonalFileViewHolder) convertView.getTag();
		}

		Map<String,String> profile = list.get(position);
		// Long.valueOf throws NumberFormatException when createEmpId is missing or not numeric;
		// "12" gives 12L.
		Long createEmpId = Long.valueOf(profile.get("createEmpId"));
		String createEmpName = profile.get("createEmpName");
		String createTime = profile.get("createTime");
		String description = profile.get("description");
		
		// 绑定参数到控件
		String url = UrlUtils.createGetImageUrl(null, "employee",
				createEmpId, "portrait");
		CherryUtils.loadHttpImage(url, pfvh.empPortraitView, 16384, true, null,
				R.drawable.employee_photo_default, null);
		pfvh.empNameView.setText(createEmpName);
		pfvh.createTimeView.setText(createTime);
		pfvh.descriptionView.setText(description);
		return convertView;
	}
	
	/**
	 * Holds one row's child views; fields are filled once by init and reused for every position
	 * the row shows.
	 */
	static class PersonalFileViewHolder {
		CircularImage empPortraitView;
		TextView     empNameView;
		TextView     createTimeView;
		TextView     descriptionView;
		private void init(View view) {
			// The view under empPortrait must be a CircularImage, or this cast fails.
			empPortraitView = (CircularImage)view.findViewById(R.id.empPortrait);
			empNameView = (TextView) view.findViewById(R.id.empName);
			createTimeView = (TextView) view.findViewById(R.id.createTime);
			descriptionView = (TextView) view.findViewById(R.id.description);
		}

	}

}
