/*
 * Covers expenses and reservations reached from the store and me tabs. The expense tests seed a
 * type and an expense through addExpense. They then view, edit and delete it through
 * ExpenseManage's rows and long-press menu, or add and rename types from the edit form. The
 * reservation tests seed a member and bookings with StandInServer.add, dated relative to today by
 * day. They check the store list's status and date filters, the employee's own list, and the
 * calendar, where tapDay computes a touch point from the month grid's layout. Each test works in
 * the fresh store that inNewStore gives it.
 */
package com.jalralor.crm.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.jalralor.AppSupport;
import com.jalralor.R;
import com.jalralor.config.Config;
import com.jalralor.standin.StandInServer;
import com.jalralor.view.CherryCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** Expenses and their types, reservations and the reservation calendar. */
@RunWith(RobolectricTestRunner.class)
public class ExpenseReservationJobsTest extends AppSupport {
	@Test
	public void anExpenseIsViewedModifiedAndRemoved() {
		MainActivity main = inNewStore("13800001411");
		addExpense("房租", 3000);
		ExpenseManage expenses = open(main, R.id.rb3, R.id.expenseManage);
		ListView rows = expenses.findViewById(R.id.lv_expense);
		await(() -> rows.getCount() == 1);
		// The amount is shown with 元 appended, so 3000 reads 3000元.
		assertEquals("3000元", text(row(rows, 0), R.id.tvamount));

		tap(rows, 0);
		DetailExpense detail = next();
		await(() -> text(detail, R.id.expenseType).equals("房租"));
		assertEquals("支出", text(detail, R.id.expenseStatus));

		// menu long-presses row 0 and picks the popup item by its text.
		menu(rows, "修改");
		ModifyExpense modify = next();
		await(() -> text(modify, R.id.expenseAmount).equals("3000"));
		((EditText) modify.findViewById(R.id.expenseAmount)).setText("3500");
		shadowOf(modify).clickMenuItem(R.id.ok);
		await(modify::isFinishing);
		// The list is given the edit form's result before the new amount is awaited in row 0.
		returnResult(expenses, modify);
		await(() -> text(row(rows, 0), R.id.tvamount).equals("3500元"));

		menu(rows, "删除");
		// Deleting asks for confirmation before the removal and its toast.
		confirm();
		awaitToast("费用删除成功");
		await(() -> rows.getCount() == 0);
	}

	@Test
	public void expenseTypesAreAddedAndRenamedFromTheExpenseForm() {
		MainActivity main = inNewStore("13800001412");
		addExpense("房租", 3000);
		ExpenseManage expenses = open(main, R.id.rb3, R.id.expenseManage);
		ListView rows = expenses.findViewById(R.id.lv_expense);
		await(() -> rows.getCount() == 1);
		menu(rows, "修改");
		ModifyExpense modify = next();
		click(modify, R.id.imgbtnId);
		MyExpenseManagers types = next();
		ListView list = types.findViewById(R.id.lvExpenseId);
		// The single type is 房租, added with the expense; a new type lands at row 1, and tapping
		// row 0 renames 房租.
		await(() -> list.getCount() == 1);

		shadowOf(types).clickMenuItem(R.id.add);
		typeInDialog("水电");
		awaitToast("新增费用类型成功");
		assertEquals("水电", text(row(list, 1), R.id.tvExpenseTypeId));

		tap(list, 0);
		typeInDialog("店租");
		awaitToast("修改费用类型成功");
		assertEquals("店租", text(row(list, 0), R.id.tvExpenseTypeId));
	}

