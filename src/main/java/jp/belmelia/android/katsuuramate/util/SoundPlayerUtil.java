package jp.belmelia.android.katsuuramate.util;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Plays one sound, either a raw resource of the app (BGM and sound effect presets) or a file
 * path (a BGM chosen from the device). The MediaPlayer is made on start() and released on stop()
 * or when a non-looping sound ends, so a list can hold one instance per entry cheaply and each
 * instance can be started again after a stop.
 */
public class SoundPlayerUtil {

	private static final String TAG = SoundPlayerUtil.class.getSimpleName();

	private Context mContext;
	private int mResId;
	private String mFilePath;
	private MediaPlayer mPlayer;
	private boolean mLooping = false;
	private float mVolume = 1.0f;

	/**
	 * A raw resource of the app, e.g. one found by name with ResourceUtil.getResourceId.
	 */
	public SoundPlayerUtil(Context context, int resId) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		mResId = resId;
	}

	/**
	 * A sound file on the device, by its path.
	 */
	public SoundPlayerUtil(String filePath) {
		mFilePath = filePath;
	}

	/**
	 * Volume from 0.0 (silent) to 1.0 (full) for both channels, kept for later starts.
	 */
	public synchronized void setVolume(float volume) {
		mVolume = Math.max(0f, Math.min(1f, volume));
		if (mPlayer != null) {
			mPlayer.setVolume(mVolume, mVolume);
		}
	}

	/**
	 * Whether the sound repeats until stop(); kept for later starts.
	 */
	public synchronized void setLooping(boolean looping) {
		mLooping = looping;
		if (mPlayer != null) {
			mPlayer.setLooping(looping);
		}
	}

	/**
	 * Plays from the beginning. A sound still playing is restarted. A source that cannot be
	 * opened is logged and nothing plays.
	 */
	public synchronized void start() {
		if (mPlayer == null) {
			mPlayer = createPlayer();
			if (mPlayer == null) {
				return;
			}
		} else {
			try {
				mPlayer.seekTo(0);
			} catch (IllegalStateException e) {
				release();
				mPlayer = createPlayer();
				if (mPlayer == null) {
					return;
				}
			}
		}
		try {
			mPlayer.start();
		} catch (IllegalStateException e) {
			Log.e(TAG, "start failed", e);
			release();
		}
	}

	/**
	 * Stops playing and frees the player. Does nothing when not playing.
	 */
	public synchronized void stop() {
		if (mPlayer == null) {
			return;
		}
		try {
			if (mPlayer.isPlaying()) {
				mPlayer.stop();
			}
		} catch (IllegalStateException e) {
			Log.e(TAG, "stop failed", e);
		}
		release();
	}

	private MediaPlayer createPlayer() {
		MediaPlayer player = null;
		try {
			if (mFilePath != null) {
				player = new MediaPlayer();
				player.setDataSource(mFilePath);
				player.prepare();
			} else if (mResId != 0) {
				// create() prepares the player and answers null when the resource cannot be played.
				player = MediaPlayer.create(mContext, mResId);
			}
		} catch (IOException | RuntimeException e) {
			Log.e(TAG, "cannot open sound: " + (mFilePath != null ? mFilePath : String.valueOf(mResId)), e);
			if (player != null) {
				player.release();
			}
			player = null;
		}
		if (player == null) {
			Log.e(TAG, "no sound source: " + (mFilePath != null ? mFilePath : String.valueOf(mResId)));
			return null;
		}
		player.setLooping(mLooping);
		player.setVolume(mVolume, mVolume);
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// A non-looping sound frees its player at the end; start() makes a new one.
				synchronized (SoundPlayerUtil.this) {
					if (mPlayer == mp) {
						release();
					}
				}
			}
		});
		return player;
	}

	private void release() {
		if (mPlayer != null) {
			try {
				mPlayer.release();
			} catch (RuntimeException e) {
				Log.e(TAG, "release failed", e);
			}
			mPlayer = null;
		}
	}
}
