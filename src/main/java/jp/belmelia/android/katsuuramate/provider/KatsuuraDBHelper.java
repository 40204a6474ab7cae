/*
 * Creates the schema of the local SQLite database katsuuramate.db, which has fifteen tables, each
 * with an _id integer primary key. Most tables also have their own id column under a unique index,
 * so a record id is stored once per table or per group scope. Several tables keep the whole record
 * in a json text column and copy into separate, often indexed columns only the fields used to
 * filter or order rows: group ids, flags and timestamps. onCreate runs only when SQLiteOpenHelper
 * finds no file, and the public table-name constants let queries use the same names.
 */
package jp.belmelia.android.katsuuramate.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.belmelia.android.katsuuramate.util.Log;

public class KatsuuraDBHelper extends SQLiteOpenHelper {

	/** ファイル名 */
	private static final String DATABASE_FILENAME = "katsuuramate.db";
	/** バージョン */
	private static final int DATABASE_VERSION = 1;
	/** グループ情報テーブル */
	public static final String DATABASE_TABLENAME_GROUP = "groups";
	/** メンバー情報テーブル */
	public static final String DATABASE_TABLENAME_MEMBER = "members";
	/** ユーザー情報テーブル */
	public static final String DATABASE_TABLENAME_USER = "users";
	/** メッセージ情報テーブル */
	public static final String DATABASE_TABLENAME_MESSAGE = "messages";
	/** アウトボックス情報テーブル */
	public static final String DATABASE_TABLENAME_OUTBOX_MESSAGE = "outbox_messages";
	/** スケジュール情報テーブル */
	public static final String DATABASE_TABLENAME_SCHEDULE = "schedules";
	/** ボード情報テーブル */
	public static final String DATABASE_TABLENAME_BOARD = "boards";
	/** エンケート情報テーブル */
	public static final String DATABASE_TABLENAME_ENQUETE = "enquetes";
	/** エンケート選択肢テーブル */
	public static final String DATABASE_TABLENAME_ENQUETE_CHOICE = "enquete_choice";
	/** エンケートアンサーテーブル */
	public static final String DATABASE_TABLENAME_ENQUETE_ANSWER = "enquete_answer";
	/** エンケート選択肢アンサーテーブル */
	public static final String DATABASE_TABLENAME_ENQUETE_CHOICE_ANSWER = "enquete_choice_answer";
	/** エリア */
	public static final String DATABASE_TABLENAME_AREA = "areas";
	/** グループインボックス */
	public static final String DATABASE_TABLENAME_GROUP_INBOX = "group_inbox";
	/** グループメンバーズ */
	public static final String DATABASE_TABLENAME_GROUP_MEMBERS = "group_members";
	/** インフォメーションズ */
	public static final String DATABASE_TABLENAME_INFORMATIONS = "informations";


	/**
	 * Both constructors open the same file at version 1. This one passes a null cursor factory, so
	 * SQLite's default cursors are used.
	 */
	public KatsuuraDBHelper(Context context) {
		super(context, DATABASE_FILENAME, null, DATABASE_VERSION);
	}

	/**
	 * A caller-supplied factory lets queries on this database return a custom Cursor subclass.
	 */
	public KatsuuraDBHelper(Context context, SQLiteDatabase.CursorFactory factory) {
		super(context, DATABASE_FILENAME, factory, DATABASE_VERSION);
	}

