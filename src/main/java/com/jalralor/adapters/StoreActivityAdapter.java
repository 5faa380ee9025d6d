/*
 * Shows store activities with a holder-per-row pattern. getView inflates item_store_activity_list
 * and caches five child views in a tag-stored StoreActivityViewHolder. padding then rewrites every
 * field for the position: the activity id as text, the shop logo keyed by store number, the store
 * name, the activity main image keyed by id, and the title.
 */
package com.jalralor.adapters;

import android.annotation.SuppressLint;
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

public class StoreActivityAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<Map<String, String>> list;
	
	public StoreActivityAdapter(Context context, List<Map<String, String>> list) {
		this.list = list;
		inflater = LayoutInflater.from(context);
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
		StoreActivityViewHolder savh;
		
		if (null == convertView) {
			savh = new StoreActivityViewHolder();
			// Inflated with no parent, hence the lint suppression.
			convertView = inflater.inflate(R.layout.item_store_activity_list, null);
			savh.init(convertView);
			
			convertView.setTag(savh);
		} else {
			savh = (StoreActivityViewHolder) convertView.getTag();
		}
		// Runs for both new and recycled rows, so all five views are rewritten each time.
		padding(savh, position);
		
		return convertView;
	}
	
	private void padding(StoreActivityViewHolder savh, int position) {
		Map<String, String> map = list.get(position);
		// The id serves both as display text and as the numeric key for the main image URL.
		String id = map.get("id");
		// The store number stays a String and is passed to createGetImageUrl as such, unlike the
		// id below.
		String storeNumber = DataConvert.toString(map.get("storeNumber"));
		String storeName = map.get("storeName");
		String title = map.get("title");
		
		savh.storeActivityId.setText(id);
		
		String url = UrlUtils.createGetImageUrl(null, "shop", storeNumber,
				"logo");
		CherryUtils.loadHttpImage(url, savh.storeLogo, 1000000, true, null,
				R.drawable.default_image_small, null);
		savh.storeName.setText(storeName);
		
		// 设置活动图片
		url = UrlUtils.createGetImageUrl(null, "storeActivity", Long.valueOf(id),
				"main");
		CherryUtils.loadHttpImage(url, savh.mainImage, 1000000, true, null,
				R.drawable.default_image_large, null);
		
		savh.title.setText(title);
	}
	
	static class StoreActivityViewHolder {
		TextView 	storeActivityId;
		ImageView 	storeLogo;
		TextView 	storeName;
		ImageView 	mainImage;
		TextView	title;
		
		/**
		 * Every listed id must exist in item_store_activity_list, or the field is null and the
		 * later setText or image load fails.
		 */
		private void init(View view) {
			storeActivityId = (TextView) view.findViewById(R.id.store_activity_id);
			storeLogo = (ImageView) view.findViewById(R.id.store_activity_list_logo);
			storeName = (TextView) view.findViewById(R.id.store_activity_list_store_name);
			mainImage = (ImageView) view.findViewById(R.id.store_list_main_image);
			title = (TextView) view.findViewById(R.id.store_list_title);
		}
	}

}
