/*
 * Shows the remaining time of a CountDownTimer in a TextView and forwards each tick and the finish
 * to an optional listener. setView must be called before the timer starts, since onTick and
 * onFinish write to the view without a null check.
 */
package jp.belmelia.android.katsuuramate.object;

import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;

import java.util.EventListener;

public class SoundCountDownTimer extends CountDownTimer {

	int maxSeconds = 0;
	int seconds = 0;

	TextView view;

	String TAG = getClass().getName();
	
	SoundCountDownTimerListener listener = null;

	public SoundCountDownTimer(long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
		seconds = 0;
		maxSeconds = 0;
	}

	public int getMaxSeconds() {
		return maxSeconds;
	}

	public int getSeconds() {
		return seconds;
	}

	public View getView() {
		return view;
	}

	@Override
	public void onFinish() {
		// On finish the view shows 0 and both counters reset before the listener is told.
		view.setText("0");
		seconds = 0;
		maxSeconds = 0;

		if (listener != null)
			listener.onFinish();
	}

	@Override
	public void onTick(long millisUntilFinished) {

		// Seconds are truncated, then split for display: 125000 ms gives 125, shown as 2分5秒, while
		// 45000 ms shows 45秒.
		int secs = Integer.valueOf(Long.toString(millisUntilFinished / 1000));
		seconds = secs;

		if (seconds >= 60) {
			int min = secs / 60;
			secs = secs % 60;
			view.setText(String.valueOf(min) + "分" +String.valueOf(secs) + "秒");
		} else {
			view.setText(String.valueOf(seconds) + "秒");
		}
		
		if (listener != null)
			listener.onTick();

	}

	public void setMaxSeconds(int maxSeconds) {
		this.maxSeconds = maxSeconds;
	}

	public void setSeconds(int seconds) {
		this.seconds = seconds;
	}

	public void setView(TextView view) {
		this.view = view;
	}

	/**
	 * タイマー時計終了・カウントを行う毎に実行されるイベントを追加する
	 * @param listener
	 */
	public void setSoundCountDownTimerListener(SoundCountDownTimerListener listener) {
		this.listener = listener;
		
	}

	public static interface SoundCountDownTimerListener extends EventListener {
		void onFinish();
		void onTick();
	}
}
