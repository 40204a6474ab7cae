/*
 * Hosts the sound message form. When the launching intent has extras, it saves the reply-to-admin
 * flag and the target group id to preferences, then shows a SoundFormFragment that receives the
 * same extras. It registers a receiver for "ACTION_MESSAGE_SENT" and gives it this activity as its
 * SendMessageListener. onSent sets RESULT_OK and closes the screen, and onDestroy unregisters the
 * receiver.
 */
package jp.belmelia.android.katsuuramate.activity.sound;

import android.content.IntentFilter;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.base.GroupersActivity;
import jp.belmelia.android.katsuuramate.broadcast.SendMessageBroadcastReceiver;
import jp.belmelia.android.katsuuramate.fragment.mbox.sound.SoundFormFragment;
import jp.belmelia.android.katsuuramate.listener.SendMessageListener;
import jp.belmelia.android.katsuuramate.util.Log;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;

public class SoundFormActivity extends GroupersActivity implements SendMessageListener {
	String TAG = this.getClass().getName();
	private SendMessageBroadcastReceiver mSendMessageBroadcastReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment_container_without_navigationbar);

		//フラグメントのオプションを設定
		Bundle extras = getIntent().getExtras();
		if (extras != null) {

			// 返信先と送信先グループを設定に保存
			ResourceUtil resource = ResourceUtil.getInstance(this);
			resource.putPreferenceBoolean("MESSAGE_REPLY_TO_ADMIN",
					extras.getBoolean("MESSAGE_REPLY_TO_ADMIN", false));
			// The group id is saved as a string, so a missing "GROUP_ID" is stored as "0".
			resource.putPreferenceString("voice_message_to_group_id",
					String.valueOf(extras.getInt("GROUP_ID", 0)));
			
			/*フラグメントを取得*/
			Fragment fragment = new SoundFormFragment();
			fragment.setArguments(extras);
			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			// When the activity is recreated, the fragment manager restores the earlier "content"
			// fragment, so removing it first stops two forms from stacking in the container.
			Fragment oldFragment = getSupportFragmentManager().findFragmentByTag("content");
			if (oldFragment != null) {
			    transaction.remove(oldFragment);
			}
			/*FragmentContainerにフラグメントをアタッチ*/
			transaction.add(R.id.content, fragment,"content");
			transaction.commit();
		}

		// 送信完了を検知するためのレシーバを登録
		mSendMessageBroadcastReceiver = new SendMessageBroadcastReceiver(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ACTION_MESSAGE_SENT");
		// The receiver is registered even when there are no extras, so onDestroy always has a
		// receiver to unregister.
		registerReceiver(mSendMessageBroadcastReceiver, intentFilter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mSendMessageBroadcastReceiver != null) {
			try {
				unregisterReceiver(mSendMessageBroadcastReceiver);
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "Error SendMessage Broadcast receiver is not registered.");
			}
		}
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public void onSent(int voiceMessageId, String targetName, int soundMessageTargetType) {
		// メッセージの送付が完了した場合
		setResult(RESULT_OK);
		finish();
	}
}