	@Test
	public void theStoreReservationsOfADayAreFilteredByStatusAndDate() {
		MainActivity main = inNewStore("13800001413");
		// Bookings: two today at 10 and 15 and one tomorrow at 11, all with the logged-in
		// employee.
		Object me = Config.getEmployeeObj().get("id"), member = member();
		book(member, me, 0, 10, 203, "面部护理");
		book(member, me, 0, 15, 200, "美甲");
		book(member, me, 1, 11, 203, "SPA");
		StoreReservation reservations = open(main, R.id.rb3, R.id.shopReservation);
		ListView rows = reservations.findViewById(R.id.lv_reservation);
		// Only today's two bookings appear at first, so the list opens on today.
		await(() -> rows.getCount() == 2);
		assertEquals("小美", text(row(rows, 0), R.id.tv_customer_name));
		assertEquals("待确认", text(row(rows, 0), R.id.tv_status));

		click(reservations, R.id.btn_reservation_status);
		choose("已确认");
		// 已确认 leaves only 美甲, the one booking today made with status 200 rather than 203.
		await(() -> rows.getCount() == 1 && text(row(rows, 0), R.id.tv_reservation_service).equals("美甲"));
		click(reservations, R.id.btn_reservation_status);
		choose("全部");
		await(() -> rows.getCount() == 2);
		click(reservations, R.id.btn_reservation_date);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Only year, month and day of tomorrow reach the picker; the hour passed to day is unused
		// here.
		Calendar tomorrow = day(1, 0);
		((DatePicker) dialog.findViewById(R.id.date)).updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Tomorrow holds only the SPA booking.
		await(() -> rows.getCount() == 1 && text(row(rows, 0), R.id.tv_reservation_service).equals("SPA"));
		tap(rows, 0);
		assertEquals(MemberReservation.class, next().getClass());
	}

	@Test
	public void myReservationsAreTheOnesBookedWithMe() {
		MainActivity main = inNewStore("13800001414");
		Object member = member();
		book(member, Config.getEmployeeObj().get("id"), 0, 10, 203, "面部护理");
		// This booking goes to a newly hired employee, so only the first one belongs in my list.
		book(member, hire("13800001415", "员工乙", "13800001415").get("id"), 0, 11, 203, "美甲");
		MyReservation mine = open(main, R.id.rb4, R.id.reservation);
		ListView rows = mine.findViewById(R.id.lv_reservation);
		await(() -> rows.getCount() == 1);
		assertEquals("面部护理", text(row(rows, 0), R.id.tv_reservation_service));
		// The mobile shown is the member's, set in member.
		assertEquals("13900001499", text(row(rows, 0), R.id.tv_customer_mobile));
		tap(rows, 0);
		assertEquals(MemberReservation.class, next().getClass());
	}

