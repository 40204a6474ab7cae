/*
 * Lists the schedules of one group as a ScheduleListFragment subclass, with undated schedules
 * last. The group id comes from the GROUP_ID argument and is kept in _groupId, which
 * onCreateLoader uses to keep only that group's rows. onActivityCreated loads the banner, sets the
 * header and navigation bar from the stored group, hooks list clicks and reloads data when no
 * adapter exists yet. Group admins get a create button that opens CreateScheduleActivity for this
 * group.
 */
package jp.belmelia.android.katsuuramate.fragment.schedule;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.schedule.CreateScheduleActivity;
import jp.belmelia.android.katsuuramate.object.group.GroupBean;
import jp.belmelia.android.katsuuramate.provider.KatsuuraProvider;
import jp.belmelia.android.katsuuramate.util.DatabaseUtil;
import jp.belmelia.android.katsuuramate.util.GroupUtil;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;
import jp.belmelia.android.katsuuramate.view.GroupairBannerView;
import jp.belmelia.android.katsuuramate.view.NavigationBar;

public class GroupScheduleListFragment extends ScheduleListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	public static final String TAG = "GroupScheduleListFragment";

	private static final int REQ_CREATE_SCHEDULE = 10;

	@Override
	public View onCreateViewSafe(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle arg = getArguments();
		// The group id is read before the view is built and read again in onActivityCreated.
		_groupId = arg.getInt("GROUP_ID", 0);
		return inflater.inflate(R.layout.fragment_list_schedule, container, false);	
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle arg = getArguments();
		_groupId = arg.getInt("GROUP_ID", 0);


        GroupairBannerView bannerView = (GroupairBannerView) getView().findViewById(R.id.bannerView);
        bannerView.setSpotId(getAdBannerSpot());

        bannerView.reloadBanner();


		setDescriptionHeader();
	    setNavigationBar();
		ListView listView = getListView();
		listView.setOnItemClickListener(this);

		// reloadData runs only while adapter is null, so a list that already exists is not rebuilt
		// here.
		if (adapter == null) {
			reloadData();
		}

	}

	@Override
	protected void setNavigationBar() {
	    NavigationBar navigationBar = (NavigationBar) getView().findViewById(R.id.navigationBar);
	    navigationBar.setRightButtonOnClickListener(this);
        navigationBar.showBackButton(this);
        GroupBean bean = DatabaseUtil.getGroupBean(getActivity(), _groupId);
        if (bean != null) {
            navigationBar.setTitleText(bean.name);
        }
	}
	
	@Override
	public Loader onCreateLoader(int id, Bundle arg) {	
		// With no bundle, no loader is created.
		if (arg == null) {
			return null;
		}
		String[] selectionArgs = {String.valueOf(_groupId)};
		// This expands to "begin_datetime IS NULL, begin_datetime". The IS NULL term is false for
		// dated rows and true for undated ones, so dated schedules come first in ascending begin
		// order and schedules without a begin time come last.
		String sortOrder = String.format("%s IS NULL, %s", "begin_datetime", "begin_datetime");
		return new CursorLoader(getActivity(), KatsuuraProvider.Schedule.CONTENTS_URI, null, "to_group_id=?", selectionArgs, sortOrder);
	}

	@Override
	protected void setDescriptionHeader() {
		if (getArguments() == null) {
			return;
		}
		TextView scheduleListHeaerTextView = (TextView) getView().findViewById(R.id.scheduleListHeader);
		NavigationBar navigationBar = (NavigationBar) getView().findViewById(R.id.navigationBar);

		ResourceUtil util = ResourceUtil.getInstance(getActivity());
		int userId = util.getPreferenceInteger("KEY_USER_ID", 0);
		GroupBean group = DatabaseUtil.getGroupBean(getActivity(), _groupId);
		if (group != null) {
			scheduleListHeaerTextView.setText(group.name + "のスケジュール");
			navigationBar.setTitleText(group.name);

			// The create button text is set only for admins of this group.
			if (GroupUtil.isGroupAdmin(group.id)) {
				navigationBar.setRightButtonText(getString(R.string.str_create));
			}
		}
		else {
			scheduleListHeaerTextView.setText("スケジュール");
		}
	}

	@Override
	protected void navigationBarRightButtonClicked() {
		Bundle arg = getArguments();
		// The group id and uuid from the arguments are passed to the create screen as extras.
		int groupId = arg.getInt("GROUP_ID");
		String groupUuid = arg.getString("GROUP_UUID");
		
		Intent intent = new Intent(getActivity(), CreateScheduleActivity.class);
		intent.putExtra("GROUP_ID", groupId);
		intent.putExtra("GROUP_UUID", groupUuid);
		startActivityForResult(intent, REQ_CREATE_SCHEDULE);
	}

	@Override
	protected void navigationBarLeftButtonClicked() {
		popBackStack();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    protected int getAdBannerSpot() {
        return 14;
    }
}
