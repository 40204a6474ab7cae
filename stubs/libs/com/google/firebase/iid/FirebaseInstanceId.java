/*
 * Stand-in for Google's Firebase instance ID (firebase-iid, the pre-2019 API): the device's push
 * token. Here the token is made once on the device (random), kept in the application's private
 * SharedPreferences, and kept until deleteInstanceId() drops it; the next getToken() makes a new
 * one. No network is used.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId
{
	private static final String PREFERENCES_NAME = "com.google.firebase.iid.token";
	private static final String KEY_TOKEN = "token";

	private static FirebaseInstanceId sInstance;

	private final Context mContext;

	private FirebaseInstanceId(Context context)
	{
		mContext = context;
	}

	/**
	 * @return the instance for the current application (android.app.ActivityThread's application)
	 * @throws IllegalStateException if no application is running
	 */
	public static synchronized FirebaseInstanceId getInstance()
	{
		Context application = currentApplication();
		if (application == null)
			throw new IllegalStateException("FirebaseInstanceId: no application is running");
		if (sInstance == null || sInstance.mContext != application)
			sInstance = new FirebaseInstanceId(application);
		return sInstance;
	}

	/**
	 * @return this device's token, made and stored on the first call after install or after
	 *         deleteInstanceId()
	 */
	public String getToken()
	{
		synchronized (FirebaseInstanceId.class)
		{
			SharedPreferences preferences = getPreferences();
			String token = preferences.getString(KEY_TOKEN, null);
			if (token == null)
			{
				token = UUID.randomUUID().toString();
				preferences.edit().putString(KEY_TOKEN, token).commit();
			}
			return token;
		}
	}

	/**
	 * Drops the instance ID and its token: the stored token is no longer given out.
	 *
	 * @throws IOException if the removal cannot be stored
	 */
	public void deleteInstanceId() throws IOException
	{
		synchronized (FirebaseInstanceId.class)
		{
			if (!getPreferences().edit().remove(KEY_TOKEN).commit())
				throw new IOException("FirebaseInstanceId: could not delete the instance ID");
		}
	}

	private SharedPreferences getPreferences()
	{
		return mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The running application, read through reflection from the framework's hidden
	 * android.app.ActivityThread.currentApplication() (also set up under Robolectric).
	 */
	private static Context currentApplication()
	{
		try
		{
			Object application = Class.forName("android.app.ActivityThread")
					.getMethod("currentApplication").invoke(null);
			return (Context) application;
		}
		catch (ReflectiveOperationException e)
		{
			return null;
		}
	}
}
