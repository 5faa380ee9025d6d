/*
 * Advert placement types, each pairing a display name with the string stored in the t_advert type
 * column.
 */
package com.jalralor.enums;

/**
 * t_advert 表 type 字段枚举
 */
public enum AdvertType {

	/**
	 * 醇享APP首页顶部图片
	 */
	CX_APP_MAIN_TOP("醇享APP首页顶部滚动广告", "cx_app_main_top"),

	/**
	 * 醇享人生APP首页顶部图片
	 */
	CXRS_APP_MAIN_TOP("醇享人生APP首页顶部滚动广告", "cxrs_app_main_top");

	private String name;
	private String value;

	private AdvertType(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	/**
	 * The value is the lowercase column string, for example "cx_app_main_top".
	 */
	public String getValue() {
		return value;
	}

}
