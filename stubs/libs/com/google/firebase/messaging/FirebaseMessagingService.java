/*
 * Stand-in for Google's Firebase Cloud Messaging receiver service (firebase-messaging):
 * the base class whose onMessageReceived(RemoteMessage) an app overrides. Here nothing is
 * received from Google: a push reaches the app when its onMessageReceived is called with a
 * RemoteMessage, as the real service does on arrival of a data message.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service
{
	public FirebaseMessagingService()
	{
	}

	/**
	 * Called for each message that arrives. The base class handles nothing itself; subclasses
	 * override this to act on the message.
	 */
	public void onMessageReceived(RemoteMessage message)
	{
	}

	/**
	 * A started service only: clients cannot bind to it.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
