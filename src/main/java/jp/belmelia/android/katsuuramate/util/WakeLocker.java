package jp.belmelia.android.katsuuramate.util;

import android.content.Context;
import android.os.PowerManager;
import android.view.Window;
import android.view.WindowManager;

/**
 * One process-wide wake lock that turns the screen on for the push dialog. acquire() is
 * idempotent (a second call while held only refreshes the window flags); release() drops it.
 */
public class WakeLocker {
	private static final String TAG = WakeLocker.class.getSimpleName();

	/** The lock is released by itself after this time, even if release() is never called. */
	private static final long TIMEOUT_MILLIS = 10 * 60 * 1000L;

	private static PowerManager.WakeLock sWakeLock;

	private WakeLocker() {
	}

	@SuppressWarnings("deprecation")
	public static synchronized void acquire(Context context, Window window) {
		if (window != null) {
			window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		}
		if (sWakeLock != null && sWakeLock.isHeld()) {
			return;
		}
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		if (pm == null) {
			Log.e(TAG, "no PowerManager");
			return;
		}
		sWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, "katsuuramate:WakeLocker");
		sWakeLock.setReferenceCounted(false);
		sWakeLock.acquire(TIMEOUT_MILLIS);
		Log.v(TAG, "acquired");
	}

	public static synchronized void release() {
		if (sWakeLock != null) {
			if (sWakeLock.isHeld()) {
				sWakeLock.release();
				Log.v(TAG, "released");
			}
			sWakeLock = null;
		}
	}
}
