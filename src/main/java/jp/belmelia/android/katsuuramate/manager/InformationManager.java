/*
 * Downloads the information list from a fixed path and mirrors it into the provider's Informations
 * table, keeping id, title and url for each item. It deletes rows the server no longer lists and
 * notifies observers.
 */
package jp.belmelia.android.katsuuramate.manager;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;

import jp.belmelia.android.katsuuramate.provider.KatsuuraProvider;
import jp.belmelia.android.katsuuramate.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InformationManager extends BaseManager {
	public static final String TAG = InformationManager.class.getSimpleName();

	public InformationManager(Context context) {
		super(context);
	}

	/**
	 * Gives false for a non-zero server error code, an IOException or a JSON parse error. Unlike
	 * the other managers here, it reads the "informations" array at the top level, not under
	 * "data".
	 */
	public boolean downloadInformation() {
		String url = getBaseURL() + "/information/information.php";

		try {
			String response = httpGet(url);

			Log.i(TAG, "response:" + response);

			JSONObject res = this.toJSONObject(response);

			int error_code = res.getInt("error");
			if (error_code != 0) {
				return false;
			}

			JSONArray informations = res
					.getJSONArray("informations");

			ArrayList<String> ids = new ArrayList<>();
			ArrayList<String> ph = new ArrayList<>();
			for (int i = 0; i < informations.length(); i++) {
				JSONObject item = informations.getJSONObject(i);

				ContentValues values = new ContentValues();

				values.put("id", item.getInt("id"));
				values.put("title", item.getString("title"));
				values.put("url", item.getString("url"));

				getContext().getContentResolver().insert(KatsuuraProvider.Informations.CONTENT_URI, values);

				ids.add(item.getString("id"));
				ph.add("?");
			}

			// Builds "id not in (?,...)" with one placeholder per received id. With an empty list
			// the selection stays empty and no arguments are passed.
			StringBuilder stringBuilder = new StringBuilder();
			if (ph.size() > 0) {
				stringBuilder.append("id");
				stringBuilder.append(" not in (");
				stringBuilder.append(TextUtils.join(",", ph));
				stringBuilder.append(")");
			}
			getContext().getContentResolver().delete(KatsuuraProvider.Informations.CONTENT_URI, stringBuilder.toString(), ids.toArray(new String[]{}));

			//指定のcontentsUriとその下位階層のcontentsUriへの変更を監視するオブザーバーに通知
			getContext().getContentResolver().notifyChange(KatsuuraProvider.Informations.CONTENT_URI, null);

			return true;

		} catch (IOException e) {
			Log.e(TAG, "Load Error " + e.getMessage());
		} catch (JSONException e) {
			Log.e(TAG, "JSON Parse Error " + e.getMessage());
		}
		return false;

	}
}
