/*
 * Shows the top menu for the user's home group, with one layout for group admins and another for
 * members, and routes each button tap to the matching list or detail screen. onCreateView resolves
 * groupId and the admin flag. onActivityCreated then loads the group JSON, renders the header,
 * starts background downloads and starts cursor loaders that drive the unread-message and
 * open-enquete badges and, for members, a short inbox list. A link target saved in shared
 * preferences is handled last, by pushing a list fragment and then its detail fragment. groupId
 * must be set before anything else runs, and mGroup, built in showGroupInformation, supplies the
 * sender name for every admin message action.
 */
package jp.belmelia.android.katsuuramate.fragment.group;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.readystatesoftware.viewbadger.BadgeView;

import java.io.IOException;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.message.SelectMemberListActivity;
import jp.belmelia.android.katsuuramate.activity.sound.SoundFormActivity;
import jp.belmelia.android.katsuuramate.adapter.GroupInboxListAdapter;
import jp.belmelia.android.katsuuramate.fragment.BaseFragment;
import jp.belmelia.android.katsuuramate.fragment.board.BoardListFragment;
import jp.belmelia.android.katsuuramate.fragment.board.BoardThreadFragment;
import jp.belmelia.android.katsuuramate.fragment.dialog.ActionListDialogFragment;
import jp.belmelia.android.katsuuramate.fragment.dialog.DisplayImageDialogFragment;
import jp.belmelia.android.katsuuramate.fragment.dialog.SendMessageActionListDialogFragment;
import jp.belmelia.android.katsuuramate.fragment.enquete.EnqueteFragment;
import jp.belmelia.android.katsuuramate.fragment.enquete.EnqueteListFragment;
import jp.belmelia.android.katsuuramate.fragment.mbox.AdminMessageListFragment;
import jp.belmelia.android.katsuuramate.fragment.mbox.MessageListFragment;
import jp.belmelia.android.katsuuramate.fragment.mbox.TextMessageFragment;
import jp.belmelia.android.katsuuramate.fragment.mbox.VoiceMessageFragment;
import jp.belmelia.android.katsuuramate.fragment.schedule.GroupScheduleListFragment;
import jp.belmelia.android.katsuuramate.fragment.schedule.ScheduleFragment;
import jp.belmelia.android.katsuuramate.manager.EnqueteManager;
import jp.belmelia.android.katsuuramate.manager.GroupManager;
import jp.belmelia.android.katsuuramate.manager.InboxManager;
import jp.belmelia.android.katsuuramate.manager.MemberManager;
import jp.belmelia.android.katsuuramate.manager.MessageManager;
import jp.belmelia.android.katsuuramate.object.Group;
import jp.belmelia.android.katsuuramate.object.Message.MessageBean;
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
import jp.belmelia.android.katsuuramate.util.Utility;
import jp.belmelia.android.katsuuramate.view.NavigationBar;
import jp.belmelia.android.katsuuramate.view.RoundedCornerImageView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 地域版グループのトップメニュー
 */
