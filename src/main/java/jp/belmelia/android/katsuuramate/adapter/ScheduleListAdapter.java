/*
 * Shows schedule rows from a cursor in a list, inserting a date header row before each run of rows
 * that share the same start day. calculateSectionHeaders scans every cursor row's JSON and fills
 * mSections, which is keyed by list position with headers counted in. mCount holds rows plus
 * headers, and both are rebuilt when the cursor is swapped or the data changes. getItemViewType,
 * getItem and getItemId map list positions back to cursor rows by subtracting the headers above
 * them. getView then builds either a header or a schedule row, and bindView fills the row from its
 * JSON column.
 */
package jp.belmelia.android.katsuuramate.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.object.group.GroupBean;
import jp.belmelia.android.katsuuramate.util.DatabaseUtil;
import jp.belmelia.android.katsuuramate.util.ImageLoader;
import jp.belmelia.android.katsuuramate.util.JsonUtility;
import jp.belmelia.android.katsuuramate.util.Log;
import jp.belmelia.android.katsuuramate.util.Utility;
import jp.belmelia.android.katsuuramate.view.RoundedCornerImageView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 行事表示用ListViewのCursorAdapter
 */
public class ScheduleListAdapter extends CursorAdapter {
	
	private static final String TAG = "ScheduleListAdapter"; 

	private String dateFormat;
	private String dateonlyFormat;
    private LayoutInflater mLayoutInflater;
    private ImageLoader imageLoader;

    private final int mHeaderRes;
    /**
     * Maps header positions in the full list (headers included) to their title. Entries are added
     * in ascending position while calculateSectionHeaders scans forward, and getSectionForPosition
     * relies on that order to stop early.
     */
    private LinkedHashMap<Integer, String> mSections = new LinkedHashMap<Integer, String>();
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_BODY = 1;
    private static final int VIEW_TYPE_COUNT = 2;
    /**
     * Holds rows plus headers; stays 0 when the adapter is built without a cursor.
     */
    private int mCount = 0;

    public ScheduleListAdapter(Context context, Cursor c, int flags, int headerRes) {
		super(context, c, flags);
		dateFormat = context.getString(R.string.dateformat);
		dateonlyFormat = context.getString(R.string.dateonlyformat);
        if (c != null) {
            calculateSectionHeaders();
            mCount = c.getCount() + mSections.size();
        }
        mLayoutInflater = LayoutInflater.from(context);

        this.imageLoader = new ImageLoader(context);
        this.imageLoader.setDefaultImageResource(R.drawable.group_empty_thumbnail);
        this.mHeaderRes = headerRes;
	}
	
    @Override
    protected void onContentChanged() {
        // Sections are rebuilt before super so that the content refresh that follows sees headers
        // matching the current cursor.
        calculateSectionHeaders();
        super.onContentChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        // Sections and mCount are rebuilt before super, so observers already see the new count.
        calculateSectionHeaders();
        mCount = getCursor().getCount() + mSections.size();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows are not selectable; only schedule rows respond to clicks.
        return getItemViewType(position) == VIEW_TYPE_BODY;
    }

    /**
     * セクションインデックスをポジションに変換する. (セクションヘッダ分ズレが生じる)
     */
    private int getPositionForSection(int section) {
        // A header key maps to the next position, so only header positions change here;
        // getItemViewType uses that difference to tell headers from rows.
        if (mSections.containsKey(section)) {
            return section + 1;
        } else {
            return section;
        }
    }

    /**
     * ポジションをセクションインデックスに変換する. (セクションヘッダによるズレを除去する)
     */
    private int getSectionForPosition(int position) {
        // Counts the headers above the position, stopping at the first key that is not smaller.
        // Example: with headers at 0 and 3, position 4 counts both and gives cursor row 4 - 2 = 2,
        // while position 1 counts only header 0 and gives row 0.
        int sections = 0;
        for (Integer headerPosition : mSections.keySet()) {
            if (position > headerPosition) {
                sections++;
            } else {
                break;
            }
        }
        return position - sections;
    }

