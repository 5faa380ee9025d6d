/*
 * Accepts empty text unless required; otherwise it checks that the text parses as a whole or
 * decimal number within the optional min and max bounds, and shows a toast for each rejection.
 * Null bounds are not checked.
 */
package com.jalralor.validation.validations;

import android.content.Context;

import com.jalralor.activity.BaseActivity;
import com.jalralor.utils.DataConvert;
import com.jalralor.validation.ValidationExecutor;

public class NumberValidation extends ValidationExecutor {

	private Long max;
	private Long min;
	private String emptyMsg = "该项不能为空";
	private String msg = "输入数据错误";
	private boolean required;

	/**
	 * Null messages keep the defaults; min and max may be null.
	 */
	public NumberValidation(Long min, Long max, String emptyMsg, String msg,
			boolean required) {
		this.min = min;
		this.max = max;
		if (emptyMsg != null)
			this.emptyMsg = emptyMsg;
		if (msg != null)
			this.msg = msg;
		this.required = required;
	}

	private boolean isTextEmpty(String text) {
		return (text == null || text.isEmpty() || text.trim().isEmpty());
	}

	private static boolean isLong(String value) {
		try {
			Long.parseLong(value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Counts as decimal only when the text parses and contains a dot, so "1e5" is neither long nor
	 * decimal and is rejected.
	 */
	private static boolean isDouble(String value) {
		try {
			Double.parseDouble(value);
			if (value.contains("."))
				return true;
			return false;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static boolean isNumber(String value) {
		return isLong(value) || isDouble(value);
	}

	@Override
	public boolean doValidate(Context context, String text) {
		if (isTextEmpty(text)) {
			if (required) {
				BaseActivity.showShortToast(context, emptyMsg);
				return false;
			}
			return true;
		} else {
			// Whole numbers are tried first; with min 1 and max 10, "12" fails on max.
			if (isLong(text)) {
				Long value = DataConvert.toLong(text);
				if (min != null && value < min) {
					BaseActivity.showShortToast(context, msg);
					return false;
				}
				if (max != null && value > max) {
					BaseActivity.showShortToast(context, msg);
					return false;
				}
			} else if (isDouble(text)) {
				Double value = DataConvert.toDouble(text);
				if (min != null && value < (double) min) {
					BaseActivity.showShortToast(context, msg);
					return false;
				}
				if (max != null && value > (double) max) {
					BaseActivity.showShortToast(context, msg);
					return false;
				}
			} else {
				BaseActivity.showShortToast(context, msg);
				return false;
			}
		}
		return true;
	}

}
