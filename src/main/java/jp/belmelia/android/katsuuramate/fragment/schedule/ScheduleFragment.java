/*
 * Shows one schedule entry read from the local content provider and lets an allowed user edit or
 * delete it. onActivityCreated reads the group and schedule ids from the arguments and starts a
 * cursor loader for that schedule's row. At the same time it asks ScheduleManager, on a background
 * thread, to read the schedule from the server. onLoadFinished parses the JSON stored in the row
 * and fills the views, and may enable the navigation bar's right button. That button opens an
 * action dialog whose callbacks either push an edit screen or run a server delete followed by a
 * local row delete and a pop.
 */
package jp.belmelia.android.katsuuramate.fragment.schedule;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.io.IOException;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.exception.GroupairErrorException;
import jp.belmelia.android.katsuuramate.fragment.BaseFragment;
import jp.belmelia.android.katsuuramate.fragment.dialog.ActionListDialogFragment;
import jp.belmelia.android.katsuuramate.fragment.dialog.ScheduleActionListDialogFragment;
import jp.belmelia.android.katsuuramate.manager.ScheduleManager;
import jp.belmelia.android.katsuuramate.object.group.GroupBean;
import jp.belmelia.android.katsuuramate.provider.KatsuuraProvider;
import jp.belmelia.android.katsuuramate.util.DatabaseUtil;
import jp.belmelia.android.katsuuramate.util.GroupUtil;
import jp.belmelia.android.katsuuramate.util.HttpUtility;
import jp.belmelia.android.katsuuramate.util.ImageLoader;
import jp.belmelia.android.katsuuramate.util.JsonUtility;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;
import jp.belmelia.android.katsuuramate.util.Utility;
import jp.belmelia.android.katsuuramate.view.NavigationBar;
import jp.belmelia.android.katsuuramate.view.RoundedCornerImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleFragment extends BaseFragment
        implements View.OnClickListener, ScheduleActionListDialogFragment.OnSelectListener,
        LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = "ScheduleFragment";

    /**
     * Message code that dispatchHandler turns into popBackStack.
     */
    private static final int HANDLE_WHAT_POP_STACK = 10;

    // UI objects
    private NavigationBar mNavigationBar;

    // params
    private int mGroupId = -1;
    private int mScheduleId = -1;

    /**
     * Created in onActivityCreated and used by onLoadFinished to load the thumbnail.
     */
    private ImageLoader imageLoader;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Inflate the layout for this fragment
        View view = layoutInflater.inflate(R.layout.fragment_schedule, viewGroup, false);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without arguments there is no schedule to show, so the screen is popped before any
        // loader or task starts.
        Bundle args = getArguments();
        if (args == null) {
            popBackStack();
            return;
        }
        // A missing GROUP_ID becomes 0, which keeps the edit button hidden because that check
        // needs a positive id. A missing KEY_SCHEDULE_ID also reads as 0.
        mGroupId = getArguments().getInt("GROUP_ID", 0);
        mScheduleId = getArguments().getInt("KEY_SCHEDULE_ID");
        imageLoader = new ImageLoader(getActivity());
        mNavigationBar = (NavigationBar) getView().findViewById(R.id.navigationBar);
        if (mNavigationBar != null) {
            mNavigationBar.showBackButton(this);
        }
        mNavigationBar.setTitleText("スケジュール");

        // The same args bundle is handed to onCreateLoader, which reads KEY_SCHEDULE_ID from it.
        // restartLoader runs a fresh query each time the activity is created instead of reusing an
        // earlier result.
        getLoaderManager().restartLoader(0, args, this);

        // Runs alongside the loader. Nothing here restarts the loader when this task finishes.
        readSchedule();
    }

    @Override
    public void onClick(View v) {
        // The right button only has this fragment as its listener after onLoadFinished has enabled
        // it.
        int id = v.getId();
        switch (id) {
            case R.id.navigationBarBackIcon:
            case R.id.navigationBarLeftButton:
                popBackStack();
                break;

            case R.id.navigationBarRightButton:
                ScheduleActionListDialogFragment fragment = new ScheduleActionListDialogFragment();
                // The dialog gets this fragment as its target, and this fragment implements the
                // dialog's OnSelectListener callbacks.
                fragment.setTargetFragment(this, 0);
                showDialog(fragment, ActionListDialogFragment.TAG);
                break;

            default:
                break;
        }
    }

    @Override
    public void onSelectEditSchedule() {
        Bundle bundle = new Bundle();
        // The same two keys this screen reads, so EditScheduleFragment opens the same schedule in
        // the same group.
        bundle.putInt("KEY_SCHEDULE_ID", mScheduleId);
        bundle.putInt("GROUP_ID", mGroupId);
        EditScheduleFragment fragment = new EditScheduleFragment();
        fragment.setArguments(bundle);
        pushFragment(fragment);
    }

    @Override
    public void onSelectDeleteSchedule() {
        // The local row is deleted and the screen closes only after the server delete succeeds.
        if (mScheduleId < 0) {
            return;
        }

        // The dialog is hidden again in onPostExecute whatever the outcome, and also in each catch
        // branch.
        showLoadingDialog();

        final ScheduleManager scheduleManager = new ScheduleManager(getActivity());
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            // Stays false when removeSchedule throws, so onPostExecute then skips the local delete
            // and leaves the screen open.
            boolean succeeded = false;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    succeeded = scheduleManager.removeSchedule(mGroupId, mScheduleId);
                } catch (IOException e) {
                    hideLoadingDialog();
                    showToast(getString(R.string.error_network_connectivity));
                    e.printStackTrace();
                } catch (GroupairErrorException e) {
                    hideLoadingDialog();
                    showToast(e.getMessage());
                    e.printStackTrace();
                } catch (HttpUtility.NeedAuthenticationException e) {
                    // An authentication failure is passed on as an ACTION_AUTHENTICATE broadcast
                    // with AUTH_ACTION 3 instead of an error toast.
                    hideLoadingDialog();
                    Intent intent = new Intent();
                    intent.setAction("ACTION_AUTHENTICATE");
                    intent.putExtra("AUTH_ACTION", 3);
                    getActivity().sendBroadcast(intent);
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // The fragment may have been detached while the task ran, so it deletes and pops
                // only while still attached.
                hideLoadingDialog();
                if (succeeded && null != getActivity()) {
                    // Removes the row whose id column matches. For example, schedule 42 gives
                    // selection "id = ?" with args {"42"}.
                    String selection = "id = ?";
                    String[] args = new String[]{String.valueOf(mScheduleId)};
                    getActivity().getContentResolver().delete(
                            KatsuuraProvider.Schedule.CONTENTS_URI, selection, args);
                    popBackStack();
                }
            }
        };

        task.execute();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // The row is addressed by its URI path, so no selection is passed. For example, id 42
        // gives CONTENTS_URI followed by "/42".
        int scheduleId = bundle.getInt("KEY_SCHEDULE_ID");
        String uriAndQuery = KatsuuraProvider.Schedule.CONTENTS_URI.toString() + "/" + scheduleId;
        return new CursorLoader(
                getActivity(),
                Uri.parse(uriAndQuery),
                null, /* Which columns to return */
                null,
                null,
                "begin_datetime"
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // A null or empty result shows an error and closes the screen. The pop is posted through
        // dispatchHandler so it runs after this loader callback returns, because fragment
        // transactions cannot be committed inside onLoadFinished.
        if (cursor == null || cursor.getCount() <= 0) {
            showToast(getString(R.string.error_unknown));
            dispatchHandler.sendEmptyMessage(HANDLE_WHAT_POP_STACK);

            return;
        }

        // Only the first row is read.
        cursor.moveToFirst();

        // Json
        String json = cursor.getString(cursor.getColumnIndex("json"));
        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        int id = JsonUtility.getInt(jsonObject, "id", 0);
        String title = JsonUtility.getString(jsonObject, "title");
        String userName = JsonUtility.getString(jsonObject, "user_name");
        int groupId = JsonUtility.getInt(jsonObject, "group_id", 0);
        // The begin and end times are fetched with an explicit null default, unlike the other
        // strings. This lets the later header check skip a missing begin time.
        String beginDatetime = JsonUtility.getString(jsonObject, "begin_datetime", null);
        String endDatetime = JsonUtility.getString(jsonObject, "end_datetime", null);
        String place = JsonUtility.getString(jsonObject, "place");
        String body = JsonUtility.getString(jsonObject, "body");
        String groupName = JsonUtility.getString(jsonObject, "group_name");

        TextView titleView = (TextView) getView().findViewById(R.id.scheduleTitleTextView);
        TextView bodyView = (TextView) getView().findViewById(R.id.scheduleBodyTextView);
        TextView authorView = (TextView) getView().findViewById(R.id.scheduleAuthorTextView);
        TextView beginDateView = (TextView) getView().findViewById(R.id.scheduleBeginDateTextView);
        TextView endDateView = (TextView) getView().findViewById(R.id.scheduleEndDateTextView);
        TextView placeView = (TextView) getView().findViewById(R.id.placeTextView);

        titleView.setText(title);
        bodyView.setText(body);
        authorView.setText(userName);

        String date;
        // A positive allday shows only the begin date, reformatted from yyyy-MM-dd HH:mm:ss to
        // yyyy年MM月dd日, and hides the end-date and place rows. Otherwise the raw strings are shown
        // and both rows are set visible again, which undoes a hide left by an earlier load.
        int allday = JsonUtility.getInt(jsonObject, "allday", 0);
        if (allday > 0) {
            date = Utility.convertDateFormat(
                    "yyyy-MM-dd HH:mm:ss", "yyyy年MM月dd日", beginDatetime);

            beginDateView.setText(date);
            getView().findViewById(R.id.scheduleEndDateLayout).setVisibility(View.GONE);
            getView().findViewById(R.id.schedulePlaceLayout).setVisibility(View.GONE);
        } else {
            beginDateView.setText(beginDatetime);
            endDateView.setText(endDatetime);
            placeView.setText(place);

            getView().findViewById(R.id.scheduleEndDateLayout).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.schedulePlaceLayout).setVisibility(View.VISIBLE);
        }

        // The header date always uses the date-only form of the begin time, whatever allday is. It
        // is left untouched when there is no begin time.
        if (beginDatetime != null) {
            date = Utility.convertDateFormat(
                    "yyyy-MM-dd HH:mm:ss", "yyyy年MM月dd日", beginDatetime);
            TextView dateTextView = (TextView) getView().findViewById(R.id.dateTextView);
            dateTextView.setText(date);
        }

        // thumbnail
        {
            // The CDN image /groups/<icon>.png is used only when garbage is positive and icon is
            // non-empty. Otherwise the group's stored iconUrl is used, looked up by mGroupId from
            // the arguments rather than the JSON group_id. If neither applies, the image view is
            // not touched.
            String icon = JsonUtility.getString(jsonObject, "icon");

            int garbage = JsonUtility.getInt(jsonObject, "garbage", 0);
            if (garbage > 0 && !icon.isEmpty()) {
                String url = Utility.getCdnUrl(getActivity()) + "/groups/" + icon + ".png";
                RoundedCornerImageView imageView =
                        (RoundedCornerImageView) getView().findViewById(R.id.thumbnailImageView);

                imageLoader.DisplayImage(url, imageView);
            } else {
                GroupBean groupBean = DatabaseUtil.getGroupBean(getActivity(), mGroupId);
                if (groupBean != null && groupBean.iconUrl != null && groupBean.iconUrl.length() > 0) {
                    RoundedCornerImageView imageView = (RoundedCornerImageView) getView().findViewById(R.id.thumbnailImageView);
                    imageLoader.DisplayImage(groupBean.iconUrl, imageView);
                }
            }
        }

        // edit
        if (null != mNavigationBar && mGroupId > 0) {
            boolean check2 = new ResourceUtil(getActivity()).isGroupAdmin(mGroupId);
            if (check2 || GroupUtil.getType(mGroupId) == 50000) {
                mNavigationBar.setRightButtonOnClickListener(this);
                mNavigationBar.setRightButtonText(getString(R.string.edit));
            }
        }
    }

    /**
     * Nothing to release, because the cursor is not kept in a field.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

    }

    /**
     * Used only to post the deferred pop from onLoadFinished.
     */
    private Handler dispatchHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLE_WHAT_POP_STACK:
                    popBackStack();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Fetches the schedule through ScheduleManager on a background thread. Any exception only
     * shows a network error toast, and onPostExecute does nothing, so the screen shows only what
     * the loader delivers.
     */
    private void readSchedule() {
        final ScheduleManager scheduleManager = new ScheduleManager(getActivity());
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            boolean succeeded = false;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    scheduleManager.readSchedule(mGroupId, mScheduleId);
                } catch (Exception e) {
                    showToast(getString(R.string.error_network_connectivity));
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
            }
        };

        task.execute();
    }
}
