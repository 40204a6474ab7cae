/*
 * Shows questionnaire choices together with their answer counts from a cursor with id, title and
 * answered columns. Like the choice adapter, bindView picks a top, middle or bottom frame for the
 * title by row position. get maps a position to a choice id. isEmpty always reports false.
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

public class EnqueteChoiceAnswerAdapter extends CursorAdapter {
	private static final String TAG = EnqueteChoiceAnswerAdapter.class.getSimpleName();

	private LayoutInflater mLayoutInflater;
	private int mItemLayout = R.layout.item_enquete_choice_answer_count;
	private int mTopBackgroundRes = R.drawable.border_top_round_frame;
	private int mMiddleBackgroundRes = R.drawable.border_frame;
	private int mBottomBackgroundRes = R.drawable.border_bottom_round_frame;

    public static class ViewHolder {
		public TextView titleTextView;
		public TextView answerCountTextView;

		// カスタムデータを追加・修正したりする場合はここを変更
		public Integer id = -1;
	}
	public EnqueteChoiceAnswerAdapter(Context context, Cursor c) {
		super(context, c, FLAG_REGISTER_CONTENT_OBSERVER);
		mLayoutInflater = LayoutInflater.from(context);
	}

	/**
	 * Returns the id column at position, or -1 if the cursor cannot move there; the cursor is left
	 * at that position.
	 */
	public Integer get(int position) {
		Cursor cursor = getCursor();
		return cursor.moveToPosition(position)?
				cursor.getInt(cursor.getColumnIndexOrThrow("id")):-1;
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
		// Read as a string and shown unchanged in the count view.
		String answerCount = cursor.getString(cursor.getColumnIndex("answered"));

		// カスタムデータを追加・修正したりする場合はここを変更
		holder.id = id;
		holder.titleTextView.setText(title);
		holder.answerCountTextView.setText(answerCount);
		// For 3 rows: position 0 top-rounded, 1 plain, 2 bottom-rounded; only the title view gets
		// the frame. A single row keeps the layout's background.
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
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = mLayoutInflater.inflate(mItemLayout, null);
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.titleTextView = (TextView)view.findViewById(android.R.id.text1);
		// setHeight and setMinimumHeight both take pixels, so the title is held at exactly 60 px
		// tall.
		viewHolder.titleTextView.setHeight(60);
		viewHolder.titleTextView.setMinimumHeight(60);
		viewHolder.answerCountTextView = (TextView)view.findViewById(R.id.answerCountTextView);
		view.setTag(viewHolder);
		return view;
	}
}