	/**
	 * SQLiteOpenHelper runs onCreate inside a transaction on first open, so if any statement here
	 * throws, no tables are kept and the next open tries again. Each statement gets a fresh
	 * StringBuilder and its own execSQL call, because execSQL runs a single statement. Every table
	 * is created before its indexes, since an index needs its table to exist.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		StringBuilder sql;

		// groups
		// ident, id, is_home, group_type, sort_number, json
		sql = new StringBuilder();
		sql.append("CREATE TABLE ").append(DATABASE_TABLENAME_GROUP).append(" (");
		// An INTEGER primary key is SQLite's rowid alias, so _id is filled in automatically when
		// an insert omits it. The record's own number goes in id.
		sql.append("_id INTEGER not null primary key,");
		sql.append("id INTEGER NOT NULL,");
		sql.append("is_home integer not null,");
		sql.append("group_type int not null,");
		sql.append("sort_number int not null,");
		sql.append("json text not null");
		sql.append(");");
		db.execSQL(sql.toString());

		sql = new StringBuilder();
		// With the unique index on id, a second insert with an existing id fails, unless the
		// insert uses a replace conflict strategy, which swaps the row.
		sql.append("create unique index ").append(DATABASE_TABLENAME_GROUP).append("_id_idx")
			.append(" on ").append(DATABASE_TABLENAME_GROUP).append("(id);");
		db.execSQL(sql.toString());
		sql = new StringBuilder();
		// This index on is_home is not unique, so many groups share a value. It serves filtering
		// groups by that column.
		sql.append("create index ").append(DATABASE_TABLENAME_GROUP).append("_ih_idx")
			.append(" on ").append(DATABASE_TABLENAME_GROUP).append("(is_home);");
		db.execSQL(sql.toString());

		// members
		// ident, user_id, group_id, is_home
		sql = new StringBuilder();
		sql.append("CREATE TABLE ").append(DATABASE_TABLENAME_MEMBER).append(" (");
		sql.append("_id INTEGER not null primary key,");
		sql.append("user_id INTEGER NOT NULL,");
		sql.append("group_id INTEGER NOT NULL,");
		sql.append("is_home INTEGER NOT NULL");
		sql.append(");");
		db.execSQL(sql.toString());

		sql = new StringBuilder();
		// The unique index is on user_id alone, so members holds at most one row per user whatever
		// its group_id. Inserting the same user again for another group conflicts.
		sql.append("create unique index ").append(DATABASE_TABLENAME_MEMBER).append("_ui_idx")
				.append(" on ").append(DATABASE_TABLENAME_MEMBER).append("(user_id);");
		db.execSQL(sql.toString());

		// users
		// ident , id , json
		sql = new StringBuilder();
		sql.append("CREATE TABLE ").append(DATABASE_TABLENAME_USER).append(" (");
		sql.append("_id INTEGER not null primary key,");
		sql.append("id INTEGER NOT NULL,");
		sql.append("json text not null");
		sql.append(");");
		db.execSQL(sql.toString());

		sql = new StringBuilder();
		// Users follow the same pattern as groups: a unique id, with every other field kept only
		// inside json.
		sql.append("create unique index ").append(DATABASE_TABLENAME_USER).append("_id_idx")
			.append(" on ").append(DATABASE_TABLENAME_USER).append("(id);");
		db.execSQL(sql.toString());

		// messages
		sql = new StringBuilder();
		sql.append("CREATE TABLE ").append(DATABASE_TABLENAME_MESSAGE).append(" (");
		sql.append("_id INTEGER NOT NULL PRIMARY KEY,");
		sql.append("id INTEGER NOT NULL,");
		sql.append("to_group_id int not null,");
		// read has no default, so rows inserted without it hold NULL, and a filter such as read =
		// 0 does not match them. fetch_detail falls back to 0 when omitted.
		sql.append("read int,");
		sql.append("fetch_detail int default 0,");
		sql.append("created text not null,");
		sql.append("modified text not null,");
		sql.append("json text not null");
		sql.append(");");
		db.execSQL(sql.toString());

		sql = new StringBuilder();
		sql.append("create unique index ").append(DATABASE_TABLENAME_MESSAGE).append("_id_idx")
			.append(" on ").append(DATABASE_TABLENAME_MESSAGE).append("(id);");
		db.execSQL(sql.toString());

		// outbox_messages

		sql = new StringBuilder();
		sql.append("CREATE TABLE ").append(DATABASE_TABLENAME_OUTBOX_MESSAGE).append(" (");
		sql.append("_id INTEGER NOT NULL PRIMARY KEY,");
		sql.append("id INTEGER NOT NULL,");
		sql.append("group_id int not null,");
		sql.append("from_user_id int not null,");
		// sent and reserved are NOT NULL with no default, so every outbox insert must supply them.
		// fetch_detail falls back to 0, and delivery_datetime may stay null.
		sql.append("sent int not null,");
		sql.append("reserved int not null,");
		sql.append("created text not null,");
		sql.append("delivery_datetime text,");
		sql.append("fetch_detail int default 0,");
		sql.append("modified text not null,");
		sql.append("json text not null");
		sql.append(");");
		db.execSQL(sql.toString());

		sql = new StringBuilder();
		sql.append("create unique index ").append(DATABASE_TABLENAME_OUTBOX_MESSAGE).append("_id_idx")
			.append(" on ").append(DATABASE_TABLENAME_OUTBOX_MESSAGE).append("(id);");
		db.execSQL(sql.toString());

		// schedules
		sql = new StringBuilder();
		sql.append("CREATE TABLE ").append(DATABASE_TABLENAME_SCHEDULE).append(" (");
		sql.append("_id INTEGER NOT NULL PRIMARY KEY,");
		sql.append("id INTEGER NOT NULL,");
		sql.append("group_id integer not null,");
		sql.append("to_group_id int not null,");
		sql.append("begin_datetime TEXT,");
		sql.append("end_datetime TEXT,");
		sql.append("read int default 0,");
		sql.append("json text not null");
		sql.append(");");
		db.execSQL(sql.toString());

		sql = new StringBuilder();
		// The unique index spans (to_group_id,id), so one schedule id may appear once per
		// to_group_id. For example, id 5 may be stored under to_group_id 1 and again under 2, but
		// not twice under 1.
		sql.append("create unique index ").append(DATABASE_TABLENAME_SCHEDULE).append("_tgii_idx")
			.append(" on ").append(DATABASE_TABLENAME_SCHEDULE)
			.append("(to_group_id,id);");
		db.execSQL(sql.toString());

		// boards
		sql = new StringBuilder();
		sql.append("CREATE TABLE ").append(DATABASE_TABLENAME_BOARD).append(" (");
		sql.append("_id INTEGER NOT NULL PRIMARY KEY,");
		sql.append("id INTEGER NOT NULL,");
		sql.append("group_id INTEGER NOT NULL,");
		sql.append("to_group_id int,");
		sql.append("reply_id integer,"); /** リプライNO **/
		sql.append("created text,");
		sql.append("last_replied text,");
		sql.append("json text not null");
		sql.append(");");
		db.execSQL(sql.toString());

