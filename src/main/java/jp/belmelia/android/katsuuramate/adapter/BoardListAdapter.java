/*
 * Binds board list rows from a cursor whose json column holds each board's data, showing title,
 * author and last reply time. newView creates a ViewHolder stored as the view tag, and bindView
 * reads the id and json columns of the current cursor row into it.
 */
package jp.belmelia.android.katsuuramate.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.util.JsonUtility;
import jp.belmelia.android.katsuuramate.util.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class BoardListAdapter extends CursorAdapter {
	private static final String TAG = BoardListAdapter.class.getSimpleName();

	private LayoutInflater mLayoutInflater;
	private int mItemLayout = R.layout.item_board;

    /**
     * Cached as the row tag by newView; boardId records which row id the view was last bound to.
     */
    public static class ViewHolder {
		public TextView titleTextView;
		public TextView authorTextView;
		public TextView lastRepliedTextView;

		// カスタムデータを追加・修正したりする場合はここを変更
		public Integer boardId = -1;
	}
	public BoardListAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		mLayoutInflater = LayoutInflater.from(context);
	}
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();

		int id = cursor.getInt(cursor.getColumnIndex("id"));
		// If the json column fails to parse, this stays null and is passed as is to JsonUtility.
		JSONObject json = null;
		try {
			json = new JSONObject(cursor.getString(cursor.getColumnIndex("json")));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String title = JsonUtility.getString(json, "title");
		String user_name = JsonUtility.getString(json, "user_name");
		String last_replied = JsonUtility.getString(json, "last_replied");
		// last_replied is parsed with the R.string.dateformat pattern and shown as yyyy/MM/dd
		// HH:mm.
		String date_text = Utility.strftime(Utility.parseDate(mContext.getString(R.string.dateformat), last_replied), "yyyy/MM/dd HH:mm");

		// カスタムデータを追加・修正したりする場合はここを変更
		holder.boardId = id;
		holder.titleTextView.setText(title);
		holder.authorTextView.setText(user_name);
		holder.lastRepliedTextView.setText(date_text);

	}
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflated without a parent; the holder keeps the three text views so bindView skips
		// findViewById.
		View view = mLayoutInflater.inflate(mItemLayout, null);
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.titleTextView = (TextView)view.findViewById(R.id.titleTextView);
		viewHolder.authorTextView = (TextView)view.findViewById(R.id.authorTextView);
		viewHolder.lastRepliedTextView = (TextView)view.findViewById(R.id.lastRepliedTextView);
		view.setTag(viewHolder);
		return view;
	}
}
