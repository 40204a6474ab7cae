/*
 * Binds inbox messages from a cursor to list rows, with each row's data stored as JSON in a json
 * column. newView inflates item_inbox and caches its views in a ViewHolder tag. bindView parses
 * the JSON, copies ids and the message type into that holder, and fills the title, date, sender,
 * type icon and unread marker. newOfficialSiteView builds a second layout, item_inbox_os, with the
 * same holder shape, and bindOfficialSiteView binds nothing to it.
 */
package jp.belmelia.android.katsuuramate.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorWithOfficialSiteAdapter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.util.JsonUtility;
import jp.belmelia.android.katsuuramate.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupInboxListAdapter extends CursorWithOfficialSiteAdapter {
    private final static String TAG = GroupInboxListAdapter.class.getSimpleName();

    private LayoutInflater mLayoutInflater;

    private ExecutorService executorService = Executors.newFixedThreadPool(1);

    public GroupInboxListAdapter(Context context, Cursor c, int flags, boolean autoRequery) {
        super(context, c, flags, autoRequery);
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final GroupInboxListAdapter.ViewHolder holder = (GroupInboxListAdapter.ViewHolder) view
                .getTag();

        JSONObject row = null;
        try {
            // If the json text fails to parse, the error is printed and the method returns before
            // updating the holder or any view.
            row = new JSONObject(
                    cursor.getString(cursor.getColumnIndex("json")));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // Missing numeric fields default to 0, and a messageType of 0 matches no icon case below.
        holder.id = JsonUtility.getInt(row, "id", 0);
        holder.messageTypeId = JsonUtility.getInt(row, "message_type_id", 0);
        holder.messageType = JsonUtility.getInt(row, "message_type", 0);
        int user_id = JsonUtility.getInt(row, "user_id", 0);
        String user_name = JsonUtility.getString(row, "user_name");
        String title = JsonUtility.getString(row, "title");
        String created = JsonUtility.getString(row, "created");
        String modified = JsonUtility.getString(row, "modified");
        // read defaults to 1, so a message without that field counts as read and shows no unread
        // marker.
        int read = JsonUtility.getInt(row, "read", 1);

        // The date label is built from the modified timestamp and formatted by
        // StringUtil.formatTinyDate.
        String createDateLabel = StringUtil.formatTinyDate(
                StringUtil.parseDatetimeString(modified));

        // Each text view is null-checked, so a view the inflated layout does not provide is
        // skipped.
        if (holder.textTitle != null) {
            holder.textTitle.setText(title);
        }
        if (holder.textCreated != null) {
            holder.textCreated.setText(createDateLabel);
        }
        if (holder.textUserName != null) {
            holder.textUserName.setText(user_name);
        }

        // Type 1 picks a voice or text mail icon by messageTypeId; types 2 to 4 each have a single
        // icon. Any other type leaves the image unchanged, so a recycled row keeps its previous
        // icon.
        switch (holder.messageType) {
        case 1: // メール
            // A messageTypeId of 1 selects the voice icon; any other id, including the default 0,
            // selects the text icon.
            if (holder.messageTypeId == 1) {
                // 音声の場合
                holder.imageMessageType.setImageResource(R.drawable.icon_new_voicemail);
            } else {
                // テキストの場合
                holder.imageMessageType.setImageResource(R.drawable.icon_new_textmail);
            }
            break;
        case 2: // スケジュール
            holder.imageMessageType.setImageResource(R.drawable.icon_new_schedule);
            break;
        case 3: // アンケート
            holder.imageMessageType.setImageResource(R.drawable.icon_new_enquete);
            break;
        case 4: // 会議室
            holder.imageMessageType.setImageResource(R.drawable.icon_new_bbs);
            break;
        default:
            break;
        }

        if (holder.imageUnread != null) {
            if (read > 0) {
                // INVISIBLE rather than GONE keeps the marker's space, so the row layout is the
                // same for read and unread messages.
                holder.imageUnread.setVisibility(View.INVISIBLE);
            } else {
                holder.imageUnread.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // With a null root, the layout's own layout_* attributes are not applied when inflating.
        View view = mLayoutInflater.inflate(R.layout.item_inbox, null);

        GroupInboxListAdapter.ViewHolder holder = new GroupInboxListAdapter.ViewHolder();

        holder.textTitle = (TextView) view.findViewById(R.id.textTitle);
        holder.textCreated = (TextView) view.findViewById(R.id.textCreated);
        holder.textUserName = (TextView) view.findViewById(R.id.textUserName);
        holder.imageMessageType = (ImageView) view.findViewById(R.id.imageMessageType);
        holder.imageUnread = (ImageView) view.findViewById(R.id.imageUnread);

        view.setTag(holder);
        return view;
    }

    @Override
    public View newOfficialSiteView(Context context, ViewGroup parent) {
        // Fills the same ViewHolder fields as newView, looked up by the same ids in item_inbox_os.
        View view = mLayoutInflater.inflate(R.layout.item_inbox_os, null);

        GroupInboxListAdapter.ViewHolder holder = new GroupInboxListAdapter.ViewHolder();

        holder.textTitle = (TextView) view.findViewById(R.id.textTitle);
        holder.textCreated = (TextView) view.findViewById(R.id.textCreated);

        holder.textUserName = (TextView) view.findViewById(R.id.textUserName);
        holder.imageMessageType = (ImageView) view.findViewById(R.id.imageMessageType);
        holder.imageUnread = (ImageView) view.findViewById(R.id.imageUnread);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindOfficialSiteView(View view, Context context) {
    }

    /**
     * Per-row cache of views and identifiers; bindView refreshes id, messageType and messageTypeId
     * on each successful parse.
     */
    public static class ViewHolder {

        public int id;
        public int messageType;
        public int messageTypeId;
        public String uuid;

        public TextView textTitle;
        public TextView textCreated;
        public TextView textUserName;
        public ImageView imageMessageType;
        public ImageView imageUnread;
    }
}
