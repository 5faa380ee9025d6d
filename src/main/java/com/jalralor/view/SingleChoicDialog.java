/*
 * Shows a single-choice alert dialog as soon as it is constructed. The dialog lists one entry per
 * map, using the text under textKey, and pre-checks the entry whose valueKey value equals
 * selected. Subclasses implement onSelect, which receives the chosen value as a string along with
 * its whole map; the dialog closes after each pick.
 */
package com.jalralor.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.alibaba.fastjson.JSONArray;
import com.jalralor.utils.DataConvert;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class SingleChoicDialog {

    /**
     * Called from the dialog's click handler. The value is the chosen map's valueKey entry
     * converted through DataConvert.toString.
     */
    protected abstract void onSelect(String value, Map<String, Object> data);

    private Context context;
    private String title;
    private List<Map<String, Object>> data;
    private String valueKey;
    private String textKey;
    /**
     * Compared as a string against each entry's converted value, and replaced by the value the
     * user picks.
     */
    private String selected;

    /**
     * The dialog is built and shown before this constructor returns, so this happens before any
     * subclass constructor code runs; onSelect is only called later, on a click.
     */
    public SingleChoicDialog(Context context, String title, List<Map<String, Object>> data, String valueKey,
            String textKey, String selected) {
        this.context = context;
        this.title = title;
        this.data = data;
        this.valueKey = valueKey;
        this.textKey = textKey;
        this.selected = selected;
        this.createDialog();
    }

    /**
     * Each element is read with getJSONObject and added directly, since a fastjson JSONObject is a
     * Map. This means every element must be an object.
     */
    public SingleChoicDialog(Context context, String title, JSONArray dataArr, String valueKey,
            String textKey, String selected) {
        this.context = context;
        this.title = title;
        this.valueKey = valueKey;
        this.textKey = textKey;
        this.selected = selected;
        this.data = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < dataArr.size(); i++) {
            this.data.add(dataArr.getJSONObject(i));
        }
        this.createDialog();
    }

    private void createDialog() {
        String[] items = new String[this.data.size()];
        // A value of -1 leaves nothing checked. If several entries match selected, the last one
        // wins.
        int checked = -1;
        for (int i = 0; i < this.data.size(); i++) {
            Map<String, Object> item = this.data.get(i);
            String value = DataConvert.toString(item.get(this.valueKey));
            String text = DataConvert.toString(item.get(this.textKey));
            items[i] = text;
            if (this.selected != null && this.selected.equals(value) == true) {
                checked = i;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context).setTitle(this.title);
        builder.setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which indexes data directly, because items was filled in the same order.
                Map<String, Object> item = data.get(which);
                String value = DataConvert.toString(item.get(valueKey));
                selected = value;
                onSelect(selected, item);
                dialog.dismiss();
            }
        }).show();

    }

}
