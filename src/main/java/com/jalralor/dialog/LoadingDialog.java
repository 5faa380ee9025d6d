/*
 * Shows a progress dialog whose message can be replaced through setMessage, which writes into the
 * layout's text view. The back key or an outside touch cancels it.
 */
package com.jalralor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.jalralor.R;

/**
 * 对话框： 进度对话框
 */
public class LoadingDialog extends Dialog
{
	private TextView tvMsg;

	public LoadingDialog(Context context)
	{
		super(context, R.style.Theme_Light_FullScreenDialogAct);

		setContentView(R.layout.dialog_loading);

		tvMsg = (TextView) findViewById(R.id.tv_loading_dialog_text);

		setCancelable(true);
		setCanceledOnTouchOutside(true);
	}

	public void setMessage(String msg)
	{
		tvMsg.setText(msg);
	}
}
