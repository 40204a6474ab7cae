/*
 * Lists information entries from a cursor as one-line titles, keeping each entry's id and url in
 * the row's ViewHolder tag so they can be read back from the view. get returns the id at a cursor
 * position without a bound view.
 */
package jp.belmelia.android.katsuuramate.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

public class InformationListAdapter extends CursorAdapter {

    private static final String TAG = GroupMemberListAdapter.class.getSimpleName();

    private int mItemLayout = android.R.layout.simple_list_item_1;

    private LayoutInflater mLayoutInflater;

    public InformationListAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        mLayoutInflater = LayoutInflater.from(context);
    }

    public InformationListAdapter(Context context, Cursor c, int flags, int itemLayout) {
        this(context, c, flags);
        mItemLayout = itemLayout;
    }

    /**
     * Returns the id at position, or -1 when moveToPosition fails, for example for a negative
     * position or one past the last row; the cursor is left moved.
     */
    public Integer get(int position) {
        Cursor cursor = getCursor();
        if (cursor.moveToPosition(position) == true) {
            return cursor.getInt(cursor.getColumnIndexOrThrow("id"));
        } else {
            return -1;
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final ViewHolder holder = (ViewHolder) view.getTag();

        // id is read through getColumnIndexOrThrow, while title and url use getColumnIndex.
        final Integer id =
                cursor.getInt(cursor.getColumnIndexOrThrow("id"));
        final String title =
                cursor.getString(cursor.getColumnIndex("title"));
        final String url = cursor
                .getString(cursor.getColumnIndex("url"));

        holder.id = id;
        holder.titleView.setText(title);
        holder.url = url;
        // Every title is given the same fixed colour value on each bind, so a recycled row never
        // keeps a different colour.
        holder.titleView.setTextColor(-14987951);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // A layout given to the four-argument constructor must contain android.R.id.text1, which
        // becomes titleView.
        View view = mLayoutInflater.inflate(mItemLayout, null);

        ViewHolder holder = new ViewHolder();

        holder.titleView = (TextView) view.findViewById(android.R.id.text1);

        view.setTag(holder);

        return view;
    }

    public static class ViewHolder {
        public Integer id;
        public TextView titleView;
        public String url;
    }
}
