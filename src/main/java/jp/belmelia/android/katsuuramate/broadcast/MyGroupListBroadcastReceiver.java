/*
 * Forwards every broadcast it receives to the listener's onNeedUpdate, ignoring the intent's
 * contents, so any intent that reaches this receiver asks for a group list refresh.
 */
package jp.belmelia.android.katsuuramate.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.belmelia.android.katsuuramate.listener.OnGroupListNeedUpdateListener;

public class MyGroupListBroadcastReceiver extends BroadcastReceiver {

    private OnGroupListNeedUpdateListener mListener;

    public MyGroupListBroadcastReceiver(OnGroupListNeedUpdateListener listener) {
        mListener = listener;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        mListener.onNeedUpdate();
    }

}
