/*
 * Saves a physical-status record with one constitution answer through the server, then opens
 * PhysStatusActivity for the same archive. It checks that the answer is shown and that saving with
 * added remarks keeps it.
 */
package com.jalralor.crm.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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

@RunWith(RobolectricTestRunner.class)
public class PhysStatusActivityTest extends AppSupport {
	@Before
	public void login() {
		loginToNewStore("13900000012");
	}

	@Test
	public void savedAnswersAreShownAndKeptWhenRemarksAreAdded() {
		post("physStatus/savePhysStatus.action", "physStatusJson", "{\"archivesNumber\":\"A200\",\"constitution\":\"气虚\"}");

		PhysStatusActivity activity = Robolectric.buildActivity(PhysStatusActivity.class,
				new Intent().putExtra("archiveNumber", "A200")).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.lv_status);
		// The list is expected to have five rows once loaded, and the saved constitution appears
		// as the answer of row 0.
		await(() -> list.getAdapter().getCount() == 5);
		TextView answer = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_answer);
		assertEquals("气虚", answer.getText().toString());

		((EditText) activity.findViewById(R.id.et_remarks)).setText("易疲劳");
		shadowOf(activity).clickMenuItem(R.id.ok);
		await(activity::isFinishing);

		JSONObject saved = JSON.parseObject(post("physStatus/getPhysStatusByArchivesNumber.action", "archivesNumber", "A200")).getJSONObject("physStatus");
		// Both fields are checked, so a save that wrote the remarks but dropped the earlier answer
		// would fail.
		assertEquals("气虚", saved.getString("constitution"));
		assertEquals("易疲劳", saved.getString("remarks"));
	}
}
