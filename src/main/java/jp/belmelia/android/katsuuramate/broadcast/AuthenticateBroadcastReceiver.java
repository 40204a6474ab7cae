/*
 * Turns an authentication broadcast into one callback on the listener given at construction,
 * choosing logout, login or need-authentication from the integer "AUTH_ACTION" extra.
 */
package jp.belmelia.android.katsuuramate.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.belmelia.android.katsuuramate.listener.AuthenticateListener;

public class AuthenticateBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "AuthenticateBroadcastReceiver";
    
    public static final int LOGOUT = 1, LOGIN = 2, NEED_AUTH = 3;
    
    private AuthenticateListener mListener;
    
    public AuthenticateBroadcastReceiver(AuthenticateListener listener) {
        mListener = listener;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra gives -1, which matches no case, so nothing is called; any value other
        // than 1, 2 or 3 is ignored the same way.
        int action = intent.getIntExtra("AUTH_ACTION", -1);
        switch (action) {
        case LOGOUT:
            mListener.onLogout();
            break;
        case LOGIN:
            mListener.onLogin();
            break;
        case NEED_AUTH:
            mListener.onNeedAuthenticate();
            break;
        }
    }
}
