/*
 * Converts server time strings and epoch milliseconds into display text with SimpleDateFormat in
 * the default time zone. Each string method parses with one pattern, then calls applyPattern on
 * the same formatter to print the parsed Date, returning null when parsing fails; several return
 * "暂无" for null or empty input instead. timeFormat(long) gives elapsed time in the largest whole
 * unit, and chatTimeFormat picks a shorter or longer label by comparing the timestamp's date
 * fields with today's.
 */
package com.elritec.app.doctor.util;

import android.text.TextUtils;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {
	public static String timeFormatMinute(String time) {
		String t = null;
		SimpleDateFormat sdf;
		try {
			sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			// parse reads only a leading match and ignores trailing text, so
			// "2020-05-01T08:30:00.123" still yields "05-01 08:30".
			Date d = sdf.parse(time);
			sdf.applyPattern("MM-dd HH:mm");
			t = sdf.format(d);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return t;
	}
	
	public static String timeFormatMonth(String time) {
		String t = null;
		SimpleDateFormat sdf;
		try {
			sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			Date d = sdf.parse(time);
			sdf.applyPattern("MM.dd");
			t = sdf.format(d);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return t;
	}
	public static String timeFormatToMinute(long time) {
		SimpleDateFormat sdf = new SimpleDateFormat();
		// 设置时间显示模式
		sdf.applyPattern("MM-dd HH:mm");
		// DateFormat.format accepts the long as epoch milliseconds.
		return sdf.format(time);
	}

	public static String timeFormatDay(String time) {
		String t = null;
		SimpleDateFormat sdf;
		try {
			// Output is month and day with unit characters, e.g. "05月01日".
			sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			Date d = sdf.parse(time);
			sdf.applyPattern("MM月dd日");
			t = sdf.format(d);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return t;
	}
	public static String timeFormatYear(String time) {
		String t = null;
		SimpleDateFormat sdf;
		try {
			// Empty or null input gives "暂无"; text that fails to parse leaves null.
			if (!TextUtils.isEmpty(time)) {
				sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				Date d = sdf.parse(time);
				sdf.applyPattern("yyyy-MM-dd");
				t = sdf.format(d);
			} else {
				t ="暂无";
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return t;
	}
	
	public static String timeFormatYear2(String time) {
		String t = null;
		SimpleDateFormat sdf;
		try {
			if (!TextUtils.isEmpty(time)) {
				// Unlike the other parsers, expects a space between date and time.
				sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date d = sdf.parse(time);
				sdf.applyPattern("yyyy-MM-dd");
				t = sdf.format(d);
			} else {
				t ="暂无";
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return t;
	}
	
	/**
	 * Returns only the four-digit year.
	 */
	public static String timeFormatYear3(String time) {
		String t = null;
		SimpleDateFormat sdf;
		try {
			if (!TextUtils.isEmpty(time)) {
				sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				Date d = sdf.parse(time);
				sdf.applyPattern("yyyy");
				t = sdf.format(d);
			} else {
				t ="暂无";
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return t;
	}
	public static String timeFormatYear(long time) {
		// The constructor pattern is replaced at once; only yyyy-MM-dd is used for output.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		// 设置时间显示模式
		sdf.applyPattern("yyyy-MM-dd");
		// 得到年月日
		return sdf.format(time);
	}
	
	public static String timeFormat(String time) {
		String t = null;
		SimpleDateFormat sdf;
		try {
			if (!TextUtils.isEmpty(time)) {
				sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				Date d = sdf.parse(time);
				sdf.applyPattern("yyyy-MM-dd HH:mm:ss");
				t = sdf.format(d);
			} else {
				t ="暂无";
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return t;
	}
	public static String timeFormatToSecond(long time) {
		SimpleDateFormat sdf = new SimpleDateFormat();
		// 设置时间显示模式
		sdf.applyPattern("yyyy-MM-dd HH:mm:ss");
		// 得到年月日
		return sdf.format(time);
	}
	
	/**
	 * Returns 0 when parsing fails. Fraction digits past the third (microseconds) are dropped, so
	 * SSS reads the fraction as milliseconds.
	 */
	public static long string2Long(String time) {
		long millis = 0;
		SimpleDateFormat sdf;
		try {
			sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			// A null time throws NullPointerException here, which the ParseException handler does
			// not catch.
			Date d = sdf.parse(time.replaceFirst("(\\.\\d{3})\\d+$", "$1"));
			millis=d.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return millis;
	}

	public static String timeFormat(long timestamp) {
		// Seconds elapsed; a future timestamp gives a negative count that fails every test below,
		// so it returns "刚刚".
		long time = (System.currentTimeMillis() - timestamp) / 1000;

		long daySecond = 24 * 60 * 60;
		long hourSecond = 60 * 60;
		long minuteSecond = 60;

		// Largest unit first with truncating division: 90000 s gives "1天前", 3700 s gives "1小时前",
		// and 59 s falls through every test.
		if (time / daySecond > 0) {
			return time / daySecond + "天前";
		}

		if (time / hourSecond > 0) {
			return time / hourSecond + "小时前";
		}

		if (time / minuteSecond > 0) {
			return time / minuteSecond + "分钟前";
		}

		return "刚刚";
	}
	
	public static String chatTimeFormat(long timestamp) {
		SimpleDateFormat sdfTemp = new SimpleDateFormat("yyyy:MM:dd:HH:mm", Locale.getDefault());
		// Fields of the timestamp in local time: year, month, day, hour, minute.
		String[] timeArray = sdfTemp.format(new Timestamp(timestamp)).split(":");

		String time;
		SimpleDateFormat sdf;
		Calendar cal = Calendar.getInstance();
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int month = cal.get(Calendar.MONTH) + 1;
		int year = cal.get(Calendar.YEAR);

		// An earlier month this year gets the month-day form; otherwise a day number below today's
		// also does, and anything else gets only the time with a period prefix.
		if (year == Integer.parseInt(timeArray[0])) {
			if (month > Integer.parseInt(timeArray[1])) {
				sdf = new SimpleDateFormat("MM月dd日 HH:mm", Locale.getDefault());
				time = sdf.format(new Timestamp(timestamp));
			} else {
				if (day > Integer.parseInt(timeArray[2])) {
					sdf = new SimpleDateFormat("MM月dd日 HH:mm", Locale.getDefault());
					time = sdf.format(new Timestamp(timestamp));
				} else {
					sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
					// Hour bands are 0–5, 6–11, 13–17 and 18–23; hour 12 reaches the final branch,
					// so 12:30 prints with the "中午" prefix.
					if (Integer.parseInt(timeArray[3]) >= 0 && Integer.parseInt(timeArray[3]) < 6) {
						time = "凌晨" + sdf.format(new Timestamp(timestamp));
					} else if (Integer.parseInt(timeArray[3]) >= 6 && Integer.parseInt(timeArray[3]) < 12) {
						time = "上午" + sdf.format(new Timestamp(timestamp));
					} else if (Integer.parseInt(timeArray[3]) >= 13 && Integer.parseInt(timeArray[3]) < 18) {
						time = "下午" + sdf.format(new Timestamp(timestamp));
					} else if (Integer.parseInt(timeArray[3]) >= 18 && Integer.parseInt(timeArray[3]) < 24) {
						time = "晚上" + sdf.format(new Timestamp(timestamp));
					} else {
						time = "中午" + sdf.format(new Timestamp(timestamp));
					}
				}
			}
		} else {
			// Any other year, earlier or later, gets the full year-month-day form.
			if (year > Integer.parseInt(timeArray[0])) {
				sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm", Locale.getDefault());
				time = sdf.format(new Timestamp(timestamp));
			} else {
				sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm", Locale.getDefault());
				time = sdf.format(new Timestamp(timestamp));
			}
		}

		return time;
	}
}
