/*
 * Stand-in for Google's Firebase Cloud Messaging message (firebase-messaging): the sender and the
 * data payload of one push. The public constructor lets the host (or a test) make the message that
 * it hands to FirebaseMessagingService.onMessageReceived.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RemoteMessage
{
	private final String mFrom;
	private final Map<String, String> mData;

	/**
	 * @param from sender of the message (a sender id or "/topics/NAME"), may be null
	 * @param data data payload; copied, null means none
	 */
	public RemoteMessage(String from, Map<String, String> data)
	{
		mFrom = from;
		Map<String, String> copy = new LinkedHashMap<>();
		if (data != null)
			copy.putAll(data);
		mData = Collections.unmodifiableMap(copy);
	}

	public String getFrom()
	{
		return mFrom;
	}

	/**
	 * @return the data payload; empty, never null, when the message carries none
	 */
	public Map<String, String> getData()
	{
		return mData;
	}
}
