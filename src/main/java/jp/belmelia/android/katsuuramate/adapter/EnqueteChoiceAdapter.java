/*
 * Shows questionnaire choices from a cursor with id and title columns as checkable rows. bindView
 * gives each row a top, middle or bottom frame background by its position. get and getPositionById
 * convert between list positions and choice ids. isEmpty always returns false, so an attached list
 * never switches to its empty view.
 */
package jp.belmelia.android.katsuuramate.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.cursoradapter.widget.CursorAdapter;

import jp.belmelia.android.katsuuramate.R;

public class EnqueteChoiceAdapter extends CursorAdapter {
	private static final String TAG = EnqueteChoiceAdapter.class.getSimpleName();

	private LayoutInflater mLayoutInflater;
	private int mItemLayout = R.layout.item_enquete_choice;
	private int mTopBackgroundRes = R.drawable.border_top_round_frame;
	private int mMiddleBackgroundRes = R.drawable.border_frame;
	private int mBottomBackgroundRes = R.drawable.border_bottom_round_frame;

    public static class ViewHolder {
		public CheckedTextView titleTextView;

		// カスタムデータを追加・修正したりする場合はここを変更
		public Integer id = -1;
	}
	public EnqueteChoiceAdapter(Context context, Cursor c) {
		super(context, c, FLAG_REGISTER_CONTENT_OBSERVER);
		mLayoutInflater = LayoutInflater.from(context);
	}

	/**
	 * Returns the id at position, or -1 when moveToPosition fails (position out of range); it
	 * moves the adapter's cursor.
	 */
	public Integer get(int position) {
		Cursor cursor = getCursor();
		return cursor.moveToPosition(position)?
				cursor.getInt(cursor.getColumnIndexOrThrow("id")):-1;
	}

	/**
	 * Scans linearly from the first row and returns the first row whose id matches, or -1 for a
	 * null or empty cursor or no match. The cursor is left on the matched row or past the last
	 * row.
	 */
	public Integer getPositionById(int id) {
		Cursor cursor = getCursor();
		int position = -1;
		if (null != cursor && cursor.getCount() > 0) {
			cursor.moveToFirst();
			int idIndex = cursor.getColumnIndex("id");
			do {
				if (cursor.getInt(idIndex) == id) {
					position = cursor.getPosition();
					break;
				}
			} while (cursor.moveToNext());
		}
		return position;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();

		int id = cursor.getInt(cursor.getColumnIndex("id"));
		String title = cursor.getString(cursor.getColumnIndex("title"));

		// カスタムデータを追加・修正したりする場合はここを変更
		holder.id = id;
		holder.titleTextView.setText(title);

		// With 3 rows, position 0 gets the top-rounded frame, 1 the plain frame and 2 the
		// bottom-rounded frame. With a single row nothing is set, so the layout's own background
		// stays.
		int position = cursor.getPosition();
		if (getCount() == 1 || view == null) {
			// ひとつのみ：なにもしない
		} else if (position == 0) {
			// 最上位：上のみ丸
			holder.titleTextView.setBackgroundResource(mTopBackgroundRes);
		} else if (position == getCount() - 1) {
			// 最下位：下のみ丸
			holder.titleTextView.setBackgroundResource(mBottomBackgroundRes);
		} else {
			holder.titleTextView.setBackgroundResource(mMiddleBackgroundRes);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		return view;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// The holder keeps the CheckedTextView found at android.R.id.text1, which bindView fills
		// in.
		View view = mLayoutInflater.inflate(mItemLayout, null);
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.titleTextView = (CheckedTextView)view.findViewById(android.R.id.text1);
		view.setTag(viewHolder);
		return view;
	}
}
