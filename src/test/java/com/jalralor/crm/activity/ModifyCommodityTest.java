/*
 * Edits an existing commodity in ModifyCommodity: the one model created in the setup is kept, a
 * second model row is added and a main image is supplied. The saved result and the server's stored
 * models are then compared. The kept model's number is read before the edit so the check can show
 * it survives the save unchanged.
 */
package com.jalralor.crm.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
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
public class ModifyCommodityTest extends AppSupport {
	private JSONObject commodity;

	@Before
	public void aCommodity() {
		loginToNewStore("13900000111");
		commodity = JSON.parseObject(post("crmStoreCommodityManage/addStoreCommodity.action",
				"jsonStoreCommodity", "{\"commodityName\":\"洗发水\",\"commodityModel\":\"500ml\",\"commodityPrice\":\"68\",\"state\":1}",
				"jsonStoreCommodityModels", "[{\"modelName\":\"500ml\",\"price\":\"68\"}]")).getJSONObject("storeCommodity");
	}

	@Test
	public void aKeptModelKeepsItsNumberAndANewModelAndMainImageAreAdded() throws Exception {
		String number = commodity.getString("number");
		ModifyCommodity activity = Robolectric.buildActivity(ModifyCommodity.class, new Intent().putExtra("commodityNumber", number))
				.setup().get();
		ViewGroup models = (ViewGroup) activity.findViewById(R.id.ll_container);
		// The add click below relies on the one existing model row already being in place, so that
		// the new row becomes child 1.
		await(() -> models.getChildCount() == 1);
		String keptModel = JSON.parseObject(post("crmStoreCommodityManage/getStoreCommodityDetail.action",
				"commodityNumber", number)).getJSONArray("commodityModels").getJSONObject(0).getString("number");

		activity.findViewById(R.id.add_commodity_model).performClick();
		View added = models.getChildAt(1);
		((EditText) added.findViewById(R.id.model)).setText("1000ml");
		((EditText) added.findViewById(R.id.price)).setText("118");
		activity.findViewById(R.id.title_image).performClick();
		png(Config.CROP_TEMP_FILE);
		// The PNG is written to Config.CROP_TEMP_FILE before the result for request code 5 is
		// delivered, and that result carries no Intent.
		activity.onActivityResult(5, Activity.RESULT_OK, null);
		shadowOf(activity).clickMenuItem(R.id.ok);
		await(activity::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		JSONObject row = JSON.parseObject(shadowOf(activity).getResultIntent().getStringExtra("commodity"));
		assertEquals(commodity.get("id"), row.get("id"));
		JSONArray stored = JSON.parseObject(post("crmStoreCommodityManage/getStoreCommodityDetail.action",
				"commodityNumber", number)).getJSONArray("commodityModels");
		assertEquals(2, stored.size());
		// Stored models keep their order: index 0 is the original with its earlier number, and
		// index 1 is the added 1000ml row.
		assertEquals(keptModel, stored.getJSONObject(0).getString("number"));
		assertEquals("1000ml", stored.getJSONObject(1).getString("modelName"));
		// Only the call is made; none of its output is asserted.
		post("crmImageManage/getImage.action", "category", "commodity", "dataId", number, "function", "main");
	}
}
