/*
 * Shows either a single official group page or the list of official groups, depending on the
 * intent extras. The intent's whole extras Bundle is passed unchanged as the chosen fragment's
 * arguments, and the fragment replaces any "content" fragment that recreation restored.
 */
package jp.belmelia.android.katsuuramate.activity.official;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.base.BaseActivity;
import jp.belmelia.android.katsuuramate.fragment.official.OfficialGroupListFragment;
import jp.belmelia.android.katsuuramate.fragment.official.OfficialGroupPageFragment;

public class OfficialGroupActivity extends BaseActivity {

    private static String TAG = "OfficialGroupActivity";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment_container_without_navigationbar);

        // parameters
        Bundle args = getIntent().getExtras();

        // create new fragment
        Fragment fragment;
        // With no extras, or no "GROUP_ID" (getInt then returns 0), the list is shown; for example
        // GROUP_ID 5 opens that group's page, while 0 or a negative id falls back to the list.
        if ((args != null) && (args.getInt("GROUP_ID") > 0)) {
            // グループIDを指定（ページ表示）
            fragment = new OfficialGroupPageFragment();
        } else {
            // グループ一覧
            fragment = new OfficialGroupListFragment();
        }
        // args may be null here, and the fragment then gets no arguments.
        fragment.setArguments(args);

        // Fragment切り替え
        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        Fragment prevFragment = getSupportFragmentManager().findFragmentByTag("content");
        if (prevFragment != null) {
            tx.remove(prevFragment);
        }
        tx.add(R.id.content, fragment, "content");

        tx.commit();
    }
}
