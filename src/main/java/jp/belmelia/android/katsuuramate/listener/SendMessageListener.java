package jp.belmelia.android.katsuuramate.listener;

/**
 * 投稿イベントリスナ.
 */
public interface SendMessageListener {

	/**
	 * 投稿時に呼ばれる.
	 *
	 * @param sendResult  投稿結果
	 * @param sendMessage 投稿メッセージ
	 * @param messageType メッセージ種類
	 */
	void onSent(int sendResult, String sendMessage, int messageType);
}
