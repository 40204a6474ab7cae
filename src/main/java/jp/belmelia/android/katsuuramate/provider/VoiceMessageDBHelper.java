/*
 * Stores voice messages in a local SQLite table and answers which of them are still due for
 * automatic playback. Rows are keyed in practice by message_id: one method inserts a row, others
 * change its playback fields or its read flag, and hasRow tells a caller whether that id is
 * already present. queryAutoPlays and queryAutoPlay run the same selection and ordering; the
 * second returns only the first row of it. Each public method opens its own database handle and
 * closes it in a finally block, so no connection is held between calls.
 */
package jp.belmelia.android.katsuuramate.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import jp.belmelia.android.katsuuramate.object.Message.AutoPlayBean;

public class VoiceMessageDBHelper extends SQLiteOpenHelper {
	
	private static final String DB_NAME = "voice_messages.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE = "voice_messages";
	
	/**
	 * message_id and message_uuid are both unique, so a second row with either value already
	 * stored is rejected by SQLite; read starts false until one of the update methods sets it.
	 */
	private static final String CREATE_TABLE = "create table " + TABLE + "("
			+ "_id integer primary key autoincrement,"
			+ "message_id integer not null unique,"
			+ "message_uuid string not null unique,"
			+ "priority int,"
			+ "m4a_url text,"
			+ "title text,"
			+ "created text,"
			+ "modified text,"
			+ "read boolean not null default false);";
	
