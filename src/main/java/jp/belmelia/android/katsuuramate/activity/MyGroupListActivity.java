/*
 * Hosts the user's group list. onCreate puts a MyGroupListFragment in the content container,
 * registers a receiver for the "ACTION_GROUP_LIST_NEED_UPDATE" action and starts a first download.
 * That download and onNeedUpdate, the OnGroupListNeedUpdateListener method, both call reloadData.
 * reloadData downloads the group list on a background thread and then refreshes the fragment's
 * adapter. The receiver registered in onCreate is unregistered in onDestroy. Back presses go first
 * to a WebScreenFragment shown in the container.
 */
package jp.belmelia.android.katsuuramate.activity;

import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.content.Loader;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.base.BaseActivity;
import jp.belmelia.android.katsuuramate.broadcast.MyGroupListBroadcastReceiver;
import jp.belmelia.android.katsuuramate.fragment.WebScreenFragment;
import jp.belmelia.android.katsuuramate.fragment.group.MyGroupListFragment;
import jp.belmelia.android.katsuuramate.listener.OnGroupListNeedUpdateListener;
import jp.belmelia.android.katsuuramate.manager.GroupManager;
import jp.belmelia.android.katsuuramate.task.AsyncResult;
import jp.belmelia.android.katsuuramate.task.loader.GroupairLoaderCallback;
import jp.belmelia.android.katsuuramate.util.Log;

public class MyGroupListActivity extends BaseActivity implements GroupairLoaderCallback, OnGroupListNeedUpdateListener {

    private static String TAG = MyGroupListActivity.class.getSimpleName();

    private MyGroupListBroadcastReceiver mMyGroupListReceiver;

    /**
     * Set only when onCreate builds the fragment itself; reloadData checks it for null before
     * touching its adapter.
     */
    private MyGroupListFragment fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mygroup_list);
        // Non-empty when the activity is re-created with restored fragments. Returning here keeps
        // the restored fragment and skips adding a new one, registering the receiver and the first
        // reload.
        if (!this.getSupportFragmentManager().getFragments().isEmpty()) {
            return;
        }

        // グループ一覧画面を生成
        fragment = new MyGroupListFragment();

        // フラグメントのトランザクションを開始
        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        Fragment contentFragment = getSupportFragmentManager().findFragmentByTag("content");
        if (contentFragment != null) {
            // contentFragmentが存在するときは削除してしまう
            transaction.remove(contentFragment);
        }
        transaction.add(R.id.content, fragment, "content");
        transaction.commit();

        mMyGroupListReceiver = new MyGroupListBroadcastReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_GROUP_LIST_NEED_UPDATE");
        registerReceiver(mMyGroupListReceiver, filter);

        // Starts the first download at once instead of waiting for an update notice.
        onNeedUpdate();
    }

    @Override
    protected void onDestroy() {
        Log.trace();
        // Null when onCreate returned early; in that case no receiver was registered, so nothing
        // is unregistered.
        if (mMyGroupListReceiver != null) {
            unregisterReceiver(mMyGroupListReceiver);
        }
        super.onDestroy();
    }

    /**
     * 「戻る」ボタンが押されたときの処理
     */
    @Override
    public void onBackPressed() {
        Log.trace();
        Log.d("TRACE", "onBackPressed " + this.getSupportFragmentManager().getBackStackEntryCount());

        // A WebScreenFragment in the container gets the first chance; when it returns true it has
        // handled the press and the activity stays.
        Fragment fragment = this.getSupportFragmentManager().findFragmentById(R.id.content);
        if (fragment instanceof WebScreenFragment) {
            if (((WebScreenFragment) fragment).onBackButtonPressed()) {
                // バックスタックが存在したとき
                return;
            }
        }

        // Skips the default handling when the activity is already finishing.
        if (!isFinishing()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onLoaderFinished(Loader<AsyncResult<?>> loader, AsyncResult<?> result) {
        Log.trace();
        // Every loader completion only hides the loading toast; the result is not read.
        hideLoadingToast();
    }

    @Override
    public void onLoaderReset(Loader<AsyncResult<?>> loader) {
        Log.trace();
    }

    @Override
    public void onNeedUpdate() {
        Log.trace();
        reloadData();
    }

    /**
     * バックスタックをすべて戻す
     */
    public void showTopFragment() {
        FragmentManager manager = getSupportFragmentManager();
        // popBackStack only queues a pop, so the count does not drop inside the loop; one pop is
        // queued for each entry present at the start, emptying the stack.
        for (int i = 0; i < manager.getBackStackEntryCount(); i++) {
            manager.popBackStack();
        }
    }

    public void reloadData() {
        final GroupManager groupManaer = new GroupManager(this);
        new AsyncTask<Void, Void, Void>() {
            boolean succeeded = false;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // The boolean from downloadGroupList decides whether the list is refreshed; an
                    // exception leaves succeeded false.
                    succeeded = groupManaer.downloadGroupList();
                } catch (Exception e) {
                    // UI操作はメインスレッドで行う
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoadingDialog();
                            Toast.makeText(MyGroupListActivity.this, getString(R.string.error_network_connectivity), Toast.LENGTH_LONG).show();
                        }
                    });
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Runs on the main thread; notifyDataSetChanged is called only after a successful
                // download, and only when the fragment and its adapter exist.
                if (succeeded) {
                    if (fragment != null && fragment.mAdapter != null) {
                        fragment.mAdapter.notifyDataSetChanged();
                    }
                }
            }
        }.execute();
    }
}
