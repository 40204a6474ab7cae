/*
 * Lets the user edit one existing schedule of a group, post the edits to the server, and refresh
 * the stored copy. onActivityCreated reads the group and schedule ids from the arguments and
 * starts a CursorLoader. onLoadFinished fills the buttons and text views from the row's JSON, and
 * only then attaches the click listeners, so editing and submitting can only start after a row has
 * loaded. Chosen times are kept as epoch milliseconds in the tags of the two time TextViews:
 * setDateString writes them, and submit and the picker read them. Each dialog result comes back
 * through onFinishDialog, matched by the tag the dialog was added with.
 */
package jp.belmelia.android.katsuuramate.fragment.schedule;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.fragment.BaseFragment;
import jp.belmelia.android.katsuuramate.fragment.dialog.BaseDialogFragment;
import jp.belmelia.android.katsuuramate.fragment.dialog.DateTimePickerDialogFragment;
import jp.belmelia.android.katsuuramate.fragment.dialog.EditTextDialogFragment;
import jp.belmelia.android.katsuuramate.manager.ScheduleManager;
import jp.belmelia.android.katsuuramate.provider.KatsuuraProvider;
import jp.belmelia.android.katsuuramate.task.AsyncTaskOnCompleteListener;
import jp.belmelia.android.katsuuramate.util.DatabaseUtil;
import jp.belmelia.android.katsuuramate.util.HttpUtility;
import jp.belmelia.android.katsuuramate.util.JsonUtility;
import jp.belmelia.android.katsuuramate.util.Log;
import jp.belmelia.android.katsuuramate.util.StringUtil;
import jp.belmelia.android.katsuuramate.util.Utility;
import jp.belmelia.android.katsuuramate.view.NavigationBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditScheduleFragment extends BaseFragment implements View.OnClickListener, AsyncTaskOnCompleteListener,
        LoaderManager.LoaderCallbacks<Cursor>, BaseDialogFragment.OnFinishDialogListener {

    private static final String TAG                 = "EditScheduleFragment";
    private static final String TAG_SCHEDULE_TITLE      = "SCHEDULE_TITLE";
    private static final String TAG_SCHEDULE_BODY = "SCHEDULE_BODY";
    private static final String TAG_SCHEDULE_PLACE     = "SCHEDULE_PLACE";
    private static final String TAG_SCHEDULE_BEGIN_TIME = "SCHEDULE_BEGIN_TIME";
    private static final String TAG_SCHEDULE_END_TIME   = "SCHEDULE_END_TIME";

    /**
     * setDateString fills this with the month, day, weekday text, hour and minute, each number
     * padded to two digits.
     */
    private static       String dateFormat               = "%02d月%02d日(%s) %02d:%02d";
    private              NavigationBar mNavigationBar;

    private              Button mScheduleTitleButton;
    private              Button mSchedulePlaceButton;
    private              Button mScheduleBodyButton;
    private              Button mScheduleBeginTimeButton;
    private              Button mScheduleEndTimeButton;
    private              TextView mScheduleBeginTextView;
    private              TextView mScheduleEndTextView;
    private              Handler handler         = new Handler();
    /**
     * Both ids hold -1 only until onActivityCreated, which replaces them with the argument values,
     * or with 0 when a key is missing.
     */
    private              int mGroupId             = -1;
    private              int mScheduleId         = -1;
    /**
     * Taken from the loaded schedule's user_name and sent back unchanged as user_name on submit.
     */
    private              String author;

    public EditScheduleFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edit_schedule, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle arg = getArguments();
        // Without arguments there is no schedule to load, so the fragment leaves at once.
        if (arg == null) {
            popBackStack();
            return;
        }

        mGroupId = getArguments().getInt("GROUP_ID", 0);
        // onCreateLoader reads the same key from the bundle passed to restartLoader below.
        mScheduleId = getArguments().getInt("KEY_SCHEDULE_ID", 0);

        // UIの初期化
        mNavigationBar = (NavigationBar) getView().findViewById(R.id.navigationBar);

        if (mNavigationBar != null) {
            // Clicks on the back button arrive in onClick under the navigation bar ids.
            mNavigationBar.showBackButton(this);
        }

        mNavigationBar.setTitleText("スケジュール編集");

        mScheduleBeginTimeButton = (Button) getView().findViewById(R.id.scheduleBeginDateButton);
        mScheduleEndTimeButton = (Button) getView().findViewById(R.id.scheduleEndDateButton);
        mScheduleTitleButton = (Button) getView().findViewById(R.id.scheduleTitleButton);
        mScheduleBodyButton = (Button) getView().findViewById(R.id.scheduleBodyButton);
        mSchedulePlaceButton = (Button) getView().findViewById(R.id.schedulePlaceButton);
        mScheduleBeginTextView = (TextView) getView().findViewById(R.id.scheduleBeginDateTextView);
        mScheduleEndTextView = (TextView) getView().findViewById(R.id.scheduleEndDateTextView);

        LoaderManager loaderManager = getLoaderManager();
        // restartLoader discards any existing loader with id 0 and starts a new query with this
        // bundle.
        loaderManager.restartLoader(0, arg, this);
    }

    @Override
    public void onClick(View v) {
        // Each field button opens a dialog added under a tag that names the field, and the result
        // returns to onFinishDialog under that same tag.
        switch (v.getId()) {
            case R.id.navigationBarLeftButton:
            case R.id.navigationBarBackIcon:
                popBackStack();
                break;

            case R.id.submitButton:
                submit();
                break;

            case R.id.scheduleTitleButton:
                showEditTextDialog(v, getString(R.string.dialog_input_title), true, TAG_SCHEDULE_TITLE);

                break;

            case R.id.scheduleBodyButton:
                showEditTextDialog(v, getString(R.string.dialog_input_body), false, TAG_SCHEDULE_BODY);
                break;

            case R.id.schedulePlaceButton:
                showEditTextDialog(v, getString(R.string.dialog_input_place), true, TAG_SCHEDULE_PLACE);
                break;

            case R.id.scheduleBeginDateButton:
                // The picker is given the TextView rather than the button, because the chosen time
                // lives in that TextView's tag.
                TextView beginTimeTextView = (TextView) getView().findViewById(R.id.scheduleBeginDateTextView);
                showDateTimePickerDialog(beginTimeTextView, getString(R.string.dialog_input_begin_date), TAG_SCHEDULE_BEGIN_TIME);
                break;

            case R.id.scheduleEndDateButton:
                TextView endTimeTextView = (TextView) getView().findViewById(R.id.scheduleEndDateTextView);
                showDateTimePickerDialog(endTimeTextView, getString(R.string.dialog_input_end_date), TAG_SCHEDULE_END_TIME);
                break;

            default:

                break;
        }
    }

    /**
     * Reads every value from the views. Begin and end times come from the TextView tags as Longs
     * written by setDateString. Both are optional: with no tag, the time is left out of the
     * request.
     */
    private void submit() {
        Button scheduleTitle = (Button) getView().findViewById(R.id.scheduleTitleButton);
        Button scheduleBody = (Button) getView().findViewById(R.id.scheduleBodyButton);
        TextView beginTimeTextView = (TextView) getView().findViewById(R.id.scheduleBeginDateTextView);
        TextView endTimeTextView = (TextView) getView().findViewById(R.id.scheduleEndDateTextView);
        Button schedulePlace = (Button) getView().findViewById(R.id.schedulePlaceButton);

        // beginCal stays null when no begin time was loaded or picked.
        Calendar beginCal = null;
        if (beginTimeTextView.getTag() != null) {
            beginCal = new GregorianCalendar();
            beginCal.setTimeInMillis((Long) beginTimeTextView.getTag());
        }

        String endDateStr = null;

        if (endTimeTextView.getTag() != null) {
            // 終了時刻の方が開始時刻より早くないかチェック
            Calendar endCal = new GregorianCalendar();
            endCal.setTimeInMillis((Long) endTimeTextView.getTag());
            // A positive compareTo means the end comes before the begin; for example, begin 10:00
            // and end 09:30 stop here with a toast. Equal instants stop at the next check, so only
            // an end strictly after the begin reaches formatting. This check needs both times, and
            // with no begin time any end passes.
            if (beginCal != null && beginCal.compareTo(endCal) > 0) {
                showToast(getString(R.string.error_schedule_end_time_earler_than_begin_time));
                hideLoadingDialog();
                return;
            }
            else if (beginCal != null && beginCal.compareTo(endCal) == 0) {
                showToast(getString(R.string.error_schedule_equal_time));
                hideLoadingDialog();
                return;
            }
            else {
                // Uses the same R.string.dateformat pattern that onLoadFinished parses with, so a
                // loaded time that is not changed is sent in the form it was read.
                endDateStr = Utility.strftime(endCal.getTime(), getString(R.string.dateformat));
            }
        }

        String beginDateStr = beginCal == null ? null : Utility.strftime(beginCal.getTime(), getString(R.string.dateformat));

        final ContentValues values = new ContentValues();
        // The schedule id is sent as id, alongside the group id, to say which schedule the post
        // updates.
        values.put("id", mScheduleId);
        values.put("group_id", mGroupId);
        values.put("title", scheduleTitle.getText().toString());
        values.put("body", scheduleBody.getText().toString());
        values.put("place", schedulePlace.getText().toString());
        if (beginDateStr != null) {
            values.put("begin_datetime", beginDateStr);
        }

        if (endDateStr != null) {
            values.put("end_datetime", endDateStr);
        }
        values.put("user_name", author);

        // The loading dialog is closed at the end of doInBackground, after every exception caught
        // there.
        showLoadingDialog();
        final ScheduleManager scheduleManager = new ScheduleManager(getActivity());

        new AsyncTask<Void, Void, Void>() {
            // Stays 0 unless postSchedule returns; onPostExecute treats only a positive value as
            // success.
            int updatedScheduleId = 0;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    updatedScheduleId = scheduleManager.postSchedule(HttpUtility.getArrayListFromContentValues(values));
                    // Refreshes the local copy of the schedule under the id the server returned.
                    scheduleManager.downloadSchedule(mGroupId, updatedScheduleId);
                } catch (IOException e) {
                    showToast(R.string.error_unknown);
                    e.printStackTrace();
                } catch (HttpUtility.HttpPostException e) {
                    // The error body is read as JSON with data.errors, and only the first error's
                    // message is shown. A body that does not parse is only printed.
                    String response = e.getResponseString();
                    try {
                        JSONObject res = new JSONObject(response);
                        Log.d(TAG, "response = " + res.toString());
                        JSONObject data = res.getJSONObject("data");
                        JSONArray errors = data.getJSONArray("errors");
                        String errorMessage = errors.getJSONObject(0).getString("message");
                        showToast(errorMessage);

                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                } catch (JSONException e) {
                    showToast(R.string.error_unknown);
                    e.printStackTrace();
                }

                hideLoadingDialog();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // A null activity means the fragment is detached, so no toast or navigation is
                // attempted.
                if (getActivity() == null) {
                    return;
                }
                // Any other result leaves the screen open with the user's edits in place.
                if (updatedScheduleId > 0) {
                    showToast(getString(R.string.updated_schedule));
                    popBackStack();
                    return;
                }
            }
        }.execute();
    }

    private void  showEditTextDialog(View buttonView, String hintMessage, boolean singleLine, String tag) {
        final Button button = (Button) buttonView;
        // The button's current text becomes the dialog's initial value, and a null text becomes an
        // empty string.
        CharSequence sequence = button.getText();
        String text = null;
        if (sequence != null) {
            text = sequence.toString();
        }

        if (text == null) {
            text = "";
        }

        EditTextDialogFragment dialogFragment = EditTextDialogFragment.newInstance(this, hintMessage, text, singleLine, tag);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(dialogFragment, tag);
        // commitAllowingStateLoss lets the dialog be added even after the activity has saved its
        // state, instead of throwing.
        ft.commitAllowingStateLoss();
    }

    /**
     * The TAG parameter shadows the class constant, so the dialog is added under the caller's
     * field tag.
     */
    private void showDateTimePickerDialog(View v, String title, String TAG) {
        // This is null when no time has been loaded or picked for this view, and the picker
        // receives it as is.
        Long timemillis = (Long) v.getTag();

        DateTimePickerDialogFragment dialogFragment = DateTimePickerDialogFragment.newInstance(this, title, timemillis, TAG);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(dialogFragment, TAG);
        ft.commitAllowingStateLoss();
    }

	@Override
	public void onComplete(Bundle data) {
        popBackStack();
	}

    @Override
    public void onFailed() {

    }

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Only the schedule id in the bundle picks the row; for example, id 42 queries
		// CONTENTS_URI followed by /42.
		int scheduleId = args.getInt("KEY_SCHEDULE_ID");
		String uri = KatsuuraProvider.Schedule.CONTENTS_URI.toString() + "/" + scheduleId;
		return new CursorLoader(getActivity(), Uri.parse(uri), null, null, null, "begin_datetime");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// With no row, nothing is filled and no listeners are attached, so every button stays
		// inert.
		if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            // The whole schedule is stored as JSON in the json column, and only the first row is
            // read.
            String jsonData = cursor.getString(cursor.getColumnIndex("json"));
            JSONObject json = null;

            try {
                json = new JSONObject(jsonData);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            int id = JsonUtility.getInt(json, "id", 0);
            String name = JsonUtility.getString(json , "title");
            author = JsonUtility.getString(json, "user_name");
            int groupId = JsonUtility.getInt(json, "group_id", 0);
            String beginDateStr = JsonUtility.getString(json ,"begin_datetime", null);
            String endDateStr = JsonUtility.getString(json, "end_datetime", null);
            String place = JsonUtility.getString(json, "place");
            String body  = JsonUtility.getString(json, "body");

            Button scheduleTitle = (Button) getView().findViewById(R.id.scheduleTitleButton);
            Button scheduleBody = (Button) getView().findViewById(R.id.scheduleBodyButton);
            TextView beginTimeTextView = (TextView) getView().findViewById(R.id.scheduleBeginDateTextView);
            TextView endTimeTextView = (TextView) getView().findViewById(R.id.scheduleEndDateTextView);
            Button schedulePlace = (Button) getView().findViewById(R.id.schedulePlaceButton);

            Button beginralTimeButton = (Button) getView().findViewById(R.id.scheduleBeginDateButton);
            Button endTimeButton = (Button) getView().findViewById(R.id.scheduleEndDateButton);

            Button submitButton = (Button)getView().findViewById(R.id.submitButton);

            // Listeners are attached here, after author and the fields are filled, so no dialog or
            // submit can run on empty values.
            scheduleTitle.setOnClickListener(this);
            scheduleBody.setOnClickListener(this);
            schedulePlace.setOnClickListener(this);
            beginralTimeButton.setOnClickListener(this);
            endTimeButton.setOnClickListener(this);

            submitButton.setOnClickListener(this);
            scheduleTitle.setText(name);
            scheduleBody.setText(body);
            schedulePlace.setText(place);

            // A stored begin time is parsed with the app's date pattern. setDateString then shows
            // it and stores the millis tag that submit reads. If parsing yields null, neither the
            // text nor the tag is set.
            if (beginDateStr != null) {
                Date date = Utility.parseDate(getString(R.string.dateformat), beginDateStr);
                if (date != null){
                    Calendar cal = new GregorianCalendar();
                    cal.setTimeInMillis(date.getTime());
                    setDateString(beginTimeTextView, cal);
                }
            }
            else {
                // With no stored time the placeholder word is shown and the tag stays unset, so
                // submit leaves begin_datetime out.
                beginTimeTextView.setText(R.string.word_suspense);
            }


            if (endDateStr != null) {
                Date date = Utility.parseDate(getString(R.string.dateformat), endDateStr);
                if (date != null) {
                    Calendar cal = new GregorianCalendar();
                    cal.setTimeInMillis(date.getTime());
                    setDateString(endTimeTextView, cal);
                }
            }
            else {
                // The end time follows the same rule: the placeholder text, no tag, and no
                // end_datetime on submit.
                endTimeTextView.setText(R.string.word_suspense);
            }

            DatabaseUtil.getGroupBean(getActivity(), mGroupId);

		}
	}

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    private void setDateString(TextView view, Calendar cal) {
        // Calendar.MONTH counts from 0, hence the +1. For example, 5 March at 09:07 gives month 3,
        // day 5, hour 9 and minute 7, printed as 03, 05 and 09:07 around the weekday text.
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        view.setText(String.format(dateFormat, month, day, StringUtil.getWeekString(getContext(), dayOfWeek), hour, minute));
        // The millis tag, not the text, is what submit and the picker read back.
        view.setTag(cal.getTimeInMillis());
    }

    @Override
    public Context getContext(){
        return getActivity();
    }

    @Override
    public void onFinishDialog(String tag, boolean isCanceled, Bundle data) {
        // Tags are compared with the constants that onClick used when it added each dialog.
        if (tag.equals(TAG_SCHEDULE_BEGIN_TIME)) {
            // The picker returns its choice as epoch millis under KEY_DATE_TIME.
            long timemillis = data.getLong("KEY_DATE_TIME");
            Calendar cal = new GregorianCalendar();
            cal.setTimeInMillis(timemillis);
            setDateString(mScheduleBeginTextView, cal);
            mScheduleBeginTextView.setTag(timemillis);
        }
        else if (tag.equals(TAG_SCHEDULE_END_TIME)) {
            long timemillis = data.getLong("KEY_DATE_TIME");
            Calendar cal = new GregorianCalendar();
            cal.setTimeInMillis(timemillis);
            setDateString(mScheduleEndTextView, cal);
            mScheduleEndTextView.setTag(timemillis);
        }
        else if (tag.equals(TAG_SCHEDULE_TITLE)) {
            // A null text leaves the button unchanged. submit reads the button text, so setting it
            // here is what gets posted.
            String text = data.getString("EDIT_TEXT_VALUE");
            if (text != null) {
                mScheduleTitleButton.setTag(text);
                mScheduleTitleButton.setText(text);
            }
        }
        else if (tag.equals(TAG_SCHEDULE_BODY)) {
            String text = data.getString("EDIT_TEXT_VALUE");
            if (text != null) {
                mScheduleBodyButton.setTag(text);
                mScheduleBodyButton.setText(text);
            }
        }
        else if (tag.equals(TAG_SCHEDULE_PLACE)) {
            String text = data.getString("EDIT_TEXT_VALUE");
            if (text != null) {
                mSchedulePlaceButton.setTag(text);
                mSchedulePlaceButton.setText(text);
            }
        }
    }
}
