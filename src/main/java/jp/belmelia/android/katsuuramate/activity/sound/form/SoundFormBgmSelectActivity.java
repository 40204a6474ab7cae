/*
 * Shows the preset BGM list and saves the chosen track as voice_message_bgm_id and
 * voice_message_bgm_title. On each onStart it rebuilds the title from the recipient preferences
 * and makes one list row per preset. Each row gets its own player, scaled to the current music
 * volume. A tap marks one row as checked. Save stops any playback and stores or removes the
 * selection. The back key and the left button stop playback and close without saving.
 */
package jp.belmelia.android.katsuuramate.activity.sound.form;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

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

/**
 * BGM選択画面
 */
public class SoundFormBgmSelectActivity extends GroupersActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private final String TAG = getClass().getName();

	private SingleChoiceAdapter adapter;

	private static final int REQUEST_SELECT_ORIGINAL = 1; // オリジナルBGM選択画面

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate");

		super.onCreate(savedInstanceState);

		setContentView(R.layout.sound_form_bgm_select);
	}

	@Override
	protected void onStart() {
		Log.v(TAG, "onStart");

		super.onStart();

		// ナビゲーションバー 左ボタンを設定
		NavigationBar navigationBar = (NavigationBar) findViewById(R.id.soundFormBGMNavigationBar);
		navigationBar.showBackButton(this);
		// ナビゲーションバー 右ボタンを設定
		navigationBar.setRightButtonOnClickListener(this);
		navigationBar.setRightButtonText(getString(R.string.str_save)); // 保存

		String toUserNames = getRes()
				.getSharedPreference()
				.getString(
						"voice_message_to_user_names",
						"");
		Boolean isPromotion = getRes()
				.getSharedPreference()
				.getBoolean(
						"voice_message_to_promotion",
						false);
		// The recipient value "all" is shown as "管理者" when voice_message_to_promotion is set, and
		// as "全員" otherwise.
		if (toUserNames.equals("all")) {
			if (isPromotion) {
				toUserNames = "管理者";
			} else {
				toUserNames = "全員";
			}
		}
		String toGroupName = getRes()
				.getSharedPreference()
				.getString(
						"voice_message_to_group_name",
						"");
		navigationBar.setTitleText(String.format(getText(R.string.sound_form_dst).toString(), toUserNames, toGroupName));

		// 音量を取得 0～1
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Volume is later passed as a fraction, for example a current level of 6 with a maximum of
		// 15 gives 0.4.
		int currentVolume = audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		int maxVolume = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		// プリセットBGMリスト
		ListView bgmList = (ListView) findViewById(R.id.bgm_list);

		// A new adapter and new players are built on every onStart, replacing the ones from the
		// previous start.
		adapter = new SingleChoiceAdapter(this, 0, new ArrayList<AppData>());

		List<Map<String, String>> resultsRows = SpinnerConstant.getInstance(this).getSpinnerBgmList(true);

		// With no stored id the default is 0, so only a preset whose id is "0" starts out checked.
		int bgmId = getRes().getPreferenceInteger("voice_message_bgm_id", 0);

		for (Map<String, String> result : resultsRows) {
			Log.v(TAG, "map:[" + result.toString() + "]");

			AppData appData = new AppData();
			appData.setIcon(GraphicUtil.getBitmap(getResources().getDrawable(
					R.drawable.voicemessage_icon_sound_2x)));
			appData.setLabel(result.get("title"));
			appData.setFile(result.get("file"));
			appData.setSoundId(result.get("id"));
			appData.setPreset(true);

			// チェックボックスの表示判定
			if (bgmId == Integer.parseInt(appData.getSoundId())) {
				adapter.setSelectedAppData(appData);
				appData.setChecked(true); // チェックボックスにtrueを設定する
			} else {
				appData.setChecked(false);
			}

            //選択BGM曲の再生中判定
            appData.setPlaying(false);

			// The file name is resolved to an id among the raw resources, so each preset needs an
			// audio file of that name.
			SoundPlayerUtil player = new SoundPlayerUtil(this, ResourceUtil
					.getResourceId(this, appData.getFile(), "raw"));
			player.setVolume((float) currentVolume / (float) maxVolume);
			player.setLooping(false);
			appData.setPlayer(player);

			Log.v(TAG, "appData:[" + appData.toString() + "]");

			// リストに追加
			adapter.add(appData);
		}

		bgmList.setAdapter(adapter);
		bgmList.setOnItemClickListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Closes this screen too when the original-BGM screen reports RESULT_OK; other results
		// leave it open.
		if (requestCode == REQUEST_SELECT_ORIGINAL) {
			if (resultCode == RESULT_OK) {
				// オリジナルBGMが選択された場合はこの画面も閉じる
				finish();
			}
		}
	}

	/**
	 * アイテムをクリックした時
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Compares adapter item ids with the clicked id, so only the row whose id matches is
		// checked and every other row is unchecked.
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItemId(i) == id) {
				adapter.getItem(i).setChecked(true);
			} else {
				adapter.getItem(i).setChecked(false);
			}
		}

		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Playback is stopped before leaving so no preset keeps sounding. Keys other than back
        // return false without reaching super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
			adapter.stopPlaying();
			onBackPressed();
            return true;
        }
        return false;
    }

	@Override
	public void onClick(View v) {
		// ナビゲーションバーボタンクリック
		Log.v(TAG, "onClick:" + v.getId());

		switch (v.getId()) {
		case R.id.navigationBarLeftButton:
			adapter.stopPlaying();
			finish();
			break;

		// 右ボタンクリック
		case R.id.navigationBarRightButton:
			adapter.stopPlaying();
			
			AppData selectedAppData = adapter.getSelectedAppData();
			// With nothing selected, both BGM keys are removed, so any earlier choice is cleared.
			if (selectedAppData == null) {
				getRes().removePreference("voice_message_bgm_id");
				getRes().removePreference("voice_message_bgm_title");
				finish();
			} else {
				Log.v(TAG, "onClick selectedBgmId:[" + selectedAppData.getSoundId() + "] bgm_title:[" + selectedAppData.getLabel() + "]");

				// The id is stored as an int, which is the same form onStart reads back to
				// pre-check the row.
				getRes()
						.putPreferenceInteger(
								"voice_message_bgm_id",
								Integer.parseInt(selectedAppData.getSoundId()));
				getRes()
						.putPreferenceString(
								"voice_message_bgm_title",
								selectedAppData.getLabel());
				finish();
			}
			break;
		}
	}
}
