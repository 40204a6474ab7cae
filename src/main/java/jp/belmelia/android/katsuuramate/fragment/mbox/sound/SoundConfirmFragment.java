/*
 * Shows a confirmation screen for a recorded voice message. It fills the labels from shared
 * preferences (subject, recording length, recipients, BGM) and from the fragment arguments
 * (seconds and a sound-effect sequence). A SoundBgmPlayBackTimer built from those arguments drives
 * the preview button and is stopped in onPause, onResume, onStop and onDestroy. The send button
 * either starts SoundSendProgressTask at once or first shows a confirmation dialog whose wording
 * depends on emergency mode and the auto-play preference. For official-group admins outside
 * emergency mode, a two-row settings list opens the auto-play and reservation activities, and
 * their results refresh the row labels from preferences.
 */
package jp.belmelia.android.katsuuramate.fragment.mbox.sound;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.sound.form.ChoiceReservationModeActivity;
import jp.belmelia.android.katsuuramate.activity.sound.form.SoundAutoPlaySelectActivity;
import jp.belmelia.android.katsuuramate.constant.SpinnerConstant;
import jp.belmelia.android.katsuuramate.fragment.BaseFragment;
import jp.belmelia.android.katsuuramate.object.SoundBgmPlayBackTimer;
import jp.belmelia.android.katsuuramate.task.SoundSendProgressTask;
import jp.belmelia.android.katsuuramate.util.GroupUtil;
import jp.belmelia.android.katsuuramate.util.Log;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;
import jp.belmelia.android.katsuuramate.view.NavigationBar;

import org.json.JSONArray;

public class SoundConfirmFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, MediaPlayer.OnCompletionListener {

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult to decide
	 * which settings row to refresh.
	 */
	private final static int REQUEST_AUTO_PLAY = 0;
	private final static int REQUEST_RESERVATION = 1;

	private static final String TAG = "SoundConfirmFragment";

	/**
	 * Preview player for the recording, created near the end of onActivityCreated with a total of
	 * soundSeconds*1000 ms and a 1000 ms tick; the click handler and every lifecycle override use
	 * it.
	 */
	private SoundBgmPlayBackTimer 	soundBgmPlayBackTimer;
	private Button		   buttonSoundConfirmPlay;
	/**
	 * Sound-effect sequence taken from the arguments and shared by the preview timer and the send
	 * task, so both play the same effects.
	 */
	private String[]	   soundEffectSequenceArray;
	/**
	 * Recording length in seconds; the initial 60 is replaced by the "seconds" argument, which
	 * itself defaults to 60 when absent.
	 */
	private int soundSeconds = 60;
	/**
	 * Recipient group id parsed from the "voice_message_to_group_id" preference; GroupUtil uses it
	 * to choose the auto-play default, whether the confirm dialog is shown, and whether the
	 * settings list appears.
	 */
	private int _groupId;
	private ResourceUtil mResource;
	private boolean replyToAdmin = false;
	/**
	 * True only when the sender is an official group admin; when false the send button skips the
	 * dialog and calls sendSound directly.
	 */
	private boolean _showConfirmDialog;

