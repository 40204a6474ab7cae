/*
 * Checked exception whose only content is the message given at construction.
 */
package jp.belmelia.android.katsuuramate.exception;

public class RegisterUserException extends Exception {

	public RegisterUserException(String msg) {
		super(msg);
	}

}
