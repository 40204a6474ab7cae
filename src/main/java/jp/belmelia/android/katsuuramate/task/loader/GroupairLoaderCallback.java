package jp.belmelia.android.katsuuramate.task.loader;

import androidx.loader.content.Loader;

import jp.belmelia.android.katsuuramate.task.AsyncResult;

/**
 * AsyncResult を返すローダーの結果を受け取るインターフェース。
 * UserLoader / UserEditLoader などの LoaderCallbacks から呼ばれる。
 */
public interface GroupairLoaderCallback {

	/** ローダーの処理が終わったときに呼ばれる(loader.getId() でどのローダーか判別する) */
	void onLoaderFinished(Loader<AsyncResult<?>> loader, AsyncResult<?> result);

	/** ローダーがリセットされたときに呼ばれる */
	void onLoaderReset(Loader<AsyncResult<?>> loader);
}
