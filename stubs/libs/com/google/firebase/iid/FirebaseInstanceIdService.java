/*
 * Stand-in for Google's Firebase instance-ID token service (firebase-iid, the pre-2019 API): the
 * base service whose onTokenRefresh() an app overrides to learn of a new token. In this stand-in
 * tokens are made on the device by FirebaseInstanceId and never refreshed from outside.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service
{
	public FirebaseInstanceIdService()
	{
	}

	/**
	 * Called when the token changes. The base class handles nothing itself; subclasses override
	 * this and read the new token with FirebaseInstanceId.getInstance().getToken().
	 */
	public void onTokenRefresh()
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
