/*
 * Pairs a numeric category id with a name; both fields are public.
 */
package jp.belmelia.android.katsuuramate.object;

public class GroupCategory {

	public int categoryId;

	public String name;
}
