package jp.belmelia.android.katsuuramate.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose page changes by setCurrentItem(int) (e.g. selecting a tab of a TabLayout set up
 * with this pager) jump straight to the page without the scroll animation. Swiping and
 * setCurrentItem(int, true) still animate.
 */
public class DisablingAnimationViewPager extends ViewPager {

	public DisablingAnimationViewPager(Context context) {
		super(context);
	}

	public DisablingAnimationViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setCurrentItem(int item) {
		super.setCurrentItem(item, false);
	}
}
