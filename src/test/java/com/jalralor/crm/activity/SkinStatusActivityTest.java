/*
 * Checks that SkinStatusActivity, opened for archive A100, saves both the answer picked in a
 * question's dialog and the typed remarks. The option is picked by setting every CheckBox in the
 * dialog so that only one stays checked, then confirming. The ok menu item saves, and the record
 * is read back through skinStatus/getSkinStatusByArchivesNumber.action.
 */
package com.jalralor.crm.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.AppSupport;
import com.jalralor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SkinStatusActivityTest extends AppSupport {
	@Before
	public void login() {
		// Runs before the test, so the activity works in a freshly logged-in store.
		loginToNewStore("13900000011");
	}

	@Test
	public void theChosenSkinTypeAndRemarksAreSavedForTheArchive() {
		SkinStatusActivity activity = Robolectric.buildActivity(SkinStatusActivity.class,
				new Intent().putExtra("archiveNumber", "A100")).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.lv_status);
		// The question list loads five rows.
		await(() -> list.getAdapter().getCount() == 5);

		// A fresh row from the adapter. The click goes to the answer's parent, which opens the
		// option dialog.
		View row = list.getAdapter().getView(0, null, list);
		TextView answer = (TextView) row.findViewById(R.id.tv_answer);
		((View) answer.getParent()).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ViewGroup options = (ViewGroup) dialog.findViewById(R.id.fl_options);
		// Every option is set, not only the wanted one, so anything checked in advance ends up
		// unchecked.
		for (int i = 0; i < options.getChildCount(); i++) {
			CheckBox option = (CheckBox) options.getChildAt(i);
			option.setChecked("油性".equals(option.getText().toString()));
		}
		dialog.findViewById(R.id.btn_ok).performClick();
		assertEquals("油性", answer.getText().toString());

		// skin problems confirmed with nothing chosen and nothing typed
		View problems = list.getAdapter().getView(1, null, list);
		((View) problems.findViewById(R.id.tv_answer).getParent()).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		// Confirming an empty dialog leaves the answer blank instead of failing.
		assertEquals("", text(problems, R.id.tv_answer));

		((EditText) activity.findViewById(R.id.et_remarks)).setText("T区偏油");
		shadowOf(activity).clickMenuItem(R.id.ok);
		await(activity::isFinishing);

		// The toast is read after the activity finishes, so it is the save's own message.
		assertEquals("保存数据成功", ShadowToast.getTextOfLatestToast());
		JSONObject saved = JSON.parseObject(post("skinStatus/getSkinStatusByArchivesNumber.action", "archivesNumber", "A100")).getJSONObject("skinStatus");
		assertEquals("油性", saved.getString("skinType"));
		assertEquals("T区偏油", saved.getString("remarks"));
	}
}
