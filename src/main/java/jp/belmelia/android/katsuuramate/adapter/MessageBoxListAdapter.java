/*
 * Shows message box groups from a cursor whose json column holds each group as a JSON object. Rows
 * use either a receive-box or a sent-box item layout, chosen once in the constructor. newView
 * caches the title and unread-count views in a ViewHolder. bindView parses the row's JSON and
 * fills those views, writing the unread count only in receive mode.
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

import org.json.JSONException;
import org.json.JSONObject;

public class MessageBoxListAdapter extends CursorAdapter {
    private static final String TAG = "MessageBoxListAdapter";

    private LayoutInflater mLayoutInflater;
    private int itemLayoutResourceId;
    public static final int RECEIVE_BOX = 0;
    public static final int SENT_BOX = 1;

    public static class ViewHolder {
        public Integer groupId = -1;
        public TextView titleTextView;
        public TextView unreadCountTextView;
    }

    /**
     * The what argument should be RECEIVE_BOX or SENT_BOX, since only those two values assign an
     * item layout.
     */
    public MessageBoxListAdapter(Context context, Cursor cursor, int flags, int what) {
        super(context, cursor, flags);
        switch (what) {
            case RECEIVE_BOX:
                itemLayoutResourceId = R.layout.item_receive_message_box;
                break;

            case SENT_BOX:
                itemLayoutResourceId = R.layout.item_sent_message_box;
                break;
        }
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public void changeCursor(Cursor cursor) {
        // swapCursor hands back the previous cursor without closing it, so it is closed here once
        // replaced. A null old cursor is skipped.
        Cursor old = swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        JSONObject json;

        try {
            json = new JSONObject(cursor.getString(cursor.getColumnIndex("json")));
        } catch (JSONException ex) {
            ex.printStackTrace();
            // A row whose JSON fails to parse leaves the view showing whatever it was last bound
            // to.
            return;
        }

        int groupId = JsonUtility.getInt(json, "id", 0);
        ViewHolder holder = (ViewHolder)view.getTag();
        String group = JsonUtility.getString(json, "name");
        holder.titleTextView.setText(group);
        holder.groupId = groupId;
        // Only the receive layout is read for the unread count, so the count text is set only in
        // that mode; 0 is passed as the fallback.
        if (itemLayoutResourceId == R.layout.item_receive_message_box) {
            int unreadMessageCount = JsonUtility.getInt(json, "unread_message_count", 0);
            holder.unreadCountTextView.setText(String.valueOf(unreadMessageCount));
        }
        view.setTag(holder);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Passing the parent with attachToRoot false applies the parent's layout params without
        // adding the view; the list adds it itself.
        View view = mLayoutInflater.inflate(itemLayoutResourceId, parent, false);
        ViewHolder holder = new ViewHolder();
        if (view != null) {
            holder.titleTextView = (TextView)view.findViewById(R.id.groupName);
            holder.unreadCountTextView = (TextView)view.findViewById(R.id.unreadCountTextView);
            view.setTag(holder);
        }
        return view;
    }
}
