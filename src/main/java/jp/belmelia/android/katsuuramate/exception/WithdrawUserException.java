/*
 * Checked exception storing only the message handed to its constructor.
 */
package jp.belmelia.android.katsuuramate.exception;

public class WithdrawUserException extends Exception {
	public WithdrawUserException(String message) {
		super(message);
	}
}
