/*
 * Validates an identity number text. Blank text fails with emptyMsg only when required and passes
 * otherwise. Non-blank text must match REGEX_ID_NUMBER and also carry the right check character,
 * or invalidMsg is toasted.
 */
package com.jalralor.validation.validations;

import android.content.Context;

import com.jalralor.activity.BaseActivity;
import com.jalralor.validation.ValidationExecutor;

/**
 * 18位身份证号: 格式同RegexValidation.REGEX_ID_NUMBER, 并检查校验位
 */
public class IDNumberValidation extends ValidationExecutor {
	private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
	private static final String CHECK_CODES = "10X98765432";
	private String emptyMsg;
	private String invalidMsg;
	private boolean required;

	public IDNumberValidation(String emptyMsg, String invalidMsg, boolean required) {
		this.emptyMsg = emptyMsg;
		this.invalidMsg = invalidMsg;
		this.required = required;
	}

	@Override
	public boolean doValidate(Context context, String text) {
		if (text == null || text.trim().isEmpty()) {
			if (required) {
				BaseActivity.showShortToast(context, emptyMsg);
				return false;
			}
			return true;
		}
		// Because || short-circuits, checkCodeMatches only runs on text that matched the pattern;
		// it reads characters 0 to 17.
		if (!text.matches(RegexValidation.REGEX_ID_NUMBER) || !checkCodeMatches(text)) {
			BaseActivity.showShortToast(context, invalidMsg);
			return false;
		}
		return true;
	}

	private boolean checkCodeMatches(String id) {
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			sum += (id.charAt(i) - '0') * WEIGHTS[i];
		}
		// The weighted digit sum modulo 11 picks the expected last character: a sum of 25 gives
		// index 3, so the text must end with CHECK_CODES.charAt(3).
		return CHECK_CODES.charAt(sum % 11) == id.charAt(17);
	}
}
