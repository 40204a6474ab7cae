package jp.belmelia.android.katsuuramate.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.CookieManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.belmelia.android.katsuuramate.provider.ImageCacheProvider;
import jp.belmelia.android.katsuuramate.provider.KatsuuraProvider;

/**
 * The app's preferences and resources, bound to the application context.
 * <ul>
 * <li>typed preferences (get/put/remove/removeAll) in the default SharedPreferences;</li>
 * <li>"...Crypted" preferences (session cookie, mail address, password) stored AES-GCM encrypted;
 * the key is generated once on the device and kept in a private preference file of its own;</li>
 * <li>the logged-in user: id/uuid, name, home group, admin groups;</li>
 * <li>raw/integer resources, resources by name, the temp folder, and the caches.</li>
 * </ul>
 */
public class ResourceUtil {
	private static final String TAG = ResourceUtil.class.getSimpleName();

	public static final String KEY_USER_ID = "KEY_USER_ID";
	public static final String KEY_USER_UUID = "KEY_USER_UUID";
	public static final String KEY_USER_NAME = "KEY_USER_NAME";
	public static final String KEY_HOME_GROUP_ID = "KEY_HOME_GROUP_ID";
	public static final String KEY_ADMIN_GROUP_IDS = "KEY_ADMIN_GROUP_IDS";

	private static final String KEY_STORE_NAME = "secret_key";
	private static final String KEY_STORE_KEY = "aes_key";
	private static final String CIPHER = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private static ResourceUtil instance;

	private final Context context;

	public ResourceUtil(Context context) {
		Context app = context.getApplicationContext();
		this.context = app != null ? app : context;
	}

