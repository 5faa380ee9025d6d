/*
 * Lets JavaScript in a WebView start an activity by class name, copying a flat JSON object into
 * the intent's extras.
 */
package com.jalralor.jsinterfaces;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.alibaba.fastjson.JSONObject;

import java.util.Set;

/**
 * 客户端 启动activity 的接口
 */
public class JSStartActivity {

	private Activity activity;

	public JSStartActivity(Activity activity) {
		this.activity = activity;
	}

	/**
	 * 启动 activity
	 * 
	 * @param className
	 *            类名
	 * @param bundleJsonStr
	 *            intent传递的参数（json字符串）
	 */
	@JavascriptInterface
	public void startActivity(String className, String bundleJsonStr) {
		Log.w("js", className + "--" + bundleJsonStr);

		Intent intent = new Intent();
		// The class is resolved in this activity's own package, so className must be a fully
		// qualified class of that app.
		intent.setClassName(this.activity, className);

		Bundle bundle = new Bundle();
		// A null or empty string still starts the activity, with an empty bundle.
		if (bundleJsonStr != null && !bundleJsonStr.isEmpty()) {
			JSONObject bundleJson = JSONObject.parseObject(bundleJsonStr);

			Set<String> keys = bundleJson.keySet();
			for (String key : keys) {
				// Each value is stored as a string, so the target activity must read every extra
				// with getString.
				bundle.putString(key, bundleJson.getString(key));
			}
		}
		intent.putExtras(bundle);
		this.activity.startActivity(intent);
	}

}
