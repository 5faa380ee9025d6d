package com.jalralor.crm.activity;

import static com.jalralor.AppSupport.await;
import static com.jalralor.AppSupport.click;
import static com.jalralor.AppSupport.launch;
import static com.jalralor.AppSupport.next;
import static com.jalralor.AppSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.AppSupport;
import com.jalralor.Cherry;
import com.jalralor.R;
import com.jalralor.config.Config;
import com.jalralor.fragment.FragmentMyShop;
import com.jalralor.net.HttpNetClient;
import com.jalralor.fragment.FragmentShop;
import com.jalralor.pulltorefresh.PullToRefreshListView;
import com.jalralor.standin.StandInServer;

import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/** The store jobs from MainActivity's 店铺 tab (jobs.md §3, 8-15). */
@RunWith(RobolectricTestRunner.class)
public class StoreJobsTest {
	private static final String OWNER = "13800000111";
	private static final String APPLICANT = "13800000112";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void start() {
		AppSupport.freshStart();
	}

	@After
	public void stopServer() {
		StandInServer.stop();
	}

	@Test
	public void switchesToAnotherStoreThenLogsOutOfIt() {
		StandInServer.addStore(OWNER, "secret", "美容店");
		StandInServer.addStore(OWNER, "secret", "美甲店");
		MainActivity main = launchAs(OWNER);
		enterStore(main, 0);

		click(main, R.id.btn_change_shop);
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		await(() -> title(main).equals("美甲店"));

		view(shown(main, FragmentShop.class), R.id.logoutStore).performClick();
		await(() -> "已从店铺退出".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("醇享", title(main));
		assertNull(Config.getStoreObj());
		shown(main, FragmentMyShop.class);
	}

	@Test
	public void appliesToOpenAStoreWithTheLicencePhotosAndTheStoreIsListed() throws Exception {
		StandInServer.addStore(OWNER, "secret", "美容店");
		MainActivity main = launchAs(OWNER);
		FragmentMyShop myShop = shown(main, FragmentMyShop.class);
		view(myShop, R.id.btn_apply_open_store).performClick();
		ApplyOpenStore apply = next();
		type(apply, R.id.et_company_name, "丽人美容有限公司");
		type(apply, R.id.et_business_license_registration_number, "91110000000000000X");
		click(apply, R.id.tv_operation_period);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
		click(apply, R.id.tv_location);
		AlertDialog area = ShadowAlertDialog.getLatestAlertDialog();
		await(() -> area.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled() && ((TextView) area.findViewById(R.id.area)).length() > 0);
		area.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		type(apply, R.id.et_contacts_name, "王芳");
		type(apply, R.id.et_contacts_position, "店长");
		type(apply, R.id.et_corporation_name, "王芳");
		type(apply, R.id.et_id_number, "110101199003071234");
		click(apply, R.id.tv_certificate_validity_period);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
		type(apply, R.id.et_shop_name, "丽人美甲");
		type(apply, R.id.et_shop_address, "朝阳路1号");
		for (int photo : new int[] { R.id.iv_business_license, R.id.iv_hygienic_license, R.id.iv_corporation_photo }) {
			pickPhoto(apply, photo, folder.getRoot() + "/" + photo + ".png");
		}
		click(apply, R.id.cb_agree_protocol);
		click(apply, R.id.btn_submit);
		await(apply::isFinishing);
		assertEquals("申请开店成功", ShadowToast.getTextOfLatestToast());

		shadowOf(main).receiveResult(apply.getIntent(), shadowOf(apply).getResultCode(), null);
		ListView stores = ((PullToRefreshListView) view(myShop, R.id.pullToRefreshListView1)).getRefreshableView();
		await(() -> stores.getCount() == 2);
		assertEquals("丽人美甲", ((Map<?, ?>) stores.getItemAtPosition(1)).get("name"));

		// the application is kept and shown again
		view(myShop, R.id.btn_apply_open_store).performClick();
		ApplyOpenStore again = next();
		await(() -> text(again, R.id.et_shop_name).equals("丽人美甲"));
	}

	@Test
	public void findsAStoreViewsItAndAppliesForAJobThere() {
		StandInServer.addStore(OWNER, "secret", "美容店");
		StandInServer.addStore(APPLICANT, "secret", "美甲店");
		MainActivity main = launchAs(APPLICANT);
		view(shown(main, FragmentMyShop.class), R.id.btn_join_store).performClick();
		StoreQueryManager query = next();
		type(query, R.id.et_query_string, "美容");
		click(query, R.id.btnSubmitId);
		ListView stores = (ListView) query.findViewById(R.id.storeShowListId);
		await(() -> stores.getAdapter().getCount() == 3);
		stores.performItemClick(null, 1, stores.getItemIdAtPosition(1));
		DetailStore store = next();
		await(() -> text(store, R.id.storeInfoStoreName).equals("美容店"));

		click(store, R.id.btn_apply_for_job);
		SubmitApplyForJob submit = next();
		type(submit, R.id.name, "李娜");
		click(submit, R.id.sex);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		click(submit, R.id.birthday);
		DatePickerDialog birthday = (DatePickerDialog) ShadowDialog.getLatestDialog();
		birthday.updateDate(1995, 4, 1);
		birthday.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		type(submit, R.id.idnumber, "110101199505011234");
		click(submit, R.id.submit);
		await(submit::isFinishing);
		assertEquals("提交入职申请成功", ShadowToast.getTextOfLatestToast());

		// a second application to the store waits for the first one
		click(store, R.id.btn_apply_for_job);
		await(() -> "您已提交过入职申请，请等待审核".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void agreesToOneJobApplicationAndRefusesAnother() {
		JSONObject store = StandInServer.addStore(OWNER, "secret", "美容店");
		applyForJob(APPLICANT, store, "李娜");
		applyForJob("13800000113", store, "赵敏");
		MainActivity main = launchAs(OWNER);
		view(enterStore(main, 0), R.id.applyforjobList).performClick();
		ApplyForJobLists lists = next();
		ListView list = (ListView) lists.findViewById(R.id.applyForJobListId);
		await(() -> list.getAdapter().getCount() == 4);

		ApplyForJobDetail detail = openApplication(lists, list, "李娜");
		click(detail, R.id.btnAgreeId);
		AgreeApplyForJob agree = next();
		awaitTasks();
		click(agree, R.id.tv_employee_role);
		AlertDialog roles = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(roles).clickOnItem(1);
		roles.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		type(agree, R.id.ed_employee_post, "美容师");
		shadowOf(agree).clickMenuItem(R.id.ok);
		await(agree::isFinishing);
		returnResult(detail, agree);
		returnResult(lists, detail);
		assertEquals("已通过", status(list, "李娜"));

		detail = openApplication(lists, list, "赵敏");
		click(detail, R.id.btnCancelId);
		Dialog reason = ShadowDialog.getLatestDialog();
		((TextView) reason.findViewById(R.id.et_text)).setText("暂不招人");
		reason.findViewById(R.id.btn_ok).performClick();
		await(detail::isFinishing);
		returnResult(lists, detail);
		assertEquals("已拒绝", status(list, "赵敏"));

		JSONArray staff = JSON.parseObject(Screens2Support.post("crmEmployeeManage/employeeList.action")).getJSONArray("rows");
		assertEquals("美容师", staff.getJSONObject(1).getString("post"));
		assertEquals(2, staff.size());
	}

	@Test
	public void editsTheStoreInfoAndSetsItsPositionOnTheMap() {
		StandInServer.addStore(OWNER, "secret", "美容店");
		MainActivity main = launchAs(OWNER);
		FragmentShop shop = enterStore(main, 0);
		view(shop, R.id.myStoreManage).performClick();
		StoreManage manage = next();
		await(() -> text(manage, R.id.storeInfoStoreName).equals("美容店"));
		shadowOf(manage).clickMenuItem(R.id.modify);
		ModifyStoreInfo modify = next();
		type(modify, R.id.storeInfoStoreNameEdit, "丽人美容");
		type(modify, R.id.storeInfoStoreDescriptionEdit, "专业护肤");
		shadowOf(modify).clickMenuItem(R.id.ok);
		await(modify::isFinishing);
		returnResult(manage, modify);
		assertEquals("专业护肤", text(manage, R.id.storeInfoStoreDescription));

		click(manage, R.id.btn_view_store_position);
		StoreMapActivity map = next();
		ShadowLocationManager location = shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE));
		location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		click(map, R.id.btn_location);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(39.9);
		fix.setLongitude(116.4);
		location.simulateLocation(fix);
		await(() -> JSON.parseObject(Screens2Support.post("crmStoreInfoManage/getStoreInfo.action")).getDoubleValue("lat") == 39.9);

		manage.onBackPressed();
		returnResult(main, manage);
		assertEquals("丽人美容", ((TextView) view(shop, R.id.storeInfoStoreName)).getText().toString());
	}

	@Test
	public void setsTheBusinessHoursOfTheWeekWithSundayClosed() {
		StandInServer.addStore(OWNER, "secret", "美容店");
		MainActivity main = launchAs(OWNER);
		FragmentShop shop = enterStore(main, 0);
		view(shop, R.id.businessHoursManage).performClick();
		BusinessHourse hours = next();
		setTime(hours, R.id.mondaySTTextView, 9, R.id.syncAllTime);
		setTime(hours, R.id.mondayETTextView, 21, R.id.syncAllTime);
		setTime(hours, R.id.sundaySTTextView, 9, R.id.noBusiness);
		setTime(hours, R.id.fridayETTextView, 22, 0);
		shadowOf(hours).clickMenuItem(R.id.ok);
		await(hours::isFinishing);

		view(shop, R.id.businessHoursManage).performClick();
		BusinessHourse again = next();
		await(() -> text(again, R.id.fridayETTextView).equals("22:00"));
		assertEquals("09:00", text(again, R.id.saturdaySTTextView));
		assertEquals("21:00", text(again, R.id.thursdayETTextView));
		assertEquals("不营业", text(again, R.id.sundayETTextView));
	}

	@Test
	public void endsTheDaysBusinessOnceADay() {
		StandInServer.addStore(OWNER, "secret", "美容店");
		MainActivity main = launchAs(OWNER);
		FragmentShop shop = enterStore(main, 0);
		view(shop, R.id.end_business).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> "结束营业成功".equals(ShadowToast.getTextOfLatestToast()));

		view(shop, R.id.end_business).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> "今天已结束营业".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Taps the time, picks the hour in the dialog and, unless 0, one of its radio buttons (every day / closed), then 确认. */
	private static void setTime(BusinessHourse hours, int id, int hour, int radio) {
		click(hours, id);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		TimePicker picker = (TimePicker) dialog.findViewById(R.id.businessHourseTimePicker);
		picker.setHour(hour);
		picker.setMinute(0);
		if (radio != 0) {
			dialog.findViewById(radio).performClick();
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The member (new, with a store of his own) applies for a job in the store. */
	private static void applyForJob(String mobile, JSONObject store, String name) {
		StandInServer.addStore(mobile, "secret", name + "的店");
		Screens2Support.post("userlogin.action", "username", mobile, "password", "secret");
		JSONObject a = new JSONObject();
		a.put("storeId", store.get("id"));
		a.put("name", name);
		a.put("sex", "女");
		a.put("idNumber", "110101199505011234");
		Screens2Support.post("myShopManager/applyForJob.action", "jsonApplyForJob", a.toJSONString());
		((DefaultHttpClient) HttpNetClient.getHttpClient()).getCookieStore().clear();
	}

	private static ApplyForJobDetail openApplication(ApplyForJobLists lists, ListView list, String name) {
		int position = position(list, name);
		list.performItemClick(null, position, list.getItemIdAtPosition(position));
		ApplyForJobDetail detail = next();
		await(() -> text(detail, R.id.memberNameId).equals(name));
		return detail;
	}

	private static int position(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof Map && name.equals(((Map<?, ?>) item).get("memberName"))) {
				return i;
			}
		}
		throw new AssertionError(name);
	}

	/** The status the list's row of the applicant shows. */
	private static String status(ListView list, String name) {
		int position = position(list, name);
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.status)).getText().toString();
	}

	/** The answer of a screen started for a result goes back to its caller, as Android delivers it. */
	static void returnResult(Activity caller, Activity finished) {
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	/** Waits until the background tasks are done and their results handled. */
	static void awaitTasks() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		await(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Picks a photo for the image view from the album, as SelectPhotoDialog and SelectImage do. */
	static void pickPhoto(Activity a, int imageView, String path) throws IOException {
		click(a, imageView);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn2).performClick();
		Intent album = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		shadowOf(a).receiveResult(album, Activity.RESULT_OK, Screens1Support.picked(Screens1Support.png(path)));
	}

	/** Starts the app with the member's saved login: MainActivity, outside any store. */
	static MainActivity launchAs(String mobile) {
		Cherry.setSetting("username", mobile);
		Cherry.setSetting("password", "secret");
		Cherry.setSetting("autologin", true);
		return launch();
	}

	/** Taps the store at the position of the 店铺 tab's list; the store's tab 店铺 is shown. */
	static FragmentShop enterStore(MainActivity main, int position) {
		ListView stores = ((PullToRefreshListView) shown(main, FragmentMyShop.class).getView().findViewById(R.id.pullToRefreshListView1)).getRefreshableView();
		await(() -> stores.getCount() > position);
		stores.performItemClick(null, position, stores.getItemIdAtPosition(position));
		await(() -> Config.getStoreObj() != null && title(main).equals(Config.getStoreObj().getString("storeName")));
		click(main, R.id.rb3);
		return shown(main, FragmentShop.class);
	}

	/** Waits until the fragment of the class is the one MainActivity shows. */
	static <T extends Fragment> T shown(MainActivity main, Class<T> cls) {
		await(() -> main.getFragmentManager().getFragments().stream().anyMatch(f -> cls.isInstance(f) && f.isVisible()));
		return main.getFragmentManager().getFragments().stream().filter(f -> cls.isInstance(f) && f.isVisible()).map(cls::cast).findFirst().get();
	}

	static View view(Fragment f, int id) {
		return f.getView().findViewById(id);
	}

	private static String title(MainActivity main) {
		return ((TextView) main.findViewById(R.id.main_title)).getText().toString();
	}
}
