/*
 * Builds and shows a multiple-choice AlertDialog from a list of maps as soon as it is constructed.
 * Each row shows the textKey value and is identified by the valueKey value, both turned into
 * strings. The selected set decides the initial checks and collects toggles, and confirming hands
 * the set and the matching maps to the subclass's onSelect.
 */
package com.jalralor.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.jalralor.utils.DataConvert;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class MultiChoicDialog {

    private String title;
    private Context context;
    private List<Map<String, Object>> data;
    private String valueKey;
    private String textKey;
    /**
     * The caller's set is kept and edited in place, not copied.
     */
    private Set<String> selected;

    public MultiChoicDialog(
            Context context,
            String title,
            List<Map<String, Object>> data,
            String valueKey,
            String textKey,
            Set<String> selected) {
        this.context = context;
        this.title = title;
        this.data = data;
        this.valueKey = valueKey;
        this.textKey = textKey;
        this.selected = selected;
        // Constructing is enough to show the dialog; there is no separate show call.
        createDialog();
    }

    private void createDialog() {
        if (selected == null) {
            // A null set means nothing starts checked.
            selected = new HashSet<String>();
        }
        String[] items = new String[data.size()];
        boolean[] checked = new boolean[data.size()];
        for (int i = 0; i < data.size(); i++) {
            Map<String, Object> item = data.get(i);
            String value = DataConvert.toString(item.get(valueKey));
            String text = DataConvert.toString(item.get(textKey));
            items[i] = text;
            // Matching is by string value, so items sharing a value start checked together.
            checked[i] = selected.contains(value);
        }
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        Map<String, Object> item = data.get(which);
                        String value = DataConvert.toString(item.get(valueKey));
                        if (isChecked) {
                            // Each toggle changes the set at once, before the confirm button is
                            // pressed.
                            selected.add(value);
                        } else {
                            selected.remove(value);
                        }
                    }
                })
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Built from data in its original order, so this lists every map whose
                        // value is in the set, including maps that share a value.
                        List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
                        for (Map<String, Object> item : data) {
                            String value = DataConvert.toString(item.get(valueKey));
                            if (selected.contains(value)) {
                                items.add(item);
                            }
                        }
                        onSelect(selected, items);
                    }
                })
                .show();
    }

    protected abstract void onSelect(Set<String> values, List<Map<String, Object>> items);
}
