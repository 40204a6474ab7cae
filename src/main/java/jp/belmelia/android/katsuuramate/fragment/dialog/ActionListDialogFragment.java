/*
 * Shows a cancelable list dialog built from actionList and dismisses it on any item tap.
 * Subclasses fill actionList in their constructors and override onClick to route the tapped index
 * to their target fragment.
 */
package jp.belmelia.android.katsuuramate.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;

public class ActionListDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {
    public static final String TAG = ActionListDialogFragment.class.getSimpleName();

    /**
     * Empty by default, so without a subclass the dialog shows only a title. It is read in
     * onCreateDialog, so it must be set before then.
     */
    protected CharSequence[] actionList = {};

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("メニューを選択")
                .setItems(actionList, this)
                .setCancelable(true);
        return builder.create();
    }

    public void onClick(DialogInterface dialogInterface, int which) {
       dialogInterface.dismiss();
    }
}
