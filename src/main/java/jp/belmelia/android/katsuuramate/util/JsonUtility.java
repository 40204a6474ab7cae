package jp.belmelia.android.katsuuramate.util;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Null-safe readers for JSON fields. A null object, a missing key, JSON null or a value of the
 * wrong type gives the default instead of an exception.
 */
public class JsonUtility {
	private static final String TAG = JsonUtility.class.getSimpleName();

	private JsonUtility() {
	}

	/**
	 * The value as text, or "" when the object is null, the key is missing or its value is JSON
	 * null.
	 */
	public static String getString(JSONObject json, String key) {
		return getString(json, key, "");
	}

	public static String getString(JSONObject json, String key, String defaultValue) {
		if (json == null || key == null || !json.has(key) || json.isNull(key)) {
			return defaultValue;
		}
		return json.optString(key, defaultValue);
	}

	/**
	 * Accepts JSON numbers and numeric strings ("12"); anything else gives the default.
	 */
	public static int getInt(JSONObject json, String key, int defaultValue) {
		if (json == null || key == null || !json.has(key) || json.isNull(key)) {
			return defaultValue;
		}
		try {
			return json.getInt(key);
		} catch (JSONException e) {
			return defaultValue;
		}
	}

	/**
	 * Accepts JSON booleans, "true"/"false" and numbers (non-zero is true).
	 */
	public static boolean getBoolean(JSONObject json, String key, boolean defaultValue) {
		if (json == null || key == null || !json.has(key) || json.isNull(key)) {
			return defaultValue;
		}
		Object value = json.opt(key);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof Number) {
			return ((Number) value).intValue() != 0;
		}
		if (value instanceof String) {
			String text = ((String) value).trim();
			if ("true".equalsIgnoreCase(text)) {
				return true;
			}
			if ("false".equalsIgnoreCase(text)) {
				return false;
			}
			try {
				return Integer.parseInt(text) != 0;
			} catch (NumberFormatException e) {
				return defaultValue;
			}
		}
		return defaultValue;
	}

	/**
	 * Parses the text of a cursor column as a JSON object. Returns null for a null cursor, a
	 * negative column index, a null value or text that is not a JSON object.
	 */
	public static JSONObject getJsonObject(Cursor cursor, int columnIndex) {
		if (cursor == null || columnIndex < 0 || cursor.isNull(columnIndex)) {
			return null;
		}
		String text = cursor.getString(columnIndex);
		if (text == null) {
			return null;
		}
		try {
			return new JSONObject(text.replace("\uFEFF", ""));
		} catch (JSONException e) {
			Log.e(TAG, "getJsonObject: " + e.getMessage());
			return null;
		}
	}
}
