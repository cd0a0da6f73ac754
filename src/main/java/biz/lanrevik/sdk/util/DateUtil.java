/*
 * Converts between Date and text in the default time zone, with two fixed patterns for date-only
 * and date-time values. Parsing is strict and returns null instead of throwing. addTime keeps the
 * calendar day of one value and takes the time of day from another.
 */
package biz.lanrevik.sdk.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date formatting and parsing with the patterns that the configuration files use.
 */
public final class DateUtil {

	private static final String PATTERN_DATE = "yyyy-MM-dd";
	private static final String PATTERN_DATE_TIME = "yyyy-MM-dd HH:mm:ss";

	private DateUtil(){}

	public static String formatDateTime(Date date, String pattern) {
		if (date == null) {
			return null;
		}
		// A new SimpleDateFormat is built on each call because its instances hold mutable state
		// and are not thread-safe.
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * Parses strictly. Null when the text is empty or does not match the pattern.
	 */
	public static Date stringToDate(String value, String pattern) {
		if (StringUtil.isEmpty(value)) {
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		// Non-lenient parsing rejects fields that are out of range, so 2024-02-30 gives null
		// instead of rolling over to March 1.
		format.setLenient(false);
		try {
			return format.parse(value);
		} catch (ParseException e) {
			return null;
		}
	}

	public static Date stringToDate(String value) {
		return stringToDate(value, false);
	}

	public static Date stringToDate(String value, boolean withTime) {
		return stringToDate(value, withTime ? PATTERN_DATE_TIME : PATTERN_DATE);
	}

	/**
	 * The day of date at the time of day of the instant time.
	 */
	public static Date addTime(Date date, long time) {
		if (date == null) {
			return null;
		}
		Calendar day = Calendar.getInstance();
		day.setTime(date);
		Calendar clock = Calendar.getInstance();
		clock.setTimeInMillis(time);
		// Only the four time-of-day fields are copied. 2024-01-31 00:00 with a time at 08:09:10
		// gives 2024-01-31 08:09:10.
		day.set(Calendar.HOUR_OF_DAY, clock.get(Calendar.HOUR_OF_DAY));
		day.set(Calendar.MINUTE, clock.get(Calendar.MINUTE));
		day.set(Calendar.SECOND, clock.get(Calendar.SECOND));
		day.set(Calendar.MILLISECOND, clock.get(Calendar.MILLISECOND));
		return day.getTime();
	}
}
