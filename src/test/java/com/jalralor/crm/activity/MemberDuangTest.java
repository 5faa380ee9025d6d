/*
 * Posts a duang through MemberDuang for an employee of a fresh store. It then checks on the server
 * that the duang kept the typed title, the current employee as creator, and both attached images.
 */
package com.jalralor.crm.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.AppSupport;
import com.jalralor.R;
import com.jalralor.config.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MemberDuangTest extends AppSupport {
	@Before
	public void login() {
		loginToNewStore("13900000109");
	}

	@Test
	public void theDuangIsPostedWithItsImagesByThisEmployee() throws Exception {
		MemberDuang activity = Robolectric.buildActivity(MemberDuang.class).setup().get();
		((EditText) activity.findViewById(R.id.title)).setText("今天学会了新的盘发");
		activity.findViewById(R.id.image).performClick();
		// The result for request code 4 is delivered directly and carries two freshly written PNG
		// files built into an Intent by picked.
		activity.onActivityResult(4, Activity.RESULT_OK, picked(png(folder.getRoot() + "/a.png"),
				png(folder.getRoot() + "/b.png")));
		activity.findViewById(R.id.addButton).performClick();
		await(activity::isFinishing);

		// The first row of page 1 is taken as the new duang, since the store is new and only one
		// duang is posted.
		JSONObject duang = JSON.parseArray(post("crmDuang/getList.action", "page", "1", "rows", "15")).getJSONObject(0);
		assertEquals("今天学会了新的盘发", duang.getString("title"));
		assertEquals(Config.getEmployeeObj().get("id"), duang.get("createEmpId"));
		assertEquals(2, JSON.parseObject(post("crmAlbumManage/getOneAlbumWithImageList.action", "category", "duang",
				"dataId", duang.getString("id"))).getJSONArray("imageList").size());
	}
}
