/*
 * Fetches area data from the server over HTTP GET, using BaseManager for the base URL, request
 * headers and JSON parsing. fetchAreaGroupList turns the groups array into GroupBean objects for
 * the caller. downloadAreaList writes the areas array into the Area content provider table and
 * removes rows the server no longer returns. getInteger lets nullable JSON fields reach the
 * database as null.
 */
package jp.belmelia.android.katsuuramate.manager;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.object.group.GroupBean;
import jp.belmelia.android.katsuuramate.provider.KatsuuraProvider;
import jp.belmelia.android.katsuuramate.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AreaManager extends BaseManager {
	public static final String TAG = "AreaManager";

	public AreaManager(Context context) {
		super(context);
	}

	/**
	 * エリアのグループリストを取得.
	 */
	public ArrayList<GroupBean> fetchAreaGroupList() {
		String url = getBaseURL() + getContext().getString(R.string.api_path_area_group_list);

		DefaultHttpClient client = new DefaultHttpClient();
		HttpGet httpGet = getHttpGet(url);

		// Created before the request, so a non-200 status returns an empty list. Any exception
		// (network, missing JSON key, wrong type) returns null instead, so callers must handle
		// both.
		ArrayList<GroupBean> groups = new ArrayList<>();
		try {
			HttpResponse res = client.execute(httpGet);
			if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String response = EntityUtils.toString(res.getEntity(), getContext().getString(R.string.api_encode));
				Log.i(TAG, "response:" + response);
				JSONObject json = toJSONObject(response);
				JSONArray dataArr = json.getJSONObject("data").getJSONArray("groups");

				for (int i = 0; i < dataArr.length(); i++) {
					JSONObject data = dataArr.getJSONObject(i);

					GroupBean groupBean = new GroupBean();
					groupBean.id = data.getInt("id");
					groupBean.visibled = data.getInt("visible");
					groupBean.name = data.getString("name");
					groupBean.profile = data.getString("profile");
					groupBean.created = data.getString("created");
					groupBean.areaName = data.getString("area_name");
					groupBean.wardAreaName = data.getString("ward_area_name");

					// The server sends is_joinable as a number; any positive value counts as
					// joinable, zero or negative as not.
					boolean isJoinable = data.getInt("is_joinable") > 0;
					groupBean.isJoinable = isJoinable;

					groups.add(groupBean);
				}
			}
			return groups;
		} catch (Exception e) {
			Log.e(TAG, "Exception: ", e);
			return null;
		} finally {
			// Runs on both the success and the exception path, releasing the client's connections
			// after the list or null is returned.
			client.getConnectionManager().shutdown();
		}
	}

	public boolean downloadAreaList() {
		String url = getBaseURL() + getContext().getString(R.string.api_path_areas);

		DefaultHttpClient client = new DefaultHttpClient();
		HttpGet httpGet = getHttpGet(url);

		try {
			HttpResponse res = client.execute(httpGet);
			if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String response = EntityUtils.toString(res.getEntity(), getContext().getString(R.string.api_encode));
				Log.i(TAG, "response:" + response);
				JSONObject json = toJSONObject(response);
				JSONArray dataArr = json.getJSONObject("data").getJSONArray("areas");

				ArrayList<String> ids = new ArrayList<>();
				ArrayList<String> placeHolders = new ArrayList<>();
				for (int i = 0; i < dataArr.length(); i++) {
					JSONObject data = dataArr.getJSONObject(i);
					ContentValues values = new ContentValues();
					values.put("id", data.getInt("id"));
					values.put("area_type", data.getInt("area_type"));
					Integer areaId = getInteger(data, "area_id");
					values.put("area_id", areaId);
					values.put("name", data.getString("name"));
					Integer sortNumber = getInteger(data, "sort_number");
					values.put("sort_number", sortNumber);
					getContext().getContentResolver().insert(KatsuuraProvider.Area.CONTENT_URI, values);

					ids.add(data.getString("id"));
					placeHolders.add("?");
				}
				//取得したID以外のレコードを削除
				String idsStr = TextUtils.join(",", placeHolders);
				String[] whereArgs = ids.toArray(new String[0]);
				getContext().getContentResolver().delete(KatsuuraProvider.Area.CONTENT_URI, "id not in ("+idsStr+")", whereArgs);
				// Tells observers of the Area URI that the table changed, after both the inserts
				// and the delete.
				getContext().getContentResolver().notifyChange(KatsuuraProvider.Area.CONTENT_URI, null);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reached on a non-200 status or after any exception, which is printed and not rethrown.
		return false;
	}

	private Integer getInteger(JSONObject data, String columnName) throws JSONException {
		// isNull is true for both a missing key and an explicit JSON null, so either yields null
		// rather than a JSONException from getInt.
		if (data.isNull(columnName)) {
			return null;
		} else {
			return data.getInt(columnName);
		}
	}
}
