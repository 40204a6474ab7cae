/*
 * Shows KeyValuePair items in a list or spinner by their value text and maps a key back to its
 * position through getPosition.
 */
package jp.belmelia.android.katsuuramate.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import jp.belmelia.android.katsuuramate.object.KeyValuePair;

public class KeyValuePairArrayAdapter extends ArrayAdapter<KeyValuePair> {

    public KeyValuePairArrayAdapter(Context context, int resource) {
        super(context, resource);
    }

    public KeyValuePairArrayAdapter(Context context, int resource, List<KeyValuePair> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The base view is cast to TextView, so the resource given to the constructor must have a
        // TextView root. Its text is then replaced with the pair's value.
        TextView textView = (TextView) super.getView(position, convertView, parent);
        String key = getItem(position).getValue();
        textView.setText(key);

        return textView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The drop-down row shows the pair's value in the same way, so the closed and open spinner
        // show matching text.
        TextView textView = (TextView) super.getDropDownView(position, convertView, parent);
        String key = getItem(position).getValue();
        textView.setText(key);

        return textView;
    }

    /**
     * Linear search that returns the first position whose key equals key, or -1 when none matches;
     * with duplicate keys, later matches are never returned.
     */
    public int getPosition(int key) {
        int result = -1;

        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).getKey() == key) {
                result = i;
                break;
            }
        }

        return result;
    }

}
