package jp.belmelia.android.katsuuramate.task;

import android.content.Context;
import android.os.Bundle;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.exception.RegisterUserException;
import jp.belmelia.android.katsuuramate.manager.UserManager;
import jp.belmelia.android.katsuuramate.object.User.UserBase;
import jp.belmelia.android.katsuuramate.util.Log;

/**
 * ユーザ登録を非同期で行うローダー。
 * 登録は UserManager.registerUser で行い、成功時は data が true、
 * 失敗時は data が false でサーバのメッセージを持つ RegisterException が入る。
 */
public class UserRegisterAsyncTaskLoader extends BaseAsyncTaskLoader<AsyncResult<Boolean>> {
	/* LOG TAG */
	private static final String TAG = UserRegisterAsyncTaskLoader.class.getSimpleName();

	/** ローダーID(LoginAsyncTaskLoader.ID とは別の値) */
	public static int ID = 3;

	/* 登録するユーザ情報 */
	private UserBase mUser;

	/**
	 * The bundle must carry a UserBase under "USER".
	 */
	public UserRegisterAsyncTaskLoader(Context context, Bundle args) {
		super(context);
		this.mUser = (UserBase) args.getParcelable("USER");
	}

	@Override
	public AsyncResult<Boolean> loadInBackground() {
		AsyncResult<Boolean> result = new AsyncResult<Boolean>();
		try {
			boolean registered = new UserManager(getContext()).registerUser(mUser);
			result.setData(registered);
			if (!registered) {
				// registerUser returns false for network and parse errors; they are shown as a
				// registration error so the user sees a message.
				result.setException(new RegisterException(
						getContext().getString(R.string.error_network_connectivity)));
			}
		} catch (RegisterUserException e) {
			Log.i(TAG, e.getMessage());
			result.setData(false);
			result.setException(new RegisterException(e.getMessage()));
		} catch (Exception e) {
			Log.i(TAG, e.toString());
			result.setData(false);
			result.setException(e);
		}
		return result;
	}

	/**
	 * 登録エラー(サーバのメッセージを持つ)
	 */
	public static class RegisterException extends Exception {
		private static final long serialVersionUID = 4425176309215317351L;

		public RegisterException(String message) {
			super(message);
		}
	}
}
