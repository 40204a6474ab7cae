/*
 * Registers and unregisters this device's push token with the server by posting form parameters.
 * Two registration variants exist, one of which also sends a language. Each method returns true
 * only when the response's data string is "ok" in any case. Otherwise it logs that value and
 * returns false. JSON parse errors also give false, while IO and post failures propagate to the
 * caller.
 */
package jp.belmelia.android.katsuuramate.manager;

import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.util.ArrayList;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.util.HttpUtility;
import jp.belmelia.android.katsuuramate.util.Log;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceManager extends BaseManager{
    public static final String TAG = "DeviceManager";

    public DeviceManager(Context context){
        super(context);
    }

    /**
     * Registers the token, labelling the device as "MANUFACTURER MODEL" from Build and sending
     * type "google".
     */
    public boolean postRegistrationId(String regId) throws IOException, HttpUtility.HttpPostException {
        String url = getBaseURL() + getContext().getString(R.string.api_path_add_device);

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("type", "google"));
        params.add(new BasicNameValuePair("device", String.format("%s %s", Build.MANUFACTURER, Build.MODEL)));
        params.add(new BasicNameValuePair("token", regId));

        String result = httpPost(url, params);
        Log.i(TAG, "response:" + result);
        try {
            JSONObject json = toJSONObject(result);
            String data = json.getString("data");
            // Any data value other than "ok" is logged at debug level and falls through to return
            // false.
            if(data != null && data.toLowerCase().equals("ok")){
                return true;
            }else{
                Log.d(TAG, data);
            }

        }catch(JSONException e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same as postRegistrationId, but it posts to the api_path_add_device_wl endpoint and adds a
     * language parameter.
     */
    public boolean postTokenWL(String regId, String language) throws IOException, HttpUtility.HttpPostException {
        String url = getBaseURL() + getContext().getString(R.string.api_path_add_device_wl);

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("type", "google"));
        params.add(new BasicNameValuePair("device", String.format("%s %s", Build.MANUFACTURER, Build.MODEL)));
        params.add(new BasicNameValuePair("token", regId));
        params.add(new BasicNameValuePair("language", language));

        String result = httpPost(url, params);
        Log.i(TAG, "response:" + result);
        try {
            JSONObject json = toJSONObject(result);
            String data = json.getString("data");
            if (data != null && data.toLowerCase().equals("ok")) {
                return true;
            } else {
                Log.d(TAG, data);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Unregisters the token; only the token is sent, without the type or device fields.
     */
    public boolean removeRegistrationId(String regId) throws IOException, HttpUtility.HttpPostException {
        String url = getBaseURL() + getContext().getString(R.string.api_path_del_device);

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("token", regId));

        String result = httpPost(url, params);
        Log.i(TAG, "response:" + result);
        try {
            JSONObject json = toJSONObject(result);
            String data = json.getString("data");
            if(data != null && data.toLowerCase().equals("ok")){
                return true;
            }else{
                Log.d(TAG, data);
            }

        }catch(JSONException e){
            e.printStackTrace();
        }

        return false;
    }
}
