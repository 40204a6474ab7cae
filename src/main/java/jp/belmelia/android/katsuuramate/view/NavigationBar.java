/*
 * Builds the whole bar in code: initialize creates a left group, a weighted center and a right
 * group, with every button and the logo hidden at first. The public methods then show, label and
 * wire buttons; on each side the text and reload buttons hide each other, and the back icon shares
 * the left button's listener. reset returns everything to that start state, so one bar can be set
 * up again for another screen.
 */
package jp.belmelia.android.katsuuramate.view;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.belmelia.android.katsuuramate.R;

/**
 * ナビゲーションバー
 *
 * The top bar of the screens: a left side (back icon, left button or left reload button), the
 * title with an optional header logo, and a right side (right button or right reload button).
 * Each side shows either its text button or its reload button, so the last call for a side wins.
 * Listeners receive the clicked child, whose id is one of R.id.navigationBarBackIcon,
 * navigationBarLeftButton, navigationBarLeftReloadButton, navigationBarRightButton and
 * navigationBarRightReloadButton.
 */
public class NavigationBar extends LinearLayout {

	private static final int COLOR_BAR = 0xFFEEEEEE;
	private static final int COLOR_TEXT = 0xFF222222;
	private static final int COLOR_BUTTON = 0xFFFFFFFF;
	private static final int COLOR_BORDER = 0xFF999999;

	private static final String LABEL_BACK_ICON = "<";
	private static final String LABEL_RELOAD = "再読込";

	private TextView mBackIcon;
	private TextView mLeftButton;
	private TextView mLeftReloadButton;
	private ImageView mHeaderLogo;
	private TextView mTitleTextView;
	private TextView mRightButton;
	private TextView mRightReloadButton;

	public NavigationBar(Context context) {
		super(context);
		initialize();
	}

