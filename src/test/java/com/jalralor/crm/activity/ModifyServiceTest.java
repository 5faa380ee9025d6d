/*
 * Edits a service in ModifyService whose album starts with one uploaded image. The name and the
 * first type's price change, that image is deleted and a new one is added. The old image's id is
 * captured in the setup, so the final check can tell that the album's single image is a new one.
 */
package com.jalralor.crm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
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
import com.jalralor.net.HttpNetClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ModifyServiceTest extends AppSupport {
	private String number;
	private Long oldImageId;

	@Before
	public void serviceWithAnAlbumImage() throws Exception {
		loginToNewStore("13900000110");
		number = service("洗发", "普通", "30").getString("number");
		// The upload goes through HttpNetClient with the API prefix and a form map rather than
		// through post(), because it sends a File.
		HttpNetClient.post(API + "crmImageManage/uploadImageToAlbum.action", map("category", "service", "dataId", number),
				new File(png(folder.getRoot() + "/old.png")));
		oldImageId = album().getJSONObject(0).getLong("id");
	}

	@Test
	public void theEditedServiceAndItsAlbumAreSavedAndTheRowReturned() throws Exception {
		ModifyService activity = Robolectric.buildActivity(ModifyService.class, new Intent().putExtra("serviceNumber", number)).setup().get();
		ViewGroup images = (ViewGroup) activity.findViewById(R.id.gl_images);
		EditText name = (EditText) activity.findViewById(R.id.name);
		// Edits start only once gl_images has two children and the name field is filled; child 1
		// is the one whose delete button is pressed below.
		await(() -> images.getChildCount() == 2 && name.length() > 0);

		name.setText("精致洗发");
		View type = ((ViewGroup) activity.findViewById(R.id.ll_container)).getChildAt(0);
		((EditText) type.findViewById(R.id.price)).setText("45");
		images.getChildAt(1).findViewById(R.id.delete).performClick();
		activity.findViewById(R.id.image).performClick();
		// The replacement arrives as a direct result for request code 4 with one fresh PNG.
		activity.onActivityResult(4, Activity.RESULT_OK, picked(png(folder.getRoot() + "/new.png")));
		shadowOf(activity).clickMenuItem(R.id.ok);
		await(activity::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		JSONObject row = JSON.parseObject(shadowOf(activity).getResultIntent().getStringExtra("service"));
		assertEquals(number, row.getString("number"));
		assertEquals("精致洗发", row.getString("serviceName"));
		JSONObject detail = JSON.parseObject(post("crmStoreServiceManage/getStoreServiceDetail.action", "serviceNumber", number));
		assertEquals(row.get("id"), detail.getJSONObject("storeService").get("id"));
		assertEquals(45, detail.getJSONArray("serviceTypes").getJSONObject(0).getIntValue("price"));
		JSONArray album = album();
		assertEquals(1, album.size());
		// One image remains and its id differs from the one uploaded in setup, so both the delete
		// and the add reached the server.
		assertNotEquals(oldImageId, album.getJSONObject(0).getLong("id"));
	}

	private JSONArray album() {
		return JSON.parseObject(post("crmAlbumManage/getOneAlbumWithImageList.action", "category", "service",
				"dataId", number)).getJSONArray("imageList");
	}
}
