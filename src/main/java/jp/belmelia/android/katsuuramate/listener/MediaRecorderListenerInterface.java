package jp.belmelia.android.katsuuramate.listener;

/**
 * 録音リスナー.
 */
public interface MediaRecorderListenerInterface {

	/**
	 * 録音開始時に呼ばれる.
	 */
	void onStartRecording();

	/**
	 * 録音停止時に呼ばれる.
	 * @param second 録音時間
	 */
	void onStopRecording(int second);

	/**
	 * 録音時にエラーが発生した際に呼ばれる.
	 * @param result 結果
	 */
	void onErrorRecording(int result);

}
