/*
 * Builds a yes/no AlertDialog from string arguments and reports which button was pressed to the
 * target fragment through OnConfirmListener. The arguments MESSAGE, TITLE, POSITIVE_BUTTON,
 * NEGATIVE_BUTTON and TAG are read each time the dialog is created. Both callbacks receive the tag
 * and the whole arguments bundle, so callers can pass extra data through it. The target fragment
 * must implement OnConfirmListener, because it is cast without a check.
 */
package jp.belmelia.android.katsuuramate.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import jp.belmelia.android.katsuuramate.util.Log;

public class ConfirmDialogFragment extends DialogFragment {
    public static final String TAG = ConfirmDialogFragment.class.getSimpleName();

    public interface OnConfirmListener {
        void onConfirmButtonClick(String tag, Bundle bundle);
        void onCancelButtonClick(String tag, Bundle bundle);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // getArguments must return a bundle here; a missing key only yields null.
        String message = getArguments().getString("MESSAGE");
        String title = getArguments().getString("TITLE");
        String positiveButton = getArguments().getString("POSITIVE_BUTTON");
        String negativeButton = getArguments().getString("NEGATIVE_BUTTON");

        // Button labels fall back to OK and Cancel when the caller gives none; the message may
        // stay null.
        if (positiveButton == null) positiveButton = "OK";
        if (negativeButton == null) negativeButton = "Cancel";

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Use the Builder class for convenient dialog construction
        builder.setMessage(message)
               .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       OnConfirmListener targetFragment = (OnConfirmListener)getTargetFragment();
                       if (targetFragment != null) {
                           String tag = getArguments().getString("TAG");
                           // An IllegalStateException from the listener is logged and swallowed,
                           // so the dialog still closes afterwards.
                           try {
                               targetFragment.onConfirmButtonClick(tag, getArguments());
                           } catch (IllegalStateException e) {
                               Log.e(TAG, "IllegalStateException: " + e.getMessage(), e);
                           }
                       }
                       dialog.dismiss();
                   }
               })
               .setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // User cancelled the dialog
                       OnConfirmListener targetFragment = (OnConfirmListener)getTargetFragment();
                       if (targetFragment != null) {
                           String tag = getArguments().getString("TAG");
                           try {
                               targetFragment.onCancelButtonClick(tag, getArguments());
                           } catch (IllegalStateException e) {
                               Log.e(TAG, "IllegalStateException: " + e.getMessage(), e);
                           }
                       }
                       // cancel rather than dismiss, so any cancel listener on the dialog also
                       // fires before it closes.
                       dialog.cancel();
                   }
               });

        // The title is optional and is only set when the TITLE argument is present.
        if (title != null) {
            builder.setTitle(title);
        }
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
