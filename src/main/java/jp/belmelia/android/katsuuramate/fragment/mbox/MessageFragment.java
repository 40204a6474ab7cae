/*
 * Shows a single stored message in a detail screen, from either the inbox or the outbox, and lets
 * the user reply to it or delete it. onActivityCreated binds the views and reads GROUP_ID and
 * MESSAGE_BOX_MODE. showMessage then queries the content provider without blocking, and
 * setMessageData fills the views from the row's json column. setMessageData also stores sender,
 * group and recipient fields, which the recipient line, the reply action list and the expand
 * animation read later. When the row lacks full detail, a background download runs and, on
 * success, the message and recipients are shown again; deletion first goes through a confirmation
 * dialog whose tag selects inbox or outbox removal.
 */
package jp.belmelia.android.katsuuramate.fragment.mbox;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.message.ComposeMessageActivity;
import jp.belmelia.android.katsuuramate.activity.sound.SoundFormActivity;
import jp.belmelia.android.katsuuramate.constant.GroupairConstant;
import jp.belmelia.android.katsuuramate.fragment.BaseFragment;
import jp.belmelia.android.katsuuramate.fragment.dialog.ActionListDialogFragment;
import jp.belmelia.android.katsuuramate.fragment.dialog.ConfirmDialogFragment;
import jp.belmelia.android.katsuuramate.fragment.dialog.SendMessageActionListDialogFragment;
import jp.belmelia.android.katsuuramate.manager.GroupManager;
import jp.belmelia.android.katsuuramate.manager.MessageManager;
import jp.belmelia.android.katsuuramate.object.group.GroupBean;
import jp.belmelia.android.katsuuramate.provider.KatsuuraProvider;
import jp.belmelia.android.katsuuramate.util.DatabaseUtil;
import jp.belmelia.android.katsuuramate.util.GroupUtil;
import jp.belmelia.android.katsuuramate.util.HttpUtility;
import jp.belmelia.android.katsuuramate.util.ImageLoader;
import jp.belmelia.android.katsuuramate.util.JsonUtility;
import jp.belmelia.android.katsuuramate.util.Log;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;
import jp.belmelia.android.katsuuramate.util.StringUtil;
import jp.belmelia.android.katsuuramate.view.MessageToolBar;
import jp.belmelia.android.katsuuramate.view.NavigationBar;
import jp.belmelia.android.katsuuramate.view.RoundedCornerImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses must implement showAttachment, and may override getMessageId and getReplyParameters.
 * The instance is its own click listener and the target fragment of every dialog it opens, so
 * button taps, confirm results and reply-type choices all come back to these methods.
 */
public abstract class MessageFragment extends BaseFragment implements View.OnClickListener, ConfirmDialogFragment.OnConfirmListener, SendMessageActionListDialogFragment.OnSelectListener {

    private static final String TAG = "MessageFragment";

    protected ImageLoader imageLoader;

    protected TextView mCreatedTextView;
    protected TextView mSubjectTextView;
    protected TextView mBodyTextView;
    protected TextView mFromTextView;
    protected TextView mRecipientTextView;
    protected TextView mFromGroupTextView;
    protected MessageToolBar mMessageToolBar;

    protected NavigationBar mNavigationBar;

    private String mFromName;

    /**
     * Copied from the MESSAGE_BOX_MODE argument. 0 selects the Message provider table and the
     * reply buttons; any other value selects OutboxMessage, with the query also filtered by
     * group_id.
     */
    private int _messageBoxMode;

    private int mGroupId;

    private int mMessageId;

    private int mFromUserId;

    private String mFromGroupName;

    /**
     * The collapsed height and the full text height of the recipient list. Every setRecipientText
     * call recomputes both, and a tap on the recipients view compares them to choose between
     * expanding and collapsing.
     */
    private int mRecipientTextViewHeight;
    private int mRecipientTextViewMaxHeight;

    /**
     * Set in onAttach and cleared in onDetach. The query handlers and background tasks take their
     * content resolver and context from it, so showMessage and showRecipientUsers return early
     * when isAdded is false.
     */
    private Activity activity;

    /**
     * Taken from the JSON uuid and passed to showAttachment together with the mime type.
     */
    protected String messageUuid;
    /**
     * fromGroupId comes from the JSON group_id. It decides the recipient display and the
     * thumbnail, and it is the GROUP_ID a reply is sent to.
     */
    private int fromGroupId;
    private int toGroupId;
    private String mGroupName;
    /**
     * When true, the recipient line shows the group name with the " 全員" suffix and no per-user
     * query runs.
     */
    private boolean sendAllMembers = false;

    /**
     * Set from the JSON is_preparing flag on every setMessageData call; it is protected so
     * subclasses can read it.
     */
    protected boolean isPreparing;

