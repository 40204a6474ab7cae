/*
 * Renders messages from a cursor whose json column holds one message object per row. Subject,
 * sender, date, read state and type all come from that object. A box mode, compared against
 * MessageBoxListAdapter's constants, changes which date is shown, marks reserved unsent messages,
 * and hides the unread mark in the sent box. newView caches the item's views in a ViewHolder.
 * bindView fills those views and stores the message id, uuid and category on the holder, so code
 * holding the view can identify the row.
 */
package jp.belmelia.android.katsuuramate.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.util.JsonUtility;
import jp.belmelia.android.katsuuramate.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageListAdapter extends CursorAdapter {
    private static final String TAG = "MessageListAdapter";
    private LayoutInflater mLayoutInflater;

    /**
     * 0 matches MessageBoxListAdapter.RECEIVE_BOX. Only the five-argument constructor changes it.
     */
    private int mBoxMode = 0;
    private int mItemLayout = R.layout.item_message;
    private String mGroupName = null;

    private ExecutorService executorService = Executors.newFixedThreadPool(1);

    public static class ViewHolder {
        public Integer messageId = -1;
        public String messageUuid;
        public Integer messageCategoryId;
        public TextView subjectTextView;
        public TextView bodyTextView;
        public TextView authorTextView;
        public TextView createdTextView;
        public ImageView typeImageView;
        public ImageView readMarkImageView;
    }

    public MessageListAdapter(Context context, Cursor cursor, int flags, String groupName) {
        super(context, cursor, flags);
        mLayoutInflater = LayoutInflater.from(context);
        mGroupName = groupName;
    }

    public MessageListAdapter(Context context, Cursor cursor, int flags, String groupName, int boxMode) {
        this(context, cursor, flags, groupName);
        mBoxMode = boxMode;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        ViewHolder holder = (ViewHolder)view.getTag();

        JSONObject message = null;
        try {
            message = new JSONObject(cursor.getString(cursor.getColumnIndex("json")));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        int messageId = JsonUtility.getInt(message, "id", 0);
        int groupId = JsonUtility.getInt(message, "to_group_id", 0);
        String messageUuid = JsonUtility.getString(message, "uuid");
        String subject = JsonUtility.getString(message, "title");
        String author = JsonUtility.getString(message, "from_user_name");
        String group = JsonUtility.getString(message, "group_name");

        String body = JsonUtility.getString(message,"body", null);
        String created = JsonUtility.getString(message, "created");
        String modified = JsonUtility.getString(message, "modified");
        String deliveryDatetime = JsonUtility.getString(message, "delivery_datetime");

        String messageCategoryId = JsonUtility.getString(message, "message_category_id");
        int isRead = JsonUtility.getInt(message, "read", 0);
        // A flag counts as set when its stored number is above 0, so 1 and 2 are both true.
        boolean isReserved = (JsonUtility.getInt(message, "reserved", 0) > 0? true: false);
        boolean isSent = (JsonUtility.getInt(message, "sent", 0) > 0? true: false);

        // By default the shown date is the modified time in the short format. In the sent box, a
        // reserved message that was already sent shows its delivery time in the short format
        // instead. A reserved message not yet sent gets a marker prefixed to its subject and shows
        // its delivery time in the full datetime format.
        String _created = StringUtil.formatTinyDate(StringUtil.parseDatetimeString(modified));
        if (mBoxMode == MessageBoxListAdapter.SENT_BOX) {
            if (isSent && isReserved) {
                _created = StringUtil.formatTinyDate(StringUtil.parseDatetimeString(deliveryDatetime));
            } else if (isReserved) {
                subject = "【予約】" + subject;
                _created = StringUtil.formatDatetime(StringUtil.parseDatetimeString(deliveryDatetime));
            }
        }

        holder.messageId = messageId;
        holder.messageUuid = messageUuid;
        holder.subjectTextView.setText(subject);
        holder.authorTextView.setText(author);
        holder.createdTextView.setText(_created);

        // The unread mark is shown only when read is not 1 and the adapter is not in sent-box
        // mode. INVISIBLE keeps the image's space in the layout.
        if (isRead == 1 || ( mBoxMode == MessageBoxListAdapter.SENT_BOX)) {
            holder.readMarkImageView.setVisibility(View.INVISIBLE);
        } else {
            holder.readMarkImageView.setVisibility(View.VISIBLE);
        }

        // message_category_id arrives as a string and is parsed for the holder. Category "2" is
        // shown as a text message with its body. Every other value is shown as a voice message,
        // whose body line is the recording time filled into a format string.
        holder.messageCategoryId = Integer.valueOf(messageCategoryId);
        if (messageCategoryId.equals("2")) {
            holder.typeImageView.setImageResource(R.drawable.icon_new_textmail);
            holder.bodyTextView.setText(body);
        } else {
            holder.typeImageView.setImageResource(R.drawable.icon_new_voicemail);
            int recordingTime = JsonUtility.getInt(message, "recording_time", 0);
            holder.bodyTextView.setText(String.format(context.getString(R.string.format_voice_before_play),recordingTime));
        }

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated without a parent, so the layout root's own layout params are not applied.
        View view = mLayoutInflater.inflate(mItemLayout, null);
        ViewHolder holder = new ViewHolder();
        holder.subjectTextView = view.findViewById(R.id.titleTextView);
        holder.authorTextView  = view.findViewById(R.id.authorTextView);
        holder.bodyTextView    = view.findViewById(R.id.bodyTextView);
        holder.createdTextView = view.findViewById(R.id.createdTextView);
        holder.typeImageView   = view.findViewById(R.id.messageTypeImageView);
        holder.readMarkImageView = view.findViewById(R.id.readImageView);
        view.setTag(holder);
        return view;
    }
}
