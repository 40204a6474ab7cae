package jp.belmelia.android.katsuuramate.util;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.belmelia.android.katsuuramate.R;

/**
 * HTTP helper bound to a Context. Every request carries the app's User-Agent,
 * "X-Requested-With: XMLHttpRequest" and the session cookie (the stored encrypted "Cookie"
 * preference, else the copy handed over with setCookie). A cookie the server sets is kept the
 * same way as BaseManager keeps it. HTTP 401 means the session is not (or no longer) logged in.
 */
public class HttpUtility {
	private static final String TAG = HttpUtility.class.getSimpleName();

	private static final int CONNECTION_TIMEOUT_MILLIS = 30 * 1000;
	private static final int SOCKET_TIMEOUT_MILLIS = 60 * 1000;

	/** Session cookie "name=value" shared by every instance. */
	private static String sCookie = null;

	private final Context mContext;
	private final List<MultiPartFile> mFiles = new ArrayList<MultiPartFile>();

	/**
	 * The server answered HTTP 401: the request needs a logged-in session. Not an Exception, so
	 * callers can catch it after a general catch (Exception e).
	 */
	public static class NeedAuthenticationException extends Throwable {
		private static final long serialVersionUID = 1L;

		public NeedAuthenticationException(String message) {
			super(message);
		}
	}

	/**
	 * A POST the server did not accept (status other than 2xx). Carries the response body, which
	 * is shaped like {"data":{"errors":[{"message":"..."}]}}.
	 */
	public static class HttpPostException extends Exception {
		private static final long serialVersionUID = 1L;

		private final int statusCode;
		private final String responseString;

		public HttpPostException(int statusCode, String responseString) {
			super("HTTP " + statusCode);
			this.statusCode = statusCode;
			this.responseString = responseString;
		}

		public int getStatusCode() {
			return statusCode;
		}

		public String getResponseString() {
			return responseString;
		}
	}

	public HttpUtility(Context context) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/**
	 * Sets the session cookie ("name=value") used when none is stored; null forgets it.
	 */
	public static synchronized void setCookie(String cookie) {
		sCookie = cookie;
	}

	private static synchronized String getCookie() {
		return sCookie;
	}

	/**
	 * Turns form values into name/value pairs, each value as text (null stays null).
	 */
	public static ArrayList<NameValuePair> getArrayListFromContentValues(ContentValues values) {
		ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
		if (values == null) {
			return pairs;
		}
		for (Map.Entry<String, Object> entry : values.valueSet()) {
			Object value = entry.getValue();
			pairs.add(new BasicNameValuePair(entry.getKey(), value == null ? null : value.toString()));
		}
		return pairs;
	}

	/**
	 * Adds a file part to the next httpPost, which is then sent as multipart/form-data.
	 */
	public void addFile(MultiPartFile file) {
		if (file != null) {
			mFiles.add(file);
		}
	}

	/**
	 * GET; returns the body whatever the status, except 401.
	 */
	public String httpGet(String url) throws IOException, NeedAuthenticationException {
		DefaultHttpClient client = newClient();
		HttpGet request = new HttpGet(url);
		setHeaders(request);
		HttpResponse response = client.execute(request);
		int status = response.getStatusLine().getStatusCode();
		String body = readBody(response);
		keepCookies(client);
		if (status == 401) {
			Log.i(TAG, "401 " + url);
			throw new NeedAuthenticationException(body);
		}
		return body;
	}

	/**
	 * POST of the pairs: form-urlencoded, or multipart/form-data when files were added with
	 * addFile (the files are sent once, then forgotten). Returns the body of a 2xx answer; any
	 * other status (401 included) throws HttpPostException with the body.
	 */
	public String httpPost(String url, ArrayList<NameValuePair> params) throws IOException, HttpPostException {
		DefaultHttpClient client = newClient();
		HttpPost request = new HttpPost(url);
		setHeaders(request);
		String encoding = getEncoding();
		if (params == null) {
			params = new ArrayList<NameValuePair>();
		}
		if (mFiles.isEmpty()) {
			request.setEntity(new UrlEncodedFormEntity(params, encoding));
		} else {
			request.setEntity(buildMultipart(params, encoding));
			mFiles.clear();
		}
		HttpResponse response = client.execute(request);
		int status = response.getStatusLine().getStatusCode();
		String body = readBody(response);
		keepCookies(client);
		if (status < 200 || status >= 300) {
			Log.i(TAG, "POST " + url + " answered " + status);
			throw new HttpPostException(status, body);
		}
		return body;
	}

