/*
 * Records a voice message screen. onActivityCreated reads preferences and the fragment arguments
 * to build a recorder, an optional looping BGM player and up to two sound effects held in a
 * SoundPool, then initView fills the labels and routes every button to onClick. The first tap on
 * the record button starts the recorder, the BGM and a countdown of maxTime seconds. A second tap,
 * or the countdown's onFinish, runs recordStop, and goConfirm then passes the length and the
 * effect tap sequence to SoundConfirmFragment. The lifecycle callbacks call recordPause or
 * recordStop so the recorder, timer and effect streams are halted when the screen goes away.
 */
package jp.belmelia.android.katsuuramate.fragment.mbox.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Map;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.constant.SpinnerConstant;
import jp.belmelia.android.katsuuramate.fragment.BaseFragment;
import jp.belmelia.android.katsuuramate.object.SoundCountDownTimer;
import jp.belmelia.android.katsuuramate.object.SoundEffectSequence;
import jp.belmelia.android.katsuuramate.object.SoundRecorder;
import jp.belmelia.android.katsuuramate.util.GroupUtil;
import jp.belmelia.android.katsuuramate.util.Log;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;
import jp.belmelia.android.katsuuramate.util.SoundPlayerUtil;
import jp.belmelia.android.katsuuramate.view.NavigationBar;

/**
 * Implements OnClickListener so the navigation bar, effect, record and hint buttons all register
 * this fragment and are told apart by view ID in onClick.
 */
public class SoundRecorderFragment extends BaseFragment implements View.OnClickListener
{
	private static final String TAG = SoundRecorderFragment.class.getSimpleName();

	private NavigationBar mNavigationBar;
	private ResourceUtil mResource;
	/**
	 * Built fresh in each recordStart and left null before the first recording, which is why
	 * recordPause and recordStop test it for null.
	 */
	private SoundCountDownTimer mSoundCountDownTimer;

	// サウンド
	private SoundPlayerUtil mSoundPlayer;		/// BGM再生用
	/**
	 * Holds at most two streams, one per effect button; it is created in onActivityCreated and
	 * released in onDestroy.
	 */
	private SoundPool		mSoundPool;        	/// SE用
	// SE
	private SoundEffectSequence soundEffectSequence;
	private SoundRecorder    mSoundRecorder;     /// 録音用クラス
	/**
	 * Left and right volume for effect playback, set by adjustVolume as a fraction between 0 and 1
	 * of the music stream volume; for example, volume 9 of a maximum 15 gives 0.6.
	 */
	private float            volumeSE;
	/**
	 * Zero means no effect is loaded for that button; onClick skips playback and initView shows
	 * the disabled image when the value is 0.
	 */
	private int              soundIdSE1;
	private int              soundIdSE2;
	/**
	 * Stream IDs from the most recent play call; recordPause and recordStop pause and stop these
	 * so effects don't keep sounding after recording ends.
	 */
	private int              streamIdSE1;
	private int              streamIdSE2;
	/**
	 * File name from a string resource, appended to the resource temp folder to form the recording
	 * path in recordStart.
	 */
	private String           soundTmpFile;

	private String           stringBGM = "なし";
	private String           stringSE1 = "効果音なし";
	private String           stringSE2 = "効果音なし";

	/**
	 * Index 0 belongs to SE1 and index 1 to SE2, the same order as number_SE.
	 */
	private int[]            resId_SE = {0, 0};	/// raw/** の ID
	/**
	 * Preference IDs of the chosen effects; each tap adds the button index and this ID to
	 * soundEffectSequence.
	 */
	private int[]            number_SE = {0, 0};    ///   0 or 1 の2つのみ

	private TextView  mTextRecrd;

	private ImageButton   mButtonRecord;

	/**
	 * Chooses the branch of the record button: false starts recording, true stops it and moves on
	 * to the confirm screen.
	 */
	private boolean isRecording = false;
	/**
	 * Default only; onActivityCreated replaces it with the user or official limit from integer
	 * resources.
	 */
	private int     maxTime     = 60;

