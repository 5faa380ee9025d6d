/*
 * Works like the integer dialog: it inflates a money field, shows an AlertDialog on construction
 * and hands the unparsed text to onInputOk. It dismisses only when that returns true, while Cancel
 * always dismisses.
 */
package com.jalralor.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.jalralor.R;
import com.jalralor.utils.CherryUtils;
import com.jalralor.utils.DialogUtils;

/**
 * 对话框： 输入一个精确到1分钱的浮点数
 */
@SuppressLint("InflateParams")
public abstract class InputMoneyDialog
{
	public InputMoneyDialog(Context context, String title, Double currentValue)
	{
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_input_money, null);
		final EditText etNumber = (EditText) view.findViewById(R.id.number);
		if (currentValue != null)
		{
			// Prefills the formatted amount and moves the cursor to the end, so typing appends to
			// it.
			etNumber.setText(CherryUtils.formatAmount(currentValue));
			etNumber.setSelection(etNumber.getText().length());
		}
		final AlertDialog dialog = DialogUtils.showAlertDialog(context, title, "确定", null, "取消", null, view);
		// Setting the listener on the button itself replaces AlertDialog's automatic dismiss,
		// which is what lets a false result keep the dialog open.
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
