package com.jalralor.crm.activity;

import static com.jalralor.AppSupport.await;
import static com.jalralor.AppSupport.click;
import static com.jalralor.AppSupport.next;
import static com.jalralor.AppSupport.type;
import static com.jalralor.crm.activity.StoreJobsTest.awaitTasks;
import static com.jalralor.crm.activity.StoreJobsTest.enterStore;
import static com.jalralor.crm.activity.StoreJobsTest.launchAs;
import static com.jalralor.crm.activity.StoreJobsTest.returnResult;
import static com.jalralor.crm.activity.StoreJobsTest.shown;
import static com.jalralor.crm.activity.StoreJobsTest.text;
import static com.jalralor.crm.activity.StoreJobsTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.AppSupport;
import com.jalralor.R;
import com.jalralor.config.Config;
import com.jalralor.fragment.FragmentMe;
import com.jalralor.fragment.FragmentShop;
import com.jalralor.standin.StandInServer;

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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Colleagues, departments and clocking in, from the store's tabs (jobs.md §3, 16-20). */
@RunWith(RobolectricTestRunner.class)
public class EmployeeJobsTest {
	private static final String OWNER = "13800000121";
	private static final String COLLEAGUE = "13800000122";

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
	public void opensAColleagueAssignsACustomerToHerAndStartsAChat() {
		FragmentShop shop = ownerInStore();
		hire("李娜");
		Screens2Support.post("crmStoreCustomerManage/createCustomer.action", "jsonCustomer", "{\"name\":\"张三\",\"mobile\":\"13900000123\"}");
		ListView list = colleagues(shop).findViewById(R.id.employee_list_view);
		list.performItemClick(null, 1, list.getItemIdAtPosition(1));
		DetailEmployee detail = next();
		await(() -> text(detail, R.id.name).equals("李娜"));

		click(detail, R.id.btn_assign_customer);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView customers = (ListView) dialog.findViewById(R.id.customersListView);
		await(() -> customers.getChildCount() == 1);
		customers.performItemClick(customers.getChildAt(0), 0, customers.getItemIdAtPosition(0));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> "分派客户成功".equals(ShadowToast.getTextOfLatestToast()));
		String number = JSON.parseObject(Screens2Support.post("crmEmployeeManage/employeeList.action")).getJSONArray("rows").getJSONObject(1).getString("number");
		JSONArray hers = JSON.parseObject(Screens2Support.post("crmStoreCustomerManage/customerListByEmployeeNumber.action",
				"jsonParams", "{\"employeeNumber\":\"" + number + "\"}")).getJSONArray("data");
		assertEquals("张三", hers.getJSONObject(0).getString("name"));

