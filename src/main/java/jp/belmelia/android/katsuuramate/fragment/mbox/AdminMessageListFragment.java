/*
 * Lists the messages of one group, either received (MESSAGE_BOX_MODE 0) or sent by the current
 * user (any other value). onActivityCreated reads groupId, msgBoxType and the group name before
 * restarting the loader, because onCreateLoader and the adapter depend on them. The loader's
 * cursor fills a MessageListAdapter, which is created on the first load. Tapping a row opens a
 * text or voice detail fragment. The create button offers the send types, and each one launches
 * SelectMemberListActivity with REQUEST_SEND. A successful result pops this screen off the back
 * stack.
 */
package jp.belmelia.android.katsuuramate.fragment.mbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.message.SelectMemberListActivity;
import jp.belmelia.android.katsuuramate.adapter.MessageListAdapter;
import jp.belmelia.android.katsuuramate.fragment.BaseListFragment;
import jp.belmelia.android.katsuuramate.fragment.dialog.ActionListDialogFragment;
import jp.belmelia.android.katsuuramate.fragment.dialog.SendMessageActionListDialogFragment;
import jp.belmelia.android.katsuuramate.provider.KatsuuraProvider;
import jp.belmelia.android.katsuuramate.util.DatabaseUtil;
import jp.belmelia.android.katsuuramate.util.FragmentUtils;
import jp.belmelia.android.katsuuramate.util.GroupUtil;
import jp.belmelia.android.katsuuramate.util.Log;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;
import jp.belmelia.android.katsuuramate.view.GroupairBannerView;
import jp.belmelia.android.katsuuramate.view.NavigationBar;