    /**
     * Parallel lists that hold a recipient's id and name at the same index. The recipient query
     * refills them and reply-all reads them. An entry is added only when it has a positive id and
     * a non-empty name, so both lists always grow together.
     */
    private ArrayList<Integer> receiptToIds = new ArrayList<>();

    private ArrayList<String> receiptToUserNames = new ArrayList<>();

    /**
     * Each tag is used as the fragment tag and also passed in the dialog's TAG argument.
     * onConfirmButtonClick compares the tag it gets back with these two to choose which removal to
     * run.
     */
    private static final String TAG_DELETE_MESSAGE = "DELETE_MESSAGE";
    private static final String TAG_DELETE_OUTBOX_MESSAGE = "DELETE_OUTBOX_MESSAGE";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.activity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        activity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_text_message, container, false);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // showGroupThumbnail relies on this loader; it only runs after showMessage's query
        // completes, which is later than this point.
        imageLoader = new ImageLoader(activity);
        imageLoader.setDefaultImageResource(R.drawable.ic_spinner, true);

        mNavigationBar = (NavigationBar) getView().findViewById(R.id.navigationBar);

        mNavigationBar.showBackButton(this);

        mBodyTextView = (TextView) getView().findViewById(R.id.bodyTextView);
        mSubjectTextView = (TextView) getView().findViewById(R.id.subjectTextView);
        mRecipientTextView = (TextView) getView().findViewById(R.id.recipientsTextView);
        mCreatedTextView = (TextView) getView().findViewById(R.id.createdTextView);
        mFromTextView = (TextView) getView().findViewById(R.id.fromTextView);

        // Without arguments there is no message to show, so the screen pops before the toolbar or
        // the ids are set.
        Bundle arguments = getArguments();
        if (arguments == null) {
            popBackStack();

            return;
        }

        // Hidden by default; the mode checks below, and later setMessageData, decide whether it
        // appears.
        mMessageToolBar = (MessageToolBar) getView().findViewById(R.id.messageToolBar);
        mMessageToolBar.setVisibility(View.GONE);

        // GROUP_ID defaults to 0 when missing. The message id goes through getMessageId so a
        // subclass can obtain it some other way.
        mGroupId = getArguments().getInt("GROUP_ID", 0);
        mMessageId = getMessageId();

        // Uses the locally stored group for the title. When that group is absent, setGroupName
        // downloads it and sets the title once the download finishes.
        GroupBean groupBean = DatabaseUtil.getGroupBean(getActivity(), mGroupId);
        if (groupBean != null) {
            NavigationBar navBar = (NavigationBar) getView().findViewById(R.id.navigationBar);
            navBar.setTitleText(groupBean.name);
        } else {
            setGroupName(mGroupId);
        }

        // Bundle.getInt returns 0 for a missing key, so a missing mode is treated as the inbox.
        _messageBoxMode = arguments.getInt("MESSAGE_BOX_MODE");
        // Inbox: the reply, reply-all and trash buttons are wired here only for group type 50000.
        // For other types the toolbar stays hidden until setMessageData knows allow_reply. Outbox:
        // only the trash action is offered.
        if (_messageBoxMode == 0) {
            int groupType = GroupUtil.getType(mGroupId);
            if (groupType == 50000) {
                mMessageToolBar.setVisibility(View.VISIBLE);
                mMessageToolBar.mReplyButton.setOnClickListener(this);
                mMessageToolBar.mReplyAllButton.setOnClickListener(this);
                mMessageToolBar.mTrashButton.setOnClickListener(this);
            } else {
                mMessageToolBar.setVisibility(View.GONE);
            }
        } else {
            mMessageToolBar.setVisibility(View.VISIBLE);
            mMessageToolBar.mTrashButton.setOnClickListener(this);
            mMessageToolBar.showTrash();
        }

        // The views are filled asynchronously, in setMessageData, when the query returns.
        showMessage();
    }

    protected int getMessageId() {
        return getArguments().getInt("MESSAGE_ID");
    }

    /**
     * Called from setMessageData only when the JSON mime is non-empty; it receives the message
     * uuid and that mime.
     */
    abstract protected void showAttachment(String uuid, String mime);

    /**
     * 送信者グループの名前を表示します
     */
    protected void showGroupName() {
        // Reads fromGroupId, mGroupName and sendAllMembers, so it must run after setMessageData
        // has parsed them. For types 1, 10, 100, 1000 and 2000 the line is the group name plus "
        // 管理者", or " 全員" when sendAllMembers is set. Type 50000 lists users one by one, and any
        // other type leaves the recipient line unchanged.
        int groupType = GroupUtil.getType(fromGroupId);
        switch (groupType) {
            case 1:
                setRecipientText(mGroupName + (!sendAllMembers ? " 管理者" : " 全員"));
                break;
            case 50000:
                // 受信者を個別に表示する
                showRecipientUsers();

                break;
            case 10:
                setRecipientText(mGroupName + (!sendAllMembers ? " 管理者" : " 全員"));
                break;
            case 100:
                setRecipientText(mGroupName + (!sendAllMembers ? " 管理者" : " 全員"));
                break;
            case 1000:
                setRecipientText(mGroupName + (!sendAllMembers ? " 管理者" : " 全員"));
                break;
            case 2000:
                setRecipientText(mGroupName + (!sendAllMembers ? " 管理者" : " 全員"));
                break;
            default:
                break;
        }
    }

    /**
     * 受信者を表示します
     */
    protected void showRecipientUsers() {
        // Fragment がアタッチされていない(detach された)場合処理を中断する
        if (isAdded() == false) {
            return;
        }

        // When the message went to all members, no per-user list is needed.
        if (sendAllMembers) {
            setRecipientText(mGroupName + " 全員");
            return;
        }

        // 受信者
        AsyncQueryHandler handler = new AsyncQueryHandler(activity.getContentResolver()) {

            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                super.onQueryComplete(token, cookie, cursor);

                // Re-queries the same row the message came from; its JSON users array supplies the
                // displayed names and the reply-all lists. A null cursor has nothing to close,
                // while an empty cursor is closed before returning.
                if (cursor == null) {
                    return;
                }

                if (cursor.getCount() == 0) {
                    cursor.close();
                    return;
                }

                try {
                    // 1つのみ問い合わせる
                    cursor.moveToFirst();

                    JSONObject json;
                    try {
                        // If the json column does not parse, the recipient line and the reply-all
                        // lists keep their previous contents.
                        String s = cursor.getString(cursor.getColumnIndex("json"));
                        json = new JSONObject(s);
                    } catch (JSONException e) {
                        cursor.close();
                        return;
                    }

                    // has() is checked first because getJSONArray throws when the key is missing.
                    // A value that is not an array also throws, and the outer catch closes the
                    // cursor.
                    if (json.has("users") && json.getJSONArray("users") != null) {
                        JSONArray users = json.getJSONArray("users");

                        StringBuilder builder = new StringBuilder();
                        // Cleared before refilling, so a second run (for example after the detail
                        // download) does not add the same recipients twice.
                        receiptToIds.clear();
                        receiptToUserNames.clear();

                        for (int i = 0; i < users.length(); i++) {
                            JSONObject user = users.getJSONObject(i);
                            int id = JsonUtility.getInt(user, "id", 0);
                            String name = JsonUtility.getString(user, "name");
                            // Example: users [{id:5,name:"A"},{id:0,name:"B"},{id:7,name:""}]
                            // gives the text "A\n" and the lists [5] and ["A"]. An entry missing
                            // either a positive id or a non-empty name is left out of the text and
                            // of both lists.
                            if (name != null && name.length() > 0) {
                                if (id > 0) {
                                    builder.append(name).append("\n");
                                    receiptToIds.add(id);
                                    receiptToUserNames.add(name);
                                }
                            }
                        }

                        // Each name ends with a newline, so there is one line per user.
                        // setRecipientText measures the result for the expand animation.
                        setRecipientText(builder.toString());
                    }

                    cursor.close();
                } catch (JSONException e) {
                    cursor.close();
                    e.printStackTrace();
                }
            }
        };

        // The where clauses are formatted with %d from int fields. The outbox clause also matches
        // group_id, for example "group_id=4 and id=42".
        if (_messageBoxMode == 0) {
            // 受信箱
            String where = String.format("%s=%d", "id", mMessageId);
            handler.startQuery(0, null, KatsuuraProvider.Message.CONTENTS_URI, null, where, null, null);
        } else {
            // 送信箱
            String where = String.format("%s=%d and %s=%d", "group_id", mGroupId, "id", mMessageId);
            handler.startQuery(0, null, KatsuuraProvider.OutboxMessage.CONTENTS_URI, null, where, null, null);
        }
    }

    /**
     * メッセージを表示します
     */
    protected void showMessage() {
        // Fragment がアタッチされていない(detach された)場合処理を中断する
        if (isAdded() == false) {
            return;
        }

        // システム通知を消去する
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the notification posted under the offset plus the message id, for example offset
        // + 42 for message 42, when the message is opened.
        notificationManager.cancel(GroupairConstant.NOTIFICATION_ID_OFFSET_MSG + mMessageId);

        // メッセージ
        AsyncQueryHandler handler = new AsyncQueryHandler(activity.getContentResolver()) {

            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                super.onQueryComplete(token, cookie, cursor);

                if (cursor == null) {
                    return;
                }

                // Only the first row is used; after a non-null result the cursor is closed once
                // setMessageData returns.
                if (cursor.getCount() > 0) {
                    // 1つのみ問い合わせる
                    cursor.moveToFirst();
                    setMessageData(cursor);
                }
                cursor.close();
            }
        };

        if (_messageBoxMode == 0) {
            // 受信箱
            String where = String.format("%s=%d", "id", mMessageId);
            handler.startQuery(0, null, KatsuuraProvider.Message.CONTENTS_URI, null, where, null, null);
        } else {
            // 送信箱
            String where = String.format("%s=%d and %s=%d", "group_id", mGroupId, "id", mMessageId);
            handler.startQuery(0, null, KatsuuraProvider.OutboxMessage.CONTENTS_URI, null, where, null, null);
        }
    }

    protected void setMessageData(Cursor cursor) {
        // fetch_detail > 0 marks a row that a detail download has already filled. When it is 0,
        // the end of this method downloads the row and reloads the screen.
        boolean isFetchDetailed = (cursor.getInt(cursor.getColumnIndex("fetch_detail")) > 0);

        JSONObject json;
        try {
            String s = cursor.getString(cursor.getColumnIndex("json"));
            Log.i("json",s);
            json = new JSONObject(s);
        } catch (JSONException e) {
            return;
        }

        String subject = JsonUtility.getString(json, "title");
        // The body uses the overload with a null default; the other strings use the two-argument
        // form. The body view shows whatever value comes back.
        String body = JsonUtility.getString(json, "body", null);
        String created = JsonUtility.getString(json, "created");
        String modified = JsonUtility.getString(json, "modified");
        String delivery_datetime = JsonUtility.getString(json, "delivery_datetime");
        fromGroupId = JsonUtility.getInt(json, "group_id", 0);
        toGroupId = JsonUtility.getInt(json, "to_group_id", 0);
        mGroupName = JsonUtility.getString(json, "group_name");
        mFromName = JsonUtility.getString(json, "from_user_name");
        mFromUserId = JsonUtility.getInt(json, "from_user_id", 0);
        // Integer flags in the JSON count as true only when greater than 0, so a missing key is
        // false through the 0 default.
        sendAllMembers = (JsonUtility.getInt(json, "send_all_members", 0) > 0);
        boolean hasAttachment = JsonUtility.getBoolean(json, "exists_attachment", false);
        boolean isRead = (JsonUtility.getInt(json, "read", 0) > 0);
        String mime = JsonUtility.getString(json, "mime");
        messageUuid = JsonUtility.getString(json, "uuid");
        boolean allowReply = (JsonUtility.getInt(json, "allow_reply", 0) > 0);
        boolean reserved = (JsonUtility.getInt(json, "reserved", 0) > 0);
        boolean sent = (JsonUtility.getInt(json, "sent", 0) > 0);
        isPreparing = (JsonUtility.getInt(json, "is_preparing", 0) > 0);
        mFromGroupName = JsonUtility.getString(json, "from_group_name");
        // The modified timestamp, formatted. Inbox messages and outbox messages that are not
        // reserved show this value.
        String date = StringUtil.formatTinyDatetime(StringUtil.parseDatetimeString(modified));
        // Outbox: a reserved message that has been sent shows the raw modified string. A reserved
        // message not yet sent gets the "【予約】" subject prefix and shows delivery_datetime as is.
        // All other outbox messages show the formatted date.
        if (_messageBoxMode == 1) {
            if (sent && reserved) {
                mCreatedTextView.setText(modified);
            } else if (reserved) {
                subject = "【予約】" + subject;
                mCreatedTextView.setText(delivery_datetime);
            } else {
                mCreatedTextView.setText(date);
            }
        } else {
            mCreatedTextView.setText(date);
        }

        mSubjectTextView.setText(subject);
        // findViewById returns null when the layout has no bodyTextView, hence the check here and
        // in showSendMessageActionList.
        if (mBodyTextView != null) mBodyTextView.setText(body);
        mFromTextView.setText(mFromName);

        // Both calls must follow the field assignments above, since they read fromGroupId,
        // mGroupName and sendAllMembers.
        showGroupThumbnail(fromGroupId);
        showGroupName();

        if (mime != null && mime.isEmpty() == false) {
            showAttachment(messageUuid, mime);
        }

        // Only unread inbox messages are reported to the server as read; the view is not refreshed
        // from the result.
        if (isRead == false && _messageBoxMode == 0) {
            // REST
            setReadMark(mMessageId);
        }

        // For inbox messages whose sender group is not type 50000, the toolbar appears once
        // allow_reply is known: showReplyAdmin when replies are allowed, otherwise showTrash. The
        // mode is read again from the arguments, with the same default of 0 as _messageBoxMode.
        if (getArguments().getInt("MESSAGE_BOX_MODE") == 0 && GroupUtil.getType(fromGroupId) != 50000) {
            if (allowReply) {
                mMessageToolBar.setVisibility(View.VISIBLE);
                mMessageToolBar.mReplyButton.setOnClickListener(this);
                mMessageToolBar.mReplyAllButton.setOnClickListener(this);
                mMessageToolBar.mTrashButton.setOnClickListener(this);
                mMessageToolBar.showReplyAdmin();
            } else {
                mMessageToolBar.setVisibility(View.VISIBLE);
                mMessageToolBar.mReplyButton.setOnClickListener(this);
                mMessageToolBar.mReplyAllButton.setOnClickListener(this);
                mMessageToolBar.mTrashButton.setOnClickListener(this);
                mMessageToolBar.showTrash();
            }
        }

        // Downloads the detail off the main thread. On success, showMessage re-queries the row and
        // runs setMessageData again, which starts no further download if the stored row now has
        // fetch_detail > 0. showRecipientUsers then refreshes the recipient line and the reply-all
        // lists.
        if (isFetchDetailed == false) {
            final MessageManager messageManager = new MessageManager(activity);
            final Context context = activity;

            new AsyncTask<Void, Void, Void>() {
                boolean succeeded = false;

                protected Void doInBackground(Void... params) {
                    try {
                        if (_messageBoxMode == 0) {
                            succeeded = messageManager.downloadMessage(mGroupId, mMessageId);
                        } else {
                            succeeded = messageManager.downloadOutboxMessage(mGroupId, mMessageId);
                        }
                    } catch (HttpUtility.NeedAuthenticationException e) {
                        // Broadcasts ACTION_AUTHENTICATE with AUTH_ACTION 3 through the captured
                        // context for whatever listens for that action. succeeded stays false, so
                        // nothing is reloaded.
                        Intent intent = new Intent();
                        intent.setAction("ACTION_AUTHENTICATE");
                        intent.putExtra("AUTH_ACTION", 3);
                        context.sendBroadcast(intent);

                        e.printStackTrace();
                    } catch (Exception e) {
                        showToast(getString(R.string.error_network_connectivity));

                        e.printStackTrace();
                    }

                    return null;
                }

                protected void onPostExecute(Void result) {
                    if (succeeded) {
                        showMessage();
                        showRecipientUsers();
                    }
                }
            }.execute();
        }
    }

    /**
     * Returns when there is no view, since the image lookup needs one. No image is set when the
     * group is not stored locally or has an empty icon URL, so the layout's own image remains.
     */
    protected void showGroupThumbnail(int groupId) {
        // アタッチされていない場合中断
        if (getView() == null) {
            return;
        }

        GroupBean groupBean = DatabaseUtil.getGroupBean(getActivity(), groupId);
        if (groupBean != null && groupBean.iconUrl != null && !groupBean.iconUrl.isEmpty()) {
            RoundedCornerImageView imageView = (RoundedCornerImageView) getView().findViewById(R.id.groupThumbnailImageView);
            imageLoader.DisplayImage(groupBean.iconUrl, imageView);
        }
    }

    @Override
    protected void showDialog(DialogFragment dialog, String tag) {
        // Any dialog already shown under the same tag is removed in the same transaction, so
        // repeated taps do not stack two copies.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag(tag);
        if (prev != null) {
            transaction.remove(prev);
        }

        dialog.show(transaction, tag);
    }

    @Override
    public void onClick(View button) {
        // The back icon and the left button both leave the screen. Reply-all and reply-to-sender
        // open the same action list with different recipient handling.
        switch (button.getId()) {
            case R.id.navigationBarBackIcon:
            case R.id.navigationBarLeftButton:
                popBackStack();
                break;
            case R.id.replyAllButton:
                showSendMessageActionList(true);
                break;
            case R.id.replySenderButton:
                showSendMessageActionList(false);
                break;
            // Toggles only when the full text is taller than the collapsed height. If the text
            // view is at its collapsed height it expands, otherwise it collapses; the text view's
            // height is compared, but the frame is what gets animated. Example: collapsed 48 and
            // full 120 pixels, so a tap at 48 animates the frame from 48 to 120 and the next tap
            // animates it from 120 to 48.
            case R.id.recipientsTextView: {
                int currentHeight = mRecipientTextView.getHeight();

                View frame = getView().findViewById(R.id.recipientsFrameLayout);
                if (mRecipientTextViewHeight < mRecipientTextViewMaxHeight) {
                    if (currentHeight == mRecipientTextViewHeight) {
                        frame.startAnimation(new ExpandAnimation(frame, mRecipientTextViewHeight, mRecipientTextViewMaxHeight));
                    } else {
                        frame.startAnimation(new ExpandAnimation(frame, mRecipientTextViewMaxHeight, mRecipientTextViewHeight));
                    }
                }

                break;
            }
            case R.id.trashButton:
                if (_messageBoxMode == 0) {
                    showDeleteMessageDialog();
                } else {
                    showDeleteOutboxMessageDialog();
                }
                break;
        }
    }

    /**
     * The reply goes to the sender's group (fromGroupId, not the GROUP_ID argument), with REPLY_ID
     * set to this message's id. Subclasses may override this to change the bundle.
     */
    protected Bundle getReplyParameters() {
        Bundle parameters = new Bundle();
        parameters.putInt("GROUP_ID", fromGroupId);
        parameters.putInt("REPLY_ID", getMessageId());

        return parameters;
    }

    private void showSendMessageActionList(boolean replyAll) {
        Bundle parameters = getReplyParameters();

        // The subject is the reply prefix resource followed by the subject text currently in the
        // view, not the raw JSON value.
        String subject = getString(R.string.replyPrefix);
        if (mSubjectTextView.length() > 0) {
            subject += mSubjectTextView.getText().toString();
        }
        // The body starts with two newlines, then quotes each line with "> ". Example: "Hi\nBye"
        // becomes "\n\n> Hi\n> Bye\n". String.split drops trailing empty strings, so a trailing
        // newline in the original adds no empty quoted line.
        String body = "\n\n";
        if (mBodyTextView != null && mBodyTextView.length() > 0) {
            String tmpBody = mBodyTextView.getText().toString();
            String[] lines = tmpBody.split("\n");
            for (int i = 0; i < lines.length; i++) {
                body += "> " + lines[i] + "\n";
            }
        }

        parameters.putString("MESSAGE_SUBJECT", subject);
        parameters.putString("MESSAGE_BODY", body);
        parameters.putBoolean("MESSAGE_RECIPIENT_ALL", false);

        // The recipient handling depends on the type of the screen's GROUP_ID (mGroupId), while
        // the reply's group id comes from fromGroupId.
        int groupType = GroupUtil.getType(mGroupId);
        if (groupType == 50000) {
            ArrayList<Integer> ids = new ArrayList<>();
            ArrayList<String> names = new ArrayList<>();
            // Reply to sender lists only the sender. Reply-all starts with the sender, then
            // appends the recorded recipients, skipping any id already present. Example: sender 3
            // and recipients [3,5,6] give ids [3,5,6], with the names in the same order. Until
            // showRecipientUsers has completed, reply-all holds only the sender.
            if (!replyAll) {
                ids.add(mFromUserId);
                names.add(mFromName);
                parameters.putIntegerArrayList("MESSAGE_RECIPIENT", ids);
                parameters.putStringArrayList("MESSAGE_RECIPIENT_NAME", names);
            } else {
                ids.add(mFromUserId);
                names.add(mFromName);
                for (int i = 0; i < receiptToIds.size(); i++) {
                    if (!ids.contains(receiptToIds.get(i))) {
                        ids.add(receiptToIds.get(i));
                        names.add(receiptToUserNames.get(i));
                    }
                }
                parameters.putIntegerArrayList("MESSAGE_RECIPIENT", ids);
                parameters.putStringArrayList("MESSAGE_RECIPIENT_NAME", names);
            }
        } else {
            // Other group types skip recipient selection, mark the reply as going to
            // administrators, and pass from_group_name along.
            parameters.putBoolean("MESSAGE_SKIP_RECIPIENTS", true);
            parameters.putBoolean("MESSAGE_REPLY_TO_ADMIN", true);
            parameters.putString("from_group_name", mFromGroupName);
        }

        // The dialog answers through onSelectVoiceMessage, onSelectEmergencyVoiceMessage or
        // onSelectTextMessage on this target fragment, each of which receives a Bundle.
        SendMessageActionListDialogFragment dialog = new SendMessageActionListDialogFragment();
        dialog.setTargetFragment(this, 0);
        dialog.setArguments(parameters);
        showDialog(dialog, ActionListDialogFragment.TAG);
    }

    @Override
    public void onSelectVoiceMessage(Bundle parameters) {
        // Clears the stored voice-message BGM, title and sound-effect preferences before the sound
        // form opens, so it starts without an earlier selection. It sets MESSAGE_TYPE 0, while the
        // text path sets 1.
        ResourceUtil resourceUtil = ResourceUtil.getInstance(getActivity());
        resourceUtil.removePreference("voice_message_bgm_id");
        resourceUtil.removePreference("voice_message_bgm_file");
        resourceUtil.removePreference("voice_message_title");
        resourceUtil.removePreference("voice_message_se_01_id");
        resourceUtil.removePreference("voice_message_se_02_id");
        // タイトル名
        resourceUtil.removePreference("voice_message_bgm_title");
        resourceUtil.removePreference("voice_message_se_01_title");
        resourceUtil.removePreference("voice_message_se_02_title");
        Intent intent = new Intent(activity, SoundFormActivity.class);
        parameters.putInt("MESSAGE_TYPE", 0);
        intent.putExtras(parameters);
        startActivity(intent);
    }

    @Override
    public void onSelectEmergencyVoiceMessage(Bundle parameters) {
        // Runs the same steps as onSelectVoiceMessage, including MESSAGE_TYPE 0, so both choices
        // open the same form with the same extras.
        ResourceUtil resourceUtil = ResourceUtil.getInstance(getActivity());
        resourceUtil.removePreference("voice_message_bgm_id");
        resourceUtil.removePreference("voice_message_bgm_file");
        resourceUtil.removePreference("voice_message_title");
        resourceUtil.removePreference("voice_message_se_01_id");
        resourceUtil.removePreference("voice_message_se_02_id");
        // タイトル名
        resourceUtil.removePreference("voice_message_bgm_title");
        resourceUtil.removePreference("voice_message_se_01_title");
        resourceUtil.removePreference("voice_message_se_02_title");
        Intent intent = new Intent(activity, SoundFormActivity.class);
        parameters.putInt("MESSAGE_TYPE", 0);
        intent.putExtras(parameters);
        startActivity(intent);
    }

    @Override
    public void onSelectTextMessage(Bundle parameters) {
        // Opens the compose screen with the reply bundle built in showSendMessageActionList, plus
        // MESSAGE_TYPE 1.
        Intent intent = new Intent(activity, ComposeMessageActivity.class);
        parameters.putInt("MESSAGE_TYPE", 1);
        intent.putExtras(parameters);
        startActivity(intent);
    }

    /**
     * メッセージを削除します
     */
    private void showDeleteMessageDialog() {
        // Both delete dialogs share the title, message and button texts; only the tag differs, and
        // that tag is what routes the confirmation.
        Bundle parameters = new Bundle();
        parameters.putString("TITLE", getString(R.string.str_delete_message_dialog_title));
        parameters.putString("MESSAGE", getString(R.string.str_delete_message));
        parameters.putString("POSITIVE_BUTTON", getString(R.string.str_delete));
        parameters.putString("NEGATIVE_BUTTON", getString(R.string.word_cancel));
        parameters.putString("TAG", TAG_DELETE_MESSAGE);

        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        dialog.setArguments(parameters);
        dialog.setTargetFragment(this, 0);
        showDialog(dialog, TAG_DELETE_MESSAGE);
    }

    /**
     * 送信箱のメッセージを削除します
     */
    private void showDeleteOutboxMessageDialog() {
        Bundle parameters = new Bundle();
        parameters.putString("TITLE", getString(R.string.str_delete_message_dialog_title));
        parameters.putString("MESSAGE", getString(R.string.str_delete_message));
        parameters.putString("POSITIVE_BUTTON", getString(R.string.str_delete));
        parameters.putString("NEGATIVE_BUTTON", getString(R.string.word_cancel));
        parameters.putString("TAG", TAG_DELETE_OUTBOX_MESSAGE);

        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        dialog.setArguments(parameters);
        dialog.setTargetFragment(this, 0);
        showDialog(dialog, TAG_DELETE_OUTBOX_MESSAGE);
    }

    @Override
    public void onConfirmButtonClick(String tag, Bundle parameters) {
        // Any tag other than the two delete tags does nothing.
        if (tag.equals(TAG_DELETE_MESSAGE)) {
            deleteMessage();
        } else if (tag.equals(TAG_DELETE_OUTBOX_MESSAGE)) {
            deleteOutboxMessage();
        }
    }

    @Override
    public void onCancelButtonClick(String tag, Bundle parameters) {
    }

    /**
     * Shows a loading dialog and removes the message through MessageManager, with false here and
     * true in deleteOutboxMessage. On success it leaves the screen with popBackStack.
     * onPostExecute hides the dialog on every outcome.
     */
    private void deleteMessage() {
        showLoadingDialog(false);

        final MessageManager manager = new MessageManager(activity);
        final Context context = activity;

        new AsyncTask<Void, Void, Void>() {
            boolean succeeded = false;

            protected Void doInBackground(Void... params) {
                try {
                    succeeded = manager.removeMessage(getMessageId(), false);
                } catch (HttpUtility.NeedAuthenticationException e) {
                    Intent intent = new Intent();
                    intent.setAction("ACTION_AUTHENTICATE");
                    intent.putExtra("AUTH_ACTION", 3);
                    context.sendBroadcast(intent);

                    e.printStackTrace();
                } catch (Exception e) {
                    hideLoadingDialog();
                    showToast(getString(R.string.error_network_connectivity));

                    e.printStackTrace();
                }

                return null;
            }

            protected void onPostExecute(Void result) {
                hideLoadingDialog();

                if (succeeded) {
                    popBackStack();
                }
            }
        }.execute();
    }

    /**
     * Same flow as deleteMessage, but removeMessage gets true, and it is reached only from the
     * outbox trash button.
     */
    private void deleteOutboxMessage() {
        showLoadingDialog(false);

        final MessageManager manager = new MessageManager(activity);
        final Context context = activity;

        new AsyncTask<Void, Void, Void>() {
            boolean succeeded = false;

            protected Void doInBackground(Void... params) {
                try {
                    succeeded = manager.removeMessage(getMessageId(), true);
                } catch (HttpUtility.NeedAuthenticationException e) {
                    Intent intent = new Intent();
                    intent.setAction("ACTION_AUTHENTICATE");
                    intent.putExtra("AUTH_ACTION", 3);
                    context.sendBroadcast(intent);

                    e.printStackTrace();
                } catch (Exception e) {
                    hideLoadingDialog();
                    showToast(getString(R.string.error_network_connectivity));

                    e.printStackTrace();
                }

                return null;
            }

            protected void onPostExecute(Void result) {
                hideLoadingDialog();

                if (succeeded) {
                    popBackStack();
                }
            }
        }.execute();
    }

    /**
     * Also makes the recipient line tappable for the expand animation. Both heights are measured
     * right after setText: the view's current height, and lineHeight times lineCount. Example: a
     * line height of 40 with 3 lines gives a full height of 120. The pull-down image's height
     * layout param is set to the collapsed height.
     */
    protected void setRecipientText(String value) {
        mRecipientTextView.setOnClickListener(this);
        mRecipientTextView.setText(value);
        mRecipientTextViewHeight = mRecipientTextView.getHeight();
        mRecipientTextViewMaxHeight = mRecipientTextView.getLineHeight() * mRecipientTextView.getLineCount();

        if (isAdded() && getView() != null) {
            View imageView = getView().findViewById(R.id.pullDownButtonImage);
            ViewGroup.LayoutParams params = imageView.getLayoutParams();
            params.height = mRecipientTextViewHeight;
        }
    }

    /**
     * Animates a view's layout height linearly between two values over 220 ms, writing the layout
     * param and requesting layout on each frame. willChangeBounds returns true because the view's
     * size changes.
     */
    public class ExpandAnimation extends Animation {
        private final View view;
        private final int startHeight;
        private final int finishHeight;

        public ExpandAnimation(View view, int startHeight, int finishHeight) {
            this.view = view;
            this.startHeight = startHeight;
            this.finishHeight = finishHeight;
            setDuration(220);
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Example: start 48 and finish 120 at interpolatedTime 0.5 give 48 + 72 * 0.5 = 84.
            int newHeight = (int) (startHeight + (finishHeight - startHeight) * interpolatedTime);
            view.getLayoutParams().height = newHeight;
            view.requestLayout();
        }
    }

    /**
     * メッセージの既読をサーバーに通知します
     *
     * @param messageId
     */
    protected void setReadMark(final int messageId) {
        // The result does not change the screen. An authentication failure sends the same
        // ACTION_AUTHENTICATE broadcast as the other tasks; other failures are only printed, with
        // no toast.
        final MessageManager messageManager = new MessageManager(activity);
        final Context context = activity;

        new AsyncTask<Void, Void, Void>() {
            boolean succeeded = false;

            protected Void doInBackground(Void... params) {
                try {
                    succeeded = messageManager.read(messageId);
                } catch (HttpUtility.NeedAuthenticationException e) {
                    Intent intent = new Intent();
                    intent.setAction("ACTION_AUTHENTICATE");
                    intent.putExtra("AUTH_ACTION", 3);
                    context.sendBroadcast(intent);

                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }

            protected void onPostExecute(Void result) {
            }
        }.execute();
    }


    /**
     * Downloads the group by id, then reads it back from the local database, and counts as
     * successful only if both steps work. The title is set only while the fragment is still added.
     * Failures here, including authentication, are only printed and send no broadcast.
     */
    private void setGroupName(final int groupId) {
        final GroupManager gm = new GroupManager(getActivity());

        new AsyncTask<Void, Void, Void>() {
            private boolean succeeded;
            private GroupBean groupBean;

            protected Void doInBackground(Void... arg0) {
                try {
                    succeeded = gm.downloadGroup(groupId);

                    if (succeeded) {
                        groupBean = DatabaseUtil.getGroupBean(getActivity(), groupId);

                        if (groupBean == null) {
                            succeeded = false;
                        }
                    }
                } catch (HttpUtility.NeedAuthenticationException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }

            // The isAdded check comes before getView, since the download may finish after the
            // fragment has been detached.
            protected void onPostExecute(Void result) {
                if (succeeded) {
                    if (isAdded() && groupBean != null) {
                        NavigationBar navBar = (NavigationBar) getView().findViewById(R.id.navigationBar);

                        navBar.setTitleText(groupBean.name);
                    }
                }
            }
        }.execute();
    }
}
