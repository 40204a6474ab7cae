/*
 * Hosts the city group screens. On a fresh start it places a CityGroupMenuFragment in the content
 * container under the tag "content", passing it the ID of group 1 read from the database. A back
 * press goes first to a WebScreenFragment on top so it can consume it. showTopFragment() clears
 * the back stack to return to the menu.
 */
package jp.belmelia.android.katsuuramate.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.base.BaseActivity;
import jp.belmelia.android.katsuuramate.fragment.WebScreenFragment;
import jp.belmelia.android.katsuuramate.fragment.group.CityGroupMenuFragment;
import jp.belmelia.android.katsuuramate.object.group.GroupBean;
import jp.belmelia.android.katsuuramate.util.DatabaseUtil;
import jp.belmelia.android.katsuuramate.util.Log;

/**
 * 都市グループアクティビティ
 */
public class CityGroupActivity extends BaseActivity {
	private static String TAG = "CityGroupActivity";

	//----------------------------------------------------------------------------------------//
	// Activity メソッド
	//----------------------------------------------------------------------------------------//
	/**
	 * アクティビティ生成時処理。
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_city_group);

        // 復元済みのフラグメントがあれば追加しない
        if (getSupportFragmentManager().getFragments()!=null && !getSupportFragmentManager().getFragments().isEmpty()){
        	return;
        }

        FragmentTransaction transaction = null;
        FragmentManager mFragmentManager = null;

        // 都市グループの場合
        Fragment cityGroupMenuFragment = new CityGroupMenuFragment();

        // フラグメント置換
        mFragmentManager = getSupportFragmentManager();
        transaction = mFragmentManager.beginTransaction();
        // Any fragment still tagged "content" is removed in the same transaction, so only the new
        // menu occupies the container.
        Fragment baseFragment = getSupportFragmentManager().findFragmentByTag("content");
        if (baseFragment!=null) {
            transaction.remove(baseFragment);
        }

        // フラグメント引数設定
        GroupBean groupBean = DatabaseUtil.getGroupBean(this, 1); //都市グループ
        Bundle bundle = new Bundle();
        bundle.putInt("GROUP_ID", groupBean.id);
        cityGroupMenuFragment.setArguments(bundle);

        transaction.add(R.id.content, cityGroupMenuFragment, "content");
        transaction.commit();
    }

	//----------------------------------------------------------------------------------------//
	// 画面操作
	//----------------------------------------------------------------------------------------//
	public void showTopFragment(){
        FragmentManager fragmentManager = getSupportFragmentManager();
        // 一度Backstack分を消す
        for (int i=0;i<fragmentManager.getBackStackEntryCount();i++) {
            fragmentManager.popBackStack();
        }
    }

	/**
	 * 後始末。
	 */
	@Override
	protected void onDestroy() {
		Log.trace();
		super.onDestroy();
	}

	/**
	 * 戻るボタン押下時処理。
	 */
	@Override
	public void onBackPressed() {
		Log.trace();
        Log.d("TRACE", "onBackPressed "+getSupportFragmentManager().getBackStackEntryCount());
        Fragment topFragment = getSupportFragmentManager().findFragmentById(R.id.content);

        if (topFragment instanceof WebScreenFragment){
            WebScreenFragment webScreenFragment = (WebScreenFragment)topFragment;
            // A true result means the web fragment handled back itself, and nothing else happens.
            if (webScreenFragment.onBackButtonPressed()) return;
        }

        // Default back handling is skipped while the activity is already finishing.
        if(!isFinishing()){
            super.onBackPressed();
        }
	}

}
