/*
 * Shows a screen-wide dialog with two digit wheels that together give a two-digit discount, and
 * hands the result to the subclass. The constructor splits the given value into i1 (tens) and i2
 * (units). The wheel listeners keep those fields current. The OK button combines them and calls
 * onInputOk, closing only when it returns true.
 */
package com.jalralor.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.jalralor.R;
import com.jalralor.utils.DataConvert;
import com.jalralor.view.PickerView;

import java.util.ArrayList;
import java.util.List;

/**
 * 对话框： 输入折扣
 */
@SuppressLint("InflateParams")
public abstract class InputDiscountDialog extends Dialog
{
	private TextView tvTitle;
	private Button btnOk;
	private Button btnCancel;
	private PickerView pv1;
	private PickerView pv2;
	private int i1;
	private int i2;

	public InputDiscountDialog(Context context)
	{
		this(context, null, null);
	}

	public InputDiscountDialog(Context context, Integer discount)
	{
		this(context, null, discount);
	}

	@SuppressWarnings("deprecation")
	public InputDiscountDialog(Context context, String title, Integer discount)
	{
		super(context, R.style.Theme_Light_FullScreenDialogAct);

		setContentView(R.layout.dialog_input_discount);

		setCancelable(true);
		setCanceledOnTouchOutside(true);

		Window win = getWindow();
		win.getDecorView().setPadding(10, 0, 10, 0);
		// Makes the window as wide as the screen, inset by 10 pixels of decor padding on each
		// side, and only as tall as its content.
		WindowManager.LayoutParams lp = win.getAttributes();
		lp.width = WindowManager.LayoutParams.FILL_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		win.setAttributes(lp);

		tvTitle = (TextView) findViewById(R.id.tv_title);
		btnOk = (Button) findViewById(R.id.btn_ok);
		btnCancel = (Button) findViewById(R.id.btn_cancel);

		tvTitle.setText(TextUtils.isEmpty(title) ? "请输入折扣(0.0折为无折扣)" : title);

		pv1 = (PickerView) findViewById(R.id.picker1);
		pv2 = (PickerView) findViewById(R.id.picker2);

		List<String> numbers = new ArrayList<String>();

		// 数字0-9重复两遍，初始选中第二遍中的对应数字
		for (int i = 0; i < 10; i++)
		{
			numbers.add("" + i);
		}
		for (int i = 0; i < 10; i++)
		{
			numbers.add("" + i);
		}
		// Both wheels share one 20-entry list, so the preset index 10 + digit lands in the second
		// run, e.g. digit 5 at index 15.
		pv1.setData(numbers);
		pv2.setData(numbers);

		// Missing or out-of-range values fall back to 0, and "%02d" pads to two characters so both
		// substrings exist: 85 gives "85" (8, 5), 7 gives "07" (0, 7), and null, -3 or 100 give
		// "00".
		String s = String.format("%02d", (discount == null || discount >= 100 || discount < 0) ? 0 : discount);
		i1 = (DataConvert.toInteger(s.substring(0, 1)));
		i2 = (DataConvert.toInteger(s.substring(1)));

		pv1.setSelected(10 + i1);
		pv2.setSelected(10 + i2);
		pv1.setOnSelectListener(new PickerView.onSelectListener()
		{
			public void onSelect(String text)
			{
				i1 = (DataConvert.toInteger(text));
			}
		});
		pv2.setOnSelectListener(new PickerView.onSelectListener()
		{
			public void onSelect(String text)
			{
				i2 = (DataConvert.toInteger(text));
			}
		});

		btnOk.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// E.g. wheels at 8 and 5 give 85. Only 0 and 0 becomes 100, so an input of 100
				// shown as "00" comes back as 100.
				Integer discount = i1 * 10 + i2;
				if(discount == 0)
				{
					discount = 100;
				}
				if (onInputOk(discount))
				{
					dismiss();
				}
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				dismiss();
			}
		});
	}

	public void setCancelButtonText(String text)
	{
		btnCancel.setText(text);
	}

	/**
	 * Replaces the constructor's listener, so Cancel no longer closes the dialog unless the given
	 * listener does.
	 */
	public void setCancelButtonClickListener(View.OnClickListener listener)
	{
		btnCancel.setOnClickListener(listener);
	}

	/**
	 * 用户点击“确定”按钮时被调用，传入用户选择的折扣
	 * 
	 * @param discount
	 *            用户选择的折扣，选择0.0折时为100
	 * @return 相关的数据已经成功处理，并应该关闭对话框
	 */
	public abstract boolean onInputOk(Integer discount);
}
