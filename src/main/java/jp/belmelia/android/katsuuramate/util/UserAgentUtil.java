package jp.belmelia.android.katsuuramate.util;

import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import jp.belmelia.android.katsuuramate.BuildConfig;

/**
 * Builds the User-Agent the app sends: "KatsuuraMate-Android/<version> (Android <release>;
 * <model>; <locale>)". The WebView form puts it after the WebView's own User-Agent.
 */
public class UserAgentUtil {

	private static final String APP_TOKEN = "KatsuuraMate-Android";

	private UserAgentUtil() {
	}

	public static String getApplicationUserAgentString(Context context) {
		String locale = context.getResources().getConfiguration().locale.toString();
		StringBuilder sb = new StringBuilder();
		sb.append(APP_TOKEN).append('/').append(BuildConfig.VERSION_NAME);
		sb.append(" (Android ").append(Build.VERSION.RELEASE);
		sb.append("; ").append(Build.MODEL);
		sb.append("; ").append(locale).append(')');
		return toAscii(sb.toString());
	}

	public static String getApplicationUserAgentString(Context context, WebView webView) {
		String webViewAgent = webView.getSettings().getUserAgentString();
		String appAgent = getApplicationUserAgentString(context);
		if (webViewAgent == null || webViewAgent.length() == 0) {
			return appAgent;
		}
		return webViewAgent + " " + appAgent;
	}

	/**
	 * HTTP header values must be ASCII: other characters (e.g. in a device model name) become "?".
	 */
	private static String toAscii(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			sb.append(c >= 0x20 && c < 0x7f ? c : '?');
		}
		return sb.toString();
	}
}