    /**
     * ポジションからオブジェクトを取得します.
     */
    @Override
    public Object getItem(int position) {
        // Body positions are translated to their cursor row; header positions are passed on
        // unchanged.
        if (getItemViewType(position) == VIEW_TYPE_BODY) {
            return super.getItem(getSectionForPosition(position));
        }
        return super.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        if (getItemViewType(position) == VIEW_TYPE_BODY) {
            return super.getItemId(getSectionForPosition(position));
        }
        return super.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        // A position is a header exactly when it is a key in mSections.
        if (position == getPositionForSection(position)) {
            return VIEW_TYPE_BODY;
        } else {
            return VIEW_TYPE_HEADER;
        }
    }

    @Override
    public void changeCursor(Cursor cursor) {
        // Goes through this class's swapCursor, so headers and count follow the new cursor before
        // the old one is closed.
        Cursor old = swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        Cursor oldCursor = super.swapCursor(newCursor);
        if (newCursor != null) {
            // Rebuilt here as well, so headers and count match newCursor once this returns.
            calculateSectionHeaders();
            mCount = newCursor.getCount() + mSections.size();
        }
        return oldCursor;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == VIEW_TYPE_BODY) {
            Cursor cursor = (Cursor)getItem(position);
            if (cursor == null) {
                return mLayoutInflater.inflate(mHeaderRes, null);
            }
            // getItem already moved the cursor; the row index is recomputed and the cursor is
            // re-positioned on it before binding.
            position = getSectionForPosition(position);
            cursor.moveToPosition(position);

            // A recycled view is reused only if it was built as a schedule row; otherwise a new
            // row layout with its ViewHolder is inflated.
            if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
                convertView = newView(mContext, cursor, parent);
            }
            bindView(convertView, mContext, cursor);
        } else {
            // section header view
            HeaderViewHolder holder = null;
            // Header views keep a HeaderViewHolder in their tag, so a recycled header only needs
            // its title set.
            if (convertView == null) {
                holder = new HeaderViewHolder();
                convertView = mLayoutInflater.inflate(mHeaderRes, null);
                if (convertView != null) {
                    holder.textView = (TextView)convertView.findViewById(R.id.sectionTitle);
                    convertView.setTag(holder);
                }
            } else {
                holder = (HeaderViewHolder)convertView.getTag();
            }
            // mSections is keyed by list position, so the raw position looks up the title.
            holder.textView.setText(mSections.get(position));
        }
        return convertView;
    }

    public static class ViewHolder {
        public TextView titleTextView;
        public RoundedCornerImageView thumbnailView;
        public TextView beginTimeView;
        public TextView endTimeView;
        public TextView rangeTextView;
        public TextView placeTextView;
        public TextView authorTextView;
        public ImageView readMarkView;
        /**
         * These ids stay -1 until bindView copies them from the cursor row.
         */
        public Integer groupId = -1;
        public Integer toGroupId = -1;
        public Integer scheduleId = -1;
        public LinearLayout placeLayout;
    }

    public static class HeaderViewHolder {
        public TextView textView;
    }
	
	@Override
	public void bindView(View view, Context cxt, Cursor cur) {
		
		// The ids come from cursor columns; every displayed text comes from the JSON in the json
		// column.
		Integer groupId = cur.getInt(cur.getColumnIndex("group_id"));
		Integer toGroupId = cur.getInt(cur.getColumnIndex("to_group_id"));
		Integer scheduleId = cur.getInt(cur.getColumnIndex("id"));
		JSONObject j = null;
		try {
			j = new JSONObject(cur.getString(cur.getColumnIndex("json")));
		} catch (JSONException e) {
			e.printStackTrace();
			// On unreadable JSON nothing is bound, and the view keeps whatever it showed before.
			return;
		}

		Log.d(TAG, "bindView#scheduleId = " + scheduleId);

        ViewHolder holder = (ViewHolder)view.getTag();
		holder.groupId = groupId;
		holder.toGroupId = toGroupId;
		holder.scheduleId = scheduleId;
		holder.titleTextView.setText(JsonUtility.getString(j, "title"));
		holder.placeTextView.setText(JsonUtility.getString(j, "place"));
		holder.authorTextView.setText(JsonUtility.getString(j, "user_name"));

		// ゴミ収集フラグ
		boolean isGarbage = JsonUtility.getInt(j, "garbage", 0) > 0;
		// Garbage-collection entries hide both the place row and the read mark; other entries show
		// the place and show the mark only when read is above 0.
		if (isGarbage) {
			// ゴミ収集の場合は場所と既読マークを表示しない
			holder.placeLayout.setVisibility(View.GONE);
			holder.readMarkView.setVisibility(View.INVISIBLE);
		} else {
			// 読み込み済みマーク
			holder.placeLayout.setVisibility(View.VISIBLE);
			boolean isRead = JsonUtility.getInt(j, "read", 0) > 0;
			if (isRead) {
				holder.readMarkView.setVisibility(View.VISIBLE);
			}
			else {
				holder.readMarkView.setVisibility(View.INVISIBLE);
			}
		}

		// 時刻表示
		boolean isAllDay = JsonUtility.getInt(j, "allday", 0) > 0;
		// All-day entries hide the begin, end and range text; timed entries show all three.
		if (isAllDay) {
			// 全日開催
			holder.beginTimeView.setVisibility(View.INVISIBLE);
			holder.endTimeView.setVisibility(View.INVISIBLE);
			holder.rangeTextView.setVisibility(View.INVISIBLE);
		} else {
			// 期間明示開催
			Date begin = null;
			Date end = null;
			String begindatetime = JsonUtility.getString(j, "begin_datetime", null);
			String enddatetime = JsonUtility.getString(j, "end_datetime", null);
			if (begindatetime != null) {
				begin = Utility.parseDate(dateFormat, begindatetime);
				if (begin != null) {
					holder.beginTimeView.setText(Utility.strftime(begin, "HH:mm"));
				}
			} else {
				// A missing begin shows the placeholder text instead of a time.
				holder.beginTimeView.setText(R.string.word_suspense_leader);
			}

			if (enddatetime != null) {
				end = Utility.parseDate(dateFormat, enddatetime);
				if (end != null) {
					// Both times are cut to midnight so only the calendar day is compared. When
					// begin is missing, end itself is used, so the days always match and the end
					// time is shown.
					Calendar e = new GregorianCalendar();
					Calendar b = new GregorianCalendar();
					e.setTime(end);
					e.set(Calendar.HOUR_OF_DAY, 0);
					e.set(Calendar.MINUTE, 0);
					e.set(Calendar.SECOND, 0);
					e.set(Calendar.MILLISECOND, 0);
					b.setTime(begin != null ? begin : end);
					b.set(Calendar.HOUR_OF_DAY, 0);
					b.set(Calendar.MINUTE, 0);
					b.set(Calendar.SECOND, 0);
					b.set(Calendar.MILLISECOND, 0);
					// Example: a begin of 23:00 and an end of 01:00 the next day differ after
					// truncation, so end shows the placeholder; 10:00 to 12:00 on one day shows
					// 12:00.
					if (e.compareTo(b) != 0) {
						// 日をまたいだ開催なのでendについては表示しない
						holder.endTimeView.setText(R.string.word_suspense_leader);
					} else {
						// endについては同日なので表示
						holder.endTimeView.setText(Utility.strftime(end, "HH:mm"));
					}
				}
			} else {
				holder.endTimeView.setText(R.string.word_suspense_leader);
			}
			holder.beginTimeView.setVisibility(View.VISIBLE);
			holder.endTimeView.setVisibility(View.VISIBLE);
			holder.rangeTextView.setVisibility(View.VISIBLE);
		}
		
        // Garbage entries with an icon name load a PNG from the CDN path /groups/<icon>.png. Other
        // entries use the icon URL of the group in to_group_id, and an empty or missing URL leaves
        // the thumbnail untouched by this method.
        String icon = JsonUtility.getString(j, "icon", "");
		// アイコン
		if (isGarbage && !icon.isEmpty()) {
			// ゴミ収集用のアイコン画像を使う
            String url = Utility.getCdnUrl(mContext) + "/groups/" + icon + ".png";
            this.imageLoader.DisplayImage(url, holder.thumbnailView);
		} else {
			// 通常の関係団体画像を使う
			GroupBean gb = DatabaseUtil.getGroupBean(cxt, holder.toGroupId);
			if (gb != null && (gb.iconUrl != null && gb.iconUrl.length() > 0)) {
	            this.imageLoader.DisplayImage(gb.iconUrl, holder.thumbnailView);
			}
		}
        view.setTag(holder);
	}

	@Override
	public View newView(Context cxt, Cursor cur, ViewGroup parent) {

		// Inflated against the parent but not attached, so the row gets layout params suited to
		// the list.
		View v = mLayoutInflater.inflate(R.layout.item_schedule, parent, false);
        ViewHolder holder = new ViewHolder();
        if (v != null) {
            holder.titleTextView = (TextView)v.findViewById(R.id.titleTextView);
            holder.thumbnailView = (RoundedCornerImageView)v.findViewById(R.id.thumbnailImageView);
            holder.beginTimeView = (TextView)v.findViewById(R.id.beginTimeTextView);
            holder.endTimeView = (TextView)v.findViewById(R.id.endTimeTextView);
            holder.placeTextView = (TextView)v.findViewById(R.id.placeTextView);
            holder.authorTextView = (TextView)v.findViewById(R.id.authorTextView);
            holder.readMarkView = (ImageView)v.findViewById(R.id.readImageView);
            holder.rangeTextView = (TextView)v.findViewById(R.id.scheduleTimeRangeTextView);
            holder.placeLayout = (LinearLayout)v.findViewById(R.id.linearLayoutPlace);
            v.setTag(holder);
        }
		return v;
	}

    /**
     * セクションのタイトル文字列を作成する
     */
    private synchronized void calculateSectionHeaders() {

        String previous = "";
        int sectionCount = 0;

        Cursor cursor = getCursor();
        // The map is replaced before the null check, so a missing cursor leaves no headers.
        mSections = new LinkedHashMap<Integer, String>();
        if (cursor == null) {
            return;
        }
        // Rewinds before the scan. This moves the shared cursor, which is why getView positions it
        // again before binding.
        cursor.moveToPosition(-1);
        int i = 0;
        while (cursor.moveToNext()) {
            String sectionItem = "";
            JSONObject j = null;
            try {
                j = new JSONObject(cursor.getString(cursor.getColumnIndex("json")));
            } catch (JSONException e) {
                // A row with unreadable JSON ends the scan, keeping only the headers found so far.
                return;
            }
            String begindatetime = JsonUtility.getString(j, "begin_datetime", null);

            if (begindatetime != null) {
                Date begindate = Utility.parseDate(dateFormat, begindatetime);
                // Rows are grouped by this formatted day string; rows without a begin time fall
                // under the placeholder title instead.
                sectionItem = Utility.strftime(begindate, "yyyy年MM月dd日(E)");
            } else {
                // 開催日未定用
                sectionItem = mContext.getString(R.string.word_suspense);
            }

            // 日付が変わったらセクションヘッダを追加する
            if (previous != null && !previous.equals(sectionItem)) {
                // The header goes at the row index plus the headers already placed. Example: days
                // A, A, B give a header at 0, rows at 1 and 2, a header at 3 and the last row at
                // 4, so mCount becomes 3 + 2 = 5.
                mSections.put(i + sectionCount, sectionItem);
                sectionCount++;
                previous = sectionItem;
            }
            i++;
        }
    }

    @Override
    public int getViewTypeCount() {
        // Two view types let the list recycle headers and rows separately.
        return VIEW_TYPE_COUNT;
    }

}
