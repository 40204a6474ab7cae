/*
 * Wraps HowToDialog in a DialogFragment, creating it with the platform's no-title-bar theme and
 * closing it when it is cancelled.
 */
package jp.belmelia.android.katsuuramate.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import jp.belmelia.android.katsuuramate.dialog.HowToDialog;

public class HowToDialogFragment extends DialogFragment {
    public static final String TAG = HowToDialogFragment.class.getSimpleName();

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        HowToDialog howToDialog = new HowToDialog(getActivity(), android.R.style.Theme_NoTitleBar);
        // The cancel listener dismisses the dialog that was cancelled.
        howToDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialogInterface.dismiss();
            }
        });
        return howToDialog;
    }
}
