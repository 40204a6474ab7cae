/*
 * Shows an in-memory list of News objects, one title per row. The adapter stores a reference to
 * the list passed in, so getCount and getItem read that list at every call.
 */
package jp.belmelia.android.katsuuramate.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.object.News;

public class NewsListAdapter extends BaseAdapter {
    /**
     * Inflater obtained from the context given to this adapter.
     */
    private LayoutInflater mInflater;
    private ArrayList<News> newsList;

    public NewsListAdapter(Context context, ArrayList<News> newsList) {
        this.newsList = newsList;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return newsList.size();
    }

    public News getItem(int position) {
        return newsList.get(position);
    }

    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes when the list changes.
        return position;
    }

    private static class ViewHolder {
        TextView titleView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        ViewHolder holder;
        // A new row is inflated only when there is no view to recycle. A recycled row reuses the
        // TextView cached in its ViewHolder tag.
        if (convertView == null) {
            v = mInflater.inflate(R.layout.item_news_list, null);
            TextView titleView = v.findViewById(R.id.textView);
            holder = new ViewHolder();
            holder.titleView = titleView;
            v.setTag(holder);
        } else {
            v = convertView;
            holder = (ViewHolder)v.getTag();
        }
        News news = getItem(position);
        holder.titleView.setText(news.getTitle());
        return v;
    }
}
