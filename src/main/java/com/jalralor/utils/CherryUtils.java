package com.jalralor.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.imageloader.ImageLoader;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 通用工具
 */
public class CherryUtils {

	// 金额, 保留两位小数, 不带符号; null为0.00
	public static String formatAmount(Double amount) {
		if (amount == null) {
			amount = 0D;
		}
		return BigDecimal.valueOf(amount).setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	// 折扣(百分比), 100或null为无折扣, 如85为8.5折
	public static String formatDiscount(Integer discount) {
		if (discount == null || discount == 100) {
			return "无折扣";
		}
		return discount / 10.0 + "折";
	}

	// 四舍五入保留scale位小数
	public static double round(double value, int scale) {
		return BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP).doubleValue();
	}

	/**
	 * 加载网络图片; url为空时显示defaultResId(-1为不显示)
	 */
	public static void loadHttpImage(String url, ImageView iv, int maxPixels, boolean useCache,
			List<AsyncTask> tasks, int defaultResId, ImageLoader.ImageLoaderListener listener) {
		if (url == null || url.isEmpty()) {
			showDefaultImage(iv, defaultResId);
			return;
		}
		ImageLoader.fromHttp(url, iv).setMaxPixels(maxPixels).setUseCache(useCache).setAsyncTaskList(tasks)
				.setLoadingImageResId(defaultResId).setFailImageResId(defaultResId).setLoaderListener(listener)
				.load();
	}

	// 加载本地图片文件
	public static void loadFileImage(String path, ImageView iv, int maxPixels, boolean useCache,
			List<AsyncTask> tasks, int defaultResId, ImageLoader.ImageLoaderListener listener) {
		if (path == null || path.isEmpty()) {
			showDefaultImage(iv, defaultResId);
			return;
		}
		ImageLoader.fromFile(path, iv).setMaxPixels(maxPixels).setUseCache(useCache).setAsyncTaskList(tasks)
				.setLoadingImageResId(defaultResId).setFailImageResId(defaultResId).setLoaderListener(listener)
				.load();
	}

	private static void showDefaultImage(ImageView iv, int defaultResId) {
		ImageLoader.clearLoader(iv);
		if (defaultResId > 0) {
			iv.setImageResource(defaultResId);
		} else {
			iv.setImageBitmap(null);
		}
	}

	/**
	 * 转成字符串Map的列表, dateKeys中的日期用datePattern格式化, datePattern为null时按style格式化
	 */
	public static List<Map<String, String>> parse(JSONArray array, String[] dateKeys, String style,
			String datePattern) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		if (array != null) {
			for (int i = 0; i < array.size(); i++) {
				list.add(parse(array.getJSONObject(i), dateKeys, style, datePattern));
			}
		}
		return list;
	}

	public static Map<String, String> parse(JSONObject obj, String[] dateKeys, String style, String datePattern) {
		Map<String, String> map = new HashMap<String, String>();
		List<String> dates = dateKeys == null ? new ArrayList<String>() : Arrays.asList(dateKeys);
		for (String key : obj.keySet()) {
			if (dates.contains(key) && obj.get(key) != null) {
				Date date = obj.getDate(key);
				if (datePattern != null) {
					map.put(key, UtilsDate.getString(date, datePattern));
				} else if ("duang".equals(style)) {
					map.put(key, getFriendlyTime(date));
				} else {
					map.put(key, UtilsDate.getDateTimeStr(date));
				}
			} else {
				map.put(key, DataConvert.toString(obj.get(key)));
			}
		}
		return map;
	}

	// 刚刚、N分钟前、N小时前, 一天以上显示日期时间
	private static String getFriendlyTime(Date date) {
		long minutes = (System.currentTimeMillis() - date.getTime()) / 60000;
		if (minutes < 1) {
			return "刚刚";
		} else if (minutes < 60) {
			return minutes + "分钟前";
		} else if (minutes < 24 * 60) {
			return minutes / 60 + "小时前";
		}
		return UtilsDate.getDateTimeStr(date);
	}

	public static String listToString(List<String> list, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(list.get(i));
		}
		return sb.toString();
	}

	// 32位小写十六进制MD5
	public static String stringToMD5(String s) {
		try {
			byte[] bytes = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// 扩展名, 包含"."; 没有时返回""
	public static String getFileExt(String fileName) {
		if (fileName == null) {
			return "";
		}
		int i = fileName.lastIndexOf('.');
		if (i < 0 || i < fileName.lastIndexOf('/')) {
			return "";
		}
		return fileName.substring(i);
	}

	// 按宽高比设置高度
	public static void setViewAspect(View view, double ratio) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		lp.height = (int) (view.getWidth() / ratio);
		view.setLayoutParams(lp);
	}

	public static String getVersionName(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? "" : info.versionName;
	}

	public static int getVersionCode(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? 0 : info.versionCode;
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (Exception e) {
			return null;
		}
	}

	// 有姓名显示姓名, 否则显示昵称
	public static String getShowName(String name, String nickName) {
		return name == null || name.isEmpty() ? nickName : name;
	}

	// 两点间的距离(公里)
	public static double getDistance(double lat1, double lng1, double lat2, double lng2) {
		double radLat1 = Math.toRadians(lat1);
		double radLat2 = Math.toRadians(lat2);
		double a = Math.sin((radLat2 - radLat1) / 2);
		double b = Math.sin(Math.toRadians(lng2 - lng1) / 2);
		return 2 * 6371.0 * Math.asin(Math.sqrt(a * a + Math.cos(radLat1) * Math.cos(radLat2) * b * b));
	}
}
