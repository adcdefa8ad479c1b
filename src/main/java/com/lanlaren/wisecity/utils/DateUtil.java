/*
 * Converts between the app's date-time string layouts and Date objects, and builds display labels
 * from them, all through static methods that need no setup. Most converters follow one pattern:
 * return "" for null, parse with an input pattern, reformat with an output pattern, and keep "" if
 * parsing fails. The strToDateLong overloads and the compact yyyyMMdd pair
 * NSStringToNSDate/NSDateToNSString are the shared parsing core. The day-stepping, isToday and
 * relative-time methods build on that core. The relative-time methods compare a parsed moment with
 * System.currentTimeMillis, so the same input gives different labels at different times.
 */
package com.lanlaren.wisecity.utils;

import android.annotation.SuppressLint;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Every method creates its own SimpleDateFormat inside the call, so no formatter instance is
 * shared between calls or threads; patterns use the default locale and time zone.
 */
@SuppressLint("SimpleDateFormat")
public class DateUtil {
	/**
	 * Five minutes in milliseconds (5 * 60 * 1000 = 300000), the window isLiveEntryOpen uses
	 * before a match start.
	 */
	public static final int PERIOD_PREMATCH_LIVE_OPEN = 5 * 60 * 1000;
	/**
	 * Fixed 24-hour step added to or subtracted from epoch milliseconds by the day-stepping and
	 * weather methods, and the unit behind the day buckets in getStringFromPubTime.
	 */
	private static final long MS_IN_ONE_DAY = 86400000L;
	private static final long MS_IN_ONE_HOUR = 3600000L;
	private static final long MS_IN_ONE_MINUTE = 60000L;

	// 返回以秒为单位的时间间隔
	public static long welfareTimeInterval(String curTime, String sinceTime) {
		// Stays 0 when either input is null or either string fails to parse, so callers cannot
		// tell those cases from two equal times.
		long result = 0;

		if (curTime == null || sinceTime == null) {
			return result;
		}

		DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Date date1 = format.parse(curTime);
			Date date2 = format.parse(sinceTime);

			// Integer division truncates toward zero: 10:00:30 against 10:00:00 on the same day
			// gives 30000 ms / 1000 = 30, and a curTime earlier than sinceTime gives a negative
			// value.
			result = (date1.getTime() - date2.getTime()) / 1000;

		} catch (ParseException e) {
		}

