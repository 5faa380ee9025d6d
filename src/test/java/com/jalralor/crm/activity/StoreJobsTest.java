/*
 * Runs the store jobs reached from MainActivity's shop tab: switching and leaving stores, applying
 * to open a store, finding one and applying for a job there, answering job applications, editing
 * the store and its map position, business hours and ending the day. Each test sets its stores up
 * on the server, launches the app with the owner's saved login and works the screens through
 * AppSupport, checking toasts, views and the server's data. The private helpers post job
 * applications directly and find an applicant's row by its memberName.
 */
package com.jalralor.crm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.AppSupport;
import com.jalralor.R;
import com.jalralor.config.Config;
import com.jalralor.fragment.FragmentMyShop;
import com.jalralor.fragment.FragmentShop;
import com.jalralor.net.HttpNetClient;
import com.jalralor.pulltorefresh.PullToRefreshListView;
import com.jalralor.standin.StandInServer;

import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** The store jobs from MainActivity's 店铺 tab. */
@RunWith(RobolectricTestRunner.class)
public class StoreJobsTest extends AppSupport {
	/**
	 * OWNER owns the store under test; APPLICANT is a second member who applies for jobs.
	 */
	private static final String OWNER = "13800000111";
	private static final String APPLICANT = "13800000112";

	@Test
	public void switchesToAnotherStoreThenLogsOutOfIt() {
		StandInServer.addStore(OWNER, "secret", "美容店");
		// Two stores of the same owner give the switch dialog a second entry, picked by index 1.
		StandInServer.addStore(OWNER, "secret", "美甲店");
		MainActivity main = launchAs(OWNER);
		enterStore(main);

		click(main, R.id.btn_change_shop);
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		await(() -> title(main).equals("美甲店"));

		view(shown(main, FragmentShop.class), R.id.logoutStore).performClick();
		awaitToast("已从店铺退出");
		// Leaving the store clears Config's store and brings back the store list fragment.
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
		click(apply, R.id.btn_submit);
		awaitToast("请选择营业期限");
		click(apply, R.id.tv_operation_period);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
		click(apply, R.id.tv_location);
		AlertDialog area = ShadowAlertDialog.getLatestAlertDialog();
		// The area dialog fills its choice in the background, so confirm waits until OK is enabled
		// and an area is shown.
		await(() -> area.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled() && ((TextView) area.findViewById(R.id.area)).length() > 0);
		confirm();
		type(apply, R.id.et_contacts_name, "王芳");
		type(apply, R.id.et_contacts_position, "店长");
		type(apply, R.id.et_corporation_name, "王芳");
		type(apply, R.id.et_id_number, "110101199003071234");
		click(apply, R.id.tv_certificate_validity_period);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
		type(apply, R.id.et_shop_name, "丽人美甲");
		type(apply, R.id.et_shop_address, "朝阳路1号");
		// Each licence photo gets a file of its own in the temporary folder, named by the view id.
		for (int photo : new int[] { R.id.iv_business_license, R.id.iv_hygienic_license, R.id.iv_corporation_photo }) {
			pickPhoto(apply, photo, folder.getRoot() + "/" + photo + ".png");
		}
		click(apply, R.id.cb_agree_protocol);
		click(apply, R.id.btn_submit);
		await(apply::isFinishing);
		assertEquals("申请开店成功", ShadowToast.getTextOfLatestToast());

		// Only the result code goes back to MainActivity, which must then reload its store list.
		shadowOf(main).receiveResult(apply.getIntent(), shadowOf(apply).getResultCode(), null);
		ListView stores = ((PullToRefreshListView) view(myShop, R.id.pullToRefreshListView1)).getRefreshableView();
		await(() -> stores.getCount() == 2);
		assertEquals("丽人美甲", ((Map<?, ?>) stores.getItemAtPosition(1)).get("name"));

		// the application is kept and shown again
		view(myShop, R.id.btn_apply_open_store).performClick();
		ApplyOpenStore again = next();
		await(() -> text(again, R.id.et_shop_name).equals("丽人美甲"));

		// turned twice, while an edit waits and while the album picks the logo: both stay, and the logo is sent
		type(again, R.id.et_shop_name, "丽人美发");
		click(again, R.id.iv_shop_logo);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn2).performClick();
		Intent album = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The activity is recreated while the album result is still pending, so the recreated one
		// receives it.
		ApplyOpenStore picking = turn(again);
		shadowOf(picking).receiveResult(album, Activity.RESULT_OK, picked(png(folder.getRoot() + "/logo.png")));
		// A second recreation must keep both the edited name and the picked logo.
		ApplyOpenStore turned = turn(picking);
		assertEquals("丽人美发", text(turned, R.id.et_shop_name));
		click(turned, R.id.cb_agree_protocol);
		click(turned, R.id.btn_submit);
		await(turned::isFinishing);
		String id = JSON.parseObject(post("businessApply/getOpenStoreApply.action")).getJSONObject("data").getString("id");
		// post asserts a 200 answer, so the test fails unless the server answers for the logo
		// image of this application.
		post("crmImageManage/getImage.action", "category", "shopApply", "dataId", id, "function", "shopapply_shoplogo");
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
		click(submit, R.id.submit);
		// Without a sex chosen, the submit is refused with a toast.
		awaitToast("输选择性别");
		click(submit, R.id.sex);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		click(submit, R.id.birthday);
		DatePickerDialog birthday = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// updateDate counts months from 0, so (1995, 4, 1) is 1 May 1995.
		birthday.updateDate(1995, 4, 1);
		birthday.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The dialog hands the date on through the main looper, so it is idled before the form is
		// sent again.
		shadowOf(Looper.getMainLooper()).idle();
		type(submit, R.id.idnumber, "110101199505011234");
		click(submit, R.id.submit);
		await(submit::isFinishing);
		assertEquals("提交入职申请成功", ShadowToast.getTextOfLatestToast());

