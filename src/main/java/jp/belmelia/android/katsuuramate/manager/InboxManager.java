/*
 * Downloads a group's inbox and mirrors it into the provider's GroupInbox table. Received items
 * are inserted, and then the same group's stored items not in the reply are deleted. Observers are
 * notified only after both steps succeed.
 */
package jp.belmelia.android.katsuuramate.manager;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.provider.KatsuuraProvider;
import jp.belmelia.android.katsuuramate.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class InboxManager extends BaseManager {
	public static final String TAG = InboxManager.class.getSimpleName();

	public InboxManager(Context context) {
		super(context);
	}

	/**
	 * Returns true only after a 200 reply is parsed and stored; any other status or any exception
	 * gives false. The client is shut down in finally.
	 */
	public boolean downloadInbox(int groupId) {
		String url = getBaseURL()
				+ String.format(getContext().getString(R.string.api_path_group_inbox), groupId);

		Log.i(TAG, url);
		HttpClient client = new DefaultHttpClient();
		HttpGet get = getHttpGet(url);
		try {
			HttpResponse response = client.execute(get);
			int status_code = response.getStatusLine().getStatusCode();
			if (status_code == HttpStatus.SC_OK) {

				String s = EntityUtils.toString(response.getEntity(),
						getContext().getString(R.string.api_encode));
				Log.i(TAG, "response:" + s);
				JSONObject json = toJSONObject(s);

				JSONArray inboxList = json
						.getJSONObject("data").getJSONArray("inbox");


				ArrayList<String> selections = new ArrayList<>();
				ArrayList<String> selectionArgs = new ArrayList<>();

				for (int i = 0; i < inboxList.length(); i++) {
					JSONObject item = inboxList.getJSONObject(i);

					ContentValues values = new ContentValues();

					String[] fields = {
							"id",
							"group_id",
							"created",
							"modified",
							"message_type",
							"json"};
					for (String field : fields) {
						// group_id comes from the method argument, not from the item JSON, so
						// every row is filed under the requested group.
						if (field.equals("group_id")) {
							values.put(field, String.valueOf(groupId));
						} else if (field.equals("json")) {
							values.put(field, item.toString());
						} else {
							values.put(field, item.getString(field));
						}
					}

					getContext().getContentResolver().insert(Uri.parse(KatsuuraProvider.GroupInbox.CONTENTS_URI + "?"), values);

					// Items are matched on the pair (message_type, id). A row is kept only if it
					// equals some received pair. With received pairs (a,1) and (b,2), a stored row
					// (a,2) differs from both and is deleted.
					selections.add(String.format("(%s!=? or %s!=?)", "message_type", "id"));
					selectionArgs.add(item.getString("message_type"));
					selectionArgs.add(item.getString("id"));
				}

				StringBuilder sb = new StringBuilder();
				// The group id is an int written straight into the selection, so only that group's
				// rows are affected. With no items the selection is just "group_id=N", which
				// clears the group's whole inbox.
				sb.append(String.format("%s=%d", "group_id", groupId));
				if (selections.size() > 0) {
					sb.append(" and ");
					sb.append(TextUtils.join(" and ", selections));
				}

				getContext().getContentResolver().delete(KatsuuraProvider.GroupInbox.CONTENTS_URI, sb.toString(), selectionArgs.toArray(new String[0]));

				//指定のcontentsUriとその下位階層のcontentsUriへの変更を監視するオブザーバーに通知
				getContext().getContentResolver().notifyChange(KatsuuraProvider.GroupInbox.CONTENTS_URI, null);

				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}

		return false;
	}

}
