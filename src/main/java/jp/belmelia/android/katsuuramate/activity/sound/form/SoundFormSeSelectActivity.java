/*
 * Shows the preset sound effects as a single-choice list for one numbered effect slot and saves
 * the choice to preferences. onStart reads the slot number from the launching intent and builds
 * the titles. It then fills a SingleChoiceAdapter with one AppData per preset, each holding its
 * own SoundPlayerUtil, and the entry whose id matches the stored id starts checked. onClick and
 * onKeyDown both stop playback through the adapter before leaving. Only the right navigation
 * button writes the choice, or removes both keys when nothing is selected.
 */
package jp.belmelia.android.katsuuramate.activity.sound.form;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.base.GroupersActivity;
import jp.belmelia.android.katsuuramate.adapter.SingleChoiceAdapter;
import jp.belmelia.android.katsuuramate.constant.SpinnerConstant;
import jp.belmelia.android.katsuuramate.object.AppData;
import jp.belmelia.android.katsuuramate.util.GraphicUtil;
import jp.belmelia.android.katsuuramate.util.Log;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;
import jp.belmelia.android.katsuuramate.util.SoundPlayerUtil;
import jp.belmelia.android.katsuuramate.view.NavigationBar;

public class SoundFormSeSelectActivity extends GroupersActivity implements View.OnClickListener {

    private final static String TAG = SoundFormSeSelectActivity.class.getName();

    /**
     * Effect slot number from the intent extra "se_no", 1 when absent; it is spliced into every
     * preference key this screen reads or writes, so slot 1 uses "voice_message_se_01_id" and
     * "voice_message_se_01_title".
     */
    private int se_no;
    private NavigationBar navigationBar;
    private ListView mListView;
    private SingleChoiceAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sound_form_se_select);
    }

    @Override
    protected void onStart() {
        Log.v(TAG, "onStart");
        super.onStart();

        // These views are looked up and the list is rebuilt on every onStart, so returning to this
        // screen creates a fresh adapter and new players, and the checked row is reloaded from the
        // saved preference.
        navigationBar = (NavigationBar) findViewById(R.id.soundFormBGMNavigationBar);
        navigationBar.showBackButton(this);
        navigationBar.setRightButtonOnClickListener(this);
        navigationBar.setRightButtonText(getString(R.string.str_save));

        // SE NO の情報を受け取る。
        Intent intent = getIntent();
        se_no = intent.getIntExtra("se_no", 1);
        Log.v(TAG, "se_no:[" + se_no + "]");

        TextView textView = (TextView) findViewById(R.id.sound_form_se_title);
        String text = String.format(getText(R.string.sound_form_se_list_title).toString(), Integer.valueOf(se_no));
        Log.v(TAG, "text:[" + text + "]");
        textView.setText(text);


        String voice_message_to_user_names = getRes().getSharedPreference().getString("voice_message_to_user_names", "");
        Boolean voice_message_to_promotion = getRes().getSharedPreference().getBoolean("voice_message_to_promotion", false);
        // The stored value "all" is replaced by one of two fixed labels depending on the promotion
        // flag; any other value, including the empty default, is shown as stored.
        if (voice_message_to_user_names.equals("all")) {
            if (voice_message_to_promotion) {
                voice_message_to_user_names = "管理者";
            } else {
                voice_message_to_user_names = "全員";
            }
        }
        String voice_message_to_group_name = getRes().getSharedPreference().getString("voice_message_to_group_name", "");

        String textview_dst = String.format(getText(R.string.sound_form_dst).toString(),voice_message_to_user_names,voice_message_to_group_name);
        Log.v(TAG, "textview_dst:[" + textview_dst + "]");
        navigationBar.setTitleText(textview_dst);

        // The music stream level is read once here and applied to every preview player built in
        // the loop below.
        AudioManager manager = (AudioManager) getSystemService(AUDIO_SERVICE);
        int current_volume = manager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int max_volume = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);


        mListView = (ListView)findViewById(R.id.bgm_list);
        mAdapter = new SingleChoiceAdapter(this,0,new ArrayList<AppData>());

        List<Map<String, String>> spinner_se_list = SpinnerConstant.getInstance(this).getSpinnerSeList(true);
        // Saved id for this slot, 0 when nothing has been saved yet; the row whose id equals it is
        // preselected.
        int selectedDeliverySeID = getRes().getPreferenceInteger("voice_message_se_0"+se_no+"_id",0);
        for (int i=0; i<spinner_se_list.size(); i++ ) {
            Map<String, String> map = spinner_se_list.get(i);
            Log.v(TAG, "map:[" + map.toString() + "]");

            AppData bean = new AppData();
            bean.setIcon(GraphicUtil.getBitmap(getResources().getDrawable(
                    R.drawable.voicemessage_icon_sound_2x)));
            bean.setLabel(map.get("title"));
            bean.setFile(map.get("file"));
            bean.setSoundId(map.get("id"));
            bean.setPreset(true);

            // Each preset id must parse as an int, or parseInt throws and onStart fails. If
            // several rows shared the saved id, all of them would be checked and the adapter would
            // hold the last one.
            if(selectedDeliverySeID == Integer.parseInt(bean.getSoundId())){
                mAdapter.setSelectedAppData(bean);
                bean.setChecked(true);
            }else{
                bean.setChecked(false);
            }

            bean.setPlaying(false);

            SoundPlayerUtil player = new SoundPlayerUtil(SoundFormSeSelectActivity.this,
                    ResourceUtil.getResourceId(this, bean.getFile(), "raw"));
            // Casting before dividing keeps the fraction: a level of 7 out of 15 gives about 0.47,
            // while integer division would give 0.
            player.setVolume((float) current_volume / max_volume);
            player.setLooping(false);
            bean.setPlayer(player);

            Log.v(TAG, "appData:[" + bean.toString() + "]");
            mAdapter.add(bean);

        }

        mListView.setAdapter(mAdapter);

    }

    @Override
    public void onClick(View v) {
        Log.v(TAG, "onClick:" + v.getId());
        // Both back controls leave without saving anything; the adapter's preview is stopped
        // before the screen closes.
        switch (v.getId()) {
            case R.id.navigationBarBackIcon:
            case R.id.navigationBarLeftButton:
                mAdapter.stopPlaying();
                finish();
                break;
            case R.id.navigationBarRightButton:
                mAdapter.stopPlaying();
                AppData appData = mAdapter.getSelectedAppData();
                // With no row selected, both keys for this slot are removed, so the slot reads
                // back as id 0 on the next visit.
                if (appData == null) {
                    getRes().removePreference("voice_message_se_0" + se_no + "_id");
                    getRes().removePreference("voice_message_se_0" + se_no + "_title");
                    finish();
                } else {

                    Log.v(TAG,"onClick se_id:[" + appData.getSoundId() + "]"+
                    " se_title:[" + appData.getLabel() + "]");

                    // The id is stored as an int and the label as the title, under the same
                    // slot-specific keys that onStart reads.
                    getRes().putPreferenceInteger("voice_message_se_0" + se_no + "_id", Integer.parseInt(appData.getSoundId()));
                    getRes().putPreferenceString("voice_message_se_0" + se_no + "_title", appData.getLabel());
                    finish();
                }
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is handled here: playback is stopped, the normal back handling runs,
        // and returning true marks the event consumed; every other key returns false.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                Log.v(TAG, "onKeyDown:KEYCODE_BACK");
                mAdapter.stopPlaying();
                onBackPressed();
                return true;
            default:
                return false;
        }
    }
}
