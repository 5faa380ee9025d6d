/*
 * Fills AddCommodity with a name, a description, one model with a price, a title image and one
 * picked image, then saves from the menu. It checks the row returned to the caller and, through
 * server actions, the stored commodity, its model, its album and its main image. A fresh store is
 * logged into before each test.
 */
package com.jalralor.crm.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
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
public class AddCommodityTest extends AppSupport {
	@Before
	public void login() {
		// Runs before each test, so AddCommodity posts within a logged-in store session.
		loginToNewStore("13900000107");
	}

	@Test
	public void theCommodityWithItsModelAndImagesIsStoredAndReturnedAsAListRow() throws Exception {
		AddCommodity activity = Robolectric.buildActivity(AddCommodity.class).setup().get();
		((EditText) activity.findViewById(R.id.name)).setText("补水面膜");
		((EditText) activity.findViewById(R.id.description)).setText("深层补水");
		// A first model row already exists in ll_container, so its fields are filled without
		// adding one.
		View model = ((ViewGroup) activity.findViewById(R.id.ll_container)).getChildAt(0);
		((EditText) model.findViewById(R.id.model)).setText("10片装");
		((EditText) model.findViewById(R.id.price)).setText("99");
		activity.findViewById(R.id.title_image).performClick();
		// The PNG is written at CROP_TEMP_FILE before the result arrives, so a file exists there
		// when the activity handles it.
		png(Config.CROP_TEMP_FILE);
		activity.onActivityResult(5, Activity.RESULT_OK, null);
		activity.findViewById(R.id.image).performClick();
		// picked wraps the newly written file into the result intent for the chosen image.
		activity.onActivityResult(4, Activity.RESULT_OK, picked(png(folder.getRoot() + "/a.png")));
		shadowOf(activity).clickMenuItem(R.id.ok);
		await(activity::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		JSONObject row = JSON.parseObject(shadowOf(activity).getResultIntent().getStringExtra("commodity"));
		assertEquals("补水面膜", row.getString("commodityName"));
		assertEquals(1, row.getIntValue("state"));
		// The server detail, looked up by the returned number, must carry the same id and the
		// model name that was typed.
		JSONObject detail = JSON.parseObject(post("crmStoreCommodityManage/getStoreCommodityDetail.action",
				"commodityNumber", row.getString("number")));
		assertEquals(row.get("id"), detail.getJSONObject("storeCommodity").get("id"));
		assertEquals("10片装", detail.getJSONArray("commodityModels").getJSONObject(0).getString("modelName"));
		assertEquals(1, JSON.parseObject(post("crmAlbumManage/getOneAlbumWithImageList.action", "category", "commodity",
				"dataId", row.getString("number"))).getJSONArray("imageList").size());
		post("crmImageManage/getImage.action", "category", "commodity", "dataId", row.getString("number"), "function", "main");
	}
}
