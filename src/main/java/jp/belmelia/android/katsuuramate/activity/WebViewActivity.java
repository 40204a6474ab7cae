/*
 * Shows a single WebScreenFragment with the navigation bar hidden and hands it all intent extras,
 * including URL and TITLE, as arguments. Back presses are offered to that fragment before the
 * default handling closes the activity.
 */
package jp.belmelia.android.katsuuramate.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.base.BaseActivity;
import jp.belmelia.android.katsuuramate.fragment.WebScreenFragment;

public class WebViewActivity extends BaseActivity {

    private static String TAG = WebViewActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        View naviBar = findViewById(R.id.navigationBar);
        // GONE removes the bar from the layout, so the content container gets its space.
        naviBar.setVisibility(View.GONE);

        Fragment fragment = new WebScreenFragment();

        // インテントを取得
        Intent intent = getIntent();
        // The extras bundle itself becomes the fragment's arguments, so every extra the caller
        // sent reaches the fragment, not just URL and TITLE. An intent without extras gets an
        // empty bundle.
        Bundle bundle = intent.getExtras();
        if (bundle == null){
            bundle = new Bundle();
        }

        if (intent != null) {
            String url = intent.getStringExtra("URL");
            if (url != null) {
                bundle.putString("URL", url);
            }
            String title = intent.getStringExtra("TITLE");
            if (title != null) {
                bundle.putString("TITLE", title);
            }
            intent.putExtras(bundle);
        }
        // On recreation the restored fragment is kept and no new one is added.
        if (getSupportFragmentManager().findFragmentByTag("content") != null) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        fragment.setArguments(bundle);
        transaction.add(R.id.content, fragment, "content");
        transaction.commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);
        // When the web screen returns true it has consumed the press. Otherwise the default
        // handling runs, which pops the back stack or finishes the activity.
        if ( fragment instanceof WebScreenFragment ){
            if ( ((WebScreenFragment) fragment).onBackButtonPressed() ){
                return;
            }
        }

        super.onBackPressed();
    }
}
