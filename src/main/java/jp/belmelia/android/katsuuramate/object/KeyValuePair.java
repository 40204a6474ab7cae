/*
 * Wraps an Android Pair of Integer and String, with getKey and getValue returning its first and
 * second fields.
 */
package jp.belmelia.android.katsuuramate.object;

import android.util.Pair;

public class KeyValuePair extends Pair<Integer, String> {

    String TAG = getClass().getName();

    public KeyValuePair(Integer first, String second) {
		super(first, second);
	}
	public Integer getKey() {
		return first;
	}
	public String getValue() {
		return second;
	}

}
