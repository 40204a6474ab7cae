/*
 * Message subtype that fixes category "2" and type "1" in its constructor and sends the base form
 * fields unchanged.
 */
package jp.belmelia.android.katsuuramate.object.Message;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class TextMessage extends Message {

	public TextMessage() {
		super();
		messageCategoryId = "2";
		messageTypeId = "1";
	}

	@Override
	public ArrayList<NameValuePair> getValuePairs() {
		return super.getValuePairs();
	}
}
