/*
 * Accepts empty text unless required; otherwise it rejects text that the given regex does not
 * match and shows a toast. A null regex accepts any non-empty text.
 */
package com.jalralor.validation.validations;

import android.content.Context;

import com.jalralor.activity.BaseActivity;
import com.jalralor.validation.ValidationExecutor;

import java.util.regex.Pattern;

public class RegexValidation extends ValidationExecutor {
	public static final String REGEX_EMAIL = "^(\\w)+(\\.\\w+)*@(\\w)+((\\.\\w+)+)$";
	public static final String REGEX_MOBILE = "^[1][3578]\\d{9}$";
	public static final String REGEX_ID_NUMBER = "^[1-9]\\d{5}[1-9]\\d{3}((0\\d)|(1[0-2]))(([0|1|2]\\d)|3[0-1])\\d{3}([0-9]|X)$";
	private String regex = null;
	private String emptyMsg = "该项不能为空";
	private String invalidMsg = "输入数据错误";
	private boolean required = true;

	/**
	 * Messages are stored as given, so passing null replaces the defaults.
	 */
	public RegexValidation(String regex, String emptyMsg, String invalidMsg,
			boolean required) {
		this.regex = regex;
		this.emptyMsg = emptyMsg;
		this.invalidMsg = invalidMsg;
		this.required = required;
	}

	private boolean isTextEmpty(String text) {
		return (text == null || text.isEmpty() || text.trim().isEmpty());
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
			if (regex != null) {
				// The pattern is compiled on every call, and find searches for a match anywhere in
				// the text, so an unanchored pattern like \d+ accepts "ab12"; the provided
				// constants are anchored with ^ and $.
				if (!Pattern.compile(regex).matcher(text).find()) {
					BaseActivity.showShortToast(context, invalidMsg);
					return false;
				}
			}
		}
		return true;
	}
}
