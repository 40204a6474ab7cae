/*
 * Checked exception that passes its message straight to Exception's constructor.
 */
package jp.belmelia.android.katsuuramate.exception;

public class UpdateUserException extends Exception {

	public UpdateUserException(String msg) {
		super(msg);
	}

}
