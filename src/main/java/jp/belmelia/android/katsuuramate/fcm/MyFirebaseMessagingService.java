/*
 * Turns incoming Firebase data messages into notifications and dialogs. The payload is copied into
 * a Bundle and routed by its numeric notification_type field: 1 is a chat or voice message and 10
 * is a general notice. A text message posts a system notification and then broadcasts to
 * NotificationDialogBroadcastReceiver. A voice message with the expected id_key either takes that
 * same path or downloads the voice list, stores new entries through VoiceMessageDBHelper, and
 * broadcasts a dialog request. Each notifying method fetches mNotificationManager again before
 * using it.
 */
package jp.belmelia.android.katsuuramate.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.MainActivity;
import jp.belmelia.android.katsuuramate.activity.TabLayoutActivity;
import jp.belmelia.android.katsuuramate.activity.message.PushDialogActivity;
import jp.belmelia.android.katsuuramate.broadcast.NotificationDialogBroadcastReceiver;
import jp.belmelia.android.katsuuramate.constant.GroupairConstant;
import jp.belmelia.android.katsuuramate.object.group.GroupBean;
import jp.belmelia.android.katsuuramate.provider.ImageCacheProvider;
import jp.belmelia.android.katsuuramate.provider.VoiceMessageDBHelper;
import jp.belmelia.android.katsuuramate.util.DatabaseUtil;
import jp.belmelia.android.katsuuramate.util.HttpUtility;
import jp.belmelia.android.katsuuramate.util.Log;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;
import jp.belmelia.android.katsuuramate.util.StringUtil;
import jp.belmelia.android.katsuuramate.util.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService
{
	private static final String TAG = "MyFirebaseMsgService";

	/**
	 * Reassigned from getSystemService at the start of each notify method, so no earlier value is
	 * relied on.
	 */
	private NotificationManager mNotificationManager;

	@Override
	public void onMessageReceived(RemoteMessage message)
	{
		Log.d(TAG, "From: " + message.getFrom());

		// A message with an empty data map, such as a notification-only push, is ignored.
		if (message.getData().size() == 0)
		{
			return;
		}

		Log.d(TAG, "Message data payload: " + message.getData());

		Bundle bundle = new Bundle();

		// Every value is stored as a String, so later steps parse any numbers themselves.
		for (Map.Entry<String, String> entry : message.getData().entrySet())
		{
			bundle.putString(entry.getKey(), entry.getValue());
		}

		sendNotification(bundle);
	}

	private void sendNotification(Bundle bundle)
	{
		String typeStr = bundle.getString("notification_type");

		// Without a notification_type key nothing is shown.
		if (typeStr == null)
			return;

		Log.i("sendNotification", bundle.toString());

		// A non-numeric type throws NumberFormatException, which this method does not catch.
		int type = Integer.parseInt(typeStr);

		// Types other than 1 and 10 match no case and have no effect.
		switch (type)
		{
		case 1:
			if (isVoiceMessage(bundle))
				actionVoiceMessage(bundle);
			else
			{
				showMessageNotification(bundle);
				showMessageDialog(bundle);
			}
			break;

		case 10:
			showNotifyNotification(bundle);
			break;
		}
	}

	/**
	 * Only message_category_id decides the result: 1 means a voice message. A missing or
	 * non-numeric message_id or category makes Integer.parseInt throw NumberFormatException.
	 */
	private boolean isVoiceMessage(Bundle bundle)
	{
		Log.i(TAG, "GCM:" + bundle.toString());

		int category_id;

		int messageId = Integer.parseInt(bundle.getString("message_id"));
		String messageUuid = bundle.getString("message_uuid");

		category_id = Integer.parseInt(bundle.getString("message_category_id"));

		return category_id == 1;
	}

	private void actionVoiceMessage(Bundle bundle)
	{
		String idKey = bundle.getString("id_key");

		// A missing id_key becomes empty, fails the comparison below and drops the message
		// silently.
		if (idKey == null)
			idKey = "";

		if (!idKey.equals("caddca009d6d2b14b1c22b0d0aad255f"))
			return;

		String autoPlayStr = bundle.getString("auto_play");

		// A missing or empty auto_play becomes "0", which sends the message down the plain
		// notification path.
		if (autoPlayStr == null || autoPlayStr.length() == 0)
		{
			autoPlayStr = "0";
		}

		int autoPlay = StringUtil.parseInt(autoPlayStr, 0);

		Log.i(TAG, String.format("GCM:auto_play=%d", autoPlay));

		if (autoPlay == 0)
		{
			showMessageNotification(bundle);
			showMessageDialog(bundle);
		}
		else
		{
			try
			{
				// If the cookie update fails it is only logged, and the download still runs.
				ResourceUtil.getInstance(getApplication()).updateCookie();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			downloadJson();
		}
	}

	private void showMessageNotification(Bundle bundle)
	{
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		String body = bundle.getString("subject");
		// group_id, message_id and to_group_id must all be numeric, or parsing throws before any
		// notification is built.
		int groupId = Integer.parseInt(bundle.getString("group_id"));
		int messageId = Integer.parseInt(bundle.getString("message_id"));
		int toGroupId = Integer.parseInt(bundle.getString("to_group_id"));
		String messageUuid = bundle.getString("message_uuid");
		String groupName = bundle.getString("group_name");
		String fromUserName = bundle.getString("from_user_name");

		Intent i = new Intent(this, TabLayoutActivity.class);
		i.putExtras(bundle);
		// Replaces the String value under the same key with an int, so the activity reads this key
		// as an int.
		i.putExtra("notification_type", 1);
		// Using messageId + 1 as the request code keeps PendingIntents for different messages
		// apart: message 41 uses code 42. FLAG_ONE_SHOT lets each intent fire once.
		PendingIntent contentIntent = PendingIntent.getActivity(this, messageId + 1, i, PendingIntent.FLAG_ONE_SHOT);

		NotificationCompat.Builder builder;

		builder = new NotificationCompat.Builder(this);

		builder.setSmallIcon(R.drawable.icon);
		builder.setContentTitle(groupName);
		// The collapsed text reads "sender: subject", and the ticker also adds the group name in
		// parentheses.
		builder.setContentText(String.format("%s: %s", fromUserName, body));
		builder.setTicker(String.format("%s(%s): %s", fromUserName, groupName, body));
		builder.setAutoCancel(true);
		builder.setContentIntent(contentIntent);

		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		builder.setSound(soundUri);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Android O and later require a channel; without one the notification is not shown.
			builder.setChannelId(getString(R.string.notification_channel_id));
		}

		// Each message gets its own notification ID, so a repeat push for the same messageId
		// replaces the earlier notification instead of adding another.
		mNotificationManager.notify(GroupairConstant.NOTIFICATION_ID_OFFSET_MSG + messageId, builder.build());
	}

	private void showMessageDialog(Bundle bundle)
	{
		// 少し待ってからダイアログ表示イベントを発行する
		SystemClock.sleep(1000);
		// The explicit intent names the receiver class, so only that receiver gets the bundle.
		Intent intent = new Intent(this, NotificationDialogBroadcastReceiver.class);
		intent.putExtras(bundle);
		sendBroadcast(intent);
	}

	/**
	 * Returns null on API level Honeycomb or lower, for an unknown group, for an empty icon URL,
	 * when no row is cached or when the blob is empty. Otherwise it decodes the image column of
	 * the first row.
	 */
	private Bitmap getGroupThumbnail(int room_id)
	{
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB)
		{
			return null;
		}

		GroupBean group = DatabaseUtil.getGroupBean(getApplicationContext(), room_id);

		if (group == null)
			return null;

		if (group.iconUrl == null || group.iconUrl.length() <= 0)
			return null;

		// The cache is looked up by appending "key=" and the URL-encoded icon URL to the
		// provider's filter URI.
		String uriStr = ImageCacheProvider.CONTENT_URI_FILTER.toString() + "key=" + Uri.encode(group.iconUrl);
		Uri uri = Uri.parse(uriStr);

		Cursor cursor = getContentResolver().query(uri, new String[] { "image" }, null, null, null);

		if (cursor == null || cursor.getCount() <= 0)
			return null;

		cursor.moveToFirst();

		Bitmap bitmap;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		byte[] blob = cursor.getBlob(0);

		if (blob.length <= 0)
			return null;

		bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length, opts);

		return bitmap;
	}

	private void launchApplication()
	{
		Intent i = new Intent(this, MainActivity.class);
		// Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

	/**
	 * Fetches the voice message list from the base URL plus the voice API path and reads
	 * data.voices. Any JSONException, including a missing field in one entry, ends the whole loop,
	 * so later entries are not stored and no broadcast is sent.
	 */
	private void downloadJson()
	{
		String uri = Utility.getBaseUrl(this) + getApplication().getString(R.string.api_path_message_voice_json);
		Log.i(TAG, uri);

		try
		{
			HttpUtility task = new HttpUtility(getApplication());

			String responce = task.httpGet(uri);
			JSONObject json = task.toJSONObject(responce);

			if (json == null)
				return;

			Log.i(TAG, responce);

			try
			{
				VoiceMessageDBHelper db = new VoiceMessageDBHelper(getApplicationContext());

				JSONArray voices = json.getJSONObject("data").getJSONArray("voices");
				boolean emergency = false;

				for (int i = 0; i < voices.length(); i++)
				{
					JSONObject voice = voices.getJSONObject(i);

					int message_id = voice.getInt("message_id");

					String m4a_url = voice.getString("m4a_url");

					if (m4a_url == null || m4a_url.length() == 0)
					{
						m4a_url = "";
					}

					String messageUuid = voice.getString("message_uuid");

					// A UUID that is not exactly 32 characters is blanked so the validity check
					// below rejects it.
					if (messageUuid == null || messageUuid.length() != 32)
					{
						messageUuid = "";
					}

					String title = voice.getString("title");

					if (title == null || title.length() == 0)
					{
						title = "";
					}

					int priority = voice.getInt("priority");

					// For example, message_id 5 with a 31-character UUID is blanked above and
					// skipped here. Skipped entries can neither be stored nor set emergency.
					if (message_id < 1 || messageUuid.length() != 32)
						continue;

					if (priority == 0)
					{
						// A priority of 0 on any valid entry marks the whole batch as an
						// emergency.
						emergency = true;
					}

					String modified = voice.getString("modified");

					// Entries already stored are left untouched, so downloading the same list
					// again adds no duplicates.
					if (!db.hasRow(message_id))
					{
						db.insertVoiceMessage(message_id, messageUuid, priority, m4a_url, title, modified);
					}
				}

				// The static flag is set before broadcasting. While it stays true, later downloads
				// broadcast only when they contain an emergency entry.
				if (emergency || !PushDialogActivity.active)
				{
					Log.i("downloadJson", "emergency || !PushDialogActivity.active");
					PushDialogActivity.active = true;
					// The bundle carries only the emergency flag and auto_play "1", with no
					// per-message fields.
					Bundle bundle = new Bundle();
					bundle.putBoolean("emergency", emergency);
					bundle.putString("auto_play", "1");
					Intent intent = new Intent(this, NotificationDialogBroadcastReceiver.class);
					intent.putExtras(bundle);
					sendBroadcast(intent);
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		catch (HttpUtility.NeedAuthenticationException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void showNotifyNotification(Bundle bundle)
	{
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		String subjectString = bundle.getString("subject");
		String bodyString = bundle.getString("body");

		// A missing subject or body is shown as empty text rather than null.
		if (subjectString == null)
			subjectString = "";
		if (bodyString == null)
			bodyString = "";

		// Request code 0 and flags 0 make repeated notices reuse one matching PendingIntent.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);

		// BigTextStyle lets the expanded notification show the whole body, while the collapsed
		// view shows one line.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.icon).setContentTitle(subjectString)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(bodyString)).setContentText(bodyString).setAutoCancel(true);
		mBuilder.setContentIntent(contentIntent);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			mBuilder.setChannelId(getString(R.string.notification_channel_id));
		}

		// The fixed ID means each new notice replaces the previous one. It also equals the ID a
		// chat message with messageId 0 would use.
		mNotificationManager.notify(GroupairConstant.NOTIFICATION_ID_OFFSET_MSG, mBuilder.build());
	}
}
