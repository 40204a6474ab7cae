/*
 * Hosts the board comment screen by setting a container layout without a navigation bar and adding
 * a CommentFragment to its content view under the tag "content". The fragment is given the
 * launching intent's extras as its arguments.
 */
package jp.belmelia.android.katsuuramate.activity.board;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.base.BaseActivity;
import jp.belmelia.android.katsuuramate.fragment.board.CommentFragment;

/**
 * コメント投稿
 */
public class BoardCommentPostActivity extends BaseActivity {
    private static String TAG = "BoardCommentPostActivity";

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		// レイアウトをセット
		setContentView(R.layout.activity_fragment_container_without_navigationbar);

		// ボードのコメント画面をセット
		Bundle bundle = getIntent().getExtras();
		
		// フラグメントを表示
		Fragment content = new CommentFragment();
		// The intent extras are passed on unchanged, so every key the caller put in the intent
		// reaches CommentFragment as is.
		content.setArguments(bundle);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fm.beginTransaction();
		// Any fragment already tagged "content", such as one restored after recreation, is removed
		// in the same transaction, so only one copy stays in the container.
		Fragment oldFragment = getSupportFragmentManager().findFragmentByTag("content");
		if (oldFragment != null) {
			fragmentTransaction.remove(oldFragment); 
		}
		fragmentTransaction.add(R.id.content, content, "content");
		fragmentTransaction.commit();
	}
			
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
