/*
 * Shows one received message. The ids in the intent drive a background download through
 * MessageManager while a loading toast is shown. On success the message is read back from the
 * local database and shown in a voice or a text fragment, depending on its category. On failure a
 * toast is shown and the screen closes. An authentication error is broadcast as
 * ACTION_AUTHENTICATE with the ids.
 */
package jp.belmelia.android.katsuuramate.activity.message;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.base.BaseActivity;
import jp.belmelia.android.katsuuramate.fragment.mbox.TextMessageFragment;
import jp.belmelia.android.katsuuramate.fragment.mbox.VoiceMessageFragment;
import jp.belmelia.android.katsuuramate.manager.MessageManager;
import jp.belmelia.android.katsuuramate.object.Message.MessageBean;
import jp.belmelia.android.katsuuramate.util.DatabaseUtil;
import jp.belmelia.android.katsuuramate.util.HttpUtility;
import jp.belmelia.android.katsuuramate.util.Log;

/**
 * メッセージ表示画面
 */
public class MessageActivity extends BaseActivity {
	private boolean isCanceled;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_fragment_container_without_navigationbar);

		showMessage(this.getIntent().getExtras());
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// キャンセル済みにする
		this.isCanceled = true;
	}

	private void showMessage(final Bundle args) {
		// Missing keys read as 0 for the ints and null for the uuid, because those are the
		// defaults of the Bundle getters.
		final int messageId = args.getInt("MESSAGE_ID");
		final int messageGroupId = args.getInt("MESSAGE_GROUP_ID");
		final int messageToGroupId = args.getInt("MESSAGE_TO_GROUP_ID");
		final String messageUuid = args.getString("MESSAGE_UUID");

		// メッセージを取得するときは一応グループIDも入れておく
		args.putInt("GROUP_ID", messageToGroupId);

		Log.i("MessageActivity", String.format("%d,%d,%d", messageId, messageGroupId, messageToGroupId));

		final MessageManager messageManager = new MessageManager(this);
		this.showLoadingToast();
		new AsyncTask<Void, Void, Void>() {
			// Set on the worker thread and read in onPostExecute. It stays false whenever an
			// exception is caught, so those paths end in the failure branch.
			boolean succeeded = false;

			@Override
			protected Void doInBackground(Void... params) {
				try {
					succeeded = messageManager.downloadMessage(messageToGroupId, messageId);
					Log.i("MessageActivity", String.format("succeeded=%b", succeeded));
				} catch (HttpUtility.NeedAuthenticationException e) {
					// No network toast is shown on this path. onPostExecute still sees succeeded
					// as false, so it shows the failure toast and finishes the activity.
					Intent intent = new Intent();
					intent.setAction("ACTION_AUTHENTICATE");
					intent.putExtra("message_group_id", messageGroupId);
					intent.putExtra("to_group_id", messageToGroupId);
					intent.putExtra("message_id", messageId);
					intent.putExtra("message_uuid", messageUuid);
					intent.putExtra("AUTH_ACTION", 3);
					MessageActivity.this.sendBroadcast(intent);
					
					e.printStackTrace();
				} catch (Exception e) {
					// UIスレッドでエラーを表示する
					MessageActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							MessageActivity.this.hideLoadingDialog();
							Toast.makeText(MessageActivity.this, R.string.error_network_connectivity, Toast.LENGTH_LONG).show();
						}
					});
					e.printStackTrace();
				}
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				if (this.succeeded) {
					// 取得完了
					MessageActivity.this.hideLoadingToast();
					MessageBean messageBean = DatabaseUtil.getMessageBean(MessageActivity.this, messageId);
					if (messageBean == null) {
						Toast.makeText(MessageActivity.this, "メッセージが取得できませんでした", Toast.LENGTH_LONG).show();
						MessageActivity.this.finish();
					}
					else {
						Fragment fragment;
						// Category 1 picks the voice view. Every other value falls back to the
						// text view.
						if (messageBean.messageCategoryId == 1) {
							fragment = new VoiceMessageFragment();
						} else {
							fragment = new TextMessageFragment();
						}
						fragment.setArguments(args);
						MessageActivity.this.showFragment(fragment);
					}
				} else {
		        	Toast.makeText(MessageActivity.this, "メッセージが取得できませんでした", Toast.LENGTH_LONG).show();
		        	MessageActivity.this.finish();
				}
			}
		}.execute();
	}

	private void showFragment(final Fragment fragment) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// フラグメントを表示
				FragmentTransaction fragmentTransaction = MessageActivity.this.getSupportFragmentManager().beginTransaction();
				Fragment oldFragment = MessageActivity.this.getSupportFragmentManager().findFragmentByTag("content");
				if (oldFragment != null) {
					fragmentTransaction.remove(oldFragment);
				}
				fragmentTransaction.add(R.id.content, fragment, "content");
				// Allowing state loss lets the swap go through even if the download ends after
				// onSaveInstanceState, where a plain commit would throw an exception.
				fragmentTransaction.commitAllowingStateLoss();
			}
		});
	}
}
