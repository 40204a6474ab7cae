package jp.belmelia.android.katsuuramate.object.group;

/*
 * グループデータを扱うクラス
 */
public class GroupBean {

	public int id; // グループID
	public int visibled; // 閲覧可能か
	public String name; // グループ名
	public String catchCopy; // 紹介文
	public String profile; // プロフィール
	public String iconUrl; // アイコンURL
	public String bannerUrl; // バナーURL
	public String urlPc; // PC用URL
	public String urlSp; // SP用URL
	public int areaId; // 活動エリアＩＤ
	public String areaName; // 活動エリア名
	public int wardAreaId; // 地区
	public String wardAreaName; // 地区
	public int headerId; // ヘッダ
	public int sortNumber; // ソートナンバー
	public String created; // 作成日
	/**
	 * Starts false, so a group counts as not joinable until this is set. The other fields keep
	 * Java defaults: 0, null or false.
	 */
	public boolean isJoinable = false; // 参加可能
	public String uuid; // UUID
	public boolean isHome; // グループのタイプ

}
