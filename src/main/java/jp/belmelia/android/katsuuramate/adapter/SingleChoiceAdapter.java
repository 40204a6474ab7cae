/*
 * Lists AppData entries, each with an icon that previews its player and a label and radio button
 * for choosing it. Both kinds of click are handled by listeners that getView attaches, and each
 * listener captures its row's AppData and changes the shared mAppList state. An icon click leaves
 * at most one entry playing, and a label or radio click leaves at most one entry checked. The
 * checked entry is also stored in mSelectedAppData, which callers read through getSelectedAppData,
 * and stopPlaying halts every playing entry.
 */
package jp.belmelia.android.katsuuramate.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.object.AppData;
import jp.belmelia.android.katsuuramate.util.Log;

public class SingleChoiceAdapter extends ArrayAdapter<AppData> {
    String TAG = getClass().getName();

    private List<AppData> mAppList = null;
    private AppData mSelectedAppData;
    /**
     * Field initializers run after the ArrayAdapter constructor, so getContext() is already set
     * here.
     */
    private final LayoutInflater mInflater =
            (LayoutInflater)getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);


    public SingleChoiceAdapter(Context appCtx, int viewId, List<AppData> list) {
        super(appCtx, viewId, list);
        // The same list object is kept, so AppData changes made by the click handlers are what
        // getView reads on the next refresh.
        mAppList = list;
    }

    @Override
    public int getCount() {
        return mAppList.size();
    }

    @Override
    public AppData getItem(int position) {
        return mAppList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.entry_music, null);
            viewHolder = new ViewHolder();
            viewHolder.imageView = (ImageView)convertView.findViewById(R.id.preview_bgm);
            viewHolder.textView = (TextView)convertView.findViewById(R.id.entry_music_title);
            viewHolder.radioButton = (RadioButton)convertView.findViewById(R.id.radio_bgm);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }
        // Listeners are reattached on every call; otherwise recycled views would still point at
        // the AppData of their previous row.
        final AppData appData = getItem(position);
        // Icon クリックのリスナ
        viewHolder.imageView.setImageBitmap(appData.getIcon());
        viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "viewHolder.imageView.setOnClickListener appData:["
                        + appData.toString() + "]");
                // クリック時の処理
                boolean isPlaying = appData.isPlaying();
                // まずを全部配列の全要素を走査して再生中のものがあったら停止する。
                for (int i = 0; i < mAppList.size(); i++) {
                    // The clicked entry's state was read before this loop stops everything.
                    // Clicking a playing icon therefore just stops it, while clicking another icon
                    // switches playback to that entry.
                    AppData ad = mAppList.get(i);
                    if (ad.isPlaying()) {
                        ad.getPlayer().stop();
                        ad.setPlaying(false);
                    }
                }
                if (!isPlaying) {
                    // クリックの前に再生中でなければここで再生する。
                    appData.getPlayer().start();
                    appData.setPlaying(true);
                }
                Log.v(TAG, "appData.setPlaying(true)");
            }
        });
        // Label クリックのリスナ
        viewHolder.textView.setText(appData.getLabel());
        // The radio state comes from AppData rather than the view, so recycled rows show the right
        // choice.
        viewHolder.radioButton.setChecked(appData.isChecked());
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // クリック時の処理
                // チェック状態を反転
                boolean checked = appData.isChecked();
                // 同じリスト内のチェックボックスを全てはずして回る。ラジオボタンだからね。
                for (int i = 0; i < mAppList.size(); i++) {
                    mAppList.get(i).setChecked(false);
                }
                // Every entry is cleared first and then the old state is inverted, so a second
                // click on the checked entry leaves nothing selected.
                appData.setChecked(!checked);
                if (appData.isChecked()) {
                    // 選択されたものが今まさに選択
                    setSelectedAppData(appData);
                } else {
                    // 選択がなくなったので、なしに
                    setSelectedAppData(null);
                }
                // UI更新
                notifyDataSetChanged();
            }
        };
        viewHolder.radioButton.setOnClickListener(onClickListener);
        // The label shares the radio button's listener, so tapping either one toggles the choice.
        viewHolder.textView.setOnClickListener(onClickListener);
        return convertView;
    }

    public void stopPlaying() {
        Log.v(TAG, "stopPlaying");
        // Stops the player of each playing entry and clears its flag; entries that are not playing
        // are skipped.
        for (int i = 0; i < mAppList.size(); i++) {
            if (mAppList.get(i).isPlaying()) {
                mAppList.get(i).getPlayer().stop();
                mAppList.get(i).setPlaying(false);
            }
        }
    }

    private class ViewHolder {
        ImageView imageView;
        TextView textView;
        RadioButton radioButton;
    }

    public AppData getSelectedAppData() {
        return mSelectedAppData;
    }

    public void setSelectedAppData(AppData selectedAppData) {
        this.mSelectedAppData = selectedAppData;
    }
}
