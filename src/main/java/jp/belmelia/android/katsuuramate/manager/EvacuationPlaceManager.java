/*
 * Downloads the evacuation place list and caches the raw "evacuation_places" JSON array text in
 * preferences under "EVACUATION". It returns true on success; an I/O or JSON failure is logged,
 * returns false and leaves the previously stored value untouched.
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

public class EvacuationPlaceManager extends BaseManager {
    public static final String TAG = "EvacuationPlaceManager";

    public EvacuationPlaceManager(Context context) {
        super(context);
    }

    public boolean downloadEvacuationPlace(){
        String url = getBaseURL() + getContext().getString(R.string.uri_evacuation_json);
        try {
            String response = httpGet(url);
            Log.i(TAG,"response:" + response);
            JSONObject root = toJSONObject(response);
            JSONObject data = root.getJSONObject("data");
            JSONArray evacuations = data.getJSONArray("evacuation_places");
            //Save into preference
            ResourceUtil resourceUtil = new ResourceUtil(getContext());
            // The array is stored as serialized text, so readers must parse it back into a
            // JSONArray.
            resourceUtil.putPreferenceString("EVACUATION", evacuations.toString());
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Load Error " + e.getMessage());
        } catch (JSONException e) {
            Log.e(TAG, "JSON Parse Error " + e.getMessage());
        }
        return false;
    }
}
