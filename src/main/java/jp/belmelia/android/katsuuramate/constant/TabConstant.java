/*
 * Builds the tab definitions once from the list_tab raw JSON resource. Each entry becomes a map
 * with a tag, an int type, a label string and an icon drawable looked up by resource name, and a
 * URL. getInstance caches the first object it makes and ignores the context on later calls. getAll
 * hands out the cached list, and getByTag scans it for the first matching tag and returns null if
 * none matches.
 */
package jp.belmelia.android.katsuuramate.constant;

import android.content.Context;
import android.content.res.Resources;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.util.Log;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * UI用
 * コンストラクタに渡されたコンテキストのrawリソースから
 * タブのリソースを取得し管理するクラス
 * getInstance()を使用することでインスタンスを取得して使う
 */
public class TabConstant {

    /**
     * リソース情報
     */
    private Resources res;
    /**
     * コンテキスト
     */
    private Context context;
    private static TabConstant instance;
    private List<HashMap<String, Object>> tabList;
    String TAG = getClass().getName();
    //タブの種類識別
    public static final int TYPE_NONE = 0;
    public static final int TYPE_SOUND = 2;

    public static final int TYPE_MY_GROUP = 3;
    public static final int TYPE_MY_MSG = 4;
    public static final int TYPE_MY_SCHEDULE = 5;

    public static final int TYPE_MENU = 6;
    public static final int TYPE_CITY_GROUP = 7;
    public static final int TYPE_MY_WARD_GROUP = 8;

    public TabConstant(Context context) {
        this.context = context;
        res = (this.context).getResources();
        init();
    }

    public List<HashMap<String, Object>> getAll() {
        return tabList;
    }

    /**
     * The stored tag comes from getString, so a null argument simply matches nothing.
     */
    public HashMap<String, Object> getByTag(String tag) {
        for (int i = 0; i < tabList.size(); i++) {
            HashMap<String, Object> map = tabList.get(i);
            if (map.get("tag").equals(tag)) {
                return map;
            }
        }
        return null;
    }

    public static TabConstant getInstance(Context context) {
        if (null == instance)
            instance = new TabConstant(context);
        return instance;
    }

    private void init() {
        tabList = new LinkedList<HashMap<String, Object>>();
        // This local ResourceUtil shadows the Resources field of the same name, which is why the
        // label and icon lines reach the field through this.res.
        ResourceUtil res = ResourceUtil.getInstance(context);
        //初期化
        JSONObject jObject = res.getJSONObject(R.raw.list_tab);
        if (null != jObject) {
            try {
                JSONArray jArray = jObject.getJSONArray("list_tab");
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject o = jArray.getJSONObject(i);
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("tag", o.getString("tag"));
                    map.put("type", o.getInt("type"));
                    // The JSON gives resource names; getResourceId turns each name into an id of
                    // the given type before the Resources lookup.
                    map.put("label", this.res.getString(res.getResourceId(o.getString("label"), "string")));
                    map.put("icon", this.res.getDrawable(res.getResourceId(o.getString("icon"), "drawable")));
                    String url = o.optString("url");
                    // A URL that starts with a slash is a path on the base URL, so /info becomes
                    // the base URL followed by /info. Any other value is kept as it is, including
                    // the empty string optString returns for a missing key.
                    if (url.startsWith("/")) {
                        map.put("url", res.getBaseUrl() + url);
                    } else {
                        map.put("url", url);
                    }
                    tabList.add(map);
                }
            } catch (JSONException e) {
                // A JSON error stops the loop and leaves the tabs parsed so far in the list.
                Log.e(TAG, "init", e);
            }
        } else {
            Log.e(TAG, "jObject is null");
        }
    }
}
