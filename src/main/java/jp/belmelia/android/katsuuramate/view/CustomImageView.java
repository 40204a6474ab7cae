package jp.belmelia.android.katsuuramate.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that tells a listener once an image has been set and fitted to the laid-out view.
 *
 * The listener is called after the layout pass that follows setting the image (or at once, posted,
 * when the view is already laid out), never from inside the setter, so callers that set up a
 * spinner right after asking for the image still see the notice afterwards.
 */
public class CustomImageView extends ImageView {

	/**
	 * 画像がセットされ、フィットサイズが決まった際の通知先
	 */
	public interface OnSetImageListener {
		void onSetImage(ImageView imageView);
	}

	private OnSetImageListener mOnSetImageListener;

	/** An image was set and its notice is still due. */
	private boolean mNotifyPending;

	private final Runnable mNotifyRunnable = new Runnable() {
		@Override
		public void run() {
			if (mOnSetImageListener != null && getDrawable() != null) {
				mOnSetImageListener.onSetImage(CustomImageView.this);
			}
		}
	};

	public CustomImageView(Context context) {
		super(context);
	}

	public CustomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setOnSetImage(OnSetImageListener listener) {
		mOnSetImageListener = listener;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		onImageChanged();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		onImageChanged();
	}

	@Override
	public void setImageURI(Uri uri) {
		super.setImageURI(uri);
		onImageChanged();
	}

	/**
	 * Also runs from the ImageView constructor (android:src), before this class's fields are set:
	 * mNotifyRunnable is null then and there is no listener yet.
	 */
	private void onImageChanged() {
		if (mNotifyRunnable == null || getDrawable() == null) {
			return;
		}
		if (isLaidOut() && !isLayoutRequested()) {
			mNotifyPending = false;
			post(mNotifyRunnable);
		} else {
			mNotifyPending = true;
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mNotifyPending) {
			mNotifyPending = false;
			post(mNotifyRunnable);
		}
	}
}
