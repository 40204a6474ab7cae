/*
 * Passes a sent-message broadcast to the listener given at construction, unpacking the group id,
 * group UUID and message id extras into its onSent call.
 */
package jp.belmelia.android.katsuuramate.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.belmelia.android.katsuuramate.listener.SendMessageListener;

public class SendMessageBroadcastReceiver extends BroadcastReceiver {
    
    private SendMessageListener mListener;

    public SendMessageBroadcastReceiver(SendMessageListener listener) {
        mListener = listener;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // Missing integer extras default to 0 and a missing UUID arrives as null; the listener
        // receives these values unchanged.
        int groupId = intent.getIntExtra("GROUP_ID", 0);
        String groupUuid = intent.getStringExtra("GROUP_UUID");
        int messageId = intent.getIntExtra("MESSAGE_ID", 0);
        mListener.onSent(groupId, groupUuid, messageId);
    }

}
