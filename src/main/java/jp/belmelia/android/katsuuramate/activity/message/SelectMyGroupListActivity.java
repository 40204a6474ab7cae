/*
 * Opens a group picker for writing a message and closes itself once the message is sent. onCreate
 * copies two intent extras into a new Bundle and hands it to a SelectMyGroupListFragment, which
 * goes under the "content" tag. It then registers a broadcast receiver for "ACTION_MESSAGE_SENT"
 * that is given this activity as its listener, so a sent message ends in onSent. onDestroy
 * unregisters the receiver.
 */
package jp.belmelia.android.katsuuramate.activity.message;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.base.BaseActivity;
import jp.belmelia.android.katsuuramate.broadcast.SendMessageBroadcastReceiver;
import jp.belmelia.android.katsuuramate.fragment.mbox.SelectMyGroupListFragment;
import jp.belmelia.android.katsuuramate.listener.SendMessageListener;

public class SelectMyGroupListActivity extends BaseActivity implements SendMessageListener {

    private static String TAG = "SelectMyGroupListActivity";

    private SendMessageBroadcastReceiver mSendMessageBroadcastReceiver;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mygroup_list);

        // parameters
        Intent intent = getIntent();
        // Missing extras fall back to 0 and false, so the fragment always gets both keys, even
        // when the caller set neither.
        int messageType = intent.getIntExtra("MESSAGE_TYPE", 0);
        Boolean skipRecipients = intent.getBooleanExtra("MESSAGE_SKIP_RECIPIENTS", false);
        Bundle args = new Bundle();
        args.putInt("MESSAGE_TYPE", messageType);
        args.putBoolean("MESSAGE_SKIP_RECIPIENTS", skipRecipients);

        // create new fragment
        Fragment fragment = new SelectMyGroupListFragment();
        fragment.setArguments(args);

        // Fragment切り替え
        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        // When the activity is recreated, the fragment manager restores the old "content"
        // fragment; removing it first keeps two fragments from stacking in R.id.content.
        Fragment prevFragment = getSupportFragmentManager().findFragmentByTag("content");
        if (prevFragment != null) {
            tx.remove(prevFragment);
        }
        tx.add(R.id.content, fragment, "content");

        tx.commit();

        // close this screen once a message has been sent
        mSendMessageBroadcastReceiver = new SendMessageBroadcastReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_MESSAGE_SENT");
        // Registered in onCreate and paired with the unregister in onDestroy, so the receiver
        // lives exactly as long as this activity.
        registerReceiver(mSendMessageBroadcastReceiver, filter);

    }

    @Override
    protected void onDestroy() {

        if (mSendMessageBroadcastReceiver != null) {
            unregisterReceiver(mSendMessageBroadcastReceiver);
        }

        super.onDestroy();
    }

    @Override
    public void onSent(int messageId, String status, int countRead) {
        finish();
    }
}
