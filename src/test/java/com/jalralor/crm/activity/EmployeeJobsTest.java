/*
 * Exercises employee management from the store's tabs as the store owner. It covers opening a
 * colleague to assign a customer and start a chat, and editing, resetting and dismissing her
 * through the long-press menu. It also covers adding an employee or a department from the options
 * menu, a permission set that leaves that menu empty, and clocking in against the store's
 * position. Most tests start with ownerInStore and hire, then reach the list through colleagues,
 * which first reads the expected row count from the server. Results are checked on screen and by
 * posting to the server directly.
 */
package com.jalralor.crm.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.AppSupport;
import com.jalralor.R;
import com.jalralor.config.Config;
import com.jalralor.fragment.FragmentMe;
import com.jalralor.fragment.FragmentShop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Colleagues, departments and clocking in, from the store's tabs. */
@RunWith(RobolectricTestRunner.class)
public class EmployeeJobsTest extends AppSupport {
	/**
	 * A hired colleague is expected at row 1 of the colleagues' list, after the single row already
	 * present in the owner's new store.
	 */
	private static final String OWNER = "13800000121";
	private static final String COLLEAGUE = "13800000122";

	@Test
	public void opensAColleagueAssignsACustomerToHerAndStartsAChat() {
		MainActivity main = ownerInStore(OWNER);
		hire(COLLEAGUE, "李娜", "lina");
		// The customer is created before the list is opened, so the assign dialog is expected to
		// show exactly this one customer.
		post("crmStoreCustomerManage/createCustomer.action", "jsonCustomer", "{\"name\":\"张三\",\"mobile\":\"13900000123\"}");
		ListView list = colleagues(main).findViewById(R.id.employee_list_view);
		// Row 1 is the colleague hired above; the click passes a null view together with her
		// position and id.
		list.performItemClick(null, 1, list.getItemIdAtPosition(1));
		DetailEmployee detail = next();
		await(() -> text(detail, R.id.name).equals("李娜"));

		click(detail, R.id.btn_assign_customer);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView customers = (ListView) dialog.findViewById(R.id.customersListView);
		// The dialog's customers load after it opens, and the row must exist as a child view
		// before getChildAt(0) can be clicked.
		await(() -> customers.getChildCount() == 1);
		customers.performItemClick(customers.getChildAt(0), 0, customers.getItemIdAtPosition(0));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitToast("分派客户成功");
		// Row 1 of the server's employee list gives her number, matching the row clicked on
		// screen; it is used to query her customers.
		String number = JSON.parseObject(post("crmEmployeeManage/employeeList.action")).getJSONArray("rows").getJSONObject(1).getString("number");
		JSONArray hers = JSON.parseObject(post("crmStoreCustomerManage/customerListByEmployeeNumber.action",
				"jsonParams", "{\"employeeNumber\":\"" + number + "\"}")).getJSONArray("data");
		assertEquals("张三", hers.getJSONObject(0).getString("name"));

		click(detail, R.id.btn_send_message);
		// The chat intent is read from the application's started activities, not from the detail
		// activity's.
		Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		// The to extra is expected to be lina, the third argument given to hire.
		assertEquals("lina", chat.getStringExtra("to"));
	}

	@Test
	public void modifiesAColleagueResetsHerPasswordAndLetsHerQuit() {
		MainActivity main = ownerInStore(OWNER);
		hire(COLLEAGUE, "李娜", "lina");
		EmployeeManage manage = colleagues(main);
		ListView list = manage.findViewById(R.id.employee_list_view);
		// Row 0's menu offers only 修改, while the hired colleague's menu adds 离职 and 重置密码; the
		// choose calls below pick by index in this order.
		assertEquals(List.of("修改"), items(longPress(list, 0)));

		ListView menu = longPress(list, 1);
		assertEquals(List.of("修改", "离职", "重置密码"), items(menu));
		choose(0);
		ModifyEmployee modify = next();
		// The form must show 美容师 before the edit, so the typed post replaces the loaded one and is
		// not overwritten by it later.
		await(() -> text(modify, R.id.ed_employee_post).equals("美容师"));
		type(modify, R.id.ed_employee_post, "店长助理");
		shadowOf(modify).clickMenuItem(R.id.ok);
		await(modify::isFinishing);
		// returnResult hands the finished form's result to the list, which is then expected to
		// hold the new post in row 1's map.
		returnResult(manage, modify);
		assertEquals("店长助理", ((Map<?, ?>) list.getItemAtPosition(1)).get("post"));

		longPress(list, 1);
		choose(2);
		// Reset and dismissal each ask for a text through input, a new password here and a reason
		// below, before they act.
		input("newpass");
		awaitToast("重置密码成功");

		longPress(list, 1);
		choose(1);
		input("回老家");
		awaitToast("员工离职成功");
		// After she leaves, only the single original row remains.
		await(() -> list.getCount() == 1);
	}

