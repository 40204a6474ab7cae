/*
 * Shows the board creation screen by placing a CreateBoardFragment into the content view of a
 * layout without a navigation bar. The fragment is given the launching intent's extras as its
 * arguments.
 */
package jp.belmelia.android.katsuuramate.activity.board;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.base.BaseActivity;
import jp.belmelia.android.katsuuramate.fragment.board.CreateBoardFragment;

/**
 * ボード作成
 */
public class CreateBoardActivity extends BaseActivity {
    private static String TAG = "CreateBoardActivity";

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// レイアウトをセット
		setContentView(R.layout.activity_fragment_container_without_navigationbar);

		// ボード作成画面をセット
		Bundle bundle = getIntent().getExtras();

		// フラグメントを表示
		Fragment content = new CreateBoardFragment();
		content.setArguments(bundle);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fm.beginTransaction();
		// Looking up the "content" tag first lets a fragment restored after recreation be removed
		// in the same transaction, so the new fragment replaces it instead of sitting on top of
		// it.
		Fragment oldFragment = getSupportFragmentManager().findFragmentByTag("content");
		if (oldFragment != null) {
			fragmentTransaction.remove(oldFragment); 
		}
		fragmentTransaction.add(R.id.content, content, "content");
		fragmentTransaction.commit();
	}
}
