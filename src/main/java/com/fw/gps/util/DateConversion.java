/*
 * Reparses fixed-format date strings and reformats them with the best pattern the device locale
 * has for a skeleton.
 */
package com.fw.gps.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Turns the app's slash-separated dates into the user's locale, such as "March 5, 2024".
 */
public class DateConversion {

	/**
	 * A "yyyy/MM/dd" date as year, month and day. An unparsable input is returned as it is.
	 */
	public static String DateConversionUtil(String date) {
		return convert(date, "yyyy/MM/dd", "yyyyMMMMd");
	}

	/**
	 * A "yyyy/M" month as year and month, such as "March 2024".
	 */
	public static String DateConversionSUtil(String date) {
		return convert(date, "yyyy/M", "yyyyMMMM");
	}

	private static String convert(String date, String from, String skeleton) {
		Locale locale = Locale.getDefault();
		try {
			// The input is parsed with Locale.US because its format is fixed. "yyyy/M" accepts
			// both "2024/3" and "2024/03".
			return new SimpleDateFormat(android.text.format.DateFormat.getBestDateTimePattern(locale, skeleton), locale)
					.format(new SimpleDateFormat(from, Locale.US).parse(date));
		} catch (ParseException e) {
			return date;
		}
	}
}
