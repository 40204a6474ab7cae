/*
 * Shared HTTP helper for the managers. It builds GET and POST requests carrying the app's
 * User-Agent, a session cookie and an X-Requested-With header, runs them with a new
 * DefaultHttpClient, and decodes response bodies with the api_encode charset. The cookie lives in
 * a static field shared by all instances and is also persisted through ResourceUtil's encrypted
 * preferences. The constructor restores it from there when the field is empty, and syncCookies
 * writes server cookies back to both stores and to HttpUtility.
 */
package jp.belmelia.android.katsuuramate.manager;

import android.content.Context;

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


public class BaseManager {
	public static final String TAG = "BaseManager";

	/**
	 * Static, so a cookie set through any manager is seen by every other manager in the process.
	 */
	private static String cookieString;
	private Context context;

	public BaseManager(Context context) {
		super();
		this.context = context;

		// Cookieを戻す
		if (getCookieString() == null) {
			ResourceUtil resourceUtil = new ResourceUtil(this.getContext());

			String cookie = null;
			cookie = resourceUtil.getPreferenceStringCrypted("Cookie", null);
			setCookieString(cookie);
		}
	}

	protected Context getContext() {
		return this.context;
	}

	protected void syncCookies(List<Cookie> cookies) {
		for (Cookie c : cookies) {
			// Each cookie overwrites the previous one, so only the last is kept: cookies A=1 then
			// B=2 leave cookieString as B=2.
			setCookieString(c.getName() + "=" + c.getValue());
		}
		// With an empty list and no earlier cookie, nothing is stored. Otherwise the current value
		// is saved and passed to HttpUtility, even when the list was empty.
		if (cookieString != null) {
			ResourceUtil resourceUtil = new ResourceUtil(this.getContext());
			resourceUtil.putPreferenceStringCrypted("Cookie", cookieString);
			HttpUtility.setCookie(cookieString);
		}
	}

	protected void setCookieString(String str) {
		BaseManager.cookieString = str;
	}

	protected String getCookieString() {
		return BaseManager.cookieString;
	}

	/**
	 * JSONObjectクラスを生成.
	 *
	 * @param jsonString JSON文字列
	 * @return JSONオブジェクト
	 * @throws org.json.JSONException
	 */
	public JSONObject toJSONObject(String jsonString) throws JSONException {
		if (jsonString == null) {
			return null;
		}
		// Removes the byte order mark U+FEFF, which the JSON parser does not treat as whitespace,
		// so text starting with it would not parse as an object.
		jsonString = jsonString.replace("\uFEFF", "");
		JSONObject json = new JSONObject(jsonString);
		return json;
	}

	/**
	 * BaseURLを取得する.
	 *
	 * @return baseUrl
	 */
	protected String getBaseURL() {
		return Utility.getBaseUrl(getContext());
	}

	/**
	 * User-Agentを取得.
	 *
	 * @return User-Agent
	 */
	protected String getUserAgent() {
		return UserAgentUtil.getApplicationUserAgentString(this.getContext());
	}

	/**
	 * HttpGetを取得する
	 *
	 * @return HttpGet
	 */
	protected HttpGet getHttpGet(String url) {
		HttpGet httpGet = new HttpGet(url);

		// User-Agent設定
		httpGet.setHeader("User-Agent", getUserAgent());

		// The value in preferences takes priority over the static field; the field is used only
		// when nothing is stored.
		String cookie = new ResourceUtil(getContext()).getPreferenceStringCrypted("Cookie", null);
		if (cookie != null) {
			httpGet.setHeader("Cookie", cookie);
		} else if (cookieString != null) {
			httpGet.setHeader("Cookie", cookieString);
		}
		httpGet.setHeader("X-Requested-With", "XMLHttpRequest");

		return httpGet;
	}

	protected String httpGet(String url) throws IOException {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpGet httpGet = getHttpGet(url);
		// The body is returned whatever the status code, so callers see error pages as ordinary
		// text.
		HttpResponse response = client.execute(httpGet);
		return EntityUtils.toString(response.getEntity(), this.getContext().getString(R.string.api_encode));
	}

	protected HttpPost getHttpPost(String url) {
		HttpPost httpPost = new HttpPost(url);

		// User-Agent設定
		httpPost.setHeader("User-Agent", getUserAgent());

		String cookie = new ResourceUtil(getContext()).getPreferenceStringCrypted("Cookie", null);
		if (cookie != null) {
			httpPost.setHeader("Cookie", cookie);
		} else if (cookieString != null) {
			httpPost.setHeader("Cookie", cookieString);
		}
		httpPost.setHeader("X-Requested-With", "XMLHttpRequest");
		return httpPost;
	}

	protected String httpPost(String url, List<NameValuePair> params) throws IOException {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpPost httpPost = getHttpPost(url);

		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, this.getContext().getString(R.string.api_encode));
		httpPost.setEntity(entity);
		HttpResponse response = client.execute(httpPost);
		return EntityUtils.toString(response.getEntity(), this.getContext().getString(R.string.api_encode));
	}

}
