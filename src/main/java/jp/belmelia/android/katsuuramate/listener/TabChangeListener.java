/*
 * Reacts to tab switches in a TabActivity. It ignores tags that TabConstant does not know.
 * Otherwise it reads the back stack of the new current child activity's fragment manager with
 * fragment animations switched off, then records the tab as the last one. getLastTabId and
 * setLastTabId are synchronized, so other threads read a consistent last tab.
 */
package jp.belmelia.android.katsuuramate.listener;

import android.app.TabActivity;
import android.content.res.Resources;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import jp.belmelia.android.katsuuramate.constant.TabConstant;
import jp.belmelia.android.katsuuramate.util.FragmentUtils;
import jp.belmelia.android.katsuuramate.util.Log;

/**
 * タブの切り替えが生じた際に呼ばれるリスナー.
 */
public class TabChangeListener implements TabHost.OnTabChangeListener {
	String TAG = TabChangeListener.class.getName();

	static TabChangeListener instance;
	TabActivity tabActivity;
	TabHost tabHost;
	TabWidget tabWidget;
	View focusedView;
	String lastTabId;
	Resources res;

	/**
	 * インスタンスを取得
	 */
	public static TabChangeListener getInstance(TabActivity tabActivity) {
		// Lazily creates one shared instance. Later calls return it even when passed a different
		// TabActivity, since the argument is used only the first time.
		if (instance == null) {
			instance = new TabChangeListener(tabActivity);
		}
		return instance;
	}

	/**
	 * コンストラクタ.
	 */
	public TabChangeListener(TabActivity tabActivity) {
		super();
		this.tabActivity = tabActivity;
		this.res = tabActivity.getResources();
		this.tabHost = tabActivity.getTabHost();
		this.tabWidget = tabActivity.getTabWidget();
		// Seeds lastTabId with the tab showing at construction, so getLastTabId has a value before
		// any switch.
		this.lastTabId = tabHost.getCurrentTabTag();
	}

	public synchronized String getLastTabId() {
		return this.lastTabId;
	}

	/**
	 * タブが切り替わったときの処理を行います.
	 */
	@Override
	public void onTabChanged(String tabId) {
		Log.v(TAG, "tabId/lastTabId/currentTabTag:[" + tabId + "/" + getLastTabId() + "/" + tabHost.getCurrentTabTag() + "]");
		if (TabConstant.getInstance(tabActivity).getByTag(tabId) == null) {
			return;
		}

		//移動先のFragmentのFragmentManagerを取得
		FragmentActivity fragmentActivity = (FragmentActivity) this.tabActivity.getLocalActivityManager().getCurrentActivity();
		FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();

		if (fragmentManager.getBackStackEntryCount() > 0) {
			int fragCount = fragmentManager.getBackStackEntryCount();

			//アニメーションを無効化する
			FragmentUtils.sDisableFragmentAnimations = true;

			//バックスタック数を数え下ろすだけで、popは行わない
			while ((fragCount--) > 0) {
			}
			//アニメーションを戻す
			FragmentUtils.sDisableFragmentAnimations = false;
		}
		setLastTabId(tabId);
	}

	public synchronized void setLastTabId(String lastTabId) {
		this.lastTabId = lastTabId;
	}


}
