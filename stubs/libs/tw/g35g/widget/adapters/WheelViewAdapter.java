/*
 * Stand-in for the tw.g35g.widget wheel picker (an android-wheel style widget): the items a
 * WheelView shows.
 */
package tw.g35g.widget.adapters;

public interface WheelViewAdapter
{
	/** The number of items. */
	int getItemsCount();

	/** The label of the item at the given index (0 .. getItemsCount() - 1). */
	CharSequence getItemText(int index);
}
