/*
 * Drives the employee app under Robolectric to check service records, score averages, the duang
 * feed and the store report pages against seeded data. Each test starts in a fresh store and seeds
 * records in one of two ways. serve and rateLastService post to the same actions the app uses.
 * rate and settledOnTheFirst add rows straight to StandInServer when a timestamp has to be set
 * back. Report pages are WebViews, so tapLink fetches their HTML itself, finds a jsstart link and
 * calls the registered JSStartActivity with that link's arguments; the test then takes the started
 * screen with next().
 */
package com.jalralor.crm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.AppSupport;
import com.jalralor.R;
import com.jalralor.config.Config;
import com.jalralor.fragment.FragmentMyScoreReport;
import com.jalralor.fragment.FragmentReportForm;
import com.jalralor.jsinterfaces.JSStartActivity;
import com.jalralor.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Service records, scores, the duang feed and the report pages. */
@RunWith(RobolectricTestRunner.class)
public class RecordReportJobsTest extends AppSupport {
	@Test
	public void myServiceRecordsListTheCustomersServedAndFilterByEvaluation() {
		MainActivity main = inNewStore("13800001421");
		JSONObject customer = createCustomer("王丽", "13900001420");
		// Two services for the same customer with a rating between them: the earlier record is
		// rated and the latest is not.
		serve(Config.getEmployeeObj().get("id"), customer);
		rateLastService(Config.getEmployeeObj().get("id"), 9);
		serve(Config.getEmployeeObj().get("id"), customer);
		MyServiceRecord records = open(main, R.id.rb4, R.id.myServiceRecordButton);
		ListView rows = records.findViewById(R.id.autoListView1);
		// The counts awaited on these lists run two above the number of records. Two records give
		// 4 here, and the one rated record left after filtering gives 3.
		await(() -> rows.getAdapter().getCount() == 4);
		// Row 0 is the newer, unrated service and row 1 the rated one, so the list is newest
		// first.
		assertEquals("面部护理", text(row(rows, 0), R.id.service_name));
		assertEquals("王丽", text(row(rows, 0), R.id.member_name));
		assertEquals("未评价", text(row(rows, 0), R.id.evaluate));
		assertEquals("已评价", text(row(rows, 1), R.id.evaluate));

		click(records, R.id.filter);
		choose("已评价");
		await(() -> rows.getAdapter().getCount() == 3);
		assertEquals("已评价", text(row(rows, 0), R.id.evaluate));
	}

	@Test
	public void anEmployeesServiceRecordsOpenFromTheReportPage() throws IOException {
		MainActivity main = inNewStore("13800001422");
		JSONObject staff = hire("13800001423", "员工乙", "13800001423");
		JSONObject customer = createCustomer("王丽", "13900001420");
		serve(Config.getEmployeeObj().get("id"), customer);
		// The owner's service to the same customer must not show in the staff member's list. Only
		// the staff record is listed: one record, count 3.
		serve(staff.get("id"), customer);
		rateLastService(staff.get("id"), 9);
		click(main, R.id.rb5);
		WebView page = reportPage(main);
		// The prefix pins the link to this employee. Its second argument is a JSON string escaped
		// inside a JavaScript string, hence the backslashed quotes before and after the id.
		tapLink(page, "EmployeeServiceList\",\"{\\\"employeeId\\\":\\\"" + staff.get("id") + "\\\"");
		EmployeeServiceList records = next();
		ListView rows = records.findViewById(R.id.autoListView1);
		// Waiting only for "more than 2" and then asserting exactly 3 makes an overfull list fail
		// the assertion instead of timing out the wait.
		await(() -> rows.getAdapter().getCount() > 2);
		assertEquals(3, rows.getAdapter().getCount());
		assertEquals("王丽", text(row(rows, 0), R.id.member_name));
		assertEquals("客户评分:9", text(row(rows, 0), R.id.evaluate));
	}

	@Test
	public void myScoresAreAveragedAndShownPerDay() {
		MainActivity main = inNewStore("13800001424");
		// The year average takes all three ratings: (8 + 6 + 10) / 3 = 8.0. The week average
		// leaves out the one 40 days old: (8 + 6) / 2 = 7.0.
		rate(1, 8);
		rate(2, 6);
		rate(40, 10);
		FragmentMyScoreReport scores = open(main, R.id.rb4, R.id.myscoreId);
		await(() -> text(scores, R.id.lastYearId).equals("8.0"));
		assertEquals("7.0", text(scores, R.id.lastWeekId));

		click(scores, R.id.lastweekavgscoreId);
		EvaluateReport report = next();
		ViewGroup days = report.findViewById(R.id.container);
		// One child per rated day, oldest first: 2 days ago gives 6.0, then 1 day ago gives 8.0.
		await(() -> days.getChildCount() == 2);
		assertEquals("6.0", text(days.getChildAt(0), R.id.valueId));
		assertEquals("8.0", text(days.getChildAt(1), R.id.valueId));
	}

