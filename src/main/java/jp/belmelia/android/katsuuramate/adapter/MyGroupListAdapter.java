/*
 * Lists groups from a cursor whose json column holds each group, inserting a section header row
 * wherever the group type's section changes. calculateSectionHeaders maps list positions to
 * section titles, and mCount caches the number of rows plus headers. Both are rebuilt in the
 * constructor, swapCursor and notifyDataSetChanged. Position-based methods first use
 * getItemViewType to test for a header; for body rows they shift the position back to a cursor
 * position before calling the base CursorAdapter. getView builds header views itself and passes
 * body rows to the base class, whose newView and bindView fill in the title and load the icon with
 * Picasso.
 */
package jp.belmelia.android.katsuuramate.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.squareup.picasso.Picasso;

import java.util.LinkedHashMap;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.util.ImageLoader;
import jp.belmelia.android.katsuuramate.util.JsonUtility;
import jp.belmelia.android.katsuuramate.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class MyGroupListAdapter extends CursorAdapter {
    private static final String TAG = "MyGroupListAdapter";

    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_BODY = 1;
    private static final int VIEW_TYPE_COUNT = 2;

    private LayoutInflater mLayoutInflater;
    private int mHeaderRes;

    /**
     * Keys are list positions, not cursor positions, and are inserted in ascending order.
     * getSectionForPosition relies on that order when it stops at the first key not below the
     * position.
     */
    private LinkedHashMap<Integer, String> sections = new LinkedHashMap<>();
    private ImageLoader imageLoader;
    /**
     * Cached total of cursor rows plus header rows. getCount returns this rather than the cursor's
     * count.
     */
    private int mCount = 0;

    public static class HeaderViewHolder {
        public TextView textView;
    }

    public static class BodyViewHolder {
        public Integer groupId = -1;
        public String groupUuid = null;
        public TextView titleTextView;
        public ImageView thumbnailView;
    }

    public MyGroupListAdapter(Context context, Cursor cursor, int flags, int headerRes) {
        super(context, cursor, flags);
        if (cursor != null) {
            calculateSectionHeaders();
            mCount = cursor.getCount() + sections.size();
        }
        mLayoutInflater = LayoutInflater.from(context);
        mHeaderRes = headerRes;

        this.imageLoader = new ImageLoader(context);
        this.imageLoader.setDefaultImageResource(R.drawable.group_empty_thumbnail);
    }

    /**
     * Rebuilds the header map before the base handling runs; mCount is not updated here.
     */
    @Override
    protected void onContentChanged() {
        calculateSectionHeaders();
        super.onContentChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        Log.trace();
        if ((getCursor() != null) && (sections != null)) {
            calculateSectionHeaders();
            mCount = getCursor().getCount() + sections.size();
        }
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) == VIEW_TYPE_BODY;
    }

    /**
     * Returns a value different from its argument exactly when the position is a header key.
     * getItemViewType uses this to tell headers from body rows.
     */
    private int getPositionForSection(int section) {
        if (sections.containsKey(section)) {
            return section + 1;
        }
        return section;
    }

    // Converts a list position to a cursor position by subtracting the headers before it
    private int getSectionForPosition(int position) {
        // With headers at 0 and 3, position 4 has two keys below it and maps to cursor row 2.
        // Position 1 has one key below it and maps to row 0.
        int sectionNum = 0;
        for (int sectionIndex: sections.keySet()) {
            if (position > sectionIndex) {
                sectionNum++;
            } else {
                break;
            }
        }
        return position - sectionNum;
    }

    @Override
    public Object getItem(int position) {
        if (getItemViewType(position) == VIEW_TYPE_BODY) {
            return super.getItem(getSectionForPosition(position));
        } else {
            return super.getItem(position);
        }
    }

    @Override
    public long getItemId(int position) {
        if (getItemViewType(position) == VIEW_TYPE_BODY) {
            return super.getItemId(getSectionForPosition(position));
        } else {
            return super.getItemId(position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // With headers at 0 and 3, positions 0 and 3 are headers, and 1, 2 and 4 are body rows.
        return (position == getPositionForSection(position) ? VIEW_TYPE_BODY : VIEW_TYPE_HEADER);
    }

    @Override
    public void changeCursor(Cursor cursor) {
        Cursor old = swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // The base swap runs first, so calculateSectionHeaders reads the new cursor through
        // getCursor. With a null new cursor, the old header map and count are kept.
        Cursor oldCursor = super.swapCursor(newCursor);
        if (newCursor != null) {
            calculateSectionHeaders();
            mCount = newCursor.getCount() + sections.size();
        }
        return oldCursor;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        if (getItemViewType(position) == VIEW_TYPE_BODY) {
            // getItem moves the cursor to the row and returns it. A null result gets a bare header
            // layout instead of a bound row.
            Cursor cursor = (Cursor) getItem(position);
            if (cursor == null) {
                view = mLayoutInflater.inflate(mHeaderRes, null);
                return view;
            }
            int index = getSectionForPosition(position);
            cursor.moveToPosition(index);
            // A recycled view is reused only if it carries a BodyViewHolder, so a header view is
            // never passed to bindView. The base getView moves to index itself and then calls
            // newView or bindView.
            view = super.getView(index,
                    convertView != null && convertView.getTag() instanceof BodyViewHolder ? convertView : null,
                    parent);
        } else {
            HeaderViewHolder holder;
            if (convertView == null) {
                holder = new HeaderViewHolder();
                view = mLayoutInflater.inflate(mHeaderRes, null);
                if (view != null) {
                    TextView textView = view.findViewById(R.id.sectionTitle);
                    holder.textView = textView;
                    view.setTag(holder);
                }
            } else {
                // A recycled header view already holds a HeaderViewHolder, because the list keeps
                // separate recycle pools for the two view types.
                view = convertView;
                holder = (HeaderViewHolder) view.getTag();
            }

            String section = sections.get(position);
            holder.textView.setText(section);
        }
        return view;
    }

    @Override
    public void bindView(View view, final Context context, final Cursor cursor) {

        final Integer currentGroupId = cursor.getInt(cursor.getColumnIndex("id"));
        BodyViewHolder holder = (BodyViewHolder)view.getTag();

        // When a recycled view last showed a different group, the placeholder is set first. This
        // stops the previous group's icon from showing while the new one loads.
        if (holder.groupId.compareTo(currentGroupId) != 0) {
            Log.d(TAG, "holder.groupId = " +holder.groupId + ", currentGroupId = "+currentGroupId);
            holder.thumbnailView.setImageResource(R.drawable.group_empty_thumbnail);
        }
        JSONObject group;

        try {
            group = new JSONObject(cursor.getString(cursor.getColumnIndex("json")));
        } catch (JSONException ex) {
            return;
        }

        String groupName = JsonUtility.getString(group, "name");
        holder.titleTextView.setText(groupName);

        String thumbnailUrl = JsonUtility.getString(group, "icon_url", "");
        Log.i("thumbnail url", thumbnailUrl );

        // With no icon URL no load is started, any pending load is cancelled, and the view keeps
        // its current image.
        if (!thumbnailUrl.isEmpty()) {
            Picasso.with(context).load(thumbnailUrl).into(holder.thumbnailView);
        } else {
            Picasso.with(context).cancelRequest(holder.thumbnailView);
        }

        // Stored after loading so the next bind can tell whether this view has changed to a
        // different group.
        holder.groupId = currentGroupId;
        view.setTag(holder);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = mLayoutInflater.inflate(R.layout.item_mygroup_list, parent, false);
        BodyViewHolder holder = new BodyViewHolder();
        if (view != null) {
            holder.titleTextView = view.findViewById(R.id.groupName);
            holder.thumbnailView = view.findViewById(R.id.groupThumbnailImageView);

            // setCompoundDrawables draws with the drawable's own bounds, so they are set to 32 by
            // 32 pixels first.
            Drawable img = context.getResources().getDrawable(R.drawable.navigation_next_item);
            if (img != null) {
                img.setBounds(0, 0, 32, 32);
                holder.titleTextView.setCompoundDrawables(null, null, img, null);
            }
            view.setTag(holder);
        }
        return view;
    }

    // Builds a map of list position -> section title, inserting a header whenever the group type's section changes
    private synchronized void calculateSectionHeaders() {
        Cursor group = getCursor();
        String prevString = "";
        int j=0;
        int i=0;
        // A fresh map replaces the old one. i counts headers inserted so far and j counts cursor
        // rows, so j + i is the list position of a header placed before row j.
        sections = new LinkedHashMap<>();
        if (group != null) {
            // Rewinds so the scan starts at the first row. The cursor is left past the end, and
            // getView moves it again before binding.
            group.moveToPosition(-1);
            while (group.moveToNext()) {
                String section="";
                JSONObject json;
                try {
                    json = new JSONObject(group.getString(group.getColumnIndex("json")));
                } catch (JSONException e) {
                    // A row whose JSON fails to parse ends the scan, keeping only the headers
                    // found before it.
                    return;
                }
                int groupType = JsonUtility.getInt(json, "group_type", 0);
                // Group types not listed give an empty title. Because prevString starts empty,
                // leading rows of such a type get no header.
                switch( groupType ) {
                    case 100:
                        section = "一般グループ";
                        break;
                    case 90:
                    case 91:
                    case 92:
                    case 93:
                    case 94:
                    case 95:
                    case 96:
                    case 97:
                    case 98:
                    case 99:
                        section = "ゴミグループ";
                        break;
                    case 10:
                        section = "承認グループ";
                        break;
                    case 4:
                        section = "行政区グループ";
                        break;
                }
                // Example: types 100, 100, 90 give headers at list positions 0 and 3, with the
                // rows at 1, 2 and 4.
                if (!prevString.equals(section)) {
                    sections.put(j + i, section);
                    i = i + 1;
                    prevString = section;
                }
                j++;

            }
        }
    }

    /**
     * Must match the two values getItemViewType returns, so the list keeps separate recycle pools
     * for headers and body rows.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }
}
