/*
 * Shows a spinner-style progress dialog with the loading message string; it holds no state and no
 * callbacks, so showing and dismissing it is left to the code that adds it.
 */
package jp.belmelia.android.katsuuramate.fragment.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import jp.belmelia.android.katsuuramate.R;

/**
 * ロード中表示
 */
public class LoadingDialogFragment extends DialogFragment {
    
    public static final String TAG = LoadingDialogFragment.class.getSimpleName();
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage(getString(R.string.str_loading));
        return dialog;
    }
}
