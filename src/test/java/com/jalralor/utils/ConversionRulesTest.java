/*
 * Pins the conversion rules of CherryUtils and DataConvert with plain JUnit, without a Robolectric
 * runner. The tests cover amount and discount formatting, decimal rounding, null-tolerant parsing
 * and rows turned into string maps with date formats. They also cover file extensions, MD5 cache
 * names, distances and display names.
 */
package com.jalralor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import org.junit.Test;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/** Number and amount conversions that lists, forms and checkout rely on. */
public class ConversionRulesTest {

	@Test
	public void amountsShowTwoDecimalsRoundedHalfUpWithoutGrouping() {
		// No grouping separator: 12345.6 gives "12345.60", not "12,345.60".
		assertEquals("12345.60", CherryUtils.formatAmount(12345.6));
		assertEquals("0.13", CherryUtils.formatAmount(0.125));
		// 1.005 is stored as a double slightly below 1.005, yet must give "1.01", so half-up works
		// on the decimal value, not the binary one; null formats as zero.
		assertEquals("1.01", CherryUtils.formatAmount(1.005));
		assertEquals("-3.00", CherryUtils.formatAmount(-3D));
		assertEquals("0.00", CherryUtils.formatAmount(null));
	}

	@Test
	public void discountsAreTenthsWithOneHundredMeaningNone() {
		// The discount is an integer percentage shown in tenths: 85 gives 8.5 and 90 gives "9.0";
		// 100 and null both mean no discount.
		assertEquals("8.5折", CherryUtils.formatDiscount(85));
		assertEquals("9.0折", CherryUtils.formatDiscount(90));
		assertEquals("无折扣", CherryUtils.formatDiscount(100));
		assertEquals("无折扣", CherryUtils.formatDiscount(null));
	}

	@Test
	public void roundUsesDecimalHalfUp() {
		// Each input is just off its decimal as a double: 2.675 sits slightly below and 0.1 + 0.2
		// is 0.30000000000000004, yet they must give 2.68 and 0.3.
		assertEquals(2.68, CherryUtils.round(2.675, 2), 0);
		assertEquals(0.3, CherryUtils.round(0.1 + 0.2, 2), 0);
		assertEquals(8.3, CherryUtils.round(83.0 / 100 * 10, 1), 0);
	}

	@Test
	public void unparseableOrMissingInputConvertsToNull() {
		// Blank, whitespace-only, a unit suffix such as "12元" and non-numeric text all give null
		// instead of throwing; toBoolean(null) gives false, not null.
		assertNull(DataConvert.toDouble(null));
		assertNull(DataConvert.toDouble(""));
		assertNull(DataConvert.toDouble("12元"));
		assertNull(DataConvert.toInteger(null));
		assertNull(DataConvert.toInteger("abc"));
		assertNull(DataConvert.toLong(" "));
		assertNull(DataConvert.toFloat("x"));
		assertNull(DataConvert.toString(null));
		assertFalse(DataConvert.toBoolean(null));
	}

	@Test
	public void stringsAndNumbersOfAnyTypeConvert() {
		// Text is trimmed before parsing, and other numeric widths convert, so 60L gives 60.
		assertEquals(Double.valueOf(12.5), DataConvert.toDouble(" 12.5 "));
		assertEquals(Integer.valueOf(60), DataConvert.toInteger("60"));
		assertEquals(Integer.valueOf(60), DataConvert.toInteger(60L));
		assertEquals(Long.valueOf(7), DataConvert.toLong(7));
		// 9007199254740993 is 2^53 + 1, which a double cannot hold, so toLong must not pass
		// through double.
		assertEquals(Long.valueOf(9007199254740993L), DataConvert.toLong("9007199254740993"));
		assertEquals(Float.valueOf(8.5f), DataConvert.toFloat("8.5"));
		assertTrue(DataConvert.toBoolean("true"));
		assertTrue(DataConvert.toBoolean(Boolean.TRUE));
		assertEquals("5", DataConvert.toString(5L));
		// A BigDecimal in exponent form comes out as plain digits.
		assertEquals("1000", DataConvert.toString(new BigDecimal("1E+3")));
	}