		click(detail, R.id.btn_send_message);
		Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("lina", chat.getStringExtra("to"));
	}

	@Test
	public void modifiesAColleagueResetsHerPasswordAndLetsHerQuit() {
		FragmentShop shop = ownerInStore();
		hire("李娜");
		EmployeeManage manage = colleagues(shop);
		ListView list = manage.findViewById(R.id.employee_list_view);
		assertEquals(List.of("修改"), items(longPress(list, 0)));

		ListView menu = longPress(list, 1);
		assertEquals(List.of("修改", "离职", "重置密码"), items(menu));
		menu.performItemClick(null, 0, 0);
		ModifyEmployee modify = next();
		await(() -> text(modify, R.id.ed_employee_post).equals("美容师"));
		type(modify, R.id.ed_employee_post, "店长助理");
		shadowOf(modify).clickMenuItem(R.id.ok);
		await(modify::isFinishing);
		returnResult(manage, modify);
		assertEquals("店长助理", ((Map<?, ?>) list.getItemAtPosition(1)).get("post"));

		longPress(list, 1).performItemClick(null, 2, 2);
		input("newpass");
		await(() -> "重置密码成功".equals(ShadowToast.getTextOfLatestToast()));

		longPress(list, 1).performItemClick(null, 1, 1);
		input("回老家");
		await(() -> "员工离职成功".equals(ShadowToast.getTextOfLatestToast()));
		await(() -> list.getCount() == 1);
	}

	@Test
	public void addsAnEmployeeWithPhotoDepartmentAndRoleFromTheMenu() throws Exception {
		FragmentShop shop = ownerInStore();
		Screens2Support.post("crmDeptManage/addDept.action", "jsonStoreDept", "{\"name\":\"美容部\"}");
		EmployeeManage manage = colleagues(shop);
		shadowOf(manage).clickMenuItem(R.id.add);
		AddEmployee add = next();
		awaitTasks();
		StoreJobsTest.pickPhoto(add, R.id.iv_shop_main_logo, folder.getRoot() + "/photo.png");
		click(add, R.id.tv_employee_dept);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		click(add, R.id.tv_employee_role);
		AlertDialog roles = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(roles).clickOnItem(1);
		roles.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		((Spinner) add.findViewById(R.id.sp_employee_sex)).setSelection(1);
		type(add, R.id.ed_employee_name, "王芳");
		type(add, R.id.ed_employee_post, "美容师");
		type(add, R.id.ed_employee_mobile, COLLEAGUE);
		type(add, R.id.ed_employee_username, "wangfang");
		type(add, R.id.ed_employee_password, "secret");
		type(add, R.id.ed_employee_password_again, "secret");
		shadowOf(add).clickMenuItem(R.id.ok);
		await(add::isFinishing);
		assertEquals("增加员工成功", ShadowToast.getTextOfLatestToast());

		returnResult(manage, add);
		ListView list = manage.findViewById(R.id.employee_list_view);
		assertEquals("王芳", ((Map<?, ?>) list.getItemAtPosition(1)).get("name"));
		JSONObject stored = JSON.parseObject(Screens2Support.post("crmEmployeeManage/getStoreEmployeeDetail.action", "employeeNumber",
				String.valueOf(((Map<?, ?>) list.getItemAtPosition(1)).get("id"))));
		assertEquals("美容部", stored.getString("dept"));
		assertEquals("女", stored.getString("sex"));
		assertEquals("wangfang", stored.getString("loginName"));
	}

	@Test
	public void addsADepartmentFromTheMenu() {
		EmployeeManage manage = colleagues(ownerInStore());
		Menu menu = shadowOf(manage).getOptionsMenu();
		manage.onOptionsItemSelected(menu.getItem(1));
		AddDept dept = next();
		type(dept, R.id.name, "美容部");
		type(dept, R.id.description, "面部护理");
		shadowOf(dept).clickMenuItem(R.id.ok);
		await(dept::isFinishing);
		assertEquals("添加部门成功", ShadowToast.getTextOfLatestToast());
		assertEquals("美容部", JSON.parseObject(Screens2Support.post("crmDeptManage/storeDeptList.action")).getJSONArray("rows").getJSONObject(0).getString("name"));
	}

	@Test
	public void withoutTheAddPermissionsTheColleaguesHaveNoMenu() {
		StandInServer.addStore(OWNER, "secret", "美容店", "COMMON", "STORE_EMPLOYEE_MANAGE");
		EmployeeManage manage = colleagues(enterStore(launchAs(OWNER), 0));
		assertEquals(0, shadowOf(manage).getOptionsMenu().size());
	}

	@Test
	public void clocksInOnlyAtTheStoreAndClocksOut() {
		JSONObject store = StandInServer.addStore(OWNER, "secret", "美容店");
		store.put("lat", 39.9);
		store.put("lng", 116.4);
		MainActivity main = launchAs(OWNER);
		enterStore(main, 0);
		click(main, R.id.rb4);
		ImageView status = (ImageView) view(shown(main, FragmentMe.class), R.id.iv_status);
		ShadowLocationManager location = shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE));
		location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

		status.performClick();
		location.simulateLocation(at(39.95, 116.4));
		await(() -> "请先到店后，再签到上班".equals(ShadowToast.getTextOfLatestToast()));
		status.performClick();
		location.simulateLocation(at(39.9002, 116.4));
		await(() -> Config.getEmployeeObj().getIntValue("status") == 1);
		assertEquals(R.drawable.working, shadowOf(status.getDrawable()).getCreatedFromResId());

		status.performClick();
		await(() -> Config.getEmployeeObj().getIntValue("status") == 0);
		assertEquals(R.drawable.not_working, shadowOf(status.getDrawable()).getCreatedFromResId());
	}

	private FragmentShop ownerInStore() {
		StandInServer.addStore(OWNER, "secret", "美容店");
		return enterStore(launchAs(OWNER), 0);
	}

	/** The owner hires the member of COLLEAGUE into his store with the staff role, post 美容师 and login lina. */
	private static void hire(String name) {
		JSONArray roles = JSON.parseObject(Screens2Support.post("crmRoleManage/storeRoleList.action")).getJSONArray("rows");
		JSONObject e = new JSONObject();
		e.put("name", name);
		e.put("sex", "女");
		e.put("mobile", COLLEAGUE);
		e.put("post", "美容师");
		Screens2Support.post("crmEmployeeManage/addEmployee.action", "jsonStoreEmployee", e.toJSONString(),
				"jsonUser", "{\"loginName\":\"lina\",\"password\":\"secret\"}", "jsonRoleIds", "[" + roles.getJSONObject(1).get("id") + "]");
	}

	/** 店铺 tab's row 员工管理: the colleagues' list, loaded. */
	private static EmployeeManage colleagues(FragmentShop shop) {
		int count = JSON.parseObject(Screens2Support.post("crmEmployeeManage/employeeList.action")).getJSONArray("rows").size();
		view(shop, R.id.myEmployees).performClick();
		EmployeeManage manage = next();
		ListView list = manage.findViewById(R.id.employee_list_view);
		await(() -> list.getCount() == count);
		return manage;
	}

	/** Long-presses the row; the pop-up menu's list. */
	private static ListView longPress(ListView list, int position) {
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, list.getItemIdAtPosition(position));
		return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.menu_list);
	}

	private static List<Object> items(ListView menu) {
		List<Object> texts = new ArrayList<Object>();
		for (int i = 0; i < menu.getCount(); i++) {
			texts.add(((Map<?, ?>) menu.getItemAtPosition(i)).get("text"));
		}
		return texts;
	}

	/** Types the text into the input dialog just shown and confirms it. */
	private static void input(String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		((TextView) d.findViewById(R.id.et_text)).setText(text);
		d.findViewById(R.id.btn_ok).performClick();
	}

	private static Location at(double lat, double lng) {
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		return l;
	}
}
