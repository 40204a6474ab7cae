package jp.belmelia.android.katsuuramate.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The content of one tab: its icon above its label.
 */
public class CustomTabContentView extends LinearLayout {

	private static final int COLOR_TEXT = 0xFF222222;

	private ImageView mIconView;
	private TextView mLabelView;

	public CustomTabContentView(Context context, String label, Drawable icon) {
		super(context);
		initialize();
		mLabelView.setText(label);
		if (icon != null) {
			// A copy, so the tab bar can use the same drawable in its own view.
			Drawable.ConstantState state = icon.getConstantState();
			// Without a constant state the original drawable is used as is, so it is then shared
			// with any other view that holds it.
			mIconView.setImageDrawable(state != null ? state.newDrawable(getResources()) : icon);
		}
	}

	public CustomTabContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	private void initialize() {
		// Sizes are dp values multiplied by the screen density and rounded, e.g. 28 dp at density
		// 2.0 gives 56 px and 4 dp gives 8 px.
		float density = getResources().getDisplayMetrics().density;
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		int padding = Math.round(4 * density);
		setPadding(padding, padding, padding, padding);

		mIconView = new ImageView(getContext());
		mIconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		int size = Math.round(28 * density);
		addView(mIconView, new LayoutParams(size, size));

		mLabelView = new TextView(getContext());
		mLabelView.setTextColor(COLOR_TEXT);
		mLabelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		mLabelView.setGravity(Gravity.CENTER);
		mLabelView.setSingleLine(true);
		addView(mLabelView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}
}