	@Test
	public void parseTurnsRowsIntoStringMapsWithFormattedDates() {
		JSONArray rows = JSON.parseArray("[{\"id\":12,\"amount\":10.50,\"name\":\"a\",\"createTime\":0}]");
		List<Map<String, String>> list = CherryUtils.parse(rows, new String[]{"createTime"}, null, "yyyy");
		assertEquals(1, list.size());
		Map<String, String> row = list.get(0);
		// The id is compared as a Long because its exact text is not pinned; the amount keeps its
		// trailing zero as "10.50".
		assertEquals(Long.valueOf(12), Long.valueOf(row.get("id")));
		assertEquals("10.50", row.get("amount"));
		assertEquals("a", row.get("name"));
		// Epoch 0 with pattern "yyyy" reads as 1969 or 1970 depending on the JVM's time zone; a
		// null array gives an empty list.
		assertTrue(row.get("createTime").matches("19(69|70)"));
		assertTrue(CherryUtils.parse((JSONArray) null, null, null, null).isEmpty());
	}

	@Test
	public void duangStyleShowsRecentTimesRelatively() {
		long now = System.currentTimeMillis();
		JSONArray rows = new JSONArray();
		rows.add(JSON.parseObject("{\"createTime\":" + now + "}"));
		// The extra second keeps each age just past the whole minute or hour, so the truncated
		// value stays 5 and 3 however long the test takes to reach parse.
		rows.add(JSON.parseObject("{\"createTime\":" + (now - 5 * 60000 - 1000) + "}"));
		rows.add(JSON.parseObject("{\"createTime\":" + (now - 3 * 3600000 - 1000) + "}"));
		rows.add(JSON.parseObject("{\"createTime\":\"2015-03-08 09:30:00\"}"));
		List<Map<String, String>> list = CherryUtils.parse(rows, new String[]{"createTime"}, "duang", null);
		assertEquals("刚刚", list.get(0).get("createTime"));
		assertEquals("5分钟前", list.get(1).get("createTime"));
		assertEquals("3小时前", list.get(2).get("createTime"));
		// A date older than those ranges is shown to the minute, with seconds dropped.
		assertEquals("2015-03-08 09:30", list.get(3).get("createTime"));
	}

	@Test
	public void fileExtensionKeepsTheDotAndIsNeverNull() {
		// Only the last path segment counts, so the dot in "a.b" is ignored; no extension, or
		// null, gives "".
		assertEquals(".png", CherryUtils.getFileExt("/sdcard/a.b/photo.png"));
		assertEquals("", CherryUtils.getFileExt("/sdcard/a.b/photo"));
		assertEquals("", CherryUtils.getFileExt(null));
	}

	@Test
	public void cacheNamesAreMd5Hex() {
		// The name is 32 lowercase hex characters.
		assertEquals("d58928716c5869c54a25d18364cd9d92", CherryUtils.stringToMD5("http://a.example/x.jpg"));
	}

	@Test
	public void distanceIsInKilometres() {
		// 0.001 degree of latitude is about 111 m: just over the check-in limit of 0.1 km.
		double d = CherryUtils.getDistance(22.5, 114.0, 22.501, 114.0);
		// The tolerance is 0.001 km, one metre either way; identical points give 0.
		assertEquals(0.111, d, 0.001);
		assertEquals(0, CherryUtils.getDistance(22.5, 114.0, 22.5, 114.0), 1e-9);
	}

	@Test
	public void showNameFallsBackToNickName() {
		// An empty or null first name falls back to the second.
		assertEquals("Lin", CherryUtils.getShowName("Lin", "linlin"));
		assertEquals("linlin", CherryUtils.getShowName("", "linlin"));
		assertEquals("linlin", CherryUtils.getShowName(null, "linlin"));
	}
}
