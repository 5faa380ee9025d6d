/*
 * Process-wide static state: storage paths under external storage, amount limits used by form
 * validation, the current member, store and employee objects, a store count and a restart flag.
 * All fields are plain statics with no locking, and they start empty again whenever the process
 * restarts. Only the member is restored, lazily, from the saved "jsonMember" setting; the store
 * and employee stay null until they are set again.
 */
package com.jalralor.config;

import android.os.Environment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.Cherry;

/**
 * 全局配置和登录信息
 */
public class Config {

	// 数据目录
	public static final String DATA_PATH = Environment.getExternalStorageDirectory() + "/JalraLor/";
	// 临时文件目录, 上传后其中的文件会被删除
	public static final String TEMP_PATH = DATA_PATH + "temp/";
	public static final String LOG_PATH = DATA_PATH + "log/";
	// 聊天图片目录
	public static final String CHAT_IMAGE_PATH = DATA_PATH + "chat/";
	// 拍照临时文件
	public static final String TAKE_PHOTO_TEMP_FILE = TEMP_PATH + "take_photo.jpg";
	// 裁剪临时文件
	public static final String CROP_TEMP_FILE = TEMP_PATH + "crop.jpg";

	// 最大充值金额
	public static final Long MAX_RECHARGE_AMOUNT = 100000L;
	// 最大赠送金额
	public static final Long MAX_GIVING_AMOUNT = 50000L;

	// 屏幕密度, 由BaseActivity设置
	public static float screenDensity;

	/**
	 * Null means not loaded yet; getMemberObj fills it on first read.
	 */
	private static JSONObject memberObj;
	private static JSONObject storeObj;
	private static JSONObject employeeObj;
	private static int storeCount;
	/**
	 * Read and cleared in BaseActivity.onResume.
	 */
	private static boolean needRestart;

	/**
	 * 当前会员; 进程重启后从保存的"jsonMember"恢复
	 */
	public static JSONObject getMemberObj() {
		// After setMemberObj(null), the next read loads again from the settings. Null is returned
		// only when no saved member exists either.
		if (memberObj == null) {
			String json = Cherry.getSetting().getString("jsonMember", null);
			if (json != null) {
				memberObj = JSON.parseObject(json);
			}
		}
		return memberObj;
	}

	public static void setMemberObj(JSONObject memberObj) {
		Config.memberObj = memberObj;
	}

	// 当前登录的店铺, null表示未登录到店铺
	public static JSONObject getStoreObj() {
		return storeObj;
	}

	public static void setStoreObj(JSONObject storeObj) {
		Config.storeObj = storeObj;
	}

	// 当前店铺的员工信息
	public static JSONObject getEmployeeObj() {
		return employeeObj;
	}

	public static void setEmployeeObj(JSONObject employeeObj) {
		Config.employeeObj = employeeObj;
	}

	public static int getStoreCount() {
		return storeCount;
	}

	public static void setStoreCount(int storeCount) {
		Config.storeCount = storeCount;
	}

	// 是否需要重新进入主界面
	public static boolean isNeedRestart() {
		return needRestart;
	}

	public static void setNeedRestart(boolean needRestart) {
		Config.needRestart = needRestart;
	}
}
