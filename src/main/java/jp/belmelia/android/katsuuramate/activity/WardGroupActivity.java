/*
 * Opens the ward group screen. On first creation it looks up the home group and passes its id as
 * GROUP_ID to a WardGroupMenuFragment, which it places in the content container under the tag
 * content. showTopFragment unwinds any screens stacked above it, and back presses go first to a
 * WebScreenFragment if one fills the container.
 */
package jp.belmelia.android.katsuuramate.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.base.BaseActivity;
import jp.belmelia.android.katsuuramate.fragment.WebScreenFragment;
import jp.belmelia.android.katsuuramate.fragment.group.WardGroupMenuFragment;
import jp.belmelia.android.katsuuramate.object.group.GroupBean;
import jp.belmelia.android.katsuuramate.util.DatabaseUtil;
import jp.belmelia.android.katsuuramate.util.Log;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;

public class WardGroupActivity extends BaseActivity {
    private static String TAG = WardGroupActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city_group);

        // After a configuration change the fragment manager has already restored the menu
        // fragment, so adding another one would stack a duplicate over it.
        if (!getSupportFragmentManager().getFragments().isEmpty()) {
            return;
        }

        // ホームグループを取得
        GroupBean homegroup = DatabaseUtil.getGroupBean(this, new ResourceUtil(this).getHomeGroupId());
        Log.i(TAG,String.format("%d,%s", homegroup.id, homegroup.name));

        // フラグメント設定
        Fragment fragment = new WardGroupMenuFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment old_fragment = getSupportFragmentManager().findFragmentByTag("content");
        if (old_fragment != null) {
            transaction.remove(old_fragment);
        }

        Bundle bundle = new Bundle();
        // The home group's id, under GROUP_ID, is the only argument the menu fragment is given.
        bundle.putInt("GROUP_ID", homegroup.id);
        fragment.setArguments(bundle);

        transaction.add(R.id.content, fragment, "content");
        transaction.commit();
    }

    public void showTopFragment() {
        FragmentManager fm = getSupportFragmentManager();
        // popBackStack is asynchronous, so the count in the condition does not drop while looping.
        // With three entries, three pops are queued, leaving the menu fragment, which was added
        // without the back stack.
        for (int i = 0; i < fm.getBackStackEntryCount(); ++i) {
            fm.popBackStack();
        }
    }

    @Override
    protected void onDestroy() {
        Log.trace();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Log.trace();
        Log.d("TRACE", "onBackPressed " + getSupportFragmentManager().getBackStackEntryCount());
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);
        // A web screen that returns true has consumed the press, so the activity neither pops nor
        // finishes.
        if ( fragment instanceof WebScreenFragment ){
            if ( ((WebScreenFragment) fragment).onBackButtonPressed() ){
                return;
            }
        }

        // Skipping the default handling while already finishing keeps a repeated press from acting
        // on a closing activity.
        if (! isFinishing() ) {
            super.onBackPressed();
        }
    }

}
