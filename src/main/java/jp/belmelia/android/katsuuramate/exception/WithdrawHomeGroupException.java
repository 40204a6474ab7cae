/*
 * Checked exception with a message-only constructor and no other fields.
 */
package jp.belmelia.android.katsuuramate.exception;

public class WithdrawHomeGroupException extends Exception {

	public WithdrawHomeGroupException(String message) {
		super(message);
	}

}
