/*
 * Checks that SkinTestingActivity, opened for archive A300, shows a measured value typed in an
 * item's popup and saves it. The test ticks and fills only the popup option whose JSONObject tag
 * has type "check_input", confirms, and saves from the ok menu item. It then reads the saved test
 * back and finds the value under moisture.c.
 */
package com.jalralor.crm.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SkinTestingActivityTest extends AppSupport {
	@Before
	public void login() {
		loginToNewStore("13900000013");
	}

	@Test
	public void aMeasuredValueIsShownAndSavedWithTheTest() {
		SkinTestingActivity activity = Robolectric.buildActivity(SkinTestingActivity.class,
				new Intent().putExtra("archiveNumber", "A300")).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.lv_testing);
		// The testing list loads five rows.
		await(() -> list.getAdapter().getCount() == 5);

		// Clicking row 0 opens its options in a PopupWindow, taken back from the application
		// shadow.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		ViewGroup options = (ViewGroup) popup.findViewById(R.id.ll_options);
		for (int i = 0; i < options.getChildCount(); i++) {
			View option = options.getChildAt(i);
			// Each option view carries its JSONObject description as a tag; only the check_input
			// kind has both a checkbox and a text field.
			if ("check_input".equals(((JSONObject) option.getTag()).getString("type"))) {
				((CheckBox) option.findViewById(R.id.cb_check)).setChecked(true);
				((EditText) option.findViewById(R.id.et_text)).setText("35");
			}
		}
		popup.findViewById(R.id.btn_ok).performClick();
		TextView answer = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_answer);
		// The row is rebuilt from the adapter, so the text comes from the stored answer and not
		// from a stale view.
		assertEquals("检测值35%", answer.getText().toString());

		shadowOf(activity).clickMenuItem(R.id.ok);
		await(activity::isFinishing);

		JSONObject moisture = JSON.parseObject(post("skinTesting/getSkinTestingByArchivesNumber.action", "archivesNumber", "A300")).getJSONObject("skinTesting").getJSONObject("moisture");
		// Row 0 is saved as moisture and its check_input option as c. The tick is stored as "1"
		// and the typed value as "35".
		assertEquals("1", moisture.getJSONObject("c").getString("checked"));
		assertEquals("35", moisture.getJSONObject("c").getString("answer"));
	}
}
