/*
 * Finds bracketed names in text. When a drawable with that name, optionally prefixed, exists in
 * the app package, it either overlays the drawable as an image span or replaces the bracketed text
 * with given text.
 */
package com.jalralor.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpannableUtils {
	
	public static void setEmotions(SpannableString ss, Context context) {
		setEmotions(ss, "emotion_", context);
	}
	
	public static void setEmotions(SpannableString ss, String prefix, Context context) {
		// Matches a '[' followed by one or more non-']' characters and a ']', so "[]" is left
		// alone.
		Pattern p = Pattern.compile("\\[[^\\]]+\\]", Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(ss);
		while (m.find()) {
			String name = m.group();
			String str = name.substring(1, name.length() - 1);

			int start = m.start();
			int end = start + name.length();

			if (prefix != null) {
				str = prefix + str;
			}
			
			// getIdentifier returns 0 for an unknown name, so unmatched brackets stay as plain
			// text; e.g. "[smile]" with the default prefix looks up emotion_smile.
			int resId = context.getResources().getIdentifier((str), "drawable", context.getPackageName());
			if (resId > 0) {
				ImageSpan imageSpan = new ImageSpan(context, resId);
				ss.setSpan(imageSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}
	
	public static String replaceEmotionsToText(String s, String prefix, String newText, Context context) {
		String result = "";

		int pl = s.indexOf("[");
		// search the closing bracket after the opening one
		int pr = pl == -1 ? -1 : s.indexOf("]", pl);

		while (pl != -1 && pr != -1) {
			String preStr = s.substring(0, pl);
			String midStr = s.substring(pl, pr + 1);
			String str = s.substring(pl + 1, pr);
			// The consumed part is cut off, so the next search starts after this ']'. For example,
			// "a[smile]b[x]" with prefix emotion_, only emotion_smile present and newText "*"
			// yields "a*b[x]".
			s = s.substring(pr + 1);

			if (prefix != null) {
				str = prefix + str;
			}

			int resId = context.getResources().getIdentifier(str, "drawable", context.getPackageName());
			if (resId > 0) {
				result += (preStr + newText);
			} else {
				result += (preStr + midStr);
			}

			pl = s.indexOf("[");
			pr = pl == -1 ? -1 : s.indexOf("]", pl);
		}
		// Text after the last complete bracket pair is appended unchanged.
		return result + s;
	}
	
	
}
