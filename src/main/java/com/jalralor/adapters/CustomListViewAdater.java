/*
 * Binds a list of string maps to inflated rows and keeps a running total in a separate price
 * TextView. For each row it copies the value under `from[i]` into the view with id `to[i]`: text
 * goes into TextViews, and ImageViews get an image URL built from the value. The plus and minus
 * buttons on a row change that row's "num" entry and add or subtract its "itemPrice" from the
 * total. insert and remove change the total by price times quantity. The total exists only as the
 * text of packageRegularPrice, so every change reads that text, adjusts the number and writes it
 * back.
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

/**
 * 适配器
 * 
 */
public class CustomListViewAdater extends BaseAdapter {
	/**
	 * Rows shared with the caller by reference and changed in place; the counting buttons expect
	 * "num" and "itemPrice" in each map, and image views use "dataType".
	 */
	private List<Map<String, String>> list = null;

	private LayoutInflater mInflater;
	private int resourceId;
	/**
	 * Parallel to `to`: from[i] is the map key whose value fills the view with id to[i]; the loop
	 * runs over to.length, so from needs at least as many entries.
	 */
	private String[] from;
	private int[] to;
	/**
	 * The displayed total; its text is the only place the running sum is stored.
	 */
	private TextView packageRegularPrice;

	public CustomListViewAdater(Context context, List<Map<String, String>> data, int resourceId, String[] from,
			int[] to, TextView packageRegularPrice) {
		// 初始化
		this.list = data;
		this.resourceId = resourceId;
		this.from = from;
		this.to = to;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.packageRegularPrice = packageRegularPrice;
	}

	public List<Map<String, String>> getList() {
		return list;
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
		View v = null;
		if (convertView == null) {
			// 如果为空，声明一个新对象
			v = this.mInflater.inflate(this.resourceId, parent, false);
		} else {
			// 存在的话直接应用
			v = convertView;
		}

		bindData(data, v);

		// 为加减按钮设置点击监听
		View addBut = v.findViewById(R.id.add_button);
		View subBut = v.findViewById(R.id.sub_button);
		// A fresh listener on every bind makes the buttons act on the map now shown, even when the
		// row view is recycled from another position.
		addBut.setOnClickListener(new ImageButtonOnClicKListener(data, this));
		subBut.setOnClickListener(new ImageButtonOnClicKListener(data, this));
		return v;
	}

	// 将数据绑定到view的控件上
	private void bindData(Map<String, String> data, View view) {
		// 对每一个控件进行赋值
		int count = this.to.length;
		for (int i = 0; i < count; i++) {
			// 声明 View
			View v = view.findViewById(to[i]);
			// 根据key获取值
			String key = from[i];
			String value = data.get(key);
			// The same dataType is read for every view in the row and only matters for images.
			String dataType = data.get("dataType");
			// 判断 View 类型并赋值
			if (v instanceof TextView) {
				setTextView(v, value);
			} else if (v instanceof ImageView) {
				setImageView(v, value, dataType);
			}
		}
	}

	// 给TextView设置值
	private void setTextView(View v, String value) {
		TextView tv = (TextView) v;
		tv.setText(value);
	}

	// 给ImageView设置值
	private void setImageView(View v, String value, String dataType) {
		ImageView iv = (ImageView) v;
		// The value is parsed as a long and combined with the row's dataType and "main" to form
		// the image URL.
		String url = UrlUtils.createGetImageUrl(null, dataType, DataConvert.toLong(value), "main");
		CherryUtils.loadHttpImage(url, iv, 16 * 1024, true, null, R.drawable.default_image_large, null);
	}

	/**
	 * 金额计算
	 * 
	 * @param v
	 */
	public void add(float v) {

		float rp = 0;
		// A missing or blank total counts as 0, e.g. blank text followed by add(12.5) shows 12.5.
		if (packageRegularPrice.getText() != null && !packageRegularPrice.getText().toString().trim().equals("")) {
			rp = DataConvert.toFloat(packageRegularPrice.getText());
		}
		rp += v;
		packageRegularPrice.setText(DataConvert.toString(rp));

	}

	public void sub(float value) {
		float rp = DataConvert.toFloat(packageRegularPrice.getText());
		rp -= value;
		packageRegularPrice.setText(DataConvert.toString(rp));
	}

	/**
	 * 监听事件
	 * 
	 */
	class ImageButtonOnClicKListener implements View.OnClickListener {

		// 将数据扔到map里面
		private Map<String, String> data;
		private CustomListViewAdater adater;

		public ImageButtonOnClicKListener(Map<String, String> data, CustomListViewAdater adapter) {
			this.data = data;
			this.adater = adapter;
		}

		@Override
		public void onClick(View v) {

			// Quantity and unit price are kept as strings and parsed on each click.
			String num = data.get("num");
			String itemPrice = data.get("itemPrice");

			if (v.getId() == R.id.add_button) {
				int n = DataConvert.toInteger(num) + 1;
				num = n + "";
				data.put("num", num);
				// Calls the outer adapter's add, raising the total by one unit price.
				add(DataConvert.toFloat(itemPrice));
			} else if (v.getId() == R.id.sub_button) {
				// Minus acts only while quantity is above 1, so with num "1" both the quantity and
				// the total stay as they are.
				if (DataConvert.toInteger(num) > 1) {
					int n = DataConvert.toInteger(num) - 1;
					num = n + "";
					data.put("num", num);
					sub(DataConvert.toFloat(itemPrice));
				}

			}
			// 通知adapter更新..
			adater.notifyDataSetChanged();
		}

		public Map<String, String> getData() {
			return data;
		}

		public void setData(Map<String, String> data) {
			this.data = data;
		}
	}

	public void remove(Object obj) {
		// The argument must be a row map; removing it lowers the total by price times quantity,
		// e.g. price 3.5 and num 2 subtract 7.
		Map<String, String> map = (Map<String, String>) obj;
		// 获取单价
		String price = map.get("itemPrice");
		// 获取数量
		String num = map.get("num");

		this.list.remove(map);

		this.sub(DataConvert.toFloat(price) * DataConvert.toFloat(num));

		this.notifyDataSetChanged();

	}

	public void insert(Object obj, int position) {
		// Arguments that are not maps are ignored without any change.
		if (obj instanceof Map) {
			Map<String, String> map = (Map<String, String>) obj;
			// 获取单价
			String price = map.get("itemPrice");
			// 获取数量
			String num = map.get("num");

			// position must be between 0 and the list size, and the total rises by price times
			// quantity of the inserted row.
			this.list.add(position, map);
			this.add(DataConvert.toFloat(price) * DataConvert.toFloat(num));

			this.notifyDataSetChanged();
		}

	}

}
