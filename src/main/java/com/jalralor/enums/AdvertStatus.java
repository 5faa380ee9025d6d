/*
 * Int status codes for adverts: 0 is normal, 1 is invalid.
 */
package com.jalralor.enums;

public class AdvertStatus {
	/**
	 * 正常
	 */
	public static final int NORMAL = 0;
	/**
	 * 失效
	 */
	public static final int INVALID = 1;
}
