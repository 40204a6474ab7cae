/*
 * Sends a notification broadcast to one of two dialog screens and copies all its extras across.
 * PushDialogActivity is used for emergency alerts or a positive "auto_play" id, and
 * AlertDialogActivity for everything else. Each screen is started through a PendingIntent, and a
 * failed send is only printed.
 */
package jp.belmelia.android.katsuuramate.broadcast;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import jp.belmelia.android.katsuuramate.activity.AlertDialogActivity;
import jp.belmelia.android.katsuuramate.activity.message.PushDialogActivity;
import jp.belmelia.android.katsuuramate.util.Log;

public class NotificationDialogBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("NotificationDialogBroadcastReceiver", "onReceive");
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String autoPlay = bundle.getString("auto_play");
                // An absent or empty "auto_play" is treated as "0", which means no auto-play;
                // parseInt expects a decimal integer here.
                if (autoPlay == null || autoPlay.length()==0) {
                    autoPlay = "0";
                }
                int autoPlayId = Integer.parseInt(autoPlay);
                // Example: emergency false with auto_play "3" gives autoPlayId 3, which still
                // takes the push-dialog path.
                if (bundle.getBoolean("emergency") == true || autoPlayId > 0) {
                    //緊急速報の場合、または自動再生の場合はPushDialogActivityを起動
                    Log.i("PushDialogActivity.class", "intent");
                    Intent pushDialogIntent = new Intent(context, PushDialogActivity.class);
                    pushDialogIntent.putExtras(bundle);
                    // NEW_TASK lets a receiver context start an activity. An emergency brings an
                    // existing push dialog to the front, while auto-play starts it with NO_HISTORY
                    // so it leaves no back-stack entry.
                    if (bundle.getBoolean("emergency") == true) {
                        pushDialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    } else {
                        pushDialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
                    }
                    try {
                        Log.i("PushDialogActivity.class", "intent-send");
                        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending
                        // intent for the same component, so the newest extras are the ones
                        // delivered.
                        PendingIntent pi = PendingIntent.getActivity(context, 0, pushDialogIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        pi.send();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    //AlertDialogの表示
                    Intent dialogIntent = new Intent(context, AlertDialogActivity.class);
                    dialogIntent.putExtras(bundle);
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, dialogIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    try {
                        pendingIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                    
                }
            }
        }
    }

}
