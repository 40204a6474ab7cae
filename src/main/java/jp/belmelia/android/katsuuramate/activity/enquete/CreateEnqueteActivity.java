/*
 * Opens the survey creation screen by setting a layout without a navigation bar and adding a
 * CreateEnqueteFragment to its content view. The fragment is given the intent extras as its
 * arguments.
 */
package jp.belmelia.android.katsuuramate.activity.enquete;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.base.BaseActivity;
import jp.belmelia.android.katsuuramate.fragment.enquete.CreateEnqueteFragment;

/**
 * アンケート作成
 */
public class CreateEnqueteActivity extends BaseActivity {
    private static String TAG = "CreateEnqueteActivity";

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// レイアウトをセット
		setContentView(R.layout.activity_fragment_container_without_navigationbar);
        Bundle bundle = getIntent().getExtras();

        Fragment content = new CreateEnqueteFragment();
		content.setArguments(bundle);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fm.beginTransaction();
		// A fragment left under the "content" tag, for instance after the activity is recreated,
		// is removed in the same commit as the add, which keeps a single fragment in the
		// container.
		Fragment oldFragment = getSupportFragmentManager().findFragmentByTag("content");
		if (oldFragment != null) {
			fragmentTransaction.remove(oldFragment);
		}
		fragmentTransaction.add(R.id.content, content, "content");
		fragmentTransaction.commit();
	}

}
