/*
 * Lists schedule entries from the local provider after refreshing them from the server. When
 * _groupId is 0, onActivityCreated sets up the ad banner, a header with the user's name and the
 * navigation bar. If no adapter exists yet, reloadData shows a loading dialog and downloads the
 * list in the background. On success the cursor loader is restarted, and onLoadFinished creates or
 * swaps the adapter and hides the dialog. Tapping a row saves the scroll position and pushes
 * ScheduleFragment; protected hooks let subclasses change the banner spot, header, navigation bar
 * and button actions.
 */
package jp.belmelia.android.katsuuramate.fragment.schedule;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.schedule.SelectMyGroupListActivity;
import jp.belmelia.android.katsuuramate.adapter.ScheduleListAdapter;
import jp.belmelia.android.katsuuramate.fragment.BaseListFragment;
import jp.belmelia.android.katsuuramate.manager.ScheduleManager;
import jp.belmelia.android.katsuuramate.provider.KatsuuraProvider;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;
import jp.belmelia.android.katsuuramate.view.GroupairBannerView;
import jp.belmelia.android.katsuuramate.view.NavigationBar;

public class ScheduleListFragment extends BaseListFragment
        implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
    /**
     * Null means nothing has loaded yet. onActivityCreated then starts a download, and
     * onLoadFinished creates the adapter once and swaps cursors after that.
     */
    protected ScheduleListAdapter adapter = null;
    /**
     * A non-zero _groupId skips all setup in onActivityCreated. y and position hold the first
     * visible row and its top offset, saved on tap and restored by onLoadFinished.
     */
    protected int _groupId, y;
    protected int position;

    @Override
    public View onCreateViewSafe(LayoutInflater inflater, final ViewGroup container,
                                 final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_schedule, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (_groupId != 0) {
            return; // 単独グループの時バナー、新着のスケジュールなどは出さない
        }

        /* 広告バナーのセットアップを行う */
        GroupairBannerView bannerView = (GroupairBannerView) getView().findViewById(R.id.bannerView);
        bannerView.setSpotId(getAdBannerSpot());
        bannerView.reloadBanner();

        setDescriptionHeader();
        setNavigationBar();
        getListView().setOnItemClickListener(this);

        /* 既にデータがある場合再読み込みしない */
        if (adapter == null) {
            reloadData();
        }
    }

    protected void setNavigationBar() {
        NavigationBar navBar = (NavigationBar) getView().findViewById(R.id.navigationBar);

        navBar.setTitleText(getString(R.string.str_all_schedule));
        navBar.setRightButtonText(getString(R.string.str_create));
        navBar.setRightButtonOnClickListener(this);
        // The back button gets its own listener that pops directly, instead of going through
        // onClick to navigationBarLeftButtonClicked, which does nothing here.
        navBar.showBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popBackStack();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The row's tag holds the schedule id and the id of the group it belongs to. A missing tag
        // or row throws, and that is caught below and only logged.
        ScheduleListAdapter.ViewHolder holder = (ScheduleListAdapter.ViewHolder) v.getTag();
        try {
            Bundle data = new Bundle();
            data.putInt("KEY_SCHEDULE_ID", holder.scheduleId);
            data.putInt("GROUP_ID", holder.toGroupId);

            // remember the scroll position to restore it later
            this.position = getListView().getFirstVisiblePosition();
            // The top offset is in pixels. For example, position 5 with y -30 reopens the list
            // with row 5 scrolled 30 px above the top.
            y = getListView().getChildAt(0).getTop();

            ScheduleFragment fragment = new ScheduleFragment();
            fragment.setArguments(data);
            pushFragment(fragment);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Loader onCreateLoader(int i, Bundle bundle) {
        // entries without a begin date go last
        String sortField = "begin_datetime";
        // Builds "begin_datetime IS NULL, begin_datetime". Rows with a date sort first, by date,
        // and rows without one follow.
        String sortOrder = String.format("%s IS NULL, %s", sortField, sortField);

        return new CursorLoader(
                getActivity(),
                KatsuuraProvider.Schedule.CONTENTS_URI,
                null, /* Which columns to return */
                null,
                null,
                sortOrder
        );
    }

    @Override
    public void onLoadFinished(Loader loader, Cursor cursor) {
        // This is where the success path hides the dialog; the failure path hides it in
        // onPostExecute.
        hideLoadingDialog();

        if (adapter == null) {
            adapter = new ScheduleListAdapter(
                    getActivity(),
                    cursor,
                    0,
                    R.layout.section_header_mygroup_list);
        } else {
            adapter.swapCursor(cursor);
        }

        setListAdapter(adapter);
        // Both values start at 0, so the first load shows the top of the list.
        getListView().setSelectionFromTop(position, y);

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    /**
     * Ad spot id for the banner; subclasses can override it.
     */
    protected int getAdBannerSpot() {
        return 20;
    }

    protected void setDescriptionHeader() {
        // The header shows the name that ResourceUtil holds for the current user.
        TextView tv = (TextView) getView().findViewById(R.id.scheduleListHeader);
        ResourceUtil resourceUtil = ResourceUtil.getInstance(getActivity());
        resourceUtil.getUserId();
        String userName = resourceUtil.getName();
        tv.setText(userName);
    }

    /* (非 Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The left, reload and back buttons all go to navigationBarLeftButtonClicked, which is
        // empty here, so a subclass decides what they do.
        switch (id) {
            case R.id.navigationBarRightButton: {
                navigationBarRightButtonClicked();
                break;
            }
            case R.id.navigationBarLeftReloadButton:
            case R.id.navigationBarLeftButton:
            case R.id.navigationBarBackIcon: {
                navigationBarLeftButtonClicked();
                break;
            }
            default: {
                break;
            }
        }

    }

    protected void navigationBarLeftButtonClicked() {
    }

    protected void navigationBarRightButtonClicked() {
        // Opens the group picker, where the user chooses a group before creating a schedule.
        startActivity(new Intent(getActivity(), SelectMyGroupListActivity.class));
    }

    protected void reloadData() {
        showLoadingDialog(false);

        downloadScheduleList();
    }

    protected void downloadScheduleList() {
        final ScheduleManager scheduleManager = new ScheduleManager(getActivity());
        final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            boolean succeeded = false;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Exceptions are only logged, and succeeded stays false.
                    succeeded = scheduleManager.downloadScheduleList();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // isAdded keeps the task from using the loader manager after the fragment has been
                // detached. On failure the dialog is hidden and the current list stays as it is.
                if (succeeded && isAdded()) {
                    // refresh list
                    getLoaderManager().restartLoader(0, getArguments(), ScheduleListFragment.this);
                } else {
                    hideLoadingDialog();
                }
            }
        };

        task.execute();
    }
}