	@Test
	public void aDuangIsRepliedPraisedReportedAndRemoved() {
		MainActivity main = inNewStore("13800001425");
		createCustomer("王丽", "13900001420");
		// The duang is posted through the action before any screen opens, so it is there when the
		// feed loads.
		post("crmDuang/add.action", "json", "{\"title\":\"今天学会了新的盘发\"}");
		CustomersManage customers = open(main, R.id.rb3, R.id.customerManage);
		ListView people = list(customers, R.id.customersListView);
		await(() -> people.getAdapter().getCount() == 1);
		tap(people, 0);
		CustomerDetailsActivity customer = next();
		click(customer, R.id.btn_member_duang);
		MemberDuangList feed = next();
		ListView posts = feed.findViewById(R.id.auto_list);
		await(() -> posts.getAdapter().getCount() == 3);
		assertEquals("今天学会了新的盘发", text(row(posts, 0), R.id.title));
		tap(posts, 0);

		MemberDuangDetail duang = next();
		ListView thread = duang.findViewById(R.id.duang_detail_list);
		// The thread counts the post itself plus two. The reply raises it to 4 and lands in row 1
		// because row 0 stays the post.
		await(() -> thread.getAdapter().getCount() == 3);
		click(duang, R.id.duang_reply);
		type(duang, R.id.reply_content, "真好看");
		click(duang, R.id.reply_publish);
		await(() -> thread.getAdapter().getCount() == 4);
		assertEquals("真好看", text(row(thread, 1), R.id.reply_item_content));
		await(() -> text(duang, R.id.duang_praise).equals("赞(0)"));
		click(duang, R.id.duang_praise);
		await(() -> text(duang, R.id.duang_praise).equals("取消赞(1)"));
		click(duang, R.id.duang_report);
		confirm();
		await(() -> text(duang, R.id.duang_report).equals("已举报"));

		// The remove button sits on row 0, the post itself, and is expected to be visible for this
		// post.
		View remove = row(thread, 0).findViewById(R.id.duang_remove_button);
		assertEquals(View.VISIBLE, remove.getVisibility());
		remove.performClick();
		confirm();
		await(duang::isFinishing);
		// Asks the server directly, so the removal is proven on the server and not just by the
		// screen closing.
		assertEquals("[]", post("crmDuang/getList.action", "page", "1", "rows", "15"));
	}

	@Test
	public void theStoreReportOpensTheOrdersItCounts() throws IOException {
		MainActivity main = inNewStore("13800001426");
		serve(Config.getEmployeeObj().get("id"), createCustomer("王丽", "13900001420"));
		click(main, R.id.rb5);
		WebView page = reportPage(main);
		// The store report is loaded with this store's id.
		assertEquals("http://app.example:8616/reportForm/main.action?what=store&storeId=" + Config.getStoreObj().get("id"), shadowOf(page).getLastLoadedUrl());
		String html = tapLink(page, "OrderList");
		// One checkout of 100 shows as a count and a sum in the link text.
		assertTrue(html.contains("1笔 / 100.00"));
		OrderList orders = next();
		ListView rows = orders.findViewById(R.id.consumerRecord_list_view);
		await(() -> rows.getAdapter().getCount() == 3);

		// Adds a second 100.00 order dated in this month. The next tapLink fetches the page again,
		// so the link now reads two orders and 200.00 without reloading the WebView.
		settledOnTheFirst();
		tapLink(page, "OrderList", "2笔 / 200.00");
		ListView month = ((OrderList) next()).findViewById(R.id.consumerRecord_list_view);
		await(() -> rows(month) == 2);
	}

