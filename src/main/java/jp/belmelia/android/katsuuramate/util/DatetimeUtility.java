package jp.belmelia.android.katsuuramate.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers of the reservation screens. Reservations are stored and sent as
 * "yyyy-MM-dd HH:mm:ss".
 */
public class DatetimeUtility {

	/** 保存・送信用の日時形式 */
	private static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/** 画面表示用の日時形式 (例: 2024年7月3日 9時05分) */
	private static final String JAPANESE_FULL_DATETIME_FORMAT = "yyyy年M月d日 H時mm分";

	/**
	 * Parses "yyyy-MM-dd HH:mm:ss"; null, empty or malformed text gives null.
	 */
	public static Date parseDatetime(String text) {
		return Utility.parseDate(DATETIME_FORMAT, text);
	}

	/**
	 * Japanese label with date and time, month, day and hour without leading zeros:
	 * "2024年7月3日 9時05分". A null date gives "".
	 */
	public static String formatJapaneseFullDatetime(Date date) {
		if (date == null) {
			return "";
		}
		return new SimpleDateFormat(JAPANESE_FULL_DATETIME_FORMAT, Locale.JAPAN).format(date);
	}

	/**
	 * Epoch milliseconds as "yyyy-MM-dd HH:mm:ss" in the device time zone, the form stored in
	 * the reservation list and sent as delivery_datetimes.
	 */
	public static String formatDatetime(long millis) {
		return new SimpleDateFormat(DATETIME_FORMAT, Locale.JAPAN).format(new Date(millis));
	}

	/**
	 * True when the date lies before the current moment. A null date counts as past.
	 */
	public static boolean isPasttime(Date date) {
		if (date == null) {
			return true;
		}
		return date.getTime() < System.currentTimeMillis();
	}
}