	/**
	 * The shared instance. It is made again when the application context has changed (a new
	 * application object in the same process, as under test runners).
	 */
	public static synchronized ResourceUtil getInstance(Context context) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (instance == null || instance.context != app) {
			instance = new ResourceUtil(context);
		}
		return instance;
	}

	/**
	 * The instance made by an earlier getInstance(Context), or null when there is none yet.
	 */
	public static synchronized ResourceUtil getInstance() {
		return instance;
	}

	// ---------------------------------------------------------------- preferences

	public SharedPreferences getSharedPreference() {
		return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
	}

	public String getPreferenceString(String key, String defaultValue) {
		Object value = getSharedPreference().getAll().get(key);
		return value == null ? defaultValue : value.toString();
	}

	public void putPreferenceString(String key, String value) {
		getSharedPreference().edit().putString(key, value).apply();
	}

	public int getPreferenceInteger(String key, int defaultValue) {
		Object value = getSharedPreference().getAll().get(key);
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		if (value instanceof String) {
			try {
				return Integer.parseInt(((String) value).trim());
			} catch (NumberFormatException e) {
				return defaultValue;
			}
		}
		return defaultValue;
	}

	public void putPreferenceInteger(String key, int value) {
		getSharedPreference().edit().putInt(key, value).apply();
	}

	public long getPreferenceLong(String key, long defaultValue) {
		Object value = getSharedPreference().getAll().get(key);
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value instanceof String) {
			try {
				return Long.parseLong(((String) value).trim());
			} catch (NumberFormatException e) {
				return defaultValue;
			}
		}
		return defaultValue;
	}

	public void putPreferenceLong(String key, long value) {
		getSharedPreference().edit().putLong(key, value).apply();
	}

	public boolean getPreferenceBoolean(String key, boolean defaultValue) {
		Object value = getSharedPreference().getAll().get(key);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof String) {
			return Boolean.parseBoolean((String) value);
		}
		return defaultValue;
	}

	public void putPreferenceBoolean(String key, boolean value) {
		getSharedPreference().edit().putBoolean(key, value).apply();
	}

	/**
	 * The JSON array stored under key; an empty array when nothing (or no valid array) is stored.
	 */
	public JSONArray getPreferenceJsonArray(String key) {
		String text = getPreferenceString(key, null);
		if (text != null) {
			try {
				return new JSONArray(text);
			} catch (JSONException e) {
				Log.e(TAG, "getPreferenceJsonArray " + key + ": " + e.getMessage());
			}
		}
		return new JSONArray();
	}

	public void putPreferenceJson(String key, JSONArray value) {
		putPreferenceString(key, value == null ? null : value.toString());
	}

	public void removePreference(String key) {
		getSharedPreference().edit().remove(key).apply();
	}

	/**
	 * Removes every preference (logout, withdrawal), the session cookie included.
	 */
	@SuppressWarnings("deprecation")
	public void removeAll() {
		getSharedPreference().edit().clear().apply();
		HttpUtility.setCookie(null);
		try {
			CookieManager.getInstance().removeAllCookie();
		} catch (RuntimeException e) {
			// No WebView on this device: there is no WebView cookie to remove.
			Log.e(TAG, "removeAll: " + e.getMessage());
		}
	}

	// ---------------------------------------------------------------- encrypted preferences

	/**
	 * The decrypted value stored with putPreferenceStringCrypted; defaultValue when nothing is
	 * stored or the value cannot be decrypted.
	 */
	public String getPreferenceStringCrypted(String key, String defaultValue) {
		String stored = getPreferenceString(key, null);
		if (stored == null) {
			return defaultValue;
		}
		try {
			byte[] data = Base64.decode(stored, Base64.NO_WRAP);
			if (data.length <= IV_LENGTH) {
				return defaultValue;
			}
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.DECRYPT_MODE, getSecretKey(), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
			byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
			return new String(plain, UTF8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			Log.e(TAG, "getPreferenceStringCrypted " + key + ": " + e.getMessage());
			return defaultValue;
		}
	}

	/**
	 * Stores value encrypted (AES-GCM, random IV, Base64 of IV + ciphertext). null removes it.
	 */
	public void putPreferenceStringCrypted(String key, String value) {
		if (value == null) {
			removePreference(key);
			return;
		}
		try {
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(), new GCMParameterSpec(TAG_BITS, iv));
			byte[] encrypted = cipher.doFinal(value.getBytes(UTF8));
			byte[] data = new byte[IV_LENGTH + encrypted.length];
			System.arraycopy(iv, 0, data, 0, IV_LENGTH);
			System.arraycopy(encrypted, 0, data, IV_LENGTH, encrypted.length);
			putPreferenceString(key, Base64.encodeToString(data, Base64.NO_WRAP));
		} catch (GeneralSecurityException e) {
			// Never store the plain text instead.
			Log.e(TAG, "putPreferenceStringCrypted " + key + ": " + e.getMessage());
		}
	}

	/**
	 * The device's own AES key: generated on first use and kept in a private preference file
	 * that removeAll() does not touch.
	 */
	private SecretKey getSecretKey() throws GeneralSecurityException {
		synchronized (ResourceUtil.class) {
			SharedPreferences store = context.getSharedPreferences(context.getPackageName() + "." + KEY_STORE_NAME,
					Context.MODE_PRIVATE);
			String encoded = store.getString(KEY_STORE_KEY, null);
			if (encoded != null) {
				return new SecretKeySpec(Base64.decode(encoded, Base64.NO_WRAP), "AES");
			}
			KeyGenerator generator = KeyGenerator.getInstance("AES");
			generator.init(256, new SecureRandom());
			SecretKey key = generator.generateKey();
			store.edit().putString(KEY_STORE_KEY, Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP)).commit();
			return key;
		}
	}

	/**
	 * Hands the stored session cookie to HttpUtility and to the WebViews' cookie store (for pages
	 * of the app's own server), before any network work.
	 */
	public void updateCookie() {
		String cookie = getPreferenceStringCrypted("Cookie", null);
		HttpUtility.setCookie(cookie);
		if (cookie == null || cookie.length() == 0) {
			return;
		}
		try {
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			cookieManager.setCookie(getBaseUrl(), cookie + "; path=/");
		} catch (RuntimeException e) {
			// No WebView on this device: only the HTTP side gets the cookie.
			Log.e(TAG, "updateCookie: " + e.getMessage());
		}
	}

	// ---------------------------------------------------------------- logged-in user

	public void setUserId(int userId, String uuid) {
		getSharedPreference().edit().putInt(KEY_USER_ID, userId).putString(KEY_USER_UUID, uuid).apply();
	}

	/**
	 * The logged-in user's id; 0 when none is stored.
	 */
	public int getUserId() {
		return getPreferenceInteger(KEY_USER_ID, 0);
	}

	public void setName(String name) {
		putPreferenceString(KEY_USER_NAME, name);
	}

	/**
	 * The logged-in user's display name; "" when none is stored.
	 */
	public String getName() {
		return getPreferenceString(KEY_USER_NAME, "");
	}

	public void setHomeGroupId(int groupId) {
		putPreferenceInteger(KEY_HOME_GROUP_ID, groupId);
	}

	/**
	 * The user's home (ward) group id; 0 when none is stored.
	 */
	public int getHomeGroupId() {
		return getPreferenceInteger(KEY_HOME_GROUP_ID, 0);
	}

	public void setAdminGroupIds(List<Integer> groupIds) {
		JSONArray array = new JSONArray();
		if (groupIds != null) {
			for (Integer id : groupIds) {
				if (id != null) {
					array.put(id.intValue());
				}
			}
		}
		putPreferenceJson(KEY_ADMIN_GROUP_IDS, array);
	}

	/**
	 * True when the user administers the group (its id is among the stored admin group ids).
	 */
	public boolean isGroupAdmin(int groupId) {
		JSONArray array = getPreferenceJsonArray(KEY_ADMIN_GROUP_IDS);
		for (int i = 0; i < array.length(); i++) {
			if (array.optInt(i, Integer.MIN_VALUE) == groupId) {
				return true;
			}
		}
		return false;
	}

	// ---------------------------------------------------------------- resources

	public String getBaseUrl() {
		return Utility.getBaseUrl(context);
	}

	public int getInteger(int resId) {
		return context.getResources().getInteger(resId);
	}

	/**
	 * The id of the app resource with this name and type ("string", "drawable", "raw"...); 0 when
	 * there is none.
	 */
	public int getResourceId(String name, String type) {
		return getResourceId(context, name, type);
	}

	public static int getResourceId(Context context, String name, String type) {
		if (name == null || type == null) {
			return 0;
		}
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	/**
	 * The text of a raw resource (UTF-8); null when it cannot be read.
	 */
	public String getStringObject(int rawId) {
		InputStream in = null;
		try {
			in = context.getResources().openRawResource(rawId);
			return new String(Utility.readAll(in), UTF8);
		} catch (IOException | RuntimeException e) {
			Log.e(TAG, "getStringObject: " + e.getMessage());
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// ignored
				}
			}
		}
	}

	/**
	 * A raw resource parsed as a JSON object; null when it cannot be read or parsed.
	 */
	public JSONObject getJSONObject(int rawId) {
		String text = getStringObject(rawId);
		if (text == null) {
			return null;
		}
		try {
			return new JSONObject(text.replace("\uFEFF", ""));
		} catch (JSONException e) {
			Log.e(TAG, "getJSONObject: " + e.getMessage());
			return null;
		}
	}

	@SuppressWarnings("deprecation")
	public Display getDisplay() {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		return wm == null ? null : wm.getDefaultDisplay();
	}

	/**
	 * Folder of the temporary recording, without a trailing separator (file names appended to it
	 * start with "/"). Private to the app, outside the cache that clearCache empties.
	 */
	public String getTmpFolder() {
		File dir = new File(context.getFilesDir(), "tmp");
		if (!dir.exists() && !dir.mkdirs()) {
			Log.e(TAG, "cannot create " + dir);
		}
		return dir.getAbsolutePath();
	}

	/**
	 * Every file under dir (recursively) whose name ends with "." + one of the extensions (case
	 * ignored). Never null; unreadable folders are skipped.
	 */
	public static List<File> searchFiles(File dir, String[] extensions) {
		List<File> result = new ArrayList<File>();
		if (dir == null || extensions == null) {
			return result;
		}
		collectFiles(dir, extensions, result, 0);
		return result;
	}

	private static void collectFiles(File dir, String[] extensions, List<File> result, int depth) {
		File[] files = dir.listFiles();
		if (files == null || depth > 16) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				if (!file.isHidden()) {
					collectFiles(file, extensions, result, depth + 1);
				}
				continue;
			}
			String name = file.getName().toLowerCase(Locale.US);
			for (String extension : extensions) {
				if (extension != null && name.endsWith("." + extension.toLowerCase(Locale.US))) {
					result.add(file);
					break;
				}
			}
		}
	}

	// ---------------------------------------------------------------- caches

	/**
	 * Deletes the files in the app's cache directory that are older than keepDays days (0: all
	 * of them). Called when the app starts.
	 */
	public static void clearCache(Context context, int keepDays) {
		File cacheDir = context.getCacheDir();
		if (cacheDir == null) {
			return;
		}
		long limit = keepDays <= 0 ? Long.MAX_VALUE
				: System.currentTimeMillis() - keepDays * 24L * 60 * 60 * 1000;
		int count = deleteFiles(cacheDir, limit, false);
		Log.v(TAG, "clearCache: " + count + " files");
	}

	/**
	 * Deletes every row the local data provider holds (groups, users, members, messages,
	 * schedules, boards, enquetes, areas, group news, information).
	 */
	public void clearDataCache() {
		Uri[] uris = new Uri[] {
				KatsuuraProvider.Group.CONTENT_URI,
				KatsuuraProvider.User.CONTENTS_URI,
				KatsuuraProvider.Area.CONTENT_URI,
				KatsuuraProvider.Member.CONTENTS_URI,
				KatsuuraProvider.GroupMember.CONTENTS_URI,
				KatsuuraProvider.Message.CONTENTS_URI,
				KatsuuraProvider.OutboxMessage.CONTENTS_URI,
				KatsuuraProvider.Schedule.CONTENTS_URI,
				KatsuuraProvider.Board.CONTENTS_URI,
				KatsuuraProvider.Enquete.CONTENTS_URI,
				KatsuuraProvider.EnqueteAnswerer.CONTENTS_URI,
				KatsuuraProvider.EnqueteChoice.CONTENTS_URI,
				KatsuuraProvider.EnqueteChoiceAnswer.CONTENTS_URI,
				KatsuuraProvider.GroupInbox.CONTENTS_URI,
				KatsuuraProvider.Informations.CONTENT_URI,
		};
		for (Uri uri : uris) {
			try {
				context.getContentResolver().delete(uri, null, null);
				context.getContentResolver().notifyChange(uri, null);
			} catch (RuntimeException e) {
				Log.e(TAG, "clearDataCache " + uri + ": " + e.getMessage());
			}
		}
	}

	/**
	 * Deletes the cached images: the image cache provider's rows and the image files in the cache
	 * directory.
	 */
	public void clearImageCache() {
		try {
			context.getContentResolver().delete(ImageCacheProvider.CONTENT_URI, null, null);
		} catch (RuntimeException e) {
			Log.e(TAG, "clearImageCache: " + e.getMessage());
		}
		File cacheDir = context.getCacheDir();
		if (cacheDir != null) {
			deleteFiles(new File(cacheDir, "images"), Long.MAX_VALUE, true);
			deleteFiles(new File(cacheDir, "picasso-cache"), Long.MAX_VALUE, true);
		}
	}

	/**
	 * Deletes the files under dir last modified before limit, and the folders left empty; dir
	 * itself only when removeDir. Returns how many files were deleted.
	 */
	private static int deleteFiles(File dir, long limit, boolean removeDir) {
		File[] files = dir.listFiles();
		int count = 0;
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					count += deleteFiles(file, limit, true);
				} else if (file.lastModified() < limit && file.delete()) {
					count++;
				}
			}
		}
		if (removeDir) {
			String[] left = dir.list();
			if (left != null && left.length == 0) {
				dir.delete();
			}
		}
		return count;
	}
}