	/**
	 * Parses a response body; null gives null. Byte order marks are removed first.
	 */
	public JSONObject toJSONObject(String jsonString) throws JSONException {
		if (jsonString == null) {
			return null;
		}
		return new JSONObject(jsonString.replace("\uFEFF", ""));
	}

	private DefaultHttpClient newClient() {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpParams params = client.getParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT_MILLIS);
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT_MILLIS);
		return client;
	}

	private String getEncoding() {
		return mContext.getString(R.string.api_encode);
	}

	private void setHeaders(HttpRequestBase request) {
		request.setHeader("User-Agent", UserAgentUtil.getApplicationUserAgentString(mContext));
		String cookie = new ResourceUtil(mContext).getPreferenceStringCrypted("Cookie", null);
		if (cookie == null) {
			cookie = getCookie();
		}
		if (cookie != null && cookie.length() > 0) {
			request.setHeader("Cookie", cookie);
		}
		request.setHeader("X-Requested-With", "XMLHttpRequest");
	}

	private String readBody(HttpResponse response) throws IOException {
		if (response.getEntity() == null) {
			return "";
		}
		return EntityUtils.toString(response.getEntity(), getEncoding());
	}

	/**
	 * Keeps the last cookie the server set, as "name=value", like BaseManager.syncCookies.
	 */
	private void keepCookies(DefaultHttpClient client) {
		List<Cookie> cookies = client.getCookieStore().getCookies();
		if (cookies.isEmpty()) {
			return;
		}
		Cookie last = cookies.get(cookies.size() - 1);
		String cookie = last.getName() + "=" + last.getValue();
		new ResourceUtil(mContext).putPreferenceStringCrypted("Cookie", cookie);
		setCookie(cookie);
	}

	@SuppressWarnings("deprecation")
	private MultipartEntity buildMultipart(List<NameValuePair> params, String encoding) throws IOException {
		Charset charset = Charset.forName(encoding);
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, charset);
		for (NameValuePair pair : params) {
			String value = pair.getValue() == null ? "" : pair.getValue();
			entity.addPart(pair.getName(), new StringBody(value, charset));
		}
		for (MultiPartFile file : mFiles) {
			String mimeType = file.getMimeType() != null ? file.getMimeType() : "application/octet-stream";
			byte[] data = readContent(file);
			if (file.isResizeImage() && file.getResizeWidth() > 0) {
				byte[] resized = resizeImage(data, mimeType, file.getResizeWidth());
				if (resized != null) {
					data = resized;
				}
			}
			String fileName = file.getFileName() != null ? file.getFileName() : "file";
			String partName = file.getPartName() != null ? file.getPartName() : "attachment";
			entity.addPart(partName, new ByteArrayBody(data, mimeType, fileName));
		}
		return entity;
	}

	private byte[] readContent(MultiPartFile file) throws IOException {
		InputStream in = mContext.getContentResolver().openInputStream(file.getUri());
		if (in == null) {
			throw new FileNotFoundException(String.valueOf(file.getUri()));
		}
		try {
			return Utility.readAll(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Scales a JPEG/PNG/WebP image down to maxWidth (aspect kept) in the same format. Returns null
	 * when nothing needs to change or the data is not such an image, so the original is sent.
	 */
	private byte[] resizeImage(byte[] data, String mimeType, int maxWidth) {
		Bitmap.CompressFormat format;
		String mime = mimeType.toLowerCase();
		if (mime.equals("image/jpeg") || mime.equals("image/jpg") || mime.equals("image/pjpeg")) {
			format = Bitmap.CompressFormat.JPEG;
		} else if (mime.equals("image/png")) {
			format = Bitmap.CompressFormat.PNG;
		} else if (mime.equals("image/webp")) {
			format = Bitmap.CompressFormat.WEBP;
		} else {
			return null;
		}
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
		if (bounds.outWidth <= 0 || bounds.outWidth <= maxWidth) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		int sample = 1;
		while (bounds.outWidth / (sample * 2) >= maxWidth) {
			sample *= 2;
		}
		options.inSampleSize = sample;
		Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		if (decoded == null) {
			return null;
		}
		int height = Math.max(1, Math.round(decoded.getHeight() * (maxWidth / (float) decoded.getWidth())));
		Bitmap scaled = Bitmap.createScaledBitmap(decoded, maxWidth, height, true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		scaled.compress(format, 90, out);
		if (scaled != decoded) {
			scaled.recycle();
		}
		decoded.recycle();
		return out.toByteArray();
	}
}
