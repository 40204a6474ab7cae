/*
 * Stand-in for the tw.g35g.widget wheel picker (an android-wheel style widget): a small vertical
 * picker over an adapter's items. It shows the item before, the current item and the item after;
 * tapping the item before or after (or swiping down or up) moves the current item by one, and
 * each change of the current item is told to the changing listeners.
 */
package tw.g35g.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tw.g35g.widget.adapters.WheelViewAdapter;

public class WheelView extends LinearLayout
{
	private final List<OnWheelChangedListener> mChangingListeners = new ArrayList<>();
	private final TextView mPreviousText;
	private final TextView mCurrentText;
	private final TextView mNextText;
	private final GestureDetector mGestureDetector;
	private WheelViewAdapter mAdapter;
	private int mCurrentItem;

	public WheelView(Context context)
	{
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(VERTICAL);

		mPreviousText = addItemText(context, 16, Color.GRAY);
		mCurrentText = addItemText(context, 22, Color.BLACK);
		mCurrentText.setTypeface(Typeface.DEFAULT_BOLD);
		mNextText = addItemText(context, 16, Color.GRAY);

		mPreviousText.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setCurrentItem(mCurrentItem - 1);
			}
		});
		mNextText.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setCurrentItem(mCurrentItem + 1);
			}
		});

		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
			{
				if (Math.abs(velocityY) <= Math.abs(velocityX))
					return false;
				// Swiping up brings the next item into the middle, swiping down the previous one.
				setCurrentItem(velocityY < 0 ? mCurrentItem + 1 : mCurrentItem - 1);
				return true;
			}
		});
		updateItemTexts();
	}

	private TextView addItemText(Context context, int sizeSp, int color)
	{
		TextView text = new TextView(context);
		text.setGravity(Gravity.CENTER);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
		text.setTextColor(color);
		int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
				getResources().getDisplayMetrics()));
		text.setPadding(0, padding, 0, padding);
		addView(text, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		return text;
	}

	/** Sets the items to show; the current item stays, moved into range if needed. */
	public void setViewAdapter(WheelViewAdapter adapter)
	{
		mAdapter = adapter;
		int count = getItemsCount();
		if (mCurrentItem >= count)
			mCurrentItem = Math.max(count - 1, 0);
		updateItemTexts();
	}

	/**
	 * Makes the item at the given index current and tells the changing listeners if it changed.
	 * An index outside the adapter's items is ignored.
	 */
	public void setCurrentItem(int index)
	{
		if (index < 0 || index >= getItemsCount() || index == mCurrentItem)
			return;
		int old = mCurrentItem;
		mCurrentItem = index;
		updateItemTexts();
		for (OnWheelChangedListener listener : new ArrayList<>(mChangingListeners))
			listener.onChanged(this, old, mCurrentItem);
	}

	public int getCurrentItem()
	{
		return mCurrentItem;
	}

	public void addChangingListener(OnWheelChangedListener listener)
	{
		mChangingListeners.add(listener);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		// Swipes are taken from the item texts; taps still reach them.
		return mGestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		mGestureDetector.onTouchEvent(event);
		return true;
	}

	private int getItemsCount()
	{
		return mAdapter != null ? mAdapter.getItemsCount() : 0;
	}

	private void updateItemTexts()
	{
		mPreviousText.setText(itemText(mCurrentItem - 1));
		mCurrentText.setText(itemText(mCurrentItem));
		mNextText.setText(itemText(mCurrentItem + 1));
	}

	private CharSequence itemText(int index)
	{
		if (index < 0 || index >= getItemsCount())
			return "";
		return mAdapter.getItemText(index);
	}
}
