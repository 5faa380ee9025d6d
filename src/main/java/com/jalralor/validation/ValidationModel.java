/*
 * Holds one TextView with the ValidationExecutor that checks it; isTextEmpty reads the view's
 * current text on every call and trims it, so text of only spaces counts as empty.
 */
package com.jalralor.validation;

import android.widget.TextView;

/**
 * 一个输入框和它的验证规则
 */
public class ValidationModel {

	private TextView textView;
	private ValidationExecutor validationExecutor;

	public ValidationModel(TextView textView, ValidationExecutor validationExecutor) {
		this.textView = textView;
		this.validationExecutor = validationExecutor;
	}

	public TextView getTextView() {
		return textView;
	}

	public ValidationExecutor getValidationExecutor() {
		return validationExecutor;
	}

	// 文本为null、空或只有空白
	public boolean isTextEmpty() {
		CharSequence text = textView.getText();
		return text == null || text.toString().trim().isEmpty();
	}
}
