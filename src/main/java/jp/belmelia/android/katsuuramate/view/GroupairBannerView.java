package jp.belmelia.android.katsuuramate.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for the advertising banner of the original ad service, which is not rebuilt here: it
 * loads nothing from the network and shows a plain placeholder banner for its spot.
 *
 * setSpotId selects the ad spot; reloadBanner (re)draws the banner for the current spot. Until the
 * first reloadBanner the area stays empty.
 */
public class GroupairBannerView extends FrameLayout {

	private static final int COLOR_BANNER = 0xFFDDDDDD;
	private static final int COLOR_TEXT = 0xFF444444;

	/** 広告枠の番号 (0 = 指定なし) */
	private int mSpotId = 0;

	private TextView mBannerTextView;

	public GroupairBannerView(Context context) {
		super(context);
		initialize();
	}

	public GroupairBannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public GroupairBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initialize();
	}

	private void initialize() {
		float density = getResources().getDisplayMetrics().density;
		setMinimumHeight(Math.round(50 * density));
		if (getBackground() == null) {
			setBackgroundColor(COLOR_BANNER);
		}
		mBannerTextView = new TextView(getContext());
		mBannerTextView.setTextColor(COLOR_TEXT);
		mBannerTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		mBannerTextView.setGravity(Gravity.CENTER);
		addView(mBannerTextView, new LayoutParams(LayoutParams.MATCH_PARENT, Math.round(50 * density),
				Gravity.CENTER));
	}

	public void setSpotId(int spotId) {
		mSpotId = spotId;
	}

	public void reloadBanner() {
		String text = "広告スペース";
		if (mSpotId > 0) {
			text += " (枠 " + mSpotId + ")";
		}
		mBannerTextView.setText(text);
		setVisibility(VISIBLE);
	}
}
