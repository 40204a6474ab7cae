package jp.belmelia.android.katsuuramate.activity.user;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.base.BaseActivity;
import jp.belmelia.android.katsuuramate.fragment.user.EditUserFragment;
import jp.belmelia.android.katsuuramate.task.AsyncResult;
import jp.belmelia.android.katsuuramate.task.loader.GroupairLoaderCallback;
import jp.belmelia.android.katsuuramate.task.loader.UserLoader;

/**
 * 登録情報変更
 * <p>
 * EditUserFragment を表示し、ユーザ情報取得のローダー(UserLoader)を実行して、
 * 結果をフラグメントの onLoaderFinished に渡す。
 */
public class EditUserActivity extends BaseActivity implements GroupairLoaderCallback {
	private static String TAG = "EditUserActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// レイアウトをセット(EditUserFragment が自分のナビゲーションバーを持つ)
		setContentView(R.layout.activity_fragment_container_without_navigationbar);

		// On recreation the restored fragment (with the user's input) is kept as it is.
		if (savedInstanceState == null) {
			Fragment content = new EditUserFragment();
			content.setArguments(getIntent().getExtras());
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fm.beginTransaction();
			// Removing the fragment under the "content" tag before adding keeps a single fragment in
			// R.id.content.
			Fragment oldFragment = fm.findFragmentByTag("content");
			if (oldFragment != null) {
				fragmentTransaction.remove(oldFragment);
			}
			fragmentTransaction.add(R.id.content, content, "content");
			fragmentTransaction.commit();
		}

		// ユーザ情報を取得する(結果は onLoaderFinished でフラグメントへ)
		// On recreation, only reattach to a load that has not finished yet.
		LoaderManager loaderManager = LoaderManager.getInstance(this);
		if (savedInstanceState == null || loaderManager.getLoader(UserLoader.LOADER_ID) != null) {
			loaderManager.initLoader(UserLoader.LOADER_ID, null,
					new UserLoader(this, this));
		}
	}

	/**
	 * ローダーの結果を、表示中のフラグメントに渡す。画面ができる前の結果は渡さない。
	 */
	@Override
	public void onLoaderFinished(Loader<AsyncResult<?>> loader, AsyncResult<?> result) {
		GroupairLoaderCallback callback = getContentCallback();
		if (callback != null) {
			callback.onLoaderFinished(loader, result);
		}
		// One load only: the loader would otherwise fetch again on every restart of this screen
		// (e.g. back from the overlay-permission settings) and overwrite what the user entered.
		LoaderManager.getInstance(this).destroyLoader(loader.getId());
	}

	@Override
	public void onLoaderReset(Loader<AsyncResult<?>> loader) {
		GroupairLoaderCallback callback = getContentCallback();
		if (callback != null) {
			callback.onLoaderReset(loader);
		}
	}

	private GroupairLoaderCallback getContentCallback() {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag("content");
		if (fragment instanceof GroupairLoaderCallback && fragment.isAdded() && fragment.getView() != null) {
			return (GroupairLoaderCallback) fragment;
		}
		return null;
	}
}
