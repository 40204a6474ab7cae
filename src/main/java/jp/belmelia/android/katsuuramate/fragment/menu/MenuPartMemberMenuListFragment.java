/*
 * Shows the member menu as two lists filled from string arrays, and one click listener dispatches
 * on the list's id and the tapped position. The first list opens user editing, the withdrawal
 * flow, logout after a confirmation dialog, or cache clearing. The second list opens the member
 * terms or the terms of use in a web view. Logout runs in an AsyncTask: it unregisters the stored
 * registration ID and deletes the Firebase instance ID, then posts the logout. On success it wipes
 * preferences and caches but keeps the follow_media_volume setting, opens LoginActivity and sends
 * an ACTION_AUTHENTICATE broadcast.
 */
package jp.belmelia.android.katsuuramate.fragment.menu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.LoginActivity;
import jp.belmelia.android.katsuuramate.activity.user.EditUserActivity;
import jp.belmelia.android.katsuuramate.fragment.BaseFragment;
import jp.belmelia.android.katsuuramate.manager.AreaManager;
import jp.belmelia.android.katsuuramate.manager.DeviceManager;
import jp.belmelia.android.katsuuramate.manager.UserManager;
import jp.belmelia.android.katsuuramate.util.FragmentUtils;
import jp.belmelia.android.katsuuramate.util.HttpUtility;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;
import jp.belmelia.android.katsuuramate.view.NavigationBar;

/**
 * 会員メニューの一覧を表示する
 */
