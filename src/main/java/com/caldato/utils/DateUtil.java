/*
 * Converts between epoch-millisecond times, Date objects and date strings, and turns second counts
 * into Chinese day, hour, minute and second text. Each formatting or parsing method builds its own
 * SimpleDateFormat in the default locale and time zone, so no formatter is shared between calls.
 * Parse failures are printed rather than thrown: parseDateTime returns -1, while parseDate and
 * parseDay return null.
 */
package com.caldato.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具类
 */
public class DateUtil {
	/**
	 * 格式化的时长
	 */
	public static String formatDuration(long lastTime) {
		int hoursOfDaysLeft;
		int hoursLeft;
		int minsLeft;
		int secondsLeft;
		String result;
		// lastTime is in seconds. For example, 90061 gives 1 day, hoursOfDaysLeft 24, hoursLeft 25
		// - 24 = 1, minutes 1501 - 60 - 1440 = 1, and seconds 1, which produces "01天01时01分01秒".
		int daysLeft = (int) (lastTime / (60 * 60) / 24);
		hoursOfDaysLeft = daysLeft * 24;
		hoursLeft = (int) (lastTime / (60 * 60) - hoursOfDaysLeft);
		minsLeft = (int) (lastTime / 60 - hoursLeft * 60 - hoursOfDaysLeft * 60);
		secondsLeft = (int) (lastTime % 60);
		if (daysLeft > 0) {
			result = String.format("%02d", daysLeft) + "天" + String.format("%02d", hoursLeft) + "时"
					+ String.format("%02d", minsLeft) + "分" + String.format("%02d", secondsLeft) + "秒";
		} else {
			result = String.format("%02d", hoursLeft) + "时" + String.format("%02d", minsLeft) + "分"
					+ String.format("%02d", secondsLeft) + "秒";
		}
		return result;
	}

	/**
	 * 格式化的时分秒
	 */
	public static String formatHms(long lastTime) {
		int hoursLeft;
		int minsLeft;
		int secondsLeft;
		String result;
		// Hours are not wrapped at 24. For example, 90061 seconds gives 25 hours, 1501 - 1500 = 1
		// minute and 1 second, which produces "25时01分01秒".
		hoursLeft = (int) (lastTime / (60 * 60));
		minsLeft = (int) (lastTime / 60 - hoursLeft * 60);
		secondsLeft = (int) (lastTime % 60);
		result = String.format("%02d", hoursLeft) + "时" + String.format("%02d", minsLeft) + "分"
				+ String.format("%02d", secondsLeft) + "秒";
		return result;
	}

	/**
	 * 以"."分割日期
	 */
	public static String formatDateDot(long time) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd");
		// Format.format accepts a Number and treats it as epoch milliseconds, so the long can be
		// passed directly.
		return format.format(time);
	}
	/**
	 * 格式化为年月日时分秒
	 */
	public static String formatDateTime(long time) {
		java.text.SimpleDateFormat format = new  java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); //字符串显示格式
		return format.format(time);
	}
	/**
	 * 格式化为时分秒
	 */
	public static String formatTime(long time) {
		java.text.SimpleDateFormat format = new  java.text.SimpleDateFormat("HH:mm:ss");
		return format.format(time);
	}
	/**
	 * 以"-"分割的日期，时间
	 */
	public static String formatMonthDayTime(long time) {
		java.text.SimpleDateFormat format = new  java.text.SimpleDateFormat("MM-dd HH:mm:ss");
		return format.format(time);
	}

	public static String formatDay(long time){
		// The pattern ends with a space, so every result carries a trailing space. parseDay uses
		// the same pattern so that a result from this method parses back.
		java.text.SimpleDateFormat format = new  java.text.SimpleDateFormat("yyyy-MM-dd ");
		return format.format(time);
	}

	public static String formatHourStamp(long time){
		// Produces ten digits (year, month, day and 24-hour hour), which sort in time order as
		// plain strings.
		java.text.SimpleDateFormat format = new  java.text.SimpleDateFormat("yyyyMMddHH");
		return format.format(time);
	}

	/**
	 * 以"/"分割的日期，时间
	 */
	public static String formatSlashDateTime(long time){
		java.text.SimpleDateFormat format = new  java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		return format.format(time);
	}

	/**
	 * 将日期格式转换
	 */
	public static String normalizeDay(String formatDate){
		// If parsing fails, the -1 sentinel is formatted as if it were a real instant.
		return formatDay(parseDateTime(formatDate));
	}

	/**
	 * 将时间以long类型显示
	 */
	public static long parseDateTime(String formatDate) {
		java.text.SimpleDateFormat format = new  java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = null;
		// -1 is returned when parsing fails, which is also the instant one millisecond before the
		// epoch.
		long time = -1;
		try {
			// parse reads from the start of the string and throws ParseException when that start
			// does not match the pattern.
			date = format.parse(formatDate);
			time = date.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return time;

	}

	public static String formatDateOnly(Date date){
		java.text.SimpleDateFormat format = new  java.text.SimpleDateFormat("yyyy-MM-dd");
		return format.format(date);
	}

	public static Date parseDate(String str){
		java.text.SimpleDateFormat format = new  java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			return format.parse(str);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String formatDateTimeOf(Date date){
		java.text.SimpleDateFormat format = new  java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return format.format(date);
	}

	public static Date parseDay(String formatDate){
		java.text.SimpleDateFormat format = new  java.text.SimpleDateFormat("yyyy-MM-dd ");
		Date date = null;
		try {
			date = format.parse(formatDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}


}
