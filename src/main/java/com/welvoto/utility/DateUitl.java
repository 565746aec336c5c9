/*
 * Static date helpers over SimpleDateFormat and Calendar, working in the device's default time
 * zone; UTC shifting is plain millisecond arithmetic with an hour offset such as the one
 * GetTimeZone returns.
 */
package com.welvoto.utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * 日期时间公共方法：格式化、解析与时区换算
 **/
public class DateUitl {

	/** 设备当前时区与UTC相差的小时数，例如北京时间为8.0 */
	public static Double GetTimeZone() {
		// getOffset at the current instant includes daylight saving, so the result can change over
		// the year; half-hour zones give fractions such as 5.5.
		return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000.0;
	}

	/** 格式化为 yyyy-MM-dd HH:mm:ss */
	public static String ConvertToString(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}

	/** 格式化为 yyyy-MM-dd */
	public static String ConvertToShortString(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	/** 按格式解析时间，不符合格式时返回null */
	public static Date GetDateTime(String text, String pattern) {
		try {
			// A new formatter on each call, since SimpleDateFormat is not thread-safe; strict mode
			// rejects a value such as 2013-02-30 instead of rolling it over.
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			format.setLenient(false);
			return format.parse(text);
		} catch (ParseException e) {
			return null;
		}
	}

	/** UTC时间转为本地时间：加上时区的小时数 */
	public static Date UTCConvertDate(Date date, Double timeZone) {
		// The hours become milliseconds and the cast truncates: for 8.0 the shift is 28,800,000
		// ms, so 00:00 UTC becomes 08:00.
		return new Date(date.getTime() + (long) (timeZone * 3600000));
	}

	/** 本地时间转为UTC时间：减去时区的小时数 */
	public static Date DateConvertUTC(Date date, Double timeZone) {
		return new Date(date.getTime() - (long) (timeZone * 3600000));
	}

	/** 现在 */
	public static Date GetToday() {
		return new Date();
	}

	/** 一天前 */
	public static Date GetYesterday() {
		return GetBefore(Calendar.DAY_OF_MONTH, 1);
	}

	/** 两天前 */
	public static Date GetBeforeYesterday() {
		return GetBefore(Calendar.DAY_OF_MONTH, 2);
	}

	/** 一小时前 */
	public static Date GetBeforeAHour() {
		return GetBefore(Calendar.HOUR_OF_DAY, 1);
	}

	private static Date GetBefore(int field, int amount) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(field, -amount);
		return calendar.getTime();
	}
}
