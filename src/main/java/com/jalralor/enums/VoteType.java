package com.jalralor.enums;

/**
 * 投票类型
 */
public enum VoteType {

	/**
	 * 单选
	 */
	SINGLE("SINGLE"),

	/**
	 * 多选
	 */
	MULTI("MULTI");

	private String value;

	private VoteType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
