/*
 * Converts today's Gregorian date to a Chinese lunar date and formats it as text. solarToLunar
 * counts whole days from the lunar epoch, subtracts lunar year lengths and then month lengths,
 * with the leap month after its regular month, and the remainder gives the day. The small helpers
 * each read bits of one table entry, and dayName turns the day number into Chinese.
 */
package com.lanlaren.wisecity.utils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Chinese lunar calendar for the weather page. The table covers lunar years 1900 to 2100; each
 * entry holds, from the low bits: the leap month (0 = none, bits 0-3), whether month 1..12 has
 * 30 days (bits 15..4, month 1 in bit 15) and whether the leap month has 30 days (bit 16).
 */
public class DateLunarUtil {

	/**
	 * Indexed by lunarYear - FIRST_YEAR; 201 entries, so lunar years 1900 through 2100.
	 */
	private static final int[] LUNAR_INFO = {
		0x04bd8, 0x04ae0, 0x0a570, 0x054d5, 0x0d260, 0x0d950, 0x16554, 0x056a0, 0x09ad0, 0x055d2, // 1900
		0x04ae0, 0x0a5b6, 0x0a4d0, 0x0d250, 0x1d255, 0x0b540, 0x0d6a0, 0x0ada2, 0x095b0, 0x14977, // 1910
		0x04970, 0x0a4b0, 0x0b4b5, 0x06a50, 0x06d40, 0x1ab54, 0x02b60, 0x09570, 0x052f2, 0x04970, // 1920
		0x06566, 0x0d4a0, 0x0ea50, 0x16a95, 0x05ad0, 0x02b60, 0x186e3, 0x092e0, 0x1c8d7, 0x0c950, // 1930
		0x0d4a0, 0x1d8a6, 0x0b550, 0x056a0, 0x1a5b4, 0x025d0, 0x092d0, 0x0d2b2, 0x0a950, 0x0b557, // 1940
		0x06ca0, 0x0b550, 0x15355, 0x04da0, 0x0a5b0, 0x14573, 0x052b0, 0x0a9a8, 0x0e950, 0x06aa0, // 1950
		0x0aea6, 0x0ab50, 0x04b60, 0x0aae4, 0x0a570, 0x05260, 0x0f263, 0x0d950, 0x05b57, 0x056a0, // 1960
		0x096d0, 0x04dd5, 0x04ad0, 0x0a4d0, 0x0d4d4, 0x0d250, 0x0d558, 0x0b540, 0x0b6a0, 0x195a6, // 1970
		0x095b0, 0x049b0, 0x0a974, 0x0a4b0, 0x0b27a, 0x06a50, 0x06d40, 0x0af46, 0x0ab60, 0x09570, // 1980
		0x04af5, 0x04970, 0x064b0, 0x074a3, 0x0ea50, 0x06b58, 0x05ac0, 0x0ab60, 0x096d5, 0x092e0, // 1990
		0x0c960, 0x0d954, 0x0d4a0, 0x0da50, 0x07552, 0x056a0, 0x0abb7, 0x025d0, 0x092d0, 0x0cab5, // 2000
		0x0a950, 0x0b4a0, 0x0baa4, 0x0ad50, 0x055d9, 0x04ba0, 0x0a5b0, 0x15176, 0x052b0, 0x0a930, // 2010
		0x07954, 0x06aa0, 0x0ad50, 0x05b52, 0x04b60, 0x0a6e6, 0x0a4e0, 0x0d260, 0x0ea65, 0x0d530, // 2020
		0x05aa0, 0x076a3, 0x096d0, 0x04afb, 0x04ad0, 0x0a4d0, 0x1d0b6, 0x0d250, 0x0d520, 0x0dd45, // 2030
		0x0b5a0, 0x056d0, 0x055b2, 0x049b0, 0x0a577, 0x0a4b0, 0x0aa50, 0x1b255, 0x06d20, 0x0ada0, // 2040
		0x14b63, 0x09370, 0x049f8, 0x04970, 0x064b0, 0x168a6, 0x0ea50, 0x06b20, 0x1a6c4, 0x0aae0, // 2050
		0x0a2e0, 0x0d2e3, 0x0c960, 0x0d557, 0x0d4a0, 0x0da50, 0x05d55, 0x056a0, 0x0a6d0, 0x055d4, // 2060
		0x052d0, 0x0a9b8, 0x0a950, 0x0b4a0, 0x0b6a6, 0x0ad50, 0x055a0, 0x0aba4, 0x0a5b0, 0x052b0, // 2070
		0x0b273, 0x06930, 0x07337, 0x06aa0, 0x0ad50, 0x14b55, 0x04b60, 0x0a570, 0x054e4, 0x0d160, // 2080
		0x0e968, 0x0d520, 0x0daa0, 0x16aa6, 0x056d0, 0x04ae0, 0x0a9d4, 0x0a2d0, 0x0d150, 0x0f252, // 2090
		0x0d520 // 2100
	};

	private static final int FIRST_YEAR = 1900;

	private static final String[] MONTH_NAMES = {
		"正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊"
	};

	/**
	 * Indexed by day / 10: 0 for days 1-9, 1 for 11-19, 2 for 21-29.
	 */
	private static final String[] DAY_TENS = { "初", "十", "廿", "三" };

