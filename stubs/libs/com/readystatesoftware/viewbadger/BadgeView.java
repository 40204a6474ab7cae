/*
 * Stand-in for readystatesoftware's android-viewbadger BadgeView: a small count badge (a TextView)
 * over the top right corner of a target view. On construction the target is wrapped in a
 * FrameLayout that takes its place in its parent (same index and layout params), and the badge is
 * added to that FrameLayout, hidden until show().
 */
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView
{
	/**
	 * @param target the view the badge is shown over; must be in a ViewGroup
	 * @throws IllegalArgumentException if the target has no ViewGroup parent
	 */
	public BadgeView(Context context, View target)
	{
		super(context);

		setTextColor(Color.WHITE);
		setTypeface(Typeface.DEFAULT_BOLD);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		setGravity(Gravity.CENTER);
		int padding = dip(5);
		setPadding(padding, 0, padding, 0);
		setMinWidth(dip(18));
		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.rgb(0xe0, 0x20, 0x20));
		background.setCornerRadius(dip(9));
		setBackground(background);
		setVisibility(View.GONE);

		if (!(target.getParent() instanceof ViewGroup))
			throw new IllegalArgumentException("BadgeView: the target view has no ViewGroup parent");
		ViewGroup parent = (ViewGroup) target.getParent();
		int index = parent.indexOfChild(target);
		ViewGroup.LayoutParams params = target.getLayoutParams();
		parent.removeView(target);

		FrameLayout container = new FrameLayout(context);
		// The container takes the target's place and size; the target fills it.
		container.addView(target, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, dip(18), Gravity.TOP | Gravity.END);
		container.addView(this, badgeParams);
		parent.addView(container, index, params);
	}

	public void show()
	{
		setVisibility(View.VISIBLE);
	}

	public void hide()
	{
		setVisibility(View.GONE);
	}

	private int dip(int value)
	{
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getResources().getDisplayMetrics()));
	}
}
