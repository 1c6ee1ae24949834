/*
 * Static helpers that turn server text into values: validity dates into Date objects and display
 * text, and prices into numbers.
 */
package com.zaltatro.ringtone.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Dates and prices as the ringtone server writes them. */
public class DateUtil {

	/**
	 * Tried in this order, longest first, so that a value with a time is not cut down to its date.
	 */
	private static final String[] PATTERNS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyyMMdd" };
	private static final Pattern NUMBER = Pattern.compile("\\d+(\\.\\d+)?");

	/** The date of a validity such as "2027-12-31"; a missing or unreadable one never ends. */
	public static Date parse(String text) {
		if (text != null) {
			for (String pattern : PATTERNS) {
				SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.CHINA);
				// Strict parsing rejects impossible dates such as "2027-02-30" instead of rolling
				// them into March.
				format.setLenient(false);
				try {
					return format.parse(text.trim());
				} catch (ParseException e) {
					// try the next pattern
				}
			}
		}
		// Long.MAX_VALUE works as "never expires": it compares after every real date, and
		// formatDate checks for it.
		return new Date(Long.MAX_VALUE);
	}

	/** A validity as shown to the user, e.g. "2027年12月31日"; text that is no date stays as it is. */
	public static CharSequence formatDate(String text) {
		Date date = parse(text);
		if (date.getTime() == Long.MAX_VALUE) {
			// Text that is not a date is shown unchanged, and null becomes an empty string.
			return text == null ? "" : text;
		}
		return new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA).format(date);
	}

	/** The amount in yuan of a price such as "2", "2.00" or "2元"; 0 when it holds no number. */
	public static Float parsePrice(String text) {
		if (text != null) {
			Matcher m = NUMBER.matcher(text);
			// Takes the first number in the text: "2.50元" gives 2.5, and "3首2元" gives 3.
			if (m.find()) {
				return Float.valueOf(m.group());
			}
		}
		return 0f;
	}
}
