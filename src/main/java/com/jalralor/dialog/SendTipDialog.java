/*
 * Abstract full-screen input dialog that shows itself as soon as it is built and passes the typed
 * text to onInputOk when the ok button is tapped.
 */
package com.jalralor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.jalralor.R;

public abstract class SendTipDialog extends Dialog implements View.OnClickListener {

	private ImageButton btnOk;
	private EditText etContent;
	
	public SendTipDialog(Context context) {
		super(context, R.style.Theme_Light_FullScreenDialogAct);
		
		this.setContentView(R.layout.dialog_send_tip);
		btnOk = (ImageButton)findViewById(R.id.ok);
		etContent = (EditText)findViewById(R.id.content);
		
		btnOk.setOnClickListener(this);
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		show();
	}

	@Override
	public void onClick(View v) {
		if(v == btnOk) {
			// The dialog stays open after this call; the subclass decides whether to dismiss it.
			this.onInputOk(v, etContent.getText().toString());
		}
	}
	
	/**
	 * 输入内容后执行，重写此函数
	 * @param v
	 * @param content
	 */
	abstract protected void onInputOk(View v, String content);
}
