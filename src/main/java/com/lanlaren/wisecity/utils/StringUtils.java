package com.lanlaren.wisecity.utils;

/**
 * Null-safe text for display.
 */
public class StringUtils {

	/**
	 * null gives "", any other string is returned unchanged.
	 */
	public static String noNull(String s) {
		return s == null ? "" : s;
	}

	/**
	 * null or an empty (or blank) string gives defaultValue, any other string is returned
	 * unchanged.
	 */
	public static String noNullDefault(String s, String defaultValue) {
		return (s == null || s.trim().length() == 0) ? defaultValue : s;
	}
}
