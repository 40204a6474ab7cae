/*
 * Keeps the local KatsuuraProvider schedule table in step with the server's schedule API. Each
 * method builds a URL from getBaseURL() plus a string resource path and calls httpGet or httpPost.
 * It parses the JSON reply, whose payload sits under "data", and writes rows through the
 * ContentResolver, calling notifyChange afterwards so observers reload. downloadScheduleList also
 * deletes local rows the server no longer lists, so it acts as a full mirror. removeSchedule and
 * postSchedule report failures by throwing, while the download and read methods log and return
 * false.
 */
package jp.belmelia.android.katsuuramate.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.exception.GroupairErrorException;
import jp.belmelia.android.katsuuramate.provider.KatsuuraProvider;
import jp.belmelia.android.katsuuramate.util.HttpUtility;
import jp.belmelia.android.katsuuramate.util.Log;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * スケジュールの制御をするマネージャクラス
 */
public class ScheduleManager extends BaseManager {

	public static final String TAG = ScheduleManager.class.getSimpleName();

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 */
	public ScheduleManager(Context context) {
		super(context);
	}

	/**
	 * スケジュールをダウンロード
	 * 
	 * @return 取得ができた場合にtrueを返す
	 */
	public boolean downloadScheduleList() {
		// Downloads the whole schedule list, upserts each entry, then prunes rows that were not in
		// the list; any IOException or JSONException aborts with false.
		try {
			// スケジュール一覧得取得
			StringBuffer buff = new StringBuffer(getBaseURL());
			buff.append(getContext().getString(R.string.api_path_schedule_list));
			String response = httpGet(buff.toString());
			Log.i(TAG, "0821:response:downloadScheduleList:downloadScheduleList" + response);

			// response json parse
			JSONObject jsonObject = toJSONObject(response);

			// A missing data or schedules key throws JSONException here, before any row is
			// written, so the table is left untouched.
			JSONArray schedules = jsonObject.getJSONObject("data").getJSONArray("schedules");

			ArrayList<String> existsSchedulesId = new ArrayList<String>();
			for (int i = 0; i < schedules.length(); ++i) {
				JSONObject schedule = schedules.getJSONObject(i);
				ContentValues values = new ContentValues();

				// Only these keys get their own column. json keeps the whole schedule object, so
				// fields without a column are still stored, and null or absent keys are simply
				// left out of the values.
				String[] columns = new String[] { "id", "group_id", "to_group_id", "begin_datetime",
						"end_datetime", "read", "json" };
				for (String name : columns) {
					if (name.equals("json")) {
						values.put(name, schedule.toString());
					} else {
						if (!schedule.isNull(name)) {
							values.put(name, schedule.getString(name));
						}
					}
				}

				// insert / update
				getContext().getContentResolver().insert(KatsuuraProvider.Schedule.CONTENTS_URI,
						values);

				// Each kept schedule adds a clause matching both to_group_id and id, with values
				// escaped by sqlEscapeString; for example to_group_id 3 and id 12 gives
				// (to_group_id='3' and id='12').
				existsSchedulesId.add(String.format("(%s=%s and %s=%s)",
						"to_group_id",
						DatabaseUtils.sqlEscapeString(schedule.getString("to_group_id")),
						"id",
						DatabaseUtils.sqlEscapeString(schedule.getString("id"))));
			}

			// Clauses are joined with the bare word or, which stays valid because each clause is
			// parenthesised, e.g. (...)or(...). With an empty server list the selection passed to
			// delete is null, so every schedule row is deleted; otherwise only rows matching none
			// of the clauses are deleted.
			String existSchedulesSelection = TextUtils.join("or", existsSchedulesId);
			// 存在しなければ削除
			getContext().getContentResolver().delete(KatsuuraProvider.Schedule.CONTENTS_URI,
					existsSchedulesId.isEmpty() ? null : "not(" + existSchedulesSelection + ")", null);

			getContext().getContentResolver().notifyChange(KatsuuraProvider.Schedule.CONTENTS_URI,
					null);

			return true;
		} catch (IOException e) {
			Log.e(TAG, "Load Error " + e.getMessage());
		} catch (JSONException e) {
			Log.e(TAG, "JSON Parse Error " + e.getMessage());
		}

		return false;
	}

	/**
	 * スケジュールをダウンロード
	 * 
	 * @return 取得ができた場合にtrueを返す
	 */
	public boolean downloadSchedule(int toGroupId, int scheduleId) {
		// Fetches one schedule by group and schedule id and upserts it with the same column
		// mapping as downloadScheduleList, but deletes nothing else.
		try {
			// スケジュール取得
			StringBuffer buff = new StringBuffer(getBaseURL());
			String url = String.format(getContext().getString(R.string.api_path_schedule_show),
					toGroupId, scheduleId);
			buff.append(url);
			String response = httpGet(buff.toString());
			Log.i(TAG, "0821:response:downloadSchedule" + response);

			// response json parse
			JSONObject jsonObject = toJSONObject(response);

			// The single-schedule reply carries one object under data.schedule rather than an
			// array.
			JSONObject schedule = jsonObject.getJSONObject("data").getJSONObject("schedule");
			ContentValues values = new ContentValues();

			String[] columns = new String[] { "id", "group_id", "to_group_id", "begin_datetime",
					"end_datetime", "read", "json" };
			for (String name : columns) {
				if (name.equals("json")) {
					values.put(name, schedule.toString());
				} else {
					if (!schedule.isNull(name)) {
						values.put(name, schedule.getString(name));
					}
				}
			}

			// insert / update
			getContext().getContentResolver().insert(KatsuuraProvider.Schedule.CONTENTS_URI, values);

			getContext().getContentResolver().notifyChange(KatsuuraProvider.Schedule.CONTENTS_URI,
					null);

			return true;
		} catch (IOException e) {
			Log.e(TAG, "Load Error " + e.getMessage());
		} catch (JSONException e) {
			Log.e(TAG, "JSON Parse Error " + e.getMessage());
		}

		return false;
	}

