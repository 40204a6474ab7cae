package jp.belmelia.android.katsuuramate.listener;

/**
 * グループのリスト更新が出来るリスナー
 */
public interface OnGroupListNeedUpdateListener {

	/**
	 * グループリストを更新できる状態の場合に呼ばれる.
	 */
	public void onNeedUpdate();
}
