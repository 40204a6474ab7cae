/*
 * Plays a voice message and shows its remaining time on the play button. setMessageData sets the
 * button label from the message JSON and chooses between a body-text view and an icon. A tap
 * toggles playback: playSound downloads the file by message UUID, plays it with a MediaPlayer and
 * starts a 200 ms timer that posts countdown updates through mHandler. stopSound releases the
 * player and the timer. disablePlayButton blocks repeated taps until a play, stop or failure path
 * clears it.
 */
package jp.belmelia.android.katsuuramate.fragment.mbox;

import android.app.AlertDialog;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.task.SoundDownloadAsyncTask;
import jp.belmelia.android.katsuuramate.util.JsonUtility;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceMessageFragment extends MessageFragment implements View.OnClickListener
{

	private MediaPlayer mPlayer;
	private Timer timer;
	private TextView mVoicePlayButton;
	private ImageView mVoicePlayImage;

	/**
	 * Set on each accepted tap and cleared by every play, stop and failure path, so taps made
	 * while a download is in flight are ignored.
	 */
	private boolean disablePlayButton = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_voice_message, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		mVoicePlayButton = (TextView)getView().findViewById(R.id.voicePlayButton);
		mVoicePlayButton.setOnClickListener(this);
		mVoicePlayImage = (ImageView)getView().findViewById(R.id.voicePlayImageView);
		
	}
	
	@Override
	protected void setMessageData(Cursor cur)
	{
		super.setMessageData(cur);
		
		int colNum = cur.getColumnIndex("json");
		String jsonStr = cur.getString(colNum);
		// If the JSON fails to parse, the exception is swallowed and the label and views keep
		// whatever they showed before.
		try
		{
			JSONObject jsonObj = new JSONObject(jsonStr);
			// A missing recording_time puts 0 seconds in the label.
			int recordingTime = JsonUtility.getInt(jsonObj, "recording_time", 0);
			
			String s = String.format(getString(R.string.format_voice_before_play), recordingTime);
			mVoicePlayButton.setText(s);
			
			View voiceIconView = this.getView().findViewById(R.id.layoutVoiceIcon);
			View bodyTextView = this.getView().findViewById(R.id.layoutVoiceBodyText);
			
			// The body text replaces the voice icon only when the key exists and its value is
			// non-empty; otherwise the icon shows.
			if(jsonObj.has("body_text"))
			{
				String bodyText = jsonObj.getString("body_text");
				if(bodyText != null && bodyText.length() > 0)
				{
					// テキスト表示
					voiceIconView.setVisibility(View.GONE);
					bodyTextView.setVisibility(View.VISIBLE);
					TextView textView = (TextView)this.getView().findViewById(R.id.bodyTextView);
					if(textView != null)
					{
						textView.setText(bodyText);
					}
				}
				else
				{
					// アイコン表示
					voiceIconView.setVisibility(View.VISIBLE);
					bodyTextView.setVisibility(View.GONE);
				}
			}
			else
			{
				// アイコン表示
				voiceIconView.setVisibility(View.VISIBLE);
				bodyTextView.setVisibility(View.GONE);
			}
			
		}
		catch (JSONException e)
		{
		}
	}

	/**
	 * Nothing is shown as an attachment for voice messages.
	 */
	@Override
	protected void showAttachment(String displayFileName, String mimeType)
	{
		
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Each start of the fragment begins with taps enabled.
		disablePlayButton = false;
	}
	
	private void playSound()
	{
		// When the superclass's isPreparing flag is set, a wait dialog appears and the tap is
		// released without any download.
		if(isPreparing)
		{
			new AlertDialog.Builder(getActivity())
			.setTitle("音声準備中")
			.setMessage("音声ファイルを作成しています。しばらくお待ち下さい。")
			.setPositiveButton("ＯＫ", null)
			.show();
			
			disablePlayButton = false;
			return;
		}
		
		// The stop icon shows as soon as the download starts, before any sound plays.
		mVoicePlayImage.setImageResource(R.drawable.voice_stop);
		
		SoundDownloadAsyncTask downloader = new SoundDownloadAsyncTask(getActivity(), new SoundDownloadAsyncTask.DownloadCompleteListener(){

			@Override
			public void onComplete(File file)
			{
				// The download can finish after the fragment is detached; in that case no player
				// is created.
				if(!isAdded() || getActivity() == null)
				{
					disablePlayButton = false;
					return;
				}
				// A player whose playback already finished is still allocated, so it is released
				// before a new one replaces it.
				if(mPlayer != null)
				{
					mPlayer.release();
				}
				mPlayer = new MediaPlayer();
				try
				{
					// The stream is closed as soon as the data source has been set.
					final FileInputStream fis = new FileInputStream(file);
					try
					{
						mPlayer.setDataSource(fis.getFD());
					}
					finally
					{
						fis.close();
					}
					mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
						@Override
						public void onCompletion(MediaPlayer mp)
						{
							// Cancelling the timer at the end of playback stops the countdown
							// ticks. updateSeekCount has already reset the label once under a
							// second remained.
							if(timer != null)
							{
								timer.cancel();
							}
							
							try
							{
								fis.close();
							}
							catch (IOException e)
							{
							}
						}});
					// prepare runs synchronously, so start follows at once.
					mPlayer.prepare();
					mPlayer.start();
					
					timer = new Timer();
					// The first update runs immediately and then every 200 ms, on the Timer's
					// background thread.
					timer.scheduleAtFixedRate( new TimerTask(){
						@Override
						public void run()
						{
							updateSeekCount();
						}}, 0, 200);
					
				}
				catch (IOException e)
				{
					// On an I/O failure the player is dropped and the label and icon return to
					// their play state.
					mPlayer.release();
					mPlayer = null;
					resetSeekCount();
					showToast("ネットワークエラーまたは音声ファイルがありませんでした");
				}
				
				disablePlayButton = false;
			}

			@Override
			public void onFail()
			{
				resetSeekCount();
				disablePlayButton = false;
			}});
		
		downloader.execute(messageUuid);
	}
	
	private void stopSound()
	{
		// A player that has already finished is left in place here; the next playSound releases
		// it.
		if(mPlayer != null && mPlayer.isPlaying())
		{
			mPlayer.pause();
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
		if(timer != null)
		{
			timer.cancel();
			timer = null;
		}
		// The label and icon reset even when nothing was playing.
		resetSeekCount();
		disablePlayButton = false;
	}
	
	private void updateSeekCount()
	{
		try
		{
			int count = 0;
			// This runs on the Timer thread, so only the text update is posted to mHandler.
			int duarion = mPlayer.getDuration();
			int currentPos = mPlayer.getCurrentPosition();
			// Integer division floors to whole seconds. With duration 12500 ms and position 3000
			// ms this gives 9; with under 1000 ms left it gives 0 and the label resets.
			int sec = (duarion - currentPos) / 1000;

			if (sec != 0)
			{
				count = sec;
			}
			else
			{
				// 秒数が0になったら表示を戻す
				resetSeekCount();
				return;
			}
			
			final int countFinal = count;
			mHandler.post( new Runnable()
			{
				public void run()
				{
					// timer is null after stopSound, so an update queued before the stop cannot
					// overwrite the reset label.
					if(!isAdded() || timer == null || getActivity() == null)
					{
						return;
					}
					String s = String.format(getString(R.string.format_voice_playing), countFinal);
					mVoicePlayButton.setText(s);
				}
			} );
		}
		catch (Exception e)
		{
			// If reading the player fails, for example once it has been released and set to null,
			// the error is printed and that tick is skipped.
			e.printStackTrace();
		}
	}
	
	private void resetSeekCount()
	{
		// Posted through mHandler so that Timer and download callbacks can call it; after detach
		// it does nothing.
		mHandler.post( new Runnable() { public void run() { 
			if(!isAdded() || getActivity() == null)
			{
				return;
			}
			mVoicePlayButton.setText(R.string.word_play);
			mVoicePlayImage.setImageResource(R.drawable.voice_play);
			} } );
	}

	@Override
	public void onClick(View v)
	{
		int viewId = v.getId();
		if(viewId == R.id.voicePlayButton)
		{
			// While the flag is set, taps are dropped so that a second download or stop cannot
			// begin.
			if(disablePlayButton)
			{
				return;
			}
			disablePlayButton = true;
			// A stopped or finished player counts as not playing, so the tap starts playback
			// again.
			if(mPlayer != null && mPlayer.isPlaying())
			{
				// 停止
				stopSound();
			}
			else
			{
				// 再生
				playSound();
			}
		}
		else
		{
			super.onClick(v);
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Stops playback and the timer when the fragment is destroyed, so neither outlives it.
		stopSound();
		disablePlayButton = false;
	}
	
}
