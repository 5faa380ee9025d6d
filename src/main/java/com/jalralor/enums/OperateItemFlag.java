package com.jalralor.enums;

/**
 * 列表项的操作方式: 选择该项(返回给调用界面), 否则为查看
 */
public enum OperateItemFlag {

	SELECT_ITEM("SELECT_ITEM");

	private String value;

	private OperateItemFlag(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public static String getValue(OperateItemFlag flag) {
		return flag.getValue();
	}
}