	/**
	 * Emergency-mode flag read from the "voice_message_emergencty" key as spelled in preferences;
	 * when set it forces auto-play on and hides the normal-voice settings.
	 */
	private boolean isEmergency;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.sound_confirm, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);

	    // 引数を取得
	    Bundle args = getArguments();
	    if (args == null) {
	    	popBackStack();
	    }
	    // 緊急時発信モードか取得
	    mResource = ResourceUtil.getInstance(getActivity());
	    isEmergency = mResource.getSharedPreference().getBoolean("voice_message_emergencty", false);
		replyToAdmin = mResource.getSharedPreference().getBoolean("MESSAGE_REPLY_TO_ADMIN", false);
		String tmpstr = mResource.getSharedPreference().getString("voice_message_to_group_id", "");
		_groupId = Integer.parseInt(tmpstr);
	    SpinnerConstant spinnerConstant = SpinnerConstant.getInstance(getActivity());
	    // 戻るボタンの設定
	    NavigationBar navigationBar = (NavigationBar) this.getView().findViewById(R.id.navigationBar);
	    navigationBar.setTitleText("音声メッセージ");
	    navigationBar.showBackButton(this);
	    navigationBar.setLeftButtonOnClickListener(this);

	    // For example, an argument of 30 shows 30 in the recording-time text and gives the preview
	    // timer a 30000 ms total.
	    soundSeconds = args.getInt("seconds", 60);

	    //--------------------------------------------------------------------------
	    // 録音時間などの表示処理
	    //--------------------------------------------------------------------------
	    mResource = ResourceUtil.getInstance(getActivity());

	    // 件名
		TextView text_bgm_subject = (TextView) this.getView().findViewById(R.id.text_bgm_subject);

	    tmpstr = mResource.getSharedPreference().getString("voice_message_title", "Voice Message");
    	text_bgm_subject.setText(tmpstr);

		if (isEmergency) {
			// 緊急時発信モード用の固定メッセージ
		    String msg = "緊急時発信モード（音声）";
			TextView textRecordingSetting = (TextView) this.getView().findViewById(R.id.textRecordingSetting);
			textRecordingSetting.setText(msg);
		} else {
			// 通常発信モードでは非表示
			LinearLayout layoutRecordingSetting = (LinearLayout) this.getView().findViewById(R.id.layoutRecordingSetting);
			layoutRecordingSetting.setVisibility(View.GONE);
		}

	    // 録音時間
		String strRecordingTime = this.getText(R.string.sound_confirm_recording_time).toString();
	    TextView textRecordingTime = (TextView) this.getView().findViewById(R.id.sound_confirm_recording_time);
		// The resource string is a format pattern that takes the seconds as its single argument.
		textRecordingTime.setText( String.format(strRecordingTime, soundSeconds ));

	    // 配信先
	    TextView textToAddress = (TextView) this.getView().findViewById(R.id.sound_confirm_to_address);

	    String gpname = "";
	    String usernames = "";

	    // The stored value "all" stands for every user and is displayed as 全員 (everyone) instead.
	    usernames = mResource.getSharedPreference().getString("voice_message_to_user_names", "");
	    if (usernames.equals("all")) {
	    	usernames = "全員";
	    }
	    gpname = mResource.getSharedPreference().getString("voice_message_to_group_name", "");

	    String strToAddress = this.getText(R.string.sound_confirm_to_address).toString();
	    // The format pattern receives the group name first, then the user names.
	    textToAddress.setText( String.format(strToAddress, gpname, usernames) );


	    // A positive BGM id refers to a master entry from SpinnerConstant, while zero or less
	    // means a file path stored in preferences; if neither yields a name, the label stays なし
	    // (none).
	    int iBGMBtn = mResource.getSharedPreference().getInt("voice_message_bgm_id", 0);
	    String BGM  = "なし";
	    String fpath;
	    if (iBGMBtn > 0) {
	    	// マスタ登録済みの場合　ファイル名を取得
	    	Map<String, String> model = spinnerConstant.getSpinnerBgm(iBGMBtn);
	    	if (model != null) {
	    		fpath = model.get("file");
	    		if (fpath != null) {
	    			// The master title is shown only when the entry also has a file path; an entry
	    			// without one keeps the なし label.
	    			BGM = model.get("title");
	    		}
	    	}
	    } else {
	    	// マスタ未登録の場合　ストレージ上のBGMのタイトルを付ける
	    	fpath = mResource.getSharedPreference().getString("voice_message_bgm_file", "");
	    	if (fpath.trim().length() != 0 ) {
		        // Only the last path segment is displayed, e.g. "/sdcard/music/song.mp3" shows
		        // "song.mp3".
		        String[] ss = fpath.split("/");
		        BGM = ss[ ss.length -1 ];
	    	}
	    }
	    TextView textBGM = (TextView) this.getView().findViewById(R.id.textview_BGM_NAME);
	    textBGM.setText(BGM);

	    // もどるボタン
	    ImageButton button_sound_confirm_revert = (ImageButton) this.getView().findViewById(R.id.button_sound_confirm_revert);
	    button_sound_confirm_revert.setOnClickListener(this);
	    // 音声プレビュー
	    buttonSoundConfirmPlay = (Button) this.getView().findViewById(R.id.button_sound_confirm_play);
	    buttonSoundConfirmPlay.setOnClickListener(this);
	    // 録音完了・次へ
	    Button  buttonSoundConfirmSend = (Button) this.getView().findViewById(R.id.button_sound_confirm_send);
	    buttonSoundConfirmSend.setOnClickListener(this);

	    soundEffectSequenceArray = args.getStringArray("soundEffectSequenceArray");
	    // The timer total is in milliseconds, so 60 seconds becomes 60000 ms with 1000 ms ticks.
	    soundBgmPlayBackTimer = new SoundBgmPlayBackTimer(soundSeconds*1000, 1000L, getActivity() , soundEffectSequenceArray);

		// 予約送信の初期化
		mResource.putPreferenceBoolean("RESERVED", false);
		mResource.putPreferenceString("RESERVATIONS", null);
		mResource.putPreferenceBoolean("TMP_RESERVED", false);
		mResource.putPreferenceString("TMP_RESERVATION_DATETIME", null);
		mResource.putPreferenceString("TMP_RESERVATIONS", null);

	    if (isEmergency) {
			// 緊急時発信モードの場合は
			// 自動再生を強制的に ON にする
			mResource.putPreferenceBoolean("voice_message_auto_play", true);
			LinearLayout layoutNormalVoice = (LinearLayout) this.getView().findViewById(R.id.layoutNormalVoice);
       		layoutNormalVoice.setVisibility(View.GONE);
	    }
	    else {
			// 通常の音声発信の場合
			if (GroupUtil.getType(this._groupId) != 50000 && replyToAdmin == false) {
				// 通常のグループの場合はオンにする
				mResource.putPreferenceBoolean("voice_message_auto_play", true);
			} else {
		    	// 種別 50000 のグループ宛て、または管理者への返信時は自動再生無効に設定する
		    	mResource.putPreferenceBoolean("voice_message_auto_play", false);
			}
			// The adapter does not exist yet at this point, so this only writes settings[0]; the
			// adapter created below reads that array and shows the updated label.
			this.updateAutoPlayButton();
	    }

		// This is the same layout the emergency branch may already have hidden; its visibility is
		// set again here from admin status, and the result decides whether the list is wired up.
		View layoutNormalVoice = this.getView().findViewById(R.id.layoutNormalVoice);
		if (GroupUtil.isOfficialGroupAdmin(_groupId) == false) {
			// 公式グループ管理者でない場合は非表示にする
			layoutNormalVoice.setVisibility(View.GONE);
			_showConfirmDialog = false;
		} else {
			// 緊急時発信モードの時は非表示
			if (isEmergency) {
				layoutNormalVoice.setVisibility(View.GONE);
			} else {
				layoutNormalVoice.setVisibility(View.VISIBLE);
			}
			_showConfirmDialog = true;
		}
		// 表示されている場合のみ設定リストを用意する
		if(layoutNormalVoice.getVisibility() != View.GONE)
		{
			// The adapter wraps the settings array itself, so writing settings[0] or settings[1]
			// and calling notifyDataSetChanged changes the row labels.
			this.listview = (ListView)this.getView().findViewById(R.id.list);
			this.adapter = new ArrayAdapter<String>(getActivity(),R.layout.item_menu_list,R.id.textView,settings);
			listview.setAdapter(adapter);
			listview.setOnItemClickListener(this);
		}
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		// Preview playback is stopped whenever the fragment is destroyed, paused, stopped or
		// resumed, so it never plays while the screen is away.
		soundBgmPlayBackTimer.stop();
	}

	@Override
	public void onPause() {
		super.onPause();
		soundBgmPlayBackTimer.stop();
	}

	@Override
	public void onResume() {
		super.onResume();
		soundBgmPlayBackTimer.stop();
	}

	@Override
	public void onStop() {
		super.onStop();
		soundBgmPlayBackTimer.stop();
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_sound_confirm_revert: // もどる
			Log.v(TAG, "onClick buttonSoundConfirmRevert");
			// Preview stops before the warning dialog appears, whichever button the user then
			// picks.
			soundBgmPlayBackTimer.stop();

			// 戻ると録音時のBGM/効果音の設定が解除される注意表示
		    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		    builder.setMessage("「やりなおす」を実行すると録音時の「BGM」「効果音」設定が解除されます。\n「BGM」「効果音」設定を保持したまま再録音を行う場合、戻るキーを押してください。" );
		    builder.setPositiveButton("やりなおす",
                new DialogInterface.OnClickListener() {
				// ---------------------------------------------------------------------------------
				// 選択肢「やりなおす」押下時の処理
				// ---------------------------------------------------------------------------------
                public void onClick(DialogInterface dialog, int which) {
                	// Removing the BGM, title and both sound-effect preferences (ids and titles)
                	// lets the next recording start without them; キャンセル (cancel) leaves them all
                	// in place.
                	mResource.removePreference("voice_message_bgm_id");
                	mResource.removePreference("voice_message_bgm_file");
                	mResource.removePreference("voice_message_title");

	                mResource.removePreference("voice_message_se_01_id");
	                mResource.removePreference("voice_message_se_02_id");

	                mResource.removePreference("voice_message_bgm_title");
	                mResource.removePreference("voice_message_se_01_title");
	                mResource.removePreference("voice_message_se_02_title");

       		        // Returns to the top screen only after the settings above are removed.
       		        showTopFragment();

                }
            });
		    builder.setNegativeButton("キャンセル", null);
		    builder.setCancelable(true);
		    builder.create().show();
			break;
		case R.id.button_sound_confirm_play: // プレビュー
			Log.v(TAG, "onClick buttonSoundConfirmPlay");
			// Toggles the preview, keeping the button label in step with the state; onCompletion
			// resets the label when playback ends on its own.
			if (soundBgmPlayBackTimer.isPlaying()) {
				soundBgmPlayBackTimer.stop();
				buttonSoundConfirmPlay.setText(R.string.str_preview_sound);
			} else {
				soundBgmPlayBackTimer.play();
				// Registers this fragment as the completion listener, so onCompletion can restore
				// the preview label.
				soundBgmPlayBackTimer.setOnCompleteListener(this);
				buttonSoundConfirmPlay.setText(R.string.str_stop);
			}
			break;
		case R.id.button_sound_confirm_send: // 選択肢「送信する/予約する」押下時の処理
			Log.v(TAG, "onClick buttonSoundConfirmSend");
			soundBgmPlayBackTimer.stop();

	        // Every send marks the message as requiring a read. This is written before any dialog,
	        // so it stays stored even if the user cancels.
	        mResource.putPreferenceBoolean("voice_message_require_read", true);
	        // ダイアログの表示
			View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_alert, null);
			boolean autoPlay = mResource.getSharedPreference().getBoolean("voice_message_auto_play", false);
			boolean reserved = mResource.getSharedPreference().getBoolean("RESERVED", false);
			// Type-50000 groups and replies to the admin never show auto-play or reservation
			// wording, whatever the preferences say; these two locals only affect the dialog text
			// and button label.
			if (GroupUtil.getType(this._groupId) == 50000 || replyToAdmin == true) {
				autoPlay = false;
				reserved = false;
			}
			// Non-admins send at once with no confirmation dialog.
			if (_showConfirmDialog == false) {
				this.sendSound();
				return;
			}

		    builder = new AlertDialog.Builder(getActivity());

		    TextView textMessage = (TextView)dialogView.findViewById(R.id.textMessage);

	        ResourceUtil resourceUtil = ResourceUtil.getInstance(getActivity());
	        SharedPreferences sp = resourceUtil.getSharedPreference();
	        // Emergency wording takes precedence over the auto-play wording; only the plain,
	        // non-auto-play message hides the warning icon.
	        boolean emergencty = sp.getBoolean("voice_message_emergencty", false);
	        if (emergencty) {
	        	textMessage.setText("「緊急発信モード」で発信した場合、自動再生設定をオフにしたユーザの端末でも自動再生されます。\n本当に「緊急発信モード」でメッセージを送信しますか？");
	        } else if (autoPlay) {
	    		textMessage.setText("自動再生をオンにした受信者の端末ではマナーモードや端末をロックした状態でも音声が自動再生されます。");
	        } else {
	    		textMessage.setText("自動再生を行わない通常の音声メッセージ配信を行います。");
	    		ImageView imageIcon = (ImageView)dialogView.findViewById(R.id.imageIcon);
	    		imageIcon.setVisibility(View.GONE);
	        }
		    builder.setView(dialogView);
		    // The positive button reads 予約する (reserve) when a reservation is set and 送信する (send)
		    // otherwise; both call sendSound.
		    builder.setPositiveButton(reserved ? "予約する" : "送信する",
                    new DialogInterface.OnClickListener() {
				// ---------------------------------------------------------------------------------
				// 選択肢「送信する」押下時の処理
				// ---------------------------------------------------------------------------------
                public void onClick(DialogInterface dialog, int which) {
    				sendSound();
                }
            });
		    builder.setNegativeButton("キャンセル", null);
		    builder.setCancelable(true);
		    builder.create().show();
		    break;
		case R.id.navigationBarBackIcon:
		case R.id.navigationBarLeftButton:
			popBackStack();
			break;
		default:
			break;
		}
	}

	/**
	 * 音声送信タスクを起動
	 */
	private void sendSound() {
		// Runs asynchronously through execute(); only the activity, the recording seconds and the
		// effect sequence are passed in.
		SoundSendProgressTask task = new SoundSendProgressTask(getActivity(),
				soundSeconds, soundEffectSequenceArray);
		task.execute();
	}

	//------------------------------------------------
	// 音声プレビュー終了時
	//------------------------------------------------
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Restores the preview label after playback finishes.
		buttonSoundConfirmPlay.setText(R.string.str_preview_sound);
	}



	//--------------------------------------------------------------------------
	// 自動再生選択画面を表示
	//--------------------------------------------------------------------------
	private void goSelectAutoPlay() {
		Intent intent = new Intent(getActivity(), SoundAutoPlaySelectActivity.class);
		// The result comes back in onActivityResult under REQUEST_AUTO_PLAY, which rereads the
		// preference rather than the returned Intent.
		startActivityForResult(intent,REQUEST_AUTO_PLAY);
	}


	//--------------------------------------------------------------------------
	// 予約選択画面を表示
	//--------------------------------------------------------------------------
	private void goSelectReservation() {
		Intent intent = new Intent(getActivity(), ChoiceReservationModeActivity.class);
		startActivityForResult(intent,REQUEST_RESERVATION);
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode and data are ignored. Each case rereads preferences, so a cancelled activity
		// simply redisplays the stored state.
		switch (requestCode) {
		case REQUEST_AUTO_PLAY:
			this.updateAutoPlayButton();
			break;
		case REQUEST_RESERVATION:
			this.updateReservationButton();
			break;
		}
	}


	/**
	 * Row labels backing the adapter; index 0 is auto-play and index 1 is reservation, matching
	 * the positions handled in onItemClick.
	 */
	private String[] settings = {"自動再生する","今すぐ配信"};
	private ListView listview;
	private ArrayAdapter<String> adapter;

	private void updateAutoPlayButton() {
		// For example, true shows 自動再生する (auto-play) and false shows 自動再生しない (no auto-play).
		boolean isAutoPlay = mResource.getSharedPreference().getBoolean("voice_message_auto_play", false);
		String autoPlayText = isAutoPlay ? "自動再生する" : "自動再生しない";

		settings[0] = autoPlayText;
		if(this.adapter != null)
		{
			this.adapter.notifyDataSetChanged();
		}
	}


	//--------------------------------------------------------------------------
	// 予約件数の表示を更新
	//--------------------------------------------------------------------------
	private void updateReservationButton() {
		String buttonText = "今すぐ配信";

		// Counts only entries that are non-null, non-empty strings; e.g. three entries where one
		// is null and one is empty give 予約1件 (one reservation). If reading or iterating throws,
		// the label stays 今すぐ配信.
		if (mResource.getPreferenceBoolean("RESERVED", false)) {
			int count = 0;
			try {
				JSONArray list = mResource.getPreferenceJsonArray("RESERVATIONS");
				for (int i = 0; i < list.length(); i++) {
					if (list.isNull(i) == false) {
						String datetime =  list.getString(i);
						if (datetime != null && 0 < datetime.length()) {
							count++;
						}
					}
				}
				buttonText = String.format("予約%d件", count);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// This write happens in every case, so clearing RESERVED elsewhere turns the row back to
		// send-now on the next refresh.
		settings[1] = buttonText;
		if(this.adapter != null)
		{
			this.adapter.notifyDataSetChanged();
		}
	}

	private String toJapaneseDatetime(String mysqlDatetime) {
		try {
			Date dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(mysqlDatetime);
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy年M月d日 H時mm分");
			return fmt.format(dt);
		} catch (Exception e) {
			// DateFormat のエラー処理
			return "";
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions match indexes in settings: 0 opens auto-play selection and 1 opens reservation
		// selection; other positions do nothing.
		switch(position)
		{
		case 0:
			//自動再生処理
			this.goSelectAutoPlay();
			break;
		case 1:
			//予約送信
			this.goSelectReservation();
			break;
		}

	}

}