		sql = new StringBuilder();
		// Boards are unique on id alone, unlike schedules and enquetes, so a board id is stored
		// once whatever its to_group_id.
		sql.append("create unique index ").append(DATABASE_TABLENAME_BOARD).append("_i_idx")
			.append(" on ").append(DATABASE_TABLENAME_BOARD).append("(id);");
		db.execSQL(sql.toString());

		// enquetes
		sql = new StringBuilder();
		sql.append("CREATE TABLE ").append(DATABASE_TABLENAME_ENQUETE).append(" (");
		sql.append("_id INTEGER NOT NULL PRIMARY KEY,");
		sql.append("id INTEGER NOT NULL,");
		sql.append("group_id INTEGER NOT NULL,");
		sql.append("to_group_id int not null,");
		sql.append("deadline text,");
		sql.append("created text,");
		sql.append("answered int default 0,");
		sql.append("json text not null");
		sql.append(");");
		db.execSQL(sql.toString());

		sql = new StringBuilder();
		// Enquetes use the same (to_group_id,id) uniqueness as schedules, so one enquete id may
		// repeat across target groups.
		sql.append("create unique index ").append(DATABASE_TABLENAME_ENQUETE).append("_tgii_idx")
			.append(" on ").append(DATABASE_TABLENAME_ENQUETE)
			.append("(to_group_id,id);");
		db.execSQL(sql.toString());