public class AdminMessageListFragment extends BaseListFragment implements
        AdapterView.OnItemClickListener,
        LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener,
        SendMessageActionListDialogFragment.OnSelectListener {

    private static final String TAG = AdminMessageListFragment.class.getSimpleName();

    /** データアダプタ */
    private MessageListAdapter mAdapter = null;

    /**
     *　グループID
     */
    private int groupId;
    /**
     * Read from the local database by group id; used in the title and handed to the adapter.
     */
    private String mGroupName;

    /**
     *　メッセージボックスの状態(Inbox or OutBox)
     */
    private int msgBoxType;

    /**
     * One request code serves all three send paths, so onActivityResult handles them alike.
     */
    private static final int REQUEST_SEND = 11;

    /**
     * フラグメント生成
     */
    @Override
    public View onCreateViewSafe(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //フラグメント用レイアウトリソースから、レイアウトを生成する
        return inflater.inflate(R.layout.fragment_list_message, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.i(TAG,"0821:AdminMessageListFragment");

        final Bundle b = getArguments();
        // Without arguments there is no group or box mode, so the screen is left before any setup.
        if(b==null){
            popBackStack();
            return;
        }

        GroupairBannerView banner = (GroupairBannerView) getView().findViewById(R.id.bannerView);
        banner.reloadBanner();

        //InBox/OutBoxのタイプ取得
        msgBoxType = b.getInt("MESSAGE_BOX_MODE");

        // A missing GROUP_ID reads as 0, and a missing MESSAGE_BOX_MODE reads as 0, which means
        // the inbox.
        groupId = b.getInt("GROUP_ID", 0);

        Log.i(TAG,String.format("%d,%d",groupId,msgBoxType));

        NavigationBar navigationBar = (NavigationBar) getView().findViewById(R.id.navigationBar);
        navigationBar.setRightButtonOnClickListener(this);
        navigationBar.setRightButtonText(getString(R.string.str_create));
        navigationBar.showBackButton(this);
        getListView().setOnItemClickListener(this);

        // Requires a group bean for this id to exist locally.
        mGroupName = DatabaseUtil.getGroupBean(getActivity(), groupId).name;

        // For example, a group named A in mode 1 gets the title "A 送信BOX" (outbox); mode 0 gets "A
        // 受信BOX" (inbox).
        if(msgBoxType == 0){
            navigationBar.setTitleText(mGroupName+" 受信BOX");

        }else {
            navigationBar.setTitleText(mGroupName+" 送信BOX");

        }
        // restartLoader discards any existing loader with id 0, so the query is rebuilt from the
        // current groupId and msgBoxType instead of reusing an earlier one.
        getLoaderManager().restartLoader(0, b, this);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        //タップしたデータの取得
        MessageListAdapter.ViewHolder holder = (MessageListAdapter.ViewHolder) view.getTag();

        try{
            //次に表示するFragment
            Fragment fragment;

            // This is the fragment's own arguments bundle, so the next fragment also receives
            // GROUP_ID and the other original entries, and the puts below also land in these
            // arguments.
            Bundle bundle = getArguments();
            // Category 2 opens the text view; any other category opens the voice view.
            if(holder.messageCategoryId==2){
                fragment = new TextMessageFragment();
            }else{
                fragment = new VoiceMessageFragment();
            }
            bundle.putInt("MESSAGE_ID", holder.messageId);
            bundle.putString("MESSAGE_UUID", holder.messageUuid);


            bundle.putInt("MESSAGE_BOX_MODE", getArguments().getInt("MESSAGE_BOX_MODE"));

            bundle.putBoolean("is_admin",true);
            fragment.setArguments(bundle);
            pushFragment(fragment);

        } catch(Exception e){
            e.printStackTrace();
        }

    }

    /***********************
     * Loader
     ***********************/

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        String whereQuery;

        // A null column list asks the provider for all columns.
        String[] columns = null;

        //受信ボックスのローダを作成する
        if(msgBoxType == 0) {
            Log.i(TAG,"1015:MessageBoxListAdapter.IN_BOX");
            //条件を設定する
            Log.i(TAG,String.format("1015:%d",groupId,getUserId()));
            // Inbox rows are Message rows addressed to this group.
            whereQuery = String.format("%s=%d", "to_group_id", groupId);
            loader = new CursorLoader(getActivity(),KatsuuraProvider.Message.CONTENTS_URI, columns, whereQuery, null, "modified DESC, id DESC");

            //送信ボックスのローダを作成する
        }else{
            Log.i(TAG,"1015:MessageBoxListAdapter.OUT_BOX");

            Log.i(TAG,String.format("1015:%d,%d",groupId,getUserId()));
            //条件を設定する
            whereQuery = String.format("%s=%d and %s=%d", "group_id", groupId, "from_user_id", getUserId());
            loader = new CursorLoader(getActivity(),KatsuuraProvider.OutboxMessage.CONTENTS_URI, columns, whereQuery, null, "modified DESC, id DESC");

        }

        return loader;
    }

    /**
     * ロード処理終了を受け取る
     * @param loader    ロードを担ったローダ
     * @param cursor    ロード結果のカーソル
     */
    @Override
    public void onLoadFinished(Loader loader, Cursor cursor) {
        //アダプタを生成する
        if(mAdapter == null) {
            // The adapter is created on the first load, because it needs mGroupName and
            // msgBoxType; later loads only swap the cursor.
            mAdapter = new MessageListAdapter(getActivity(), cursor, 0, mGroupName, msgBoxType);
            //アダプタをこのフラグメントに設定する
            setListAdapter(mAdapter);
        }else{
            // swapCursor does not close the old cursor; the CursorLoader manages the cursors it
            // delivered.
            mAdapter.swapCursor(cursor);
        }

        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // A reset can arrive before any load has created the adapter.
        if(mAdapter != null) {
            mAdapter.swapCursor(null);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.navigationBarBackIcon:
            case R.id.navigationBarLeftButton:{
                popBackStack();
                break;
            }
            case R.id.navigationBarRightButton:{
                showSendMessageActionList();
                break;
            }
        }
    }

    /**
     * 送信メッセージ種別リスト表示
     */
    private void showSendMessageActionList(){
        Bundle bundle = new Bundle();
        // The group type derived from GROUP_ID controls the emergency option; for example, type 10
        // allows it and type 2 does not.
        int group_type = GroupUtil.getType(getArguments().getInt("GROUP_ID"));
        if (group_type == 1 || group_type == 10 || group_type == 100 || group_type == 1000){
            //緊急送信を許可する
            bundle.putBoolean("KEY_ALLOW_EMERGENCY", true);
        }else{
            bundle.putBoolean("KEY_ALLOW_EMERGENCY", false);
        }

        DialogFragment dialogFragment = new SendMessageActionListDialogFragment();
        // The target fragment lets the dialog call the onSelect… methods on this fragment.
        dialogFragment.setTargetFragment(this, 0);
        dialogFragment.setArguments(bundle);
        showDialog(dialogFragment, ActionListDialogFragment.TAG);
    }

    /**
     * ダイアログの表示
     * @param dialog
     * @param tag
     */
    @Override
    protected void showDialog(DialogFragment dialog, String tag){
        // Any fragment already shown under the same tag is removed in the same transaction, so a
        // repeated tap replaces the dialog instead of stacking a second one.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        Fragment prevDialog = getFragmentManager().findFragmentByTag(tag);
        if(prevDialog!=null){
            transaction.remove(prevDialog);
        }
        dialog.show(transaction, tag);
    }

    /**
     * ボイスメッセージ送信の選択
     */
    @Override
    public void onSelectVoiceMessage(Bundle bundle) {
        //メンバーを選択する（選択結果をonActivityResultで受け取る）
        int groupId = getArguments().getInt("GROUP_ID");

        // Voice sending uses MESSAGE_TYPE 0 with all recipients preselected; the bundle parameter
        // is not used.
        Intent intent = new Intent(getActivity(), SelectMemberListActivity.class);
        intent.putExtra("GROUP_ID", groupId);
        intent.putExtra("from_user_name", getArguments().getString("from_user_name"));
        intent.putExtra("MESSAGE_TYPE", 0);
        intent.putExtra("MESSAGE_RECIPIENT_ALL", true);
        Log.i(TAG,(String) getArguments().getString("from_user_name"));
        startActivityForResult(intent, REQUEST_SEND);
    }

    /**
     * テキストメッセージ送信の選択
     */
    @Override
    public void onSelectTextMessage(Bundle bundle) {
        //メンバーを選択する（選択結果をonActivityResultで受け取る）
        int groupId = getArguments().getInt("GROUP_ID");
        // Same as the voice path except MESSAGE_TYPE is 1.
        Intent intent = new Intent(getActivity(), SelectMemberListActivity.class);
        intent.putExtra("GROUP_ID", groupId);
        intent.putExtra("from_user_name", getArguments().getString("from_user_name"));
        intent.putExtra("MESSAGE_TYPE", 1);
        intent.putExtra("MESSAGE_RECIPIENT_ALL", true);
        Log.i(TAG, (String) getArguments().getString("from_user_name"));
        startActivityForResult(intent, REQUEST_SEND);

    }

    /**
     * 緊急ボイスメッセージ送信の選択
     */
    @Override
    public void onSelectEmergencyVoiceMessage(Bundle bundle) {
        // The emergency path first asks for confirmation; "いいえ" (no) just closes the dialog, and
        // "はい" (yes) launches the voice path with the extra voice_message_emergencty flag.
        new AlertDialog.Builder(getActivity())
                .setTitle("緊急発信モード")
                .setMessage("緊急発信モードで送信しますか？")
                .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //メンバーを選択する（選択結果をonActivityResultで受け取る）
                        int groupId = getArguments().getInt("GROUP_ID");
                        Intent intent = new Intent(getActivity(), SelectMemberListActivity.class);
                        intent.putExtra("GROUP_ID", groupId);
                        intent.putExtra("MESSAGE_TYPE", 0);
                        intent.putExtra("voice_message_emergencty", true);
                        intent.putExtra("MESSAGE_RECIPIENT_ALL", true);

                        intent.putExtra("from_user_name", getArguments().getString("from_user_name"));
                        Log.i(TAG,(String) getArguments().getString("from_user_name"));
                        startActivityForResult(intent, REQUEST_SEND);
                    }
                })
                .setNegativeButton("いいえ", null)
                .show();

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only REQUEST_SEND is handled; any other request code, or a result other than RESULT_OK,
        // leaves the screen as it is.
        switch(requestCode){
            case REQUEST_SEND:
                if(resultCode == Activity.RESULT_OK){
                    FragmentManager fm = getFragmentManager();
                    //アニメーションを切る
                    FragmentUtils.sDisableFragmentAnimations = true;
                    // The static flag is set only around this synchronous pop, so only this one
                    // pop runs without animation.
                    fm.popBackStackImmediate();
                    FragmentUtils.sDisableFragmentAnimations = false;
                }
                break;
        }
    }

    private int getUserId(){
        // The current user id is used as the sender filter in the outbox query.
        return ResourceUtil.getInstance(getActivity()).getUserId();
    }

}
