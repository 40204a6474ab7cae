/*
 * Base for loaders that build Apache HttpClient GET and POST requests carrying the app's
 * User-Agent, a session cookie and an X-Requested-With header, then decode response bodies with
 * the api_encode charset. One cookie string sits in a static field shared by every subclass
 * instance; it is seeded from encrypted preferences on construction and replaced by syncCookies
 * after a login. Subclasses call the request helpers inside loadInBackground and pass the body to
 * toJSONObject.
 */
package jp.belmelia.android.katsuuramate.task;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.util.HttpUtility;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;
import jp.belmelia.android.katsuuramate.util.UserAgentUtil;
import jp.belmelia.android.katsuuramate.util.Utility;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * AsyncTaskLoaderの基底クラス
 */
public abstract class BaseAsyncTaskLoader<D> extends AsyncTaskLoader<D> {
    /* LOG TAG */
    private static final String TAG = BaseAsyncTaskLoader.class
            .getSimpleName();

    /**
     * Static, so one value is shared by all loaders in the process; null means no session cookie
     * is known yet.
     */
    private static String cookieString = null;

    public BaseAsyncTaskLoader(Context context) {
        super(context);
        // The stored cookie is read only while the static field is null; once set, later
        // constructions reuse the in-memory value.
        if(getCookieString() == null) {
            ResourceUtil resourceUtil = new ResourceUtil(getContext());
            setCookieString(resourceUtil.getPreferenceStringCrypted("Cookie", null));
        }
    }

    @Override
    protected void onStartLoading() {
        // Each start triggers a fresh load; no earlier result is cached and redelivered.
        forceLoad();
    }
    
    protected void syncCookies(List<Cookie> cookies) {
        // Each cookie overwrites the field, so only the last cookie's name=value pair is kept;
        // e.g. cookies a=1 and b=2 leave "b=2".
        for (Cookie cookie : cookies) {
            setCookieString(cookie.getName() + "=" + cookie.getValue());
        }
        // With an empty list the existing value, if any, is saved again; while it is still null
        // nothing is persisted or handed to HttpUtility.
        if (cookieString != null) {
            ResourceUtil resourceUtil = new ResourceUtil(getContext());
            resourceUtil.putPreferenceStringCrypted("Cookie", cookieString);
            HttpUtility.setCookie(cookieString);
        }
    }

    protected void setCookieString(String cookieString) {
        BaseAsyncTaskLoader.cookieString = cookieString;
    }

    protected String getCookieString() {
        return BaseAsyncTaskLoader.cookieString;
    }

    public JSONObject toJSONObject(String json) throws JSONException {
        if(json == null) {
            return null;
        } else {
            // Every U+FEFF byte order mark is removed first so a BOM-prefixed body still parses.
            return new JSONObject(json.replace("\uFEFF", ""));
        }
    }

    protected String getBaseURL() {
        return Utility.getBaseUrl(getContext());
    }

    protected String getUserAgent() {
        return UserAgentUtil
                .getApplicationUserAgentString(getContext());
    }

    /***
     * getメソッドのリクエストを生成
     *
     * @param url
     *            接続URL
     * @return HttpGet
     */
    protected HttpGet getHttpGet(String url) {
        HttpGet method = new HttpGet(url);
        method.setHeader("User-Agent", getUserAgent());
        ResourceUtil resourceUtil = new ResourceUtil(getContext());
        // The value in encrypted preferences takes precedence; the static field is used only when
        // nothing is stored, and no Cookie header is sent when both are null.
        String cookieStrings = resourceUtil.getPreferenceStringCrypted("Cookie", null);
        if(cookieStrings != null) {
            method.setHeader("Cookie", cookieStrings);
        } else {
            if(cookieString != null) method.setHeader("Cookie", cookieString);
        }
        method.setHeader("X-Requested-With", "XMLHttpRequest");
        return method;
    }

    /***
     * getメソッドのリクエストを実行
     *
     * @param url
     *            接続URL
     * @return レスポンス文字列
     */
    protected String httpGet(String url) throws IOException {
        DefaultHttpClient client = new DefaultHttpClient();
        HttpGet getMethod = getHttpGet(url);
        HttpResponse httpResponse = client.execute(getMethod);
        // A new client is created per call, so connections and its cookie store are not reused
        // between requests.
        return EntityUtils.toString(httpResponse.getEntity(), getContext().getString(R.string.api_encode));
    }

    /***
     * postメソッドのリクエストを生成
     *
     * @param url
     *            接続URL
     * @return HttpPost
     */
    protected HttpPost getHttpPost(String url) {
        HttpPost method = new HttpPost(url);
        method.setHeader("User-Agent", getUserAgent());
        ResourceUtil resourceUtil = new ResourceUtil(getContext());
        // Same cookie precedence as getHttpGet: stored preference first, then the static field.
        String cookieStrings = resourceUtil.getPreferenceStringCrypted("Cookie", null);
        if(cookieStrings != null) {
            method.setHeader("Cookie", cookieStrings);
        } else {
            if(cookieString != null) method.setHeader("Cookie", cookieString);
        }
        method.setHeader("X-Requested-With", "XMLHttpRequest");
        return method;
    }

    /***
     * postメソッドのリクエストを実行
     *
     * @param url
     *            接続URL
     * @param params
     *            パラメータ
     * @return レスポンス文字列
     */
    protected String httpPost(String url, ArrayList<NameValuePair> params)
            throws IOException {
        DefaultHttpClient client = new DefaultHttpClient();
        HttpPost postMethod = getHttpPost(url);
        // Form fields are URL-encoded with the same api_encode charset used to decode the
        // response.
        postMethod.setEntity(new UrlEncodedFormEntity(params, getContext().getString(R.string.api_encode)));
        HttpResponse httpResponse = client.execute(postMethod);
        return EntityUtils.toString(httpResponse.getEntity(), getContext().getString(R.string.api_encode));
    }

}
