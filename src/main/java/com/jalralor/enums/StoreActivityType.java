/*
 * Store activity kinds, normal or vote, each keyed by a string code that the helpers compare
 * against.
 */
package com.jalralor.enums;

public enum StoreActivityType {

	/**
	 * 普通店铺活动
	 */
	NORMAL("NORMAL"),
	
	/**
	 * 店铺投票活动
	 */
	VOTE("VOTE");

	private String value;

	private StoreActivityType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * This overloads rather than overrides Object.equals; a null argument gives false.
	 */
	public boolean equals(StoreActivityType storeActivityType) {
		return storeActivityType == null ? false : this.getValue().equals(
				storeActivityType.getValue());
	}

	public boolean valueEquals(String storeActivityType) {
		return this.getValue().equals(storeActivityType);
	}

}
