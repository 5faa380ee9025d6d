/*
 * Builds and shows an AlertDialog around one number field as soon as it is constructed, so no
 * separate show call is needed. Its own button listeners replace the dialog's default ones, so OK
 * passes the raw text to onInputOk and closes only when that returns true. Parsing and validation
 * are left to the subclass.
 */
package com.jalralor.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.jalralor.R;
import com.jalralor.utils.DataConvert;
import com.jalralor.utils.DialogUtils;

/**
 * 对话框： 输入一个整数
 */
@SuppressLint("InflateParams")
public abstract class InputIntegerDialog
{
	public InputIntegerDialog(Context context, String title, Integer currentValue)
	{
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_input_integer, null);
		final EditText etNumber = (EditText) view.findViewById(R.id.number);
		// With no current value the field starts empty.
		if (currentValue != null)
		{
			etNumber.setText(DataConvert.toString(currentValue));
		}
		final AlertDialog dialog = DialogUtils.showAlertDialog(context, title, "确定", null, "取消", null, view);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				boolean b = onInputOk(etNumber.getText().toString());
				if (b)
				{
					dialog.dismiss();
				}
			}
		});
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * 用户点击“确定”按钮时被调用，通过用户输入的字符串
	 * 
	 * @param text
	 *            用户输入的字符串
	 * @return 相关的数据已经成功处理，并应该关闭对话框
	 */
	public abstract boolean onInputOk(String text);
}
