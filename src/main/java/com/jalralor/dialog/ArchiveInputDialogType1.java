/*
 * Shows a full-width dialog that asks one question with a yes/no radio pair and a free-text field,
 * then hands the chosen radio label and the text to a subclass. The constructor displays the
 * dialog first, then looks up its views, preloads the preset answer and wires the listeners. The
 * checked-change listener echoes the picked label as a chip in the select area. OK checks that one
 * radio is checked, then calls onInputOk, whose return value decides whether the dialog closes.
 */
package com.jalralor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.jalralor.R;
import com.jalralor.activity.BaseActivity;

/**
 * 类型1：text+单选
 * 
 */
public abstract class ArchiveInputDialogType1 extends Dialog implements View.OnClickListener {
    
    private TextView tvTitle;
    
    private LinearLayout llSelectItems;
    private TextView tvUnselected;
    
    private RadioButton rbYes;
    private RadioButton rbNo;
    
    private EditText etText;
    
    private Button btnOk;
    private Button btnCancel;
    
    
    public ArchiveInputDialogType1(Context context, String question, String textHint, String yesOrNo, String text) {
        super(context, R.style.Theme_Light_FullScreenDialogAct);
        setContentView(R.layout.dialog_archive_input_1);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        // show() runs inside the constructor, so building a subclass instance is enough to display
        // the dialog.
        show();
        
        Window win = getWindow();
        win.getDecorView().setPadding(10, 0, 10, 0);
        WindowManager.LayoutParams lp = win.getAttributes();
        // Stretches the dialog across the screen width and lets its height follow the content,
        // while the decor view keeps 10 px side padding.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        win.setAttributes(lp);
        
        tvTitle = (TextView)findViewById(R.id.tv_title);
        rbYes = (RadioButton)findViewById(R.id.rb_yes);
        rbNo = (RadioButton)findViewById(R.id.rb_no);
        etText = (EditText)findViewById(R.id.et_text);
        btnOk = (Button)findViewById(R.id.btn_ok);
        btnCancel = (Button)findViewById(R.id.btn_cancel);
        llSelectItems = (LinearLayout)findViewById(R.id.ll_select_items);
        tvUnselected = (TextView)findViewById(R.id.tv_unselected);
        
        tvTitle.setText(question);
        etText.setHint(textHint);
        etText.setText(text);
        etText.setSelection(etText.getText().length());
        // The preset answer is matched against the radio buttons' own label text. A null value, or
        // one that matches neither label, leaves both unchecked.
        if(yesOrNo != null){
            if(rbYes.getText().toString().equals(yesOrNo)) {
                rbYes.setChecked(true);
                // The listener is called by hand because it is only attached further down. The
                // field is already set here, since field initializers run right after super().
                checkedChangeListener.onCheckedChanged(rbYes, true);
            }else if(rbNo.getText().toString().equals(yesOrNo)){
                rbNo.setChecked(true);
                checkedChangeListener.onCheckedChanged(rbNo, true);
            }
        }
        
        // listeners
        rbYes.setOnCheckedChangeListener(checkedChangeListener);
        rbNo.setOnCheckedChangeListener(checkedChangeListener);
        btnOk.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
    }
    
    /**
     * When the area already holds two or more children, the one at index 1 is removed before the
     * new chip is appended, so switching between yes and no replaces the earlier chip instead of
     * stacking another. An uncheck arrives with isChecked false and changes nothing.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
            if(isChecked){
                tvUnselected.setVisibility(View.GONE);
                if(llSelectItems.getChildCount() >= 2){
                    llSelectItems.removeViewAt(1);
                }
                
                TextView tv = (TextView)View.inflate(getContext(),R.layout.view_select_item, null);
                tv.setText(buttonView.getText());
                llSelectItems.addView(tv);
                // same layout params as the checked radio button
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)buttonView.getLayoutParams();
                tv.setLayoutParams(lp);
            }
        };
    };

    
    @Override
    public void onClick(View v) {
        if(v == btnOk){
            // OK is refused with a toast until one of the two radios is checked.
            if(!rbYes.isChecked() && !rbNo.isChecked()){
                BaseActivity.showShortToast(getContext(), "请选择有或无");
                return;
            }
            String yesOrNo = rbYes.getText().toString();
            if(rbNo.isChecked()){
                yesOrNo = rbNo.getText().toString();
            }
            String text = etText.getText().toString();
            if(text == null){
                text = "";
            }
            // A false return from the subclass keeps the dialog open; true dismisses it.
            if(onInputOk(yesOrNo, text)){
                dismiss();
            }
        }else if(v == btnCancel){
            dismiss();
        }
    }

    /**
     * Receives the checked radio label and the entered text; returning true lets the dialog close
     * itself.
     */
    protected abstract boolean onInputOk(String yesOrNo, String text);

}
