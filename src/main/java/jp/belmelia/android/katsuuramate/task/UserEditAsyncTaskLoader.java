/*
 * Saves one edited user off the main thread and always returns an AsyncResult rather than
 * throwing. The user comes from the loader args, read once in the constructor. Failures set data
 * to false and attach a UserEditException.
 */
package jp.belmelia.android.katsuuramate.task;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.manager.UserManager;
import jp.belmelia.android.katsuuramate.object.User.UserBase;
import jp.belmelia.android.katsuuramate.util.Log;

/**
 * 編集したユーザ情報を非同期で保存するローダー。
 * 保存は UserManager.updateUser で行い、成功時は data が true、
 * 失敗時はサーバのメッセージを持つ UserEditException が入る。
 */
public class UserEditAsyncTaskLoader extends BaseAsyncTaskLoader<AsyncResult<?>> {
	/* LOG TAG */
	private static final String TAG = UserEditAsyncTaskLoader.class.getSimpleName();

	/* 保存するユーザ情報 */
	private UserBase mUser;

	public UserEditAsyncTaskLoader(Context context, Bundle args) {
		super(context);
		// args must not be null; a missing "USER" entry leaves mUser null, and that null is passed
		// to updateUser as is.
		this.mUser = (UserBase) args.getParcelable("USER");
	}

	@Override
	public AsyncResult<?> loadInBackground() {
		AsyncResult<Boolean> result = new AsyncResult<Boolean>();
		try {
			// On success no exception is set.
			result.setData(new UserManager(getContext()).updateUser(mUser));
		} catch (IOException e) {
			// Network failures get the app's own connectivity message instead of the IOException
			// text.
			Log.i(TAG, e.toString());
			result.setData(false);
			result.setException(new UserEditException(
					getContext().getString(R.string.error_network_connectivity)));
		} catch (Exception e) {
			// updateUser throws the server's error messages as a plain Exception.
			Log.i(TAG, e.toString());
			result.setData(false);
			result.setException(new UserEditException(e.getMessage()));
		}
		return result;
	}

	/**
	 * ユーザ情報の更新エラー
	 */
	public static class UserEditException extends Exception {
		private static final long serialVersionUID = 8013526944230271395L;

		public UserEditException(String message) {
			super(message);
		}
	}
}
