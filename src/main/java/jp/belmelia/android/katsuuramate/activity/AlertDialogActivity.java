/*
 * Turns a notification intent into a dialog. A notification_type of 1 shows a non-cancelable
 * ReceiveMessageNotificationDialogFragment that takes the intent's extras as its arguments. Any
 * other type, or any failure, closes the activity. onNewIntent takes the same path, so a later
 * notification replaces the dialog already on screen.
 */
package jp.belmelia.android.katsuuramate.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import jp.belmelia.android.katsuuramate.fragment.dialog.ReceiveMessageNotificationDialogFragment;
import jp.belmelia.android.katsuuramate.util.WakeLocker;

public class AlertDialogActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        showDialog(getIntent());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the wake lock held through WakeLocker when the activity is destroyed.
		WakeLocker.release();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
        showDialog(intent);
	}

	/**
	 * 通知種別に応じてダイアログを表示する。
	 */
	private void showDialog(Intent intent) {
        DialogFragment dialog;
        Bundle extras = intent.getExtras();
        String notificationType = extras.getString("notification_type");
        switch (Integer.parseInt(notificationType)) {
            case 1:
                try{
                    // 重複インスタンス削除
                    DialogFragment oldFragment = (DialogFragment)getSupportFragmentManager().findFragmentByTag("alert_dialog");
                    // Dismissing with state loss still works after state has been saved, so at
                    // most one "alert_dialog" stays up.
                    if (oldFragment!=null) {
                        oldFragment.dismissAllowingStateLoss();
                    }

                    // カテゴリIDが数値でなければ表示しない
                    String messageCategoryId = extras.getString("message_category_id");
                    // The parsed value is discarded because the parse is only a check: a missing
                    // or non-numeric ID throws, and the catch finishes the activity without a
                    // dialog.
                    Integer.parseInt(messageCategoryId);
                    dialog = new ReceiveMessageNotificationDialogFragment();
                    dialog.setCancelable(false);
                    dialog.setArguments(extras);

                    dialog.show(getSupportFragmentManager(), "alert_dialog");
                }catch(Exception e){
                    e.printStackTrace();
                    finish();
                }
                break;
            default:
                finish();
                break;
        }
	}
	
}
