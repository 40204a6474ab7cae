/*
 * Callbacks for login, logout and authentication-needed events.
 */
package jp.belmelia.android.katsuuramate.listener;

/**
 * 認証受信用リスナー.
 */
public interface AuthenticateListener {

	public void onLogout();

	/**
	 * ログインに成功した場合に呼ばれる.
	 */
	public void onLogin();

	/**
	 * 認証が必要な場面で呼ばれる.
	 */
	public void onNeedAuthenticate();
}