	@Test
	public void addsAnEmployeeWithPhotoDepartmentAndRoleFromTheMenu() throws Exception {
		MainActivity main = ownerInStore(OWNER);
		post("crmDeptManage/addDept.action", "jsonStoreDept", "{\"name\":\"美容部\"}");
		EmployeeManage manage = colleagues(main);
		shadowOf(manage).clickMenuItem(R.id.add);
		AddEmployee add = next();
		pickPhoto(add, R.id.iv_shop_main_logo, folder.getRoot() + "/photo.png");
		click(add, R.id.tv_employee_dept);
		// Item 0 is 美容部, the only department, created by the post above.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		click(add, R.id.tv_employee_role);
		AlertDialog roles = ShadowAlertDialog.getLatestAlertDialog();
		// The role is picked at item 1 and applied only through the dialog's positive button.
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
		// The map's id value at row 1 is sent as employeeNumber to read the stored employee.
		JSONObject stored = JSON.parseObject(post("crmEmployeeManage/getStoreEmployeeDetail.action", "employeeNumber",
				String.valueOf(((Map<?, ?>) list.getItemAtPosition(1)).get("id"))));
		assertEquals("美容部", stored.getString("dept"));
		// Selecting position 1 in sp_employee_sex is expected to store 女.
		assertEquals("女", stored.getString("sex"));
		assertEquals("wangfang", stored.getString("loginName"));
	}

	@Test
	public void addsADepartmentFromTheMenu() {
		EmployeeManage manage = colleagues(ownerInStore(OWNER));
		Menu menu = shadowOf(manage).getOptionsMenu();
		// The second options item is expected to open AddDept; it is chosen by position and passed
		// straight to onOptionsItemSelected.
		manage.onOptionsItemSelected(menu.getItem(1));
		AddDept dept = next();
		type(dept, R.id.name, "美容部");
		type(dept, R.id.description, "面部护理");
		shadowOf(dept).clickMenuItem(R.id.ok);
		await(dept::isFinishing);
		assertEquals("添加部门成功", ShadowToast.getTextOfLatestToast());
		assertEquals("美容部", JSON.parseObject(post("crmDeptManage/storeDeptList.action")).getJSONArray("rows").getJSONObject(0).getString("name"));
	}

	@Test
	public void withoutTheAddPermissionsTheColleaguesHaveNoMenu() {
		// These two permissions still open the list but are expected to leave the options menu
		// with no items.
		EmployeeManage manage = colleagues(ownerInStore(OWNER, "COMMON", "STORE_EMPLOYEE_MANAGE"));
		assertEquals(0, shadowOf(manage).getOptionsMenu().size());
	}

	@Test
	public void clocksInOnlyAtTheStoreAndClocksOut() {
		MainActivity main = ownerInStore(OWNER);
		// the position just set on the map holds for clocking in
		view(shown(main, FragmentShop.class), R.id.myStoreManage).performClick();
		StoreManage manage = next();
		click(manage, R.id.btn_view_store_position);
		StoreMapActivity map = next();
		click(map, R.id.btn_location);
		// The store's position is set to 39.9, 116.4 from the map; it is the reference for the
		// clock-in checks below.
		location(map).simulateLocation(at(39.9, 116.4));
		awaitTasks();
		click(main, R.id.rb4);
		ImageView status = (ImageView) view(shown(main, FragmentMe.class), R.id.iv_status);
		ShadowLocationManager location = location(main);

		status.performClick();
		// 39.95 lies 0.05 degrees of latitude, about 5.5 km, from the store, so clocking in is
		// refused with a toast.
		location.simulateLocation(at(39.95, 116.4));
		awaitToast("请先到店后，再签到上班");
		status.performClick();
		// 39.9002 is about 22 m from the store, close enough for status to become 1.
		location.simulateLocation(at(39.9002, 116.4));
		await(() -> Config.getEmployeeObj().getIntValue("status") == 1);
		assertEquals(R.drawable.working, shadowOf(status.getDrawable()).getCreatedFromResId());

		// A tap while status is 1 clocks out without a new location, setting status back to 0 and
		// the icon to not_working.
		status.performClick();
		await(() -> Config.getEmployeeObj().getIntValue("status") == 0);
		assertEquals(R.drawable.not_working, shadowOf(status.getDrawable()).getCreatedFromResId());
	}

	/** 店铺 tab's row 员工管理: the colleagues' list, loaded. */
	private static EmployeeManage colleagues(MainActivity main) {
		// The count is read from the server before the screen opens, so the wait ends only once
		// the list shows every employee.
		int count = JSON.parseObject(post("crmEmployeeManage/employeeList.action")).getJSONArray("rows").size();
		view(shown(main, FragmentShop.class), R.id.myEmployees).performClick();
		EmployeeManage manage = next();
		ListView list = manage.findViewById(R.id.employee_list_view);
		await(() -> list.getCount() == count);
		return manage;
	}

	/**
	 * Collects the text value of each map in the popup's list, in order, so a whole menu can be
	 * compared with one list of labels.
	 */
	private static List<Object> items(ListView menu) {
		List<Object> texts = new ArrayList<Object>();
		for (int i = 0; i < menu.getCount(); i++) {
			texts.add(((Map<?, ?>) menu.getItemAtPosition(i)).get("text"));
		}
		return texts;
	}
}
