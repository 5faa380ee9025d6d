/*
 * Drives the store-activity, vote and notice screens as a user would, starting from an owner whose
 * MainActivity is already logged into a new store, with data seeded by direct posts through the
 * app's HTTP client. Each test opens a screen from the rb3 or rb4 tab, waits on its background
 * loads through AppSupport's await helpers, and checks both the views and what the server returns
 * afterwards. signIn moves the HTTP session from the owner to a hired employee, so later posts run
 * as that employee.
 */
package com.jalralor.crm.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.jalralor.AppSupport;
import com.jalralor.R;
import com.jalralor.config.Config;
import com.jalralor.net.HttpNetClient;

import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Store activities and votes, store notices. */
@RunWith(RobolectricTestRunner.class)
public class ActivityNoticeJobsTest extends AppSupport {
	@Test
	public void theOwnerCancelsThenRemovesAStoreActivity() {
		MainActivity main = inNewStore("13800001401");
		// The activity exists on the server before the list screen opens, so the list's first load
		// already holds it.
		post("crmStoreActivity/add.action", "json", "{\"title\":\"周年庆\"}", "jsonVotes", "[]");
		StoreActivity list = open(main, R.id.rb3, R.id.activityManage);
		ListView rows = list(list, R.id.pullToRefreshListView1);
		// ListView.getCount counts header and footer views too, so this waits for exactly one item
		// in all.
		await(() -> rows.getCount() == 1);
		assertEquals("周年庆", text(row(rows, 0), R.id.tv_name));

		tap(rows, 0);
		StoreActivityDetail detail = next();
		// performClick fires even on a hidden view, so the test first waits until the detail shows
		// the cancel button.
		await(() -> detail.findViewById(R.id.btn_cancel).getVisibility() == View.VISIBLE);
		click(detail, R.id.btn_cancel);
		confirm();
		awaitToast("取消店铺活动成功");
		assertEquals(View.VISIBLE, detail.findViewById(R.id.btn_publish).getVisibility());
		// returnResult would fail here because it asserts the screen is finishing; the detail
		// stays open, so the result it has set so far is handed to the list directly, and the row
		// must then show the cancelled marker.
		shadowOf(list).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		assertEquals(View.VISIBLE, row(rows, 0).findViewById(R.id.tv_canceled).getVisibility());

		click(detail, R.id.btn_remove);
		confirm();
		// Removing, unlike cancelling, finishes the detail, and its result makes the list drop the
		// row.
		await(detail::isFinishing);
		returnResult(list, detail);
		assertEquals(0, rows.getAdapter().getCount());
		// Checking the server's list proves the removal was sent, not only hidden on screen.
		assertEquals("[]", post("crmStoreActivity/getList.action", "params", "{}", "page", "1", "rows", "10"));
	}

	@Test
	public void aVoteNeedsAChoiceThenShowsTheResults() {
		MainActivity main = inNewStore("13800001402");
		post("crmStoreActivity/add.action", "json", "{\"title\":\"发型评选\",\"type\":\"VOTE\"}",
				"jsonVotes", "[{\"title\":\"你喜欢哪款?\",\"type\":\"SINGLE\",\"options\":[{\"title\":\"短发\"},{\"title\":\"长发\"}]}]");
		StoreActivity list = open(main, R.id.rb3, R.id.activityManage);
		ListView rows = list(list, R.id.pullToRefreshListView1);
		await(() -> rows.getCount() == 1);
		tap(rows, 0);
		// The detail is recreated right after opening, so the votes must load in the recreated
		// activity.
		StoreActivityDetail detail = turn(next());
		ViewGroup votes = find(detail, R.id.ll_vote_container);
		await(() -> votes.getChildCount() == 1);

		click(detail, R.id.btn_vote);
		awaitToast("请给出您的选择");
		ViewGroup options = (ViewGroup) votes.getChildAt(0).findViewById(R.id.ll_vote_option_container);
		options.getChildAt(1).performClick();
		click(detail, R.id.btn_vote);
		awaitToast("投票成功");
		// The container is looked up again by id, not through votes, and the wait lasts until the
		// result views exist.
		await(() -> detail.findViewById(R.id.voter_count) != null && ((ViewGroup) detail.findViewById(R.id.ll_vote_container)).getChildCount() == 1);
		assertEquals("1", text(detail, R.id.voter_count));
		View results = ((ViewGroup) ((ViewGroup) detail.findViewById(R.id.ll_vote_container)).getChildAt(0).findViewById(R.id.ll_vote_option_container)).getChildAt(1);
		assertEquals("长发", text(results, R.id.option_title));
		// One voter chose this option, so it holds 1 of 1 votes: 100%.
		assertEquals("100%", text(results, R.id.percent));
		assertEquals("1", text(turn(detail), R.id.voter_count));
	}

