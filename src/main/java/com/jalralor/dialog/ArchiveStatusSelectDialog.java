/*
 * Shows a centred popup that renders one status question from a fastjson object and writes the
 * user's answers back into the option objects. setQuestionObj stores the question, takes its
 * options object and rebuilds one row per option, choosing a layout by the option's type. Each row
 * keeps its option object as its view tag. On OK, onClick copies every row's checkbox and text
 * into those tagged objects as checked flags and answer strings, then calls onInputOk with the
 * title text. setQuestionObj must run before OK for any rows to exist.
 */
package com.jalralor.dialog;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;

import java.util.Set;

/**
 * 档案状态选择
 * 
 */
public abstract class ArchiveStatusSelectDialog implements View.OnClickListener {
    
    private View rootView;
    private TextView tvTitle;
    private LinearLayout llOptions;
    private Button btnOk;
    
    private Context context;
    private PopupWindow popupWindow;
    private JSONObject questionObj;
    private JSONObject optionsObj;
    
    /**
     * Only builds the view tree and the popup. Nothing is shown until showAsDropDown, and rows
     * appear only after setQuestionObj.
     */
    public ArchiveStatusSelectDialog(Context context) {
        this.context = context;
        
        rootView = LayoutInflater.from(context).inflate(R.layout.dialog_archive_status_select, null);
        tvTitle = (TextView)rootView.findViewById(R.id.tv_title);
        llOptions = (LinearLayout)rootView.findViewById(R.id.ll_options);
        btnOk = (Button)rootView.findViewById(R.id.btn_ok);
        
        btnOk.setOnClickListener(this);
        // Full width, with height wrapping the content.
        popupWindow = new PopupWindow(rootView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setAnimationStyle(R.style.PopupAnimation);
    }
    
    
    /**
     * 设置题目并显示
     * @param obj
     */
    public void setQuestionObj(JSONObject obj){ 
        // obj must hold an "options" object, or reading its keys in showQuestion fails. Calling
        // this again rebuilds all rows for the new question.
        this.questionObj = obj;
        this.optionsObj = this.questionObj.getJSONObject("options");
        showQuestion();
    }
    
    private void showQuestion(){
        // 问题/题目
        String title = this.questionObj.getString("title");
        tvTitle.setText(title);
        
        // 选项
        llOptions.removeAllViews(); // 删除所有
        Set<String> keySet = this.optionsObj.keySet();
        Object[] keys = keySet.toArray();
        // Keys are walked from last to first in the key set's array order, so rows appear in the
        // reverse of that order. Option types other than check, input and check_input get no row
        // and are ignored on OK.
        for(int i=keys.length-1;i>=0;i--){
            String key = (String)keys[i];
            JSONObject optObj = this.optionsObj.getJSONObject(key);
            String type = optObj.getString("type");
            if("check".equals(type)){
                llOptions.addView(inflateCheckOptionView(optObj));
            }else if("input".equals(type)){
                llOptions.addView(inflateInputOptionView(optObj));
            }else if("check_input".equals(type)){
                llOptions.addView(inflateCheckInputOptionView(optObj));
            }
        }
    }
    
    /**
     * 选择型选项
     * @param optObj
     */
    private View inflateCheckOptionView(JSONObject optObj){
        View view = View.inflate(context, R.layout.item_archive_status_check_option, null);
        
        String label = optObj.getString("label");
        // An empty label leaves the layout's default label text in place.
        if(!TextUtils.isEmpty(label)){
            TextView tvLabel = (TextView)view.findViewById(R.id.tv_label);
            tvLabel.setText(label);
        }
        
        String checked = optObj.getString("checked");
        CheckBox cbCheck = (CheckBox)view.findViewById(R.id.cb_check);
        // Only the string "1" checks the box; "0", any other value, or a missing key leaves the
        // layout's default state.
        if("1".equals(checked)) {
            cbCheck.setChecked(true);
        }
        
        view.setTag(optObj);
        return view;
    }
    
    /**
     * 纯输入型选项
     * @param optObj
     */
    private View inflateInputOptionView(JSONObject optObj){
        View view = View.inflate(context, R.layout.item_archive_status_input_option, null);
        TextView tvLabel = (TextView)view.findViewById(R.id.tv_label);
        EditText etText = (EditText)view.findViewById(R.id.et_text);
        
        String label = optObj.getString("label");
        // The label view is hidden entirely when the option has no label.
        if(!TextUtils.isEmpty(label)){
            tvLabel.setVisibility(View.VISIBLE);
            tvLabel.setText(label);
        }else{
            tvLabel.setVisibility(View.GONE);
        }
        
        String answer = optObj.getString("answer");
        // An empty or missing answer leaves the field at its layout default.
        if(!TextUtils.isEmpty(answer)){
            etText.setText(answer);
        }
        
        view.setTag(optObj);
        return view;
    }
    
    /**
     * 选择输入型选项
     * @param optObj
     */
    private View inflateCheckInputOptionView(final JSONObject optObj){
        View view = View.inflate(context, R.layout.item_archive_status_check_input_option, null);
        
        TextView tvPrefixLabel = (TextView)view.findViewById(R.id.tv_prefix_label);
        TextView tvSuffixLabel = (TextView)view.findViewById(R.id.tv_suffix_label);
        EditText etText = (EditText)view.findViewById(R.id.et_text);
        CheckBox cbCheck = (CheckBox)view.findViewById(R.id.cb_check);
        
        String prefixLabel = optObj.getString("prefixLabel");
        // Prefix and suffix labels are each hidden when empty, so the field can stand with either,
        // both or no labels.
        if(!TextUtils.isEmpty(prefixLabel)){
            tvPrefixLabel.setVisibility(View.VISIBLE);
            tvPrefixLabel.setText(prefixLabel);
        }else{
            tvPrefixLabel.setVisibility(View.GONE);
        }
        
        String suffixLabel = optObj.getString("suffixLabel");
        if(!TextUtils.isEmpty(suffixLabel)){
            tvSuffixLabel.setVisibility(View.VISIBLE);
            tvSuffixLabel.setText(suffixLabel);
        }else{
            tvSuffixLabel.setVisibility(View.GONE);
        }
        
        String checked = optObj.getString("checked");
        // Same rule as the plain check row: only "1" checks the box.
        if("1".equals(checked)) {
            cbCheck.setChecked(true);
        }
        
        String answer = optObj.getString("answer");
        if(!TextUtils.isEmpty(answer)){
            etText.setText(answer);
        }
        
        view.setTag(optObj);
        return view;
    }
    
    /**
     * 设置title
     * @param title
     */
    public void setTitle(String title){
        // Only changes the shown text. The next setQuestionObj overwrites it with the question's
        // title, and OK reports whichever text is showing.
        tvTitle.setText(title);
    }
    
    /**
     * 显示
     * @param anchor
     * @param offx
     * @param offy
     */
    public void showAsDropDown(View anchor, int offx, int offy){
        // The popup is placed at the centre of the anchor's window, shifted by offx and offy, not
        // below the anchor. Focusable lets its fields take keyboard input, and outside-touchable
        // lets a tap outside close it.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAtLocation(anchor, Gravity.CENTER, offx, offy);
    }
    
    
    @Override
    public void onClick(View v) {
        if(v == btnOk){
            // Every child of llOptions was created by showQuestion with its option object as tag,
            // so the cast finds the object for that row.
            for(int i=0;i<llOptions.getChildCount();i++){
                View view = llOptions.getChildAt(i);
                JSONObject optObj = (JSONObject)view.getTag();
                String type = optObj.getString("type");
                if("check".equals(type)){ // 选择型
                    CheckBox cbCheck = (CheckBox)view.findViewById(R.id.cb_check);
                    if(cbCheck.isChecked()){
                        // Checked state is stored as the strings "1" and "0", the same form the
                        // inflate methods read back.
                        optObj.put("checked", "1");
                    }else{
                        optObj.put("checked", "0");
                    }
                }else if("input".equals(type)){ // 输入型
                    // The answer is overwritten even when empty, so clearing the field clears the
                    // stored answer.
                    optObj.put("answer", ((EditText)view.findViewById(R.id.et_text)).getText().toString());
                }else if("check_input".equals(type)){ // 选择输入型
                    CheckBox cbCheck = (CheckBox)view.findViewById(R.id.cb_check);
                    if(cbCheck.isChecked()){
                        optObj.put("checked", "1");
                    }else{
                        optObj.put("checked", "0");
                    }
                    optObj.put("answer", ((EditText)view.findViewById(R.id.et_text)).getText().toString());
                }
            }
            // The return value is not used; the popup closes below either way.
            onInputOk(tvTitle.getText().toString(), v);
        }
        // Runs for every click routed to this listener, not only OK.
        popupWindow.dismiss();
    }
    
    /**
     * Gets the displayed title text and the clicked OK button; the answers are found in the option
     * objects tagged on the rows.
     */
    protected abstract boolean onInputOk(String label, View view);

}
