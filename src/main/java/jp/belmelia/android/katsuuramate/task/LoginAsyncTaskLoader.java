/*
 * Logs a user in by POSTing the user's login parameters as a form and reading a JSON reply. The
 * user comes either from a mail address and password or from the "USER" Parcelable of a Bundle. On
 * HTTP 200 the client's cookies go to syncCookies, so later loaders send the new session; a data
 * value of OK yields true and an ACTION_AUTHENTICATE broadcast, anything else false with the
 * server's messages or the caught exception.
 */
package jp.belmelia.android.katsuuramate.task;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.object.User.UserBase;
import jp.belmelia.android.katsuuramate.object.User.UserBasic;
import jp.belmelia.android.katsuuramate.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class LoginAsyncTaskLoader extends BaseAsyncTaskLoader<AsyncResult<Boolean>>{
    /* LOG TAG */
    private static final String TAG = LoginAsyncTaskLoader.class
            .getSimpleName();

    /* ユーザー情報 */
    private UserBase mUser;
    
    public static int ID = 2;
    
    public LoginAsyncTaskLoader(Context context, String mail, String password) {
        super(context);
        UserBasic user = new UserBasic();
        user.setMailAddress(mail);
        user.setPassword(password);
        this.mUser = user;
    }
    
    public LoginAsyncTaskLoader(Context context, Bundle args) {
        super(context);
        // The Bundle must hold a UserBase under "USER".
        this.mUser = (UserBase) args.getParcelable("USER");
    }
    
    @Override
    public AsyncResult<Boolean> loadInBackground() {
        // 実行結果
        AsyncResult<Boolean> result = new AsyncResult<Boolean>();
        // URL
        String url = getBaseURL() + getContext().getString(R.string.api_path_login);
        
        // HTTP
        DefaultHttpClient client = new DefaultHttpClient();
        Log.i(TAG, url);
        // Read before the try, so a null mUser throws out of loadInBackground instead of being
        // stored in the result.
        ArrayList<NameValuePair> params = mUser.getLoginParams();
        HttpPost method = getHttpPost(url);
        try {
            method.setEntity(new UrlEncodedFormEntity(params, getContext()
                    .getString(R.string.api_encode)));

            // 実行
            HttpResponse httpResponse = client.execute(method);
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            // 結果を解析
            String responseString = EntityUtils.toString(httpResponse.getEntity(), getContext().getString(R.string.api_encode));
            Log.i(TAG, "response:" + responseString);
            // Cookies are synced only for a 200 response and before the body is parsed, so a 200
            // reply whose data is not OK can still replace the stored cookie.
            if (statusCode == 200) {
                syncCookies(client.getCookieStore().getCookies());
            }
            JSONObject jObj = toJSONObject(responseString);
            
            // Success only when data is exactly the string OK; otherwise data is read as an object
            // holding an errors array.
            if("OK".equals(jObj.getString("data"))) {
                result.setData(true);
                Intent intent = new Intent();
                intent.setAction("ACTION_AUTHENTICATE");
                intent.putExtra("AUTH_ACTION", 2);
                getContext().sendBroadcast(intent);
            } else {
                result.setData(false);
                JSONArray errors = jObj.getJSONObject("data").getJSONArray(
                        "errors");
                StringBuilder message = new StringBuilder();
                // Messages are joined with newlines into the LoginException text, e.g. two errors
                // "A" and "B" give "A\nB".
                for (int i = 0; i < errors.length(); i++) {
                    if (i != 0) {
                        message.append("\n");
                    }
                    message.append(errors.getJSONObject(i).getString("message"));
                }
                Log.i(TAG, message.toString());
                result.setException(new LoginException(message.toString()));
            }
        } catch (Exception e) {
            // 例外設定
            Log.i(TAG, e.toString());
            result.setException(e);
            // Every path sets data, so callers can test the Boolean without a null check; failures
            // also carry the exception.
            result.setData(false);
        } finally {
            // The connection manager is shut down on every path, releasing this per-call client.
            client.getConnectionManager().shutdown();
        }
        return result;
    }

    public class LoginException extends Exception {
        private static final long serialVersionUID = -2623417553936350552L;

        public LoginException(String message) {
            super(message);
        }
    }
}
