/*
 * Loads the BGM and sound effect choice lists from two raw JSON resources once, when the object is
 * built. Each list is kept in two forms: a list of string maps with keys file, title and id, and a
 * list of KeyValuePair(id, title) in the same order. getInstance caches the first object it
 * builds, so later calls return that object and ignore their context argument. Lookups by id scan
 * the map lists in order, and the filtered getters return new lists that hold the same map
 * objects.
 */
package jp.belmelia.android.katsuuramate.constant;

import android.content.Context;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.object.KeyValuePair;
import jp.belmelia.android.katsuuramate.util.Log;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * スピナー用
 * コンストラクタに渡されたコンテキストのrawリソースから
 * BGM・SEのリストを取得し管理するクラス
 * getInstance()を使用することでインスタンスを取得して使う
 */
public class SpinnerConstant {
	String TAG = getClass().getName();
	private Context context;//コンテキスト
	private static SpinnerConstant instance;
	private List<Map<String, String>> spinnerBgmList;//BGMスピナーのリスト
	private List<Map<String, String>> spinnerSeList;//SEスピナーのリスト
	private List<KeyValuePair> spinnerBgmKVList;//BGMスピナーのリスト(ID・タイトル)
	private List<KeyValuePair> spinnerSeKVList;//SEスピナーのリスト(ID・タイトル)


	public SpinnerConstant(Context context){
		this.context = context;
		init();
	}

	public static SpinnerConstant getInstance(Context context) {
		if(null == instance)
			instance = new SpinnerConstant(context);
		return instance;
	}

	/**
	 * Both lists are created before parsing, so they are empty rather than null when a resource is
	 * missing or malformed. A JSONException ends that list's loop early but keeps the entries
	 * already added, and the SE section still runs afterwards.
	 */
	private void init(){
		ResourceUtil res = ResourceUtil.getInstance(context);
		spinnerBgmList = new LinkedList<Map<String,String>>();
		spinnerBgmKVList = new LinkedList<KeyValuePair>();
		//BGMスピナーリスト作成
		JSONObject jObject = res.getJSONObject(R.raw.list_bgm);
		if(null != jObject){
			try {
				JSONArray jArray = jObject.getJSONArray("list_bgm");
				for(int i = 0; i < jArray.length(); i++) {
					JSONObject o = jArray.getJSONObject(i);
					Map<String,String> map = new HashMap<String,String>();
					// An empty file string is stored as null, so callers can test for no file; the
					// id is stored as its decimal string.
					if(o.getString("file").length() != 0) {
						map.put("file", o.getString("file"));
					} else {
						map.put("file", null);
					}
					map.put("title", o.getString("title"));
					map.put("id", String.valueOf(o.getInt("id")));
					spinnerBgmList.add(map);
					// Added right after the map, so both BGM lists stay the same length and order.
					spinnerBgmKVList.add(new KeyValuePair(Integer.valueOf(o.getInt("id")), o.getString("title")));
				}
			} catch (JSONException e) {
				Log.e(TAG, "init", e);
			}
		} else {
			Log.e(TAG, "jObject is null");
		}

		spinnerSeList = new LinkedList<Map<String,String>>();
		spinnerSeKVList = new LinkedList<KeyValuePair>();
		//SEスピナーリスト作成
		jObject = res.getJSONObject(R.raw.list_soundeffect);
		if(null != jObject){
			try {
				JSONArray jArray = jObject.getJSONArray("list_se");
				for(int i = 0; i < jArray.length(); i++) {
					JSONObject o = jArray.getJSONObject(i);
					Map<String,String> map = new HashMap<String,String>();
					if(o.getString("file").length() != 0) {
						map.put("file", o.getString("file"));
					} else {
						map.put("file", null);
					}
					map.put("title", o.getString("title"));
					map.put("id", String.valueOf(o.getInt("id")));
					spinnerSeList.add(map);
					spinnerSeKVList.add(new KeyValuePair(Integer.valueOf(o.getInt("id")), o.getString("title")));
				}
			} catch (JSONException e) {
				Log.e(TAG, "init", e);
			}
		} else {
			Log.e(TAG, "jObject is null");
		}
	}

	/**
	 * Returns the first entry whose id equals the argument, or null when none matches; each stored
	 * id string is parsed back to an int for the comparison.
	 */
	public Map<String, String> getSpinnerBgm(int id) {
		for(int i = 0; i < spinnerBgmList.size(); i++) {
			Map<String, String> map = spinnerBgmList.get(i);
			if(Integer.parseInt(String.valueOf(map.get("id"))) == id) {
				return map;
			}
		}
		return null;
	}

	public Map<String, String> getSpinnerSe(int id) {
		for(int i = 0; i < spinnerSeList.size(); i++) {
			Map<String, String> map = spinnerSeList.get(i);
			if(Integer.parseInt(String.valueOf(map.get("id"))) == id) {
				return map;
			}
		}
		return null;
	}

	/**
	 * BGMスピナーリスト取得
	 */
	public List<Map<String,String>> getSpinnerBgmList() {
		return spinnerBgmList;
	}

	/**
	 * SEスピナーリスト取得
	 */
	public List<Map<String,String>> getSpinnerSeList() {
		return spinnerSeList;
	}
	/**
	 * With onlyId true, only entries whose id is 1 or more are kept, so ids 0, 1 and 2 give the
	 * entries for 1 and 2; with false, every entry is copied.
	 */
	public List<Map<String,String>> getSpinnerBgmList(boolean onlyId) {
		List<Map<String,String>> list = new LinkedList<Map<String,String>>();
		for(int i = 0; i < getSpinnerBgmList().size(); i++) {
			Map<String,String> map = getSpinnerBgmList().get(i);
			if(onlyId) {
				if(Integer.parseInt(map.get("id")) >= 1) {
					list.add(map);
				}
			} else {
				list.add(map);
			}
		}
		return list;
	}

	public List<Map<String,String>> getSpinnerSeList(boolean onlyId) {
		List<Map<String,String>> list = new LinkedList<Map<String,String>>();
		for(int i = 0; i < getSpinnerSeList().size(); i++) {
			Map<String,String> map = getSpinnerSeList().get(i);
			if(onlyId) {
				if(Integer.parseInt(map.get("id")) >= 1) {
					list.add(map);
				}
			} else {
				list.add(map);
			}
		}
		return list;
	}

	/**
	 * This is the cached list itself, so any change a caller makes is seen by every later caller.
	 */
	public List<KeyValuePair> getSpinnerBgmKVList() {
		return spinnerBgmKVList;
	}

	public List<KeyValuePair> getSpinnerSeKVList() {
		return spinnerSeKVList;
	}
}
