/*
 * Formats, parses and shifts java.util.Date values with SimpleDateFormat and Calendar in the
 * default time zone, and derives a zodiac index and an age from a birthday. Each call builds its
 * own formatter or Calendar, so calls share no state. Parse failures give null, while compare,
 * addDate and the month and constellation methods need a non-null date.
 */
package com.jalralor.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具, 不抛出受检异常
 */
public class UtilsDate {

	// 各月中第一个星座的起始日, 1月起为水瓶座(与ConstellationUtils.csName顺序一致)
	private static final int[] CONSTELLATION_START_DAYS = {20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22};

	// date为null时返回""
	public static String getString(Date date, String pattern) {
		if (date == null) {
			return "";
		}
		return new SimpleDateFormat(pattern).format(date);
	}

	// yyyy-MM-dd
	public static Date getDate(String s) {
		return getDate(s, "yyyy-MM-dd");
	}

	// 无法解析时返回null
	public static Date getDate(String s, String pattern) {
		try {
			// Parsing is lenient by default, so day 30 of February rolls into March instead of
			// failing. A null s or text that does not match the pattern lands in the catch.
			return new SimpleDateFormat(pattern).parse(s);
		} catch (Exception e) {
			return null;
		}
	}

	public static String getDateStr(Date date) {
		return getString(date, "yyyy-MM-dd");
	}

	public static String getDateTimeStr(Date date) {
		return getString(date, "yyyy-MM-dd HH:mm");
	}

	public static String getCurrentTime() {
		return getString(new Date(), "yyyy-MM-dd HH:mm:ss");
	}

	// 返回-1、0或1
	public static int compare(Date a, Date b) {
		return Integer.signum(a.compareTo(b));
	}

	// 星座序号0~11, 0为水瓶座
	public static int calculateConstellationByBirthday(Date birthday) {
		Calendar c = Calendar.getInstance();
		c.setTime(birthday);
		int month = c.get(Calendar.MONTH);
		// Before the month's start day, the birthday still has the previous month's sign. For
		// January day 19, month 0 is below start day 20, so the result is (0 + 11) % 12 = 11,
		// while day 20 gives 0.
		if (c.get(Calendar.DAY_OF_MONTH) < CONSTELLATION_START_DAYS[month]) {
			return (month + 11) % 12;
		}
		return month;
	}

	// 周岁, 未知时返回-1
	public static int calculateAgeByBirthday(Date birthday) {
		if (birthday == null) {
			return -1;
		}
		Calendar now = Calendar.getInstance();
		Calendar birth = Calendar.getInstance();
		birth.setTime(birthday);
		int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
		int m = now.get(Calendar.MONTH) - birth.get(Calendar.MONTH);
		// One year is taken off when this year's birthday is still ahead: either a later month, or
		// the same month with a later day.
		if (m < 0 || (m == 0 && now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
			age--;
		}
		// A birthday in the future gives a negative difference, which is reported as -1, the same
		// as null.
		return age < 0 ? -1 : age;
	}

	// 去掉时间部分
	public static Date extractDate(Date date) {
		if (date == null) {
			return null;
		}
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	public static boolean isSameDay(Date a, Date b) {
		if (a == null || b == null) {
			return false;
		}
		// Both dates are cut to midnight in the default zone, so two times on one calendar day
		// compare equal.
		return extractDate(a).equals(extractDate(b));
	}

	public static Date addDate(Date date, int days) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(Calendar.DAY_OF_MONTH, days);
		return c.getTime();
	}

	// 从date所在月算起第n个月的第一天(n=1为当月)
	public static Date getFirstDayInMonth(Date date, int n) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.DAY_OF_MONTH, 1);
		// Day 1 is set before shifting, so n = 0 gives the previous month's first day and n = 2
		// the next month's. The time of day of the input is kept.
		c.add(Calendar.MONTH, n - 1);
		return c.getTime();
	}

	// 从date所在月算起第n个月的最后一天(n=1为当月)
	public static Date getLastDayInMonth(Date date, int n) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.add(Calendar.MONTH, n - 1);
		// The maximum is read after the month shift, so it gives 28 or 29 for February and 31 for
		// January.
		c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
		return c.getTime();
	}
}
