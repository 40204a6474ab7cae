package jp.belmelia.android.katsuuramate.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.json.JSONObject;

import jp.belmelia.android.katsuuramate.object.Message.MessageBean;
import jp.belmelia.android.katsuuramate.object.group.GroupBean;
import jp.belmelia.android.katsuuramate.provider.KatsuuraProvider;

/**
 * Reads rows of the local provider (KatsuuraProvider) back as beans. Rows keep the server's
 * object in their json column; the beans are filled from it. Every reader returns null when the
 * row is absent.
 */
public class DatabaseUtil {
	private static final String TAG = DatabaseUtil.class.getSimpleName();

	private DatabaseUtil() {
	}

	/**
	 * The stored JSON of one group (groups row with this id), or null.
	 */
	public static JSONObject getGroupJson(Context context, int groupId) {
		Uri uri = ContentUris.withAppendedId(KatsuuraProvider.Group.CONTENT_URI, groupId);
		return queryJson(context, uri, new String[] { KatsuuraProvider.Group.FIELD_JSON }, null, null);
	}

	/**
	 * One group as a GroupBean, or null when it is not stored.
	 */
	public static GroupBean getGroupBean(Context context, int groupId) {
		JSONObject json = getGroupJson(context, groupId);
		if (json == null) {
			return null;
		}
		GroupBean bean = new GroupBean();
		bean.id = JsonUtility.getInt(json, "id", groupId);
		bean.uuid = JsonUtility.getString(json, "uuid");
		bean.name = JsonUtility.getString(json, "name");
		bean.catchCopy = JsonUtility.getString(json, "catch_copy");
		bean.profile = JsonUtility.getString(json, "profile");
		bean.iconUrl = JsonUtility.getString(json, "icon_url");
		bean.bannerUrl = JsonUtility.getString(json, "banner_url");
		bean.urlPc = JsonUtility.getString(json, "url_pc");
		bean.urlSp = JsonUtility.getString(json, "url_sp");
		bean.visibled = JsonUtility.getInt(json, "visible", 0);
		bean.areaId = JsonUtility.getInt(json, "area_id", 0);
		bean.areaName = JsonUtility.getString(json, "area_name");
		bean.wardAreaId = JsonUtility.getInt(json, "ward_area_id", 0);
		bean.wardAreaName = JsonUtility.getString(json, "ward_area_name");
		bean.sortNumber = JsonUtility.getInt(json, "sort_number", 0);
		bean.created = JsonUtility.getString(json, "created");
		bean.isJoinable = JsonUtility.getInt(json, "is_joinable", 0) > 0;
		bean.isHome = JsonUtility.getBoolean(json, "is_home", false);
		return bean;
	}

	/**
	 * One received message (messages row) of the given inbox group, or null.
	 */
	public static MessageBean getMessageBean(Context context, int groupId, int messageId) {
		JSONObject json = queryJson(context, KatsuuraProvider.Message.CONTENTS_URI,
				new String[] { KatsuuraProvider.Message.FIELD_JSON },
				KatsuuraProvider.Message.FIELD_ID + " = ? AND " + KatsuuraProvider.Message.FIELD_TO_GROUP_ID + " = ?",
				new String[] { String.valueOf(messageId), String.valueOf(groupId) });
		return toMessageBean(json);
	}

	/**
	 * One received message (messages row) by id, or null.
	 */
	public static MessageBean getMessageBean(Context context, int messageId) {
		JSONObject json = queryJson(context, KatsuuraProvider.Message.CONTENTS_URI,
				new String[] { KatsuuraProvider.Message.FIELD_JSON },
				KatsuuraProvider.Message.FIELD_ID + " = ?",
				new String[] { String.valueOf(messageId) });
		return toMessageBean(json);
	}

	private static MessageBean toMessageBean(JSONObject json) {
		if (json == null) {
			return null;
		}
		MessageBean bean = new MessageBean();
		bean.id = JsonUtility.getInt(json, KatsuuraProvider.Message.FIELD_ID, 0);
		bean.uuid = JsonUtility.getString(json, KatsuuraProvider.Message.FIELD_UUID);
		bean.fromGroupId = JsonUtility.getInt(json, KatsuuraProvider.Message.FIELD_GROUP_ID, 0);
		bean.fromGroupName = JsonUtility.getString(json, KatsuuraProvider.Message.FIELD_FROM_GROUP_NAME);
		bean.fromUserName = JsonUtility.getString(json, KatsuuraProvider.Message.FIELD_FROM_USER_NAME);
		bean.fromUserId = JsonUtility.getInt(json, KatsuuraProvider.Message.FIELD_FROM_USER_ID, 0);
		bean.toGroupId = JsonUtility.getInt(json, KatsuuraProvider.Message.FIELD_TO_GROUP_ID, 0);
		bean.title = JsonUtility.getString(json, KatsuuraProvider.Message.FIELD_TITLE);
		bean.messageCategoryId = JsonUtility.getInt(json, KatsuuraProvider.Message.FIELD_MSG_CATEGORY, 0);
		bean.allowReply = JsonUtility.getBoolean(json, KatsuuraProvider.Message.FIELD_ALLOW_REPLY, false);
		bean.reserved = JsonUtility.getBoolean(json, KatsuuraProvider.Message.FIELD_RESERVED, false);
		return bean;
	}

	/**
	 * The json column of the first row the query returns, parsed; null when there is no row or
	 * the text does not parse.
	 */
	private static JSONObject queryJson(Context context, Uri uri, String[] projection, String selection,
			String[] selectionArgs) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
			if (cursor == null || !cursor.moveToFirst()) {
				return null;
			}
			return JsonUtility.getJsonObject(cursor, cursor.getColumnIndex("json"));
		} catch (RuntimeException e) {
			Log.e(TAG, "query " + uri + ": " + e.getMessage());
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
