/*
 * Changes the logged-in member's name, nickname and portrait in PersonalModify. It then checks the
 * name in Config, the nickname as returned by a fresh login, and the portrait on the server.
 */
package com.jalralor.crm.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.jalralor.AppSupport;
import com.jalralor.R;
import com.jalralor.config.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PersonalModifyTest extends AppSupport {
	@Before
	public void login() {
		loginToNewStore("13900000105");
	}

	@Test
	public void myNewNameAndPortraitAreStoredAndKeptForTheMeTab() throws Exception {
		PersonalModify activity = Robolectric.buildActivity(PersonalModify.class).setup().get();
		((EditText) activity.findViewById(R.id.name)).setText("李娜");
		((EditText) activity.findViewById(R.id.nick_name)).setText("娜娜");
		activity.findViewById(R.id.photo).performClick();
		png(Config.CROP_TEMP_FILE);
		// The PNG already exists at Config.CROP_TEMP_FILE when the result for request code 5
		// arrives, and that result carries no Intent.
		activity.onActivityResult(5, Activity.RESULT_OK, null);
		shadowOf(activity).clickMenuItem(R.id.ok);
		await(activity::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("李娜", Config.getMemberObj().getString("name"));
		// A second login is posted to read the member as the server returns it, because the
		// nickname is checked from there rather than from Config.
		String login = post("userlogin.action", "username", "13900000105", "password", "secret");
		assertEquals("娜娜", JSON.parseObject(login).getJSONObject("member").getString("nickName"));
		post("crmImageManage/getImage.action", "category", "member", "dataId",
				Config.getMemberObj().getString("number"), "function", "portrait");
	}
}
