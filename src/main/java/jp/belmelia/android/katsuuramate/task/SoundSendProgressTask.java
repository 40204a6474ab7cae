/*
 * Sends a recorded voice message in two HTTP steps while a horizontal progress dialog tracks the
 * upload. doInBackground reads the draft from shared preferences and builds a multipart POST to
 * the message-creation API, carrying form fields, the effect sequence and the temp sound file. The
 * returned message id or ids are passed to submit, which posts to the send API. Failures store
 * text in the voice_message_error preference for onPostExecute to show, while success clears the
 * draft preferences and broadcasts the sent message. Cancelling the dialog cancels the task, which
 * checks for it only between the two requests.
 */
package jp.belmelia.android.katsuuramate.task;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.object.SoundEffectSequence;
import jp.belmelia.android.katsuuramate.util.CustomMultiPartEntity;
import jp.belmelia.android.katsuuramate.util.Log;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;
import jp.belmelia.android.katsuuramate.util.StringUtil;
import jp.belmelia.android.katsuuramate.util.UserAgentUtil;
import jp.belmelia.android.katsuuramate.util.Utility;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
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

/**
 * The task is its own listener for the dialog's cancel event and its negative button, so both
 * paths end in onCancel and cancel(false).
 */
public class SoundSendProgressTask extends AsyncTask<Object, Integer, Boolean>
		implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {

	private String TAG = getClass().getName();
	private ProgressDialog dialog;

	private Context mContext; // コンテキスト
	private Handler handler; // ダイアログをメインスレッドで表示するためのハンドラ
	private ResourceUtil mResource;

	private int soundSeconds;
	private String[] soundEffectSequenceArray;
	/**
	 * Byte length of the multipart body. It is set from getContentLength just before execute, and
	 * the progress listener divides by it while the body is written.
	 */
	private long totalSize;

	/**
	 * コンストラクタです。
	 *
	 * @param context
	 *            ビューのコンテキスト(親Activity)
	 */
	public SoundSendProgressTask(Context context, int seconds, String[] soundEffectSequenceParam) {

		mContext = context;
		soundEffectSequenceArray = soundEffectSequenceParam;
		soundSeconds = seconds;

		mResource = ResourceUtil.getInstance(context);

		// ダイアログの準備を早めにすませておく
		dialog = new ProgressDialog(mContext);
		dialog.setTitle("メッセージ送信中");
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// A maximum of 100 matches the percentage computed from transferred bytes in the upload
		// listener.
		dialog.setMax(100);
		dialog.setProgress(0);
		dialog.setCancelable(true);
		dialog.setOnCancelListener(this);
		// The negative button routes to onClick below, which cancels the dialog and so triggers
		// onCancel.
		dialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "キャンセル", this);
	}

	@Override
	protected void onPreExecute() {
		Log.v(TAG, "onPreExecute");

		// The show is queued on the main looper rather than called directly, so it runs after
		// onPreExecute returns.
		handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				dialog.show();
			}
		});
	}

	// 非同期で実行される内容を記述
	@Override
	protected Boolean doInBackground(Object... params) {

		Log.v(TAG, "doInBackground");
		// Resets the bar to 0 before any upload bytes flow.
		publishProgress(0);

		// -1 means no id yet. The array branch relies on messageId < 0 to keep only the first
		// successful id.
		int messageId = -1;
		String messageUuid = "";
		String to_group_id = mResource.getSharedPreference().getString(
				"voice_message_to_group_id", "");
		String to_group_uuid = mResource.getSharedPreference().getString(
				"voice_message_to_group_uuid", "");
		// The default "0" does not equal "all", so with no stored recipients a single user_ids
		// field "0" is sent unless replying to the admin.
		String to_user_ids_string = mResource.getSharedPreference().getString(
				"voice_message_to_user_ids", "0");
		String reply_id = mResource.getSharedPreference().getString(
				"voice_message_reply_id", "0");
		int voice_message_bgm_id = mResource.getSharedPreference().getInt(
				"voice_message_bgm_id", 0);

		MimeTypeMap mime = MimeTypeMap.getSingleton();

		// Create a new HttpClient and Post Header
		String url = Utility.getBaseUrl(mContext)
				+ mContext.getText(R.string.api_path_message_new);

		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);
		httppost.setHeader("User-Agent",
				UserAgentUtil.getApplicationUserAgentString(mContext));
		httppost.setHeader("Cookie", new ResourceUtil(mContext)
				.getPreferenceStringCrypted("Cookie", null));

		// Add your data
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("message_category_id", "1"));
		nameValuePairs.add(new BasicNameValuePair("message_type_id", "1"));

		// 管理者宛
		if (mResource.getSharedPreference().getBoolean("MESSAGE_REPLY_TO_ADMIN", false)) {

			// Replying to the admin overrides the stored recipient list: user_ids is sent empty
			// and send_all_members is 0.
			nameValuePairs.add(new BasicNameValuePair("reply_to_admin", "1"));
			nameValuePairs.add(new BasicNameValuePair("send_all_members", "0"));
			nameValuePairs.add(new BasicNameValuePair("user_ids", ""));
		} else {
			nameValuePairs.add(new BasicNameValuePair("reply_to_admin", "0"));

			// 全員に送信
			if (to_user_ids_string.equals("all")) {
				nameValuePairs
						.add(new BasicNameValuePair("send_all_members", "1"));
				// 一部のメンバーに送信
			} else {
				nameValuePairs
						.add(new BasicNameValuePair("send_all_members", "0"));

				// A stored value such as "12,34" yields two repeated user_ids fields, 12 and 34.
				// Each pair becomes its own form part, so repeated names are kept.
				String[] to_user_ids = to_user_ids_string.split(",");
				for (int i = 0; i < to_user_ids.length; i++) {
					nameValuePairs.add(new BasicNameValuePair("user_ids",
							to_user_ids[i]));
				}
			}
		}
		// 返信の場合はreplyIdを設定
		if (!reply_id.equals("0")) {

			nameValuePairs.add(new BasicNameValuePair("reply_id", reply_id));
		}

		String message_title = mResource.getSharedPreference().getString(
				"voice_message_title", "Voice Message");
		// The preference default only applies when the key is absent; this check also replaces a
		// stored blank or whitespace-only title.
		if (message_title == null || message_title.trim().length() == 0) {

			// デフォルトタイトル
			message_title = "Voice Message";
		}
		nameValuePairs.add(new BasicNameValuePair("title", message_title));

		nameValuePairs.add(new BasicNameValuePair("body", ""));
		nameValuePairs.add(new BasicNameValuePair("group_id", to_group_id));
		nameValuePairs.add(new BasicNameValuePair("group_uuid", to_group_uuid));

		// 秒数
		nameValuePairs.add(new BasicNameValuePair("recording_time", String
				.valueOf(soundSeconds)));

		// A bgm id of 0 means no BGM. Positive ids are stock tracks sent by id, and negative ids
		// mean a user file whose path and MIME type are sent instead.
		if (voice_message_bgm_id != 0) {
			// ストックBGMを送信
			if (voice_message_bgm_id > -1) {

				nameValuePairs.add(new BasicNameValuePair("bgm_id", String
						.valueOf(voice_message_bgm_id)));
			}
			// マイBGMを送信
			else {

				String voice_message_bgm_file = mResource.getSharedPreference()
						.getString("voice_message_bgm_file", "");
				if (voice_message_bgm_file.trim().length() != 0) {
					// The extension is the text after the last dot, so "song.mp3" gives "mp3".
					// With no dot, lastIndexOf is -1 and the whole name is used; an unknown
					// extension leaves bgm_format empty.
					String voice_message_bgm_extension = voice_message_bgm_file
							.substring(voice_message_bgm_file.lastIndexOf(".") + 1);

					String voice_message_bgm_mime_type = mime
							.getMimeTypeFromExtension(voice_message_bgm_extension);

					nameValuePairs.add(new BasicNameValuePair("bgm",
							voice_message_bgm_file));
					nameValuePairs.add(new BasicNameValuePair("bgm_format",
							voice_message_bgm_mime_type != null ? voice_message_bgm_mime_type : ""));
				}
			}
		}

		// Each effect id becomes its own effect_ids field in array order, and the timings below
		// are sent the same way.
		Integer[] soundEffectIdArray = SoundEffectSequence
				.getNumberSeList(soundEffectSequenceArray);
		for (int i = 0; i < soundEffectIdArray.length; i++) {
			nameValuePairs.add(new BasicNameValuePair("effect_ids",
					String.valueOf(soundEffectIdArray[i])));
		}

		Long[] soundEffectTimingArray = SoundEffectSequence
				.getTimingList(soundEffectSequenceArray);
		for (int i = 0; i < soundEffectTimingArray.length; i++) {
			// Timings are milliseconds formatted as seconds with three decimals: 2345 becomes
			// "2.345" and 50 becomes "0.050".
			nameValuePairs.add(new BasicNameValuePair("timings",
					String.format("%d.%03d", soundEffectTimingArray[i] / 1000,
							soundEffectTimingArray[i] % 1000)));
		}

		// multipart/form
		MultipartEntity multipart = new CustomMultiPartEntity(
				new CustomMultiPartEntity.ProgressListener() {

					@Override
					public void transferred(long num) {
						// Called during upload with the running byte count; 50,000 of 200,000
						// bytes gives 25. The float division keeps partial progress from
						// truncating to 0.
						publishProgress((int) ((num / (float) totalSize) * 100));
					}
				});

		// 音声ファイルの追加
		String soundTmpPath = mResource.getTmpFolder()
				+ mContext.getString(R.string.sound_tmp_file);
		// The MIME type comes from the temp file name's extension. It is sent as format even when
		// the file is missing and no attachment part is added.
		String extension = soundTmpPath.substring(soundTmpPath.lastIndexOf(".") + 1);
		String mimeType = mime.getMimeTypeFromExtension(extension);
		// voice (record or bgm)
		File sound = new File(mResource.getTmpFolder()
				+ mContext.getString(R.string.sound_tmp_file));
		if (sound.exists()) {
			multipart.addPart("attachment", new FileBody(sound, mimeType));
		}
		nameValuePairs.add(new BasicNameValuePair("format", mimeType));

		// 緊急時
		boolean voice_message_emergencty = mResource.getSharedPreference()
				.getBoolean(
						"voice_message_emergencty",
						false);
		// 自動再生フラグ
		boolean voice_message_auto_play = mResource.getSharedPreference()
				.getBoolean(
						"voice_message_auto_play",
						false);
		// 開封通知フラグ
		boolean voice_message_require_read = mResource.getSharedPreference()
				.getBoolean(
						"voice_message_require_read",
						false);
		// ユーザ名
		String from_user_name = mResource.getSharedPreference().getString(
				"VOICE_MESSAGE_FROM_USER_NAME", "");
		nameValuePairs.add(new BasicNameValuePair("emergency",
				voice_message_emergencty ? "1" : "0"));
		nameValuePairs.add(new BasicNameValuePair("auto_play",
				voice_message_auto_play ? "1" : "0"));
		nameValuePairs.add(new BasicNameValuePair("require_read",
				voice_message_require_read ? "1" : "0"));
		nameValuePairs.add(new BasicNameValuePair("from_user_name", from_user_name));

		// 予約配信
		boolean reserved = mResource.getSharedPreference().getBoolean("RESERVED",
				false);
		nameValuePairs.add(new BasicNameValuePair("reserved", reserved ? "1" : "0"));
		nameValuePairs.add(new BasicNameValuePair("delivery_datetime", ""));
		// For reserved delivery, each non-null, non-empty entry of the RESERVATIONS JSON array is
		// joined with commas into delivery_datetimes, and multi is set to 1. The response handling
		// below accepts either one message object or an array of them.
		if (reserved) {
			ArrayList<String> deliveries = new ArrayList<String>();

			try {
				JSONArray reserved_array = mResource.getPreferenceJsonArray("RESERVATIONS");

				for (int i = 0; i < reserved_array.length(); i++) {
					if (reserved_array.isNull(i)) {
					} else {
						String a_dtl = (String) reserved_array.getString(i);
						if (a_dtl != null && a_dtl.length() > 0) {
							deliveries.add(a_dtl);
						}
					}
				}
			} catch (JSONException e) {
				// A malformed RESERVATIONS value is only logged, and the entries gathered before
				// the error are still sent.
				e.printStackTrace();
			}

			String delivery_datetimes_str = StringUtil.joinString(deliveries,
					",");
			Log.i("delivery_datetimes_str", delivery_datetimes_str);

			nameValuePairs.add(new BasicNameValuePair("delivery_datetime", ""));
			nameValuePairs.add(new BasicNameValuePair("delivery_datetimes", delivery_datetimes_str));
			// 複数配信の場合は複数のメッセージ IDが戻って来るので、送信処理を行う。
			nameValuePairs.add(new BasicNameValuePair("multi", "1"));
		} else {
			nameValuePairs.add(new BasicNameValuePair("delivery_datetime", ""));
			nameValuePairs.add(new BasicNameValuePair("delivery_datetimes", ""));
			nameValuePairs.add(new BasicNameValuePair("multi", "0"));
		}
		for (NameValuePair nvp : nameValuePairs) {
		}

		try {
			// Add your data
			for (NameValuePair nvp : nameValuePairs) {
				// Every field, repeated names included, becomes a UTF-8 text part of the same
				// multipart body as the attachment.
				multipart.addPart(nvp.getName(), new StringBody(nvp.getValue(), Charset.forName("UTF-8")));
			}
			httppost.setEntity(multipart);
			// This must be set before execute, because the progress listener reads totalSize while
			// the body is being written.
			totalSize = multipart.getContentLength();

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);

			// Read the response
			String responseBody = EntityUtils.toString(response.getEntity(),
					mContext.getString(R.string.api_encode));
			Log.i(TAG, responseBody);

			// Parse JSON
			JSONObject json = new JSONObject(responseBody.replace(
					"\ufeff", "")); // UTF-8 BOMを除去
			Object dataObject = json.get("data");

			// An object carries one created message and an array carries one per entry. Any other
			// type is turned into a JSONException so it takes the common error path.
			if (dataObject instanceof JSONObject) {
				Log.i(TAG, "dataObject instanceof JSONObject");

				JSONObject data = (JSONObject) dataObject;
				Log.i(TAG, data.toString());
				// エラー
				if (data == null) {

					Log.e(TAG, "send : data is null");
					mResource.putPreferenceString(
							"voice_message_error",
							"エラーが発生しました。");
					return false;
				}
				// optString returns an empty string for a missing key, so an absent or blank error
				// means success.
				if (data.optString("error") == null
						|| data.optString("error").trim().length() == 0) {

					messageId = data.optInt("message_id");
					messageUuid = data.optString("message_uuid");

					// optInt yields 0 when message_id is absent, so this also catches a response
					// without an id.
					if (messageId < 1) {

						Log.e(TAG, "send : error : messageId < 1");
						mResource.putPreferenceString(
								"voice_message_error",
								"音声メッセージ作成に失敗しました。");
						return false;
					}

					// Cancellation is checked here, after creation succeeded and before the send
					// request; a cancelled task returns without calling submit.
					if (this.isCancelled()) {
						return false;
					}

					// The id and uuid are stored so the success dialog's close handler can
					// broadcast them.
					mResource.putPreferenceInteger(
							"voice_message_id", messageId);
					mResource.putPreferenceString(
							"voice_message_uuid", messageUuid);

					// For a single message, submit gets no id list and so posts no body.
					return submit(messageId, null);
				} else {
					Log.e(TAG, "send : error : " + data.getString("error"));
					mResource.putPreferenceString(
							"voice_message_error",
							data.getString("error"));
					return false;
				}
			} else if (dataObject instanceof JSONArray) {
				Log.i(TAG, "dataObject instanceof JSONArray");

				ArrayList<String> message_ids = new ArrayList<String>();
				JSONArray data = (JSONArray) dataObject;
				for (int i = 0; i < data.length(); i++) {
					JSONObject atemp_json = data.getJSONObject(i);
					Log.i(TAG, atemp_json.toString());

					// エラー
					if (atemp_json == null) {

						Log.e(TAG, "send : data is null");
						mResource.putPreferenceString(
								"voice_message_error",
								"エラーが発生しました。");
						return false;
					}
					if (atemp_json.optString("error") == null
							|| atemp_json.optString("error").trim()
									.length() == 0) {
						// Entries without a positive id are skipped, and only an entry with a
						// non-blank error aborts the whole send. The first positive id and its
						// uuid become the primary message.
						int atemp_message_id = atemp_json
								.optInt("message_id");
						if (atemp_message_id > 0) {
							// メッセージ IDを保持しておく
							if (messageId < 0) {
								messageId = atemp_message_id;
								messageUuid = atemp_json.optString("message_uuid");
							}
							message_ids.add(String.valueOf(atemp_message_id));
						}
					} else {
						Log.e(TAG,
								"send : error : "
										+ atemp_json.getString("error"));
						mResource.putPreferenceString(
								"voice_message_error",
								atemp_json.getString("error"));
						return false;
					}
				}

				if (this.isCancelled()) {
					return false;
				}
				mResource.putPreferenceInteger(
						"voice_message_id", messageId);
				mResource.putPreferenceString(
						"voice_message_uuid", messageUuid);

				// メッセージ送信実装
				String multi_message_id_str = StringUtil.joinString(
						message_ids, ",");
				// submit posts to the send path of the primary id with the comma-joined list; ids
				// 10 and 11 give messageId 10 and "10,11".
				return submit(messageId, multi_message_id_str);
			} else {
				throw new JSONException("invalid data type");
			}
		} catch (JSONException e) {
			mResource.putPreferenceString("voice_message_error",
					"エラーが発生しました。");
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			mResource.putPreferenceString("voice_message_error",
					mContext.getString(R.string.error_network_connectivity));
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			mResource.putPreferenceString("voice_message_error",
					"使用できない文字が含まれています");
			e.printStackTrace();
		} catch (IOException e) {
			mResource.putPreferenceString("voice_message_error",
					mContext.getString(R.string.error_network_connectivity));
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Posts to the send API with message_id formatted into the api_path_message_send string. It
	 * returns true only when the status is 200 and the JSON data field equals "OK". Any other
	 * status or body, or any exception, stores a generic error and returns false.
	 */
	public boolean submit(int message_id, String message_ids) {
		// Create a new HttpClient and Post Header
		String url = Utility.getBaseUrl(mContext)
				+ String.format(mContext
						.getText(R.string.api_path_message_send).toString(),
						message_id);

		HttpPost httppost = new HttpPost(url);
		httppost.setHeader("User-Agent",
				UserAgentUtil.getApplicationUserAgentString(mContext));
		httppost.setHeader("X-Requested-With", "XMLHttpRequest");
		httppost.setHeader("Cookie", new ResourceUtil(mContext)
				.getPreferenceStringCrypted("Cookie", null));

		try {
			DefaultHttpClient httpclient = new DefaultHttpClient();
			// With an id list, message_ids and multi=1 are form-encoded into the body; without
			// one, the POST carries no entity.
			if (message_ids != null && message_ids.length() > 0) {
				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("message_ids",
						message_ids));
				// 複数配信の場合は複数のメッセージ IDが戻って来る
				nameValuePairs.add(new BasicNameValuePair("multi", "1"));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			}

			HttpResponse response = httpclient.execute(httppost);
			if (response.getStatusLine().getStatusCode() == 200) {
				// Read the response
				String responseBody = EntityUtils.toString(response.getEntity(),
						mContext.getString(R.string.api_encode));
				// Parse JSON
				JSONObject json = new JSONObject(responseBody.replace("\ufeff", "")); // UTF-8 BOMを除去
				String status_string = json.getString("data");
				if ("OK".equals(status_string)) {
					Log.v(TAG, "send ok");
					return true;
				}
				Log.v(TAG, "send ng");
			}
		} catch (Exception e) {
			Log.v(TAG, "send ng");
		}
		mResource.putPreferenceString("voice_message_error",
				"エラーが発生しました。");

		return false;
	}

	/**
	 * 進捗を表示するためのメソッド
	 *
	 * @param values
	 *            現在の進捗(パーセンテージ)
	 */
	protected void onProgressUpdate(Integer... values) {

		super.onProgressUpdate(values);

		// Runs on the UI thread with either the initial 0 or the percentage computed by the upload
		// listener.
		dialog.setProgress(values[0]);

		Log.v(TAG, "onProgressUpdate :" + values[0]);
	}

	@Override
	protected void onCancelled() {

		// onPostExecute is skipped for a cancelled task, so the dialog is closed here instead.
		Log.v(TAG, "onCancelled");

		// ダイアログを閉じる
		dialog.cancel();
	}

	@Override
	protected void onPostExecute(Boolean result) {

		Log.v(TAG, "onPostExecute");

		super.onPostExecute(result);
		dialog.dismiss();
		// The message shown is whatever the failing step stored in voice_message_error, or an
		// empty string if nothing was stored.
		if (!result) {

			// エラー
			AlertDialog.Builder ad = new AlertDialog.Builder(mContext);
			ad.setTitle("エラー");
			ad.setMessage(mResource.getSharedPreference().getString(
					"voice_message_error", ""));
			ad.setPositiveButton("閉じる", null);
			ad.show();
		} else {

			// OK
			AlertDialog.Builder ad = new AlertDialog.Builder(mContext);

			// RESERVED is still set at this point, because it is removed only when the close
			// button is pressed.
			boolean reserved = mResource.getSharedPreference().getBoolean(
					"RESERVED",
					false);
			if (reserved) {
				ad.setTitle("予約完了");
				ad.setMessage("配信予約設定が完了しました。");
			} else {
				ad.setTitle("送信完了");
				ad.setMessage("送信しました。");
			}
			ad.setPositiveButton("閉じる", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {
					// The close handler reads the group and the ids saved by doInBackground,
					// clears the draft and reservation preferences, then broadcasts
					// ACTION_MESSAGE_SENT with those values.
					String groupId = mResource.getSharedPreference()
							.getString(
									"voice_message_to_group_id",
									"");

					String groupUuid = mResource.getSharedPreference()
							.getString(
									"voice_message_to_group_uuid",
									"");

					int messageId = mResource.getPreferenceInteger(
							"voice_message_id", 0);

					String messageUuid = mResource.getPreferenceString(
							"voice_message_uuid", "");

					mResource
							.removePreference("voice_message_bgm_id");
					mResource
							.removePreference("voice_message_bgm_file");
					mResource.removePreference("voice_message_title");
					mResource
							.removePreference("voice_message_se_01_id");
					mResource
							.removePreference("voice_message_se_02_id");

					mResource
							.removePreference("voice_message_bgm_title");
					mResource
							.removePreference("voice_message_se_01_title");
					mResource
							.removePreference("voice_message_se_02_title");

					mResource
							.removePreference("RESERVED");
					mResource
							.removePreference("RESERVATIONS");

					mResource
							.removePreference("TMP_RESERVED");
					mResource
							.removePreference("TMP_RESERVATIONS");
					mResource
							.removePreference("TMP_RESERVATION_DATETIME");

					Intent intent = new Intent();
					intent.setAction("ACTION_MESSAGE_SENT");
					// parseInt needs voice_message_to_group_id to hold a decimal integer; with the
					// "" default it throws NumberFormatException.
					intent.putExtra("GROUP_ID", Integer.parseInt(groupId));
					intent.putExtra("GROUP_UUID", groupUuid);
					intent.putExtra("MESSAGE_ID", messageId);
					intent.putExtra("MESSAGE_UUID", messageUuid);

					mContext.sendBroadcast(intent);
					return;
				}
			});
			ad.show();
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		Log.v(TAG, "onClick");

		// Cancelling rather than dismissing makes the dialog call onCancel, so the button and the
		// back key share one path.
		this.dialog.cancel();
	}

	@Override
	public void onCancel(DialogInterface dialog) {

		Log.v(TAG, "onCancel");

		this.dialog.dismiss();

		// cancel(false) lets a running HTTP request finish. The task notices only at its
		// isCancelled checks, and onCancelled then runs instead of onPostExecute.
		this.cancel(false);
	}
}
