/*
 * Shows a dialog with a title and one text field, and the dialog itself is the click listener for
 * both buttons. OK passes the text and the clicked button to onInputOk and dismisses only on true;
 * Cancel dismisses. The setters return the dialog so calls can be chained after construction.
 */
package com.jalralor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalralor.R;

/**
 * 对话框： 输入文字
 */
public abstract class InputTextDialog extends Dialog implements View.OnClickListener
{
	private Button btnOk;
	private Button btnCancel;
	private EditText edText;
	private TextView tvTitle;

	public InputTextDialog(Context context, String text, String title)
	{
		// Defaults to plain multi-line text input.
		this(context, text, title, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
	}

	public InputTextDialog(Context context, String text, String title, int inputType)
	{
		super(context, R.style.Theme_Light_FullScreenDialogAct);

		setContentView(R.layout.dialog_input_text);

		btnOk = (Button) findViewById(R.id.btn_ok);
		btnCancel = (Button) findViewById(R.id.btn_cancel);
		edText = (EditText) findViewById(R.id.et_text);
		edText.setInputType(inputType);
		tvTitle = (TextView) findViewById(R.id.tv_title);

		edText.setText(text);
		tvTitle.setText(title);

		btnOk.setOnClickListener(this);
		btnCancel.setOnClickListener(this);

		setCancelable(true);
		setCanceledOnTouchOutside(true);
	}

	@Override
	public void onClick(View v)
	{
		// Buttons are told apart by identity, so any other view routed here does nothing.
		if (v == btnOk)
		{
			if (onInputOk(edText.getText().toString(), v))
			{
				dismiss();
			}
		}
		else if (v == btnCancel)
		{
			dismiss();
		}
	}

	/**
	 * 用户点击“确定”按钮时被调用，通过用户输入的字符串
	 * 
	 * @param text
	 *            用户输入的字符串
	 * @return 相关的数据已经成功处理，并应该关闭对话框
	 */
	protected abstract boolean onInputOk(String text, View v);

	public InputTextDialog setTextLines(int lines)
	{
		edText.setLines(lines);
		return this;
	}

	/**
	 * Sets the layout's own title text view, not the window title that Dialog.setTitle would set.
	 */
	public InputTextDialog setTitle(String title)
	{
		tvTitle.setText(title);
		return this;
	}

	public InputTextDialog setTitleRes(int resId)
	{
		tvTitle.setText(resId);
		return this;
	}

	/**
	 * Colors the title's parent view rather than the text view itself.
	 */
	public InputTextDialog setTitleBackgroundColor(int color)
	{
		((View) tvTitle.getParent()).setBackgroundColor(color);
		return this;
	}

	public InputTextDialog setTitleBackgroundResource(int resId)
	{
		((View) tvTitle.getParent()).setBackgroundResource(resId);
		return this;
	}
}
