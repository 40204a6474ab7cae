/*
 * Fetches the signed-in user on the loader thread and reports the handled failures inside the
 * AsyncResult instead of throwing them. Success stores a UserBase as data. A null user, a fetch
 * error or a demand for authentication each become a UserLoaderException with a message that can
 * be shown. The authentication case also sends a broadcast before returning.
 */
package jp.belmelia.android.katsuuramate.task;

import android.content.Context;
import android.content.Intent;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.exception.FetchUserException;
import jp.belmelia.android.katsuuramate.manager.UserManager;
import jp.belmelia.android.katsuuramate.object.User.UserBase;
import jp.belmelia.android.katsuuramate.util.HttpUtility;
import jp.belmelia.android.katsuuramate.util.Log;

/**
 * ログイン中のユーザ情報を非同期で取得するローダー。
 * 取得は UserManager.fetchUser で行い、data に UserBase が入る。
 * 失敗時は UserLoaderException が入る。
 */
public class UserAsyncTaskLoader extends BaseAsyncTaskLoader<AsyncResult<?>> {
	/* LOG TAG */
	private static final String TAG = UserAsyncTaskLoader.class.getSimpleName();

	public UserAsyncTaskLoader(Context context) {
		super(context);
	}

	@Override
	public AsyncResult<?> loadInBackground() {
		// The result is typed for UserBase but returned as AsyncResult<?>, so the receiver must
		// cast getData().
		AsyncResult<UserBase> result = new AsyncResult<UserBase>();
		try {
			UserBase user = new UserManager(getContext()).fetchUser();
			if (user != null) {
				result.setData(user);
			} else {
				// A null user with no exception is reported as a connectivity error, so the caller
				// still gets a message.
				result.setException(new UserLoaderException(
						getContext().getString(R.string.error_network_connectivity)));
			}
		} catch (FetchUserException e) {
			Log.i(TAG, e.getMessage());
			// The fetch error's own message is passed on unchanged for display.
			result.setException(new UserLoaderException(e.getMessage()));
		} catch (HttpUtility.NeedAuthenticationException e) {
			// 認証が必要: 他の画面と同じく再認証を依頼する
			Intent intent = new Intent();
			// The receiver must match this action string and the int extra exactly, since neither
			// comes from a constant.
			intent.setAction("ACTION_AUTHENTICATE");
			intent.putExtra("AUTH_ACTION", 3);
			getContext().sendBroadcast(intent);
			String message = e.getMessage();
			// A missing or empty message falls back to the generic error text, so the exception
			// always has text to show.
			if (message == null || message.length() == 0) {
				message = getContext().getString(R.string.error_message_other);
			}
			result.setException(new UserLoaderException(message));
		}
		return result;
	}

	/**
	 * ユーザ情報の取得エラー
	 */
	public static class UserLoaderException extends Exception {
		private static final long serialVersionUID = -6051402513929786744L;

		public UserLoaderException(String message) {
			super(message);
		}
	}
}
