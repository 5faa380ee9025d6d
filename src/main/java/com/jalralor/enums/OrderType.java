/*
 * Order kinds, each pairing a stored code with a display name; the helpers compare orders by that
 * code.
 */
package com.jalralor.enums;

/**
 * 订单类型
 */
public enum OrderType {

	/**
	 * 会员卡开通
	 */
	OPEN_MEMBERCARD("OPEN_MEMBERCARD", "会员卡开通"),
	
	/**
	 * 会员卡充值
	 */
	MEMBERCARD_RECHARGE("MEMBERCARD_RECHARGE", "会员卡充值"),
	
	/**
	 * 会员卡预存
	 */
	MEMBERCARD_PRESTORE("MEMBERCARD_PRESTORE", "会员卡预存"),
	
	/**
	 * 消费
	 */
	CHECKOUT("CHECKOUT", "消费");

	private String value;
	private String name;

	private OrderType(String value, String name) {
		this.value = value;
		this.name = name;
	}
	public String getValue() {
		return value;
	}
	public String getName() {
		return name;
	}
	
	/**
	 * This overloads Object.equals rather than overriding it, so it is chosen only when the
	 * argument's static type is OrderType; a null argument gives false.
	 */
	public boolean equals(OrderType orderType) {
		return orderType == null ? false : this.getValue().equals(orderType.getValue());
	}
	
	/**
	 * Compares the code to a raw string, so "CHECKOUT" matches CHECKOUT, while null or a different
	 * case gives false.
	 */
	public boolean valueEquals(String paymentMethod) {
		return this.getValue().equals(paymentMethod);
	}

}
