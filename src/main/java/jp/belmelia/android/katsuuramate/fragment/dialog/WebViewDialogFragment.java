/*
 * Shows a WebViewDialog in the no-line dialog theme and loads the page whose address the caller
 * put under the "URL" argument.
 */
package jp.belmelia.android.katsuuramate.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.dialog.WebViewDialog;

public class WebViewDialogFragment extends DialogFragment {
    public static final String TAG = WebViewDialogFragment.class.getSimpleName();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        WebViewDialog dialog = new WebViewDialog(getActivity(), R.style.Theme_NolineDialog);

        Bundle args = getArguments();

        // Without arguments the dialog is still returned, but no URL is set on it.
        if (args != null) {
            dialog.setUrl(args.getString("URL"));
        }

        return dialog;
    }
}
