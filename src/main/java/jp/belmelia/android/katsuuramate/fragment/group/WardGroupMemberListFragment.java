/*
 * Shows the members of the group passed under "GROUP" in the arguments, and lets a user who can
 * edit that group remove members. onActivityCreated reads the group, sets up the banner and
 * navigation bar, and starts a background member download. It then attaches an adapter with no
 * cursor and starts loader 1, which fills the list from the content provider. A long press opens
 * an action list, and choosing removal opens a confirmation dialog. Confirming runs leaveGroup in
 * the background, then reloads, broadcasts a group-list update, and either goes to the top screen
 * or shows a completion alert. mGroup and _groupId are set in onActivityCreated, and every later
 * callback reads them.
 */
package jp.belmelia.android.katsuuramate.fragment.group;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.adapter.GroupMemberListAdapter;
import jp.belmelia.android.katsuuramate.fragment.BaseListFragment;
import jp.belmelia.android.katsuuramate.fragment.dialog.ActionListDialogFragment;
import jp.belmelia.android.katsuuramate.fragment.dialog.ConfirmDialogFragment;
import jp.belmelia.android.katsuuramate.fragment.dialog.MemberActionListDialogFragment;
import jp.belmelia.android.katsuuramate.manager.GroupManager;
import jp.belmelia.android.katsuuramate.manager.MemberManager;
import jp.belmelia.android.katsuuramate.object.Group;
import jp.belmelia.android.katsuuramate.provider.KatsuuraProvider;
import jp.belmelia.android.katsuuramate.runnable.InviteActionListRunnable;
import jp.belmelia.android.katsuuramate.util.HttpUtility;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;
import jp.belmelia.android.katsuuramate.view.GroupairBannerView;
import jp.belmelia.android.katsuuramate.view.NavigationBar;

/**
 * グループメンバ一覧
 */
