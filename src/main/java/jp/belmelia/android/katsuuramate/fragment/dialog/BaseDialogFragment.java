/*
 * Base dialog type; its listener hands a target fragment a tag, an OK flag and a result bundle.
 */
package jp.belmelia.android.katsuuramate.fragment.dialog;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class BaseDialogFragment extends DialogFragment {
    public interface OnFinishDialogListener {
        void onFinishDialog(String tag, boolean isOK, Bundle bundle);
    }
}
