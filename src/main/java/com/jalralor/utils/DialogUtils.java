/*
 * Builds a dialog with a title, a custom view and positive and negative buttons, then shows it at
 * once.
 */
package com.jalralor.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * 对话框工具
 */
public class DialogUtils {

	/**
	 * 显示带两个按钮的对话框并返回; 监听为null时按钮也存在, 调用方可再设置按钮的点击事件
	 */
	public static AlertDialog showAlertDialog(Context context, String title, String positiveText,
			DialogInterface.OnClickListener onPositive, String negativeText,
			DialogInterface.OnClickListener onNegative, View contentView) {
		// show() creates the dialog as well as displaying it, so getButton on the returned dialog
		// gives the buttons rather than null.
		return new AlertDialog.Builder(context).setTitle(title).setView(contentView)
				.setPositiveButton(positiveText, onPositive)
				.setNegativeButton(negativeText, onNegative).show();
	}
}
