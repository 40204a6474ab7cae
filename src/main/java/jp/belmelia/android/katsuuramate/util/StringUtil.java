package jp.belmelia.android.katsuuramate.util;

import android.content.Context;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * String helpers: numbers, patterns, joining, hashing, URLs and the date labels of the message
 * lists. Server dates are "yyyy-MM-dd HH:mm:ss".
 */
public class StringUtil {

	private static final String TAG = StringUtil.class.getSimpleName();

	/** 曜日 (Calendar.SUNDAY から順に) */
	private static final String[] WEEK_NAMES = {"日", "月", "火", "水", "木", "金", "土"};

	/**
	 * Parses a decimal int; null, empty or non-numeric text gives the default.
	 */
	public static int parseInt(String value, int defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * True when the whole text is a decimal int (an optional minus sign, then digits), e.g. a
	 * numeric URI path segment.
	 */
	public static boolean isInteger(String value) {
		if (value == null || value.length() == 0) {
			return false;
		}
		try {
			Integer.parseInt(value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * True when the regular expression matches somewhere in the text. A null text or an invalid
	 * pattern gives false.
	 */
	public static boolean isPatternFind(String text, String regex) {
		if (text == null || regex == null) {
			return false;
		}
		try {
			return Pattern.compile(regex).matcher(text).find();
		} catch (PatternSyntaxException e) {
			Log.e(TAG, "invalid pattern: " + regex);
			return false;
		}
	}

	/**
	 * Joins the items with the separator: ["a","b"] and "," give "a,b"; an empty or null list
	 * gives "".
	 */
	public static String joinString(ArrayList<String> list, String separator) {
		StringBuilder builder = new StringBuilder();
		if (list == null) {
			return "";
		}
		for (int i = 0; i < list.size(); i++) {
			if (i > 0 && separator != null) {
				builder.append(separator);
			}
			builder.append(list.get(i));
		}
		return builder.toString();
	}

	/**
	 * Area label of a group: the area name followed by the ward area name, separated by a space.
	 * Null or empty parts are left out.
	 */
	public static String makeAreaName(String areaName, String wardAreaName) {
		boolean hasArea = areaName != null && areaName.length() > 0;
		boolean hasWard = wardAreaName != null && wardAreaName.length() > 0;
		if (hasArea && hasWard) {
			return areaName + " " + wardAreaName;
		} else if (hasArea) {
			return areaName;
		} else if (hasWard) {
			return wardAreaName;
		}
		return "";
	}

	/**
	 * MD5 of the UTF-8 text as 32 lowercase hex digits, used as a cache file name.
	 */
	public static String md5(String text) {
		if (text == null) {
			text = "";
		}
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] hash = digest.digest(text.getBytes(Charset.forName("UTF-8")));
			StringBuilder builder = new StringBuilder(hash.length * 2);
			for (byte b : hash) {
				builder.append(String.format("%02x", b & 0xff));
			}
			return builder.toString();
		} catch (NoSuchAlgorithmException e) {
			// MD5 is always present on Android; the hash code keeps the name usable anyway.
			Log.e(TAG, "MD5 unavailable", e);
			return Integer.toHexString(text.hashCode());
		}
	}

	/**
	 * Completes a URL before loading: null or blank gives null, "//host/path" gets "http:",
	 * a bare host such as "www.example.jp/a" gets "http://". Absolute URLs (with a scheme) and
	 * paths starting with "/" are returned trimmed and otherwise unchanged.
	 */
	public static String expandUrl(String url) {
		if (url == null) {
			return null;
		}
		url = url.trim();
		if (url.length() == 0) {
			return null;
		}
		if (url.startsWith("//")) {
			return "http:" + url;
		}
		if (url.startsWith("/")) {
			return url;
		}
		if (isPatternFind(url, "^[A-Za-z][A-Za-z0-9+.-]*:")) {
			return url;
		}
		return "http://" + url;
	}

	/**
	 * Query parameters of a URL as a map of decoded names to decoded values, e.g.
	 * "invite?groupId=12" gives {groupId=12}. A name without "=" maps to "". Never null.
	 */
	public static Map<String, String> getUrlParameter(String url) {
		Map<String, String> result = new HashMap<String, String>();
		if (url == null) {
			return result;
		}
		int start = url.indexOf('?');
		if (start < 0) {
			return result;
		}
		String query = url.substring(start + 1);
		int fragment = query.indexOf('#');
		if (fragment >= 0) {
			query = query.substring(0, fragment);
		}
		for (String pair : query.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			result.put(decode(name), decode(value));
		}
		return result;
	}

	private static String decode(String text) {
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return Uri.decode(text);
		}
	}

	/**
	 * Weekday label for a Calendar.DAY_OF_WEEK value (SUNDAY=1 .. SATURDAY=7): "日", "月" ...
	 * "土", to sit in the Japanese date labels "MM月dd日(%s)". Any other value gives "".
	 */
	public static String getWeekString(Context context, int dayOfWeek) {
		if (dayOfWeek < Calendar.SUNDAY || dayOfWeek > Calendar.SATURDAY) {
			return "";
		}
		return WEEK_NAMES[dayOfWeek - Calendar.SUNDAY];
	}

	/**
	 * Compares two dates: negative when a is earlier than b, 0 when equal, positive when later.
	 * A null date counts as earlier than any date.
	 */
	public static int compareDate(Date a, Date b) {
		if (a == null) {
			return b == null ? 0 : -1;
		}
		if (b == null) {
			return 1;
		}
		return a.compareTo(b);
	}

	/**
	 * Parses a server datetime "yyyy-MM-dd HH:mm:ss"; null, empty or malformed text gives null.
	 */
	public static Date parseDatetimeString(String text) {
		return DatetimeUtility.parseDatetime(text);
	}

	/**
	 * Short list label: the time "HH:mm" for today, "M/d" for another day of this year, and
	 * "yyyy/MM/dd" otherwise. A null date gives "".
	 */
	public static String formatTinyDate(Date date) {
		return formatTiny(date, "HH:mm", "M/d", "yyyy/MM/dd");
	}

	/**
	 * Short label with time: "HH:mm" for today, "M/d HH:mm" for another day of this year and
	 * "yyyy/MM/dd HH:mm" otherwise. A null date gives "".
	 */
	public static String formatTinyDatetime(Date date) {
		return formatTiny(date, "HH:mm", "M/d HH:mm", "yyyy/MM/dd HH:mm");
	}

	/** Formats with the pattern for today, for another day of this year, or for another year. */
	private static String formatTiny(Date date, String today, String thisYear, String otherYear) {
		if (date == null) {
			return "";
		}
		Calendar target = Calendar.getInstance();
		target.setTime(date);
		Calendar now = Calendar.getInstance();
		String pattern;
		if (isSameDay(target, now)) {
			pattern = today;
		} else if (target.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
			pattern = thisYear;
		} else {
			pattern = otherYear;
		}
		return new SimpleDateFormat(pattern, Locale.JAPAN).format(date);
	}

	/**
	 * Full label "yyyy/MM/dd HH:mm" (e.g. the delivery time of a reserved message). A null date
	 * gives "".
	 */
	public static String formatDatetime(Date date) {
		if (date == null) {
			return "";
		}
		return new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.JAPAN).format(date);
	}

	private static boolean isSameDay(Calendar a, Calendar b) {
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
				&& a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}
}