	@Test
	public void theOwnerSendsANoticeToAChosenEmployeeAndSeesItUnread() {
		MainActivity main = inNewStore("13800001403");
		hire("13800001404", "员工乙", "13800001404");
		StoreNoticeManage notices = open(main, R.id.rb3, R.id.send_notice);
		shadowOf(notices).clickMenuItem(R.id.add);
		SendStoreNotice send = next();
		type(send, R.id.content, "明早九点开会");
		// The employee radio is set but nobody is picked yet, so sending is refused with a toast.
		click(send, R.id.radio_select_employee);
		click(send, R.id.send);
		awaitToast("请选择接收通知的员工");
		click(send, R.id.radio_select_employee);
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		confirm();
		click(send, R.id.send);
		await(send::isFinishing);
		assertEquals("发送店内通知成功", ShadowToast.getTextOfLatestToast());

		// The result is handed over with RESULT_OK directly; the list must then show the new
		// notice first.
		shadowOf(notices).receiveResult(send.getIntent(), Activity.RESULT_OK, shadowOf(send).getResultIntent());
		ListView rows = notices.findViewById(R.id.autoListView1);
		// The raw adapter count includes header and footer views, which rows() would leave out.
		await(() -> rows.getAdapter().getCount() == 3);
		assertEquals("明早九点开会", text(row(rows, 0), R.id.content));
		tap(rows, 0);
		DetailNotice detail = next();
		ViewGroup receivers = detail.findViewById(R.id.lv_receiver_list);
		await(() -> receivers.getChildCount() == 1);
		assertEquals("员工乙", text(receivers.getChildAt(0), R.id.name));
		assertEquals(View.VISIBLE, receivers.getChildAt(0).findViewById(R.id.unread).getVisibility());
	}

	@Test
	public void anEmployeeReadsANoticeAndItIsMarkedRead() {
		inNewStore("13800001405");
		hire("13800001406", "员工乙", "13800001406");
		// Posted with the owner's session, before signIn switches to the employee.
		post("crmNotice/addNotice.action", "jsonNotice", "{\"range\":1,\"content\":\"本周六盘点\"}");
		MainActivity main = signIn("13800001406");
		MyNotice mine = open(main, R.id.rb4, R.id.my_notice);
		ListView rows = mine.findViewById(R.id.autoListView1);
		await(() -> rows.getAdapter().getCount() == 3);
		assertEquals(View.VISIBLE, row(rows, 0).findViewById(R.id.unread).getVisibility());
		tap(rows, 0);
		DetailNotice detail = next();
		await(() -> text(detail, R.id.content).equals("本周六盘点"));
		assertEquals(View.VISIBLE, row(rows, 0).findViewById(R.id.read).getVisibility());
		// The server is polled rather than checked once, since marking read may arrive after the
		// detail shows the content.
		await(() -> JSON.parseArray(post("crmNotice/getMyNoticeInfoList.action", "jsonParams", "{}", "page", "1", "rows", "10"))
				.getJSONObject(0).getIntValue("status") == 1);
	}

	@Test
	public void staffSeeNeitherActivitiesNorNoticesInTheShopTab() {
		inNewStore("13800001407");
		hire("13800001408", "员工乙", "13800001408");
		MainActivity main = signIn("13800001408");
		click(main, R.id.rb3);
		// find waits for the first row to exist, since the shop tab's views appear only after the
		// click is handled.
		assertEquals(View.GONE, find(main, R.id.activityManage).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.send_notice).getVisibility());
	}

	/** Another member of the store logs in and starts the app in it, as Login and MainActivity do. */
	private static MainActivity signIn(String mobile) {
		// Read before the session changes, while Config still holds the owner's store from
		// inNewStore.
		Object storeId = Config.getStoreObj().get("id");
		((DefaultHttpClient) HttpNetClient.getHttpClient()).getCookieStore().clear();
		logIn(mobile);
		HttpNetClient.saveSessionId(HttpNetClient.getSessionId());
		// The employee is logged into the same store on the server before main() builds
		// MainActivity and waits for its title.
		post("myShopManager/loginToStore.action", "storeId", String.valueOf(storeId));
		return main();
	}
}
