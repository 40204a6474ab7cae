/*
 * Connects the LoaderManager to a GroupairLoaderCallback for fetching the current user.
 * onCreateLoader builds an UserAsyncTaskLoader, and the finish and reset events are passed to the
 * callback unchanged.
 */
package jp.belmelia.android.katsuuramate.task.loader;

import android.content.Context;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import jp.belmelia.android.katsuuramate.task.AsyncResult;
import jp.belmelia.android.katsuuramate.task.UserAsyncTaskLoader;

/**
 * ユーザ情報取得(UserAsyncTaskLoader)の LoaderCallbacks。
 * 結果は GroupairLoaderCallback に渡す。
 */
public class UserLoader implements LoaderManager.LoaderCallbacks<AsyncResult<?>> {

	/** ローダーID */
	public static int LOADER_ID = 100;

	private final Context mContext;
	private final GroupairLoaderCallback mCallback;

	public UserLoader(Context context, GroupairLoaderCallback callback) {
		// Only the application context is kept, so the loader does not hold on to an activity.
		mContext = context.getApplicationContext();
		mCallback = callback;
	}

	@Override
	public Loader<AsyncResult<?>> onCreateLoader(int id, Bundle args) {
		// Both the id and args are ignored; the task loader needs nothing but a context.
		return new UserAsyncTaskLoader(mContext);
	}

	@Override
	public void onLoadFinished(Loader<AsyncResult<?>> loader, AsyncResult<?> result) {
		mCallback.onLoaderFinished(loader, result);
	}

	@Override
	public void onLoaderReset(Loader<AsyncResult<?>> loader) {
		mCallback.onLoaderReset(loader);
	}
}
