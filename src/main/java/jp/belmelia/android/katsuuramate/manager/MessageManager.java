/*
 * Keeps the app's message data in step with a web API and the local content provider. Each
 * download method builds a URL from the base URL and a formatted string resource, then fetches and
 * parses the JSON reply. It writes rows to the inbox or outbox table of KatsuuraProvider and then
 * notifies that table's observers. List downloads also delete local rows for the group that the
 * server no longer returns, while detail downloads flatten nested text and voice fields into the
 * stored JSON. Posting a text message takes two calls: one creates the message, and a second calls
 * the send endpoint with the id or ids it returned.
 */
package jp.belmelia.android.katsuuramate.manager;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.exception.InvalidParameterException;
import jp.belmelia.android.katsuuramate.object.Message.TextMessage;
import jp.belmelia.android.katsuuramate.provider.KatsuuraProvider;
import jp.belmelia.android.katsuuramate.util.HttpUtility;
import jp.belmelia.android.katsuuramate.util.Log;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;
import jp.belmelia.android.katsuuramate.util.StringUtil;
import jp.belmelia.android.katsuuramate.util.UserAgentUtil;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on base-class helpers for the base URL, HTTP GET and POST, and JSON parsing. Every method
 * needs the Context given to the constructor for string resources and the content resolver.
 */
public class MessageManager extends BaseManager {

	public static final String TAG = "MessageManager";

	public MessageManager(Context context) {
		super(context);
	}
	
