package androidx.cursoradapter.widget;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

/**
 * The app's own CursorAdapter (not part of AndroidX; it only lives in this package).
 *
 * With showOfficialSite set, position 0 is an extra "official site" row, made by
 * newOfficialSiteView and bound by bindOfficialSiteView, and the cursor's rows follow it (list
 * position n shows cursor row n - 1). getItem returns null and getItemId -1 for that row. Without
 * the flag it behaves like a plain CursorAdapter.
 */
public abstract class CursorWithOfficialSiteAdapter extends CursorAdapter {

	/** Item id of the official site row. */
	private static final long OFFICIAL_SITE_ITEM_ID = -1L;

	private static final int VIEW_TYPE_CURSOR_ROW = 0;
	private static final int VIEW_TYPE_OFFICIAL_SITE = 1;

	private final boolean mShowOfficialSite;

	/**
	 * @param flags            CursorAdapter flags
	 * @param showOfficialSite true to put the official site row at position 0
	 */
	public CursorWithOfficialSiteAdapter(Context context, Cursor c, int flags, boolean showOfficialSite) {
		super(context, c, flags);
		mShowOfficialSite = showOfficialSite;
	}

	/**
	 * Makes the view of the official site row.
	 */
	public abstract View newOfficialSiteView(Context context, ViewGroup parent);

	/**
	 * Binds the view of the official site row.
	 */
	public abstract void bindOfficialSiteView(View view, Context context);

	private boolean isOfficialSitePosition(int position) {
		return mShowOfficialSite && position == 0;
	}

	/** List position to cursor position. */
	private int toCursorPosition(int position) {
		return mShowOfficialSite ? position - 1 : position;
	}

	@Override
	public int getCount() {
		int count = super.getCount();
		return mShowOfficialSite ? count + 1 : count;
	}

	@Override
	public Object getItem(int position) {
		if (isOfficialSitePosition(position)) {
			return null;
		}
		return super.getItem(toCursorPosition(position));
	}

	@Override
	public long getItemId(int position) {
		if (isOfficialSitePosition(position)) {
			return OFFICIAL_SITE_ITEM_ID;
		}
		return super.getItemId(toCursorPosition(position));
	}

	@Override
	public int getViewTypeCount() {
		return mShowOfficialSite ? 2 : 1;
	}

	@Override
	public int getItemViewType(int position) {
		return isOfficialSitePosition(position) ? VIEW_TYPE_OFFICIAL_SITE : VIEW_TYPE_CURSOR_ROW;
	}

	@Override
	public boolean isEnabled(int position) {
		if (isOfficialSitePosition(position)) {
			return true;
		}
		return super.isEnabled(toCursorPosition(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (isOfficialSitePosition(position)) {
			// The ListView hands back only views of the same item view type for reuse.
			View view = convertView;
			if (view == null) {
				view = newOfficialSiteView(mContext, parent);
			}
			bindOfficialSiteView(view, mContext);
			return view;
		}
		return super.getView(toCursorPosition(position), convertView, parent);
	}
}
