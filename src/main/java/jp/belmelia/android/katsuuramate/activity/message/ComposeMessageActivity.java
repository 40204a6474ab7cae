/*
 * Hosts the text message composer by reusing the group list layout as a container and putting a
 * ComposeTextMessageFragment into its content view. The fragment gets the intent extras as its
 * arguments.
 */
package jp.belmelia.android.katsuuramate.activity.message;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.base.BaseActivity;
import jp.belmelia.android.katsuuramate.fragment.mbox.ComposeTextMessageFragment;

public class ComposeMessageActivity extends BaseActivity {
    private static String TAG = "ComposeMessageActivity";

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// レイアウトをセット
		setContentView(R.layout.activity_mygroup_list);

        Fragment content = new ComposeTextMessageFragment();
		content.setArguments(this.getIntent().getExtras());
		FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
		// Removing any fragment already tagged "content" in the same transaction keeps a single
		// composer in the container when the activity is recreated.
		Fragment oldFragment = this.getSupportFragmentManager().findFragmentByTag("content");
		if (oldFragment != null) {
			transaction.remove(oldFragment);
		}
		transaction.add(R.id.content, content, "content");
		transaction.commit();
    }
}