	private View mRecordingLayout; ///< 録音画面
	private View mRecordLayout;    ///< SEやBGM選択などの画面

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.sound_recorder, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// ナビゲーションバーを設定
		mNavigationBar = (NavigationBar)getView().findViewById(R.id.navigationBar);
		mNavigationBar.setTitleText("音声メッセージ");
		mNavigationBar.showBackButton(this);
		mNavigationBar.setRightButtonOnClickListener(this);

		mResource = ResourceUtil.getInstance(getActivity());

		Bundle bundle = getArguments();
		// Without arguments the screen leaves at once, before the recorder, SoundPool or views
		// exist, so later callbacks find those fields null.
		if (bundle==null)
		{
			popBackStack();
			return;
		}

		// 初期化
		Context context = getActivity();
		this.soundTmpFile = getString(R.string.sound_tmp_file);
		this.isRecording = false;// 録音中

		// Bit rate and sampling rate come from integer resources and are fixed for every recording
		// made on this screen.
		int bitRate =  (int)mResource.getInteger(R.integer.recording_bit_rate);
		int samplingRate = (int)mResource.getInteger(R.integer.recording_sampling_rate);

		this.mSoundRecorder = new SoundRecorder(bitRate, samplingRate);

		// Run before any effect can be played so volumeSE is not left at 0.
		adjustVolume();

		SpinnerConstant spinnerConstant = SpinnerConstant.getInstance(context);

		// BGM
		this.mSoundPlayer = null;
		// A positive stored ID selects a bundled raw resource through SpinnerConstant; otherwise a
		// file path stored in preferences is used as the BGM source.
		int soundIdBGM = mResource.getSharedPreference().getInt("voice_message_bgm_id", 0);
		if (soundIdBGM>0)
		{
			Map<String, String> titleBgm = spinnerConstant.getSpinnerBgm(soundIdBGM);
			// The entry must have a non-null "file" key; if it doesn't, no player is built and the
			// label shows no BGM.
			if (titleBgm!=null && titleBgm.get("file")!=null)
			{
			    this.stringBGM = titleBgm.get("title");
				// 選択された値が有効なものであれば音楽ファイル 置き換え
				this.mSoundPlayer = new SoundPlayerUtil(context, mResource.getResourceId(String.valueOf(titleBgm.get("file")), "raw"));
				// Looping keeps the BGM playing for the whole recording, which can be as long as
				// maxTime.
				this.mSoundPlayer.setLooping(true);
			}
			else
			{
			    stringBGM ="なし";
			}
		}
		else
		{
			// プリファレンスBGM
			String tmpbgm = mResource.getSharedPreference().getString("voice_message_bgm_file", "");
			if (tmpbgm.trim().length()!=0)
			{
				// The label is the last path segment; for example, "/music/song.mp3" shows as
				// "song.mp3".
				String str[] = tmpbgm.split("/");
			    stringBGM = str[str.length-1];
				this.mSoundPlayer = new SoundPlayerUtil(tmpbgm);
				this.mSoundPlayer.setLooping(true);
			}
	        else
	        {
	            stringBGM ="なし";
	        }
		}


		Map<String, String> titleSe = null;
		// 効果音設定