		// a second application to the store waits for the first one
		click(store, R.id.btn_apply_for_job);
		// Applying again to the same store is refused while the first application waits.
		awaitToast("您已提交过入职申请，请等待审核");
	}

	@Test
	public void agreesToOneJobApplicationAndRefusesAnother() {
		JSONObject store = StandInServer.addStore(OWNER, "secret", "美容店");
		// Both applicants apply through the server before the owner launches the app.
		applyForJob(APPLICANT, store, "李娜");
		applyForJob("13800000113", store, "赵敏");
		MainActivity main = launchAs(OWNER);
		view(enterStore(main), R.id.applyforjobList).performClick();
		ApplyForJobLists lists = next();
		ListView list = (ListView) lists.findViewById(R.id.applyForJobListId);
		await(() -> list.getAdapter().getCount() == 4);

		ApplyForJobDetail detail = openApplication(lists, list, "李娜");
		click(detail, R.id.btnAgreeId);
		AgreeApplyForJob agree = next();
		click(agree, R.id.tv_employee_role);
		AlertDialog roles = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(roles).clickOnItem(1);
		roles.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		type(agree, R.id.ed_employee_post, "美容师");
		shadowOf(agree).clickMenuItem(R.id.ok);
		await(agree::isFinishing);
		// Results travel back as Android would hand them: agree to detail, detail to the list,
		// whose row then shows the new status.
		returnResult(detail, agree);
		returnResult(lists, detail);
		assertEquals("已通过", status(list, "李娜"));

		detail = openApplication(lists, list, "赵敏");
		click(detail, R.id.btnCancelId);
		// Refusing asks for a reason in an input dialog.
		input("暂不招人");
		await(detail::isFinishing);
		returnResult(lists, detail);
		assertEquals("已拒绝", status(list, "赵敏"));
		detail = openApplication(lists, list, "李娜");
		// An application already answered offers neither button.
		assertFalse(detail.findViewById(R.id.btnAgreeId).isShown() || detail.findViewById(R.id.btnCancelId).isShown());

		JSONArray staff = JSON.parseObject(post("crmEmployeeManage/employeeList.action")).getJSONArray("rows");
		assertEquals("美容师", staff.getJSONObject(1).getString("post"));
		// The hired applicant is the second of the store's two employees, with the post typed on
		// the agree screen.
		assertEquals(2, staff.size());
	}

	@Test
	public void editsTheStoreInfoAndSetsItsPositionOnTheMap() {
		MainActivity main = ownerInStore(OWNER);
		FragmentShop shop = shown(main, FragmentShop.class);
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
		// location turns the network provider on before the locate button asks for a position.
		ShadowLocationManager location = location(map);
		click(map, R.id.btn_location);
		location.simulateLocation(at(39.9, 116.4));
		// The store info is polled until the latitude simulated on the map has reached the server.
		await(() -> JSON.parseObject(post("crmStoreInfoManage/getStoreInfo.action")).getDoubleValue("lat") == 39.9);

		manage.onBackPressed();
		// Going back from manage hands its result to MainActivity, whose shop tab then shows the
		// new name.
		returnResult(main, manage);
		assertEquals("丽人美容", text(shop.getView(), R.id.storeInfoStoreName));
	}

	@Test
	public void setsTheBusinessHoursOfTheWeekWithSundayClosed() {
		FragmentShop shop = shown(ownerInStore(OWNER), FragmentShop.class);
		view(shop, R.id.businessHoursManage).performClick();
		BusinessHourse hours = next();
		// syncAllTime copies Monday's times to the other days, which is why Saturday and Thursday
		// later show 09:00 and 21:00.
		setTime(hours, R.id.mondaySTTextView, 9, R.id.syncAllTime);
		setTime(hours, R.id.mondayETTextView, 21, R.id.syncAllTime);
		setTime(hours, R.id.sundaySTTextView, 9, R.id.noBusiness);
		// Friday's end is changed alone after the copy; radio 0 means no radio button is tapped.
		setTime(hours, R.id.fridayETTextView, 22, 0);
		shadowOf(hours).clickMenuItem(R.id.ok);
		await(hours::isFinishing);

		view(shop, R.id.businessHoursManage).performClick();
		BusinessHourse again = next();
		// The reopened screen loads its times in the background, so Friday's value is awaited
		// first.
		await(() -> text(again, R.id.fridayETTextView).equals("22:00"));
		assertEquals("09:00", text(again, R.id.saturdaySTTextView));
		assertEquals("21:00", text(again, R.id.thursdayETTextView));
		assertEquals("不营业", text(again, R.id.sundayETTextView));
	}

	@Test
	public void endsTheDaysBusinessOnceADay() {
		FragmentShop shop = shown(ownerInStore(OWNER), FragmentShop.class);
		view(shop, R.id.end_business).performClick();
		confirm();
		awaitToast("结束营业成功");

		// A second end of business on the same day is refused with a different toast.
		view(shop, R.id.end_business).performClick();
		confirm();
		awaitToast("今天已结束营业");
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
		// The OK click reaches its listener through the main looper, so it is idled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The member (new, with a store of his own) applies for a job in the store. */
	private static void applyForJob(String mobile, JSONObject store, String name) {
		StandInServer.addStore(mobile, "secret", name + "的店");
		// Logging in gives the client the session the application post is sent with.
		post("userlogin.action", "username", mobile, "password", "secret");
		JSONObject a = new JSONObject();
		a.put("storeId", store.get("id"));
		a.put("name", name);
		a.put("sex", "女");
		a.put("idNumber", "110101199505011234");
		// The cookies are cleared afterwards so the next call or launch does not run as this
		// applicant.
		post("myShopManager/applyForJob.action", "jsonApplyForJob", a.toJSONString());
		((DefaultHttpClient) HttpNetClient.getHttpClient()).getCookieStore().clear();
	}

	private static ApplyForJobDetail openApplication(ApplyForJobLists lists, ListView list, String name) {
		int position = position(list, name);
		list.performItemClick(null, position, list.getItemIdAtPosition(position));
		ApplyForJobDetail detail = next();
		// Waiting for the applicant's name makes sure the buttons belong to this application.
		await(() -> text(detail, R.id.memberNameId).equals(name));
		return detail;
	}

	private static int position(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			// Items that are not Maps are skipped, so only rows with a memberName can match.
			if (item instanceof Map && name.equals(((Map<?, ?>) item).get("memberName"))) {
				return i;
			}
		}
		// An applicant missing from the list fails the test with the name as message.
		throw new AssertionError(name);
	}

	/** The status the list's row of the applicant shows. */
	private static String status(ListView list, String name) {
		int position = position(list, name);
		// The row view is built afresh from the adapter, so it shows the data after the result
		// came back.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.status)).getText().toString();
	}
}
