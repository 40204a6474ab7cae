/*
 * Keeps one checked flag that setChecked and toggle change; a real change refreshes the drawable
 * state, onCreateDrawableState then adds state_checked to it, and the flag is pushed down to the
 * Checkable views found among the descendants, searching through nested groups.
 */
package jp.belmelia.android.katsuuramate.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * LinearLayout row for choice lists: it carries the checked state the ListView gives it, passes it
 * on to its Checkable children (e.g. a CheckedTextView) and exposes it as state_checked to its
 * background.
 */
public class CheckableLinearLayout extends LinearLayout implements Checkable {

	private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

	private boolean mChecked;

	public CheckableLinearLayout(Context context) {
		super(context);
	}

	public CheckableLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CheckableLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public boolean isChecked() {
		return mChecked;
	}

	@Override
	public void setChecked(boolean checked) {
		// Only a real change refreshes the drawable state, but the children are set on every call,
		// so children added after the last change still receive the current value.
		if (mChecked != checked) {
			mChecked = checked;
			refreshDrawableState();
		}
		setChildrenChecked(this, checked);
	}

	@Override
	public void toggle() {
		setChecked(!mChecked);
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is reserved so mergeDrawableStates has room for state_checked; without it
		// the merge would run past the array.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (mChecked) {
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		}
		return drawableState;
	}

	private static void setChildrenChecked(ViewGroup group, boolean checked) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			// A Checkable child takes the value and its own children are not searched further; any
			// other group is searched recursively.
			if (child instanceof Checkable) {
				((Checkable) child).setChecked(checked);
			} else if (child instanceof ViewGroup) {
				setChildrenChecked((ViewGroup) child, checked);
			}
		}
	}
}
