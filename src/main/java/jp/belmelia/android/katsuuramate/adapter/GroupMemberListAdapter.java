/*
 * Lists group members from a cursor, showing each member's name in a one-line row and keeping the
 * member's user_id in the row's ViewHolder tag. get looks up a user_id by cursor position without
 * needing a bound view.
 */
package jp.belmelia.android.katsuuramate.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

public class GroupMemberListAdapter extends CursorAdapter {
    private final static String TAG = GroupMemberListAdapter.class.getSimpleName();

    private LayoutInflater mLayoutInflater;

    /**
     * Defaults to the platform one-line layout. The four-argument constructor replaces it, and any
     * replacement must contain android.R.id.text1.
     */
    private int mItemLayout = android.R.layout.simple_list_item_1;

    public GroupMemberListAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);

        mLayoutInflater = LayoutInflater.from(context);
    }

    public GroupMemberListAdapter(Context context, Cursor c, int flags, int itemLayout) {
        this(context, c, flags);
        mItemLayout = itemLayout;
    }

    /**
     * Moves the adapter's cursor to position and returns that row's user_id, or -1 when
     * moveToPosition fails, for example position 5 in a 5-row cursor.
     */
    public Integer get(int position) {
        Cursor cursor = getCursor();
        if (cursor.moveToPosition(position) == true) {
            return cursor.getInt(cursor.getColumnIndexOrThrow("user_id"));
        } else {
            return -1;
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final ViewHolder holder = (ViewHolder) view.getTag();

        // user_id is looked up with getColumnIndexOrThrow, so a cursor without that column fails
        // with IllegalArgumentException.
        Integer id = cursor.getInt(
                cursor.getColumnIndexOrThrow(
                        "user_id"));
        String name =
                cursor.getString(cursor.getColumnIndex("name"));

        holder.userId = id;
        holder.nameTextView.setText(name);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = mLayoutInflater.inflate(mItemLayout, null);

        ViewHolder holder = new ViewHolder();

        holder.nameTextView = (TextView) view.findViewById(android.R.id.text1);

        view.setTag(holder);

        return view;
    }

    public static class ViewHolder {
        public Integer userId = -1;
        public TextView nameTextView;
    }
}
