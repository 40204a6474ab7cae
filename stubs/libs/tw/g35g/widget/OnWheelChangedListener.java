/*
 * Stand-in for the tw.g35g.widget wheel picker (an android-wheel style widget): the listener told
 * when a WheelView's current item changes.
 */
package tw.g35g.widget;

public interface OnWheelChangedListener
{
	/**
	 * @param wheel the wheel whose current item changed
	 * @param oldValue the index of the previous current item
	 * @param newValue the index of the new current item
	 */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
