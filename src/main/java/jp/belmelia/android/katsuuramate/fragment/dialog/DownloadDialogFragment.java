/*
 * Shows a dialog titled with the from_user_name argument whose progress bar runs from 0 to 100 and
 * is advanced from outside through setProgress.
 */
package jp.belmelia.android.katsuuramate.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import jp.belmelia.android.katsuuramate.R;

public class DownloadDialogFragment extends DialogFragment {

    /**
     * Set in onCreateDialog and null before that; setProgress ignores updates while it is null.
     */
    private ProgressBar progressbar;


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = "";
        Bundle args = getArguments();
        if (args != null) {
            title = args.getString("from_user_name", "");
        }

        android.view.LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.fragment_dialog_download, null);
        // Starts empty with a maximum of 100, so values are out of 100; for example, 250 of 1000
        // bytes would be passed as 25.
        this.progressbar = (ProgressBar)layout.findViewById(R.id.progressBar);
        this.progressbar.setProgress(0);
        this.progressbar.setMax(100);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setView(layout);

        return builder.create();
    }

    public void setProgress(int value){
        if ( this.progressbar != null ){
            this.progressbar.setProgress(value);
        }
    }
}
