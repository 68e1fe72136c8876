/*
 * Turns a feed's date text into a Date by trying each pattern in order and keeping the first that
 * parses.
 */
package com.galdevio.radio;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Reads the dates of podcast feeds: RFC 822 (RSS), ISO 8601 (Atom) or a plain day. */
public class DateParser {
	private static final String[] PATTERNS = {"EEE, d MMM yyyy HH:mm:ss z", "d MMM yyyy HH:mm:ss z", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd"};

	/** The date, or null when the text is none of the forms. */
	public static Date parse(String text) {
		if (text == null)
			return null;
		for (String pattern : PATTERNS) {
			try {
				// A fresh SimpleDateFormat per try, as the class is not thread-safe, and Locale.US
				// reads English day and month names on any device; parse needs only a prefix to
				// match, so the ISO form must come before the plain day, which would drop the
				// time.
				return new SimpleDateFormat(pattern, Locale.US).parse(text.trim());
			} catch (ParseException e) {
				// Try the next form.
			}
		}
		return null;
	}
}
