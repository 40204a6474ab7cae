/*
 * Plays a recorded voice file, a looping background track and a timed sound-effect thread
 * together, and stops all three when the countdown ends. play() first runs init(), which builds
 * fresh players from the temp voice file and the saved BGM and effect settings, then starts them
 * and the countdown. onFinish() calls stop(), which releases the players, stops the effect thread
 * and cancels the timer. A player may be left null when its source is missing or fails to prepare,
 * so play(), stop() and setOnCompleteListener check each before use.
 */
package jp.belmelia.android.katsuuramate.object;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.CountDownTimer;

import java.util.Map;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.Thread.SoundEffectPlaybackThread;
import jp.belmelia.android.katsuuramate.constant.SpinnerConstant;
import jp.belmelia.android.katsuuramate.util.Log;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;

public class SoundBgmPlayBackTimer extends CountDownTimer {

	private MediaPlayer mPlayer = null;
	private MediaPlayer mPlayer_bgm = null;
	private SoundEffectPlaybackThread seThread = null;
	private Context context = null;
	private ResourceUtil res = null;
	private String[] soundEffectSequenceArray = null;
	
	String TAG = getClass().getName();

	int maxSeconds = 0;
	int seconds = 0;
	private int[] resId_SE = new int[] {0 ,0}; 
	private boolean isPlaying = false;

	/**
	 * The duration given here caps playback, since onFinish stops everything; the effect sequence
	 * array is passed unchanged to each new effect thread.
	 */
	public SoundBgmPlayBackTimer(long millisInFuture, long countDownInterval, Context context, String[] soundEffectSequenceArray) {
		super(millisInFuture, countDownInterval);
		
		this.context = context;
		this.res = ResourceUtil.getInstance(context);
		this.soundEffectSequenceArray = soundEffectSequenceArray;
	}

	/**
	 * こえふみファイルを再生する前に、関連オブジェクトを初期化するメソッド
	 */
	public void init() {

		Log.trace();
				
		// Counters and the playing flag are reset on every init so a replay starts from zero.
		seconds = 0;
				
		maxSeconds = 0;
				
		isPlaying = false;
		
		SpinnerConstant sc = SpinnerConstant.getInstance(context);
		
		AudioManager amgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int streamType = AudioManager.STREAM_MUSIC;
		// Current and maximum music-stream volume give the BGM a starting level, e.g. 9 of 15
		// gives 0.6.
		int streamVolume = amgr.getStreamVolume(streamType);
		int streamMaxVolume = amgr.getStreamMaxVolume(streamType);

		// 音声ファイルを再生する
		mPlayer =  new MediaPlayer();
		mPlayer.setLooping(false);
		try {
			// The voice file is read from the temp folder under the name in
			// R.string.sound_tmp_file. A failure is logged and the player dropped, so play()
			// skips the voice.
			mPlayer.setDataSource(res.getTmpFolder() + context.getString(R.string.sound_tmp_file));
			mPlayer.setVolume(1.0f, 1.0f);
			mPlayer.prepare();
		} catch (Exception e) {
			Log.e(TAG, "mPlayer",e);
			mPlayer.release();
			mPlayer = null;
		}
		
		// こえふみBGM再生ファイルを定義済みのファイルから再生する
		int bgmId = res.getSharedPreference().getInt("voice_message_bgm_id",0);
		// A positive saved id picks a bundled raw resource through the spinner BGM table; id 0
		// falls back to a user-chosen file path.
		if (bgmId > 0) {
			Map<String,String> data = sc.getSpinnerBgm(bgmId);
			if (data.get("file") != null) {
				mPlayer_bgm = MediaPlayer.create(context, res.getResourceId(data.get("file"),"raw"));
				mPlayer_bgm.setLooping(true);
				mPlayer_bgm.setVolume((float)streamVolume/(float)streamMaxVolume, (float)streamVolume/(float)streamMaxVolume);
				// 音声ファイルを再生するのでこえふみのBGMを小さくする
				mPlayer_bgm.setVolume(0.1f, 0.1f);
			}
		} else {
			// こえふみBGM再生ファイルをユーザファイルから再生する
			String bgmFile = res.getSharedPreference().getString("voice_message_bgm_file", "");
			// A blank or whitespace-only path means no user BGM, leaving mPlayer_bgm null.
			if (bgmFile.trim().length() != 0) {
				mPlayer_bgm = new MediaPlayer();
				try {
					mPlayer_bgm.setDataSource(bgmFile);
					mPlayer_bgm.setVolume(0.1f, 0.1f);
					mPlayer_bgm.setLooping(true);
					mPlayer_bgm.prepare();
				} catch (Exception e) {
					Log.e(TAG, "mPlayer_bgm",e);
				}
			}
		}
		// 効果音１を定義済みのファイルから設定する
		Map<String,String> data = sc.getSpinnerSe(res.getSharedPreference().getInt("voice_message_se_01_id",0));
		// The effect slot is filled only when the spinner effect table has an entry with a file
		// for the saved id.
		if (data != null && data.get("file") != null) {		
			resId_SE[0] = res.getResourceId(data.get("file"),"raw");
		}
		
		// 効果音２を定義済みのファイルから設定する
		data = sc.getSpinnerSe(res.getSharedPreference().getInt("voice_message_se_02_id",0));
		if (data != null && data.get("file") != null) {
			resId_SE[1] = res.getResourceId(data.get("file"),"raw");
		}
		
		// 効果音再生スレッドを取得する
		seThread = new SoundEffectPlaybackThread(context, soundEffectSequenceArray, resId_SE);

	}

	/**
	 * こえふみが再生するメソッド
	 */
	public void play() {

		// init runs on every play, so each play gets new players and a new effect thread; a Thread
		// object can be started only once.
		init();
		
		if (mPlayer != null) mPlayer.start();
		if (mPlayer_bgm != null) mPlayer_bgm.start();
		seThread.start();
		
		isPlaying = true;
		// The countdown starts last; when it runs out, onFinish calls stop().
		super.start();

	}

	/**
	 * こえふみを停止するメソッド
	 */
	public void stop() {
		
		// Each player is released and nulled so a second stop() skips it.
		if (mPlayer != null) {
			mPlayer.pause();
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
		
		if (mPlayer_bgm != null) {
			mPlayer_bgm.pause();
			mPlayer_bgm.stop();
			mPlayer_bgm.release();
			mPlayer_bgm = null;
		}
		
		if (seThread != null) {
			seThread.doStop();
		}

		isPlaying = false;
		super.cancel();
	}

	/* (非 Javadoc)
	 * @see android.os.CountDownTimer#onFinish()
	 */
	@Override
	public void onFinish() {
		stop();
	}

	/* (非 Javadoc)
	 * @see android.os.CountDownTimer#onTick(long)
	 */
	@Override
	public void onTick(long millisUntilFinished) {
		// Whole seconds left, truncated: 5999 ms gives 5.
		seconds = Integer.valueOf(Long.toString(millisUntilFinished / 1000));
	}
	public boolean isPlaying() {
		return isPlaying;
	}
	public void setPlaying(boolean isPlaying) {
		this.isPlaying = isPlaying;
	}
	
	/**
	 * メディア再生完了時のリスナー登録を行うメソッド
	 * @param listener
	 */
	public void setOnCompleteListener(MediaPlayer.OnCompletionListener listener) {
		
		// Only players that exist now get the listener; play() makes new ones in init(), so call
		// this after play() for the listener to reach them.
		if (mPlayer != null) {
			mPlayer.setOnCompletionListener(listener);
		}
		
		if (seThread != null) {
			seThread.setOnCompleteListener(listener);
		}
	}
}
