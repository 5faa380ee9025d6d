/*
 * Exercises the customer features reached from MainActivity's tabs: the employee's own customers
 * with search under rb2, and the store-wide list behind FragmentShop. It also covers hiding these
 * entries by permission, adding a consultation through AddMemberConsult, and saving labels from a
 * customer's beauty archive. Each test logs into a fresh store with the listed permissions and
 * seeds data by posting to the server. It then drives the screens and checks results both on
 * screen and by reading them back with post. MOBILE is the logged-in employee in every test.
 */
package com.jalralor.crm.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.AppSupport;
import com.jalralor.R;
import com.jalralor.config.Config;
import com.jalralor.fragment.FragmentCustomer;
import com.jalralor.fragment.FragmentMe;
import com.jalralor.fragment.FragmentShop;
import com.jalralor.pulltorefresh.PullToRefreshListView;
import com.jalralor.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Customers and consultation from the app's tabs. */
@RunWith(RobolectricTestRunner.class)
public class CustomerJobsTest extends AppSupport {
	/**
	 * Every test reuses this number, but each one calls loginToNewStore with it again first.
	 */
	private static final String MOBILE = "13800000351";

	@Test
	public void theCustomerTabFindsMyCustomerAndTheStoreRowListsThemAll() {
		loginToNewStore(MOBILE, "COMMON", "MEMBER_MANAGE");
		// Only 王芳 and 张敏 go into the JSON array of assigned numbers; 王丽 is created but not
		// assigned, so the two lists below differ by exactly one row.
		String mine = "[\"" + createCustomer("王芳", "13700000351").getString("number") + "\",\""
				+ createCustomer("张敏", "13700000352").getString("number") + "\"]";
		createCustomer("王丽", "13700000353");
		// The relation is saved under the logged-in employee's number from Config, which is what
		// the 客户 tab is expected to list.
		post("crmStoreCustomerManage/saveEmployeeCustomerRelation.action", "employeeNumber",
				Config.getEmployeeObj().getString("number"), "jsonCustomerNumbers", mine);
		MainActivity main = inStore(launchAs(MOBILE));

		// 客户 tab: my own customers, searched by name
		click(main, R.id.rb2);
		FragmentCustomer tab = shown(main, FragmentCustomer.class);
		ListView list = ((PullToRefreshListView) view(tab, R.id.customersListView)).getRefreshableView();
		// Two rows rather than three confirms that the tab lists only the assigned customers.
		await(() -> rows(list) == 2);
		((TextView) view(tab, R.id.query_string)).setText("王");
		view(tab, R.id.btn_search).performClick();
		// 王 matches both 王芳 and 王丽 by name, but 王丽 is unassigned, so one row remains: 王芳.
		await(() -> rows(list) == 1);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		CustomerDetailsActivity detail = next();
		assertEquals("王芳", text(detail, R.id.tv_name));

		// 店铺 tab, 客户管理: every customer of the store
		click(main, R.id.rb3);
		view(shown(main, FragmentShop.class), R.id.customerManage).performClick();
		CustomersManage all = next();
		ListView allList = list(all, R.id.customersListView);
		// Three rows, because the store-wide list also includes the unassigned 王丽.
		await(() -> rows(allList) == 3);
	}

	@Test
	public void withoutTheirPermissionsTheCustomerEntriesAreHidden() {
		// The first test needs MEMBER_MANAGE to reach the customer lists; it is omitted here, and
		// all three entries are expected to be GONE.
		loginToNewStore(MOBILE, "COMMON", "STORE_REPORTFORM_MANAGE");
		MainActivity main = inStore(launchAs(MOBILE));
		assertEquals(View.GONE, main.findViewById(R.id.rb2).getVisibility());
		click(main, R.id.rb3);
		assertEquals(View.GONE, view(shown(main, FragmentShop.class), R.id.customerManage).getVisibility());
		click(main, R.id.rb4);
		assertEquals(View.GONE, view(shown(main, FragmentMe.class), R.id.my_consult).getVisibility());
	}

