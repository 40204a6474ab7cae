/*
 * Rebuilds a rounded-rectangle path whenever the view's size changes and clips each onDraw to it,
 * so the drawn image, not the background drawn before onDraw, is cut to rounded corners.
 */
package jp.belmelia.android.katsuuramate.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that draws its content clipped to a rectangle with rounded corners (group thumbnails).
 */
public class RoundedCornerImageView extends ImageView {

	private static final float CORNER_RADIUS_DP = 8f;

	private final Path mClipPath = new Path();
	private final RectF mClipRect = new RectF();

	public RoundedCornerImageView(Context context) {
		super(context);
	}

	public RoundedCornerImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundedCornerImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The radius is 8 dp in pixels, e.g. 16 px at density 2.0; the path covers the whole view,
		// padding included.
		float radius = CORNER_RADIUS_DP * getResources().getDisplayMetrics().density;
		mClipRect.set(0, 0, w, h);
		mClipPath.reset();
		mClipPath.addRoundRect(mClipRect, radius, radius, Path.Direction.CW);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Before the first size change the path is empty, and clipping to it would draw nothing,
		// so the image is drawn unclipped then.
		if (mClipPath.isEmpty()) {
			super.onDraw(canvas);
			return;
		}
		int saveCount = canvas.save();
		canvas.clipPath(mClipPath);
		super.onDraw(canvas);
		canvas.restoreToCount(saveCount);
	}
}