	@Test
	public void theCalendarOpensTheDayPlanOfMyConfirmedReservations() {
		MainActivity main = inNewStore("13800001416");
		Object me = Config.getEmployeeObj().get("id"), member = member();
		book(member, me, 0, 10, 200, "面部护理");
		book(member, me, 0, 11, 203, "美甲");
		MyReservation mine = open(main, R.id.rb4, R.id.reservation);
		shadowOf(mine).clickMenuItem(R.id.calendar_view);
		ReservationCalendarActivity calendar = next();
		CherryCalendar month = calendar.findViewById(R.id.calendar);
		// a day opens once the month's confirmed reservations have loaded
		await(() -> {
			// A tap made before the month's reservations load starts nothing, so the tap is
			// repeated inside the wait; peekNextStartedActivity leaves the intent for next to
			// take.
			tapDay(month, day(0, 0));
			return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
		});
		ReservationSchedule schedule = next();
		ListView hours = schedule.findViewById(R.id.scheduleListView1);
		// Schedule rows start at 8 o'clock, so hour h is at position h - 8: the 10 o'clock booking
		// is in row 2.
		ViewGroup at10 = hours.getAdapter().getView(10 - 8, null, hours).findViewById(R.id.container);
		assertEquals(1, at10.getChildCount());
		// The 11 o'clock booking has status 203, unlike the 200 at 10, and its row is expected to
		// stay empty.
		assertEquals(0, ((ViewGroup) hours.getAdapter().getView(11 - 8, null, hours).findViewById(R.id.container)).getChildCount());
		at10.getChildAt(0).findViewById(R.id.image).performClick();
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.member_name) != null);
		assertEquals("小美", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.member_name)).getText().toString());
	}

	/** A member who books in the members' app. */
	private static Object member() {
		// The member exists only in the server's member records; its id links bookings to it, and
		// its mobile and nickName are what the reservation screens show.
		JSONObject m = new JSONObject();
		m.put("mobile", "13900001499");
		m.put("nickName", "小美");
		return StandInServer.add("member", m).get("id");
	}

	/** A booking with the employee of the logged-in store, made in the members' app, days from today at the hour. */
	private static void book(Object memberId, Object employeeId, int days, int hour, int status, String service) {
		// The booking is stored straight on the server under the logged-in store's id, with its
		// time in epoch milliseconds taken from day.
		JSONObject r = new JSONObject();
		r.put("storeId", Config.getStoreObj().get("id"));
		r.put("employeeId", employeeId);
		r.put("memberId", memberId);
		r.put("reservationTime", day(days, hour).getTimeInMillis());
		r.put("reservationService", service);
		r.put("description", service);
		r.put("status", status);
		StandInServer.add("reservation", r);
	}

	/**
	 * Today moved by days, at hour:00; seconds and milliseconds keep the current clock's values.
	 * For example, day(1, 11) is tomorrow at 11:00.
	 */
	private static Calendar day(int days, int hour) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 0);
		return c;
	}

	/** A finger tap on the day's cell of the month shown. */
	private static void tapDay(CherryCalendar month, Calendar day) {
		float density = month.getResources().getDisplayMetrics().density;
		Calendar first = (Calendar) day.clone();
		first.set(Calendar.DAY_OF_MONTH, 1);
		// Cell index from the grid's top-left with weeks starting on Sunday, where DAY_OF_WEEK is
		// 1: day d of a month whose first falls on weekday f is cell d + f - 2. In a month
		// starting on Wednesday (4), the 10th is cell 12, which is column 5, row 1.
		int cell = day.get(Calendar.DAY_OF_MONTH) + first.get(Calendar.DAY_OF_WEEK) - 2;
		// Centre of the cell's column, each column being a seventh of the view's width.
		float x = month.getWidth() / 7f * (cell % 7 + 0.5f);
		// The top 72 dp are skipped, and the remaining height is split into six week rows, aiming
		// at the centre of the cell's row.
		float y = 72 * density + (month.getHeight() - 72 * density) / 6 * (cell / 7 + 0.5f);
		// A down followed by an up at the same point makes the tap; both events use time 0 and
		// meta state 0.
		month.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		month.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** An expense of this month, as AddExpense stores it. */
	private static void addExpense(String type, int amount) {
		// The type is added before the expense that names it.
		post("crmExpenseManage/addExpenseType.action", "expenseType", type);
		Calendar now = Calendar.getInstance();
		// Calendar's MONTH counts from zero, so 1 is added: in May, MONTH 4 becomes expenseMonth
		// 5.
		post("crmExpenseManage/addStoreExpense.action", "jsonStoreExpense", "{\"expenseType\":\"" + type + "\",\"expenseYear\":" + now.get(Calendar.YEAR)
				+ ",\"expenseMonth\":" + (now.get(Calendar.MONTH) + 1) + ",\"amount\":" + amount + ",\"expenseStatus\":\"支出\"}");
	}

	/** Long-presses the first row and picks the item of the menu it pops up. */
	private static void menu(ListView rows, String item) {
		longPress(rows, 0);
		choose(item);
	}

	/**
	 * Fills the text field of the latest dialog, the same dialog for adding and for renaming a
	 * type, and confirms with its positive button.
	 */
	private static void typeInDialog(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.expenseInputTextId)).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}
}
