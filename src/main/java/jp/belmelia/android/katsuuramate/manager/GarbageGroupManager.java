/*
 * Fetches the garbage group list and stores the "groups" JSON array text in preferences under
 * "GARBAGE_GROUPS". It returns true on success, and false after logging an I/O or JSON failure.
 */
package jp.belmelia.android.katsuuramate.manager;

import android.content.Context;

import java.io.IOException;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.util.Log;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GarbageGroupManager extends BaseManager {
    public static final String TAG = "GarbageGroupManager";

    public GarbageGroupManager(Context context) {
        super(context);
    }

    public boolean fetchGarbageGroupList(){
        String url = getBaseURL() + getContext().getString(R.string.api_path_garbage_group_list);
        ResourceUtil resourceUtil = new ResourceUtil(getContext());
        // The cached value is cleared before the request, so after a failed fetch readers find
        // null rather than the previous list.
        resourceUtil.putPreferenceString("GARBAGE_GROUPS", null);
        try {
            String response = httpGet(url);
            Log.i(TAG,"response:" + response);
            JSONObject root = toJSONObject(response);
            JSONObject data = root.getJSONObject("data");
            JSONArray groups = data.getJSONArray("groups");
            // The array is written only after the envelope has been read successfully.
            resourceUtil.putPreferenceString("GARBAGE_GROUPS", groups.toString());
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Load Error " + e.getMessage());
        } catch (JSONException e) {
            Log.e(TAG, "JSON Parse Error " + e.getMessage());
        }
        return false;
    }
}