	/**
	 * Replaces the local inbox rows of one group with the server's list and returns true. A
	 * JSONException or NullPointerException during parsing is printed and gives false, while an
	 * IOException goes to the caller.
	 */
	public boolean downloadInboxMessageList(int groupId) throws IOException {
		try {
			String url = getBaseURL() + String.format(this.getContext().getString(R.string.api_path_message_list),
					groupId);
			String str = httpGet(url);
			Log.i("downloadInboxMessageList:", str);
			JSONObject result = toJSONObject(str);
			JSONObject data = result.getJSONObject("data");
			JSONArray arr = data.getJSONArray("messages");

			// The two lists grow in step, one id and one "?" per message, so the delete selection
			// below has exactly as many placeholders as arguments.
			ArrayList<String> message_ids = new ArrayList<String>();
			ArrayList<String> message_ids_marks = new ArrayList<String>();
			for (int i = 0; i < arr.length(); i++) {
				JSONObject item = arr.getJSONObject(i);
				ContentValues values = new ContentValues();
				String[] keys = new String[] {
						"id",
						"read",
						"created",
						"to_group_id",
						"modified",
						"json",
				};
				// The "json" column holds the whole message object as text. Every other key is
				// copied as a string, and a key that is missing or JSON null is left out of the
				// row.
				for (String key : keys) {
					if (key.equals("json")) {
						values.put(key, item.toString());
					} else {
						if (!item.isNull(key)) {
							values.put(key, item.getString(key));
						}
					}
				}

				this.getContext().getContentResolver().insert(KatsuuraProvider.Message.CONTENTS_URI, values);

				// getString throws when a message has no "id", so the method returns false after
				// the rows before it were already inserted.
				message_ids.add(item.getString("id"));
				message_ids_marks.add("?");
			}

			// For group 5 with returned ids 10 and 11 this builds "to_group_id=5 and id not in
			// (?,?)" with arguments {"10","11"}. An empty list leaves just "to_group_id=5", which
			// deletes every local row of that group.
			StringBuilder sb = new StringBuilder();
			sb.append(String.format("%s=%d", "to_group_id", groupId));
			if (message_ids_marks.size() > 0) {
				sb.append(" and id not in (");
				sb.append(TextUtils.join(",", message_ids_marks));
				sb.append(")");
			}
			this.getContext().getContentResolver()
					.delete(KatsuuraProvider.Message.CONTENTS_URI, sb.toString(),
							message_ids.toArray(new String[] {}));
			// Observers of the inbox URI are notified once, after all inserts and the delete.
			this.getContext().getContentResolver().notifyChange(KatsuuraProvider.Message.CONTENTS_URI, null);
			return true;
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Performs the same sync as the inbox list, but for sent messages: rows go to the outbox table
	 * with its own columns and are matched on group_id.
	 */
	public boolean downloadOutboxMessageList(int groupId)
			throws IOException {

		try {

			String url = getBaseURL() + String
					.format(this.getContext().getString(R.string.api_path_message_sent_list),
							groupId);

			String str = httpGet(url);

			JSONObject result = toJSONObject(str);
			JSONObject data = result.getJSONObject("data");
			JSONArray arr = data.getJSONArray("messages");

			ArrayList<String> message_ids = new ArrayList<String>();
			ArrayList<String> message_ids_marks = new ArrayList<String>();
			for (int i = 0; i < arr.length(); i++) {
				JSONObject item = arr.getJSONObject(i);

				ContentValues values = new ContentValues();
				String[] keys = new String[] {
						"id",
						"group_id",
						"from_user_id",
						"reserved",
						"sent",
						"created",
						"delivery_datetime",
						"modified",
						"json", };
				for (String key : keys) {
					if (key.equals("json")) {
						values.put(key, item.toString());
					} else {
						if (!item.isNull(key)) {
							values.put(key, item.getString(key));
						}
					}
				}

				this.getContext().getContentResolver().insert(KatsuuraProvider.OutboxMessage.CONTENTS_URI, values);

				message_ids.add(item.getString("id"));
				message_ids_marks.add("?");
			}

			StringBuilder sb = new StringBuilder();
			// The outbox selection filters on group_id rather than to_group_id, and the same
			// empty-list rule applies.
			sb.append(String.format("%s=%d", "group_id", groupId));
			if (message_ids_marks.size() > 0) {
				sb.append(" and id not in (");
				sb.append(TextUtils.join(",", message_ids_marks));
				sb.append(")");
			}
			this.getContext().getContentResolver()
					.delete(KatsuuraProvider.OutboxMessage.CONTENTS_URI, sb.toString(),
							message_ids.toArray(new String[] {}));

			this.getContext().getContentResolver().notifyChange(KatsuuraProvider.OutboxMessage.CONTENTS_URI, null);
			return true;
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * メッセージの削除
	 * 
	 * @param message_id
	 * @param sent
	 *            false=受信, true=送信済
	 * @return JSON の解析に失敗した場合は false
	 */
	public boolean removeMessage(int message_id, boolean sent)
			throws IOException,
			HttpUtility.NeedAuthenticationException {
		// The sent flag picks both the API path and, below, which local table loses the row.
		String url;
		if (sent) {
			url = this.getBaseURL() + String
					.format(this.getContext().getString(R.string.api_path_message_sent_del),
							message_id);
		} else {
			url = this.getBaseURL() + String
					.format(this.getContext().getString(R.string.api_path_message_del),
							message_id);
		}

		try {
			JSONObject obj = toJSONObject(httpGet(url));

			// The local row is deleted only when "data" equals "ok", ignoring case. Any other
			// value still returns true, because true here only means the reply parsed; a missing
			// "data" key gives false.
			if (obj.getString("data").toLowerCase().equals("ok")) {
				if (sent) {
					String[] selectionArgs = new String[] { String.valueOf(message_id) };
					this.getContext().getContentResolver().delete(KatsuuraProvider.OutboxMessage.CONTENTS_URI,
							"id = ?", selectionArgs);
				} else {
					String[] selectionArgs = new String[] { String.valueOf(message_id) };
					this.getContext().getContentResolver().delete(KatsuuraProvider.Message.CONTENTS_URI,
							"id = ?", selectionArgs);
				}
			}
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 受信メッセージを取得する(テキスト、音声)
	 * 
	 * @param groupId
	 * @param messageId
	 * @return JSON の解析に失敗した場合は false
	 */
	public boolean downloadMessage(int groupId, int messageId)
			throws IOException, HttpUtility.NeedAuthenticationException {

		String url = this.getBaseURL() + String
				.format(this.getContext().getString(R.string.api_path_message_show), messageId);

		Log.i(TAG, url);

		try {
			String str = httpGet(url);

			Log.i("downloadMessage", str);

			JSONObject result = toJSONObject(str);

			// Reads the single message object under data.message, so a reply without either key
			// ends in JSONException and false.
			JSONObject data = result.getJSONObject("data");
			JSONObject item = data.getJSONObject("message");

			// Fields of the nested "text" object are copied to the top level, so the stored json
			// column carries body, attachment flag and mime directly. exists_attachment becomes a
			// boolean that is true only for the integer 1.
			if (item.has("text")) {
				JSONObject obj = item.getJSONObject("text");
				if (obj.has("body")) {
					item.put("body", obj.getString("body"));
				}
				if (obj.has("exists_attachment")) {
					item.put("exists_attachment", obj.getInt("exists_attachment") == 1);
				}

				if (obj.has("mime")) {
					if (obj.isNull("mime")) {
						// In org.json, put with a null value removes the key, so a JSON-null mime
						// ends up absent from the stored object.
						item.put("mime", null);
					} else {
						item.put("mime", obj.getString("mime"));
					}

				}
			}

			// From "voice", recording_time is copied, and body_text is always set, to an empty
			// string when the voice object lacks it.
			if (item.has("voice")) {
				JSONObject obj = item.getJSONObject("voice");
				if (obj.has("recording_time")) {
					item.put("recording_time", obj.getString("recording_time"));
				}
				if (obj.has("body_text")) {
					String body_text = obj.getString("body_text");
					if (body_text == null) {
						body_text = "";
					}
					item.put("body_text", body_text);
				} else {
					item.put("body_text", "");
				}
			}

			ContentValues values = new ContentValues();
			ContentValues json_values = new ContentValues();
			String[] keys = new String[] {
					"id",
					"read",
					"to_group_id",
					"created",
					"modified",
					"json",
			};
			// Unlike the list sync, to_group_id is read with getString and no null check, so a
			// detail reply without that key makes the method return false.
			for (String key : keys) {
				if (key.equals("to_group_id")) {
					values.put(key, item.getString(key));
					json_values.put(key, String.valueOf(groupId));
				} else if (key.equals("json")) {
					values.put(key, item.toString());
					json_values.put(key, item.toString());
				} else {
					if (!item.isNull(key)) {
						values.put(key, item.getString(key));
						json_values.put(key, item.getString(key));
					}
				}
			}

			// fetch_detail=1 marks the row as holding the full message rather than the list
			// summary.
			values.put("fetch_detail", 1);
			json_values.put("fetch_detail", 1);

			this.getContext().getContentResolver().insert(KatsuuraProvider.Message.CONTENTS_URI, values);

			this.getContext().getContentResolver().notifyChange(KatsuuraProvider.Message.CONTENTS_URI, null);
			return true;

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;

	}

	/**
	 * 送信済メッセージを取得する
	 * 
	 * @param groupId
	 * @param messageId
	 * @return JSON の解析に失敗した場合は false
	 */
	public boolean downloadOutboxMessage(int groupId, int messageId)
			throws IOException, HttpUtility.NeedAuthenticationException {

		// Mirrors downloadMessage for a sent message. From voice only recording_time is flattened,
		// and the row goes to the outbox table.
		String url = this.getBaseURL() + String
				.format(this.getContext().getString(R.string.api_path_message_show_sent),
						messageId);

		Log.i(TAG, url);

		try {
			String str = httpGet(url);

			JSONObject result = toJSONObject(str);

			JSONObject data = result.getJSONObject("data");
			JSONObject item = data.getJSONObject("message");

			if (item.has("text")) {
				JSONObject obj = item.getJSONObject("text");
				if (obj.has("body")) {
					item.put("body", obj.getString("body"));
				}
				if (obj.has("exists_attachment")) {
					item.put("exists_attachment", obj.getInt("exists_attachment") == 1);
				}
				if (obj.has("mime")) {
					// The same null rule as the inbox detail applies: a JSON-null mime removes the
					// key.
					item.put("mime", obj.isNull("mime") ? null : obj.getString("mime"));
				}
			}

			if (item.has("voice")) {
				JSONObject obj = item.getJSONObject("voice");
				if (obj.has("recording_time")) {
					item.put("recording_time", obj.getString("recording_time"));
				}
			}

			ContentValues values = new ContentValues();
			String[] keys = new String[] {
					"id",
					"group_id",
					"from_user_id",
					"reserved",
					"sent",
					"created",
					"delivery_datetime",
					"modified",
					"json",
			};
			for (String key : keys) {
				if (key.equals("json")) {
					values.put(key, item.toString());
				} else {
					if (!item.isNull(key)) {
						values.put(key, item.getString(key));
					}
				}
			}

			// The outbox row gets the same full-detail marker as inbox rows.
			values.put("fetch_detail", 1);

			this.getContext().getContentResolver().insert(KatsuuraProvider.OutboxMessage.CONTENTS_URI, values);

			this.getContext().getContentResolver().notifyChange(KatsuuraProvider.OutboxMessage.CONTENTS_URI, null);
			return true;

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;

	}

	/**
	 * 予約送信可能な時刻の取得
	 * 
	 * @return JSON の解析に失敗した場合は false
	 * @throws IOException
	 * @throws HttpUtility.NeedAuthenticationException
	 */
	public boolean downloadReservationTimes()
			throws IOException, HttpUtility.NeedAuthenticationException {
		try {
			// Fetches the times at which reserved sending is allowed and stores them as one
			// preference string.
			String url = this.getBaseURL() + this.getContext()
					.getString(R.string.api_path_reservation_times);
			Log.i(TAG, url);
			String str = httpGet(url);
			Log.i(TAG, "0821:response:" + str);

			JSONObject result = toJSONObject(str);

			JSONObject data = result.getJSONObject("data");
			JSONArray arr = data.getJSONArray("reservation_times");

			StringBuilder time_list = new StringBuilder();
			// Joins each entry's "time" with commas: entries "09:00" and "12:00" give
			// "09:00,12:00". An empty array stores an empty string.
			for (int i = 0; i < arr.length(); i++) {
				JSONObject item = arr.getJSONObject(i);
				if (time_list.length() > 0) {
					time_list.append(",");
				}
				time_list.append(item.getString("time"));
			}

			ResourceUtil res = new ResourceUtil(getContext());
			// The preference is overwritten on every successful call, so readers always see the
			// latest list.
			res.putPreferenceString("reservation_times", time_list.toString());

			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;

	}

	public JSONObject fetchVoiceJson()
			throws IOException, HttpUtility.NeedAuthenticationException {
		// Returns the "data" object of the voice JSON endpoint, or null when the reply cannot be
		// parsed.
		String url = this.getBaseURL() + String
				.format(this.getContext().getString(R.string.api_path_message_voice_json));

		Log.i(TAG, url);

		String str;

		try {
			str = httpGet(url);

			Log.i(TAG, "response:" + str);

			return toJSONObject(str).getJSONObject("data");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	public boolean read(int id)
			throws IOException, HttpUtility.NeedAuthenticationException {
		// Marks a message read on the server and, only when the reply's data is "ok", in the local
		// inbox too. It returns true only in that case.
		String url = this.getBaseURL() + String
				.format(this.getContext().getString(R.string.api_path_message_read), id);

		String str;

		try {
			str = httpGet(url);

			Log.i(TAG, "response:" + str);

			JSONObject obj = toJSONObject(str);

			if (obj.getString("data").toLowerCase().equals("ok")) {
				ContentValues values = new ContentValues();
				values.put("read", 1);

				// The row URI is the inbox URI plus "/" and the id, so id 42 targets ".../42". The
				// update sets read=1 with no selection.
				Uri uri = Uri.parse(KatsuuraProvider.Message.CONTENTS_URI.toString() + "/" + String.valueOf(id));

				this.getContext().getContentResolver().update(uri, values, null, null);

				this.getContext().getContentResolver().notifyChange(KatsuuraProvider.Message.CONTENTS_URI, null);
				return true;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return false;

	}

	/**
	 * Throws InvalidParameterException naming the first required key, in this order, that no pair
	 * carries; pairs with extra or repeated names pass.
	 */
	private void validate(ArrayList<NameValuePair> values) throws InvalidParameterException {
		String[] validate_required_keys = new String[] {
				"group_id",
				"group_uuid",
				"message_category_id",
				"message_type_id",
				"send_all_members",
				"title",
				"body",
		};

		ArrayList<String> keys = this.getAllKeys(values);

		for (String key : validate_required_keys) {
			if (!keys.contains(key)) {
				throw new InvalidParameterException(key);
			}
		}
	}
	
	/**
	 * Collects pair names in their original order, keeping duplicates, sized up front to the
	 * number of pairs.
	 */
	private ArrayList<String> getAllKeys(ArrayList<NameValuePair> values) {

		ArrayList<String> keys = new ArrayList<String>(values.size());

		for (NameValuePair value : values) {
			keys.add(value.getName());
		}
		return keys;
	}

	/**
	 * Validates the pairs, uploads them with any attachment, then triggers sending. It returns a
	 * TextMessage holding only the id and uuid, or null when the reply's data is neither an object
	 * nor an array or the JSON fails.
	 */
	public TextMessage postTextMessage(TextMessage message) throws HttpUtility.HttpPostException, IOException,
			InvalidParameterException, HttpUtility.NeedAuthenticationException {

		validate(message.getValuePairs());

		HttpUtility client = new HttpUtility(this.getContext());

		// The attachment is added to this dedicated HttpUtility instance before the post, so it
		// travels in the same request as the pairs.
		if (message.getAttachment() != null) {
			client.addFile(message.getAttachment());
		}

		String url = this.getBaseURL() + this.getContext()
				.getString(R.string.api_path_message_new);

		try {
			int message_id = -1;
			String response = client.httpPost(url, message.getValuePairs());
			Log.i(TAG, "response:" + response);
			JSONObject obj = toJSONObject(response);
			Object data = obj.opt("data");

			String message_uuid = null;

			// An object reply means one message was created. Its id and uuid are read, and a GET
			// to the send endpoint for that id completes the send.
			if (data instanceof JSONObject) {
				JSONObject result = obj.getJSONObject("data");
				Log.i("object", result.toString());
				message_id = result.getInt("message_id");
				message_uuid = result.getString("message_uuid");

				url = this.getBaseURL() + String
						.format(
								this.getContext().getString(R.string.api_path_message_send),
								message_id);

				httpGet(url);
			} else if (data instanceof JSONArray) {
				// An array reply means several messages were created, one per entry, and they are
				// sent together with one POST.
				ArrayList<String> _message_id = new ArrayList<String>();

				JSONArray result = obj.getJSONArray("data");
				Log.i("array", result.toString());

				// Entries that fail to parse are skipped, and only positive ids are kept. For data
				// [{"message_id":7},{"message_id":0},{"message_id":9}], message_id becomes 7 and
				// the list is "7,9".
				for (int i = 0; i < result.length(); i++) {
					try {
						JSONObject item = result.getJSONObject(i);
						if (item != null) {
							int _id = item.getInt("message_id");
							if (_id > 0) {
								if (message_id < 0) {
									// 最初に取得した有効な値をひとつ保持
									message_id = _id;
								}
								_message_id.add(String.valueOf(_id));
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				String message_ids_str = StringUtil.joinString(_message_id, ",");
				Log.i("message_ids_str", message_ids_str);

				// multi=1 and the comma-joined ids tell the send endpoint to send all messages
				// created by this post, not only the one in the URL.
				ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("message_ids", message_ids_str));
				nvps.add(new BasicNameValuePair("multi", "1"));

				// URL変更（複数送信用）
				url = this.getBaseURL() + String
						.format(
								this.getContext().getString(R.string.api_path_message_send),
								message_id);

				httpPost(url, nvps);
			} else {
				return null;
			}

			TextMessage msg = new TextMessage();
			msg.setMessageId(message_id);
			msg.setMessageUuid(message_uuid);
			return msg;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 音声ファイルのダウンロード
	 * 
	 * @param message_id
	 * @return 保存したファイル。失敗した場合は null
	 */
	public File fetchVoiceFile(int message_id) {
		// Downloads a message's voice file into the cache directory's "sound" folder, naming it by
		// the MD5 of the URL. Later calls for the same id return the cached file without a
		// request.
		String url = getBaseURL() + String
				.format(this.getContext().getString(R.string.api_path_message_voice), message_id);

		Log.i("SoundDownloadTask", url);

		BufferedInputStream inbufSt = null;
		BufferedOutputStream outbufSt = null;

		// 保存先のディレクトリの作成
		File myDir = new File(this.getContext().getCacheDir(), "sound");
		if (!myDir.exists()) { // ディレクトリが存在しないときは、作成する
			myDir.mkdir();
		}
		// ファイル名を生成
		File file = new File(myDir, StringUtil.md5(url));

		// Only a missing file triggers a download, so a file that already exists is returned as it
		// stands.
		if (!file.exists()) {

			HttpGet request = new HttpGet(url);
			// The request carries the app's user agent, the stored encrypted cookie and an
			// XMLHttpRequest marker.
			request.setHeader("User-Agent", UserAgentUtil.getApplicationUserAgentString(getContext()));
			request.setHeader("Cookie", new ResourceUtil(getContext())
					.getPreferenceStringCrypted("Cookie", null));
			request.setHeader("X-Requested-With", "XMLHttpRequest");

			DefaultHttpClient client = new DefaultHttpClient();
			HttpResponse response;
			try {
				response = client.execute(request);
				// Any status other than 200 returns null before a file is created. The finally
				// block still shuts down the client.
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					return null;
				}
				HttpEntity entity = response.getEntity();
				InputStream in = entity.getContent();

				// BufferedInputStreamを生成し、データ読み込み中のIO待ちを削減する
				inbufSt = new BufferedInputStream(in, 10240); // 既定サイズ:10KB
				outbufSt = new BufferedOutputStream(
						new FileOutputStream(file, false), 10240);

				// Copies the body in 10 KB chunks until read returns -1, then flushes before
				// returning the file.
				byte[] mByteBuffer = new byte[10240];
				int iLength;
				// 全データを書き込むまでループ
				while (-1 != (iLength = inbufSt.read(mByteBuffer))) {
					outbufSt.write(mByteBuffer, 0, iLength);
				}
				outbufSt.flush();
				outbufSt.close();
				inbufSt.close();
				return file;

			} catch (FileNotFoundException e) {
				e.printStackTrace();
				// The partial file is deleted on an I/O failure, so a later call downloads it
				// again instead of returning a truncated cache hit.
				file.delete();
			} catch (IOException e) {
				e.printStackTrace();
				file.delete();
			} finally {
				// Closes whichever streams were opened and shuts down the connection manager on
				// every path through the try, including the early null return.
				try {
					if (outbufSt != null) {
						outbufSt.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					if (inbufSt != null) {
						inbufSt.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				client.getConnectionManager().shutdown();
			}
		} else {
			return file;
		}
		return null;
	}

}
