/*
 * Plays a timed sequence of sound effects on a background thread, using a SoundPool that allows
 * two streams at once. The constructor loads each positive resource ID into the pool. run() then
 * polls the sequence every 100 ms and plays each entry once its start time has passed. It stops
 * when the list runs out, when end is set, or when isPlaying goes false. halt() and doStop() end
 * playback from another thread, and doWait() toggles a pause that run() checks between polls.
 */
package jp.belmelia.android.katsuuramate.Thread;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.SoundPool;

import jp.belmelia.android.katsuuramate.util.Log;

/**
 * SoundPool による効果音のシーケンス再生
 */
public class SoundEffectPlaybackThread extends Thread {
	String TAG = this.getClass().getName();

    private Context context;
	//シーケンスファイル配列
	private String[] sequenceArray;

    private SoundPool mSoundPool = null;
    /**
     * These arrays index sound slots 0 and 1, and the slot index in a sequence entry selects one
     * of them.
     */
    private int[] resId = new int[] { 0, 0 };
    private int[] soundId = new int[] { 0, 0 };
    private int[] streamId = new int[] { 0, 0 };
    private float volumeSE = 1.0f;
    private int sequenceIndex;
    boolean end = false;
    boolean stop = false;

	// 再生完了リスナー
	private OnCompletionListener onCompletionListener;
	private boolean isPlaying;

    public SoundEffectPlaybackThread(Context context, String[] sequenceArray, int[] resId) {
        Log.v(TAG, "SoundEffectPlaybackThread");
        this.onCompletionListener = null;
        this.context = context;
        this.sequenceArray = sequenceArray;
        this.resId = resId;
        init();
    }

    public void init() {
        Log.v(TAG, "init");
        this.isPlaying = false;
        this.sequenceIndex = 0;

        // Only the first call builds the pool and loads the sounds. Later calls, from halt() or
        // from the end of run(), just reset the playing flag and the sequence position.
        if (mSoundPool != null) {
            return;
        }
        mSoundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);

        //load the sound ids from the sound file resource ids
        for (int i=0; i < resId.length; i++){
            if (resId[i] > 0){
                soundId[i] = mSoundPool.load(context, resId[i], 1);
            }
        }

        //default volumes
        volumeSE = 0.1f;    }

	@Override
	public void run() {
        Log.v(TAG, "run");

		this.isPlaying = true;

		//スレッド開始時間
		long timeStart = System.currentTimeMillis() ;

		//シーケンスファイルを（番号順に）読み込み
		while (
				(!end)
				&&
				(sequenceIndex < sequenceArray.length)
				&&
				(isPlaying())
		) {

			//サウンド再生処理
			String[] strArray = this.sequenceArray[sequenceIndex].split(",");
			// Each entry is comma-separated: field 0 is the delay in ms from thread start and
			// field 2 is the slot index. For example, "1500,x,1" plays slot 1 once 1.5 s have
			// passed, up to 100 ms late because of the poll interval.
			long playTime = Long.parseLong(strArray[0]);
			int soundIndex = Integer.parseInt(strArray[2]);


			//サウンド再生
			if ((System.currentTimeMillis() - timeStart) >= playTime   ) {
				streamId[soundIndex] = mSoundPool.play(soundId[soundIndex], volumeSE, volumeSE, 1, 0, 1f);
				// The position advances only after a play, so an entry whose time has not yet come
				// is checked again on the next poll, and every later entry waits behind it.
				sequenceIndex++;
			}

			try {
				Thread.sleep(100);

				synchronized (this) {
					if (stop) {
						// Blocks until doWait() flips stop back and calls notify().
						this.wait();
					}
				}
			} catch (InterruptedException e) {
				// An interrupt from halt() lands here; the loop then rechecks isPlaying(), which
				// init() has already cleared.
				Log.e(TAG, "sleep", e);
			}
        }

        init();
        Log.v(TAG, "run:exit");
	}
	
    public void halt() {
        Log.v(TAG, "halt");
        init();
        this.interrupt();
        
    }
 
	 //再生中か？
    public synchronized boolean isPlaying() {
        return this.isPlaying;
    }      
    public void doStop() {
        Log.v(TAG, "doStop");
		this.end = true;
        for (int i=0; i < resId.length; i++) {
            mSoundPool.pause(streamId[i]);
            mSoundPool.stop(streamId[i]);
        }
        mSoundPool.release();

        // イベント実行
        if (this.onCompletionListener!=null) {
        	this.onCompletionListener.onCompletion(null);
        }
    }

    public synchronized void doWait() {
        Log.v(TAG, "doWait");
        // The first call pauses run() at its next poll and the second call resumes it.
        this.stop = !stop;
        if (!this.stop) {
            this.notify();
        }
    }

	public void setOnCompleteListener(OnCompletionListener listener){
		this.onCompletionListener = listener;
	}
}