public class MenuPartMemberMenuListFragment
        extends BaseFragment
        implements AdapterView.OnItemClickListener, View.OnClickListener
{
    /**
     * Positions in member_menu_list1 handled by onList1ItemClick (0 to 4); the order of the string
     * array entries must match these values or a tap runs the wrong action.
     */
    private static final int DEBUG_CLEAR_DATA_CACHE = 4;

    private static final int DEBUG_CLEAR_IMAGE_CACHE = 3;

    private static final String TAG = "MenuPartMemberMenuListFragment";

    private static final int EDIT_USER = 0;

    private static final int LOGOUT = 2;

    private static final int MOVING_OUT = 1;

    /**
     * Positions in member_menu_list2. They reuse the values 0 and 1 from the list1 constants,
     * which is only unambiguous because onItemClick first separates the lists by view id.
     */
    private static final int TERMS_OF_MEMBER = 0;

    private static final int TERMS_OF_USE = 1;
    /**
     * ナビゲーションバー
     */
    private NavigationBar mNavigationBar;

    /**
     * コンストラクタ
     */
    public MenuPartMemberMenuListFragment()
    {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_menu_part_member_menu, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        String[] list1Strings = getResources().getStringArray(R.array.member_menu_list1);

        String[] list2Strings = getResources().getStringArray(R.array.member_menu_list2);

        ListView list1 = (ListView) getView().findViewById(R.id.list1);

        ListView list2 = (ListView) getView().findViewById(R.id.list2);

        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(getActivity(),
                R.layout.item_menu_list, R.id.textView, list1Strings);

        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(getActivity(),
                R.layout.item_menu_list, R.id.textView, list2Strings);

        list1.setAdapter(adapter1);
        list2.setAdapter(adapter2);

        list1.setOnItemClickListener(this);
        list2.setOnItemClickListener(this);

        mNavigationBar = (NavigationBar) getView().findViewById(R.id.navigationBar);
        if (mNavigationBar != null) {
            // Passing this makes onClick the back handler; since no other view registers this
            // fragment as a click listener, onClick needs no id check.
            mNavigationBar.showBackButton(this);
        }
    }

    @Override
    public void onClick(View v)
    {
        getActivity().onBackPressed();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
    {
        // Both ListViews share this listener, so the view id chooses which set of position
        // constants applies.
        switch (adapterView.getId()){
            case R.id.list1:
                onList1ItemClick(position);
                break;
            case R.id.list2:
                onList2ItemClick(position);
                break;
            default:
                break;
        }
    }

    private void onList1ItemClick(int position)
    {
        // A position with no matching constant, such as one beyond 4, falls through and does
        // nothing.
        switch (position){
            case EDIT_USER:
                showUserEditActivity();
                break;
            case MOVING_OUT:
                showMovingOut();
                break;
            case LOGOUT:
                confirmLogout();
                break;
            case DEBUG_CLEAR_IMAGE_CACHE:
                ResourceUtil.getInstance(this.getActivity()).clearImageCache();
                break;
            case DEBUG_CLEAR_DATA_CACHE:
                ResourceUtil.getInstance(this.getActivity()).clearDataCache();
                break;
        }
    }

    private void onList2ItemClick(int position)
    {
        switch (position){
            case TERMS_OF_MEMBER:
                showWebViewActivity(getString(R.string.uri_path_term_of_member), getString(R.string.memberOfTerms));
                break;
            case TERMS_OF_USE:
                showWebViewActivity(getString(R.string.uri_path_term_of_use), getString(R.string.useOfTerms));
                break;
        }
    }

    private void confirmLogout()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("ログアウトを行います。よろしいですか？");
        builder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                logout();
            }
        });
        builder.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do Nothing!
            }
        });
        builder.setCancelable(true);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Used by logout to write the volume-follow setting back after removeAll has cleared all
     * preferences.
     */
    private void saveFollowMediaVolume(boolean isFollow){
        ResourceUtil
                .getInstance(this.getActivity())
                .putPreferenceBoolean("follow_media_volume" ,isFollow);
    }

    private boolean getFollowMediaVolume(){
        return ResourceUtil.getInstance(this.getActivity())
                .getPreferenceBoolean("follow_media_volume", false);
    }

    private void logout()
    {
        final ResourceUtil res = ResourceUtil.getInstance(this.getActivity());
        // The empty default means device unregistration and Firebase ID deletion are skipped when
        // no registration ID was ever stored.
        final String registrationId = res.getPreferenceString("registration_id", "");
        final DeviceManager deviceManager = new DeviceManager(getActivity());
        final UserManager userManager = new UserManager(getActivity());
        new AsyncTask<Void, Void, Void>(){
            boolean succeeded = false;
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    if (registrationId != null && registrationId.length() > 0) {
                        deviceManager.removeRegistrationId(registrationId);
                        //InstanceIDを削除してトークンを無効にする
                        FirebaseInstanceId.getInstance().deleteInstanceId();

                    }
                    // ユーザログアウトをPOST
                    userManager.logout();
                    // Set only after the unregistration and userManager.logout both return without
                    // throwing; any exception leaves it false, and onPostExecute then just hides
                    // the dialog.
                    succeeded = true;
                } catch (HttpUtility.HttpPostException e) {
                    // On failure an error toast about network connectivity is shown, and
                    // onPostExecute performs none of the logout cleanup.
                    hideLoadingDialog();
                    showToast(getString(R.string.error_network_connectivity));
                    e.printStackTrace();
                } catch (Exception e) {
                    hideLoadingDialog();
                    showToast(getString(R.string.error_network_connectivity));
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

                hideLoadingDialog();

                if (succeeded) {
                    Toast.makeText(getActivity(), getString(R.string.logout), Toast.LENGTH_LONG).show();

                    // Read before removeAll wipes the preferences and written back at the end, so
                    // a user's volume setting survives logout while everything else is reset.
                    boolean followMedia = getFollowMediaVolume();
                    res.removeAll();
                    //サーバーから取得した画像のキャッシュの削除
                    ResourceUtil.getInstance(MenuPartMemberMenuListFragment.this.getActivity()).clearImageCache();
                    //データのキャッシュ削除
                    ResourceUtil.getInstance(MenuPartMemberMenuListFragment.this.getActivity()).clearDataCache();
                    saveFollowMediaVolume(followMedia);
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing LoginActivity instance in
                    // the task to the front instead of creating a second one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                    //ログアウトを通知するブロードキャストを送る
                    Intent intentB = new Intent();
                    // Other components receive this action to react to the logout; the AUTH_ACTION
                    // extra of 1 is what separates it from other authentication broadcasts using
                    // the same action.
                    intentB.setAction("ACTION_AUTHENTICATE");
                    intentB.putExtra("AUTH_ACTION",1);
                    MenuPartMemberMenuListFragment.this.getActivity().sendBroadcast(intentB);
                }
            }
        }.execute();
    }

    private void showUserEditActivity()
    {
        // The area list is downloaded before EditUserActivity opens. If the download fails,
        // succeeded stays false and the activity is not started.
        final AreaManager manager = new AreaManager(getActivity());
        // The loading dialog is shown before the download and hidden in onPostExecute on both
        // success and failure.
        showLoadingDialog();
        new AsyncTask<Void, Void, Void>(){
            private boolean succeeded = false;
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // An exception from downloadAreaList also leaves succeeded false, so it
                    // produces the same error toast as a false return.
                    succeeded = manager.downloadAreaList();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                hideLoadingDialog();
                if(succeeded){
                    Intent intent = new Intent(getActivity(), EditUserActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), "通信エラーが発生しました。", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }
    /*
    *
    *　退会の判断確認のフラグメントに遷移する
    * */
    private void showMovingOut(){
        WithdrawSelectFragment fragment = new WithdrawSelectFragment();
        pushFragment(fragment);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim)
    {
        // While the shared flag is set, a zero-duration empty Animation makes fragment transitions
        // instant; otherwise the default animation chosen by the base class applies.
        if(FragmentUtils.sDisableFragmentAnimations)
        {
            Animation ret = new Animation(){};
            ret.setDuration(0L);
            return ret;
        }
        else
        {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }
}
