/*
 * Shows a full-width multi-select dialog in which each option becomes a checkbox in one flow
 * layout and each selected value appears as a chip in a second flow layout. The selected list is
 * the single record of the choice. Toggling a checkbox adds or removes both the chip and the list
 * entry, and OK passes that same list to onInputOk. The constructor shows the dialog, replaces
 * null lists with empty ones, binds the views, then builds the options before the chips.
 */
package com.jalralor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.jalralor.R;
import com.jalralor.config.Config;
import com.jalralor.view.flowlayout.FlowLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 多选
 * 
 */
public abstract class ArchiveInputDialogType2 extends Dialog implements View.OnClickListener {
    
    private TextView tvTitle;
    
    private FlowLayout flSelectItems;
    private TextView tvUnselected;
    
    private FlowLayout flOptions;
    
    private Button btnOk;
    private Button btnCancel;
    
    private List<String> selected;
    private List<String> options;
    
    public ArchiveInputDialogType2(Context context, String question, List<String> options, List<String> selected) {
        super(context, R.style.Theme_Light_FullScreenDialogAct);
        setContentView(R.layout.dialog_archive_input_2);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        show();
        
        Window win = getWindow();
        win.getDecorView().setPadding(10, 0, 10, 0);
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        win.setAttributes(lp);
        
        // A non-null list from the caller is kept by reference, so later checks and unchecks
        // change the caller's own list.
        this.options = options;
        this.selected = selected;
        if(this.options == null) this.options = new ArrayList<String>();
        if(this.selected == null) this.selected = new ArrayList<String>();
        
        tvTitle = (TextView)findViewById(R.id.tv_title);
        btnOk = (Button)findViewById(R.id.btn_ok);
        btnCancel = (Button)findViewById(R.id.btn_cancel);
        flSelectItems = (FlowLayout)findViewById(R.id.fl_select_items);
        tvUnselected = (TextView)findViewById(R.id.tv_unselected);
        flOptions = (FlowLayout)findViewById(R.id.fl_options);
        
        tvTitle.setText(question);
        
        // listeners
        btnOk.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        
        init();
    }
    
    
    /**
     * Options are built first: their checkboxes are pre-checked without firing the listener.
     * addSelectItems then draws one chip per preset value, including values that match no option.
     */
    private void init(){
        addOptions();
        addSelectItems();
    }
    
    
    private void addOptions(){
        for(int i=0;i<options.size();i++){
            CheckBox cb = (CheckBox)View.inflate(getContext(),R.layout.view_option_item, null);
            String text = options.get(i);
            cb.setText(text);
            FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER_VERTICAL;
            // Margins are 2.5 dp converted to pixels and truncated, e.g. a density of 1.5 gives
            // 3.75, which is stored as 3.
            int margin = (int) (2.5 * Config.screenDensity);
            lp.topMargin = margin;
            lp.rightMargin = margin;
            lp.leftMargin = margin;
            lp.bottomMargin = margin;
            cb.setLayoutParams(lp);
            // Pre-checking happens before the listener is attached, so it does not add a second
            // chip for a preset value.
            if(selected.contains(text)){
                cb.setChecked(true);
            }
            flOptions.addView(cb);
            
            cb.setOnCheckedChangeListener(checkedChangeListener);
        }
    }
    
    /**
     * Iterates over selected by index. addSelectItem finds each value already present, so the list
     * does not grow while it is being walked.
     */
    private void addSelectItems(){
        for(int i=0;i<selected.size();i++){
            String text = selected.get(i);
            addSelectItem(text);
        }
    }
    
    /**
     * Maps a checkbox toggle to adding or removing the chip and the list entry whose text equals
     * the checkbox label.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            String text = buttonView.getText().toString();
            if(isChecked){ // add select item
                addSelectItem(text);
            }else{ // remove select item
                removeSelectItem(text);
            }
        }
    };
    
    /**
     * Always appends a chip, but adds text to selected only when it is absent. So a preset list
     * holding the same value twice shows two chips, while the list stays unchanged.
     */
    private void addSelectItem(String text){
        tvUnselected.setVisibility(View.GONE);
        
        TextView tv = (TextView)View.inflate(getContext(),R.layout.view_select_item, null);
        tv.setText(text);
        FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_VERTICAL;
        int margin = (int) (2.5 * Config.screenDensity);
        lp.topMargin = margin;
        lp.rightMargin = margin;
        lp.leftMargin = margin;
        lp.bottomMargin = margin;
        tv.setLayoutParams(lp);
        flSelectItems.addView(tv);
        if(!selected.contains(text)){ // 选项原本不存在，则添加进去
            selected.add(text);
        }
    }
    
    /**
     * Scans children from index 1, leaving child 0 alone. It removes the first chip whose text
     * matches and the first equal entry in selected, then stops, so the count taken before removal
     * is never reused. When only one child remains, the placeholder is shown again.
     */
    private void removeSelectItem(String text){
        for(int i=1,count = flSelectItems.getChildCount();i<count;i++){
            TextView tv = (TextView)flSelectItems.getChildAt(i);
            if(!text.equals(tv.getText().toString())) continue;
            flSelectItems.removeView(tv);
            selected.remove(text); // 从select列表中删除
            break;
        }
        if(flSelectItems.getChildCount() == 1){ // 只剩下自己选中的初始未选择
            tvUnselected.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * 点击事件
     */
    @Override
    public void onClick(View v) {
        if(v == btnOk){
            // Passes the live selected list; true closes the dialog, false leaves it open with its
            // choices intact.
            if(onInputOk(selected)){
                dismiss();
            }
        }else if(v == btnCancel){
            dismiss();
        }
    }
    
    
    
    protected abstract boolean onInputOk(List<String> selected);

}