		return result;
	}

	/**
	 * Returns true when the end day is on or after the start day, so two equal strings give true;
	 * null or unparsable input gives false.
	 */
	public static boolean salesTimeInterval(String startTimeStr, String endTimeStr) {
		boolean result = false;

		if (startTimeStr == null || endTimeStr == null) {
			return result;
		}

		// Only the date part is parsed, so any time of day in the strings plays no part in the
		// comparison.
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		try {
			Date date1 = format.parse(startTimeStr);
			Date date2 = format.parse(endTimeStr);
			result = (date2.getTime() - date1.getTime() >= 0);
		} catch (ParseException e) {
		}

		return result;
	}

	private static final long onedaytime = 86400000;

	/**
	 * Expects the full yyyy-MM-dd HH:mm:ss layout; a string that fails to parse becomes null in
	 * strToDateLong, and the Date overload then returns false.
	 */
	public static boolean isToday(String dateStrT) {
		if (dateStrT == null) {
			return false;
		}

		Date dateT = strToDateLong(dateStrT, "yyyy-MM-dd HH:mm:ss");

		return isToday(dateT);
	}

	public static boolean isToday(Date dateT) {
		if (dateT == null) {
			return false;
		}

		// Reduces both moments to yyyyMMdd in the default time zone, so any two times on the same
		// local calendar day match regardless of hour.
		String dateStr = NSDateToNSString(dateT);
		String curDateStr = NSDateToNSString(new Date());
		return dateStr.equals(curDateStr);
	}

	public static String salesDateStrInitial(String strDate) {
		String text = "";

		if (strDate == null)
			return text;

		try {
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = format.parse(strDate);

			DateFormat format1 = new SimpleDateFormat("yyyy-MM-dd");
			text = format1.format(date);
		} catch (ParseException e) {
			GLog.e("时间解析错误", e.toString());
		}
		return text;
	}

	/**
	 * Normalises an unpadded date to a zero-padded one: month 3, day 5 read through M and d come
	 * out as 03-05.
	 */
	public static String salesStrFromMDToMMDD(String strDate) {
		String text = "";

		if (strDate == null)
			return text;

		try {
			DateFormat format = new SimpleDateFormat("yyyy-M-d");
			Date date = format.parse(strDate);

			DateFormat format1 = new SimpleDateFormat("yyyy-MM-dd");
			text = format1.format(date);
		} catch (ParseException e) {
			GLog.e("时间解析错误", e.toString());
		}
		return text;
	}

	public static String carpoolStartTimeShownString(String strDate) {
		String text = "";

		if (strDate == null)
			return text;

		try {
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = format.parse(strDate);

			DateFormat format1 = new SimpleDateFormat("M月d日");
			text = format1.format(date);
		} catch (ParseException e) {
			GLog.e("时间解析错误", e.toString());
		}
		return text;
	}

	public static String clubEventStartTimeShownString(String strDate) {
		String text = "";

		if (strDate == null)
			return text;

		try {
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = format.parse(strDate);

			DateFormat format1 = new SimpleDateFormat("M月d日 HH:mm");
			text = format1.format(date);
		} catch (ParseException e) {
			GLog.e("时间解析错误", e.toString());
		}
		return text;
	}

	public static String salesStrFromMMDDToDot(String strDate) {
		String text = "";

		if (strDate == null)
			return text;

		try {
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			Date date = format.parse(strDate);

			DateFormat format1 = new SimpleDateFormat("yyyy.MM.dd");
			text = format1.format(date);
		} catch (ParseException e) {
			GLog.e("时间解析错误", e.toString());
		}
		return text;
	}

	public static String salesStrFromDotMMDD(String strDate) {
		String text = "";

		if (strDate == null)
			return text;

		try {
			DateFormat format = new SimpleDateFormat("yyyy.MM.dd");
			Date date = format.parse(strDate);

			DateFormat format1 = new SimpleDateFormat("yyyy-MM-dd");
			text = format1.format(date);
		} catch (ParseException e) {
			GLog.e("时间解析错误", e.toString());
		}
		return text;
	}

	public static String getEvaluateDateStr(String strDate) {
		String text = "";

		if (strDate == null)
			return text;

		try {
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = format.parse(strDate);

			DateFormat format1 = new SimpleDateFormat("yyyy.MM.dd HH:mm");
			text = format1.format(date);
		} catch (ParseException e) {
			GLog.e("时间解析错误", e.toString());
		}
		return text;
	}

	public static String getForumDateStr(String strDate) {
		String text = "";

		if (strDate == null)
			return text;

		try {
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = format.parse(strDate);

			DateFormat format1 = new SimpleDateFormat("MM.dd HH:mm");
			text = format1.format(date);
		} catch (ParseException e) {
			GLog.e("时间解析错误", e.toString());
		}
		return text;
	}

	public static String getDateStringForClubEventStartTime(String strDate) {
		String text = "";

		if (strDate == null)
			return text;

		try {
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = format.parse(strDate);

			// Only the four-digit years of now and of the parsed date are compared; when they
			// match the year is dropped from the label, otherwise it is written in front.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy");
			String curYearStr = formatter.format(new Date());
			String vsYearStr = formatter.format(date);

			if (curYearStr.equalsIgnoreCase(vsYearStr)) {
				DateFormat format1 = new SimpleDateFormat("M月d日 HH:mm");
				text = format1.format(date);
			} else {
				DateFormat format1 = new SimpleDateFormat("yyyy年M月d日 HH:mm");
				text = format1.format(date);
			}
		} catch (ParseException e) {
			GLog.e("时间解析错误", e.toString());
		}
		return text;
	}

	public static String getDateStringForOrderAddTime(String strDate) {
		String text = "";

		if (strDate == null)
			return text;

		try {
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = format.parse(strDate);

			// Same year rule as getDateStringForClubEventStartTime, but with dash-separated,
			// unpadded month and day.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy");
			String curYearStr = formatter.format(new Date());
			String vsYearStr = formatter.format(date);

			if (curYearStr.equalsIgnoreCase(vsYearStr)) {
				DateFormat format1 = new SimpleDateFormat("M-d HH:mm");
				text = format1.format(date);
			} else {
				DateFormat format1 = new SimpleDateFormat("yyyy-M-d HH:mm");
				text = format1.format(date);
			}
		} catch (ParseException e) {
			GLog.e("时间解析错误", e.toString());
		}
		return text;
	}

	public static String getWelfareReserveDateStr(String strDate) {
		String text = "";

		if (strDate == null)
			return text;

		try {
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = format.parse(strDate);

			DateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			text = format1.format(date);
		} catch (ParseException e) {
			GLog.e("时间解析错误", e.toString());
		}
		return text;
	}

	public static String getWelfareCellDateStr(String strDate) {
		String text = "";

		if (strDate == null)
			return text;

		try {
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = format.parse(strDate);

			DateFormat format1 = new SimpleDateFormat("MM.dd HH:mm");
			text = format1.format(date);
		} catch (ParseException e) {
			GLog.e("时间解析错误", e.toString());
		}
		return text;
	}

	public static String getSalesDateStr(String strDate) {
		String text = "";

		if (strDate == null)
			return text;

		try {
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = format.parse(strDate);

			DateFormat format1 = new SimpleDateFormat("yyyy.MM.dd");
			text = format1.format(date);
		} catch (ParseException e) {
			GLog.e("时间解析错误", e.toString());
		}
		return text;
	}

	public static String getStringDate1() {
		Date currentTime = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		String dateString = formatter.format(currentTime);
		return dateString;
	}

	/**
	 * Keeps only minutes and seconds: "01:02:03" parses and is reformatted to "02:03", so the hour
	 * is dropped; any exception, including a null input, leaves the "00:00" default.
	 */
	public static String getTimeFromString(String pubTimeStr) {
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
		String dateString = "00:00";
		try {
			Date timeInStr = formatter.parse(pubTimeStr);
			// Reuses the same formatter by swapping its pattern after parsing, so the parse must
			// happen before this call.
			formatter.applyPattern("mm:ss");
			dateString = formatter.format(timeInStr);
		} catch (Exception e) {
			GLog.e(e.toString());
		}
		return dateString;
	}

	/**
	 * 反生意日期字符串变成日期对象
	 */
	public static Date NSStringToNSDate(String strDate) {
		// Compact eight-digit layout with no separators; strToDateLong takes its non-HH branch, so
		// a parse failure returns null.
		String format = "yyyyMMdd";
		return strToDateLong(strDate, format);
	}

	/**
	 * 反生意日期对象转化为日期字符串
	 */
	public static String NSDateToNSString(Date date) {
		String format = "yyyyMMdd";
		SimpleDateFormat formatter = new SimpleDateFormat(format);
		return formatter.format(date);
	}

	/**
	 * Index 0 is a fixed label for the current day; indexes 1 to 6 step forward 24 hours each from
	 * now and map each day to a weekday label through getWeekOfDate.
	 */
	public static String[] weatherGenerateWeeksTitle() {
		String[] weeks = new String[7];
		weeks[0] = "今天";
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		Date curDate = new Date();
		for (int i = 1; i < 7; i++) {
			// i is an int, but multiplying by the long constant makes the product a long before it
			// is added.
			Date dateTmp = new Date(curDate.getTime() + i * MS_IN_ONE_DAY);
			String dateTmpStr = format.format(dateTmp);
			weeks[i] = getWeekOfDate(dateTmpStr);
		}
		return weeks;
	}

	/**
	 * Same seven-day walk as weatherGenerateWeeksTitle, but every slot, including index 0, holds
	 * the MM.dd text of its day.
	 */
	public static String[] weatherGenerateDaysTitle() {
		String[] days = new String[7];
		SimpleDateFormat format = new SimpleDateFormat("MM.dd");
		Date curDate = new Date();
		days[0] = format.format(curDate);
		for (int i = 1; i < 7; i++) {
			Date dateTmp = new Date(curDate.getTime() + i * MS_IN_ONE_DAY);
			String dateTmpStr = format.format(dateTmp);
			days[i] = dateTmpStr;
		}
		return days;
	}

	/**
	 * Parses the compact yyyyMMdd string, adds 24 hours and formats back to the same layout.
	 */
	public static String nextDateStringFromDateString(String strCurDate) {
		Date date = NSStringToNSDate(strCurDate);
		Date tommorrow = new Date(date.getTime() + MS_IN_ONE_DAY);
		String strTmrw = NSDateToNSString(tommorrow);
		return strTmrw;
	}

	public static String nextDateStringFromDate(Date curDate) {
		Date tommorrow = new Date(curDate.getTime() + MS_IN_ONE_DAY);
		String strTmrw = NSDateToNSString(tommorrow);
		return strTmrw;
	}

	/**
	 * Mirror of nextDateStringFromDateString, stepping 24 hours back.
	 */
	public static String preDateStringFromDateString(String strCurDate) {
		Date date = NSStringToNSDate(strCurDate);
		Date yestoday = new Date(date.getTime() - MS_IN_ONE_DAY);
		String strYstd = NSDateToNSString(yestoday);
		return strYstd;
	}

	public static String preDateStringFromDate(Date curDate) {
		Date yestoday = new Date(curDate.getTime() - MS_IN_ONE_DAY);
		String strYstd = NSDateToNSString(yestoday);
		return strYstd;
	}

	public static Date strToDateLong(String strDate) {
		String format = "yyyy-MM-dd HH:mm:ss";
		return strToDateLong(strDate, format);
	}

	/**
	 * Both branches give null instead of throwing when the text cannot be parsed: the
	 * ParsePosition overload returns null on failure, and the other branch catches ParseException
	 * and leaves strtodate null.
	 */
	public static Date strToDateLong(String strDate, String format) {
		SimpleDateFormat formatter = new SimpleDateFormat(format);

		Date strtodate = null;
		if (format.contains("HH")) {
			ParsePosition pos = new ParsePosition(0);
			strtodate = formatter.parse(strDate, pos);
		} else {
			try {
				strtodate = formatter.parse(strDate);
			} catch (ParseException e) {
				GLog.e("时间解析错误", e.toString());
			}
		}
		return strtodate;
	}

	/**
	 * Falls back to the current time when parsing fails, so a bad string is treated as "now" by
	 * callers such as isLiveEntryOpen.
	 */
	public static long strToTimeLong(String strDate) {
		long time = System.currentTimeMillis();

		try {
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = format.parse(strDate);
			time = date.getTime();
		} catch (ParseException e) {
			GLog.e("时间解析错误", e.toString());
		}

		return time;
	}

	/**
	 * Parses strDate with strDateFormatter and re-renders the result with sformatter, so any pair
	 * of patterns can be chained.
	 */
	public static String getSplitString(String strDate, String strDateFormatter, String sformatter) {
		Date strtodate = strToDateLong(strDate, strDateFormatter);

		SimpleDateFormat formatter = new SimpleDateFormat(sformatter);
		String dateString = formatter.format(strtodate);
		return dateString;
	}

	public static String getWeekOfDate(String key) {
		DateFormat formate = new SimpleDateFormat("yyyyMMdd");

		Date date = null;
		try {
			date = formate.parse(key);
		} catch (ParseException e) {
		}

		String[] weekDays = { "周日", "周一", "周二", "周三", "周四", "周五", "周六" };
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one
		// indexes weekDays directly: Sunday maps to 0, Wednesday to 3.
		int weekIndex = cal.get(Calendar.DAY_OF_WEEK) - 1;
		if (weekIndex < 0) {
			weekIndex = 0;
		}

		return weekDays[weekIndex];
	}

	public static String getDateStringForCarpoolStartTime(String strDate) {
		String text = "";

		if (strDate == null)
			return text;

		Date date = strToDateLong(strDate);
		Calendar pCalendar = Calendar.getInstance();
		pCalendar.setTime(date);
		int pMonth = pCalendar.get(Calendar.MONTH) + 1;
		int pDay = pCalendar.get(Calendar.DAY_OF_MONTH);
		int pHour = pCalendar.get(Calendar.HOUR_OF_DAY);
		int pMinute = pCalendar.get(Calendar.MINUTE);

		// Only month and day are written, followed by a trailing space; the hour and minute read
		// above do not appear in the text.
		text = pMonth + "月" + pDay + "日 ";
		return text;
	}

	public static String getAddTimeDateStringForDealCell(String strDate) {
		String text = "";

		if (strDate == null)
			return text;

		Date date = strToDateLong(strDate);
		Calendar pCalendar = Calendar.getInstance();
		pCalendar.setTime(date);
		int pMonth = pCalendar.get(Calendar.MONTH) + 1;
		int pDay = pCalendar.get(Calendar.DAY_OF_MONTH);
		int pHour = pCalendar.get(Calendar.HOUR_OF_DAY);
		int pMinute = pCalendar.get(Calendar.MINUTE);

		// Hours and minutes are zero-padded by hand: hour 9 and minute 5 become "09:05".
		text = pMonth + "月" + pDay + "日 " + (pHour < 10 ? "0" : "") + pHour + ":"
				+ (pMinute < 10 ? "0" : "") + pMinute;
		return text;
	}

	public static String getAddTimeDateStringForArticleCell(String strDate) {
		String text = "";

		if (strDate == null)
			return text;

		Date date = strToDateLong(strDate);
		SimpleDateFormat sd = new SimpleDateFormat("yyyy年M月d日");
		text = sd.format(date);
		return text;
	}

	public static String getTimeDateStringWithFormater_yMdHm(String strDate) {
		String text = "";

		if (strDate == null)
			return text;

		Date date = strToDateLong(strDate);
		SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		text = sd.format(date);
		return text;
	}

	public static String getTimeDateStringWithFormater_yMd(String strDate) {
		String text = "";

		if (strDate == null)
			return text;

		Date date = strToDateLong(strDate);
		SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
		text = sd.format(date);
		return text;
	}

	public static String getDateStr(Date date) {
		String text = "";

		if (date == null)
			return text;

		Calendar pCalendar = Calendar.getInstance();
		pCalendar.setTime(date);
		int pMonth = pCalendar.get(Calendar.MONTH) + 1;
		int pDay = pCalendar.get(Calendar.DAY_OF_MONTH);
		int pHour = pCalendar.get(Calendar.HOUR_OF_DAY);
		int pMinute = pCalendar.get(Calendar.MINUTE);

		// Same month, day and padded time text as getAddTimeDateStringForDealCell, then prefixed
		// with a fixed update-time label.
		String result = pMonth + "月" + pDay + "日 " + (pHour < 10 ? "0" : "") + pHour + ":"
				+ (pMinute < 10 ? "0" : "") + pMinute;
		text = "更新时间: " + result;
		return text;
	}

	public static String getMonthDayHourMin(String iDateStr) {
		String result = "";
		SimpleDateFormat tDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		if (iDateStr == null) {
			return result;
		}

		// An empty string skips parsing and returns ""; a string that fails to parse is returned
		// unchanged from the catch block.
		int length = iDateStr.length();
		try {
			if (length > 0) {
				Date tDate = tDateFormat.parse(iDateStr);
				Calendar pCalendar = Calendar.getInstance();
				pCalendar.setTime(tDate);
				int pMonth = pCalendar.get(Calendar.MONTH) + 1;
				int pDay = pCalendar.get(Calendar.DAY_OF_MONTH);
				int pHour = pCalendar.get(Calendar.HOUR_OF_DAY);
				int pMinute = pCalendar.get(Calendar.MINUTE);

				result = result + pMonth + "月" + pDay + "日 " + (pHour < 10 ? "0" : "") + pHour + ":"
						+ (pMinute < 10 ? "0" : "") + pMinute;
			}
		} catch (ParseException e) {
			result = iDateStr;
		}

		return result;
	}

	@SuppressLint("DefaultLocale")
	public static String getStringFromPubTime(String pubStrTime, String formatter) {
		// The input string is returned as is when the published time lies in the future, since
		// every branch below needs a non-negative difference.
		String result = pubStrTime;
		Date pubDate = strToDateLong(pubStrTime, formatter);

		Calendar pCalendar = Calendar.getInstance();

		pCalendar.setTime(pubDate);
		int pYear = pCalendar.get(Calendar.YEAR);
		int pMonth = pCalendar.get(Calendar.MONTH) + 1;
		int pDay = pCalendar.get(Calendar.DAY_OF_MONTH);
		int pHour = pCalendar.get(Calendar.HOUR_OF_DAY);
		int pMinute = pCalendar.get(Calendar.MINUTE);
		long pTimeMs = pCalendar.getTimeInMillis();

		Calendar cCalendar = Calendar.getInstance();
		long cTimeMs = System.currentTimeMillis();
		cCalendar.setTimeInMillis(cTimeMs);
		int cYear = cCalendar.get(Calendar.YEAR);
		int cMonth = cCalendar.get(Calendar.MONTH) + 1;
		int cDay = cCalendar.get(Calendar.DAY_OF_MONTH);
		int cHour = cCalendar.get(Calendar.HOUR_OF_DAY);
		int cMinute = cCalendar.get(Calendar.MINUTE);

		// The branches bucket this difference: under one minute gives the just-now label; 150000
		// ms gives 150000 / 60000 = 2 minutes ago; 5400000 ms on the same day gives 5400000 /
		// 3600000 = 1 hour ago.
		long timeDiffInMs = cTimeMs - pTimeMs;

		if (timeDiffInMs >= 0) {
			if (timeDiffInMs < MS_IN_ONE_MINUTE) {
				result = "刚刚";
			} else if (timeDiffInMs >= MS_IN_ONE_MINUTE && timeDiffInMs < MS_IN_ONE_HOUR) {
				result = timeDiffInMs / MS_IN_ONE_MINUTE + "分钟前";
			} else if (timeDiffInMs >= MS_IN_ONE_HOUR && timeDiffInMs < MS_IN_ONE_DAY) {
				// A gap under 24 hours can still cross midnight; when the day-of-month differs,
				// the label switches to yesterday with the padded publish time.
				if (cDay == pDay) {
					result = timeDiffInMs / MS_IN_ONE_HOUR + "小时前";
				} else {
					result = String.format("昨天%02d:%02d", pHour, pMinute);
				}

			} else if (timeDiffInMs >= MS_IN_ONE_DAY && timeDiffInMs < MS_IN_ONE_DAY * 2) {
				// Between 24 and 48 hours, the label comes from the day-of-month difference: 1
				// gives yesterday, 2 gives the day before yesterday, and anything else falls back
				// to the full year-month-day text.
				if (cDay - pDay == 1) {
					result = String.format("昨天%02d:%02d", pHour, pMinute);
				} else if (cDay - pDay == 2) {
					result = String.format("前天%02d:%02d", pHour, pMinute);
				} else {
					result = pYear + "年" + pMonth + "月" + pDay + "日";
				}
			} else if (timeDiffInMs >= MS_IN_ONE_DAY * 2 && timeDiffInMs < MS_IN_ONE_DAY * 3) {
				if (cDay - pDay == 2) {
					result = String.format("前天%02d:%02d", pHour, pMinute);
				} else if (cDay - pDay > 2) {
					if (pYear != cYear) {
						result = pYear + "年" + pMonth + "月" + pDay + "日";
					} else {
						result = String.format("%d月%d日%02d:%02d", pMonth, pDay, pHour, pMinute);
					}
				} else {
					result = pYear + "年" + pMonth + "月" + pDay + "日";
				}
			} else if (timeDiffInMs >= MS_IN_ONE_DAY * 3) {
				if (pYear != cYear) {
					result = pYear + "年" + pMonth + "月" + pDay + "日";
				} else {
					result = String.format("%d月%d日%02d:%02d", pMonth, pDay, pHour, pMinute);
				}
			}
		}
		return result;
	}

	@SuppressLint("DefaultLocale")
	public static String imgTxtGeneralTimeStr(String pubStrTime, String formatter) {
		String result = "";

		// The just-now label is both the default for a future publish time and the label for gaps
		// under one minute.
		result = "刚刚";

		Date pubDate = strToDateLong(pubStrTime, formatter);

		Calendar pCalendar = Calendar.getInstance();

		pCalendar.setTime(pubDate);
		int pHour = pCalendar.get(Calendar.HOUR_OF_DAY);
		int pMinute = pCalendar.get(Calendar.MINUTE);
		long pTimeMs = pCalendar.getTimeInMillis();

		long cTimeMs = System.currentTimeMillis();

		long timeDiffInMs = cTimeMs - pTimeMs;

		if (timeDiffInMs >= 0) {
			if (timeDiffInMs < MS_IN_ONE_MINUTE) {
				result = "刚刚";
			} else if (timeDiffInMs >= MS_IN_ONE_MINUTE && timeDiffInMs < MS_IN_ONE_HOUR) {
				result = timeDiffInMs / MS_IN_ONE_MINUTE + "分钟前";
			} else {
				result = String.format("%02d:%02d", pHour, pMinute);
			}
		}

		return result;
	}

	public static boolean isLiveEntryOpen(String matchStartTime) {
		boolean result = false;
		long startTimeStamp = strToTimeLong(matchStartTime);

		long currentTimeStamp = System.currentTimeMillis();
		// True when the start is less than five minutes away or already past, since the difference
		// is then below 300000 or negative; a start 4 minutes ahead gives 240000 and opens, one 6
		// minutes ahead gives 360000 and does not.
		if (startTimeStamp - currentTimeStamp < PERIOD_PREMATCH_LIVE_OPEN) {
			result = true;
		}
		return result;
	}
}