		// enquete_choice
		sql = new StringBuilder();
		// The three enquete child tables point to their parents only through plain integer columns
		// (enquete_id, enquete_answer_id, enquete_choice_id). No foreign keys are declared, so
		// SQLite neither checks these links nor cascades deletes along them.
		sql.append("CREATE TABLE ").append(DATABASE_TABLENAME_ENQUETE_CHOICE).append(" (");
		sql.append("_id INTEGER NOT NULL PRIMARY KEY,");
		sql.append("id INTEGER NOT NULL,");
		sql.append("enquete_id INTEGER NOT NULL,");
		sql.append("title TEXT");
		sql.append(");");
		db.execSQL(sql.toString());

		sql = new StringBuilder();
		sql.append("create unique index ").append(DATABASE_TABLENAME_ENQUETE_CHOICE).append("_id_idx")
			.append(" on ").append(DATABASE_TABLENAME_ENQUETE_CHOICE).append("(id);");
		db.execSQL(sql.toString());

		// enquete_answer
		sql = new StringBuilder();
		sql.append("CREATE TABLE ").append(DATABASE_TABLENAME_ENQUETE_ANSWER).append(" (");
		sql.append("_id INTEGER NOT NULL PRIMARY KEY,");
		sql.append("id INTEGER NOT NULL,");
		sql.append("enquete_id INTEGER NOT NULL,");
		sql.append("user_id INTEGER NOT NULL,");
		sql.append("user_name TEXT");
		sql.append(");");
		db.execSQL(sql.toString());

		sql = new StringBuilder();
		sql.append("create unique index ").append(DATABASE_TABLENAME_ENQUETE_ANSWER).append("_id_idx")
			.append(" on ").append(DATABASE_TABLENAME_ENQUETE_ANSWER).append("(id);");
		db.execSQL(sql.toString());

		// enquete_choice_answer
		sql = new StringBuilder();
		sql.append("CREATE TABLE ").append(DATABASE_TABLENAME_ENQUETE_CHOICE_ANSWER).append(" (");
		sql.append("_id INTEGER NOT NULL PRIMARY KEY,");
		sql.append("id INTEGER NOT NULL,");
		sql.append("enquete_id integer not null,");
		sql.append("enquete_answer_id INTEGER NOT NULL,");
		sql.append("enquete_choice_id INTEGER NOT NULL");
		sql.append(");");
		db.execSQL(sql.toString());

		sql = new StringBuilder();
		sql.append("create unique index ").append(DATABASE_TABLENAME_ENQUETE_CHOICE_ANSWER).append("_id_idx")
			.append(" on ").append(DATABASE_TABLENAME_ENQUETE_CHOICE_ANSWER).append("(id);");
		db.execSQL(sql.toString());

		// エリア
		sql = new StringBuilder();
		// Areas are stored as plain columns rather than json. area_type and area_id each get their
		// own index below, and sort_number is 0 when an insert leaves it out.
		sql.append("create table ").append(DATABASE_TABLENAME_AREA).append(" (");
		sql.append("_id INTEGER NOT NULL PRIMARY KEY,");
		sql.append("id integer not null,");
		sql.append("area_type int,");
		sql.append("area_id int,");
		sql.append("name text,");
		sql.append("sort_number int default 0");
		sql.append(");");
		db.execSQL(sql.toString());

		sql = new StringBuilder();
		sql.append("create unique index ").append(DATABASE_TABLENAME_AREA).append("_id_idx")
			.append(" on ").append(DATABASE_TABLENAME_AREA).append("(id);");
		db.execSQL(sql.toString());

		sql = new StringBuilder();
		sql.append("create index ").append(DATABASE_TABLENAME_AREA).append("_at_idx")
			.append(" on ").append(DATABASE_TABLENAME_AREA).append("(area_type);");
		db.execSQL(sql.toString());

