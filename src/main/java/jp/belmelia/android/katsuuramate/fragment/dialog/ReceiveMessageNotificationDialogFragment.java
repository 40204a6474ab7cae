/*
 * Shows an alert for a received message built from the arguments bundle, with a button to open the
 * message and one to close, and either button finishes the host activity. onCreateDialog fills in
 * the title and text, calls the overridable buildDialog hook to add the positive button, then adds
 * the close button, so a subclass overriding buildDialog replaces only the open action. The
 * fragment is retained across configuration changes, and onDestroyView keeps the retained dialog's
 * dismissal from reaching onDismiss. Opening the message starts TabLayoutActivity with identifiers
 * copied from the arguments.
 */
package jp.belmelia.android.katsuuramate.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.TabLayoutActivity;

/**
 * プッシュ受信ダイアログ
 * 
 */
public class ReceiveMessageNotificationDialogFragment extends DialogFragment {

  public static final String TAG = ReceiveMessageNotificationDialogFragment.class.getSimpleName();

  @Override
  public Dialog onCreateDialog(final Bundle savedInstanceState) {
    Bundle args = getArguments();
    // Without arguments there is nothing to show, so the host activity is closed and null is
    // returned; subclasses check for this null.
    if (args == null) {
      getActivity().finish();
      return null;
    }

    // 画面回転時のクローズ防止
    setRetainInstance(true);

    String groupName = args.getString("group_name");
    String fromUserName = args.getString("from_user_name");
    String subject = args.getString("subject");

    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setIcon(R.drawable.icon);
    builder.setTitle("かつうらメイト");
    // The format string receives sender name, group name and subject in that order, so the
    // placeholders in receive_message must follow it.
    builder.setMessage(String.format(getString(R.string.receive_message), fromUserName, groupName, subject));

    AlertDialog.Builder resultBuilder = buildDialog(builder);

    // ボタンの設定 - 閉じる
    resultBuilder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        getActivity().finish();
      }
    });

    final Dialog dialog = resultBuilder.create();
    dialog.setCanceledOnTouchOutside(true);
    return dialog;
  }

  @Override
  public void onDestroyView() {
    if (getDialog() != null && getRetainInstance()) {
      // Clearing the dismiss message stops the dismissal done while the view is torn down on
      // rotation from reaching onDismiss, which would otherwise remove the retained fragment.
      getDialog().setDismissMessage(null);
    }
    super.onDestroyView();
  }

  protected AlertDialog.Builder buildDialog(AlertDialog.Builder builder) {
    final Bundle args = getArguments();
    // ボタンの設定 - メッセージ表示
    builder.setPositiveButton(R.string.show_message, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        showMessage(args);
        dialog.dismiss();
        getActivity().finish();
      }
    });
    return builder;
  }

  // ------------------------------------------------------------------

  /**
   * 受信メッセージの情報を渡してタブ画面を起動する
   * 
   * @param args
   */
  private void showMessage(Bundle args) {
    Intent intent = new Intent(getActivity(), TabLayoutActivity.class);
    intent.putExtra("message_id", args.getString("message_id"));
    intent.putExtra("message_uuid", args.getString("message_uuid"));
    intent.putExtra("group_id", args.getString("group_id"));
    // group_id is sent both as group_id and as message_group_id, and notification_type is fixed at
    // 1 on this path.
    intent.putExtra("message_group_id", args.getString("group_id"));
    intent.putExtra("to_group_id", args.getString("to_group_id"));
    intent.putExtra("notification_type", 1);

    startActivity(intent);
  }

}