public class WardGroupMemberListFragment extends BaseListFragment implements
        LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener,
        AdapterView.OnItemLongClickListener,
        MemberActionListDialogFragment.OnSelectListener,
        ConfirmDialogFragment.OnConfirmListener {

    private static final String TAG = WardGroupMemberListFragment.class.getSimpleName();

    /** 確認ダイアログ */
    private static final String TAG_DO_REMOVE_MEMBER = "REMOVE_MEMBER";

    /**ハンドラ */
    private Handler mHandler = new Handler();

    /**
     * Set from the arguments in onActivityCreated; supplies the title, the edit permission check
     * and the group name in the removal message.
     */
    private Group mGroup;

    /** グループID */
    private int _groupId;

    /** 表示するコンテントを持つアダプタ */
    private GroupMemberListAdapter mAdapter;

    /** Fragment生成処理 */
    @Override
    public View onCreateViewSafe(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_member_list, container, false);
    }

    /** Fragment生成後のセットアップ
     * <p/>
     * - {@link #getLoaderManager()}: コンテントのローダ
     * - {@link #getListAdapter()}: アダプタ
     * - {@link #getListView()}: ListFragmentに設定されているListView
     *
     * @param savedInstanceState
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        // With no arguments there is no group to show, so the screen leaves before any view or
        // loader setup.
        if(args==null){
            popBackStack();
            return;
        }

        // Assumes "GROUP" is present whenever arguments exist; the id is cached because
        // onCreateLoader and the download task both need it.
        mGroup = args.getParcelable("GROUP");
        _groupId = mGroup.getGroupId();

        GroupairBannerView banner = (GroupairBannerView) getView().findViewById(R.id.bannerView);
        banner.reloadBanner();

        NavigationBar navigationBar = (NavigationBar) getView().findViewById(R.id.navigationBar);
        navigationBar.showReloadLeftButton(this);
        navigationBar.setRightButtonText(getString(R.string.invite));
        navigationBar.setRightButtonOnClickListener(this);
        navigationBar.showBackButton(this);
        navigationBar.setTitleText(mGroup.getName());

        // The download runs on a background thread while the loader below reads whatever rows the
        // provider already holds.
        downloadMemberList();

        // Created with a null cursor, so the list stays empty until onLoadFinished swaps a cursor
        // in.
        mAdapter = new GroupMemberListAdapter(getActivity(), null, 2, R.layout.item_member );
        setListAdapter(mAdapter);
        ListView listView = getListView();

        // The bundle passed here is not used by onCreateLoader, which builds its query from
        // _groupId.
        getLoaderManager().initLoader(1, getArguments(), this);
        listView.setOnItemLongClickListener(this);

    }

    /**
     * Shows a loading dialog, calls downloadMembers on an AsyncTask thread, and hides the dialog
     * in onPostExecute on the UI thread.
     */
    private void downloadMemberList(){
        showLoadingDialog(false);

        final MemberManager memberManager = new MemberManager(getActivity());
        new AsyncTask<Void,Void,Void>() {
            boolean succeeded = false;

            @Override
            protected Void doInBackground(Void... params) {

                try {
                    succeeded = memberManager.downloadMembers(_groupId);
                }catch(HttpUtility.NeedAuthenticationException e){
                    // An authentication failure is reported as an ACTION_AUTHENTICATE broadcast
                    // with AUTH_ACTION 3 instead of a toast.
                    Intent intent = new Intent();
                    intent.setAction("ACTION_AUTHENTICATE");
                    intent.putExtra("AUTH_ACTION", 3);
                    getActivity().sendBroadcast(intent);
                    e.printStackTrace();
                }catch (Exception e){
                    hideLoadingDialog();
                    showToast(getString(R.string.error_network_connectivity));
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Runs after doInBackground returns, whether the download succeeded or threw, so
                // the dialog is dismissed in every case.
                hideLoadingDialog();
            }
        }.execute();

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.navigationBarBackIcon:
            // The back icon and the left navigation button share this branch and both pop the back
            // stack.
            case R.id.navigationBarLeftButton:{
                popBackStack();
                break;
            }
            case R.id.navigationBarRightButton:{
                // Posting to mHandler runs the invite action list after the current click callback
                // has returned.
                InviteActionListRunnable addMemberRunnable = new InviteActionListRunnable(getActivity(), getGroupId());
                mHandler.post(addMemberRunnable);
                break;


            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // The URI is the group-member content URI with the group id appended; for example, group
        // 42 gives ".../42". A null projection asks for all columns, and the rows are sorted by
        // user_id.
        Uri uri = Uri.parse(KatsuuraProvider.GroupMember.CONTENTS_URI.toString()+"/"+String.valueOf(_groupId));
        CursorLoader loader = new CursorLoader(getActivity(), uri, null, null, null, "user_id");
        return loader;
    }

    /**
     * Swaps the new cursor into the adapter on the UI thread.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, final Cursor cursor) {

        //差し替え前のカーソルは閉じる
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Cursor c = mAdapter.swapCursor(cursor);
                // The previous cursor is closed only when it is a different object, because
                // closing the one just installed would empty the list.
                if(c!=null && c!=cursor) c.close();
            }
        });
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the adapter from the loader's data and closes the cursor it held.
        final Cursor c = mAdapter.swapCursor(null);
        if(c!=null) c.close();
    }

    private int getGroupId(){
        // Reads mGroup directly, which gives the same value as the cached _groupId.
        return mGroup.getGroupId();
    }

    /**
     * リストの長押し
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
        // The row's ViewHolder, stored as the view tag by the adapter, supplies the member's user
        // id.
        GroupMemberListAdapter.ViewHolder holder = (GroupMemberListAdapter.ViewHolder) view.getTag();
        showMemberRemoveActionList(holder.userId);
        return false;
    }

    /**
     * メンバのタップリストを表示
     */
    private void showMemberRemoveActionList(int userId){
        // The stored KEY_USER_UUID, defaulting to "", decides through canEdit whether the action
        // list appears; otherwise the long press does nothing.
        String uuid = ResourceUtil.getInstance(getActivity()).getPreferenceString("KEY_USER_UUID","");
        if(mGroup.canEdit(uuid)){ //管理者のみ

            Bundle bundle = new Bundle();
            // onConfirmButtonClick later reads these same two keys from the bundle it receives.
            bundle.putInt("KEY_USER_ID",userId); //userId
            bundle.putInt("GROUP_ID",_groupId); //GroupId

            DialogFragment dialog = new MemberActionListDialogFragment();
            // The target fragment lets the dialog call onSelectRemoveMember back on this fragment.
            dialog.setTargetFragment(this,0);
            dialog.setArguments(bundle);
            showDialog(dialog,ActionListDialogFragment.TAG);

        }
    }

    /**
     * メンバー削除アクションのクリック
     */
    @Override
    public void onSelectRemoveMember(Bundle bundle) {
        // Adds the dialog text to the received bundle, so the member and group ids it carries
        // reach the confirmation callback.
        bundle.putString("MESSAGE", String.format(getString(R.string.str_realy_remove_from_group), mGroup.getName()));
        bundle.putString("POSITIVE_BUTTON", getString(R.string.word_yes));
        bundle.putString("NEGATIVE_BUTTON", getString(R.string.word_no));
        bundle.putString("TAG", TAG_DO_REMOVE_MEMBER);

        ConfirmDialogFragment confirm = new ConfirmDialogFragment();
        confirm.setArguments(bundle);
        confirm.setTargetFragment(this,0);
        showDialog(confirm,TAG_DO_REMOVE_MEMBER);
    }

    /**
     * ダイアログの返答
     */
    @Override
    public void onConfirmButtonClick(String tag, Bundle bundle) {
        // Only the removal confirmation is handled; other tags are ignored.
        if(tag.equals(TAG_DO_REMOVE_MEMBER)){
            // Defaults to 0 when no user id is stored; compared below to detect removing oneself.
            final int myUserId = ResourceUtil.getInstance(getActivity()).getPreferenceInteger("KEY_USER_ID", 0);
            final int userId = bundle.getInt("KEY_USER_ID");
            final int groupId = bundle.getInt("GROUP_ID");
            final GroupManager groupManager = new GroupManager(getActivity());
            // The application context is captured so the broadcast can still be sent if the
            // fragment has been detached by the time onPostExecute runs.
            final Context appContext = getActivity().getApplicationContext();

            new AsyncTask<Void,Void,Void>(){
                boolean succeeded = false;

                @Override
                protected Void doInBackground(Void... params) {
                    try{
                        // Any exception leaves succeeded false, so onPostExecute does nothing
                        // beyond hiding the dialog.
                        succeeded = groupManager.leaveGroup(groupId, userId);
                    }catch(HttpUtility.HttpPostException e){
                        showToast(getString(R.string.error_network_connectivity));
                        e.printStackTrace();

                    }catch(Exception e){
                        showToast(getString(R.string.error_network_connectivity));
                        e.printStackTrace();
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    hideLoadingDialog();
                    if(succeeded){
                        // The list is reloaded only while the fragment is still attached, but the
                        // group-list update broadcast below is sent either way.
                        if(getActivity()!=null) downloadMemberList();

                        //削除通知
                        Intent intent = new Intent();
                        intent.setAction("ACTION_GROUP_LIST_NEED_UPDATE");
                        appContext.sendBroadcast(intent);

                        if(getActivity()==null) return;

                        // For example, if the stored id is 7 and member 7 is removed, the user has
                        // left the group and is sent to the top screen.
                        if(myUserId==userId){
                            //削除されるのが自分だったら、トップ画面に戻る
                            showTopFragment();
                        }else{
                            //それ以外
                            removeCompleted();
                        }
                    }
                }
            }.execute();
        }
    }

    /**
     * An informational alert whose button has an empty handler; because it is cancelable, back
     * also dismisses it.
     */
    private void removeCompleted(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("削除が完了しました");

        builder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setCancelable(true);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Declining the removal needs no action.
     */
    @Override
    public void onCancelButtonClick(String tag, Bundle bundle) {

    }
}
