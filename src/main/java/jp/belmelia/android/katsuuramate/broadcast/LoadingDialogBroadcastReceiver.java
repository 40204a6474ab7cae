/*
 * Passes loading-indicator start and stop broadcasts on to the listener given at construction. Any
 * other action is ignored, and a null listener or intent makes onReceive do nothing.
 */
package jp.belmelia.android.katsuuramate.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.belmelia.android.katsuuramate.constant.GroupairConstant;

/**
 * ぐるぐる(読み込み中表示)の開始・終了を受け取るレシーバ。
 * "ACTION_START_LOADING" で showLoadingToast、"ACTION_STOP_LOADING" で hideLoadingToast を呼ぶ。
 */
public class LoadingDialogBroadcastReceiver extends BroadcastReceiver {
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
		// The constant sits on the left, so a null action matches neither branch instead of
		// throwing.
		if (GroupairConstant.ACTION_START_LOADING.equals(action)) {
			mListener.showLoadingToast();
		} else if (GroupairConstant.ACTION_STOP_LOADING.equals(action)) {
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
