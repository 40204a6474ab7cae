/*
 * Turns the received-message alert into a voice player: instead of the open button it fetches the
 * message audio file through SoundDownloadAsyncTask and plays it with a play/stop button and a
 * progress bar. playSound runs the download, creates or reuses the single MediaPlayer and starts
 * it once prepared; replaySound and stopPlay then start and pause that same player. While audio
 * plays, a Timer ticks every 200 ms and posts progress updates through mHandler, and stopPlay or
 * playback completion cancels it and resets the button and bar. The player is released only in
 * onDestroy.
 */
package jp.belmelia.android.katsuuramate.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.task.SoundDownloadAsyncTask;
import jp.belmelia.android.katsuuramate.task.message.SoundDownloadTask;
import jp.belmelia.android.katsuuramate.util.Log;

public class ReceiveVoiceMessageNotificationDialogFragment extends ReceiveMessageNotificationDialogFragment {

	private static final String TAG = ReceiveVoiceMessageNotificationDialogFragment.class.getSimpleName();
	
	/**
	 * Null until the first download completes; playSound creates it and onDestroy releases it, and
	 * the play button uses null to tell a first play from later ones.
	 */
	private MediaPlayer mPlayer = null;
	private ImageButton mPlayButton;
	private ProgressBar mProgressBar;
	private Timer timer;
	/**
	 * Bound to the looper of the thread that constructs the fragment; Timer callbacks run on a
	 * background thread, so every widget update is posted through it.
	 */
	private Handler mHandler = new Handler();

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final Dialog dialog = super.onCreateDialog(savedInstanceState);
		// 引数なしの場合は親クラスで画面を終了済み
		if (dialog == null) {
			return null;
		}
		dialog.setCancelable(false);
		// Outside touches no longer close the voice dialog, overriding the true set by the parent.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		stopPlay();
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		super.onDestroy();
	}

	@Override
	protected AlertDialog.Builder buildDialog(AlertDialog.Builder builder) {
		final Bundle args = getArguments();
		final int id = Integer.parseInt(args.getString("message_id"));
		final String uuid = args.getString("message_uuid");
		
		boolean autoPlay = false;
		if(args.containsKey("auto_play"))
		{
			// auto_play is stored as a string; only "1" enables auto play, and a non-numeric value
			// throws NumberFormatException.
			autoPlay = (Integer.parseInt(args.getString("auto_play")) == 1);
		}

		// メッセージ音声ダウンロードタスクの起動
		new SoundDownloadTask(getActivity(), uuid).execute();
		

		final LayoutInflater inflater = LayoutInflater.from(getActivity());
		final View view = inflater.inflate(R.layout.sound_player_dialog, null);
		mPlayButton = (ImageButton) view.findViewById(R.id.playButton);
		mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		mPlayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button toggles three ways: playing audio is stopped, with no player yet the
				// audio is downloaded and played, and an existing idle player is started again by
				// replaySound.
				if(isPlaying()){
					stopPlay();
				}
				else if(mPlayer == null){
					playSound();
				}
				else{
					replaySound();
				}
			}
		});
		
		// 自動再生判定
		if(autoPlay){
			// Only playSound creates mPlayer. Without auto_play, the first tap of the play button
			// calls it.
			playSound();
		}

		// No positive button is added, so unlike the parent only the close button remains.
		return builder;
	}

	// ------------------------------------------------------------------
	//   実行時処理
	// ------------------------------------------------------------------

	/**
	 * ダイアログキャンセル処理
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// 再生中なら停止、そうでなければ再生
		if(isPlaying()){
			stopPlay();
		}
		else{
			replaySound();
		}

	}

	/**
	 * ダイアログ終了処理
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// 再生中なら停止
		stopPlay();
	}
	
	/**
	 * MediaPlayerの再生状態取得
	 */
	private boolean isPlaying() {
		return mPlayer != null && mPlayer.isPlaying();
	}
	
	/**
	 * 再生停止処理
	 */
	private void stopPlay(){
		// pause plus seekTo(0) leaves the player prepared, so replaySound can start it again from
		// the beginning without a new download.
		if (isPlaying()) {
			 mPlayer.pause();
			 mPlayer.seekTo(0);
		}

		if(timer != null){
			timer.cancel();
			timer = null;
		}
		resetSeekCount();
	}
	
	private void playSound()
	{
	  // 音声ダウンロード後に再生
	  SoundDownloadAsyncTask soundDownloadTask = new SoundDownloadAsyncTask(getActivity(), new SoundDownloadAsyncTask.DownloadCompleteListener() {
	    @Override
	    public void onComplete(final File file) {
	      if (mPlayer == null) {
	      	// MediaPlayer初回処理
	      	mPlayer = new MediaPlayer();
	      	mPlayer.pause();
	      	mPlayer.stop();
	      }
	      else {
	      	// MediaPlayer-2回目以降の処理
	      	mPlayer.pause();
	      	mPlayer.stop();
	      }
	      
	      try {
	      	// 音声ファイルを読み込み
	      	final FileInputStream fis = new FileInputStream(file);
	      	mPlayer.setDataSource(fis.getFD());
	      		
	      	// Preparation finishes asynchronously; only then do playback, the stop icon, the
	      	// progress maximum (the duration in ms) and the ticker begin.
	      	mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
		        @Override
		        public void onPrepared(MediaPlayer mp) {
		        	// 再生の実行
		        	mPlayer.start();
		        	mHandler.post(new Runnable() {
		        		@Override
		        		public void run() {
		        			mPlayButton.setImageResource(R.drawable.voice_stop);
		        			mProgressBar.setMax(mPlayer.getDuration());
		        			mProgressBar.setProgress(0);
		        		}
		        	});
		        	// Ticks start at once and repeat every 200 ms, so a 10 000 ms message gives
		        	// about 50 progress updates.
		        	timer = new Timer();
		        	timer.scheduleAtFixedRate(new TimerTask() {
		        		@Override
		        		public void run() {
		        			updateSeekCount();
		        		}
		        	}, 0, 200);
		        }
		      });
	      	// 再生終了処理
	      	mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
		        @Override
		        public void onCompletion(MediaPlayer mp) {
		        	if (timer != null) {
		        		timer.cancel();
		        		timer = null;
		        	}
		        	resetSeekCount();
		        }
		      });
	      	// 再生の準備を開始する
	      	mPlayer.prepareAsync();
	        fis.close();
	      }
	      catch (IOException e) {
	      	e.printStackTrace();
	      	showToast(R.string.error_unknown);
	      	resetSeekCount();
	      }
	    }
	    
	    @Override
	    public void onFail() {}
	  });
	  
	  soundDownloadTask.execute(getMessageUuid());
		
	}
	
	
	/**
	 * MediaPlayerで再生
	 */
	private void replaySound(){
		
		// Before the first download completes there is nothing to replay, so the call does
		// nothing.
		if(mPlayer == null){
			return;
		}
		
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				resetSeekCount();
			}
		});
		  
		// 再生の実行
		mPlayer.start();
		mPlayButton.setImageResource(R.drawable.voice_stop);
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				updateSeekCount();
			}
		}, 0, 200);
	}

	/**
	 * 簡易的なトースト表示
	 */
	protected void showToast(final int resId) {
		// getString throws IllegalStateException once the fragment is detached, for example when
		// called from a callback afterwards; the error is logged instead.
		try {
			showToast(getString(resId));
		}
		catch (IllegalStateException e) {
			Log.e(TAG, "not attached activity", e);
		}
	}
	
	/**
	 * 簡易的なトースト表示
	 */
	protected void showToast(final String text) {
		if (isAdded()) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
				}
			});
		}
	}

  /**
   * 再生位置の更新
   */
  private void updateSeekCount() {
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        // The check runs when the post is delivered, so ticks queued before stopPlay cleared timer
        // or before the fragment detached are dropped.
        if (isAdded() && timer != null && getActivity() != null) {
          mProgressBar.setProgress(mPlayer.getCurrentPosition());
        }
      }
    });
  }

  /**
   * 再生リセット
   */
  private void resetSeekCount() {
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        if (isAdded() && getActivity() != null) {
        	mPlayButton.setImageResource(R.drawable.voice_play);
        	mProgressBar.setProgress(0);
        }
      }
    });
  }

	protected int getMessageId() {
		return Integer.parseInt(getArguments().getString("message_id"));
	}

	protected String getMessageUuid() {
		return getArguments().getString("message_uuid");
	}

}
