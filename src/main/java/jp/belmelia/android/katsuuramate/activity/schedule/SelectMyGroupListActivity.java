/*
 * Hosts the group picker used for schedules, on the same layout as the message group picker.
 * Unlike that screen, it passes no arguments to its fragment and registers no receiver. Any
 * "content" fragment restored by recreation is removed before the new one is added.
 */
package jp.belmelia.android.katsuuramate.activity.schedule;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.base.BaseActivity;
import jp.belmelia.android.katsuuramate.fragment.schedule.SelectMyGroupListFragment;

/**
 * マイグループ選択画面
 */
public class SelectMyGroupListActivity extends BaseActivity {

    private static String TAG = "SelectMyGroupListActivity";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mygroup_list);

        // create new fragment
        Fragment fragment = new SelectMyGroupListFragment();

        // Fragment切り替え
        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        // Without this removal, a recreated activity would show the restored picker and the new
        // one together in R.id.content.
        Fragment prevFragment = getSupportFragmentManager().findFragmentByTag("content");
        if (prevFragment != null) {
            tx.remove(prevFragment);
        }
        tx.add(R.id.content, fragment, "content");

        tx.commit();
    }
}
