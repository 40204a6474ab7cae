/*
 * Lets the user pick one of their groups in which to create a schedule. A cursor loader queries
 * groups whose group_type is 100 or more and swaps each result into a MyGroupListAdapter. Tapping
 * a row that has a group id pushes CreateScheduleFragment with that group's id and UUID. The back
 * button pops the screen.
 */
package jp.belmelia.android.katsuuramate.fragment.schedule;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.adapter.MyGroupListAdapter;
import jp.belmelia.android.katsuuramate.fragment.BaseListFragment;
import jp.belmelia.android.katsuuramate.provider.KatsuuraProvider;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;
import jp.belmelia.android.katsuuramate.view.NavigationBar;

public class SelectMyGroupListFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener {

    private static final String TAG = "SelectMyGroupListFragment";
    private MyGroupListAdapter mAdapter;
    /**
     * Loader id passed to initLoader, so a loader that already exists under this id is reused
     * instead of being recreated.
     */
    private static int ID = 10;

    @Override
    public View onCreateViewSafe(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_schedule_mygroup_list, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        LoaderManager loader = getLoaderManager();
        loader.initLoader(ID, null, this);

        NavigationBar navigationBar = (NavigationBar) getView().findViewById(R.id.navigationBar);

        // set title
        navigationBar.setTitleText(getString(R.string.str_select_group));
        navigationBar.showBackButton(this);

        // The adapter starts with no cursor. The loader callbacks hand it cursors as they arrive.
        mAdapter = new MyGroupListAdapter(
                getActivity(), null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER, R.layout.section_header_mygroup_list);

        ListView listView = getListView();
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                MyGroupListAdapter.BodyViewHolder holder = (MyGroupListAdapter.BodyViewHolder)view.getTag();
                // Rows without a BodyViewHolder tag, or whose groupId is -1, are ignored.
                if(holder != null && holder.groupId != -1){
                    replaceFragment(holder.groupId, holder.groupUuid);
                }
            }
        });
    }

    private void replaceFragment(int groupId, String groupUuid) {
        {
            Bundle bundle = new Bundle();
            // CreateScheduleFragment receives the chosen group under the keys GROUP_ID and
            // GROUP_UUID.
            bundle.putInt("GROUP_ID", groupId);
            bundle.putString("GROUP_UUID", groupUuid);

            CreateScheduleFragment fragment = new CreateScheduleFragment();
            fragment.setArguments(bundle);
            pushFragment(fragment);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        switch(id){
            case R.id.navigationBarBackIcon:
            case R.id.navigationBarLeftButton:
                popBackStack();

                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        ResourceUtil util = ResourceUtil.getInstance(getActivity());

        // A fixed filter with no arguments, so only groups whose type is 100 or above are listed.
        String selection = "group_type>=100";

        return new CursorLoader(
                getActivity(),
                KatsuuraProvider.Group.CONTENT_URI,
                null, /* Which columns to return */
                selection,
                null,
                null
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, final Cursor cursor) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // swapCursor returns the cursor the adapter used before. It is closed only when it
                // differs from the new one, so the cursor now on screen stays open.
                Cursor oldCursor = mAdapter.swapCursor(cursor);
                if (oldCursor != null && oldCursor != cursor) {
                    oldCursor.close();
                }
            }
        });

    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // On reset the adapter lets go of its cursor, and that cursor is closed.
        Cursor cursor = mAdapter.swapCursor(null);
        if (cursor != null) {
            cursor.close();
        }
    }
}
