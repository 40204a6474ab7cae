package jp.belmelia.android.katsuuramate.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * ぐるぐる(読み込み中表示)の開始・終了を受け取るレシーバ。
 * "ACTION_START_LOADING" で showLoadingToast、"ACTION_STOP_LOADING" で hideLoadingToast を呼ぶ。
 */
public class LoadingDialogBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = "LoadingDialogBroadcastReceiver";

	public static final String ACTION_START_LOADING = "ACTION_START_LOADING";
	public static final String ACTION_STOP_LOADING = "ACTION_STOP_LOADING";

	private LoadingDialogListener mListener;

	public LoadingDialogBroadcastReceiver(LoadingDialogListener listener) {
		mListener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (mListener == null || intent == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_START_LOADING.equals(action)) {
			mListener.showLoadingToast();
		} else if (ACTION_STOP_LOADING.equals(action)) {
			mListener.hideLoadingToast();
		}
	}

	/**
	 * 読み込み中表示のリスナ
	 */
	public interface LoadingDialogListener {
		void showLoadingToast();

		void hideLoadingToast();
	}
}
