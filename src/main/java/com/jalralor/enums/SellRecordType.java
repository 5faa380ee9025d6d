/*
 * Sell record kinds keyed by a string code equal to the constant's name; the helpers compare by
 * that code.
 */
package com.jalralor.enums;

public enum SellRecordType {

	/**
	 * 购买
	 */
	BUY("BUY"),
	
	/**
	 * 会员卡预存
	 */
	PRESTORE("PRESTORE"),
	
	/**
	 * 消费
	 */
	USE("USE"),
	/**
	 * 赠送
	 */
	GIVE("GIVE");

	private String value;

	private SellRecordType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public boolean equals(SellRecordType sellRecordType) {
		return sellRecordType == null ? false : this.getValue().equals(
				sellRecordType.getValue());
	}

	/**
	 * A null argument gives false, since String.equals never matches null.
	 */
	public boolean valueEquals(String sellRecordType) {
		return this.getValue().equals(sellRecordType);
	}

}
