/*
 * Report reasons, each with a display label; getArray lists the labels in declaration order, with
 * TYPE1 first.
 */
package com.jalralor.enums;

/**
 * 举报类型
 */
public enum ReportTypes {
	/**
	 * 广告
	 */
	TYPE1("广告"), 
	/**
	 * 诽谤
	 */
	TYPE2("诽谤"),
	/**
	 * 反动
	 */
	TYPE3("反动"), 
	/**
	 * 低俗
	 */
	TYPE4("低俗"), 
	/**
	 * 其他
	 */
	TYPE5("其他");
	

	String type;

	private ReportTypes(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	/**
	 * Changes the label on the shared constant, so every later getType and getArray call sees the
	 * new text.
	 */
	public void setType(String type) {
		this.type = type;
	}

	public static String[] getArray() {
		ReportTypes[] rts = ReportTypes.values();
		String[] ary = new String[rts.length];
		for (int i = 0; i < rts.length; i++) {
			ary[i] = rts[i].getType();
		}
		return ary;
	}
}