	/** A service the employee did for the customer, settled as Checkout settles it. */
	private static void serve(Object employeeId, JSONObject customer) {
		JSONObject service = service("面部护理", "60分钟", "100");
		// Checkout needs a type id for the service, taken from the first entry of serviceTypes in
		// its detail.
		Object type = JSON.parseObject(post("crmStoreServiceManage/getStoreServiceDetail.action", "serviceNumber", service.getString("number")))
				.getJSONArray("serviceTypes").getJSONObject(0).get("id");
		// needPayAmount, the item's discountPrice and the cash payment all agree at 100. The
		// report test counts this as one order of 100.00.
		String done = post("crmBusinessManage/checkout.action", "customerNumber", customer.getString("number"), "needPayAmount", "100", "empId", String.valueOf(employeeId),
				"jsonItems", "[{\"sellRecordType\":\"BUY\",\"category\":\"service\",\"id\":" + service.get("id") + ",\"typeId\":" + type + ",\"count\":1,\"discountPrice\":100}]",
				"jsonPaymentRecords", "[{\"paymentMode\":\"现金\",\"amount\":100}]");
		// The response is the assertion message, so a failing checkout shows what the server
		// answered; result must be 0.
		assertEquals(done, 0, JSON.parseObject(done).getIntValue("result"));
	}

	/** The customer's rating of the employee's latest service record, sent as the members' app sends it. */
	private static void rateLastService(Object employeeId, int score) {
		// Element 0 of the employee's records is taken as the latest.
		Object record = JSON.parseArray(post("crmStoreServiceManage/getStoreEmployeeServiceRecord.action", "employeeId", String.valueOf(employeeId))).getJSONObject(0).get("id");
		String done = post("crmEvaluateManage/addEvaluate.action", "jsonEvaluate", "{\"serviceRecordId\":" + record + ",\"score\":" + score + "}");
		assertEquals(done, 0, JSON.parseObject(done).getIntValue("result"));
	}

	/** An order of 100.00 the store settled on the first of this month (today, on the first). */
	private static void settledOnTheFirst() {
		// Only the day is set, so the time of day stays the current one and the date is today when
		// the test runs on the first.
		Calendar first = Calendar.getInstance();
		first.set(Calendar.DAY_OF_MONTH, 1);
		JSONObject o = new JSONObject();
		o.put("storeId", Config.getStoreObj().get("id"));
		o.put("orderType", "CHECKOUT");
		o.put("realAmount", 100);
		o.put("orderItems", new JSONArray());
		o.put("createTime", first.getTimeInMillis());
		StandInServer.add("order", o);
	}

	/** A customer's rating of this employee, days ago, made in the members' app. */
	private static void rate(int daysAgo, int score) {
		JSONObject x = new JSONObject();
		x.put("employeeId", Config.getEmployeeObj().get("id"));
		x.put("score", score);
		// The long literal keeps the product in long. For 40 days, 40 × 86400000 = 3,456,000,000,
		// which would overflow an int.
		x.put("createTime", System.currentTimeMillis() - daysAgo * 86400000L);
		StandInServer.add("evaluate", x);
	}

	private static WebView reportPage(MainActivity main) {
		// Relies on FragmentReportForm's root view being the WebView itself; otherwise the cast
		// throws.
		return (WebView) shown(main, FragmentReportForm.class).getView();
	}

	private static String tapLink(WebView web, String call) throws IOException {
		// An empty text adds nothing to the pattern, so any link whose call matches is taken.
		return tapLink(web, call, "");
	}

	/** Fetches the WebView's page with its cookie and taps the first link whose jsstart call starts so and whose text starts with text; returns the page. */
	private static String tapLink(WebView web, String call, String text) throws IOException {
		// The shadow WebView only records the URL, so the page is fetched here over HTTP.
		String url = shadowOf(web).getLastLoadedUrl();
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Sends the cookie CookieManager holds for this URL, so the request carries the same
		// session as the WebView.
		c.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url));
		String html;
		try (InputStream in = c.getInputStream()) {
			html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// Entities are decoded so the onclick attribute's quotes are real. &amp; comes last so a
		// literal "&amp;quot;" ends as "&quot;" and is not decoded twice.
		String page = html.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
		// Group 1 captures from the quoted class name through the arguments, lazily up to the
		// first ");return false\">" that is followed by the wanted link text.
		Matcher m = Pattern.compile("jsstart\\.startActivity\\((\"com\\.jalralor\\.crm\\.activity\\." + Pattern.quote(call) + "[^<]*?)\\);return false\">" + Pattern.quote(text)).matcher(page);
		assertTrue(page, m.find());
		// Wrapping the captured arguments in brackets parses them as a JSON array, which turns the
		// two JavaScript string literals into the class name and the argument string.
		JSONArray args = JSON.parseArray("[" + m.group(1) + "]");
		((JSStartActivity) shadowOf(web).getJavascriptInterface("jsstart")).startActivity(args.getString(0), args.getString(1));
		// Returns the raw HTML, not the decoded page, for the caller's own checks.
		return html;
	}
}