	/**
	 * スケジュールの削除
	 * 
	 * @param toGroupId
	 * @param scheduleId
	 * @return trueを返却した場合は成功
	 * @throws IOException
	 * @throws GroupairErrorException
	 * @throws HttpUtility.NeedAuthenticationException
	 */
	public boolean removeSchedule(int toGroupId, int scheduleId) throws IOException,
			GroupairErrorException, HttpUtility.NeedAuthenticationException {

		// The delete is requested with a GET. httpGet runs outside the try, so its exceptions
		// reach the caller; only JSON parsing problems are swallowed and return false.
		String url = String.format(getContext().getString(R.string.api_path_schedule_delete),
				toGroupId, scheduleId);
		String response = httpGet(getBaseURL() + url);
		Log.i(TAG, "response:" + response);
		try {
			JSONObject jsonObject = toJSONObject(response);

			// data is compared with OK ignoring case. Any other value is read as an object with an
			// errors array, whose messages are joined with newlines into the
			// GroupairErrorException; if data has no such object, JSONException makes the method
			// return false.
			String result = jsonObject.getString("data");
			if (!("OK".equals(result.toUpperCase()))) {
				// エラー
				JSONArray errors = jsonObject.getJSONObject("data").getJSONArray("errors");
				StringBuilder errMsg = new StringBuilder();
				for (int i = 0; i < errors.length(); ++i) {
					if (i != 0) {
						errMsg.append("\n");
					}
					JSONObject error = errors.getJSONObject(i);
					errMsg.append(error.getString("message"));
				}

				throw new GroupairErrorException(errMsg.toString());
			} else {
				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * スケジュールの編集・投稿
	 * 
	 * @return 投稿・編集したスケジュールID
	 * @throws JSONException
	 * @throws IOException
	 */
	public int postSchedule(ArrayList<NameValuePair> params) throws IOException,
			HttpUtility.HttpPostException, JSONException {
		// 投稿の場合はid: null
		Integer groupId = null;
		// Scans params for group_id and id, with a later duplicate overwriting an earlier one.
		// group_id must be present and numeric: both branches call groupId.intValue(), and
		// Integer.valueOf throws NumberFormatException for non-numeric text.
		Integer scheduleId = null;
		for (NameValuePair param : params) {
			if (param.getName().equals("group_id")) {
				groupId = Integer.valueOf(param.getValue());
			}

			if (param.getName().equals("id")) {
				scheduleId = Integer.valueOf(param.getValue());
			}
		}

		String url;
		// No id parameter means a new schedule, so only the group id goes into the new path; an id
		// selects the edit path, which takes both ids.
		if (scheduleId == null) {
			// 投稿処理
			url = String.format(getContext().getString(R.string.api_path_schedule_new),
					groupId.intValue());

			url = getBaseURL() + url;
		} else {
			// 編集処理
			url = String.format(getContext().getString(R.string.api_path_schedule_edit),
					groupId.intValue(), scheduleId.intValue());

			url = getBaseURL() + url;
		}
		Log.i(TAG, url);
		String response = httpPost(url, params);
		Log.i(TAG, "response:" + response);
		// Returns the schedule_id from the reply, so a new post yields the id the server assigned;
		// a missing key throws JSONException to the caller.
		return toJSONObject(response).getJSONObject("data").getInt("schedule_id");
	}

	/**
	 * スケジュールを既読にする
	 * 
	 * @param groupId
	 * @param ScheduleId
	 * @return 通信に成功した場合はtrue
	 */
	public boolean readSchedule(int groupId, int ScheduleId) {

		// The show endpoint is requested only for its effect on the server, and the body is
		// ignored. The local row is marked read only after that request succeeds; an IOException
		// returns false and leaves the row unchanged.
		try {
			// 既読にする
			StringBuffer urlBuff = new StringBuffer(getBaseURL());
			String url = String.format(getContext().getString(R.string.api_path_schedule_show),
					groupId, ScheduleId);
			urlBuff.append(url);
			httpGet(urlBuff.toString());

			// 状況を更新
			ContentValues values = new ContentValues();

			// 既読
			values.put("read", 1);

			// The selection matches on id and on rows not yet read, so a row already read is not
			// updated; groupId is used only to build the URL.
			String[] selectionArgs = { String.valueOf(ScheduleId) };
			getContext().getContentResolver().update(KatsuuraProvider.Schedule.CONTENTS_URI, values,
					"id=? AND NOT read", selectionArgs);

			getContext().getContentResolver().notifyChange(KatsuuraProvider.Schedule.CONTENTS_URI,
					null);
			return true;
		} catch (IOException e) {
			Log.e(TAG, "Load Error " + e.getMessage());
		}

		return false;
	}

}
