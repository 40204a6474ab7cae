/*
 * Supplies a fixed, non-interactive list that stands in for an empty enquete list: a header and a
 * message for active enquetes, then a header and a message for expired ones. The constructor
 * builds all four rows once as Entry pairs whose key is the view type and whose value is the text,
 * and later calls only read that list. getItemViewType passes the key to the list view, so header
 * and message rows are recycled separately. getView fills either the caller's header layout or a
 * plain one-line text layout.
 */
package jp.belmelia.android.katsuuramate.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.object.Entry;

/**
 * Space for not presenting enqueteEntry
 *
 */
public class EnqueteEmptyListAdapter implements ListAdapter {

    private static final String TAG = EnqueteEmptyListAdapter.class.getSimpleName();

    private static final int VIEW_TYPE_HEADER = 0;

    private static final int VIEW_TYPE_BODY = 1;

    private static final int VIEW_TYPE_COUNT = 2;

    private final Context mContext;

    private final int mHeaderRes;

    /**
     * Rows in display order. Each key is VIEW_TYPE_HEADER or VIEW_TYPE_BODY and getItemViewType
     * returns it unchanged, so any key added here must stay below VIEW_TYPE_COUNT.
     */
    private ArrayList<Entry<Integer, String>> mList;

    private LayoutInflater mLayoutInflater;

    public EnqueteEmptyListAdapter(Context context, int headerRes) {
        super();

        mList = new ArrayList<Entry<Integer, String>>();

        mLayoutInflater = LayoutInflater.from(context);
        mHeaderRes = headerRes;
        mContext = context;

        {
            // Each header's format string is filled with a count of 0, matching the empty-message
            // row that follows it.
            Integer headerItemType = VIEW_TYPE_HEADER;
            String message = String.format(
                    context.getString(R.string.str_active_enquete_list), 0);
            Entry<Integer, String> entry = new Entry<Integer, String>(headerItemType, message);

            mList.add(entry);
        }

        {
            Integer bodyItemType = VIEW_TYPE_BODY;
            String message =
                    context.getString(R.string.str_active_enquete_empty);
            Entry<Integer, String> entry = new Entry<Integer, String>(bodyItemType, message);

            mList.add(entry);
        }

        {
            Integer headerItemType = VIEW_TYPE_HEADER;
            String message = String.format(
                    context.getString(R.string.str_expired_enquete_list), 0);
            Entry<Integer, String> entry = new Entry<Integer, String>(headerItemType, message);

            mList.add(entry);
        }

        {
            Integer bodyItemType = VIEW_TYPE_BODY;
            String message =
                    context.getString(R.string.str_expired_enquete_empty);
            Entry<Integer, String> entry = new Entry<Integer, String>(bodyItemType, message);

            mList.add(entry);
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        // No row is enabled, so neither headers nor messages react to clicks or selection.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    /**
     * Observers are neither stored nor notified, because the row list is fixed after construction
     * and has no change to report.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Entry<Integer, String> getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public int getItemViewType(int position) {
        // The Entry key is the view type, so this returns 0 for header rows and 1 for message
        // rows.
        return getItem(position).getKey();
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    @Override
    public boolean isEmpty() {
        // Always reports non-empty because there are four fixed rows; this keeps an AdapterView
        // from replacing the list with its empty view.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // キャッシュが利用できなかったときは新しくViewを生成する
        if (getItemViewType(position) == VIEW_TYPE_BODY) {
            // Item content
            // Create View
            if (convertView == null) {
                // A recycled view is reused when given. The list recycles per view type, so a
                // convertView here already comes from simple_list_item_1 and has text1.
                convertView = mLayoutInflater.inflate(android.R.layout.simple_list_item_1, null);
            }

            if (convertView != null) {
                // Assign value to convertView
                TextView emptyTextView = (TextView) convertView.findViewById(android.R.id.text1);

                // ListItem content
                String message = mList.get(position).getValue();
                emptyTextView.setText(message);

                // Height and minimum height are both set to 100 pixels, giving every message row a
                // fixed height. The text size of 14 is in scaled pixels, the unit
                // TextView.setTextSize(float) uses.
                emptyTextView.setHeight(100);
                emptyTextView.setMinimumHeight(100);
                emptyTextView.setTextSize(14);
                emptyTextView.setTextColor(mContext.getResources().getColor(R.color.text_gray));
            }
        } else {
            // Create View
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(mHeaderRes, null);
            }

            // Assign value to convertView
            if (convertView != null) {
                // A layout passed as headerRes must contain a TextView with id sectionTitle. No
                // holder is cached, so the lookup runs on every call.
                TextView textView = (TextView) convertView.findViewById(R.id.sectionTitle);

                // sectionTitle
                String title = mList.get(position).getValue();
                textView.setText(title);
            }
        }

        return convertView;
    }

}
