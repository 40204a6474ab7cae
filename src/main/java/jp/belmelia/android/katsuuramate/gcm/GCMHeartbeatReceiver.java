/*
 * On each alarm broadcast, sends the two heartbeat broadcasts and then re-arms the alarm through
 * GCMHeartbeatAlermManager.startHeartBeat, keeping the five-minute cycle going.
 */
package jp.belmelia.android.katsuuramate.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * GCMのハートビートを送るためのブロードキャストレシーバ
 */
public class GCMHeartbeatReceiver extends BroadcastReceiver {

	private static final Intent GTALK_HEARTBEAT =
			new Intent("com.google.android.intent.action.GTALK_HEARTBEAT");
	private static final Intent MCS_HEARTBEAT =
			new Intent("com.google.android.intent.action.MCS_HEARTBEAT");

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			//通知を送る
			context.sendBroadcast(GTALK_HEARTBEAT);
			context.sendBroadcast(MCS_HEARTBEAT);

			//アラーム再設定。
			GCMHeartbeatAlermManager.startHeartBeat(context);
		} catch (Exception e) {
			// If a send throws, the re-arm step is skipped, so the cycle stops until
			// startHeartBeat is called again.
			e.printStackTrace();
		}
	}
}
