/*
 * Shows a sound-player dialog with a progress bar, a play/stop button and a message, and reports
 * button presses to the host activity, which onAttach requires to implement
 * OnSoundPlayerDialogClick. The setters may be called before or after the dialog exists: each
 * updates the widget when present and always records the value, and onCreateDialog applies the
 * recorded values to newly inflated widgets. No playback happens here; the activity drives
 * progress, icon and text through these setters.
 */
package jp.belmelia.android.katsuuramate.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import jp.belmelia.android.katsuuramate.R;

public class SoundPlayerDialogFragment extends DialogFragment {

    private OnSoundPlayerDialogClick listener;
    private ProgressBar progressbar;
    private ImageButton buttonPlay;
    private TextView textView;

    /**
     * Last values given to the setters, reapplied whenever onCreateDialog builds new widgets;
     * before any setter call the bar gets max 0 and progress 100.
     */
    private int defaultMax = 0;
    private int defaultProgress = 100;
    private int defaultIcon = R.drawable.voice_play;
    private String defaultMessage = "";

    // インターフェースを実装しているか判定
    public void onAttach(Activity activity){
        super.onAttach(activity);
        try{
            // A host that does not implement the interface fails on attach with ClassCastException
            // instead of on the first click.
            listener = (OnSoundPlayerDialogClick)activity;
        }catch(Exception e){
            throw new ClassCastException("Don't implement OnCustomDialogListener.");
        }
    }

    public Dialog onCreateDialog(Bundle sereializedData){
        Bundle args = getArguments();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.fragment_dialog_soundplayer,null);
        progressbar = (ProgressBar) view.findViewById(R.id.progressBar);
        buttonPlay = (ImageButton) view.findViewById(R.id.playButton);
        textView = (TextView) view.findViewById(R.id.textView);

        progressbar.setProgress(defaultProgress);
        progressbar.setMax(defaultMax);

        textView.setText(defaultMessage);
        buttonPlay.setImageResource(defaultIcon);

        // Stopボタンイベント登録
        buttonPlay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The button always reports a stop press, whatever icon it shows; the activity
                // decides what that means.
                listener.onSoundPlayerStopClick();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle("かつうらメイト")
                .setView(view)
                .setPositiveButton("閉じる", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which){
                        // which is the DialogInterface positive-button constant, passed through
                        // unchanged.
                        listener.onSoundPlayerDialogClick(which);
                    }
                })
                .setCancelable(false);
        return builder.create();
    }

    // インターフェースを作成
    public interface OnSoundPlayerDialogClick{
        public void onSoundPlayerStopClick();
        public void onSoundPlayerDialogClick(int which);
    }

    public void setMax(int p_max) {
        // Before onCreateDialog the widget is null, so only the stored value is kept and applied
        // later.
        if(progressbar!=null) {
            progressbar.setMax(p_max);
        }
        defaultMax = p_max;
    }
    public void setProgress(int p_progress) {
        if(progressbar!=null) {
            progressbar.setProgress(p_progress);
        }
        defaultProgress = p_progress;
    }

    public void setVoicePlayIcon() {
        if(buttonPlay != null) {
            buttonPlay.setImageResource(R.drawable.voice_play);
        }
        defaultIcon = R.drawable.voice_play;
    }

    public void setVoiceStopIcon() {
        if(buttonPlay != null) {
            buttonPlay.setImageResource(R.drawable.voice_stop);
        }
        defaultIcon = R.drawable.voice_stop;
    }

    public void setMessage(final String text) {
        if(textView != null) {
            textView.setText(text);
        }
        defaultMessage = text;
    }

}
