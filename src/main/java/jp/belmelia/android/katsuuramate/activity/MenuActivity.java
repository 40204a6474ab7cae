/*
 * Shows the menu screen by putting a new NewMenuFragment in the layout's content container under
 * the tag "content". The layout used is the variant without a navigation bar.
 */
package jp.belmelia.android.katsuuramate.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.base.NavigationBarActivity;
import jp.belmelia.android.katsuuramate.fragment.menu.NewMenuFragment;

public class MenuActivity extends NavigationBarActivity {

    private static String TAG = MenuActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment_container_without_navigationbar);

        // フラグメントを生成
        Fragment fragment = new NewMenuFragment();

        // フラグメントのトランザクションを開始
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // Looked up by tag, so a fragment restored on re-creation is removed in the same
        // transaction that adds the new one, leaving only one menu fragment in the container.
        Fragment contentFragment = getSupportFragmentManager().findFragmentByTag("content");
        if (contentFragment != null) {
            // contentFragmentが存在するときは削除してしまう
            transaction.remove(contentFragment);
        }
        transaction.add(R.id.content, fragment, "content");
        transaction.commit();

    }


}
