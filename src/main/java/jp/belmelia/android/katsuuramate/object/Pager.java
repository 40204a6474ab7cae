/*
 * Reads paging info from a JSON object whose keys count, limit, next, prev and page are all
 * optional; a missing key leaves its field at 0. A present key with a non-int value makes getInt
 * throw JSONException.
 */
package jp.belmelia.android.katsuuramate.object;

import org.json.JSONException;
import org.json.JSONObject;

public class Pager {

	private boolean mHasNext = false;
	private boolean mHasPrev = false;
	private int mCount = 0;
	private int mLimit = 0;
	private int mNextPage = 0;
	private int mPrevPage = 0;
	private int mCurrentPage = 0;

	public Pager(JSONObject jsonObject) throws JSONException {

		if (jsonObject.has("count")) {
			mCount = jsonObject.getInt("count");
		}

		if (jsonObject.has("limit")) {
			mLimit = jsonObject.getInt("limit");
		}

		// A page of 0 means none: {"next":3} gives hasNext true and page 3, while {"next":0} gives
		// false.
		if (jsonObject.has("next")) {
			mNextPage = jsonObject.getInt("next");
			if (mNextPage != 0) {
				mHasNext = true;
			}
		}

		if (jsonObject.has("prev")) {
			mPrevPage = jsonObject.getInt("prev");
			if (mPrevPage != 0) {
				mHasPrev = true;
			}
		}

		if (jsonObject.has("page")) {
			mCurrentPage = jsonObject.getInt("page");
		}

	}

	public boolean hasNext() {
		return mHasNext;
	}
	public boolean hasPrev() {
		return mHasPrev;
	}
	public int getNextPage() {
		return mNextPage;
	}

}
