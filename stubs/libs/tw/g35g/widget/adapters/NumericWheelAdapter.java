/*
 * Stand-in for the tw.g35g.widget wheel picker (an android-wheel style widget): numeric items from
 * a minimum to a maximum in steps, each labelled with a format (String.format).
 */
package tw.g35g.widget.adapters;

import android.content.Context;

public class NumericWheelAdapter implements WheelViewAdapter
{
	private final int mMinValue;
	private final int mMaxValue;
	private final int mStep;
	private final String mFormat;

	/**
	 * Items minValue, minValue + step, ... up to maxValue; for example (0, 55, 5, "%02d分") gives
	 * 00分, 05分, ... 55分.
	 *
	 * @param context the context the wheel runs in (the labels are plain text and need none)
	 * @param format a format taking the int value, or null for the plain number
	 * @throws IllegalArgumentException if step is not positive or maxValue is below minValue
	 */
	public NumericWheelAdapter(Context context, int minValue, int maxValue, int step, String format)
	{
		if (step <= 0 || maxValue < minValue)
			throw new IllegalArgumentException("NumericWheelAdapter: bad range " + minValue + ".." + maxValue + " step " + step);
		mMinValue = minValue;
		mMaxValue = maxValue;
		mStep = step;
		mFormat = format;
	}

	@Override
	public int getItemsCount()
	{
		return (mMaxValue - mMinValue) / mStep + 1;
	}

	/**
	 * @return the label, or null for an index out of range
	 */
	@Override
	public CharSequence getItemText(int index)
	{
		if (index < 0 || index >= getItemsCount())
			return null;
		int value = mMinValue + index * mStep;
		return mFormat != null ? String.format(mFormat, value) : Integer.toString(value);
	}
}
