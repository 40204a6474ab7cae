/*
 * Lets the user choose whether a voice message plays automatically after sending, stored under the
 * preference voice_message_auto_play. onStart fills in the title and emergency banner, reads the
 * stored flag and marks the matching button. A click saves the choice and closes the screen at
 * once.
 */
package jp.belmelia.android.katsuuramate.activity.sound.form;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.base.GroupersActivity;
import jp.belmelia.android.katsuuramate.util.Log;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;
import jp.belmelia.android.katsuuramate.view.NavigationBar;

/**
 * 送信後自動再生選択画面
 */
public class SoundAutoPlaySelectActivity extends GroupersActivity implements
        View.OnClickListener {

    private final String TAG = getClass().getName();

    /**
     * 自動再生
     */
    private boolean autoPlay;


    private ImageButton buttonAutoPlayOff;

    private ImageButton buttonAutoPlayOn;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.sound_auto_play);
    }

    @Override
    protected void onStart() {
        Log.v(TAG, "onStart");

        super.onStart();

        final ResourceUtil res = ResourceUtil.getInstance(this);

        final boolean emergency = res.getSharedPreference().getBoolean("voice_message_emergencty", false);

        // タイトルの表示
        ((TextView) findViewById(R.id.text_bgm_subject)).setText(res.getSharedPreference().getString("voice_message_title", "Voice Message"));

        // 緊急時発信モード
        if (emergency) {
            // 緊急時発信モード
            ((TextView) findViewById(R.id.textRecordingSetting)).setText("緊急時発信モード（音声）");
        }
        else {
            // 緊急時発信モードでなければここの領域は消す
            ((LinearLayout) findViewById(R.id.layoutRecordingSetting)).setVisibility(View.GONE);
        }

        // The value is read again on every onStart, so a change made elsewhere shows when the
        // screen returns.
        autoPlay = getRes()
                .getSharedPreference()
                .getBoolean("voice_message_auto_play", false);

        buttonAutoPlayOff = (ImageButton) findViewById(R.id.buttonAutoPlayOff);
        buttonAutoPlayOff.setOnClickListener(this);
        buttonAutoPlayOn = (ImageButton) findViewById(R.id.buttonAutoPlayOn);
        buttonAutoPlayOn.setOnClickListener(this);

        toggleButton(autoPlay);

        ((NavigationBar) findViewById(R.id.navigationBar)).setTitleText("送信オプション");
    }

    /**
     * Only background drawables change here. The chosen side gets its enable image and the other
     * side gets its disable image.
     */
    private void toggleButton(boolean autoplay) {
        if (autoplay) {
            buttonAutoPlayOn
                    .setBackgroundResource(R.drawable.btn_autoplay_on_enable);
            buttonAutoPlayOff
                    .setBackgroundResource(R.drawable.btn_autoplay_off_disable);
        } else {
            buttonAutoPlayOn
                    .setBackgroundResource(R.drawable.btn_autoplay_on_disable);
            buttonAutoPlayOff
                    .setBackgroundResource(R.drawable.btn_autoplay_off_enable);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonAutoPlayOff:
                autoPlay = false;
                toggleButton(false);
                getRes()
                        .putPreferenceBoolean(
                                "voice_message_auto_play",
                                autoPlay);
                // Both choices finish with RESULT_CANCELED, so the caller learns the choice only
                // from the preference, not from the result code.
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.buttonAutoPlayOn:
                autoPlay = true;
                toggleButton(true);
                getRes()
                        .putPreferenceBoolean(
                                "voice_message_auto_play",
                                autoPlay);
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
    }
}
