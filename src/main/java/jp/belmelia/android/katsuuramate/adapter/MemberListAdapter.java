/*
 * Binds a cursor of member rows to list items that show each member's name, reading the user_id
 * and name columns. It also returns a row's id, or its id and name together, by position. newView
 * inflates the item layout and caches its text view in a ViewHolder tag. bindView fills that
 * holder and, when the longest constructor supplied background resources, picks a top, middle,
 * bottom or single-item background from the row's place in the list.
 */
package jp.belmelia.android.katsuuramate.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import jp.belmelia.android.katsuuramate.object.User.UserIdAndName;

public class MemberListAdapter extends CursorAdapter {
    private static final String TAG = "MemberListAdapter";
    private LayoutInflater mLayoutInflater;
    /**
     * Defaults to the platform single-line item. Any layout passed in must contain a view with id
     * android.R.id.text1, because newView looks the text view up there.
     */
    private int mItemLayout = android.R.layout.simple_list_item_1;

    /**
     * -1 means no background was given. The two shorter constructors leave all four at -1, so
     * bindView then sets no background.
     */
    private int mTopBackgroundRes = -1;
    private int mMiddleBackgroundRes = -1;
    private int mBottomBackgroundRes = -1;
    private int mOneBackgroundRes = -1;

    public static class ViewHolder {
        public Integer userId = -1;
        public TextView nameTextView;
    }

    public MemberListAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
        mLayoutInflater = LayoutInflater.from(context);
    }

    public MemberListAdapter(Context context, Cursor cursor, int flags, int layout) {
        this(context, cursor, flags);
        mItemLayout = layout;
    }

    public MemberListAdapter(Context context, Cursor cursor, int flags, int layout, int topBgRes, int middleBgRes, int bottomBgRes, int oneBgRes) {
        this(context, cursor, flags, layout);
        mTopBackgroundRes = topBgRes;
        mMiddleBackgroundRes = middleBgRes;
        mBottomBackgroundRes = bottomBgRes;
        mOneBackgroundRes = oneBgRes;
    }

    /**
     * Moves the adapter's shared cursor to the position and reads user_id. It returns -1 when the
     * position is outside the cursor, e.g. position 5 of a 3-row cursor.
     */
    public Integer get(int position) {
        Cursor cursor = getCursor();
        if (cursor.moveToPosition(position)) {
            return cursor.getInt(cursor.getColumnIndexOrThrow("user_id"));
        } else {
            return -1;
        }
    }

    /**
     * Same lookup as get, but returns null rather than -1 for a position out of range.
     */
    public UserIdAndName getUserIdAndName(int position) {
        Cursor cursor = getCursor();
        if (cursor.moveToPosition(position)) {
            UserIdAndName user = new UserIdAndName();
            user.userId = cursor.getInt(cursor.getColumnIndexOrThrow("user_id"));
            user.userName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            return user;
        } else {
            return null;
        }

    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder)view.getTag();

        int userId = cursor.getInt(cursor.getColumnIndexOrThrow("user_id"));
        String userName = cursor.getString(cursor.getColumnIndexOrThrow("name"));

        holder.userId = userId;
        holder.nameTextView.setText(userName);

        int position = cursor.getPosition();

        // Only the middle resource is tested as the switch for all four. With 3 rows, position 0
        // gets top, 1 gets middle and 2 gets bottom. With a single row, that row gets the one-item
        // background.
        if (mMiddleBackgroundRes != -1) {
            if (getCount() != 1) {
                if (position == 0) {
                    view.setBackgroundResource(mTopBackgroundRes);
                } else if (position == getCount() - 1) {
                    view.setBackgroundResource(mBottomBackgroundRes);
                } else {
                    view.setBackgroundResource(mMiddleBackgroundRes);
                }
            } else {
                view.setBackgroundResource(mOneBackgroundRes);
            }
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = mLayoutInflater.inflate(mItemLayout, null);
        ViewHolder holder = new ViewHolder();
        holder.nameTextView = view.findViewById(android.R.id.text1);
        view.setTag(holder);
        return view;
    }
}
