/*
 * Talks to the group endpoints of the server API, building each URL from getBaseURL() plus a path
 * taken from string resources. The list and single-group downloads store rows in the provider's
 * Group table, and leaving a group clears that group's Member rows; each then notifies observers
 * of the URI. Join, invite, create, area list, recognised list and QR invite return parsed data to
 * the caller without touching the provider. Failure handling differs by method: some return false
 * or null, some rethrow, and some wrap JSON errors in a generic Exception with a fixed message.
 */
package jp.belmelia.android.katsuuramate.manager;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.object.Group;
import jp.belmelia.android.katsuuramate.object.group.GroupBean;
import jp.belmelia.android.katsuuramate.provider.KatsuuraProvider;
import jp.belmelia.android.katsuuramate.util.GraphicUtil;
import jp.belmelia.android.katsuuramate.util.HttpUtility;
import jp.belmelia.android.katsuuramate.util.Log;
import jp.belmelia.android.katsuuramate.util.Utility;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupManager extends BaseManager {
	public static final String TAG = GroupManager.class.getSimpleName();

	public GroupManager(Context context) {
		super(context);
	}

	/**
	 * Returns true only when the server answers 200 and the whole list parses and is stored; a
	 * non-200 status or any exception gives false. Uses its own DefaultHttpClient, so the
	 * connection manager is shut down in the finally block on every path.
	 */
	public boolean downloadGroupList() {
		String url = getBaseURL()
				+ getContext().getString(R.string.api_path_group_list);

		HttpClient client = new DefaultHttpClient();
		HttpGet get = getHttpGet(url);
		try {
			HttpResponse response = client.execute(get);

			int status_code = response.getStatusLine().getStatusCode();

			Log.i(TAG, "0820:downloadGroupList:" + response.toString());
			Log.i(TAG, "0820:downloadGroupList:" + String.valueOf(status_code));

			if (status_code == HttpStatus.SC_OK) {
				String resultString = EntityUtils.toString(response.getEntity(),
						getContext().getString(R.string.api_encode));
				Log.i(TAG, "0820:downloadGroupList:" + resultString);
				JSONObject res = this.toJSONObject(resultString);
				JSONArray groups = res.getJSONObject("data").getJSONArray("groups");

				ArrayList<String> ids = new ArrayList<>();
				ArrayList<String> ph = new ArrayList<>();
				for (int i = 0; i < groups.length(); i++) {
					JSONObject json = groups.getJSONObject(i);

					ContentValues values = new ContentValues();

					// Four columns are copied from the JSON object by name, and the "json" column
					// keeps the whole object's text so that other fields can be read later without
					// another request.
					String[] fields = new String[]{
							"id",
							"is_home",
							"group_type",
							"sort_number",
							"json"};
					for (String field : fields) {
						if (field.equals("json")) {
							values.put(field, json.toString());
						} else {
							// getString throws when a key is absent, which jumps to the catch
							// below. Rows already inserted in this loop stay, and the delete step
							// is skipped.
							values.put(field, json.getString(field));
						}
					}

					getContext().getContentResolver().insert(KatsuuraProvider.Group.CONTENT_URI, values);

					// ids and ph grow in step: one "?" placeholder for each id, so the selection
					// and its arguments always have the same count.
					ids.add(json.getString("id"));
					ph.add("?");
				}

				// Removes stored groups that the server no longer lists. With ids 3 and 7 the
				// selection is "id not in (?,?)" with args ["3","7"]. With an empty list the
				// builder stays empty, so the delete gets an empty selection and no arguments.
				StringBuilder stringBuilder = new StringBuilder();
				if(ph.size() > 0) {
					stringBuilder.append("id");
					stringBuilder.append(" not in (");
					stringBuilder.append(TextUtils.join(",", ph));
					stringBuilder.append(")");
				}
				getContext().getContentResolver().delete(KatsuuraProvider.Group.CONTENT_URI, stringBuilder.toString(), ids.toArray(new String[]{}));

				//指定のcontentsUriとその下位階層のcontentsUriへの変更を監視するオブザーバーに通知
				getContext().getContentResolver().notifyChange(KatsuuraProvider.Group.CONTENT_URI, null);

				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs after the return statements too, releasing the client's connections whether the
			// call succeeded, failed or threw.
			client.getConnectionManager().shutdown();
		}

		return false;
	}

	/**
	 * Fetches and stores one group through a fresh HttpUtility. Only JSONException is caught here
	 * and turned into false; IOException and NeedAuthenticationException reach the caller. Unlike
	 * the list download, no other rows are deleted.
	 */
	public boolean downloadGroup(int groupId) throws IOException, HttpUtility.NeedAuthenticationException {

		try {
			String url = getBaseURL()
					+ String.format(getContext().getString(R.string.api_path_group_show), groupId);

			String response = new HttpUtility(getContext()).httpGet(url);
			Log.i(TAG, "downloadGroup:" + response);
			JSONObject res = this.toJSONObject(response);
			JSONObject obj = res.getJSONObject("data").getJSONObject("group");

			ContentValues values = new ContentValues();

			String[] fields = new String[]{
					"id",
					"is_home",
					"group_type",
					"sort_number",
					"json"};
			for (String field : fields) {
				if (field.equals("json")) {
					values.put(field, obj.toString());
				} else {
					// A JSON null is stored as an empty string instead of being passed to
					// getString.
					if (obj.isNull(field)) {
						values.put(field, "");
					} else {
						values.put(field, obj.getString(field));
					}
				}
			}

			getContext().getContentResolver().insert(KatsuuraProvider.Group.CONTENT_URI, values);

			//指定のcontentsUriとその下位階層のcontentsUriへの変更を監視するオブザーバーに通知
			getContext().getContentResolver().notifyChange(KatsuuraProvider.Group.CONTENT_URI, null);

			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns true when the "data" string is "ok" in any letter case. JSON errors are not caught
	 * here and reach the caller.
	 */
	public boolean joinGroup(int groupId) throws IOException, JSONException, HttpUtility.NeedAuthenticationException {

		String url = getBaseURL()
				+ String.format(getContext().getString(R.string.api_path_join_group), groupId);

		String response = httpGet(url);

		Log.i(TAG, "response:" + response);

		JSONObject res = toJSONObject(response);

		String status = res.getString("data");

		// Lowercasing first means "OK" and "Ok" both count as success; any other text gives false.
		if (status.toLowerCase().equals("ok")) {
			return true;
		}
		return false;
	}

	/**
	 * Posts user_id to the member-delete endpoint for the group. On "ok" it removes every local
	 * Member row with that group_id and notifies observers; a JSON parse error gives false.
	 */
	public boolean leaveGroup(int groupId, int userId) throws IOException, HttpUtility.HttpPostException {

		String url = getBaseURL()
				+ String.format(getContext().getString(R.string.api_path_group_member_del), groupId);


		ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
		nameValuePairs.add(new BasicNameValuePair("user_id", String.valueOf(userId)));

		String response;
		try {
			response = httpPost(url, nameValuePairs);
			Log.i(TAG, "response:" + response);
			JSONObject res = toJSONObject(response);

			String status = res.getString("data");

			if (status.toLowerCase().equals("ok")) {

				getContext().getContentResolver().delete(KatsuuraProvider.Member.CONTENTS_URI, "group_id" + "=?", new String[]{String.valueOf(groupId)});

				getContext().getContentResolver().notifyChange(KatsuuraProvider.Member.CONTENTS_URI, null);

				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns data.message from the invite endpoint, or null when the body cannot be parsed as
	 * expected.
	 */
	public String fetchInviteUrl(int groupId, boolean qrcode) throws IOException, HttpUtility.NeedAuthenticationException {
		String url = getBaseURL()
				+ String.format(getContext().getString(R.string.api_path_invite), groupId);

		// The short form is requested only for the non-QR case, by appending "?short=1" to the
		// formatted path.
		if (!qrcode) {
			url += "?short=1";
		}

		String response = httpGet(url);

		Log.i(TAG, "response:" + url + "," + response);

		JSONObject res;
		try {
			res = toJSONObject(response);

			String message = res.getJSONObject("data").getString("message");
			return message;

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Sends a group as multipart form data and returns the group id from the server. Any
	 * server-side error, unsupported image or JSON error is thrown as an Exception whose message
	 * is meant for the caller.
	 */
	public int createGroup(Group group) throws Exception {
		String url;

		// A group whose id equals the NEW_GROUP sentinel goes to the create endpoint. Any other id
		// is formatted into the edit endpoint path.
		if(group.getGroupId() != Group.NEW_GROUP) {
			url = getBaseURL()
					+ String.format(getContext().getString(R.string.api_path_group_edit), group.getGroupId());
		} else {
			url = getBaseURL()
					+ getContext().getString(R.string.api_path_group_new);
		}

		HttpClient client = new DefaultHttpClient();
		HttpPost post = getHttpPost(url);

		try {
			MultipartEntity multipartEntity = new MultipartEntity();

			for (NameValuePair nameValuePair : group.toNameValuePairs()) {
				// Pairs with a null value are left out of the form, not sent as empty strings.
				if (nameValuePair.getValue() != null) {
					multipartEntity.addPart(nameValuePair.getName(),
							new StringBody(nameValuePair.getValue(), Charset.forName("UTF-8")));
				}
			}

			Uri uri = group.getThumbnailUri();
			if (uri != null) {
				String path = Utility.getImagePath(getContext(), uri);
				// Without a file path the image cannot be used, so the whole request is abandoned
				// before anything is sent.
				if (path != null) {
					File file = new File(path);
					// The bitmap is reopened through GraphicUtil with 640 and 640 as the bounds.
					// It is written under the source file's name in the app cache directory, so a
					// later upload of a file with the same name overwrites it.
					Bitmap bitmap1 = GraphicUtil.openResizedBitmapFromContentProvider(getContext(), uri, 640, 640);
					File newFile = new File(getContext().getCacheDir(), file.getName());

					FileOutputStream out = new FileOutputStream(newFile);
					// The outer catch handles failures from close() or addPart in the inner
					// finally, so the request still goes out without an image part.
					try {
						try {
							// PNG is lossless, so Android ignores the quality value of 80 for this
							// format.
							bitmap1.compress(Bitmap.CompressFormat.PNG, 80, out);
							out.flush();
						} catch (Exception ex) {
							Log.i(TAG, ex.toString());
						} finally {
							bitmap1.recycle();
							out.close();
							multipartEntity.addPart("image", new FileBody(newFile));
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else {
					throw new Exception("サポートされていない画像です");
				}
			}

			post.setEntity(multipartEntity);

			// The status code is not checked. The body is parsed whatever the status, and its
			// "data" object decides between success and error.
			HttpResponse response = client.execute(post);

			String resultString = EntityUtils.toString(response.getEntity(),
					getContext().getString(R.string.api_encode));

			JSONObject res = this.toJSONObject(resultString);

			JSONObject data = res.getJSONObject("data");
			if (data.has("group_id")) {
				return data.getInt("group_id");
			} else {

				// Server messages are joined with newlines; errors "A" and "B" become "A\nB". The
				// Exception thrown here is not a JSONException, so it passes the catch below with
				// that text intact.
				JSONArray errors = res.getJSONObject("data").getJSONArray("errors");
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < errors.length(); i++) {
					if(i != 0) {
						sb.append("\n");
					}
					sb.append(errors.getJSONObject(i).getString("message"));
				}

				throw new Exception(sb.toString());
			}


		} catch (JSONException e) {
			// Any malformed or unexpected JSON is reported with one fixed message, and the parse
			// detail is dropped.
			throw new Exception("エラーが発生しました");
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * Parses the area group list into GroupBeans in server order. A missing or mistyped required
	 * field discards the whole list through the generic Exception. Network errors from httpGet
	 * propagate as they are.
	 */
	public ArrayList<GroupBean> fetchAreaGroupList() throws Exception {

		String url = getBaseURL()
				+ getContext().getString(R.string.api_path_area_group_list);


		ArrayList<GroupBean> groups = new ArrayList<>();

		try {
			String response = httpGet(url);

			JSONObject res = this.toJSONObject(response);

			JSONArray json_groups = res.getJSONObject("data").getJSONArray("groups");

			for (int i = 0; i < json_groups.length(); i++) {
				JSONObject json_group = json_groups.getJSONObject(i);

				GroupBean groupBean = new GroupBean();

				groupBean.id = json_group.getInt("id");
				groupBean.uuid = json_group.getString("uuid");
				groupBean.visibled = json_group.getInt("visible");
				groupBean.name = json_group.getString("name");
				groupBean.profile = json_group.getString("profile");
				groupBean.areaName = json_group.getString("area_name");
				groupBean.wardAreaName = json_group.getString("ward_area_name");
				// Any positive is_joinable value counts as joinable; 0 or a negative value does
				// not.
				groupBean.isJoinable = json_group.getInt("is_joinable") > 0;
				groupBean.iconUrl = json_group.getString("icon_url");
				groupBean.bannerUrl = json_group.getString("banner_url");
				// Only url_pc and url_sp may be null; they become empty strings, while the other
				// string fields must be present.
				groupBean.urlPc = json_group.isNull("url_pc") ? "" : json_group.getString("url_pc");
				groupBean.urlSp = json_group.isNull("url_sp") ? "" : json_group.getString("url_sp");
				groupBean.sortNumber = json_group.getInt("sort_number");

				groups.add(groupBean);
			}
		} catch (JSONException e) {
			throw new Exception("エラーが発生しました");
		}
		return groups;
	}

	/**
	 * Same parsing as the area list, read from the recognised-group endpoint.
	 */
	public ArrayList<GroupBean> fetchRecognisedGroupList() throws Exception {

		String url = getBaseURL()
				+ getContext().getString(R.string.api_path_recognised_group_list);

		ArrayList<GroupBean> groups = new ArrayList<>();

		try {
			String response = httpGet(url);

			JSONObject res = this.toJSONObject(response);

			JSONArray json_groups = res.getJSONObject("data").getJSONArray("groups");

			for (int i = 0; i < json_groups.length(); i++) {
				JSONObject json_group = json_groups.getJSONObject(i);

				GroupBean groupBean = new GroupBean();

				groupBean.id = json_group.getInt("id");
				groupBean.uuid = json_group.getString("uuid");
				groupBean.visibled = json_group.getInt("visible");
				groupBean.name = json_group.getString("name");
				groupBean.profile = json_group.getString("profile");
				groupBean.areaName = json_group.getString("area_name");
				groupBean.wardAreaName = json_group.getString("ward_area_name");
				groupBean.isJoinable = json_group.getInt("is_joinable") > 0;
				groupBean.iconUrl = json_group.getString("icon_url");
				groupBean.bannerUrl = json_group.getString("banner_url");
				groupBean.urlPc = json_group.isNull("url_pc") ? "" : json_group.getString("url_pc");
				groupBean.urlSp = json_group.isNull("url_sp") ? "" : json_group.getString("url_sp");
				groupBean.sortNumber = json_group.getInt("sort_number");

				groups.add(groupBean);
			}
		} catch (JSONException e) {
			throw new Exception("エラーが発生しました");
		}
		return groups;
	}

	/**
	 * Formats the token into the QR invite path and returns the whole response object. A non-zero
	 * "error" is thrown with the server's "message" as its text.
	 */
	public JSONObject fetchQrcodeInviteData(String token) throws Exception {

		String url = getBaseURL()
				+ String.format(getContext().getString(R.string.api_path_qrcode_invite), token);

		JSONObject res;
		try {
			String response = httpGet(url);
			Log.i("qrcode", response);

			res = this.toJSONObject(response);

			int error = res.getInt("error");
			if (error != 0) {
				throw new Exception(res.getString("message"));
			}

			return res;
		} catch (Exception ex) {
			// Every exception, including the one thrown for a server error, is logged and rethrown
			// unchanged, so the caller sees the original type and message.
			Log.e(TAG, ex.toString());
			ex.printStackTrace();
			throw ex;
		}
	}
}
