/*
 * Loads allowed file extensions and MIME types from a raw JSON resource and checks files against
 * them. The constructor runs init at once, so both lists are filled before either match method is
 * called. matchExtension tests a lowercased name's suffix against the extension list, while
 * matchMime maps the text after the last dot through Android's MimeTypeMap and tests the result
 * against the MIME list.
 */
package jp.belmelia.android.katsuuramate.constant;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.util.Log;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SoundConstant {
	String TAG = getClass().getName();

	private List<String> extensionList;
	private List<String> mimeList;
	private static SoundConstant instance;
	private Context context;
	private MimeTypeMap mime;

	public SoundConstant(Context context) {
		this.context = context;
		init();
	}

	/**
	 * Not synchronized; the instance keeps the first Context passed, and later ones are ignored.
	 */
	public static SoundConstant getInstance(Context context) {
		if (instance == null) {
			instance = new SoundConstant(context);
		}
		return instance;
	}

	/**
	 * If the resource yields null, both lists stay null. A JSONException leaves the extension list
	 * as far as it got, and the MIME list null if the failure came first.
	 */
	private void init() {
		mime = MimeTypeMap.getSingleton();
		JSONObject jObject = ResourceUtil.getInstance(context).getJSONObject(R.raw.list_bgm_extension);
		if (jObject == null) {
			Log.e(TAG, "jObject is null");
		} else {
			try {
				extensionList = new LinkedList<String>();
				JSONArray arr = jObject.getJSONArray("list_bgm_extension");
				for (int i = 0; i < arr.length(); i++) {
					JSONObject json = arr.getJSONObject(i);
					// Empty entries are skipped because endsWith("") is true for every name.
					if (json.getString("extension").length() == 0) {
						continue;
					}
					extensionList.add(json.getString("extension"));
				}

				mimeList = new LinkedList<String>();
				JSONArray mimeArr = jObject.getJSONArray("mime");
				for (int i = 0; i < mimeArr.length(); i++) {
					String str = mimeArr.getString(i);
					mimeList.add(str);
				}

			} catch (JSONException e) {
				Log.e(TAG, "init", e);
			}
		}
	}

	public List<String> getExtensionList() {
		return extensionList;
	}

	/**
	 * Replaces the list matchExtension reads; on the shared instance this affects every caller.
	 */
	public void setExtensionList(List<String> extensionList) {
		this.extensionList = extensionList;
	}

	public boolean matchExtension(String fileName) {
		if (fileName == null) {
			return false;
		}

		// Only the name is lowercased, not the entries, so an entry with uppercase letters never
		// matches; with an entry ".mp3", "Song.MP3" becomes "song.mp3" and matches.
		String target = fileName.toLowerCase(Locale.getDefault());
		for (int i = 0; i < extensionList.size(); i++) {
			if (target.endsWith(extensionList.get(i))) {
				return true;
			}
		}
		return false;
	}

	public boolean matchMime(File file) {
		if (file == null) {
			Log.v(TAG, "file is null");
			return false;
		}

		if (file.isHidden()) {
			Log.v(TAG, "file is hidden:[" + file.getAbsolutePath() + "]");
			return false;
		}

		if (file.isDirectory()) {
			Log.v(TAG, "file is directory:[" + file.getAbsolutePath() + "]");
			return false;
		}

		String name = file.getName();
		// With no dot, lastIndexOf gives -1 and the whole name is used, so "README" stays
		// "README"; "a.b.mp3" gives "mp3".
		String extension = name.substring(name.lastIndexOf(".") + 1);

		// Returns null for an unrecognised extension, so such files fail the check.
		String mimeStr = mime.getMimeTypeFromExtension(extension);

		if (mimeList.contains(mimeStr)) {
			return true;
		}

		return false;
	}
}