	public NavigationBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public NavigationBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initialize();
	}

	private void initialize() {
		Context context = getContext();
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		// The bar stays at least 48 dp high even when every button is hidden and the title is
		// empty.
		setMinimumHeight(dp(48));
		setPadding(dp(4), dp(4), dp(4), dp(4));
		// A background given in the layout is kept.
		if (getBackground() == null) {
			setBackgroundColor(COLOR_BAR);
		}

		// 左側
		LinearLayout left = new LinearLayout(context);
		left.setOrientation(HORIZONTAL);
		left.setGravity(Gravity.CENTER_VERTICAL);
		// The back icon has no frame and a larger 20 sp glyph; its 32 dp minimum width replaces
		// the 48 dp that createButton sets.
		mBackIcon = createButton(R.id.navigationBarBackIcon, LABEL_BACK_ICON, false);
		mBackIcon.setMinWidth(dp(32));
		mBackIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		// The left text button starts without text; the show methods or setLeftButtonText give it
		// one.
		mLeftButton = createButton(R.id.navigationBarLeftButton, null, true);
		mLeftReloadButton = createButton(R.id.navigationBarLeftReloadButton, LABEL_RELOAD, true);
		left.addView(mBackIcon);
		left.addView(mLeftButton);
		left.addView(mLeftReloadButton);
		addView(left, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		// 中央 (ヘッダーロゴとタイトル)
		LinearLayout center = new LinearLayout(context);
		center.setOrientation(HORIZONTAL);
		center.setGravity(Gravity.CENTER);
		mHeaderLogo = new ImageView(context);
		mHeaderLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// The logo is the app icon from the application info; when that is 0 the view stays empty,
		// and it stays hidden until showHeaderLogo.
		int icon = context.getApplicationInfo().icon;
		if (icon != 0) {
			mHeaderLogo.setImageResource(icon);
		}
		mHeaderLogo.setVisibility(GONE);
		LayoutParams logoParams = new LayoutParams(dp(32), dp(32));
		logoParams.rightMargin = dp(6);
		center.addView(mHeaderLogo, logoParams);
		mTitleTextView = new TextView(context);
		mTitleTextView.setTextColor(COLOR_TEXT);
		mTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		mTitleTextView.setTypeface(mTitleTextView.getTypeface(), Typeface.BOLD);
		mTitleTextView.setSingleLine(true);
		mTitleTextView.setEllipsize(TextUtils.TruncateAt.END);
		mTitleTextView.setGravity(Gravity.CENTER);
		center.addView(mTitleTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// The center takes all width the two sides leave (weight 1 on width 0), so a long title is
		// cut with an ellipsis instead of pushing the buttons out of the bar.
		LayoutParams centerParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
		centerParams.leftMargin = dp(4);
		centerParams.rightMargin = dp(4);
		addView(center, centerParams);

		// 右側
		LinearLayout right = new LinearLayout(context);
		right.setOrientation(HORIZONTAL);
		right.setGravity(Gravity.CENTER_VERTICAL);
		mRightButton = createButton(R.id.navigationBarRightButton, null, true);
		mRightReloadButton = createButton(R.id.navigationBarRightReloadButton, LABEL_RELOAD, true);
		right.addView(mRightButton);
		right.addView(mRightReloadButton);
		addView(right, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * A hidden, clickable text button. The id is a real resource id, because some listeners call
	 * getText(v.getId()).
	 */
	private TextView createButton(int id, String text, boolean framed) {
		TextView button = new TextView(getContext());
		button.setId(id);
		button.setText(text);
		button.setTextColor(COLOR_TEXT);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		button.setGravity(Gravity.CENTER);
		button.setSingleLine(true);
		button.setMinWidth(dp(48));
		button.setMinHeight(dp(36));
		button.setPadding(dp(10), 0, dp(10), 0);
		button.setClickable(true);
		button.setFocusable(true);
		if (framed) {
			GradientDrawable frame = new GradientDrawable();
			frame.setColor(COLOR_BUTTON);
			frame.setStroke(dp(1), COLOR_BORDER);
			frame.setCornerRadius(dp(4));
			button.setBackground(frame);
		}
		// The params are set on the button itself, so the plain addView calls in initialize keep
		// these 2 dp margins.
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.leftMargin = dp(2);
		params.rightMargin = dp(2);
		button.setLayoutParams(params);
		// Every button starts hidden; only the show and set methods make one visible.
		button.setVisibility(GONE);
		return button;
	}

	private int dp(int value) {
		return Math.round(value * getResources().getDisplayMetrics().density);
	}

	public void setTitleText(String text) {
		mTitleTextView.setText(text);
	}

	public void showHeaderLogo() {
		mHeaderLogo.setVisibility(VISIBLE);
	}

	public void hideHeaderLogo() {
		mHeaderLogo.setVisibility(GONE);
	}

	/**
	 * Shows the back icon and a "戻る" left button, both calling the listener.
	 */
	public void showBackButton(View.OnClickListener listener) {
		showLeftButton(getContext().getString(R.string.str_back), listener, true);
	}

	public void showCancelButton(View.OnClickListener listener) {
		showLeftButton(getContext().getString(R.string.word_cancel), listener, false);
	}

	public void showCloseButton(View.OnClickListener listener) {
		showLeftButton(getContext().getString(R.string.close), listener, false);
	}

	private void showLeftButton(String text, View.OnClickListener listener, boolean withBackIcon) {
		mLeftReloadButton.setVisibility(GONE);
		mLeftButton.setText(text);
		mLeftButton.setOnClickListener(listener);
		mLeftButton.setVisibility(VISIBLE);
		// The back icon gets the listener even when withBackIcon is false and it stays hidden, so
		// it always matches the left button.
		mBackIcon.setOnClickListener(listener);
		mBackIcon.setVisibility(withBackIcon ? VISIBLE : GONE);
	}

	public void setLeftButtonText(String text) {
		// Shows the left button even when no listener was set; the back icon is left as it was.
		mLeftReloadButton.setVisibility(GONE);
		mLeftButton.setText(text);
		mLeftButton.setVisibility(VISIBLE);
	}

	/**
	 * The back icon, when shown, calls the same listener as the left button.
	 */
	public void setLeftButtonOnClickListener(View.OnClickListener listener) {
		mLeftReloadButton.setVisibility(GONE);
		mLeftButton.setOnClickListener(listener);
		mLeftButton.setVisibility(VISIBLE);
		// The back icon's visibility is not changed; it stays shown or hidden as set before.
		mBackIcon.setOnClickListener(listener);
	}

	public void showReloadLeftButton(View.OnClickListener listener) {
		// Hides both the back icon and the text button but keeps their listeners, so a later
		// setLeftButtonText shows a button that still clicks as before.
		mBackIcon.setVisibility(GONE);
		mLeftButton.setVisibility(GONE);
		mLeftReloadButton.setOnClickListener(listener);
		mLeftReloadButton.setVisibility(VISIBLE);
	}

	public void setRightButtonText(String text) {
		// E.g. showReloadRightButton followed by setRightButtonText leaves only the text button on
		// the right.
		mRightReloadButton.setVisibility(GONE);
		mRightButton.setText(text);
		mRightButton.setVisibility(VISIBLE);
	}

	/**
	 * Only sets the listener; the button shows once setRightButtonText gives it a title.
	 */
	public void setRightButtonOnClickListener(View.OnClickListener listener) {
		// Also hides the reload button, so after showReloadRightButton this call leaves the right
		// side empty until setRightButtonText runs.
		mRightReloadButton.setVisibility(GONE);
		mRightButton.setOnClickListener(listener);
	}

	public void showReloadRightButton(View.OnClickListener listener) {
		mRightButton.setVisibility(GONE);
		mRightReloadButton.setOnClickListener(listener);
		mRightReloadButton.setVisibility(VISIBLE);
	}

	/**
	 * Back to the default state: no title, no logo, every button hidden and without listener.
	 */
	public void reset() {
		// The texts of the two text buttons are cleared too, so a left button shown later by a
		// listener alone has no old label; the reload labels stay as built.
		mTitleTextView.setText(null);
		mHeaderLogo.setVisibility(GONE);
		mLeftButton.setText(null);
		mRightButton.setText(null);
		// All five buttons are listed, so none keeps a listener or visibility from before the
		// reset.
		TextView[] buttons = { mBackIcon, mLeftButton, mLeftReloadButton, mRightButton, mRightReloadButton };
		for (TextView button : buttons) {
			button.setOnClickListener(null);
			button.setVisibility(GONE);
		}
	}
}
