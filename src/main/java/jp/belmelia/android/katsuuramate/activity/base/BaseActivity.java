/*
 * Supplies shared behavior to the app's activities. It registers a LoadingDialogBroadcastReceiver,
 * built with this activity as its listener, for the two loading actions from creation to
 * destruction, and implements that listener by showing and hiding a spinner text view in the
 * layout. It also keeps a sensor name list refreshed on every resume. Helpers cover the keyboard,
 * the cache, and the app and QR code URLs. Web pages and loading are shown in tagged dialog
 * fragments, and subclasses show and hide the loading dialog in pairs, tracked in one field.
 */
package jp.belmelia.android.katsuuramate.activity.base;

import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.broadcast.LoadingDialogBroadcastReceiver;
import jp.belmelia.android.katsuuramate.fragment.dialog.LoadingDialogFragment;
import jp.belmelia.android.katsuuramate.fragment.dialog.WebViewDialogFragment;
import jp.belmelia.android.katsuuramate.util.Log;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;
import jp.belmelia.android.katsuuramate.util.Utility;

/**
 * 各種Activityの基底クラス<br>
 * 
 */
public abstract class BaseActivity extends FragmentActivity implements
        LoadingDialogBroadcastReceiver.LoadingDialogListener {
    /** ログ用タグ */
    String TAG = this.getClass().getName();

    /** ResourceUtil */
    private ResourceUtil mResourceUtil = null;

    /** SensorManager */
    private SensorManager sensorManager;
    /**
     * Names of all device sensors, rebuilt on each onResume. getSensorNameLists hands out this
     * same list object, so callers holding it see it change.
     */
    private ArrayList<String> sensorNameLists;

    /** ぐるぐるのレシーバ */
    private LoadingDialogBroadcastReceiver mLoadingDialogBroadcastReceiver;
    /**
     * The loading dialog shown by showLoadingDialog, or null when none is; hideLoadingDialog
     * clears it.
     */
    private LoadingDialogFragment mLoadingDialogFragment;

    /**
     * アクティビティ生成時のイベント
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate");

        sensorNameLists = new ArrayList<String>();
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        mResourceUtil = ResourceUtil.getInstance(this.getApplicationContext());
        mLoadingDialogBroadcastReceiver = new LoadingDialogBroadcastReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_STOP_LOADING");
        filter.addAction("ACTION_START_LOADING");
        // The receiver stays registered until onDestroy, so the activity reacts to loading
        // broadcasts even while paused or stopped.
        registerReceiver(mLoadingDialogBroadcastReceiver, filter);
    }

    public ResourceUtil getRes() {
        return mResourceUtil;
    }

    public ArrayList<String> getSensorNameLists() {
        return sensorNameLists;
    }

    @Override
    protected void onDestroy() {
        Log.v(TAG, "onDestroy");
        super.onDestroy();
        unregisterReceiver(mLoadingDialogBroadcastReceiver);
    }

    @Override
    protected void onPause() {
        Log.v(TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onRestart() {
        Log.v(TAG, "onRestart");
        super.onRestart();
    }

    @Override
    protected void onResume() {
        Log.v(TAG, "onResume");
        super.onResume();

        // センサーリスト取得
        List<Sensor> sensor = sensorManager.getSensorList(Sensor.TYPE_ALL);
        // Clearing first keeps the names from being appended again on every resume.
        sensorNameLists.clear();
        for (Sensor name : sensor) {
            String strName = name.getName();
            sensorNameLists.add(strName);
        }
    }

    /*
     * ソフトウェアキーボードを閉じる
     */
    public void hideSoftwareKeyboard(View _v) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS leaves a keyboard that was shown with SHOW_FORCED in place. The view
        // passed in only supplies the window token.
        inputMethodManager.hideSoftInputFromWindow(_v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public void removeCacheFiles() {
        Log.v(TAG, "removeCacheFiles");
        ResourceUtil.clearCache(this, 0);
    }

    /** 　アプリのMainURLを生成 */
    public String getBaseUrl() {
        return Utility.getBaseUrl(this);
    }

    public String getQrcodeUrl() {
        return Utility.getQrcodeUrl(this);
    }

    /** QRコードの登録用URL */
    public String getQrcodeRegisterUrl() {
        // The path resource is appended as is, with no separator added between it and the QR code
        // base URL.
        return getQrcodeUrl() + getString(R.string.qrcode_register_path);
    }

    /** QRコードのグループ招待用URL */
    public String getQrcodeInviteGroupUrl() {
        return getQrcodeUrl() + getString(R.string.qrcode_invite_group_path);
    }

    /** WebViewのダイアログを生成 */
    public void showWebViewDialog(String url) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prevD = getSupportFragmentManager().findFragmentByTag(
                "WebViewDialogFragment");
        if (prevD != null) {
            ft.remove(prevD);
        }
        // 引数の設定
        Bundle bundle = new Bundle();
        bundle.putString("URL", url);

        // show commits ft, removal included, under the same tag the lookup above uses.
        WebViewDialogFragment dialog = new WebViewDialogFragment();
        dialog.setArguments(bundle);
        dialog.show(ft, "WebViewDialogFragment");
    }

    @Override
    public void showLoadingToast() {
        TextView v = (TextView) findViewById(R.id.loading_spinner);
        // Only a hidden spinner is started, so repeated start calls do not restart the animation.
        if ((v != null) && (v.getVisibility() != View.VISIBLE)) {
            v.setVisibility(View.VISIBLE);
            // The spinner's animation is its left compound drawable, which must be an
            // AnimationDrawable or this cast fails.
            final AnimationDrawable animation = (AnimationDrawable) v.getCompoundDrawables()[0];
            Handler h = new Handler();
            // Starting is posted to this thread's looper so it runs after the current callback,
            // once the newly visible view can animate.
            h.post(new Runnable() {
                @Override
                public void run() {
                    animation.start();
                }
            });
        }
    }

    @Override
    public void hideLoadingToast() {
        TextView v = (TextView) findViewById(R.id.loading_spinner);
        if (v != null) {
            v.setVisibility(View.GONE);
            AnimationDrawable animation = (AnimationDrawable) v.getCompoundDrawables()[0];
            animation.stop();
        }
    }

    protected synchronized void showLoadingDialog(boolean cancelable) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prevD = getSupportFragmentManager().findFragmentByTag(LoadingDialogFragment.TAG);
        if (prevD != null) {
            ft.remove(prevD);
        }

        // While a dialog is tracked, the call does nothing and the staged removal is never
        // committed, so repeated calls keep a single dialog. Otherwise show commits the
        // transaction.
        if (mLoadingDialogFragment == null) {
            mLoadingDialogFragment = new LoadingDialogFragment();
            mLoadingDialogFragment.setCancelable(cancelable);
            mLoadingDialogFragment.show(ft, LoadingDialogFragment.TAG);
        }
    }

    protected synchronized void hideLoadingDialog() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm != null) {
            FragmentTransaction ft = fm.beginTransaction();
            Fragment prevD = fm.findFragmentByTag(LoadingDialogFragment.TAG);
            if (prevD != null) {
                ft.remove(prevD);
            }
            // commitAllowingStateLoss and dismissAllowingStateLoss let hiding succeed even after
            // the instance state is saved, where a plain commit would throw.
            ft.commitAllowingStateLoss();
            if (mLoadingDialogFragment != null) {
                mLoadingDialogFragment.dismissAllowingStateLoss();
            }
            // Resetting the field lets the next showLoadingDialog create a fresh dialog.
            mLoadingDialogFragment = null;
        }
    }
}
