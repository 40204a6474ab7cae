/*
 * Shows enquete rows from a cursor in a list split into an active section and an expired section,
 * each under a header row that carries its count. calculateSectionHeaders walks the cursor once,
 * finds the first row whose deadline has passed, and records the header positions in mSections.
 * updateCount then sets the list size to the number of cursor rows plus the number of headers.
 * getItemViewType, getItem, getItemId and getView convert list positions to cursor rows by
 * skipping earlier headers, and bindView colours each row by how close its deadline is.
 */
package jp.belmelia.android.katsuuramate.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.TimeZone;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.util.JsonUtility;
import jp.belmelia.android.katsuuramate.util.Utility;

import org.json.JSONObject;

public class EnqueteListAdapter extends CursorAdapter {
    private final static String TAG = EnqueteListAdapter.class.getSimpleName();

    /**
     * List size including header rows. updateCount sets it rather than the cursor, so it only
     * reflects new headers after updateCount runs.
     */
    private int mCount;

    private static final int VIEW_TYPE_HEADER = 0;

    private static final int VIEW_TYPE_BODY = 1;

    private static final int VIEW_TYPE_COUNT = 2;

    private static final int SECTION_ACTIVE = 0;

    private static final int SECTION_EXPIRED = 1;

    // 表示のレイアウト
    private int mItemLayout = R.layout.item_enquete;

    private final int mHeaderRes;

    /**
     * Maps a list position to its header text; keys are list positions, not cursor rows. Insertion
     * order is ascending, and getSectionForPosition relies on visiting keys in that order.
     */
    private LinkedHashMap<Integer, String> mSections = new LinkedHashMap<Integer, String>();

    /**
     * Deadlines and the current time are both compared in this zone, so the expiry test does not
     * depend on the device's default zone.
     */
    private TimeZone mTimeZone = TimeZone.getTimeZone("Asia/Tokyo");

    private LayoutInflater mLayoutInflater;

    public EnqueteListAdapter(Context context, Cursor c, int flags, int headerRes) {
        super(context, c, flags);

        // With a null cursor no headers are computed and mCount keeps its default of 0.
        if (c != null) {
            calculateSectionHeaders();
            updateCount(c);
        }

        mLayoutInflater = LayoutInflater.from(context);
        mHeaderRes = headerRes;
    }

