/*
 * Firebase instance ID service subclass whose token-refresh callback and private registration
 * helper both have empty bodies.
 */
package jp.belmelia.android.katsuuramate.fcm;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService
{
	private static final String TAG = "MyFirebaseIIDService";

	@Override
	public void onTokenRefresh()
	{
	}

	private void sendRegistrationToServer(String token)
	{
	}
}
