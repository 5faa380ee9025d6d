/*
 * Base for rules that accept or reject one text value.
 */
package com.jalralor.validation;

import android.content.Context;

public abstract class ValidationExecutor extends ValidationUtil { 
	
	public abstract boolean doValidate(Context context, String text);
}