    @Override
    protected void onContentChanged() {
        // Headers are rebuilt before the base class handles the change, so section positions are
        // current when it proceeds.
        calculateSectionHeaders();
        super.onContentChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Recomputes the size from the current cursor and whatever mSections holds at this point.
        updateCount(getCursor());
    }

    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only body rows are clickable; header positions return false.
        return getItemViewType(position) == VIEW_TYPE_BODY;
    }

    /**
     * スクロールする位置(position)をセクションの場所に変換
     *
     * @param section
     */
    private int getPositionForSection(int section) {
        // Returns section + 1 for a header position and the argument unchanged otherwise;
        // getItemViewType detects headers by that difference.
        return mSections.containsKey(section) ? section + 1 : section;
    }

    /**
     * スクロールする位置はセクションヘッダーの分ずれているので補正
     *
     * @param position
     *            (ListView上のposition)
     */
    private int getSectionForPosition(int position) {
        int result = position;

        Iterator<Integer> iter;
        iter = mSections.keySet().iterator();

        // Counts the header positions below position and subtracts them to get the cursor row.
        // Example with headers at 0 and 3: position 4 passes both keys, so counter is 2 and the
        // row is 2. Position 1 passes only key 0, so the row is 0. The loop stops at the first key
        // that is not below position.
        int counter = 0;
        while (iter.hasNext() && position > iter.next()) {
            counter++;
        }

        result = position - counter;
        return result;
    }

    @Override
    public Object getItem(int position) {
        // Body positions are mapped to cursor rows first. Header positions go to the base
        // unchanged, which moves the cursor to that raw row.
        if (getItemViewType(position) == VIEW_TYPE_BODY) {
            int spos = getSectionForPosition(position);
            return super.getItem(spos);
        }
        return super.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        if (getItemViewType(position) == VIEW_TYPE_BODY) {
            int spos = getSectionForPosition(position);
            return super.getItemId(spos);
        }
        return super.getItemId(position);
    }

    @Override
    public void changeCursor(Cursor cursor) {
        // Unlike swapCursor, this closes the previous cursor, so nothing may use it afterwards.
        Cursor old = swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        Cursor oldCursor = super.swapCursor(newCursor);
        // A null new cursor leaves mSections and mCount as they were.
        if (newCursor != null) {
            calculateSectionHeaders();
            updateCount(newCursor);
        }
        return oldCursor;
    }

    @Override
    public int getItemViewType(int position) {
        // A position is a header exactly when it is a key of mSections, because only then does
        // getPositionForSection return a different value.
        int golb = getPositionForSection(position);
        if (position == golb) {
            return VIEW_TYPE_BODY;
        } else {
            return VIEW_TYPE_HEADER;
        }
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // キャッシュが利用できなかったときは新しくViewを生成する
        if (getItemViewType(position) == VIEW_TYPE_BODY) {
            // ListItem content
            Cursor cursor = (Cursor) getItem(position);

            // The base getItem returns null when it has no valid cursor data. In that case an
            // untitled header layout is returned in place of a row.
            if (cursor == null) {
                return mLayoutInflater.inflate(mHeaderRes, null);
            }

            int spos = getSectionForPosition(position);
            cursor.moveToPosition(spos);
            // The base getView receives the cursor row, not the list position. A convertView is
            // passed on only if its tag is a body ViewHolder, so a header view is never rebound as
            // an enquete row.
            return super.getView(spos,
                    convertView != null && convertView.getTag() instanceof ViewHolder ? convertView : null,
                    parent);

        } else {

            // Setting Header
            HeaderViewHolder holder;
            View view;

            if (convertView == null) {
                holder = new HeaderViewHolder();

                view = mLayoutInflater.inflate(mHeaderRes, null);

                if (view != null) {
                    holder.textView = (TextView) view.findViewById(R.id.sectionTitle);
                    view.setTag(holder);
                }
            } else {
                // A recycled header view is cast to HeaderViewHolder. This holds because the list
                // recycles views per view type.
                holder = (HeaderViewHolder) convertView.getTag();
                view = convertView;
            }

            // sectionTitle
            String title = mSections.get(position);
            // The title is looked up by list position, the same key calculateSectionHeaders stored
            // it under.
            holder.textView.setText(title);

            return view;
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final ViewHolder holder = (ViewHolder) view.getTag();

        JSONObject jsonObject = JsonUtility.getJsonObject(cursor,
                cursor.getColumnIndex("json"));

        // Without parsable JSON the method returns before touching the holder or any view.
        if (jsonObject == null) {
            return;
        }
        Integer enqueteId = cursor.getInt(cursor.getColumnIndex("id"));
        String title = JsonUtility.getString(jsonObject, "title");
        String authorName = JsonUtility.getString(jsonObject, "user_name");
        String deadlineString = JsonUtility.getString(jsonObject, "deadline");
        // Any positive answered value collapses to 1; only answered versus not answered is used
        // below.
        int answered = JsonUtility.getInt(jsonObject, "answered", 0);
        if (answered > 0) {
            answered = 1;
        }

        // The deadline string is parsed with the pattern in R.string.dateformat and shown as
        // yyyy/MM/dd HH:mm. cal2 holds the current time in the same zone.
        Date deadline = Utility.parseDate(mContext.getString(R.string.dateformat), deadlineString);
        String deadlineLabel = Utility.strftime(deadline, "yyyy/MM/dd HH:mm");
        Calendar cal1 = java.util.GregorianCalendar.getInstance(mTimeZone);
        cal1.setTime(deadline);
        Calendar cal2 = java.util.GregorianCalendar.getInstance(mTimeZone);


        holder.enqueteId = enqueteId;
        holder.titleTextView.setText(title);
        holder.authorTextView.setText(authorName);
        holder.deadlineTextView.setText(deadlineLabel);

        // 期日切れチェック
        if (cal1.compareTo(cal2) < 0) {
            // A deadline earlier than now marks the row expired. Expired rows are drawn in black
            // and hide layoutAnswered whatever the answered value.
            holder.enqueteIsExpired = true;

            holder.titleTextView.setTextColor(mContext.getResources().getColor(R.color.text_black));
            holder.deadlineTextView.setTextColor(mContext.getResources().getColor(
                    R.color.text_black));

            holder.layoutAnswered.setVisibility(View.GONE);
        } else {

            holder.enqueteIsExpired = false;

            // 期日１日前チェック
            long diff = cal1.getTimeInMillis() - cal2.getTimeInMillis();
            // One day is 86,400,000 ms. A deadline 5 hours away gives a diff of 18,000,000, which
            // is below one day, so the row turns red; a deadline 30 hours away stays black.
            long oneDay = 1000 * 60 * 60 * 24;
            if (diff < oneDay) {
                holder.titleTextView.setTextColor(mContext.getResources().getColor(R.color.text_red));
                holder.deadlineTextView.setTextColor(mContext.getResources().getColor(
                        R.color.text_red));
            } else {
                holder.titleTextView.setTextColor(mContext.getResources().getColor(R.color.text_black));
                holder.deadlineTextView.setTextColor(mContext.getResources().getColor(
                        R.color.text_black));
            }

            // 回答済みアイコン表示有無
            if (answered > 0) {
                // For open enquetes, layoutAnswered is hidden when answered and shown when not.
                holder.layoutAnswered.setVisibility(View.GONE);
            } else {
                holder.layoutAnswered.setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Each body row gets a ViewHolder tag, which getView checks before reusing a convertView.
        View view = mLayoutInflater.inflate(mItemLayout, null);

        ViewHolder holder = new ViewHolder();

        holder.titleTextView = (TextView) view.findViewById(R.id.titleTextView);
        holder.authorTextView = (TextView) view.findViewById(R.id.authorTextView);
        holder.deadlineTextView = (TextView) view.findViewById(R.id.deadlineTextView);
        holder.layoutAnswered = (FrameLayout) view.findViewById(R.id.layoutAnswered);

        view.setTag(holder);

        return view;
    }

    /**
     * セクションヘッダーの配置を計算
     */
    private synchronized void calculateSectionHeaders() {
        // A missing or closed cursor leaves the previous headers in place.
        Cursor cursor = getCursor();
        if (cursor == null || cursor.isClosed()) {
            return;
        }

        // Rewinds to before the first row, so moveToNext starts at row 0 wherever earlier binding
        // left the cursor.
        cursor.moveToPosition(-1);

        // A new map is built each time. When no row's deadline has passed, the map stays empty and
        // the list shows only body rows with no headers.
        mSections = new LinkedHashMap<Integer, String>();

        int entryCount = 0;
        Calendar cal1 = java.util.GregorianCalendar.getInstance(mTimeZone);

        // Rows before the first past-deadline row count as active. Example: 3 rows with row 2 past
        // due gives entryCount 2, an active header at 0 showing 2 and an expired header at 3
        // showing 1. If row 0 is past due, the headers sit at 0 and 1 with counts 0 and 3.
        while (cursor.moveToNext()) {
            // The deadline is read from the cursor's own deadline column, not from the json that
            // bindView parses.
            String s = cursor.getString(
                    cursor.getColumnIndex(
                            "deadline"));

            Date deadline = Utility.parseDate(mContext.getString(R.string.dateformat), s);
            Calendar cal2 = java.util.GregorianCalendar.getInstance(mTimeZone);
            cal2.setTime(deadline);

            // 期日切れチェック
            if (cal2.compareTo(cal1) < 0) {
                mSections.put(
                        SECTION_ACTIVE,
                        String.format(mContext.getString(R.string.str_active_enquete_list),
                                entryCount));

                // Adding SECTION_EXPIRED, which is 1, accounts for the active header at position 0
                // that comes before the active rows.
                mSections.put(
                        entryCount + SECTION_EXPIRED,
                        String.format(mContext.getString(R.string.str_expired_enquete_list),
                                cursor.getCount() - entryCount));
                break;
            }

            entryCount++;
        }
    }

    private void updateCount(Cursor c) {
        // Example: 3 cursor rows with both headers give 5 list positions.
        mCount = c.getCount() + mSections.size();
    }

    public static class ViewHolder {
        /**
         * Stays -1 until bindView fills it. bindView also sets enqueteIsExpired from the same
         * deadline check that chooses the colours.
         */
        public Integer enqueteId = -1;
        public boolean enqueteIsExpired = false;
        public TextView titleTextView;
        public TextView authorTextView;
        public TextView deadlineTextView;
        public FrameLayout layoutAnswered;
    }

    public static class HeaderViewHolder {
        public TextView textView;
    }
}