	private static final String[] DIGITS = { "一", "二", "三", "四", "五", "六", "七", "八", "九", "十" };

	/**
	 * Indexed by Calendar.DAY_OF_WEEK - 1, which maps Sunday (1) to index 0.
	 */
	private static final String[] WEEK_NAMES = { "日", "一", "二", "三", "四", "五", "六" };

	/**
	 * Today's date line of the weather page, e.g. "12月16日 星期二 农历冬月廿七".
	 */
	public static String weatherDisplay() {
		Calendar now = Calendar.getInstance();
		int[] lunar = solarToLunar(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1,
				now.get(Calendar.DAY_OF_MONTH));
		StringBuilder sb = new StringBuilder();
		sb.append(now.get(Calendar.MONTH) + 1).append("月").append(now.get(Calendar.DAY_OF_MONTH)).append("日 星期")
				.append(WEEK_NAMES[now.get(Calendar.DAY_OF_WEEK) - 1]);
		if (lunar != null) {
			sb.append(" 农历");
			if (lunar[3] == 1) {
				sb.append("闰");
			}
			// lunar[1] is always 1-12 here, because the month lengths add up to daysInYear and the
			// year walk leaves less than that.
			sb.append(MONTH_NAMES[lunar[1] - 1]).append("月").append(dayName(lunar[2]));
		}
		return sb.toString();
	}

	/**
	 * Lunar {year, month, day, isLeapMonth (1/0)} of a Gregorian date, or null outside the
	 * table (before 1900-01-31 or after lunar 2100).
	 */
	static int[] solarToLunar(int year, int month, int day) {
		// Lunar new year 1900 fell on 1900-01-31. Day counts use UTC so no clock change shifts
		// them.
		GregorianCalendar base = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		// Clearing drops the time of day that the constructor set, so both instants fall at
		// midnight and the difference divides evenly into days.
		base.clear();
		base.set(FIRST_YEAR, Calendar.JANUARY, 31);
		GregorianCalendar date = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		date.clear();
		date.set(year, month - 1, day);
		// Example: 1900-02-01 gives offset 1 and so lunar {1900, 1, 2, 0}.
		long offset = (date.getTimeInMillis() - base.getTimeInMillis()) / 86400000L;
		if (offset < 0) {
			return null;
		}
		int lunarYear = FIRST_YEAR;
		// Each pass removes one whole lunar year; the length check stops the walk before indexing
		// past 2100.
		while (lunarYear - FIRST_YEAR < LUNAR_INFO.length && offset >= daysInYear(lunarYear)) {
			offset -= daysInYear(lunarYear);
			lunarYear++;
		}
		// The offset outlasted the last table year, so the date lies beyond lunar 2100.
		if (lunarYear - FIRST_YEAR >= LUNAR_INFO.length) {
			return null;
		}
		int leap = leapMonth(lunarYear);
		int lunarMonth = 1;
		boolean isLeap = false;
		while (true) {
			int days = isLeap ? leapDays(lunarYear) : monthDays(lunarYear, lunarMonth);
			if (offset < days) {
				break;
			}
			offset -= days;
			// After the regular month equal to leap, the next pass covers its leap copy, and only
			// then does the number advance: with leap 4 the order is 1, 2, 3, 4, leap 4, 5.
			if (!isLeap && leap == lunarMonth) {
				isLeap = true;
			} else {
				isLeap = false;
				lunarMonth++;
			}
		}
		// The remaining offset counts from 0 within the month, hence the + 1 for the day.
		return new int[] { lunarYear, lunarMonth, (int) offset + 1, isLeap ? 1 : 0 };
	}

	private static int daysInYear(int lunarYear) {
		int info = LUNAR_INFO[lunarYear - FIRST_YEAR];
		int sum = 12 * 29;
		// Tests the twelve bits from 0x8000 down to 0x10 once each; each set bit adds a day to the
		// 29-day base, giving 348 to 360 before any leap month.
		for (int bit = 0x8000; bit > 0x8; bit >>= 1) {
			if ((info & bit) != 0) {
				sum++;
			}
		}
		return sum + leapDays(lunarYear);
	}

	private static int leapMonth(int lunarYear) {
		return LUNAR_INFO[lunarYear - FIRST_YEAR] & 0xf;
	}

	private static int leapDays(int lunarYear) {
		if (leapMonth(lunarYear) == 0) {
			return 0;
		}
		return (LUNAR_INFO[lunarYear - FIRST_YEAR] & 0x10000) != 0 ? 30 : 29;
	}

	private static int monthDays(int lunarYear, int lunarMonth) {
		// Month 1 tests bit 15 (0x8000) and month 12 bit 4 (0x10), the same bits daysInYear
		// counts.
		return (LUNAR_INFO[lunarYear - FIRST_YEAR] & (0x10000 >> lunarMonth)) != 0 ? 30 : 29;
	}

	private static String dayName(int day) {
		// Multiples of ten need their own names because day % 10 - 1 would be -1.
		if (day == 10) {
			return "初十";
		}
		if (day == 20) {
			return "二十";
		}
		if (day == 30) {
			return "三十";
		}
		// Example: day 27 gives DAY_TENS[2] "廿" plus DIGITS[6] "七", making "廿七".
		return DAY_TENS[day / 10] + DIGITS[day % 10 - 1];
	}
}
