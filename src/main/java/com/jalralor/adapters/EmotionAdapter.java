/*
 * Turns each emotion code such as "[smile]" into the drawable named with the prefix plus the text
 * between the brackets, and shows it in an ImageView; a code with no matching drawable is shown as
 * plain text in a TextView.
 */
package com.jalralor.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 表情适配器.
 */
public class EmotionAdapter extends BaseAdapter {
	// 表情前缀.
	public static final String RESOURCE_PREFIX = "emotion_";
	private String[] emotionCodes;
	private Context context;

	public EmotionAdapter(String[] emotionCodes, Context context) {
		super();
		this.context = context;
		this.emotionCodes = emotionCodes;
	}

	@Override
	public int getCount() {
		return emotionCodes.length;
	}

	@Override
	public Object getItem(int position) {
		return emotionCodes[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String code = emotionCodes[position];
		ImageView image = null;
		// 复用的视图可能是无图片时生成的TextView.
		if (convertView instanceof ImageView) {
			image = (ImageView) convertView;
		} else {
			image = new ImageView(context);
		}

		// An ImageView already tagged with this code is returned as is, skipping the resource
		// lookup.
		if (code.equals(image.getTag())) {
			return image;
		}

		// 表情工具类会提供表情码，如：[微笑]->微笑，"["和"]"中间的字符串就是图片名字.
		String name = RESOURCE_PREFIX + code.substring(1, code.length() - 1);
		// 通过Resources对象从本地资源中获取图片;第二个参数为图片父目录;第三个参数是包名.
		int resId = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
		// getIdentifier returns 0 when no drawable has that name, which leads to the text
		// fallback.
		if (resId > 0) {
			// 把表情码设置到Tag中，防止重复.
			image.setTag(code);
			image.setImageResource(resId);
			return image;
		}

		TextView text = new TextView(context);
		text.setText(code);
		return text;
	}
}
