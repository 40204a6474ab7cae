/*
 * Checked exception carrying a message, with a fixed serialization version ID.
 */
package jp.belmelia.android.katsuuramate.exception;

public class LoginException extends Exception {

	private static final long serialVersionUID = -2623417553936350552L;

	public LoginException(String msg) {
		super(msg);
	}

}