public class WardGroupMenuFragment extends BaseFragment implements
        View.OnClickListener,
        SendMessageActionListDialogFragment.OnSelectListener,
        LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener {

    /**
     * Log tag, taken from the class's simple name.
     */
    private static final String TAG = WardGroupMenuFragment.class.getSimpleName();

    private static final int REQUEST_CODE_EDIT_GROUP = 1;
    private static final String TAG_LEAVE_GROUP = "TAG_LEAVE_GROUP";

    /**
     * Loader ids. onCreateLoader and onLoadFinished switch on these values, so each id must stay
     * distinct.
     */
    private static final int TAG_COUNT_UNREAD_MESSAGE = 100;
    private static final int TAG_COUNT_ENQUETE = 101;
    private static final int TAG_GROUP_INFORMATION = 102;
    private static final int TAG_MEMBER_COUNT = 103;
    private static final int TAG_GROUP_INBOX = 104;
    private static final int TAG_GROUP_INBOX_ADAPTER = 105;

    /**
     * Set once in onCreateView and read everywhere through getGroupId(); the admin check, every
     * query and every fragment argument depend on it.
     */
    private int groupId;
    /**
     * Group row as JSON, loaded in onActivityCreated and reloaded by updateGroupInfo; the header
     * and the thumbnail tap read their fields from it.
     */
    private JSONObject groupJson;
    /**
     * Chooses the layout, which buttons get listeners, which message list is downloaded and
     * whether the admin or the member fragments open.
     */
    private boolean isGroupAdmin = false;
    private TextView mGroupMemberTextView;
    /**
     * Badges drawn over the message box and enquete icons; onLoadFinished sets their counts, so
     * they must exist before the loaders deliver.
     */
    private BadgeView mMsgBoxBadge;
    private BadgeView mEnqueteBadgeView;
    /**
     * Rebuilt by showGroupInformation; its name plus the admin suffix becomes "from_user_name" in
     * the admin message screens.
     */
    private Group mGroup;
    private ImageLoader imageLoader;

    /**
     * The admin flag is computed here, before the view exists, because it decides which layout is
     * inflated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ResourceUtil resource = new ResourceUtil(getContext());
        groupId = resource.getHomeGroupId();
        // Replaces the stored home group id with the id of the group row read from the database,
        // so later lookups use the database's value.
        groupId = DatabaseUtil.getGroupBean(getContext(), groupId).id;

        isGroupAdmin = isGroupAdmin();
        if (isGroupAdmin) {
            // Only the admin layout's member, send and outbox buttons are wired, and
            // initializeOnClickListener wires them only for admins.
            return inflater.inflate(R.layout.fragment_official_admin_group_menu, container, false);
        } else {
            return inflater.inflate(R.layout.fragment_official_group_menu, container, false);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // groupJson must be loaded before showGroupInformation, which reads every header field
        // from it.
        groupJson = DatabaseUtil.getGroupJson(getActivity(), getGroupId());
        isGroupAdmin = isGroupAdmin();

        // The badges are attached before the loaders start, so the first count delivered already
        // has a view to go on.
        View msgBoxImageView = getView().findViewById(R.id.msgBoxImageView);
        mMsgBoxBadge = new BadgeView(getActivity(), msgBoxImageView);

        View enqueteImageView = getView().findViewById(R.id.enqueteImageView);
        mEnqueteBadgeView = new BadgeView(getActivity(), enqueteImageView);

        // The image loader must exist before showGroupInformation asks it to display the
        // thumbnail; the spinner shows until the image arrives.
        imageLoader = new ImageLoader(getActivity());
        imageLoader.setDefaultImageResource(R.drawable.ic_spinner, true);

        initializeOnClickListener();

        // The inbox download runs for both roles. Only the member/admin branch below differs.
        downloadMessageList();

        if (!isGroupAdmin) {
            // restartLoader shows whatever inbox rows are already stored. downloadGroupInbox
            // restarts the same loader again once the download finishes, so the list then shows
            // the new rows.
            getLoaderManager().restartLoader(TAG_GROUP_INBOX_ADAPTER, null, this);
            downloadGroupInbox();
        } else {
            downloadOutboxMessageList();
        }

        showGroupInformation();

        downloadEnqueteList();

        // initLoader reuses an existing loader with the same id instead of creating another,
        // unlike the restart used for the inbox.
        getLoaderManager().initLoader(TAG_COUNT_UNREAD_MESSAGE, null, this);
        getLoaderManager().initLoader(TAG_COUNT_ENQUETE, null, this);

        NavigationBar navigationBar = (NavigationBar)getView().findViewById(R.id.navigationBar);
        // The reload button is routed to onClick, where the navigationBarRightReloadButton case
        // repeats the downloads.
        navigationBar.showReloadRightButton(this);

        // Handled last, so the menu is fully set up before any linked fragments are pushed over
        // it.
        processScheme();
    }

    /**
     * One listener, this fragment, serves every button; onClick tells them apart by view id.
     */
    private void initializeOnClickListener() {
        if (isGroupAdmin) {
            View memberButton = getView().findViewById(R.id.memberButton);
            View sendMessageButton = getView().findViewById(R.id.sendMessageButton);
            View outBoxButton = getView().findViewById(R.id.outBoxButton);

            memberButton.setOnClickListener(this);
            sendMessageButton.setOnClickListener(this);
            outBoxButton.setOnClickListener(this);
        }

        View messageBoxButton = getView().findViewById(R.id.messageBoxButton);
        View boardButton = getView().findViewById(R.id.boardButton);
        View scheduleButton = getView().findViewById(R.id.scheduleButton);
        View enqueteButton = getView().findViewById(R.id.enqueteButton);
        View image = getView().findViewById(R.id.groupThumbnailImageView);
        View infoButton = getView().findViewById(R.id.groupInfoLayout);

        messageBoxButton.setOnClickListener(this);
        boardButton.setOnClickListener(this);
        scheduleButton.setOnClickListener(this);
        enqueteButton.setOnClickListener(this);

        // The thumbnail opens the image in a dialog, and the info area opens the group page.
        image.setOnClickListener(this);
        infoButton.setOnClickListener(this);
    }

    /**
     * Fills the header from groupJson, loads the thumbnail and rebuilds mGroup; it runs on start
     * and after a successful updateGroupInfo.
     */
    private void showGroupInformation() {
        String name = JsonUtility.getString(groupJson, "name");
        String created = JsonUtility.getString(groupJson, "created");
        String profile = JsonUtility.getString(groupJson, "profile");
        String area_name = JsonUtility.getString(groupJson, "area_name");
        String ward_area_name = JsonUtility.getString(groupJson, "ward_area_name");
        Log.i(TAG, String.format("%s,%s", area_name, ward_area_name));

        // Falls back to 0 when the JSON has no member count.
        int member_count = JsonUtility.getInt(groupJson, "member_count", 0);
        Utility.convertDateFormat("yyyy-MM-dd HH:mm:ss", "yyyy年MM月dd日", created);

        TextView groupHeader1TextView = (TextView) getView().findViewById(R.id.groupHeader1TextView);
        TextView groupHeader3TextView = (TextView) getView().findViewById(R.id.groupHeader3TextView);

        ResourceUtil.getInstance(getActivity()).getPreferenceInteger("KEY_USER_ID", 0);
        ResourceUtil.getInstance(getActivity()).getPreferenceString("KEY_USER_UUID", "");

        // Admins see the group name with the admin suffix and a member count, for example
        // member_count 25 gives "メンバー数：25名". Members see only the name line.
        if (isGroupAdmin) {
            groupHeader1TextView.setText(name + " 管理者");

            String member_count_text = "メンバー数：" + String.valueOf(member_count) + "名";
            groupHeader3TextView.setText(member_count_text);
        } else {
            // Unless the group type is 2, members see the name built by StringUtil.makeAreaName
            // from area_name and ward_area_name; that name is also what mGroup stores.
            if (GroupUtil.getType(getGroupId()) != 2) {
                name = StringUtil.makeAreaName(area_name, ward_area_name);
            }
            groupHeader1TextView.setText(name);
            groupHeader3TextView.setVisibility(View.GONE);
        }

        // The empty default keeps the isEmpty check below from failing when there is no icon_url;
        // with no URL the image view keeps its layout image.
        String thumbnailurl = JsonUtility.getString(groupJson, "icon_url", "");
        Log.i(TAG, "thumbnailurl=" + thumbnailurl);

        Log.i(TAG, "thumbnailurl=" + groupJson.toString());

        if (!thumbnailurl.isEmpty()) {
            // Display image
            RoundedCornerImageView thumb = (RoundedCornerImageView) getView().findViewById(R.id.groupThumbnailImageView);
            imageLoader.DisplayImage(thumbnailurl, thumb);
        }

        // mGroup is replaced on each call; an empty thumbnail URL becomes an empty Uri.
        mGroup = new Group();
        mGroup.setGroupId(getGroupId());
        mGroup.setName(name);
        mGroup.setProfile(profile);
        mGroup.setThumbnailUri(Uri.parse(thumbnailurl));
    }

    /**
     * Dispatches on the tapped view's id. Ids with no case are ignored.
     */
    @Override
    public void onClick(View v) {
        Bundle args;

        Log.d(TAG, "onClick: " + v);
        switch (v.getId()) {
        case R.id.navigationBarLeftButton:
        case R.id.navigationBarBackIcon:
            popBackStack();
            break;
        case R.id.enqueteButton:
            showEnqueteList();
            break;
        case R.id.messageBoxButton:
            showMessageBox();
            break;
        case R.id.outBoxButton:
            showOutbox();
            break;
        case R.id.memberButton:
            args = new Bundle();
            args.putParcelable("GROUP", mGroup);
            Fragment fragment;
            // Only an admin of a group whose type is 1000 gets WardGroupMemberListFragment; every
            // other case gets GroupMemberListInvisibleFragment.
            if (isGroupAdmin && GroupUtil.getType(getGroupId()) == 1000) {
                fragment = new WardGroupMemberListFragment();
            } else {
                fragment = new GroupMemberListInvisibleFragment();
            }
            fragment.setArguments(args);
            pushFragment(fragment);
            break;
        case R.id.scheduleButton:
            showScheduleList();
            break;
        case R.id.sendMessageButton:
            showSendMessageActionList();
            break;
        case R.id.boardButton:
            args = new Bundle();
            args.putInt("GROUP_ID", getGroupId());

            fragment = new BoardListFragment();
            fragment.setArguments(args);
            pushFragment(fragment);
            break;
        case R.id.groupInfoLayout:
            args = new Bundle();
            args.putInt("GROUP_ID", getGroupId());

            fragment = new GroupPageFragment();
            fragment.setArguments(args);
            pushFragment(fragment);
            break;
        // The URL is read again from groupJson, so the dialog shows the current icon even if
        // mGroup is older.
        case R.id.groupThumbnailImageView:
            String thumbnailUrl = JsonUtility.getString(groupJson, "icon_url", "");
            args = new Bundle();
            args.putParcelable("URL", Uri.parse(thumbnailUrl));
            DialogFragment dialog = new DisplayImageDialogFragment();
            dialog.setArguments(args);
            showDialog(dialog, DisplayImageDialogFragment.TAG);
            break;
        // Reload downloads both the inbox and the outbox for either role. Only the group inbox,
        // which also refreshes its list loader, is limited to members.
        case R.id.navigationBarRightReloadButton:
            downloadMessageList();
            downloadOutboxMessageList();
            downloadEnqueteList();
            if (!isGroupAdmin) {
                downloadGroupInbox();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Runs the enquete download on a background thread; exceptions are printed and dropped.
     * onPostExecute does nothing, so nothing on screen is changed by this task itself.
     */
    private void downloadEnqueteList() {
        final EnqueteManager enqueteManager = new EnqueteManager(getActivity());
        AsyncTask<Void, Void, Void> downloadEnqueteListTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    enqueteManager.downloadEnqueteList(getGroupId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
            @Override
            protected void onPostExecute(Void result) {
            }
        };
        downloadEnqueteListTask.execute();
    }

    /**
     * Downloads the group's inbox messages in the background, printing and ignoring any exception;
     * no UI work follows.
     */
    private void downloadMessageList() {
        final MessageManager messageManager = new MessageManager(getActivity());
        AsyncTask<Void, Void, Void> downloadMessageListTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    messageManager.downloadInboxMessageList(getGroupId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
            @Override
            protected void onPostExecute(Void result) {
            }
        };
        downloadMessageListTask.execute();

    }

    /**
     * Same pattern as downloadMessageList, but for the outbox. onActivityCreated calls it only for
     * admins; reload calls it for everyone.
     */
    private void downloadOutboxMessageList() {
        final MessageManager messageManager = new MessageManager(getActivity());
        AsyncTask<Void, Void, Void> downloadMessageListTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    messageManager.downloadOutboxMessageList(getGroupId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
            @Override
            protected void onPostExecute(Void result) {
            }
        };
        downloadMessageListTask.execute();
    }

    /**
     * Opens the enquete list for this group; only GROUP_ID is passed, so the list opens without a
     * preselected enquete.
     */
    private void showEnqueteList() {
        Bundle args;
        Fragment fragment;
        args = new Bundle();
        args.putInt("GROUP_ID", getGroupId());

        fragment = new EnqueteListFragment();
        fragment.setArguments(args);

        pushFragment(fragment);
    }

    private void showScheduleList() {
        Bundle args;
        Fragment fragment;
        args = new Bundle();
        args.putInt("GROUP_ID", getGroupId());

        fragment = new GroupScheduleListFragment();
        fragment.setArguments(args);

        pushFragment(fragment);
    }

    /**
     * Opens the inbox (MESSAGE_BOX_MODE 0). Admins get the admin list with the group name plus the
     * admin suffix as sender; members get the plain list with their own stored name. The admin
     * branch needs mGroup, so showGroupInformation must have run.
     */
    private void showMessageBox() {
        Bundle args;
        Fragment fragment;
        args = new Bundle();
        args.putInt("MESSAGE_BOX_MODE", 0);

        args.putInt("GROUP_ID", getGroupId());

        if (isGroupAdmin) {
            fragment = new AdminMessageListFragment();
            args.putString("from_user_name", mGroup.getName() + " 管理者");
        } else {
            fragment = new MessageListFragment();
            ResourceUtil resourceUtil = new ResourceUtil(getActivity());
            String name = resourceUtil.getName();
            args.putString("from_user_name", name);
        }

        fragment.setArguments(args);

        pushFragment(fragment);
    }

    /**
     * Same as showMessageBox but with MESSAGE_BOX_MODE 1 for the outbox.
     */
    private void showOutbox() {
        Bundle args;
        Fragment fragment;
        args = new Bundle();
        args.putInt("MESSAGE_BOX_MODE", 1);
        args.putInt("GROUP_ID", getGroupId());
        if (isGroupAdmin) {
            fragment = new AdminMessageListFragment();
            args.putString("from_user_name", mGroup.getName() + " 管理者");
        } else {
            fragment = new MessageListFragment();
            ResourceUtil resourceUtil = new ResourceUtil(getActivity());
            String name = resourceUtil.getName();
            args.putString("from_user_name", name);
        }

        fragment.setArguments(args);

        pushFragment(fragment);
    }

    /**
     * Downloads the member list behind a loading dialog. On NeedAuthenticationException it
     * broadcasts ACTION_AUTHENTICATE with AUTH_ACTION 3; onPostExecute hides the dialog whether or
     * not the download worked.
     */
    public void getMemberList() {
        Log.trace();
        showLoadingDialog();

        final MemberManager memberManager = new MemberManager(getActivity());

        AsyncTask<Void, Void, Void> downloadMemberListTask = new AsyncTask<Void, Void, Void>() {
            boolean succeeded = false;
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    this.succeeded = memberManager.downloadMembers(getGroupId());
                } catch (IOException e) {
                    hideLoadingDialog();
                    showToast(getString(R.string.error_network_connectivity));
                    e.printStackTrace();
                } catch (HttpUtility.NeedAuthenticationException e) {
                    hideLoadingDialog();
                    Intent intent = new Intent();
                    intent.setAction("ACTION_AUTHENTICATE");
                    intent.putExtra("AUTH_ACTION", 3);
                    getActivity().sendBroadcast(intent);
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                hideLoadingDialog();
            }
        };
        downloadMemberListTask.execute();
    }

    /**
     * Downloads the group and, only when that reports success, reloads groupJson from the database
     * and redraws the header. On failure the dialog is hidden and the old header stays.
     */
    public void updateGroupInfo() {
        showLoadingDialog();

        final GroupManager groupManager = new GroupManager(getActivity());

        AsyncTask<Void, Void, Void> downloadGroupTask = new AsyncTask<Void, Void, Void>() {
            boolean succeeded = false;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    this.succeeded = groupManager.downloadGroup(getGroupId());
                } catch (HttpUtility.NeedAuthenticationException e) {
                    Intent intent = new Intent();
                    intent.setAction("ACTION_AUTHENTICATE");
                    intent.putExtra("AUTH_ACTION", 3);
                    getActivity().sendBroadcast(intent);
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                hideLoadingDialog();
                if (this.succeeded) {
                    groupJson = DatabaseUtil.getGroupJson(getActivity(), getGroupId());
                    showGroupInformation();
                }
            }
        };

        downloadGroupTask.execute();
    }

    /**
     * Does nothing for members. For a type-2 group the dialog is told to offer no emergency
     * option. The target fragment makes the dialog's choice come back to the onSelect methods
     * below.
     */
    private void showSendMessageActionList() {
        if (!isGroupAdmin) {
            return;
        }

        Bundle args = new Bundle();
        if (GroupUtil.getType(getGroupId()) == 2) {
            args.putBoolean("KEY_ALLOW_EMERGENCY", false);
        } else {
            args.putBoolean("KEY_ALLOW_EMERGENCY", true);
        }

        DialogFragment dialog = new SendMessageActionListDialogFragment();
        dialog.setTargetFragment(this, 0);
        dialog.setArguments(args);
        showDialog(dialog, ActionListDialogFragment.TAG);
    }


    private int getGroupId() {
        return groupId;
    }

    /**
     * Reads the admin flag for the current groupId, so groupId must be set before this is called.
     */
    private boolean isGroupAdmin() {
        ResourceUtil resourceUtil = new ResourceUtil(getActivity());
        return resourceUtil.isGroupAdmin(getGroupId());
    }

    /**
     * Opens member selection for a voice message (MESSAGE_TYPE 0) to all recipients, sent under
     * the group name with the admin suffix.
     */
    @Override
    public void onSelectVoiceMessage(Bundle args) {
        Intent intent = new Intent(getActivity(), SelectMemberListActivity.class);
        intent.putExtra("GROUP_ID", getGroupId());
        intent.putExtra("MESSAGE_TYPE", 0);
        intent.putExtra("from_user_name", mGroup.getName() + " 管理者");
        intent.putExtra("MESSAGE_RECIPIENT_ALL", true);
        startActivity(intent);
    }

    /**
     * Same as the voice choice but with MESSAGE_TYPE 1 for a text message.
     */
    @Override
    public void onSelectTextMessage(Bundle args) {
        Intent intent = new Intent(getActivity(), SelectMemberListActivity.class);
        intent.putExtra("GROUP_ID", getGroupId());
        intent.putExtra("MESSAGE_TYPE", 1);
        intent.putExtra("from_user_name", mGroup.getName() + " 管理者");
        intent.putExtra("MESSAGE_RECIPIENT_ALL", true);
        startActivity(intent);
    }

    /**
     * Repeats the dialog's rules here: members and type-2 groups get nothing. Otherwise it asks
     * for confirmation first, and "いいえ" just closes the dialog.
     */
    @Override
    public void onSelectEmergencyVoiceMessage(Bundle args) {
        if (!isGroupAdmin) {
            return;
        }

        if (GroupUtil.getType(getGroupId()) == 2) {
            return;
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle("緊急発信モード").setMessage("緊急発信モードで送信しますか？").setPositiveButton("はい", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clears the stored voice-message settings (background music, title and both sound
                // effects) so the sound form starts empty, then opens the form directly for all
                // recipients, without member selection.
                ResourceUtil resourceUtil = ResourceUtil.getInstance(getActivity());
                resourceUtil.removePreference("voice_message_bgm_id");
                resourceUtil.removePreference("voice_message_bgm_file");
                resourceUtil.removePreference("voice_message_title");
                resourceUtil.removePreference("voice_message_se_01_id");
                resourceUtil.removePreference("voice_message_se_02_id");
                resourceUtil.removePreference("voice_message_bgm_title");
                resourceUtil.removePreference("voice_message_se_01_title");
                resourceUtil.removePreference("voice_message_se_02_title");

                Intent intent = new Intent(getActivity(), SoundFormActivity.class);
                intent.putExtra("GROUP_ID", getGroupId());
                intent.putExtra("MESSAGE_TYPE", 0);
                intent.putExtra("voice_message_emergencty", true);
                intent.putExtra("MESSAGE_RECIPIENT_ALL", true);
                intent.putExtra("from_user_name", mGroup.getName() + " 管理者");
                startActivity(intent);
            }
        }).setNegativeButton("いいえ", null).show();
    }

    /**
     * Builds one CursorLoader per id; an id with no case returns null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;

        switch (id) {
        // Selects the ids of this group's messages with read = 0; only the row count is used, as
        // the badge number.
        case TAG_COUNT_UNREAD_MESSAGE:
            ResourceUtil.getInstance(getActivity()).getUserId();
            String[] projection = new String[] { "id" };
            String[] args_where = { String.valueOf(getGroupId()) };
            String whereClause = "to_group_id" + "=? AND "
                    + "read" + "=0";

            loader = new CursorLoader(getActivity(), KatsuuraProvider.Message.CONTENTS_URI, projection,
                    whereClause, args_where, null);
            break;
        // Selects this group's unanswered enquetes whose deadline is not yet past, compared with
        // SQLite's datetime('now'), which gives the current UTC time as text.
        case TAG_COUNT_ENQUETE:
            projection = new String[] { "id" };
            whereClause = "to_group_id" + "=? AND ";
            whereClause += "deadline" + ">=datetime('now') AND ";
            whereClause += "answered" + "=0";
            args_where = new String[] { String.valueOf(getGroupId()) };

            loader = new CursorLoader(getActivity(), KatsuuraProvider.Enquete.CONTENTS_URI, projection,
                    whereClause, args_where, null);
            break;

        case TAG_GROUP_INFORMATION:
            // A single group row is addressed by adding its id to the content URI, for example id
            // 42 gives ".../42".
            String uri = KatsuuraProvider.Group.CONTENT_URI.toString() + "/" + getGroupId();
            loader = new CursorLoader(getActivity(), Uri.parse(uri), null, null, null, null);
            break;

        case TAG_GROUP_INBOX_ADAPTER:
            GroupBean groupBean = DatabaseUtil.getGroupBean(getActivity(), getGroupId());
            // Takes rows for both the group's area and the group itself, for example areaId 5 and
            // id 42 give "group_id in (5,42)". The sort string carries "limit 10", so at most the
            // 10 newest rows are returned.
            whereClause = String.format("group_id in (%d,%d)", groupBean.areaId, groupBean.id);
            loader = new CursorLoader(getActivity(), KatsuuraProvider.GroupInbox.CONTENTS_URI, null,
                    whereClause, null, "created desc limit 10");
            break;

        default:
            break;
        }

        return loader;
    }

    /**
     * Routes each finished cursor by loader id: the two counts update the badges, and the inbox
     * cursor fills the list.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        int id = loader.getId();

        switch (id) {
        case TAG_COUNT_UNREAD_MESSAGE:
            // A null cursor leaves the badge as it was; a count of 0 hides it.
            if (cursor != null) {
                int count = cursor.getCount();
                if (count > 0) {
                    mMsgBoxBadge.setText(String.valueOf(count));
                    mMsgBoxBadge.show();
                } else {
                    mMsgBoxBadge.hide();
                }
            }

            break;

        case TAG_COUNT_ENQUETE:
            if (cursor != null) {
                int count = cursor.getCount();
                if (count > 0) {
                    mEnqueteBadgeView.setText(String.valueOf(count));
                    mEnqueteBadgeView.show();
                } else {
                    mEnqueteBadgeView.hide();
                }
            }
            break;

        case TAG_GROUP_INBOX_ADAPTER:
            // A new adapter is made for every delivered cursor and replaces the one before; the
            // list lookup is null-checked because the list may not be in the current layout.
            GroupInboxListAdapter adapter = new GroupInboxListAdapter(getActivity(), cursor, 0, false);
            ListView listView = (ListView) getView().findViewById(R.id.listInbox);
            if (listView != null) {
                listView.setFocusable(false);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(this);

                // 親ビューにタッチイベントを横取りさせない
                listView.setOnTouchListener(new View.OnTouchListener() {
                    // Returning false lets the ListView handle the touch as usual after the parent
                    // is told not to intercept it.
                    public boolean onTouch(View v, MotionEvent event) {
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        return false;
                    }
                });
            }

            break;

        default:
            break;
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {


    }

    /**
     * The group id is captured before the task starts. After the download, the inbox loader is
     * restarted only while the fragment is still added to its activity.
     */
    private void downloadGroupInbox() {
        final int GROUP_ID = getGroupId();
        final InboxManager inboxMa = new InboxManager(getActivity());

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                inboxMa.downloadInbox(GROUP_ID);
                return null;
            }

            protected void onPostExecute(Void result) {
                if (WardGroupMenuFragment.this.isAdded()) {
                    getLoaderManager().restartLoader(TAG_GROUP_INBOX_ADAPTER, null, WardGroupMenuFragment.this);
                }
            };
        };

        task.execute();
    }

    /**
     * Handles a link target stored in shared preferences. It returns early when no link is
     * pending, and when the link is for another group it leaves the keys in place. Otherwise the
     * four keys are removed before any other check, so each link is acted on at most once.
     */
    private void processScheme() {
        ResourceUtil resource = ResourceUtil.getInstance(getActivity());
        SharedPreferences sharedPref  = resource.getSharedPreference();
        String urlSchemeParameter = sharedPref.getString("url_scheme_parameter", null);
        if (urlSchemeParameter == null) {
            return;
        }

        Log.i(TAG, urlSchemeParameter);
        int groupId = resource.getPreferenceInteger("url_scheme_group_id", 0);
        int targetId = resource.getPreferenceInteger("url_scheme_target_id", 0);

        String category = resource.getPreferenceString("url_scheme_category", "");
        if (getGroupId() != groupId) {
            return;
        }

        resource.removePreference("url_scheme_parameter");
        resource.removePreference("url_scheme_category");
        resource.removePreference("url_scheme_group_id");
        resource.removePreference("url_scheme_target_id");

        GroupBean group = null;
        // A group id of 0 or less, or one with no row, ends here with the link already consumed.
        if (groupId > 0) {
            group = DatabaseUtil.getGroupBean(getActivity(), groupId);
        }

        if (group == null) {
            return;
        }

        // Only "enquetes", "schedules" and "boards" open screens; any other category is dropped.
        if (category.equals("enquetes")) {
            showEnquete(groupId, targetId);
        } else if (category.equals("schedules")) {
            showSchedule(groupId, targetId);
        } else if (category.equals("boards")) {
            showBoard(groupId, targetId);
        }
    }


    /**
     * Downloads one message, then reads its category from the stored row to pick the text or voice
     * screen. A missing row counts as failure, and nothing is shown unless the whole step worked.
     */
    private void downloadMessage(final int groupId, final int messageId) {
        final MessageManager messageManager = new MessageManager(getActivity());
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            private boolean succeeded;
            private int messageCategoryId;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    this.succeeded = messageManager.downloadMessage(groupId, messageId);
                    if (this.succeeded) {
                        MessageBean messageBean;
                        messageBean = DatabaseUtil.getMessageBean(getActivity(), groupId, messageId);
                        if (messageBean != null) {
                            messageCategoryId = messageBean.messageCategoryId;
                        } else {
                            this.succeeded = false;
                        }
                    }
                } catch (HttpUtility.NeedAuthenticationException e) {
                    Intent intent = new Intent();
                    intent.setAction("ACTION_AUTHENTICATE");
                    intent.putExtra("AUTH_ACTION", 3);
                    getActivity().sendBroadcast(intent);
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (this.succeeded) {
                    showMessage(groupId, messageCategoryId, messageId);
                }
            };
        };
        task.execute();
    }

    /**
     * Commits two transactions in order, the list and then the detail, each on the back stack, so
     * Back from the detail returns to the list and then to this menu. Both screens receive the
     * same bundle, including ENQUETE_ID.
     */
    private void showEnquete(int groupId, int targetId) {
        Bundle args = new Bundle();
        args.putInt("GROUP_ID", groupId);
        args.putInt("ENQUETE_ID", targetId);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment fragment = new EnqueteListFragment();
        fragment.setArguments(args);
        ft.replace(R.id.content, fragment);
        ft.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.addToBackStack(null);
        ft.commit();

        ft = getFragmentManager().beginTransaction();
        fragment = new EnqueteFragment();
        fragment.setArguments(args);
        ft.replace(R.id.content, fragment);
        ft.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.addToBackStack(null);
        ft.commit();

    }

    /**
     * Same two-step push as showEnquete: the board list, then the thread, with BOARD_ID in both
     * bundles.
     */
    private void showBoard(int groupId, int targetId) {
        Bundle args = new Bundle();
        args.putInt("GROUP_ID", groupId);
        args.putInt("BOARD_ID", targetId);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment fragment = new BoardListFragment();
        fragment.setArguments(args);
        ft.replace(R.id.content, fragment);
        ft.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.addToBackStack(null);
        ft.commit();

        ft = getFragmentManager().beginTransaction();
        fragment = new BoardThreadFragment();
        fragment.setArguments(args);
        ft.replace(R.id.content, fragment);
        ft.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Same two-step push: the schedule list, then the schedule, with KEY_SCHEDULE_ID in both
     * bundles.
     */
    private void showSchedule(int groupId, int targetId) {
        Bundle args = new Bundle();
        args.putInt("GROUP_ID", groupId);
        args.putInt("KEY_SCHEDULE_ID", targetId);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment fragment = new GroupScheduleListFragment();
        fragment.setArguments(args);
        ft.replace(R.id.content, fragment);
        ft.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.addToBackStack(null);
        ft.commit();

        ft = getFragmentManager().beginTransaction();
        fragment = new ScheduleFragment();
        fragment.setArguments(args);
        ft.replace(R.id.content, fragment);
        ft.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Pushes the inbox list for the current role, then the message itself. A messageCategoryId of
     * 2 opens the text screen; any other value opens the voice screen.
     */
    private void showMessage(int groupId, int messageCategoryId, int targetId) {
        Bundle args = new Bundle();
        args.putInt("GROUP_ID", groupId);
        args.putInt("MESSAGE_ID", targetId);

        args.putInt("MESSAGE_BOX_MODE", 0);

        FragmentTransaction ft;
        Fragment fragment;
        ft = getFragmentManager().beginTransaction();

        if (isGroupAdmin) {
            fragment = new AdminMessageListFragment();
            args.putString("from_user_name", mGroup.getName() + " 管理者");
            args.putBoolean("is_admin", true);
        } else {
            fragment = new MessageListFragment();
            ResourceUtil resourceUtil = new ResourceUtil(getActivity());
            String name = resourceUtil.getName();
            args.putString("from_user_name", name);
            args.putBoolean("is_admin", false);
        }

        fragment.setArguments(args);
        ft.replace(R.id.content, fragment);
        ft.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.addToBackStack(null);
        ft.commit();

        ft = getFragmentManager().beginTransaction();
        if (messageCategoryId == 2) {
            // テキストメッセージ
            fragment = new TextMessageFragment();
        } else{
            // 音声メッセージ
            fragment = new VoiceMessageFragment();
        }
        fragment.setArguments(args);
        ft.replace(R.id.content, fragment);
        ft.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.addToBackStack(null);
        ft.commit();

    }


    /**
     * Parses the tapped row's "json" column and ignores the tap if it is not valid JSON.
     * message_type picks the screen: 1 message, 2 schedule, 3 enquete, 4 board, and any other
     * value does nothing. For example {"id":7,"message_type":2} opens schedule 7 of this group.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        ListAdapter listAdapter = (ListAdapter) parent.getAdapter();
        Cursor cursor = (Cursor)listAdapter.getItem(position);

        JSONObject json;
        try {
            json = new JSONObject(cursor.getString(cursor.getColumnIndex("json")));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        int targetId = JsonUtility.getInt(json, "id", 0);
        // message_type_id is passed on as the message category that showMessage uses to choose the
        // text or voice screen.
        int messageCategoryId = JsonUtility.getInt(json, "message_type_id", 0);
        int messageCategory = JsonUtility.getInt(json, "message_type", 0);

        switch (messageCategory) {
        case 1:
            showMessage(getGroupId(), messageCategoryId, targetId);
            break;

        case 2:
            showSchedule(getGroupId(), targetId);
            break;

        case 3:
            showEnquete(getGroupId(), targetId);
            break;

        case 4:
            showBoard(getGroupId(), targetId);
            break;

        default:
            break;
        }
    }
}
