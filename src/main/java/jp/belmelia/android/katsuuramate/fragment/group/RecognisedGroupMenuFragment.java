/*
 * Builds a group's menu screen, choosing an admin or member layout from the per-group admin flag
 * that ResourceUtil keeps. onActivityCreated reads the group's cached JSON, wires click listeners,
 * starts background downloads of inbox, outbox, enquete and group-news data, and starts cursor
 * loaders whose results drive the unread-message and enquete badges and the group news list.
 * Button clicks push list fragments. A tapped news item commits a list fragment and then a detail
 * fragment as two back-stacked transactions, so Back returns through the list. Most methods take
 * the group id from the "GROUP_ID" fragment argument through getGroupId.
 */
package jp.belmelia.android.katsuuramate.fragment.group;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
 * 認証済み団体のメニュー画面
 *
 */
public class RecognisedGroupMenuFragment extends BaseFragment implements
        View.OnClickListener,
        SendMessageActionListDialogFragment.OnSelectListener,
        LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener {
    /**
     * Log tag used by onClick.
     */
    private static final String TAG = "RecognisedGroupMenuFragment";

    /**
     * Rebuilt by showGroupInformation from groupJson; the message box, outbox, member list and
     * send-message paths read its name, so they depend on showGroupInformation having run.
     */
    private Group mGroup;

    private static final int REQUEST_CODE_EDIT_GROUP = 1;

    /**
     * Badge attached to msgBoxImageView in onActivityCreated; onLoadFinished shows the
     * unread-message count on it or hides it when the count is zero.
     */
    private BadgeView mMsgBoxBadge;

    /**
     * Badge attached to enqueteImageView; it shows the count of open, unanswered enquetes
     * delivered by the TAG_COUNT_ENQUETE loader.
     */
    private BadgeView mEnqueteBadgeView;

    /**
     * Group record read from the local database. When it is null, onActivityCreated stops before
     * wiring anything. updateGroupInfo reloads it after a successful download.
     */
    private JSONObject groupJson;

    // 管理者かどうか
    private boolean isGroupAdmin = false;

    private static final String TAG_LEAVE_GROUP = "TAG_LEAVE_GROUP";

    /** 各LoadManagerカウンターのタグ */
    private static final int TAG_COUNT_UNREAD_MESSAGE = 100;
    /**
     * Loader ids must be distinct, because onCreateLoader and onLoadFinished tell the queries
     * apart only by id.
     */
    private static final int TAG_COUNT_ENQUETE = 101;

    // グループ情報
    private static final int TAG_GROUP_INFORMATION = 102;

    // 団体プロフィールの公式URL
    private String officialUrl = null;

    // メンバー数更新Loader
    private static final int TAG_MEMBER_COUNT = 103;

    // 団体NEWS更新Loader
    private static final int TAG_GROUP_INBOX_ADAPTER = 105;

    // ユーザーにURLを表示する場合
    private boolean showOfficialUrl = false;

    /**
     * Created in onActivityCreated with ic_spinner as the placeholder, and used to fill the group
     * thumbnail from icon_url.
     */
    private ImageLoader imageLoader;

    /**
     * Picks the layout before any arguments check in onActivityCreated. The admin layout is the
     * one expected to hold the member, send-message and outbox buttons that
     * initializeOnClickListener looks up only for admins.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // getGroupId reads the fragment arguments here, so the fragment must be created with a
        // "GROUP_ID" argument.
        this.isGroupAdmin = this.isGroupAdmin();

        View view = null;
        if(this.isGroupAdmin) {
            view = inflater.inflate(R.layout.fragment_official_admin_group_menu, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_official_group_menu, container, false);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without arguments there is no group id to work with, so the fragment pops itself off the
        // back stack instead of continuing.
        if( this.getArguments() == null) {
            this.popBackStack();
            return;
        }

        // When no group is cached, the method returns here, leaving the screen without listeners,
        // badges, loaders or downloads.
        this.groupJson = DatabaseUtil.getGroupJson(getActivity(), this.getGroupId());
        if(this.groupJson == null){
            return;
        }

        this.isGroupAdmin = this.isGroupAdmin();

        View msgImageView = this.getView().findViewById(R.id.msgBoxImageView);
        // BadgeView is bound to the target view at construction; later calls only change its text
        // and visibility.
        this.mMsgBoxBadge = new BadgeView(getActivity(), msgImageView);

        View enqueteImageView = this.getView().findViewById(R.id.enqueteImageView);
        this.mEnqueteBadgeView = new BadgeView(getActivity(), enqueteImageView);

        this.imageLoader = new ImageLoader(getActivity());
        this.imageLoader.setDefaultImageResource(R.drawable.ic_spinner, true);

        // Listeners are wired before downloads start, so the buttons respond while the background
        // tasks run.
        this.initializeOnClickListener();
        this.downloadMessageList();

        // Non-admins see the group news list. restartLoader first queries whatever news is already
        // stored, and downloadGroupInbox restarts the same loader once fresh news has been
        // fetched. Admins refresh their outbox instead.
        if( ! this.isGroupAdmin) {
            // 団体NEWS一覧表示
            LoaderManager manager = this.getLoaderManager();
            manager.restartLoader(TAG_GROUP_INBOX_ADAPTER, null, this);
            this.downloadGroupInbox();
        } else {
            this.downloadOutboxMessageList();
        }

        // 団体名・団体プロフィール表示
        this.showGroupInformation();
        this.downloadEnqueteList();

        // initLoader reuses an existing loader with the same id, so the badge queries are not
        // rebuilt when this runs again while the loaders are retained.
        LoaderManager loaderManager = getLoaderManager();
        loaderManager.initLoader(TAG_COUNT_UNREAD_MESSAGE, null, this);
        loaderManager.initLoader(TAG_COUNT_ENQUETE, null, this);

        // Both navigation-bar buttons report to this fragment, and their clicks arrive in onClick
        // under the navigation bar ids.
        NavigationBar navigationBar = (NavigationBar) getView().findViewById(R.id.navigationBar);
        navigationBar.showReloadRightButton(this);
        navigationBar.showBackButton(this);
    }

    /**
     * クリックリスナーの初期化
     */
    private void initializeOnClickListener() {
        // Admin-only buttons are wired only when isGroupAdmin is true, so for other users they get
        // no listener from this method.
        if (this.isGroupAdmin) {
            // 管理者だけが押下可能なメンバーボタン
            View memberButton = getView().findViewById(R.id.memberButton);
            View sendMessageButton = getView().findViewById(R.id.sendMessageButton);
            View outBoxButton = getView().findViewById(R.id.outBoxButton);
            memberButton.setOnClickListener(this);
            sendMessageButton.setOnClickListener(this);
            outBoxButton.setOnClickListener(this);
        }

        // These buttons and views are wired for every user, so both layouts need these ids.
        View receivedMsgButton = getView().findViewById(R.id.messageBoxButton);
        View boardButton = getView().findViewById(R.id.boardButton);
        View scheduleButton = getView().findViewById(R.id.scheduleButton);
        View enqueteButton = getView().findViewById(R.id.enqueteButton);
        View groupThumbnailImageView = getView().findViewById(R.id.groupThumbnailImageView);
        View groupInfoLayout = getView().findViewById(R.id.groupInfoLayout);

        receivedMsgButton.setOnClickListener(this);
        boardButton.setOnClickListener(this);
        scheduleButton.setOnClickListener(this);
        enqueteButton.setOnClickListener(this);
        groupThumbnailImageView.setOnClickListener(this);
        groupInfoLayout.setOnClickListener(this);
    }

    /**
     * Reads display fields from groupJson, fills the header, chooses officialUrl and rebuilds
     * mGroup. It runs from onActivityCreated and again from updateGroupInfo after a successful
     * download.
     */
    private void showGroupInformation() {
        // JSONとして保存されたデータを展開
        // 団体名
        String groupName = JsonUtility.getString(this.groupJson, "name");
        // 作成日時
        String logDate = JsonUtility.getString(this.groupJson, "created");
        // プロフィール
        String profile = JsonUtility.getString(this.groupJson, "profile");
        // 都道府県
        String areaName = JsonUtility.getString(this.groupJson, "area_name");
        // 市区町村
        String wardAreaName = JsonUtility.getString(this.groupJson, "ward_area_name");
        // メンバー数
        int memberCount = JsonUtility.getInt(this.groupJson, "member_count", 0);

        // Reformats the creation time from "yyyy-MM-dd HH:mm:ss" into the Japanese year-month-day
        // pattern.
        logDate = Utility.convertDateFormat("yyyy-MM-dd HH:mm:ss", "yyyy年MM月dd日", logDate);

        // 団体プロフィール(公式URL)
        officialUrl = null;
        // The official URL is picked in priority order: url_sp, then url_pc. When both are null or
        // empty, officialUrl stays null, and the news list is later built without the
        // official-site row.
        String urlPc = JsonUtility.getString(this.groupJson, "url_pc");
        String urlSp = JsonUtility.getString(this.groupJson, "url_sp");

        if( urlSp != null && 0 < urlSp.length()) {
            this.officialUrl = urlSp;
        } else if( urlPc != null && 0 < urlPc.length()) {
            this.officialUrl = urlPc;
        }

        TextView groupHeader1TextView = (TextView) getView().findViewById(R.id.groupHeader1TextView);
        TextView groupHeader3TextView = (TextView) getView().findViewById(R.id.groupHeader3TextView);

        int logUserId = ResourceUtil.getInstance(getActivity()).getPreferenceInteger("KEY_USER_ID", 0);
        String logUserUuid = ResourceUtil.getInstance(getActivity()).getPreferenceString("KEY_USER_UUID", "");

        // Admins get the group name with an admin suffix plus the member count, for example
        // "メンバー数：12名" for a member_count of 12. A missing member_count reads as 0.
        if(this.isGroupAdmin) {
            groupHeader1TextView.setText(groupName +  " 管理者");
            groupHeader3TextView.setText("メンバー数：" + String.valueOf(memberCount) + "名");
        } else {
            // When GroupUtil.getType returns 1000, groupName is replaced by the area name built
            // from area_name and ward_area_name. mGroup below then carries that area name too.
            int grouptype = GroupUtil.getType(this.getGroupId());

            if(grouptype == 1000) {
                groupName = StringUtil.makeAreaName(areaName, wardAreaName);

                groupHeader1TextView.setText(groupName);
                groupHeader3TextView.setVisibility(View.GONE);

            } else {
                // For other group types, the member-count text is set but the view is then hidden,
                // so only the name shows.
                groupHeader1TextView.setText(groupName);
                groupHeader3TextView.setText("メンバー数：" + String.valueOf(memberCount) + "名");

                groupHeader3TextView.setVisibility(View.GONE);
            }
        }

        // icon_url defaults to an empty string, and an empty URL skips the image request, so the
        // thumbnail keeps whatever the layout gives it.
        String groupIconUrl = JsonUtility.getString(this.groupJson, "icon_url", "");
        if( ! groupIconUrl.isEmpty()) {
            RoundedCornerImageView thumbnailImageView = (RoundedCornerImageView)getView().findViewById(R.id.groupThumbnailImageView);
            this.imageLoader.DisplayImage(groupIconUrl, thumbnailImageView);
        }

        // A new Group is created on each call, so any earlier instance passed to other screens is
        // not updated.
        this.mGroup = new Group();
        this.mGroup.setGroupId(this.getGroupId());
        this.mGroup.setName(groupName);
        this.mGroup.setProfile(profile);
        this.mGroup.setThumbnailUri(Uri.parse(groupIconUrl));
    }

    /**
     * 画面上の各種ボタンを押下したときの処理を記述する。
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        Log.d(TAG, "onClick: " + v);

        // Dispatches on view id. It covers buttons from both layouts plus the navigation bar, and
        // ids it does not list are ignored.
        switch (v.getId()) {

            case R.id.memberButton:
                showMemberList();
                break;

            case R.id.messageBoxButton:
                showMessageBox();
                break;

            case R.id.boardButton:
                showBoard();
                break;

            case R.id.scheduleButton:
                showScheduleList();
                break;

            case R.id.enqueteButton:
                showEnqueteList();
                break;

            case R.id.sendMessageButton:
                showSendMessageActionList();
                break;

            case R.id.outBoxButton:
                showOutbox();
                break;

            case R.id.groupThumbnailImageView:
                this.showDialogImage();
                break;

            // Reload refreshes inbox, outbox and enquetes for every user. Group news is fetched
            // again only for non-admins, whose layout shows that list.
            case R.id.navigationBarRightReloadButton:
                this.downloadMessageList();
                this.downloadOutboxMessageList();
                this.downloadEnqueteList();
                if( ! this.isGroupAdmin) {
                    this.downloadGroupInbox();
                }
                break;

            case R.id.navigationBarBackIcon:
            case R.id.navigationBarLeftButton:
                this.popBackStack();
                break;

            case R.id.groupInfoLayout:
                this.showGroupPage();
                break;

            default:
                break;
        }
    }

    /**
     * 団体アイコン画像をダイアログで表示
     */
    private void showDialogImage() {

        // Reads icon_url from groupJson again rather than from mGroup, and passes it as a Uri
        // under "URL" to the image dialog.
        String imageUrl = JsonUtility.getString(groupJson, "icon_url", "");
        Bundle arguments = new Bundle();
        arguments.putParcelable("URL", Uri.parse(imageUrl));
        DialogFragment fragment = new DisplayImageDialogFragment();
        fragment.setArguments(arguments);
        showDialog(fragment, DisplayImageDialogFragment.TAG);
    }

    /**
     * アンケートメッセージを受信状況を更新
     */
    private void downloadEnqueteList() {
        // Runs the enquete download on a background thread. Exceptions are only printed and
        // onPostExecute does nothing, so this task never touches the screen directly.
        final EnqueteManager manager = new EnqueteManager(getActivity());

        new AsyncTask<Void, Void, Void>() {

            /* (非 Javadoc)
             * @see android.os.AsyncTask#doInBackground(Params[])
             */
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    manager.downloadEnqueteList(getGroupId());

                } catch(Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            /* (非 Javadoc)
             * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
             */
            @Override
            protected void onPostExecute(Void result) {
            }

        }.execute();
    }

    /**
     * メッセージを受信状況を更新
     */
    private void downloadMessageList() {
        // Downloads the group's inbox message list in the background. Failures are printed and
        // otherwise ignored, and no view is updated from the result.
        final MessageManager manager = new MessageManager(getActivity());

        new AsyncTask<Void, Void, Void>() {

            /* (非 Javadoc)
             * @see android.os.AsyncTask#doInBackground(Params[])
             */
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    manager.downloadInboxMessageList(getGroupId());

                } catch(Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            /* (非 Javadoc)
             * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
             */
            @Override
            protected void onPostExecute(Void result) {
            }

        }.execute();
    }

    /**
     * 送信メッセージの状況を更新
     */
    private void downloadOutboxMessageList() {
        // Downloads the group's outbox message list in the background. Like the other download
        // tasks, its result is not read and errors are only printed.
        final MessageManager manager = new MessageManager(getActivity());

        new AsyncTask<Void, Void, Void>() {

            /* (非 Javadoc)
             * @see android.os.AsyncTask#doInBackground(Params[])
             */
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    manager.downloadOutboxMessageList(getGroupId());

                } catch(Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            /* (非 Javadoc)
             * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
             */
            @Override
            protected void onPostExecute(Void result) {
            }

        }.execute();
    }

    /**
     * 掲示板を表示
     */
    private void showBoard() {

        // The board list needs only the group id and is pushed onto the back stack through
        // pushFragment.
        Bundle args = new Bundle();
        args.putInt("GROUP_ID", this.getGroupId());

        Fragment fragment = new BoardListFragment();
        fragment.setArguments(args);

        this.pushFragment(fragment);
    }

    /**
     * Opens the group page for the same group id when the group info area is tapped.
     */
    private void showGroupPage() {

        Bundle args = new Bundle();
        args.putInt("GROUP_ID", this.getGroupId());

        Fragment fragment = new GroupPageFragment();
        fragment.setArguments(args);

        this.pushFragment(fragment);
    }

    /**
     * アンケートを表示
     */
    private void showEnqueteList() {

        // Opens the enquete list for this group via pushFragment.
        Bundle args = new Bundle();
        args.putInt("GROUP_ID", this.getGroupId());

        Fragment fragment = new EnqueteListFragment();
        fragment.setArguments(args);

        this.pushFragment(fragment);
    }

    /**
     * 予定表を表示
     */
    private void showScheduleList() {

        // Opens the group schedule list for this group via pushFragment.
        Bundle args = new Bundle();
        args.putInt("GROUP_ID", this.getGroupId());

        Fragment fragment = new GroupScheduleListFragment();
        fragment.setArguments(args);

        this.pushFragment(fragment);
    }

    /**
     * 受信箱を表示
     */
    private void showMessageBox() {

        // MESSAGE_BOX_MODE 0 selects the inbox, and showOutbox passes 1. Admins get the admin list
        // with the group name plus an admin suffix as sender, while members get their own name
        // from ResourceUtil.
        Bundle args = new Bundle();
        args.putInt("MESSAGE_BOX_MODE", 0);
        args.putInt("GROUP_ID", this.getGroupId());
        Fragment fragment;

        if (this.isGroupAdmin) {
            fragment = new AdminMessageListFragment();
            args.putString("from_user_name", this.mGroup.getName() + " 管理者");
        } else {
            fragment = new MessageListFragment();
            args.putString("from_user_name", new ResourceUtil(getActivity()).getName());
        }
        fragment.setArguments(args);

        this.pushFragment(fragment);
    }

    /**
     * 送信箱を表示
     */
    private void showOutbox() {

        Bundle args = new Bundle();
        // Same as showMessageBox except MESSAGE_BOX_MODE is 1, which selects the outbox.
        args.putInt("MESSAGE_BOX_MODE", 1);
        args.putInt("GROUP_ID", this.getGroupId());
        Fragment fragment;

        if (this.isGroupAdmin) {
            fragment = new AdminMessageListFragment();
            args.putString("from_user_name", this.mGroup.getName() + " 管理者");
        } else {
            fragment = new MessageListFragment();
            args.putString("from_user_name", new ResourceUtil(getActivity()).getName());
        }
        fragment.setArguments(args);

        this.pushFragment(fragment);
    }

    /**
     * メンバーを表示
     */
    private void showMemberList() {

        Bundle args = new Bundle();
        // Passes the whole Group parcelable built by showGroupInformation rather than just the id.
        args.putParcelable("GROUP", this.mGroup);

        Fragment fragment = new GroupMemberListInvisibleFragment();
        fragment.setArguments(args);

        this.pushFragment(fragment);
    }

    /**
     * Shows a loading dialog and downloads the member list. An IOException shows a network error
     * toast, and NeedAuthenticationException broadcasts ACTION_AUTHENTICATE with AUTH_ACTION 3 so
     * a receiver can re-authenticate. onPostExecute hides the dialog in every outcome.
     */
    public void getMemberList() {
        Log.trace();

        this.showLoadingDialog();

        final MemberManager memberManager = new MemberManager(getActivity());

        new AsyncTask<Void, Void, Void>() {

            boolean succeeded = false;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    succeeded = memberManager.downloadMembers(getGroupId());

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

        }.execute();
    }

    /**
     * 団体情報を表示
     */
    public void updateGroupInfo() {

        // Downloads the group with a loading dialog. Only on success does it reload groupJson from
        // the database and redraw the header through showGroupInformation, so the header shows
        // what downloadGroup stored.
        this.showLoadingDialog();
        final GroupManager groupManager = new GroupManager(getActivity());

        new AsyncTask<Void, Void, Void>() {

            boolean succeeded = false;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    succeeded = groupManager.downloadGroup(getGroupId());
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
                if (succeeded) {
                    groupJson = DatabaseUtil.getGroupJson(getActivity(), getGroupId());
                    showGroupInformation();
                }
            }

        }.execute();
    }


    /**
     * メッセージ送信種別選択ダイアログ表示
     */
    private void showSendMessageActionList() {

        // 管理者以外はメッセージを送信しないようにする。
        if(!this.isGroupAdmin) {
            return;
        }

        // KEY_ALLOW_EMERGENCY is false for this dialog. setTargetFragment lets the dialog call
        // back into this fragment's OnSelectListener methods.
        Bundle args = new Bundle();
        args.putBoolean("KEY_ALLOW_EMERGENCY", false);

        DialogFragment dialog = new SendMessageActionListDialogFragment();
        dialog.setTargetFragment(this, 0);
        dialog.setArguments(args);
        showDialog(dialog, ActionListDialogFragment.TAG);
    }

    /**
     * Bundle.getInt returns 0 when "GROUP_ID" is absent. getArguments is null when no arguments
     * were set, so onActivityCreated checks for that before the first call.
     */
    private int getGroupId() {

        Bundle args = getArguments();
        int groupId = args.getInt("GROUP_ID");

        return groupId;
    }

    /**
     * 現在選択中の団体のユーザーが管理者かどうかを取得します
     *
     * @return 管理者であれば true
     */
    private boolean isGroupAdmin() {

        // The admin flag is looked up per group id in ResourceUtil, so a user can be admin of one
        // group and a member of another.
        int groupId = this.getGroupId();
        boolean isGroupAdmin = new ResourceUtil(getActivity()).isGroupAdmin(groupId);
        return isGroupAdmin;
    }

    @Override
    public void onSelectVoiceMessage(Bundle args) {

        // Voice messages go through member selection with MESSAGE_TYPE 0, addressed to all
        // recipients and sent under the group name with an admin suffix. The incoming args are not
        // used.
        Intent intent = new Intent(getActivity(), SelectMemberListActivity.class);
        intent.putExtra("GROUP_ID", getGroupId());
        intent.putExtra("MESSAGE_TYPE", 0);
        intent.putExtra("from_user_name", this.mGroup.getName() + " 管理者");
        intent.putExtra("MESSAGE_RECIPIENT_ALL", true);
        startActivity(intent);
    }

    @Override
    public void onSelectTextMessage(Bundle args) {

        // Same as the voice path, but MESSAGE_TYPE 1 marks a text message.
        Intent intent = new Intent(getActivity(), SelectMemberListActivity.class);
        intent.putExtra("GROUP_ID", getGroupId());
        intent.putExtra("MESSAGE_TYPE", 1);
        intent.putExtra("from_user_name", this.mGroup.getName() + " 管理者");
        intent.putExtra("MESSAGE_RECIPIENT_ALL", true);
        startActivity(intent);
    }

    @Override
    public void onSelectEmergencyVoiceMessage(Bundle args) {

        // Only admins can start an emergency send; others return without a dialog.
        if (!this.isGroupAdmin) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("緊急発信モード");
        builder.setMessage("緊急発信モードで送信しますか？");
        builder.setPositiveButton("はい", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Clears the stored voice-message title, background music and sound-effect choices
                // so the sound form opens empty. It then opens SoundFormActivity directly for all
                // recipients with the emergency flag, skipping member selection.
                int groupId = getGroupId();
                ResourceUtil res = ResourceUtil.getInstance(getActivity());
                res.removePreference("voice_message_bgm_id");
                res.removePreference("voice_message_bgm_file");
                res.removePreference("voice_message_title");
                res.removePreference("voice_message_se_01_id");
                res.removePreference("voice_message_se_02_id");
                res.removePreference("voice_message_bgm_title");
                res.removePreference("voice_message_se_01_title");
                res.removePreference("voice_message_se_02_title");

                Intent intent = new Intent(getActivity(), SoundFormActivity.class);
                intent.putExtra("GROUP_ID", groupId);
                intent.putExtra("MESSAGE_TYPE", 0);
                intent.putExtra("voice_message_emergencty", true);
                intent.putExtra("MESSAGE_RECIPIENT_ALL", true);
                intent.putExtra("from_user_name", mGroup.getName() + " 管理者");
                startActivity(intent);
            }
        });
        builder.setNegativeButton("いいえ", null);
        builder.show();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Each loader id maps to one query; the id arrives back in onLoadFinished through
        // loader.getId().
        switch (id) {
            case TAG_COUNT_UNREAD_MESSAGE: {
                ResourceUtil resource = ResourceUtil.getInstance(getActivity());
                int userId = resource.getUserId();
                String selection = null;
                String[] selectionArgs = null;
                String[] projection;

                // ユーザーモード
                projection = new String[] { "id" };
                // The group id is bound as a selection argument, so only unread messages addressed
                // to this group are counted. Only the id column is projected, because just the row
                // count is used.
                selectionArgs = new String[] { String.valueOf(getGroupId()) };
                selection = "to_group_id=? AND ";
                selection += "read=0";
                Uri messageBoxUri = KatsuuraProvider.Message.CONTENTS_URI;

                CursorLoader loader = new CursorLoader(getActivity(), messageBoxUri, projection, selection,
                        selectionArgs, null);

                return loader;
            }
            case TAG_COUNT_ENQUETE: {
                String selection = null;
                String[] selectionArgs = null;
                String[] projection;

                projection = new String[] { "id" };
                // Counts enquetes for this group whose deadline has not passed and that are
                // unanswered. SQLite's datetime('now') is in UTC, so the stored deadline is
                // compared as a UTC text timestamp.
                selectionArgs = new String[] { String.valueOf(getGroupId()) };
                selection = "to_group_id=? AND ";
                selection += "deadline>=datetime('now') AND ";
                selection += "answered=0";

                Uri scheduleBoxUri = KatsuuraProvider.Enquete.CONTENTS_URI;
                CursorLoader loader = new CursorLoader(getActivity(), scheduleBoxUri, projection, selection,
                        selectionArgs, null);

                return loader;
            }
            case TAG_GROUP_INFORMATION: {
                // Builds the group's item URI by appending "/" and the group id to the group
                // content URI, for example id 42 gives ".../42", and loads all columns.
                Uri groupUri = KatsuuraProvider.Group.CONTENT_URI;
                StringBuilder sb = new StringBuilder();
                sb.append(groupUri.toString());
                sb.append("/");
                sb.append(this.getGroupId());

                CursorLoader loader = new CursorLoader(getActivity(), Uri.parse(sb.toString()), null, null, null, null);
                return loader;
            }
            case TAG_GROUP_INBOX_ADAPTER: {
                CursorLoader loader = null;
                // Shows news for both the group and its area. For areaId 5 and id 42 the selection
                // is "group_id in (5,42)". The limit travels inside the sort order, so at most 10
                // newest-modified rows come back. With no cached group bean the loader is null.
                GroupBean groupBean = DatabaseUtil.getGroupBean(getActivity(), this.getGroupId());
                if (groupBean != null) {
                    String selection = String.format("group_id in (%d,%d)", groupBean.areaId, groupBean.id);
                    String sortOrder = "modified desc limit 10";
                    loader = new CursorLoader(getActivity(), KatsuuraProvider.GroupInbox.CONTENTS_URI, null, selection,
                            null, sortOrder);
                }
                return loader;
            }
            default:
                break;
        }
        // Unknown ids produce no loader.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        // Routes each finished query to its view by loader id.
        switch (loader.getId()) {
            case TAG_COUNT_UNREAD_MESSAGE: {
                // A row count above zero is written onto the badge and shown; zero hides the
                // badge, and a null cursor leaves it unchanged.
                if (cursor != null) {
                    int count = cursor.getCount();
                    if (count > 0) {
                        this.mMsgBoxBadge.setText(String.valueOf(count));
                        this.mMsgBoxBadge.show();
                    } else {
                        this.mMsgBoxBadge.hide();
                    }
                }
                break;
            }
            case TAG_COUNT_ENQUETE: {
                if (cursor != null) {
                    // Same badge rule as for messages, applied to the enquete count.
                    int count = cursor.getCount();
                    if (count > 0) {
                        this.mEnqueteBadgeView.setText(String.valueOf(count));
                        this.mEnqueteBadgeView.show();
                    } else {
                        this.mEnqueteBadgeView.hide();
                    }
                }
                break;
            }
            case TAG_GROUP_INBOX_ADAPTER: {

                // The flag follows officialUrl as it stands when the news loads. onItemClick
                // treats position 0 as the official-site entry when it is true.
                if(this.officialUrl != null) {
                    this.showOfficialUrl = true;
                } else {
                    this.showOfficialUrl = false;
                }

                // 団体NEWS一覧更新
                GroupInboxListAdapter inboxAdapter = new GroupInboxListAdapter(getActivity(), cursor, 0, this.showOfficialUrl);
                // The adapter is rebuilt on every load. The null check lets a layout without
                // listInbox skip the list setup.
                ListView listView = (ListView)getView().findViewById(R.id.listInbox);
                if(listView != null) {

                    listView.setFocusable(false);
                    listView.setAdapter(inboxAdapter);
                    listView.setOnItemClickListener(this);

                    // 親ビューにタッチイベントを奪われないようにする
                    listView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // On each touch, the parent is asked not to intercept events, so an
                            // enclosing scroll view does not take the list's scrolling. Returning
                            // false lets the ListView still handle the event.
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            return false;
                        }
                    });
                }
                break;
            }

            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * 団体NEWSリストを更新します
     */
    private void downloadGroupInbox() {
        // Downloads group news in the background. On success, the news loader is restarted so the
        // list queries the refreshed rows.
        final int groupId = this.getGroupId();
        final InboxManager inboxManager = new InboxManager(getActivity());
        new AsyncTask<Void, Void, Void>() {

            boolean succeeded = false;

            @Override
            protected Void doInBackground(Void... params) {

                succeeded = inboxManager.downloadInbox(groupId);

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {

                if (succeeded) {
                    // The task can finish after the fragment is detached, and getLoaderManager is
                    // used only while the fragment is still added.
                    if (RecognisedGroupMenuFragment.this.isAdded()) {
                        LoaderManager loaderManager = getLoaderManager();
                        loaderManager.restartLoader(TAG_GROUP_INBOX_ADAPTER, null, RecognisedGroupMenuFragment.this);
                    }
                }
            }
        }.execute();
    }

    /**
     * Downloads one message, then reads it back from the database to learn its category. A missing
     * row counts as failure. On success onPostExecute opens it through showMessage, and an auth
     * error broadcasts ACTION_AUTHENTICATE.
     */
    private void downloadMessage(final int groupId, final int messageId) {
        final MessageManager messageManager = new MessageManager(getActivity());

        new AsyncTask<Void, Void, Void>() {

            private int messageCategoryId; // 1 = 音声
            // 2 = テキスト
            private boolean succeeded;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    succeeded = messageManager.downloadMessage(groupId, messageId);
                    if (succeeded) {
                        MessageBean bean = DatabaseUtil.getMessageBean(getActivity(), groupId, messageId);
                        if (bean != null) {
                            this.messageCategoryId = bean.messageCategoryId;
                        } else {
                            succeeded = false;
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
                if (succeeded) {
                    showMessage(groupId, this.messageCategoryId, messageId);
                }
            }

        }.execute();
    }

    /**
     * Commits the enquete list and then the enquete detail as separate back-stacked transactions.
     * Back from the detail lands on the list, and a second Back returns to this menu. Both
     * fragments get the same arguments, including ENQUETE_ID.
     */
    private void showEnquete(int groupId, int enqueteId) {
        Bundle arguments = new Bundle();
        arguments.putInt("GROUP_ID", groupId);
        arguments.putInt("ENQUETE_ID", enqueteId);

        // 一覧をバックスタックに積んでから詳細を表示
        FragmentTransaction enquiryListFragmentTransaction = getFragmentManager().beginTransaction();
        Fragment enqueteListFragment = new EnqueteListFragment();
        enqueteListFragment.setArguments(arguments);
        enquiryListFragmentTransaction.replace(R.id.content, enqueteListFragment);
        enquiryListFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        enquiryListFragmentTransaction.addToBackStack(null);
        enquiryListFragmentTransaction.commit();

        FragmentTransaction enquiryFragmentTransaction = getFragmentManager().beginTransaction();
        Fragment enqueteFragment = new EnqueteFragment();
        enqueteFragment.setArguments(arguments);
        enquiryFragmentTransaction.replace(R.id.content, enqueteFragment);
        enquiryFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        enquiryFragmentTransaction.addToBackStack(null);
        enquiryFragmentTransaction.commit();
    }

    /**
     * Same two-step pattern as showEnquete: board list first, then the thread given by BOARD_ID,
     * each on the back stack.
     */
    private void showBoard(int groupId, int boardId) {
        Bundle arguments = new Bundle();
        arguments.putInt("GROUP_ID", groupId);
        arguments.putInt("BOARD_ID", boardId);

        // 一覧をバックスタックに積んでから詳細を表示
        FragmentTransaction boardListFragmentTransaction = getFragmentManager().beginTransaction();
        Fragment boardListFragment = new BoardListFragment();
        boardListFragment.setArguments(arguments);
        boardListFragmentTransaction.replace(R.id.content, boardListFragment);
        boardListFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        boardListFragmentTransaction.addToBackStack(null);
        boardListFragmentTransaction.commit();

        FragmentTransaction boardFragmentTransaction = getFragmentManager().beginTransaction();
        Fragment boardFragment = new BoardThreadFragment();
        boardFragment.setArguments(arguments);
        boardFragmentTransaction.replace(R.id.content, boardFragment);
        boardFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        boardFragmentTransaction.addToBackStack(null);
        boardFragmentTransaction.commit();
    }

    /**
     * Schedule list first, then the schedule named by KEY_SCHEDULE_ID, each committed to the back
     * stack so Back walks back through the list.
     */
    private void showSchedule(int groupId, int scheduleId) {
        Bundle arguments = new Bundle();
        arguments.putInt("GROUP_ID", groupId);
        arguments.putInt("KEY_SCHEDULE_ID", scheduleId);

        // 一覧をバックスタックに積んでから詳細を表示
        FragmentTransaction groupScheduleListFragmentTransaction = getFragmentManager().beginTransaction();
        Fragment groupScheduleListFragment = new GroupScheduleListFragment();
        groupScheduleListFragment.setArguments(arguments);
        groupScheduleListFragmentTransaction.replace(R.id.content, groupScheduleListFragment);
        groupScheduleListFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        groupScheduleListFragmentTransaction.addToBackStack(null);
        groupScheduleListFragmentTransaction.commit();

        FragmentTransaction scheduleFragmentTransaction = getFragmentManager().beginTransaction();
        Fragment scheduleFragment = new ScheduleFragment();
        scheduleFragment.setArguments(arguments);
        scheduleFragmentTransaction.replace(R.id.content, scheduleFragment);
        scheduleFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        scheduleFragmentTransaction.addToBackStack(null);
        scheduleFragmentTransaction.commit();
    }

    /**
     * メッセージ表示
     *
     * @param groupId
     * @param messageTypeId
     * @param messageId
     */
    private void showMessage(int groupId, int messageTypeId, int messageId) {

        // MESSAGE_BOX_MODE 0 opens the inbox list under the detail. is_admin and from_user_name
        // follow the same admin and member split as showMessageBox.
        Bundle arguments = new Bundle();
        arguments.putInt("GROUP_ID", groupId);
        arguments.putInt("MESSAGE_ID", messageId);
        arguments.putInt("MESSAGE_BOX_MODE", 0);

        // メッセージ一覧画面を先に表示
        FragmentTransaction messageListFragmentTransaction = getFragmentManager().beginTransaction();
        Fragment messageListFragment;
        if (this.isGroupAdmin) {
            messageListFragment = new AdminMessageListFragment();
            arguments.putString("from_user_name", this.mGroup.getName() + " 管理者");
            arguments.putBoolean("is_admin", true);
        } else {
            messageListFragment = new MessageListFragment();
            arguments.putString("from_user_name", new ResourceUtil(getActivity()).getName());
            arguments.putBoolean("is_admin", false);
        }
        messageListFragment.setArguments(arguments);
        // replace fragment
        messageListFragmentTransaction.replace(R.id.content, messageListFragment);
        messageListFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        messageListFragmentTransaction.addToBackStack(null);
        messageListFragmentTransaction.commit();

        // メッセージ詳細を次に表示
        FragmentTransaction messageFragmentTransaction = getFragmentManager().beginTransaction();
        Fragment messageFragment;
        // Only type 2 opens the text view. Any other value opens the voice view, including 0,
        // which onItemClick uses when message_type_id is missing.
        if (messageTypeId == 2) {

            messageFragment = new TextMessageFragment();
        } else {

            messageFragment = new VoiceMessageFragment();
        }
        messageFragment.setArguments(arguments);
        // replace fragment
        messageFragmentTransaction.replace(R.id.content, messageFragment);
        messageFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        messageFragmentTransaction.addToBackStack(null);
        messageFragmentTransaction.commit();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        //	「公式HPを開く」のクリック処理
        if(this.showOfficialUrl == true && position == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
            builder
                    .setTitle("確認")
                    .setMessage(String.format("【%s】の公式ホームページをブラウザで開きます。よろしいですか？", this.mGroup.getName()))
                    .setPositiveButton("はい", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Uri uri = Uri.parse(officialUrl);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton("いいえ", null)
                    .show();

            return;
        }

        // The adapter item is a Cursor positioned on the tapped row, whose "json" column holds the
        // news item.
        Cursor cursor = (Cursor) parent.getAdapter().getItem(position);

        JSONObject json = null;
        try {
            // Malformed JSON ends the click after printing the error, so nothing opens.
            json = new JSONObject(cursor.getString(cursor.getColumnIndex("json")));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        int groupId = this.getGroupId();
        // The same "id" field is used as a message, schedule, enquete or board id depending on
        // message_type. Missing fields default to 0.
        int messageId = JsonUtility.getInt(json, "id", 0);
        int messageTypeId = JsonUtility.getInt(json, "message_type_id", 0);
        int groupInboxTypeId = JsonUtility.getInt(json, "message_type", 0);


        // message_type picks the detail screen: 1 message, 2 schedule, 3 enquete, 4 board. Any
        // other value is ignored.
        switch(groupInboxTypeId) {

            case 1: {
                // メッセージ
                this.showMessage(groupId, messageTypeId, messageId);
                break;
            }
            case 2: {
                // スケジュール
                this.showSchedule(groupId, messageId);
                break;
            }
            case 3: {
                // アンケート
                this.showEnquete(groupId, messageId);
                break;
            }
            case 4: {
                // 掲示板
                this.showBoard(groupId, messageId);
                break;
            }
            default:
                break;
        }
    }

}
