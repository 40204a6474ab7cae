/*
 * Checked exception wrapping a single message string passed to Exception.
 */
package jp.belmelia.android.katsuuramate.exception;

public class GroupairErrorException extends Exception {

	public GroupairErrorException(String message) {
		super(message);
	}
}
