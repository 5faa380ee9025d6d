/*
 * Converts loosely typed values into Java wrappers: a Number is narrowed by its own conversion,
 * anything else is parsed from its trimmed toString, and null or unparsable input gives null
 * instead of throwing.
 */
package com.jalralor.utils;

import java.math.BigDecimal;

/**
 * 数据类型转换, null或无法转换时返回null
 */
public class DataConvert {

	public static String toString(Object o) {
		if (o == null) {
			return null;
		}
		// 避免科学计数法
		if (o instanceof BigDecimal) {
			// A BigDecimal of 1E+3 gives "1000" here, where toString would give "1E+3".
			return ((BigDecimal) o).toPlainString();
		}
		return o.toString();
	}

	public static Double toDouble(Object o) {
		if (o instanceof Number) {
			return ((Number) o).doubleValue();
		}
		// A null o fails at o.toString() with a NullPointerException, and the catch turns it into
		// null just like a NumberFormatException.
		try {
			return Double.valueOf(o.toString().trim());
		} catch (Exception e) {
			return null;
		}
	}

	public static Float toFloat(Object o) {
		if (o instanceof Number) {
			return ((Number) o).floatValue();
		}
		try {
			return Float.valueOf(o.toString().trim());
		} catch (Exception e) {
			return null;
		}
	}

	public static Long toLong(Object o) {
		if (o instanceof Number) {
			return ((Number) o).longValue();
		}
		try {
			return Long.valueOf(o.toString().trim());
		} catch (Exception e) {
			return null;
		}
	}

	public static Integer toInteger(Object o) {
		// A Number is narrowed, not parsed, so 3.9 gives 3; the string "3.9" fails Integer.valueOf
		// and gives null.
		if (o instanceof Number) {
			return ((Number) o).intValue();
		}
		try {
			return Integer.valueOf(o.toString().trim());
		} catch (Exception e) {
			return null;
		}
	}

	// null为false
	public static boolean toBoolean(Object o) {
		if (o instanceof Boolean) {
			return (Boolean) o;
		}
		// parseBoolean ignores case, so " TRUE " gives true, and any other text gives false.
		return o != null && Boolean.parseBoolean(o.toString().trim());
	}
}
