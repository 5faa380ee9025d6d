/*
 * Passes only when the checked text exactly equals another view's current text, and shows a toast
 * otherwise.
 */
package com.jalralor.validation.validations;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import com.jalralor.validation.ValidationExecutor;

public class EqualOtherValidation extends ValidationExecutor {
	private TextView other = null;
	private String msg = "输入不一致";

	public EqualOtherValidation(TextView other, String msg) {
		this.other = other;
		if (msg != null)
			this.msg = msg;
	}

	@Override
	public boolean doValidate(Context context, String text) {
		// Null text passes; the comparison is case-sensitive, so "Abc" against "abc" fails.
		if (text == null) {
			return true;
		}
		String otherText = other.getText().toString();
		boolean result = text.equals(otherText);
		if (!result)
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		return result;
	}
}
