/*
 * Extends the base activity with a title-less window, a shared SpinnerConstant, and two ways to
 * list audio for selection. One scans external storage for the extensions in a resource array; the
 * other queries MediaStore for music. Both return lists of maps with file, title and id keys and
 * leave out the recorder's temporary sound file. The id is a position in the scan for the first
 * and a MediaStore row id for the second.
 */
package jp.belmelia.android.katsuuramate.activity.base;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Window;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.constant.SpinnerConstant;
import jp.belmelia.android.katsuuramate.util.Log;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;

/**
 * 各種Activityの基底クラス<br>
 * 
 */
public abstract class GroupersActivity extends BaseActivity {
    /** ログ用タグ */
    String TAG = this.getClass().getName();
    private SpinnerConstant spinnerConstant;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate");
        // requestWindowFeature must run before any content is set, so subclasses have to call
        // setContentView only after this super.onCreate returns.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        spinnerConstant = SpinnerConstant.getInstance(this.getApplicationContext());
    }

    public SpinnerConstant getSpinnerConstant() {
        return spinnerConstant;
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, String>> getAllMediaList() {
        // 音楽ファイルの拡張子リストを取得
        String[] extensions = getResources().getStringArray(R.array.original_sound_extension);
        // 外部ストレージから拡張子を条件に検索
        List<File> l = ResourceUtil.searchFiles(Environment.getExternalStorageDirectory(), extensions);
        Log.v(TAG, "getAllMediaList l:[" + l.toString() + "]");
        List<Map<String, String>> mediaList = new LinkedList<Map<String, String>>();
        // 音楽ファイルリストを生成 -id。ファイルのUri＋id
        if (l != null && l.size() != 0) {
            // The id is the file's index in the full scan result, counted before skipping. With
            // files a.mp3, the temp file and b.ogg, the ids are 0 and 2.
            for (int i = 0; i < l.size(); i++) {
                File file = l.get(i);
                // TMP_FILE は除く
                if (file.getAbsolutePath().equals(getResources().getString(R.string.sound_tmp_file))) {
                    continue;
                }
                Map<String, String> map = new HashMap<String, String>();
                // Uri
                map.put("file", file.getAbsolutePath());
                String name = file.getName();
                // The first extension that matches, ignoring case, decides the title. A name
                // without a listed extension keeps its full name.
                for (int j = 0; j < extensions.length; j++) {
                    if (name.toLowerCase().endsWith("." + extensions[j].toLowerCase())) {
                        // Only the trailing extension is removed, whatever its case.
                        // For mp3, "song.mp3" becomes "song".
                        name = name.substring(0, name.length() - extensions[j].length() - 1);
                        break;
                    }
                }
                map.put("title", name);
                // id (選択した時はfileとして扱う）
                map.put("id", String.valueOf(i));
                mediaList.add(map);
            }
            Log.v(TAG, "getAllMediaList mediaList:[" + mediaList.toString() + "]");
        }

        return mediaList;
    }

    /**
     * MediaStoreから音楽リストを取得
     * 
     * @param uri
     * @return リスト
     */
    public List<Map<String, String>> getMediaList(Uri uri) {
        List<Map<String, String>> list = new LinkedList<Map<String, String>>();
        // Only rows flagged as music are returned; the projection is null, so every column comes
        // back.
        final Cursor cur = getContentResolver().query(uri, null, MediaStore.Audio.Media.IS_MUSIC + " = 1", null, null);
        if (cur == null) {
            Log.v(TAG, "getMediaList cur:null");
            return list;
        }
        // An empty cursor is closed and an empty list is returned, since the do-while below needs
        // at least one row.
        if (cur.getCount() < 1) {
            cur.close();
            return list;
        }
        cur.moveToFirst();
        do {
            int artistColumn = cur.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            int titleColumn = cur.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int albumColumn = cur.getColumnIndex(MediaStore.Audio.Media.ALBUM);
            int idColumn = cur.getColumnIndex(MediaStore.Audio.Media._ID);
            int fileColumn = cur.getColumnIndex(MediaStore.Audio.Media.DATA);
            Log.v(TAG, "getMediaList cur.getPosition():[" + cur.getPosition() + "] artistColumn:[" + artistColumn
                    + "] titleColumn:[" + titleColumn + "] albumColumn:[" + albumColumn + "] idColumn:[" + idColumn
                    + "]");

            String artist = cur.getString(artistColumn);
            // A missing or blank artist or title falls back to 不明, so the title comparison below
            // never sees null.
            if (artist == null || artist.trim().length() == 0) {
                artist = "不明";
            }

            String title = cur.getString(titleColumn);
            if (title == null || title.trim().length() == 0) {
                title = "不明";
            }

            String album = cur.getString(albumColumn);
            String file = cur.getString(fileColumn);
            // value only feeds the log line below; the map stores title, id and file.
            String value = artist + " - " + title;
            if (!(album == null || album.trim().length() == 0)) {
                value += " - " + album;
            }

            // The row id is a long, and routing it through a string makes ids beyond the int range
            // throw NumberFormatException.
            int id = Integer.parseInt(String.valueOf(cur.getLong(idColumn)));

            Log.v(TAG, "getMediaList id:[" + id + "] value:[" + value + "]");
            // レコーダー音声ファイル(Mp4のボイスレコード)を除く
            String compareTitle = getText(R.string.sound_tmp_file).toString().replaceFirst(".mp4", "")
                    .replaceFirst("/", "");
            Log.v(TAG, "compareTitle:[" + compareTitle + "]");
            if (!title.equals(compareTitle)) {
                Map<String, String> m = new HashMap<String, String>();
                m.put("title", title);
                m.put("id", String.valueOf(id));
                m.put("file", file);
                list.add(m);
                Log.v(TAG, "getMediaList map:[" + m.toString() + "]");
            }
        } while (cur.moveToNext());
        cur.close();
        return list;
    }
}