		sql = new StringBuilder();
		sql.append("create index ").append(DATABASE_TABLENAME_AREA).append("_ai_idx")
			.append(" on ").append(DATABASE_TABLENAME_AREA).append("(area_id);");
		db.execSQL(sql.toString());

		// group_inbox
		sql = new StringBuilder();
		sql.append("create table ").append(DATABASE_TABLENAME_GROUP_INBOX).append(" (");
		sql.append("_id integer not null primary key,");
		sql.append("id int not null,");
		sql.append("message_type int not null,");
		sql.append("group_id int not null,");
		sql.append("created text not null,");
		sql.append("modified text not null,");
		sql.append("json text not null");
		sql.append(");");
		db.execSQL(sql.toString());

		sql = new StringBuilder();
		// The unique index spans (group_id,message_type,id), so the same id can be stored once for
		// each group and message type pair. The index that follows covers listing one group's
		// entries of one type.
		sql.append("create unique index ").append(DATABASE_TABLENAME_GROUP_INBOX).append("_gmi_idx")
			.append(" on ").append(DATABASE_TABLENAME_GROUP_INBOX)
			.append("(group_id,")
			.append("message_type,")
			.append("id);");
		db.execSQL(sql.toString());

		sql = new StringBuilder();
		sql.append("create index ").append(DATABASE_TABLENAME_GROUP_INBOX).append("_gm_idx")
			.append(" on ").append(DATABASE_TABLENAME_GROUP_INBOX)
			.append("(group_id,")
			.append("message_type);");
		db.execSQL(sql.toString());

		// group_members
		sql = new StringBuilder();
		// group_members has no id column, and a row is identified by its (group_id,user_id) pair.
		// Both columns are nullable, and SQLite treats NULLs as distinct in a unique index, so
		// rows with a null group_id or user_id are not deduplicated.
		sql.append("create table ").append(DATABASE_TABLENAME_GROUP_MEMBERS).append(" ( ");
		sql.append("_id integer not null primary key,");
		sql.append("group_id int,");
		sql.append("user_id int,");
		sql.append("name text,");
		sql.append("created text");
		sql.append(");");
		db.execSQL(sql.toString());

		sql = new StringBuilder();
		sql.append("create unique index ").append(DATABASE_TABLENAME_GROUP_MEMBERS).append("_gui_idx")
			.append(" on ").append(DATABASE_TABLENAME_GROUP_MEMBERS)
			.append("(group_id,")
			.append("user_id);");
		db.execSQL(sql.toString());

		sql = new StringBuilder();
		// Separate single-column indexes serve looking up the members of one group and the groups
		// of one user.
		sql.append("create index ").append(DATABASE_TABLENAME_GROUP_MEMBERS).append("_gi_idx")
			.append(" on ").append(DATABASE_TABLENAME_GROUP_MEMBERS)
			.append("(group_id);");
		db.execSQL(sql.toString());

		sql = new StringBuilder();
		sql.append("create index ").append(DATABASE_TABLENAME_GROUP_MEMBERS).append("_ui_idx")
			.append(" on ").append(DATABASE_TABLENAME_GROUP_MEMBERS)
			.append("(user_id);");
		db.execSQL(sql.toString());

		// informations
		sql = new StringBuilder();
		// informations keeps id, title and url as plain columns instead of json, with a unique
		// index on id.
		sql.append("create table ").append(DATABASE_TABLENAME_INFORMATIONS).append(" ( ");
		sql.append("_id integer not null primary key,");
		sql.append("id int not null,");
		sql.append("title text,");
		sql.append("url text");
		sql.append(");");
		db.execSQL(sql.toString());

		sql = new StringBuilder();
		sql.append("create unique index ").append(DATABASE_TABLENAME_INFORMATIONS).append("_i_idx")
			.append(" on ").append(DATABASE_TABLENAME_INFORMATIONS)
			.append("(id);");
		db.execSQL(sql.toString());

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		Log.i("DBHelper", String.valueOf(oldVersion));
		Log.i("DBHelper", String.valueOf(newVersion));

	}

}
