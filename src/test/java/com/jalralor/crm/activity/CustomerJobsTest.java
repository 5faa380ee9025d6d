package com.jalralor.crm.activity;

import static com.jalralor.AppSupport.await;
import static com.jalralor.AppSupport.click;
import static com.jalralor.AppSupport.launch;
import static com.jalralor.AppSupport.next;
import static com.jalralor.AppSupport.type;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.AppSupport;
import com.jalralor.Cherry;
import com.jalralor.R;
import com.jalralor.config.Config;
import com.jalralor.fragment.FragmentCustomer;
import com.jalralor.fragment.FragmentMe;
import com.jalralor.fragment.FragmentShop;
import com.jalralor.pulltorefresh.PullToRefreshListView;
import com.jalralor.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Customers and consultation from the app's tabs (jobs.md §3, 35-37). */
@RunWith(RobolectricTestRunner.class)
public class CustomerJobsTest {
	private static final String MOBILE = "13800000351";

	@Before
	public void start() {
		AppSupport.freshStart();
	}

	@After
	public void stopServer() {
		StandInServer.stop();
	}

	@Test
	public void theCustomerTabFindsMyCustomerAndTheStoreRowListsThemAll() {
		Screens2Support.loginToNewStore(MOBILE, "COMMON", "MEMBER_MANAGE");
		String mine = "[\"" + Screens2Support.createCustomer("王芳", "13700000351").getString("number") + "\",\""
				+ Screens2Support.createCustomer("张敏", "13700000352").getString("number") + "\"]";
		Screens2Support.createCustomer("王丽", "13700000353");
		Screens2Support.post("crmStoreCustomerManage/saveEmployeeCustomerRelation.action", "employeeNumber",
				Config.getEmployeeObj().getString("number"), "jsonCustomerNumbers", mine);
		MainActivity main = openMain();

		// 客户 tab: my own customers, searched by name
		click(main, R.id.rb2);
		FragmentCustomer tab = shown(main, FragmentCustomer.class);
		ListView list = ((PullToRefreshListView) tab.getView().findViewById(R.id.customersListView)).getRefreshableView();
		await(() -> rows(list) == 2);
		((TextView) tab.getView().findViewById(R.id.query_string)).setText("王");
		tab.getView().findViewById(R.id.btn_search).performClick();
		await(() -> rows(list) == 1);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		CustomerDetailsActivity detail = next();
		assertEquals("王芳", ((TextView) detail.findViewById(R.id.tv_name)).getText().toString());

		// 店铺 tab, 客户管理: every customer of the store
		click(main, R.id.rb3);
		shown(main, FragmentShop.class).getView().findViewById(R.id.customerManage).performClick();
		CustomersManage all = next();
		ListView allList = ((PullToRefreshListView) all.findViewById(R.id.customersListView)).getRefreshableView();
		await(() -> rows(allList) == 3);
	}

	@Test
	public void withoutTheirPermissionsTheCustomerEntriesAreHidden() {
		Screens2Support.loginToNewStore(MOBILE, "COMMON", "STORE_REPORTFORM_MANAGE");
		MainActivity main = openMain();
		assertEquals(View.GONE, main.findViewById(R.id.rb2).getVisibility());
		click(main, R.id.rb3);
		assertEquals(View.GONE, shown(main, FragmentShop.class).getView().findViewById(R.id.customerManage).getVisibility());
		click(main, R.id.rb4);
		assertEquals(View.GONE, shown(main, FragmentMe.class).getView().findViewById(R.id.my_consult).getVisibility());
	}

	@Test
	public void aConsultationCreatesTheCustomerAndItsArchiveWithTheSmsCode() {
		Screens2Support.loginToNewStore(MOBILE);
		MainActivity main = openMain();
		click(main, R.id.rb4);
		shown(main, FragmentMe.class).getView().findViewById(R.id.my_consult).performClick();
		AddMemberConsult consult = next();
		type(consult, R.id.name, "赵雪");
		type(consult, R.id.mobile, "13700000354");
		click(consult, R.id.btn_get_code);
		await(() -> StandInServer.smsCode("13700000354", 3) != null);
		type(consult, R.id.et_vcode, StandInServer.smsCode("13700000354", 3));
		click(consult, R.id.birthday);
		DatePickerDialog birthday = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
		birthday.updateDate(1990, 4, 20);
		birthday.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		type(consult, R.id.height, "165");
		type(consult, R.id.occupation, "教师");
		((Spinner) consult.findViewById(R.id.sp_sex)).setSelection(1);
		((Spinner) consult.findViewById(R.id.sp_marriage)).setSelection(1);
		click(consult, R.id.btnNextStep);
		InitDiagnosisActivity diagnosis = next();
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());

		JSONObject customer = JSON.parseObject(Screens2Support.post("crmStoreCustomerManage/customerList.action", "jsonParams", "{}"))
				.getJSONArray("data").getJSONObject(0);
		assertEquals("赵雪", customer.getString("name"));
		assertEquals("教师", customer.getString("occupation"));
		assertEquals("女", customer.getString("sex"));
		assertEquals("已婚", customer.getString("marriage"));
		assertEquals("1990-05-20", customer.getString("birthday"));
		JSONObject archive = JSON.parseObject(Screens2Support.post("beautyArchives/getBeautyArchivesByStoreAndMemberNumber.action",
				"memberNumber", customer.getString("memberNumber")));
		assertEquals(archive.getString("number"), diagnosis.getIntent().getStringExtra("archiveNumber"));
	}

	@Test
	public void labelsOfTheCustomerAreSavedFromItsBeautyArchive() {
		Screens2Support.loginToNewStore(MOBILE);
		JSONObject customer = Screens2Support.createCustomer("钱红", "13700000371");
		click(ArchiveJobsTest.archivesOf(customer), R.id.btn_member_label);
		MarkActivity mark = next();
		for (String label : new String[] { "敏感肌", "老客户" }) {
			type(mark, R.id.edInput, label);
			click(mark, R.id.btnAddMark);
		}
		ViewGroup labels = (ViewGroup) mark.findViewById(R.id.flMark);
		for (int i = 0; i < labels.getChildCount(); i++) {
			TextView label = (TextView) labels.getChildAt(i).findViewById(R.id.tvlable);
			if (label != null && label.getText().toString().equals("敏感肌")) {
				labels.getChildAt(i).performClick();
			}
		}
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		shadowOf(mark).clickMenuItem(R.id.ok);
		await(mark::isFinishing);
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		assertEquals("[\"老客户\"]", JSON.parseObject(Screens2Support.post("crmCustomerLabel/getCustomerLabel.action",
				"customerNumber", customer.getString("number"))).getString("data"));
	}

	/** The owner's app as it starts with saved credentials, in the store last logged into. */
	private static MainActivity openMain() {
		Cherry.setSetting("username", MOBILE);
		Cherry.setSetting("password", "secret");
		Cherry.setSetting("autologin", true);
		MainActivity main = launch();
		await(() -> ((TextView) main.findViewById(R.id.main_title)).getText().toString().equals("美容店"));
		return main;
	}

	private static int rows(ListView list) {
		return list.getAdapter().getCount() - list.getFooterViewsCount() - list.getHeaderViewsCount();
	}

	private static <T extends Fragment> T shown(MainActivity main, Class<T> cls) {
		await(() -> main.getFragmentManager().getFragments().stream().anyMatch(f -> cls.isInstance(f) && f.isVisible()));
		return main.getFragmentManager().getFragments().stream().filter(f -> cls.isInstance(f) && f.isVisible()).map(cls::cast).findFirst().get();
	}
}
