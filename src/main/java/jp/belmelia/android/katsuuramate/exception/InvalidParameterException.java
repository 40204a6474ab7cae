/*
 * Checked exception holding just a message; it adds no other state.
 */
package jp.belmelia.android.katsuuramate.exception;

public class InvalidParameterException extends Exception {

	public InvalidParameterException(String msg) {
		super(msg);
	}

}
