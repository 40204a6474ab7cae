/*
 * Loads two lists of URI suffixes from raw JSON resources and uses them to answer two questions
 * about a URI: whether its cache should be cleared and whether the browser cache should be skipped
 * for it. getInstance keeps one shared object built from the first Context passed in, and the
 * constructor fills both lists through init. Both checks match by suffix, comparing the end of the
 * URI with each list entry in turn.
 */
package jp.belmelia.android.katsuuramate.constant;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.util.Log;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CustomWebViewConstant<br>
 * WebViewのキャッシュ関連の設定を保持する。
 *
 */
public class CustomWebViewConstant {
	String	TAG = this.getClass().getName();
	/**
	 * Created lazily without synchronization; after the first call, later Context arguments to
	 * getInstance are ignored.
	 */
	private static CustomWebViewConstant instance;
	private Context	context;
	private Resources	res;
	private List<String>	clearCacheUriList;
	private List<String>	ignoreWebcacheList;

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	public CustomWebViewConstant(Context context) {
		this.context = context;
		res = context.getResources();
		init();
	}

	/**
	 * インスタンス取得
	 * @return インスタンス
	 */
	public static CustomWebViewConstant getInstance(Context context) {
		if (instance == null) {
			instance = new CustomWebViewConstant(context);
		}
		return instance;
	}

	/** 初期化 */
	private void init() {
		// Both lists are created before any reading, so the check methods get empty lists rather
		// than null even when a resource fails to load.
		ResourceUtil resourceUtil = ResourceUtil.getInstance(context);

		clearCacheUriList = new ArrayList<String>();
		ignoreWebcacheList = new ArrayList<String>();

		// jsonファイルを読み込む
		JSONObject jObject = resourceUtil.getJSONObject(R.raw.list_clear_cache_uri);

		if (jObject == null) {
			Log.e(TAG, "jObject is null");
			// Returning here also skips the second resource, so the ignore list stays empty
			// whenever the clear-cache resource cannot be read.
			return;
		}
		try {
			JSONArray jArray;
			jArray = jObject.getJSONArray("uri");

			for (int i = 0; i < jArray.length(); i++) {
				Log.v(TAG, "init:" + jArray.getString(i));
				clearCacheUriList.add(jArray.getString(i));
			}
		} catch (JSONException e) {
			Log.e(TAG, "init", e);
		}

		// jsonファイルを読み込む
		jObject = resourceUtil.getJSONObject(R.raw.list_ignore_webcache);

		if (jObject == null) {
			Log.e(TAG, "jObject is null");
			return;
		}
		try {
			JSONArray	jArray = jObject.getJSONArray("list_ignore_webcache");
			for (int i = 0; i < jArray.length(); i++) {
				Log.v(TAG, "init:" + jArray.getString(i));
				ignoreWebcacheList.add(jArray.getString(i));
			}
		} catch (JSONException e) {
			Log.e(TAG, "init", e);
		}
	}

	/**
	 * キャッシュ削除すべきURIチェック
	 * @param uri チェック対象のUri
	 * @return true / false
	 */
	public boolean isClearCacheUri(String	uri) {
		for (int i = 0; i < clearCacheUriList.size(); i++) {
			if (uri.endsWith(clearCacheUriList.get(i))) {
				Log.v(TAG, "isClearCacheUri:[" + clearCacheUriList.get(i) + "]");
				return true;
			}
		}
		Log.v(TAG, "isClearCacheUri:not hit.[" + uri + "]");
		return false;
	}

	/**
	 * ブラウザキャッシュを無効にするパスかどうかを判定する
	 * @param uri チェック対象のUri
	 * @return true / false
	 */
	public boolean isIgnoreWebCache(String	uri) {
		for (int i = 0; i < ignoreWebcacheList.size(); i++) {
			if (uri.toLowerCase(Locale.getDefault()).endsWith(ignoreWebcacheList.get(i))) {
				return true;
			}
		}
		return false;
	}




	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public Resources getRes() {
		return res;
	}

	public void setRes(Resources res) {
		this.res = res;
	}

	public List<String> getClearCacheUriList() {
		return clearCacheUriList;
	}

	/**
	 * Replaces the list that isClearCacheUri checks; passing null makes later checks throw.
	 */
	public void setClearCacheUriList(List<String> clearCacheUriList) {
		this.clearCacheUriList = clearCacheUriList;
	}

	public List<String> getIgnoreWebcacheList() {
		return ignoreWebcacheList;
	}

	public void setIgnoreWebcacheList(List<String> ignoreWebcacheList) {
		this.ignoreWebcacheList = ignoreWebcacheList;
	}
}
