/*
 * Stores image bytes in a private SQLite table keyed by a unique text key, and serves them through
 * a ContentProvider. onCreate builds the helper and the URI matcher, and query, insert and delete
 * then route on that matcher. The plain CONTENT_URI path reaches the whole table, while the filter
 * path picks rows by the key and created query parameters. Inserts and deletes call notifyChange,
 * so cursors that queryAll and queryItem register through setNotificationUri are told about
 * writes.
 */
package jp.belmelia.android.katsuuramate.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import jp.belmelia.android.katsuuramate.util.Log;

/**
 * 画像キャッシュ用Provider
 *
 */
public class ImageCacheProvider extends ContentProvider {

	/** TAG */
	private static final String TAG = ImageCacheProvider.class.getSimpleName();

	/** authority */
	private static final String AUTHORITY = "jp.belmelia.android.katsuuramate.provider.imagecache";

	/** URI_PATTERN_ALL */
	private static final int URI_PATTERN_ALL = 1;

	/** URI_PATTERN_ITEM */
	private static final int URI_PATTERN_ITEM = 2;

	/** UriMatcher */
	private static UriMatcher uriMatcher;

	/** URI_PATH */
	private static final String URI_PATH = "ImageCache";

	/** CONTENT_URI */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + URI_PATH);

	/** CONTENT_URI_FILTER */
	public static final Uri CONTENT_URI_FILTER = Uri.parse("content://" + AUTHORITY + "/" + URI_PATH + "/filter/?");

	/** MIME_TYPE_ALL */
	private static final String MIME_TYPE_ALL = "vnd.android.cursor.dir/jp.belmelia.android.katsuuramate.provider.imagecache.item";

	/** MIME_TYPE_ITEM */
	private static final String MIME_TYPE_ITEM = "vnd.android.cursor.item/jp.belmelia.android.katsuuramate.provider.imagecache.item";

	/** DBHelper */
	private ImageCacheDBHelper helper = null;

	/**
	 * These column names are shared by the table definition in ImageCacheDBHelper.onCreate and by
	 * queryItem, which also reads FIELD_KEY and FIELD_CREATED as query-parameter names.
	 */
	public static final String FIELD_ID = "_id";

	public static final String FIELD_KEY = "key";

	public static final String FIELD_IMAGE = "image";

	public static final String FIELD_CREATED = "created";

	@Override
	public boolean onCreate() {

		helper = new ImageCacheDBHelper(getContext());

		// The matcher is static but is rebuilt on each onCreate. Any URI not added here matches
		// NO_MATCH and falls to each method's default branch.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, URI_PATH, URI_PATTERN_ALL);
		uriMatcher.addURI(AUTHORITY, URI_PATH + "/filter/", URI_PATTERN_ITEM);

		// DB接続チェック用
		SQLiteDatabase dbcheck = null;
		// Opening the database once makes SQLiteOpenHelper create the file and table if they are
		// absent. Any exception makes onCreate return false, and the handle is closed in finally
		// either way.
		try {
			dbcheck = helper.getReadableDatabase();
		} catch (Exception e) {
			return false;
		} finally {
			if(dbcheck != null) {
				dbcheck.close();
			}
		}

		return true;
	}

	/**
	 * Only the whole-table URI deletes rows, using the caller's selection. A filter URI deletes
	 * nothing and returns 0, yet observers of the URI are notified in both cases.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		SQLiteDatabase db = helper.getReadableDatabase();

		int count = 0;

		switch (uriMatcher.match(uri)) {
			case URI_PATTERN_ALL :
				count = db.delete(ImageCacheDBHelper.DATABASE_TABLENAME, selection, selectionArgs);
				break;
			default:
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;

	}

	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
		case URI_PATTERN_ALL:
			return MIME_TYPE_ALL;
		case URI_PATTERN_ITEM:
			return MIME_TYPE_ITEM;
		default:
			throw new IllegalArgumentException("unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {

		SQLiteDatabase db = helper.getReadableDatabase();

		if (db == null) {
			return null;
		}

		Uri resultUri = null;

		// The key column is UNIQUE, so with CONFLICT_REPLACE an insert whose key already exists
		// removes the old row and adds the new one, keeping one entry per key.
		switch (uriMatcher.match(uri)) {
			case URI_PATTERN_ALL :
				// INSERT
				long id = db.insertWithOnConflict(ImageCacheDBHelper.DATABASE_TABLENAME,
						null, values, SQLiteDatabase.CONFLICT_REPLACE);
				// insertWithOnConflict returns -1 on error, so only a real row id is appended and
				// notified. For example, id 7 gives CONTENT_URI followed by /7; on failure null is
				// returned.
				if (id >= 0) {
					resultUri = ContentUris.withAppendedId(uri, id);
					getContext().getContentResolver().notifyChange(resultUri, null);
				}
				break;
			default:
				break;
		}
		return resultUri;

	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		// URIs that match neither pattern are logged and get null instead of a cursor.
		switch(uriMatcher.match(uri)) {

			case URI_PATTERN_ALL :
				return queryAll(uri, projection, selection, selectionArgs, sortOrder);
			case URI_PATTERN_ITEM :
				return queryItem(uri, projection, selection, selectionArgs, sortOrder);
			default : {
				Log.d(TAG, "query not mutch uri = " + uri);
				return null;
			}

		}

	}

	/**
	 *
	 * 全データの取得
	 * @param uri
	 * @param projection
	 * @param selection
	 * @param selectionArgs
	 * @param sortOrder
	 * @return カーソル
	 */
	private Cursor queryAll(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		Cursor cursor = null;

		SQLiteDatabase db = helper.getReadableDatabase();

		// クエリ実行
		cursor = db.query(
				ImageCacheDBHelper.DATABASE_TABLENAME, projection, null, null,
				null, null, sortOrder);
		// 監視
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	/**
	 *
	 * 部分データの取得
	 * @param uri
	 * @param projection
	 * @param selection
	 * @param selectionArgs
	 * @param sortOrder
	 * @return カーソル
	 */
	private Cursor queryItem(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		Cursor cursor = null;

		SQLiteDatabase db = helper.getReadableDatabase();

		// The key parameter is percent-encoded before comparison, so it matches only rows whose
		// stored key holds the same encoded text. A missing parameter is replaced so that the
		// selection always has one argument.
		String key = Uri.encode(uri.getQueryParameter(FIELD_KEY));

		if( key == null) {
			key = "";
		}

		String where = FIELD_KEY + " = ?";

		String[] args = {key};
		// When created is given, rows must also have created not less than it. The comparison is
		// on TEXT, so it orders correctly only for equal-width values: "0900" >= "1000" is false,
		// but "900" >= "1000" is true.
		String created = uri.getQueryParameter(FIELD_CREATED);
		if(created != null) {
			where += " AND " + FIELD_CREATED + " >= ?";
			String[] newArgs = {key, created};
			args = newArgs;
		}

		// クエリ実行
		cursor = db.query(
				ImageCacheDBHelper.DATABASE_TABLENAME, projection, where, args,
				null, null, sortOrder);
		// 監視
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;

	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {

		return 0;

	}

	/**
	 * 画像キャッシュ用DBHelper
	 *
	 */
	public class ImageCacheDBHelper extends SQLiteOpenHelper{

		/**
		 * Version 1 is passed to SQLiteOpenHelper, and onCreate below runs only when imagecache.db
		 * does not exist yet.
		 */
		private static final String DATABASE_FILENAME = "imagecache.db";
		private static final int DATABASE_VERSION = 1;
		/** イメージ情報テーブル */
		public static final String DATABASE_TABLENAME = "images";


		public ImageCacheDBHelper(Context context) {
			super(context, DATABASE_FILENAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			db.execSQL(
					"CREATE TABLE " + DATABASE_TABLENAME + " (" +
					FIELD_ID + " INTEGER not null primary key," +
					FIELD_KEY + " TEXT UNIQUE," +
					FIELD_IMAGE + " BLOB," +
					FIELD_CREATED + " TEXT);"
			);

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}

	}

}
