/*
 * Routes a compose request to the right screen from its intent extras. The extras are copied into
 * a Bundle, with the integer is_admin turned into a boolean. A voice message to everyone clears
 * the saved voice-form preferences and opens SoundFormActivity for request 200, finishing when it
 * returns; a text message to everyone shows ComposeTextMessageFragment; without the recipient-all
 * flag SelectMemberListFragment is shown, both fragments in R.id.content under the tag "content".
 * A receiver for "ACTION_MESSAGE_SENT" calls onSent, which finishes the activity, and onDestroy
 * unregisters it.
 */
package jp.belmelia.android.katsuuramate.activity.message;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.base.BaseActivity;
import jp.belmelia.android.katsuuramate.activity.sound.SoundFormActivity;
import jp.belmelia.android.katsuuramate.broadcast.SendMessageBroadcastReceiver;
import jp.belmelia.android.katsuuramate.fragment.mbox.ComposeTextMessageFragment;
import jp.belmelia.android.katsuuramate.fragment.mbox.SelectMemberListFragment;
import jp.belmelia.android.katsuuramate.listener.SendMessageListener;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;

public class SelectMemberListActivity extends BaseActivity implements SendMessageListener{

	private static String TAG = "SelectMemberListActivity";
	private SendMessageBroadcastReceiver mSendMessageBroadcastReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_mygroup_list);

		Intent intent = getIntent();

        // 0: voice message, 1: text message
        int message_type = intent.getIntExtra("MESSAGE_TYPE", 0);
        int groupId = intent.getIntExtra("GROUP_ID", 0);
        String groupUuid = intent.getStringExtra("GROUP_UUID");
        String fromUserName = intent.getStringExtra("from_user_name");
        String title = intent.getStringExtra("TITLE");
		boolean recipient_all = intent.getBooleanExtra("MESSAGE_RECIPIENT_ALL",false);
		int isAdmin = intent.getIntExtra("is_admin", 0);
		Bundle b = new Bundle();
        b.putInt("MESSAGE_TYPE", message_type);
        b.putInt("GROUP_ID", groupId);
		b.putString("GROUP_UUID", groupUuid);
		b.putString("from_user_name", fromUserName);
		b.putString("TITLE", title);
		b.putBoolean("MESSAGE_RECIPIENT_ALL", recipient_all);

		// Any positive value becomes true; 0 or a missing extra becomes false.
		b.putBoolean("is_admin", isAdmin > 0);
		Fragment f = null;
		Fragment existing = null;
		if(recipient_all){
            // The null check stops a recreated activity from clearing the preferences and opening
            // the form a second time; the first form's result still arrives in onActivityResult.
            if(message_type == 0 && savedInstanceState == null){
                ResourceUtil resource = ResourceUtil.getInstance(this);
                // Removes the stored voice-message selections (BGM, title and two sound effects
                // with their titles) before the form opens.
                resource.removePreference("voice_message_bgm_id");
                resource.removePreference("voice_message_bgm_file");
                resource.removePreference("voice_message_title");
                resource.removePreference("voice_message_se_01_id");
                resource.removePreference("voice_message_se_02_id");
                resource.removePreference("voice_message_bgm_title");
                resource.removePreference("voice_message_se_01_title");
                resource.removePreference("voice_message_se_02_title");
                Intent i = new Intent(this,SoundFormActivity.class);
                i.putExtras(b);
                startActivityForResult(i, 200);
            } else if (message_type == 1) {
                f = new ComposeTextMessageFragment();
                f.setArguments(b);
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                // On recreation the restored "content" fragment is removed before the new one is
                // added, so only one stays.
                existing = getSupportFragmentManager().findFragmentByTag("content");
                if (existing != null) {
                    ft.remove(existing);
                }
                ft.add(R.id.content, f, "content");
                ft.commit();
            }

		}else{
			// Every message type takes this branch when the recipient-all flag is off.
			f = new SelectMemberListFragment();
			f.setArguments(b);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			existing = getSupportFragmentManager().findFragmentByTag("content");
			if(existing!=null)
				ft.remove(existing);
			ft.add(R.id.content,f,"content");
			ft.commit();
		}

		// Registered on each onCreate and unregistered in onDestroy.
		mSendMessageBroadcastReceiver = new SendMessageBroadcastReceiver(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ACTION_MESSAGE_SENT");
		registerReceiver(mSendMessageBroadcastReceiver, intentFilter);
	}



	@Override
	protected void onDestroy() {
		super.onDestroy();
	    unregisterReceiver(mSendMessageBroadcastReceiver);
	}


	@Override
	public void onSent(int messageId, String groupName, int messageType) {
		finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {

	    super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

	    // Request 200 finishes with any result code, a cancel included.
	    switch(requestCode) {
		    case 200:
		    	finish();
				break;
		    default:
				break;

	    }
	}

}
