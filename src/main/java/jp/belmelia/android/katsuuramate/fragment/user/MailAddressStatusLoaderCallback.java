/*
 * Callback contract delivering an asynchronously fetched integer mail-address status.
 */
package jp.belmelia.android.katsuuramate.fragment.user;

import jp.belmelia.android.katsuuramate.task.AsyncResult;

interface MailAddressStatusLoaderCallback {
	void callbackMailAddressStatus(AsyncResult<Integer> response);
}