		if (this.mSoundPool!=null) this.mSoundPool.release();
		// Two streams cover both effect buttons, and the music stream matches the stream that
		// adjustVolume reads.
		this.mSoundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);

		// SE1
		this.soundIdSE1 = 0;
		// SE1 is set up from its preference ID. When the lookup has no file, soundIdSE1 stays 0
		// and the label is empty.
		this.number_SE[0] = mResource.getSharedPreference().getInt("voice_message_se_01_id", 0);
		titleSe = spinnerConstant.getSpinnerSe(number_SE[0]);
		if (titleSe!=null && titleSe.get("file")!=null)
		{
			this.resId_SE[0] = mResource.getResourceId(String.valueOf(titleSe.get("file")), "raw");
			// SoundPool.load returns a non-zero ID, and that ID is what enables the SE1 button in
			// initView and onClick.
			this.soundIdSE1 = this.mSoundPool.load(context, this.resId_SE[0], 1);
	        stringSE1 = titleSe.get("title");	/// 画面への描画
		}
		else
		{
		    stringSE1 = "";	/// 画面への描画
		}

		// SE2
		this.soundIdSE2 = 0;
		this.number_SE[1] = mResource.getSharedPreference().getInt("voice_message_se_02_id", 0);
		titleSe = spinnerConstant.getSpinnerSe(number_SE[1]);
		if (titleSe!=null && titleSe.get("file")!=null)
		{
			this.resId_SE[1] = mResource.getResourceId(String.valueOf(titleSe.get("file")), "raw");
			// Loaded the same way as SE1, into the same pool, so the two effects can sound at the
			// same time.
			this.soundIdSE2 = this.mSoundPool.load(context, this.resId_SE[1], 1);
	        stringSE2 = titleSe.get("title");	/// 画面への描画
		}
		else
		{
		    stringSE2 = "";
		}

		// 最大秒数は　送信先のメンバー数でない　
		boolean isMessageReplyToAdmin = mResource.getPreferenceBoolean("MESSAGE_REPLY_TO_ADMIN", false);
		// A group whose type is 50000, or a reply to the administrator, gets the user limit; every
		// other case gets the official limit.
		if(GroupUtil.getType(bundle.getInt("GROUP_ID"))==50000 || isMessageReplyToAdmin)
		{
			maxTime     = (int) mResource.getInteger(R.integer.recording_user_max_seconds);
		}
		else
		{
			maxTime      = (int) mResource.getInteger(R.integer.recording_official_max_seconds);
		}

		// A new sequence for this screen; onClick calls start when recording begins and calls add
		// on each effect tap.
		soundEffectSequence = new SoundEffectSequence();
		this.initView();

	}

	private void initView()
	{
		String receivers = mResource.getSharedPreference().getString("voice_message_to_user_names", "");
		// A reply to the administrator overrides any stored receiver names, and the stored value
		// "all" is shown as the label for everyone.
		if (mResource.getPreferenceBoolean("MESSAGE_REPLY_TO_ADMIN", false))
		{
			receivers = "管理者";
		}
		else if (receivers.equals("all"))
		{
			receivers = "全員";
		}

		String formTitle = mResource.getSharedPreference().getString("voice_message_to_group_name", "");

		TextView memberNameTextView = (TextView) getView().findViewById(R.id.member_name);
		// These two views are null-checked, while the other lookups below are cast and used
		// directly and assume the layout contains them.
		if(memberNameTextView!=null){
			memberNameTextView.setText(receivers);
		}

		TextView groupNameTextView =(TextView) getView().findViewById(R.id.group_name);
		if(groupNameTextView!=null){
			groupNameTextView.setText(formTitle);
		}

		// 件名
		((TextView) getView().findViewById(R.id.text_bgm_subject)).setText(mResource.getSharedPreference().getString("voice_message_title", "Voice Message"));
		ResourceUtil util = ResourceUtil.getInstance(getActivity());
		// When the emergency flag is set, the setting row shows the emergency voice mode text;
		// otherwise the whole row is hidden.
		boolean voice_message_emergencty = util.getSharedPreference().getBoolean("voice_message_emergencty", false);
		if(voice_message_emergencty)
		{
			((TextView) getView().findViewById(R.id.textRecordingSetting)).setText("緊急時発信モード（音声）");
		}
		else
		{
			((LinearLayout) getView().findViewById(R.id.layoutRecordingSetting)).setVisibility(View.GONE);
		}

		// BGM
		((TextView) getView().findViewById(R.id.textview_BGM_NAME)).setText(this.stringBGM);
		// SE1
		ImageButton buttonSE1  = (ImageButton) getView().findViewById(R.id.button_se1);
		// Each effect label shows the title chosen in onActivityCreated, and the button image is
		// the enabled or disabled drawable depending on whether its sound ID is non-zero.
		TextView  textViewSE1 = (TextView) getView().findViewById(R.id.text_se1);
		buttonSE1.setOnClickListener(this);
		textViewSE1.setText(this.stringSE1);
		// SE2
		ImageButton buttonSE2  = (ImageButton) getView().findViewById(R.id.button_se2);
		TextView  textViewSE2 = (TextView) getView().findViewById(R.id.text_se2);
		buttonSE2.setOnClickListener(this);
		textViewSE2.setText(this.stringSE2);

		// SEボタンの有効／無効処理
		if (this.soundIdSE1!=0)
		{
			// 有効
		    buttonSE1.setImageResource(R.drawable.voicemessage_button_se_enable);
		}
		else
		{
			// 無効
		    buttonSE1.setImageResource(R.drawable.voicemessage_button_se_disable);
		}

		// SEボタンの有効／無効処理
		if (this.soundIdSE2!=0)
		{
			// 有効
		    buttonSE2.setImageResource(R.drawable.voicemessage_button_se_enable);
		}
		else
		{
			// 無効
		    buttonSE2.setImageResource(R.drawable.voicemessage_button_se_disable);
		}


		////////////////////////////////////////
		// 録音ボタン
		////////////////////////////////////////
		this.mButtonRecord     = (ImageButton) getView().findViewById(R.id.button_record);
		this.mButtonRecord.setOnClickListener(this);
		// Text部分　＞　テキストは常に変化させる　＞　起動当初最新の画像は「録音開始」のはずだから
		this.mTextRecrd = (TextView) getView().findViewById(R.id.text_record);
		// Matches the initial record icon; onClick switches both the label and the icon when
		// recording starts.
		this.mTextRecrd.setText("録音開始");

		Button hintButton = (Button)getView().findViewById(R.id.button_recording_hint);
		// The hint buttons are optional in the layout, so they are wired only when found.
		if (hintButton!=null) hintButton.setOnClickListener(this);
        Button hintCloseButton = (Button)getView().findViewById(R.id.button_recording_hint_close);
        if (hintCloseButton!=null) hintCloseButton.setOnClickListener(this);

        mNavigationBar.setTitleText("音声メッセージ");

        // Kept for onClick, which shows the recording layout and hides the selection content when
        // recording starts.
        mRecordingLayout = getView().findViewById(R.id.recordingLayout);
        mRecordLayout = getView().findViewById(R.id.recorderContent);
	}

	private void showHintView()
	{
	    // The view is made invisible, then animated from its own width to 0 over 500 ms, and the
	    // listener sets it VISIBLE only when the animation ends. For example, a width of 400
	    // starts the animation 400 px to the right; a width of 0 produces no movement.
	    LinearLayout hintView = (LinearLayout)getView().findViewById(R.id.soundRecorderHintView);
        if (hintView!=null)
        {
            hintView.setVisibility(View.INVISIBLE);
            hintView.setPadding(0,0,0,0);
            TranslateAnimation anim = new TranslateAnimation(hintView.getWidth(), 0, 0, 0);
            anim.setDuration(500);
            anim.setFillAfter(false);
            anim.setFillBefore(true);
            anim.setAnimationListener(new Animation.AnimationListener()
                    {
                        @Override
                        public void onAnimationStart(Animation animation)
                        {
                        }
                        @Override
                        public void onAnimationEnd(Animation animation)
                        {
                            hintView.setVisibility(View.VISIBLE);
                        }
                        @Override
                        public void onAnimationRepeat(Animation animation)
                        {
                        }
                    });

            hintView.startAnimation(anim);
        }
	}

	private void hideHintView()
	{
	    // The reverse motion, from 0 out to the view's width over 500 ms. The view is set
	    // INVISIBLE before the animation starts, and no listener changes it afterward.
	    LinearLayout hintView = (LinearLayout)getView().findViewById(R.id.soundRecorderHintView);
	    if (hintView!=null)
	    {
	        hintView.setVisibility(View.INVISIBLE);
            TranslateAnimation anim = new TranslateAnimation(0, hintView.getWidth(), 0, 0);
            anim.setDuration(500);
            anim.setFillAfter(false);
            anim.setFillBefore(true);

            hintView.startAnimation(anim);
	    }
	}


	@Override
	public void onDestroy()
	{
		// Pause and stop halt the timer, recorder, BGM and effect streams before the pool is
		// released and cleared, so nothing later plays on a released pool.
		super.onDestroy();
		this.recordPause();
		this.recordStop();
		this.mSoundPlayer  = null;
		if (this.mSoundPool!=null)
		{
			this.mSoundPool.release();
			this.mSoundPool = null;
		}
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		// Stops the recorder, timer and effects but leaves the BGM player running; only recordStop
		// stops it.
		super.onPause();
		this.recordPause();
	}

	/** 画面再開時
	 */
	@Override
	public void onResume()
	{
		// Calls recordPause again, so on return to the screen the record button is unselected and
		// no recording or effect is running.
		super.onResume();
		this.recordPause();
	}

	/**
	 *  Stop時の処理
	 */
	@Override
	public void onStop()
	{
		// Stops everything, then drops the BGM player reference; onActivityCreated is what builds
		// a new player.
		this.recordPause();
		this.recordStop();
		this.mSoundPlayer  = null;
		super.onStop();
	}

	/**
	 * onClickListener
	 */
	@Override
	public void onClick(View view)
	{
		switch(view.getId())
		{
			case R.id.navigationBarBackIcon:
			case R.id.navigationBarLeftButton:
				this.popBackStack();
				break;
			case R.id.button_se1:
		    	// Each tap is first added to the sequence with button index 0 and the effect's
		    	// preference ID, then played at priority 1, without looping, at normal rate.
		    	// Repeated taps start overlapping streams, and only the newest stream ID is kept.
		    	if (this.soundIdSE1!=0)
		    	{
		    		// add記録
		    		this.soundEffectSequence.add(0, this.number_SE[0]);
		    		this.streamIdSE1 = this.mSoundPool.play(this.soundIdSE1, this.volumeSE, this.volumeSE, 1, 0, 1.0f);	/// 連続クリックする人がいたり、1秒以内に連発もありで再生
		    	}
	    		break;
			case R.id.button_se2:
		    	if (this.soundIdSE2!=0)
		    	{
		    		// add記録
		    		this.soundEffectSequence.add(1, this.number_SE[1]);
		    		this.streamIdSE2 = this.mSoundPool.play(this.soundIdSE2, this.volumeSE, this.volumeSE, 1, 0, 1.0f);	/// 連続クリックする人がいたり、1秒以内に連発もありで再生
		    	}
	    		break;
		    case R.id.button_record:
				// isRecording decides the branch: true stops recording and opens the confirm
				// screen, false switches the layout, icon and label, then starts recording.
				if (isRecording)
		    	{
					// 録音停止
					this.recordStop();
		    		isRecording = false;
		    		this.goConfirm();
		    	}
		    	else
		    	{
		            mRecordingLayout.setVisibility(View.VISIBLE);
		            mRecordLayout.setVisibility(View.GONE);
		    		this.mButtonRecord.setImageResource(R.drawable.voicemessage_button_rec_stop);
		    		this.mTextRecrd.setText("録音終了");
		    		// The sequence is started before recordStart, so effect taps are recorded
		    		// relative to the start of recording.
		    		this.soundEffectSequence.start();
		    		// 録音開始
		    		this.recordStart();
		    		isRecording = true;
		    	}
			    break;
		    case R.id.button_recording_hint:
	            showHintView();
	            break;
		    case R.id.button_recording_hint_close:
		        hideHintView();
		        break;
		}
	}

    ////////////////////////////////////////////////////////////
    // 録音機能の処理
    ////////////////////////////////////////////////////////////
    /**
     *  録音　ポーズ処理 記録している音声も保存出来る
     */
    private void recordPause()
    {
    	// レコーディングボタン
    	if (this.mButtonRecord!=null) this.mButtonRecord.setSelected(false);
        // Cancels the timer, stops the recorder and stops both effect streams, but unlike
        // recordStop it does not stop the BGM.
        if (this.mSoundCountDownTimer!=null) this.mSoundCountDownTimer.cancel();
    	// 録音停止
    	if (this.mSoundRecorder!=null)
    	{
			try
			{
				// A RuntimeException from stopRecording is logged and swallowed so the SoundPool
				// steps below still run.
				this.mSoundRecorder.stopRecording();
			}
			catch (RuntimeException e)
			{
				Log.e(TAG,"SoundRecorder stop failed.");
			}
    	}

    	/// SEをpause
    	if (this.mSoundPool!=null)
    	{
    		this.mSoundPool.pause(this.streamIdSE1);
    		this.mSoundPool.stop(this.streamIdSE1);
    		this.mSoundPool.pause(this.streamIdSE2);
    		this.mSoundPool.stop(this.streamIdSE2);
    	}

    	Log.d(TAG,"END recordPause");
    }

    /**
     *  録音開始
     */
    private void recordStart()
    {
    	Log.d(TAG,"recordStart");
    	// 録音開始前に音量を調整しておく
    	this.adjustVolume();

        // The timer takes milliseconds; maxTime 60 gives a 60000 ms countdown that ticks every
        // 1000 ms.
        this.mSoundCountDownTimer = new SoundCountDownTimer(this.maxTime * 1000,1000);
        this.mSoundCountDownTimer.setMaxSeconds(this.maxTime);
        // The timer writes its seconds into this view.
        this.mSoundCountDownTimer.setView((TextView) getView().findViewById(R.id.textView_record_minutes));
        this.mSoundCountDownTimer.setSoundCountDownTimerListener( new SoundCountDownTimer.SoundCountDownTimerListener()
        {
        	// 無視でよい
			@Override
			public void onTick()
			{

			}

			// 時間が経過した場合実行
			@Override
			public void onFinish()
			{
				// タイムオーバーによる録音停止処理
				recordStop();
				isRecording = false;
				goConfirm();
			}
		});

		/// SoundRecorder を 録音開始する
		mSoundRecorder.startRecording(mResource.getTmpFolder() + this.soundTmpFile);
		// The timer starts after the recorder is given its file, and the BGM, if any, starts last.
		this.mSoundCountDownTimer.start();
		if (this.mSoundPlayer!=null)
		{
			this.mSoundPlayer.start();
		}
		Log.d(TAG,"recordStart");
    }

    /**
     * 録音停止
     */
    private void recordStop()
    {
    	Log.d(TAG,"START recordStop");
    	/// 停止処理
    	if (this.mSoundPlayer!=null)
    	{
    		// Stops the BGM as well, which is the difference from recordPause.
    		this.mSoundPlayer.stop();
    	}
    	if (this.mSoundCountDownTimer!=null) 	this.mSoundCountDownTimer.cancel();

    	// 録音停止
    	if (this.mSoundRecorder!=null)
    	{
			try
			{
				this.mSoundRecorder.stopRecording();
			}
			catch (RuntimeException e)
			{
				Log.e(TAG, "SoundRecorder stop failed.");
			}
    	}

    	/// SEをpause と stop
    	if (this.mSoundPool!=null)
    	{
    		this.mSoundPool.pause(this.streamIdSE1);
    		this.mSoundPool.stop(this.streamIdSE1);
    		this.mSoundPool.pause(this.streamIdSE2);
    		this.mSoundPool.stop(this.streamIdSE2);
    	}

    	Log.d(TAG,"END recordStop");
    }

    /**
     *  処理＞次画面
     */
    private void goConfirm()
    {
    	// The recording length is maxTime minus the timer's getSeconds value; for example, 60 and
    	// 45 give 15. This needs mSoundCountDownTimer, which recordStart creates.
    	int recLength = this.maxTime - this.mSoundCountDownTimer.getSeconds();

    	// The length is saved both in preferences and in the bundle for the next screen.
    	mResource.putPreferenceInteger("voice_seconds", recLength);

    	Bundle bundle = new Bundle();
    	bundle.putInt("seconds", recLength);
    	// The effect taps become a string array, passed to the confirm screen together with the
    	// length.
    	bundle.putStringArray("soundEffectSequenceArray", this.soundEffectSequence.getSequenceArray());

    	// 再生画面へ
    	Fragment fragment = new SoundConfirmFragment();
    	fragment.setArguments(bundle);
    	pushFragment(fragment);
    }

    ////////////////////////////////////////////////////////////
    // その他の処理
    ////////////////////////////////////////////////////////////

    /**
     * 録音用音量の調整処理
     */
    private void adjustVolume()
    {
        // The ratio is recomputed on every call, so effects follow volume changes made before each
        // recording starts.
        AudioManager audioManager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);

    	// The current music-stream volume, as a fraction of its maximum, is the value later passed
    	// as left and right volume to SoundPool.play.
    	volumeSE = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }
}
