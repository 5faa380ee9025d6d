/*
 * Walks a customer's beauty archive through its screens: the first-diagnosis questionnaires, a
 * care diary with a photo, and a personal file entry. Each test starts from a fresh store with one
 * customer and one service, opens the customer's page, and moves screen to screen by clicking and
 * taking the next started activity. Results are checked both on screen and by posting to the
 * server's query actions with the archive number.
 */
package com.jalralor.crm.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridLayout;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.AppSupport;
import com.jalralor.R;
import com.jalralor.activity.ViewImage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Beauty archives, first-diagnosis questionnaires, care diaries and personal files of a customer. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveJobsTest extends AppSupport {
	/**
	 * The customer created for the store in setup, passed to the helpers that open the customer's
	 * page.
	 */
	private JSONObject customer;

	@Before
	public void customerOfTheStore() {
		loginToNewStore("13800000381");
		customer = createCustomer("孙丽", "13700000381");
		// The single service lets the service pickers in the diary and personal file tests show
		// exactly one row to choose.
		service("面部护理", "60分钟", "100");
	}

	@Test
	public void theFirstDiagnosisQuestionnairesAreSavedForTheArchive() {
		click(archivesOf(customer), R.id.btn_first_diagnosis);
		InitDiagnosisActivity diagnosis = next();
		// The archive number travels in the questionnaire screen's intent and is the key for every
		// server query that follows.
		String archive = diagnosis.getIntent().getStringExtra("archiveNumber");

		click(diagnosis, R.id.btn_home_status);
		MemberMaintainStatus home = next();
		click(home, R.id.brand);
		// The brand field opens a dialog whose add button prompts for a new brand; the field shows
		// it only after the dialog round trip, hence the wait.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnAdd).performClick();
		input("雅诗兰黛");
		await(() -> "雅诗兰黛".equals(text(home, R.id.brand)));
		click(home, R.id.type);
		// The third item of the type list is expected to be stored as "精华".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		confirm();
		shadowOf(home).clickMenuItem(R.id.ok);
		await(home::isFinishing);
		JSONObject homeCare = JSON.parseObject(post("beautyHome/getBeautyHomes.action", "archivesNumber", archive))
				.getJSONArray("beautyHomes").getJSONObject(0);
		assertEquals("雅诗兰黛", homeCare.getString("brand"));
		assertEquals("精华", homeCare.getString("types"));

		click(diagnosis, R.id.btn_diet_status);
		DietStatusActivity diet = next();
		Dialog taste = answer(diet, 0);
		ViewGroup options = (ViewGroup) taste.findViewById(R.id.fl_options);
		((CheckBox) options.getChildAt(0)).setChecked(true);
		taste.findViewById(R.id.btn_ok).performClick();
		save(diet);

		click(diagnosis, R.id.btn_life_status);
		LifeStatusActivity life = next();
		Dialog smoking = answer(life, 0);
		((CompoundButton) smoking.findViewById(R.id.rb_no)).setChecked(true);
		smoking.findViewById(R.id.btn_ok).performClick();
		save(life);

		assertEquals("清淡", status("dietStatus/getDietStatusByArchivesNumber.action", archive, "dietStatus").getString("taste"));
		// The smoking answer is stored with a trailing "|" after the chosen value, so "无|" is
		// compared as it stands.
		assertEquals("无|", status("lifeStatus/getLifeStatusByArchivesNumber.action", archive, "lifeStatus").getString("smoking"));
	}

	@Test
	public void aCareDiaryWithItsBeforePhotoIsListedAndViewed() throws Exception {
		BeautyArchivesActivity archives = archivesOf(customer);
		click(archives, R.id.btn_add_diary);
		AddArchiveDiaryActivity add = next();
		click(add, R.id.iv_service_image);
		SelectServiceActivity select = next();
		ListView services = list(select, R.id.lv_service);
		// The service list loads after the screen opens, so the click waits for its one row.
		await(() -> rows(services) == 1);
		services.performItemClick(services.getAdapter().getView(0, null, services), 0, 0);
		await(select::isFinishing);
		// The picker's result is handed back to the diary form, as the framework would on return.
		returnResult(add, select);
		click(add, R.id.tv_service_time);
		confirm();
		click(add, R.id.cb_nursingFocus);
		type(add, R.id.et_nursingFocus, "补水");
		// The photo file is created under the test's temporary folder before it is picked.
		pickPhoto(add, R.id.btn_add_before_image, folder.getRoot() + "/before.png");
		shadowOf(add).clickMenuItem(R.id.ok);
		await(add::isFinishing);
		assertEquals("保存服务日记成功", ShadowToast.getTextOfLatestToast());

		returnResult(archives, add);
		ListView diaries = (ListView) archives.findViewById(R.id.lv_diary);
		// The new diary is read from position 1 of the list, not 0.
		View row = diaries.getAdapter().getView(1, null, diaries);
		assertEquals("面部护理", text(row, R.id.tv_service_name));
		diaries.performItemClick(row, 1, 0);
		ArchiveDiaryDetailActivity detail = next();
		assertEquals("补水", text(detail, R.id.tv_nursingFocus));
		GridLayout before = (GridLayout) detail.findViewById(R.id.gl_before_images);
		await(() -> before.getChildCount() == 1);
		before.getChildAt(0).performClick();
		assertEquals(ViewImage.class, next().getClass());

		shadowOf(detail).clickMenuItem(R.id.modify);
		AddArchiveDiaryActivity edit = next();
		GridLayout editBefore = (GridLayout) edit.findViewById(R.id.gl_before_images);
		// The edit screen shows two children where the detail showed one photo; the first child's
		// delete button removes that photo.
		await(() -> editBefore.getChildCount() == 2);
		editBefore.getChildAt(0).findViewById(R.id.iv_delete).performClick();
		type(edit, R.id.et_nursingFocus, "美白");
		shadowOf(edit).clickMenuItem(R.id.ok);
		await(edit::isFinishing);
		returnResult(detail, edit);
		assertEquals("美白", text(detail, R.id.tv_nursingFocus));
		// After the edit, the detail's before-photo grid is expected to empty, confirming the
		// deletion was saved.
		await(() -> before.getChildCount() == 0);
		detail.finish();
		returnResult(archives, detail);
		// The archive list is rebuilt after the detail returns, so the new focus text appears in
		// its row.
		assertEquals("美白", text(diaries.getAdapter().getView(1, null, diaries), R.id.tv_nursing_focus));
	}

	@Test
	public void aPersonalFileEntryIsAddedWithItsServiceAndPhoto() throws Exception {
		CustomerDetailsActivity details = detailsOf(customer);
		click(details, R.id.btn_personal_file);
		PersonalFile files = next();
		shadowOf(files).clickMenuItem(R.id.add);
		AddPersonalFile add = next();
		type(add, R.id.personalFileDescription, "第一次做面部护理");
		click(add, R.id.selectServiceLayout);
		ServiceCommodityManage select = next();
		ListView services = list(select, R.id.lv_service);
		await(() -> rows(services) == 1);
		services.performItemClick(services.getAdapter().getView(0, null, services), 0, 0);
		await(select::isFinishing);
		returnResult(add, select);
		assertEquals("面部护理", text(add, R.id.serviceName));
		pickPhoto(add, R.id.image, folder.getRoot() + "/face.png");
		click(add, R.id.addButton);
		await(add::isFinishing);
		assertEquals("完成", ShadowToast.getTextOfLatestToast());

		click(details, R.id.btn_personal_file);
		ListView list = (ListView) next().findViewById(R.id.profile_list);
		// The list is expected to hold three rows once loaded, with the new entry read at position
		// 1.
		await(() -> list.getAdapter().getCount() == 3);
		assertEquals("第一次做面部护理", text(list.getAdapter().getView(1, null, list), R.id.description));
	}

	/** The customer's page as the customer list opens it, once it has loaded. */
	static CustomerDetailsActivity detailsOf(JSONObject customer) {
		// The customer is passed as a JSON string extra, the form the page reads it in.
		CustomerDetailsActivity details = Robolectric.buildActivity(CustomerDetailsActivity.class, new Intent().putExtra("customer", customer.toJSONString())).setup().get();
		// Waits for the page's background loading so callers see a fully loaded page.
		awaitTasks();
		return details;
	}

	/** The beauty archive opened from the customer's page, once its archive has loaded. */
	static BeautyArchivesActivity archivesOf(JSONObject customer) {
		// Goes through the customer's page, so the archive opens with the same extras the app
		// would give it.
		click(detailsOf(customer), R.id.btn_beauty_archives);
		return next();
	}

	/** Opens the answer dialog of the questionnaire's row once the questions are shown. */
	private static Dialog answer(Activity status, int row) {
		ListView list = (ListView) status.findViewById(R.id.lv_status);
		// The questions load after the screen opens, so the row must exist before its view is
		// built.
		await(() -> list.getAdapter().getCount() > row);
		((View) list.getAdapter().getView(row, null, list).findViewById(R.id.tv_answer).getParent()).performClick();
		return ShadowDialog.getLatestDialog();
	}

	private static void save(Activity status) {
		shadowOf(status).clickMenuItem(R.id.ok);
		await(status::isFinishing);
		// The toast confirms the save; it is read after the finish wait so it is the latest one.
		assertEquals("保存数据成功", ShadowToast.getTextOfLatestToast());
	}

	private static JSONObject status(String path, String archive, String key) {
		// Each query action returns an object whose named key holds the stored questionnaire.
		return JSON.parseObject(post(path, "archivesNumber", archive)).getJSONObject(key);
	}
}
