/*
 * Downloads a group's member list and mirrors it into the provider's GroupMember table. Received
 * users are inserted, and that group's rows whose user is not in the reply are deleted. Observers
 * of the URI are notified only after both steps.
 */
package jp.belmelia.android.katsuuramate.manager;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.provider.KatsuuraProvider;
import jp.belmelia.android.katsuuramate.util.HttpUtility;
import jp.belmelia.android.katsuuramate.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberManager extends BaseManager {
    public static final String TAG = MemberManager.class.getSimpleName();

    public MemberManager(Context context) {
        super(context);
    }

    /**
     * JSON errors give false. IOException and NeedAuthenticationException from httpGet reach the
     * caller.
     */
    public boolean downloadMembers(int groupId) throws IOException, HttpUtility.NeedAuthenticationException {

        String url = getBaseURL()
                + String.format(getContext().getString(R.string.api_path_member_list), groupId);

        try {
            String response = httpGet(url);

            Log.i(TAG, "0823:response:" + response);

            JSONObject res = this.toJSONObject(response);

            JSONArray users = res.getJSONObject("data").getJSONArray("users");

            ArrayList<String> ids = new ArrayList<>();
            ArrayList<String> ph = new ArrayList<>();
            for (int i = 0; i < users.length(); i++) {
                JSONObject obj = users.getJSONObject(i);

                ContentValues values = new ContentValues();

                String[] fields = new String[]{
                        "group_id",
                        "name"};
                // group_id and name come from each user object. The server's "id" is then stored
                // as user_id, and the second put of "name" writes the same value again.
                for (String field : fields) {
                    values.put(field, obj.getString(field));
                }

                values.put("user_id", obj.getInt("id"));
                values.put("name", obj.getString("name"));

                getContext().getContentResolver().insert(KatsuuraProvider.GroupMember.CONTENTS_URI, values);

                ids.add(obj.getString("id"));
                ph.add("?");

            }

            StringBuilder stringBuilder = new StringBuilder();
            // The delete is limited to the requested group, whose id is written in directly. With
            // users 4 and 9 it becomes "group_id=N and user_id not in (?,?)" with args ["4","9"].
            // With no users only "group_id=N" remains, which matches every member row of that
            // group.
            stringBuilder.append(String.format("%s=%d", "group_id", groupId));
            if (ph.size() > 0) {
                stringBuilder.append(" and ");
                stringBuilder.append("user_id");
                stringBuilder.append(" not in (");
                stringBuilder.append(TextUtils.join(",", ph));
                stringBuilder.append(")");
            }
            getContext().getContentResolver().delete(KatsuuraProvider.GroupMember.CONTENTS_URI, stringBuilder.toString(), ids.toArray(new String[]{}));

            //指定のcontentsUriとその下位階層のcontentsUriへの変更を監視するオブザーバーに通知
            getContext().getContentResolver().notifyChange(KatsuuraProvider.GroupMember.CONTENTS_URI, null);

            return true;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

}
