/*
 * Checked exception that carries only a caller-supplied message, no cause.
 */
package jp.belmelia.android.katsuuramate.exception;

public class FetchUserException extends Exception {

	public FetchUserException(String msg) {
		super(msg);
	}

}
