/*
 * Pins UtilsDate with plain JUnit. It covers parsing and formatting in fixed patterns, null or
 * empty results for bad input, comparison, day and month arithmetic, and the constellation and age
 * derived from a birthday. date() builds full timestamps, while the one-argument getDate parses
 * date-only strings.
 */
package com.jalralor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Calendar;
import java.util.Date;

/** Date parsing, formatting and calendar rules used by lists, reservations and profiles. */
public class DateRulesTest {

	/**
	 * A string that does not match the full "yyyy-MM-dd HH:mm:ss" pattern gives null here.
	 */
	private static Date date(String s) {
		return UtilsDate.getDate(s, "yyyy-MM-dd HH:mm:ss");
	}

	@Test
	public void parseAndFormatRoundTrip() {
		// 2016 is a leap year, so 29 February must parse; getDateTimeStr drops the seconds without
		// rounding, so 08:05:59 gives 08:05.
		assertEquals("2016-02-29", UtilsDate.getDateStr(UtilsDate.getDate("2016-02-29")));
		assertEquals("2016-02-29 08:05", UtilsDate.getDateTimeStr(date("2016-02-29 08:05:59")));
		assertEquals("2016年02月29日", UtilsDate.getString(UtilsDate.getDate("2016-02-29"), "yyyy年MM月dd日"));
	}

	@Test
	public void badOrMissingInputGivesNullOrEmptyInsteadOfThrowing() {
		// A slash-separated date does not match the default pattern and gives null.
		assertNull(UtilsDate.getDate("29/02/2016"));
		assertNull(UtilsDate.getDate(null));
		assertNull(UtilsDate.getDate("", "yyyy-MM-dd"));
		assertEquals("", UtilsDate.getString(null, "yyyy-MM-dd"));
		assertEquals("", UtilsDate.getDateStr(null));
	}

	@Test
	public void compareGivesMinusOneZeroOrOne() {
		Date a = date("2016-01-01 00:00:00");
		Date b = date("2016-01-01 00:00:01");
		// The result is exactly -1, 0 or 1, not just any negative or positive value; here the
		// dates are one second apart.
		assertEquals(-1, UtilsDate.compare(a, b));
		assertEquals(0, UtilsDate.compare(a, new Date(a.getTime())));
		assertEquals(1, UtilsDate.compare(b, a));
	}

	@Test
	public void dayHelpersIgnoreTheTimeOfDay() {
		Date morning = date("2016-03-01 00:00:00");
		Date night = date("2016-03-01 23:59:59");
		// extractDate cuts a date to midnight, so any time on a day matches that day's 00:00:00.
		assertEquals(morning, UtilsDate.extractDate(night));
		assertTrue(UtilsDate.isSameDay(morning, night));
		assertFalse(UtilsDate.isSameDay(night, date("2016-03-02 00:00:00")));
		assertFalse(UtilsDate.isSameDay(null, night));
		// One day back from 1 March 2016 lands on the leap day, and one day on from 31 December
		// crosses into the next year.
		assertEquals("2016-02-29", UtilsDate.getDateStr(UtilsDate.addDate(night, -1)));
		assertEquals("2017-01-01", UtilsDate.getDateStr(UtilsDate.addDate(date("2016-12-31 12:00:00"), 1)));
	}

	@Test
	public void monthBoundsOfTheMonthContainingTheDate() {
		Date d = date("2016-02-15 10:00:00");
		// The 1 passed here gives the bounds of the date's own month: February 2016 ends on the
		// 29th, February 2015 on the 28th.
		assertEquals("2016-02-01", UtilsDate.getDateStr(UtilsDate.getFirstDayInMonth(d, 1)));
		assertEquals("2016-02-29", UtilsDate.getDateStr(UtilsDate.getLastDayInMonth(d, 1)));
		assertEquals("2015-02-28", UtilsDate.getDateStr(UtilsDate.getLastDayInMonth(date("2015-02-01 00:00:00"), 1)));
		assertEquals("2016-12-31", UtilsDate.getDateStr(UtilsDate.getLastDayInMonth(date("2016-12-31 23:00:00"), 1)));
	}

	@Test
	public void constellationIndexFollowsCsNameOrderAndBoundaries() {
		// Each pair sits on one side of a sign's start, e.g. 19 January is 摩羯座 and 20 January 水瓶座;
		// the returned int indexes ConstellationUtils.csName.
		String[][] cases = {
				{"2000-01-19", "摩羯座"}, {"2000-01-20", "水瓶座"}, {"2000-02-18", "水瓶座"},
				{"2000-02-19", "双鱼座"}, {"2000-03-21", "白羊座"}, {"2000-06-21", "双子座"},
				{"2000-06-22", "巨蟹座"}, {"2000-10-23", "天秤座"}, {"2000-10-24", "天蝎座"},
				{"2000-12-21", "射手座"}, {"2000-12-22", "摩羯座"}};
		for (String[] c : cases) {
			int i = UtilsDate.calculateConstellationByBirthday(UtilsDate.getDate(c[0]));
			assertEquals(c[0], c[1], ConstellationUtils.csName[i]);
		}
	}

	@Test
	public void ageCountsOnlyBirthdaysAlreadyReachedThisYear() {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.YEAR, -30);
		// A birthday exactly 30 years ago today counts as 30; one day later it has not been
		// reached yet, so 29.
		assertEquals(30, UtilsDate.calculateAgeByBirthday(c.getTime()));
		c.add(Calendar.DAY_OF_MONTH, 1);
		assertEquals(29, UtilsDate.calculateAgeByBirthday(c.getTime()));
		// Both a null and a future birthday give -1.
		assertEquals(-1, UtilsDate.calculateAgeByBirthday(null));
		Calendar future = Calendar.getInstance();
		future.add(Calendar.YEAR, 1);
		assertEquals(-1, UtilsDate.calculateAgeByBirthday(future.getTime()));
	}
}