	public VoiceMessageDBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	/**
	 * The created column is not written here, so it stays null on every inserted row.
	 */
	public boolean insertVoiceMessage(int message_id, String message_uuid, int priority, String m4a_url, String title, String modified) {
		SQLiteDatabase db = null;
		try {
	    	ContentValues values = new ContentValues();
			values.put("message_id", message_id);
			values.put("message_uuid", message_uuid);
			values.put("priority", priority);
			values.put("m4a_url", m4a_url);
			values.put("title", title);
			values.put("modified", modified);
			
			// SQLiteDatabase.insert reports a constraint conflict by returning -1 rather than
			// throwing, so this catch only sees failures such as opening the database; the method
			// returns true after the attempt either way.
			try {
				db = getWritableDatabase();
				db.insert(TABLE, null, values);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		} finally {
			if (db != null)
				db.close();
		}
		return true;
	}
	
    /**
     * Rewrites only the playback fields of the row with this message_id; read is left as it was,
     * and no row changes if the id is absent. Unlike insertVoiceMessage, exceptions here reach the
     * caller after the finally block closes the handle.
     */
    public boolean updateAutoPlay(int message_id, int priority, String m4a_url, String title, String modified) {
    	
		SQLiteDatabase db = null;
		
		try {
	    	ContentValues values = new ContentValues();
			values.put("priority", priority);
			values.put("m4a_url", m4a_url);
			values.put("title", title);
			values.put("modified", modified);
			
			db = getWritableDatabase();
			db.update(TABLE, values, "message_id=?", new String[]{String.valueOf(message_id)});
			
		} finally {
			if (db != null)
				db.close();
		}

    	return true;
    }
    
    public boolean updateVoiceMessageReadFlag(int message_id) {
    	SQLiteDatabase db = null;
		try {
	    	ContentValues values = new ContentValues();
			// A Boolean in ContentValues is stored by SQLite as 1, which the queries read back
			// through getInt(...) > 0.
			values.put("read", true);
			
			db = getWritableDatabase();
			db.update(TABLE, values, "message_id=?", new String[]{String.valueOf(message_id)});
			
		} finally {
			if (db != null)
				db.close();
		}

    	return true;
    }
    
    public boolean updateVoiceMessageReadFlagAll() {
    	SQLiteDatabase db = null;
		try {
	    	ContentValues values = new ContentValues();
			values.put("read", true);
			
			db = getWritableDatabase();
			// A null where clause makes the update apply to every row in the table.
			db.update(TABLE, values, null, null);
			
		} finally {
			if (db != null)
				db.close();
		}

    	return true;
    }
    
    public List<AutoPlayBean> queryAutoPlays() {
    	
    	List<AutoPlayBean> list = null;
    	
    	SQLiteDatabase db = null;
    	Cursor cur = null;
    	try {
    		db = getReadableDatabase();
			// Keeps unread rows whose modified text is not older than 24 hours before local now;
			// the comparison is between strings, so modified must use SQLite's "YYYY-MM-DD
			// HH:MM:SS" form. For example, with local now at 12:00:00, a row modified at 12:00:00
			// the day before qualifies and one at 11:59:59 does not. Lower priority values come
			// first, then older modified, then lower message_id.
			cur = db.rawQuery("select message_id,message_uuid,priority,m4a_url,read,title,modified from voice_messages where not read and modified>=datetime(datetime('now', 'localtime', '-1 day')) order by priority asc, modified asc, message_id asc", null);
			// A null cursor yields null, while a query that matches nothing yields an empty list.
			if (cur == null)
				return null;
			
			list = new ArrayList<AutoPlayBean>();
			while (cur.moveToNext()) {
	            AutoPlayBean bean = new AutoPlayBean();
	            bean.message_id = cur.getInt(cur.getColumnIndex("message_id"));
	            bean.message_uuid = cur.getString(cur.getColumnIndex("message_uuid"));
	            bean.priority = cur.getInt(cur.getColumnIndex("priority"));
	            bean.m4a_url = cur.getString(cur.getColumnIndex("m4a_url"));
	            bean.title = cur.getString(cur.getColumnIndex("title"));
	            bean.read = cur.getInt(cur.getColumnIndex("read")) > 0;
	            bean.modified = cur.getString(cur.getColumnIndex("modified"));
	            list.add(bean);
			}
    	} 
    	finally {
    	    // The cursor is closed before the database it was read from.
    	    if (cur != null)
    	    	cur.close();
    	    if (db != null)
    	    	db.close();
    	}

    	return list;
    }
    
    /**
     * Same query and ordering as queryAutoPlays, so the bean returned is the head of that list, or
     * null when no row qualifies.
     */
    public AutoPlayBean queryAutoPlay() {

    	SQLiteDatabase db = null;
    	Cursor cur = null;
    	try {
    		db = getReadableDatabase();
			cur = db.rawQuery("select message_id,message_uuid,priority,m4a_url,read,title,modified from voice_messages where not read and modified>=datetime(datetime('now', 'localtime', '-1 day')) order by priority asc, modified asc, message_id asc", null);
			if (cur == null)
				return null;
            
			if (cur.moveToNext()) {
	            AutoPlayBean bean = new AutoPlayBean();
	            bean.message_id = cur.getInt(cur.getColumnIndex("message_id"));
	            bean.message_uuid = cur.getString(cur.getColumnIndex("message_uuid"));
	            bean.priority = cur.getInt(cur.getColumnIndex("priority"));
	            bean.m4a_url = cur.getString(cur.getColumnIndex("m4a_url"));
	            bean.title = cur.getString(cur.getColumnIndex("title"));
	            bean.modified = cur.getString(cur.getColumnIndex("modified"));
	            bean.read = cur.getInt(cur.getColumnIndex("read")) > 0;
            
	            return bean;
			}
    	}
    	finally {
    	    if (cur != null)
    	    	cur.close();
    	    if (db != null)
    	    	db.close();
    	}
		return null;
    }
    
    /**
     * Returns true as soon as one row with this message_id exists; callers can use it to choose
     * between insertVoiceMessage and updateAutoPlay.
     */
    public boolean hasRow(int message_id) {
    	SQLiteDatabase db = null;
    	Cursor cur = null;
    	try {
    		db = getReadableDatabase();
			cur = db.rawQuery("select message_id from voice_messages where message_id=?", new String[]{String.valueOf(message_id)});
			if (cur == null)
				return false;
			
			if (cur.moveToNext()) {
				return true;
			}
    	} finally {
    	    if (cur != null)
    	    	cur.close();
    	    if (db != null)
    	    	db.close();
    	}
    	return false;
    }
}
