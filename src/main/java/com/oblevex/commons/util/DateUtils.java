/*
 * Formats expiration dates in the default time zone using fixed patterns and Locale.UK, so day
 * names are English. Each call builds its own SimpleDateFormat, since that class is not
 * thread-safe to share.
 */
package com.oblevex.commons.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
	
	private static final String DATE_LONG_FORMAT_EXPIRATION_DATE = "EEEE yyyy MM dd 'at' HH:mm:ss";
	private static final String DATE_SHORT_FORMAT_EXPIRATION_DATE = "yyyy MM dd";
	
	public static String formatLongDateforExpiration(Date date){
		SimpleDateFormat formatter = new SimpleDateFormat(DATE_LONG_FORMAT_EXPIRATION_DATE, Locale.UK);
		return formatter.format(date);
	}
	
	public static String formatShortDateforExpiration(Date date){
		SimpleDateFormat formatter = new SimpleDateFormat(DATE_SHORT_FORMAT_EXPIRATION_DATE, Locale.UK);
		return formatter.format(date);
	}
	
}
