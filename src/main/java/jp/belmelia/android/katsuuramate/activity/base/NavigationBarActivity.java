/*
 * Gives activities null-tolerant setters for a NavigationBar view. The title, back button, right
 * button and reload button calls do nothing until a subclass hands over its bar with
 * setNavigationBar.
 */
package jp.belmelia.android.katsuuramate.activity.base;

import android.os.Bundle;
import android.view.View;

import jp.belmelia.android.katsuuramate.view.NavigationBar;

public class NavigationBarActivity extends BaseActivity {

    /** NavigationBar */
    protected NavigationBar mNavigationBar = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected void setNavigationBarTitle(String text) {
        if (mNavigationBar == null) {
            return;
        }
        mNavigationBar.setTitleText(text);
    }

    protected void setBackButtonOnClickListener(View.OnClickListener listener) {
        if (mNavigationBar == null) {
            return;
        }
        mNavigationBar.showBackButton(listener);
    }

    protected void setNavigationRightButton(String text,
                                            View.OnClickListener listener) {
        if (mNavigationBar == null) {
            return;
        }
        mNavigationBar.setRightButtonText(text);
        mNavigationBar.setRightButtonOnClickListener(listener);
    }

    protected void setNavigationBarLeftReloadButton(
            View.OnClickListener listener) {
        if (mNavigationBar == null) {
            return;
        }
        mNavigationBar.showReloadLeftButton(listener);
    }

    /**
     * Passing null again turns every helper back into a no-op.
     */
    protected void setNavigationBar(NavigationBar bar) {
        mNavigationBar = bar;
    }
}