	@Test
	public void aConsultationCreatesTheCustomerAndItsArchiveWithTheSmsCode() {
		loginToNewStore(MOBILE);
		MainActivity main = inStore(launchAs(MOBILE));
		click(main, R.id.rb4);
		view(shown(main, FragmentMe.class), R.id.my_consult).performClick();
		AddMemberConsult consult = next();
		type(consult, R.id.name, "赵雪");
		type(consult, R.id.mobile, "13700000354");
		click(consult, R.id.btn_get_code);
		awaitTasks();
		// The code typed is the one StandInServer.smsCode gives for this mobile; the tasks started
		// by btn_get_code are awaited first, so the code is requested before it is read.
		type(consult, R.id.et_vcode, StandInServer.smsCode("13700000354", 3));
		click(consult, R.id.birthday);
		DatePickerDialog birthday = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
		// DatePicker months count from zero, so month 4 is May, and the stored birthday is
		// expected as 1990-05-20.
		birthday.updateDate(1990, 4, 20);
		birthday.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets pending main-thread work from the date dialog run before the
		// remaining fields are filled.
		shadowOf(Looper.getMainLooper()).idle();
		type(consult, R.id.height, "165");
		type(consult, R.id.occupation, "教师");
		((Spinner) consult.findViewById(R.id.sp_sex)).setSelection(1);
		((Spinner) consult.findViewById(R.id.sp_marriage)).setSelection(1);
		click(consult, R.id.btnNextStep);
		InitDiagnosisActivity diagnosis = next();
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());

		// The fresh store holds only this customer, so entry 0 of the list is the one the
		// consultation created.
		JSONObject customer = JSON.parseObject(post("crmStoreCustomerManage/customerList.action", "jsonParams", "{}"))
				.getJSONArray("data").getJSONObject(0);
		assertEquals("赵雪", customer.getString("name"));
		assertEquals("教师", customer.getString("occupation"));
		// Selecting position 1 in sp_sex and in sp_marriage is expected to store 女 and 已婚.
		assertEquals("女", customer.getString("sex"));
		assertEquals("已婚", customer.getString("marriage"));
		assertEquals("1990-05-20", customer.getString("birthday"));
		JSONObject archive = JSON.parseObject(post("beautyArchives/getBeautyArchivesByStoreAndMemberNumber.action",
				"memberNumber", customer.getString("memberNumber")));
		// The diagnosis screen must receive, in archiveNumber, the number of the archive created
		// together with the customer.
		assertEquals(archive.getString("number"), diagnosis.getIntent().getStringExtra("archiveNumber"));
	}

	@Test
	public void labelsOfTheCustomerAreSavedFromItsBeautyArchive() {
		loginToNewStore(MOBILE);
		JSONObject customer = createCustomer("钱红", "13700000371");
		click(ArchiveJobsTest.archivesOf(customer), R.id.btn_member_label);
		MarkActivity mark = next();
		// Two labels are added. 敏感肌 is then found among flMark's children by its tvlable text,
		// clicked and confirmed with btn_ok, so only 老客户 is expected to be saved.
		for (String label : new String[] { "敏感肌", "老客户" }) {
			type(mark, R.id.edInput, label);
			click(mark, R.id.btnAddMark);
		}
		ViewGroup labels = (ViewGroup) mark.findViewById(R.id.flMark);
		for (int i = 0; i < labels.getChildCount(); i++) {
			TextView label = (TextView) labels.getChildAt(i).findViewById(R.id.tvlable);
			// Children that have no tvlable view are skipped by the null check.
			if (label != null && label.getText().toString().equals("敏感肌")) {
				labels.getChildAt(i).performClick();
			}
		}
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		shadowOf(mark).clickMenuItem(R.id.ok);
		// Saving finishes the screen, so the toast and the stored labels are checked only once it
		// is finishing.
		await(mark::isFinishing);
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		assertEquals("[\"老客户\"]", JSON.parseObject(post("crmCustomerLabel/getCustomerLabel.action",
				"customerNumber", customer.getString("number"))).getString("data"));
	}
}
