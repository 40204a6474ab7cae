/*
 * Shows the group creation screen inside a layout with a navigation bar, whose back controls
 * return to the previous screen. When the intent has extras, the group under "GROUP" turns the
 * screen into an editor: the title becomes the group's name and an update button on the right is
 * set up with the fragment. On a fresh start the fragment is added under the "content" tag. After
 * recreation the fragment the framework restored stays in place.
 */
package jp.belmelia.android.katsuuramate.activity.group;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.base.NavigationBarActivity;
import jp.belmelia.android.katsuuramate.fragment.group.CreateGroupFragment;
import jp.belmelia.android.katsuuramate.object.Group;
import jp.belmelia.android.katsuuramate.view.NavigationBar;

public class CreateGroupActivity extends NavigationBarActivity implements View.OnClickListener {
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // レイアウトをセット
        setContentView(R.layout.activity_fragment_container);
		
		// ナビゲーションバーをセット
        this.setNavigationBar((NavigationBar)findViewById(R.id.navigationBar));
        this.setNavigationBarTitle(getString(R.string.create_group));
        // Clicks on the back controls reach this activity's onClick.
        this.setBackButtonOnClickListener(this);
		
		// グループ作成の画面を表示
        CreateGroupFragment groupFragment = new CreateGroupFragment();
        // Arguments, title and update button are set only on first creation. After recreation the
        // restored fragment is kept and no new one is added.
        if (savedInstanceState == null && this.getIntent() != null) {
        	Bundle bundle = this.getIntent().getExtras();
        	if (bundle != null) {
        		// Any non-empty extras bundle is taken to mean an existing group is being edited,
        		// so the bundle should hold a Group parcelable under "GROUP".
        		Group group = (Group) bundle.getParcelable("GROUP");
        		groupFragment.setArguments(this.getIntent().getExtras());
    	        this.setNavigationBarTitle(group.getName());
    	        this.setNavigationRightButton(getString(R.string.str_update), groupFragment);
        	}
        }
		if (savedInstanceState == null) {
			FragmentTransaction fragmentTransaction = this.getSupportFragmentManager().beginTransaction();
			fragmentTransaction.add(R.id.content, groupFragment, "content");
			fragmentTransaction.commit();
		}
	}

	// 各種ボタン押下時のイベント
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The back icon and the left button both end the screen through the default back handling.
		// Clicks from other views do nothing.
		if (id == R.id.navigationBarBackIcon || id == R.id.navigationBarLeftButton) {
			super.onBackPressed();
		}
	}
}
