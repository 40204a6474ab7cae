package jp.belmelia.android.katsuuramate.fragment.user;

import jp.belmelia.android.katsuuramate.task.AsyncResult;

/**
 * ログイン処理の結果を受け取るインターフェース
 */
public interface LoginLoaderCallbacks {

	/** ログイン処理結果のコールバック */
	void LoginCallbacks(AsyncResult<Boolean> result);
}
