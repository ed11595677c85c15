package com.lanraria.fenbevio;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.joda.time.DateTime;

/**
 * Conversion methods for ISO 8601 dates.
 */
public class DateTimeConvert {

	public static final String FormatString = "yyyy-MM-dd'T'HH:mm:ssZ";
	public static final SimpleDateFormat ISO_8601_FORMAT = new SimpleDateFormat(FormatString);

	/**
	 * Parse ISO 8601 formatted string to date.
	 * @param dateString the string
	 * @return the parsed date
	 */
	public static Date fromISO8601String( String dateString  ) throws ParseException {
		// The SimpleDateFormat Z pattern needs a numeric offset such as "-0000" or "+0100", so "Z"
		// and "+01:00" are rewritten first.
		if( dateString.endsWith( "Z" ))
			dateString = dateString.substring( 0, dateString.length()-1)+ "-0000";
		else {
			// The last five characters are taken as an "hh:mm" offset, so "+01:00" becomes
			// "+0100".
			int seperatorPosition = dateString.length() - 5;
			dateString = dateString.substring( 0, seperatorPosition )+dateString.substring( seperatorPosition, dateString.length() ).replace(":", "");
		}
		int idx = dateString.indexOf('.');
		// "12:30:45.123+0100" becomes "12:30:45+0100". This runs after the offset rewrite, so a
		// sign always follows the fraction.
		if (idx != -1) {
			// Remove fraction seconds
			for (int i = idx + 1; i < dateString.length(); i++) {
				char c = dateString.charAt(i);
				if (c == '+' || c == '-') {
					dateString = dateString.substring(0, idx) + dateString.substring(i);
					break;
				}
			}
		}
		
		Date result;
		synchronized( ISO_8601_FORMAT ) {
			result = ISO_8601_FORMAT.parse( dateString );
		}
		return result;
	}
	
	/**
	 * Format the specified date to ISO 8601 string<p>
	 * @param date the date
	 * @return the formatted date
	 */
	public static String toISO8601String( Date date ) {
		DateTime dateTime = new DateTime( date );
		String resultWithColon = dateTime. toString(FormatString);
		// The Joda Z pattern yields "+0100". A colon is inserted to give "+01:00", and a zero
		// offset becomes "Z".
		String result = ( resultWithColon.substring( 0, resultWithColon.length()-2 ) + ":" + resultWithColon.substring( resultWithColon.length()-2 )).replaceAll("[+-]00:00", "Z");
		return result;
	}
}
