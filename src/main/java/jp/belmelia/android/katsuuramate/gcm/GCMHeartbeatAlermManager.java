/*
 * Schedules and cancels a one-shot wake-up alarm that broadcasts to GCMHeartbeatReceiver five
 * minutes later. That receiver calls startHeartBeat again, so the alarm repeats every five minutes
 * until stopHeartBeat is called. Both methods build the PendingIntent the same way, so cancel
 * matches the pending alarm.
 */
package jp.belmelia.android.katsuuramate.gcm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import jp.belmelia.android.katsuuramate.util.Log;

/**
 * GCMのハートビート用のアラームマネージャ
 */
public class GCMHeartbeatAlermManager {

	/**
	 * ハートビートを開始する.アラームは現在時刻から5分(300000ミリ秒)後に設定される。
	 *
	 * @param context コンテキスト
	 */
	public static void startHeartBeat(Context context) {
		Log.i("startHeartBeat", "start");
		try {
			AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			long startup = System.currentTimeMillis() + 300000L;

			Intent intent = new Intent(context, GCMHeartbeatReceiver.class);
			PendingIntent operation = PendingIntent.getBroadcast(context, 0, intent, 0);

			//apiバージョンに応じて発火動作を変更する
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				// From KitKat on, set may be delayed and batched by the system, so setExact keeps
				// the five-minute spacing.
				manager.setExact(AlarmManager.RTC_WAKEUP, startup, operation);
			} else {
				manager.set(AlarmManager.RTC_WAKEUP, startup, operation);
			}
		} catch (Exception e) {
			// Failures are only logged, so callers never see an exception, and the alarm may
			// simply not be set.
			Log.e("startHeartBeat", e.toString());
		}
	}

	/**
	 * ハートビートを停止する.
	 *
	 * @param context コンテキスト
	 */
	public static void stopHeartBeat(Context context) {
		Log.i("stopHeartBeat", "stop");
		try {
			AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

			Intent intent = new Intent(context, GCMHeartbeatReceiver.class);
			PendingIntent operation = PendingIntent.getBroadcast(context, 0, intent, 0);

			manager.cancel(operation);
		} catch (Exception e) {
			Log.e("stopHeartBeat", e.toString());
		}
	}
}
