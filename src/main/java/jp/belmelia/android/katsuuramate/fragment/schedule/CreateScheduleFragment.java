/*
 * Collects a new schedule for the group given by GROUP_ID and posts it to the server. The title,
 * body and place buttons open a text dialog, and the begin and end fields open a date-time picker.
 * Each dialog reports back through onFinishDialog with its tag, which stores the value as the
 * matching view's tag and shows it as text. submit reads those view tags back, rejects an end time
 * that is not after the begin time when both are set, and builds ContentValues. It then posts the
 * schedule and downloads it on a background thread, and on a positive id notifies the schedule URI
 * and finishes the activity.
 */
package jp.belmelia.android.katsuuramate.fragment.schedule;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.Calendar;
import java.util.GregorianCalendar;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.fragment.BaseFragment;
import jp.belmelia.android.katsuuramate.fragment.dialog.BaseDialogFragment;
import jp.belmelia.android.katsuuramate.fragment.dialog.DateTimePickerDialogFragment;
import jp.belmelia.android.katsuuramate.fragment.dialog.EditTextDialogFragment;
import jp.belmelia.android.katsuuramate.manager.ScheduleManager;
import jp.belmelia.android.katsuuramate.object.group.GroupBean;
import jp.belmelia.android.katsuuramate.provider.KatsuuraProvider;
import jp.belmelia.android.katsuuramate.task.AsyncTaskOnCompleteListener;
import jp.belmelia.android.katsuuramate.util.DatabaseUtil;
import jp.belmelia.android.katsuuramate.util.GroupUtil;
import jp.belmelia.android.katsuuramate.util.HttpUtility;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;
import jp.belmelia.android.katsuuramate.util.StringUtil;
import jp.belmelia.android.katsuuramate.util.Utility;
import jp.belmelia.android.katsuuramate.view.NavigationBar;

/**
 * The view tags set in onFinishDialog are the only state shared between the dialogs and submit.
 * onComplete pops the back stack and onFailed does nothing.
 */
public class CreateScheduleFragment extends BaseFragment implements View.OnClickListener, AsyncTaskOnCompleteListener, BaseDialogFragment.OnFinishDialogListener {
    // ログ識別用タグ
    private static final String TAG = CreateScheduleFragment.class.getSimpleName();

    // ダイアログ識別用タグ
    private static final String TAG_SCHEDULE_BEGIN_TIME = "SCHEDULE_BEGIN_TIME";
    /**
     * Each tag serves as the fragment transaction tag and as the key that routes onFinishDialog,
     * so all five must be distinct.
     */
    private static final String TAG_SCHEDULE_END_TIME = "SCHEDULE_END_TIME";
    private static final String TAG_SCHEDULE_TITLE = "SCHEDULE_TITLE";
    private static final String TAG_SCHEDULE_BODY = "SCHEDULE_BODY";
    private static final String TAG_SCHEDULE_PLACE = "SCHEDULE_PLACE";

    /**
     * UI 要素
     */
    // ナビゲーションバー
    private NavigationBar mNavigationBar;

    // スケジュールのタイトル, 本文
    private Button mScheduleTitleButton;
    private Button mScheduleBodyButton;


    // スケジュールの場所
    private Button mSchedulePlaceButton;

    // 開始時間
    private TextView mScheduleBeginTextView;

    // 終了時間
    private TextView mScheduleEndTextView;

    /**
     * Holds -1 until onActivityCreated reads GROUP_ID. A missing key there gives 0.
     */
    private int mGroupId = -1;

    private String mGroupUuid = null;

    /**
     * Example: March 5 at 9:07 formats as "03月05日(<weekday>) 09:07", where the weekday text comes
     * from StringUtil.getWeekString.
     */
    private static String dateFormat = "%02d月%02d日(%s) %02d:%02d";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_create_schedule, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle arguments = getArguments();
        if(arguments == null) {
            popBackStack();
            return;
        }

        mNavigationBar = (NavigationBar)getView().findViewById(R.id.navigationBar);
        if(mNavigationBar != null) {
            mNavigationBar.showBackButton(this);
        }
        
        mNavigationBar.setTitleText("スケジュール作成");

        mScheduleTitleButton = (Button)getView().findViewById(R.id.scheduleTitleButton);

        mScheduleBodyButton = (Button)getView().findViewById(R.id.scheduleBodyButton);
        mSchedulePlaceButton = (Button)getView().findViewById(R.id.schedulePlaceButton);

        mScheduleBeginTextView = (TextView)getView().findViewById(R.id.scheduleBeginDateTextView);
        mScheduleEndTextView = (TextView)getView().findViewById(R.id.scheduleEndDateTextView);

        // Read before any click can reach submit, which builds the request from this value.
        mGroupId = arguments.getInt("GROUP_ID");

        Button scheduleTitleButton = (Button) getView().findViewById(R.id.scheduleTitleButton);
        Button scheduleBodyButton = (Button) getView().findViewById(R.id.scheduleBodyButton);
        Button schedulePlaceButton = (Button) getView().findViewById(R.id.schedulePlaceButton);
        Button scheduleBeginDateButton = (Button)getView().findViewById(R.id.scheduleBeginDateButton);
        Button scheduleEndDateButton = (Button)getView().findViewById(R.id.scheduleEndDateButton);
        Button submitButton = (Button)getView().findViewById(R.id.submitButton);

        // All six buttons send clicks to onClick, which dispatches by view id.
        scheduleTitleButton.setOnClickListener(this);
        scheduleBodyButton.setOnClickListener(this);
        schedulePlaceButton.setOnClickListener(this);
        scheduleBeginDateButton.setOnClickListener(this);
        scheduleEndDateButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.navigationBarBackIcon:
            case R.id.navigationBarLeftButton:
                // 前の画面に戻る
                getActivity().finish();
                break;
            case R.id.scheduleTitleButton:
                // The second argument is the dialog's label resource. The button's current text
                // becomes the starting value. Title and place are single-line, while the body
                // allows multiple lines.
                showEditTextDialog(v, getString(R.string.dialog_input_title), true, TAG_SCHEDULE_TITLE);
                break;
            case R.id.scheduleBodyButton:
                showEditTextDialog(v, getString(R.string.dialog_input_body), false, TAG_SCHEDULE_BODY);
                break;
            case R.id.schedulePlaceButton:
                showEditTextDialog(v, getString(R.string.dialog_input_place), true, TAG_SCHEDULE_PLACE);
                break;
            case R.id.scheduleBeginDateButton:
                // The text view is passed so that its tag, the previously picked millis, seeds the
                // picker.
                showDateTimePickerDialog((TextView)getView().findViewById(R.id.scheduleBeginDateTextView), getString(R.string.dialog_input_begin_date), TAG_SCHEDULE_BEGIN_TIME);
                break;
            case R.id.scheduleEndDateButton:
                showDateTimePickerDialog((TextView)getView().findViewById(R.id.scheduleEndDateTextView), getString(R.string.dialog_input_end_date), TAG_SCHEDULE_END_TIME);
                break;
            case R.id.submitButton:
                submit();
                break;
        }
    }

    private void submit() {
        // The loading dialog stays up until a validation error, a failed post, or the activity
        // finishing on success.
        showLoadingDialog();

        enqueueRunnable(new Runnable() {
            @Override
            public void run() {
                Button titleButton = (Button)getView().findViewById(R.id.scheduleTitleButton);
                Button bodyButton = (Button)getView().findViewById(R.id.scheduleBodyButton);
                TextView beginDateTextView = (TextView)getView().findViewById(R.id.scheduleBeginDateTextView);
                TextView endDateTextView = (TextView)getView().findViewById(R.id.scheduleEndDateTextView);
                Button placeButton = (Button) getView().findViewById(R.id.schedulePlaceButton);

                String convertedBeginDate = null;
                String convertedEndDate = null;

                // With no time picked, each Calendar holds the moment it was created. Only picked
                // times are sent, and the comparison below runs only when both times were picked.
                Calendar beginCal = new GregorianCalendar();
                // The tag is the millis stored by onFinishDialog, and it stays null until a time
                // is picked.
                Long beginDateLong = (Long) beginDateTextView.getTag();

                if(beginDateLong != null) {
                    beginCal.setTimeInMillis(beginDateLong);
                    // The picked time is formatted with the app's dateformat string resource
                    // before sending.
                    convertedBeginDate = Utility.strftime(beginCal.getTime(), getString(R.string.dateformat));
                }

                Calendar endCal = new GregorianCalendar();
                Long endDateLong = (Long)endDateTextView.getTag();

                if(endDateLong != null) {
                    endCal.setTimeInMillis(endDateLong);
                    convertedEndDate = Utility.strftime(endCal.getTime(), getString(R.string.dateformat));
                }

                // The values come from the view tags, not the button text. An unset value becomes
                // "", so title, body and place are always sent.
                String title = (String)titleButton.getTag();
                String body = (String)bodyButton.getTag();
                String place = (String)placeButton.getTag();

                if(title == null) title = "";
                if(body == null) body = "";
                if(place == null) place = "";

                // 開始時刻と終了時刻の大小を比較
                if(beginDateLong != null && endDateLong != null && beginCal.compareTo(endCal) > 0) {
                    // 終了時刻が開始時刻より早ければエラーを表示する
                    showToast(getString(R.string.error_schedule_end_time_earler_than_begin_time));
                    // Example: begin 10:00 and end 09:30 makes compareTo positive, so the toast
                    // shows and the form stays open for editing. If only one time was picked,
                    // neither check runs.
                    hideLoadingDialog();
                    return;
                }
                else if(beginDateLong != null && endDateLong != null && beginCal.compareTo(endCal) == 0) {
                    // 開始時刻と終了時刻が等しければエラー
                    showToast(getString(R.string.error_schedule_equal_time));
                    // Equal begin and end instants are rejected too, so only an end strictly after
                    // the begin gets through.
                    hideLoadingDialog();
                    return;
                }

                ResourceUtil util = ResourceUtil.getInstance(getActivity());
                GroupBean bean = DatabaseUtil.getGroupBean(getActivity(), mGroupId);
                int userId = util.getUserId();
                // When GroupUtil reports official-group admin, the poster name is the group's name
                // plus " 管理者". Otherwise it is the user's stored name.
                String userName = GroupUtil.isOfficialGroupAdmin(mGroupId) ? bean.name + " 管理者" : ResourceUtil.getInstance(getActivity()).getName();

                // Captured by the AsyncTask below, so it is filled completely before the task
                // starts.
                ContentValues contentValues = new ContentValues();
                contentValues.put("group_id", mGroupId);    // グループID
                contentValues.put("title", title);
                contentValues.put("body", body);
                contentValues.put("place", place);
                contentValues.put("user_id", userId);       // ユーザーID
                contentValues.put("user_name", userName);       // ユーザー名
                // Both timestamps are sent as the literal text "now()", not as a time taken on the
                // device.
                contentValues.put("created", "now()");
                contentValues.put("modified", "now()");

                // The begin and end keys are present only when a time was picked. Otherwise they
                // are left out of the request entirely.
                if(convertedBeginDate != null) {
                    contentValues.put("begin_datetime", convertedBeginDate);
                }

                if(convertedEndDate != null) {
                    contentValues.put("end_datetime", convertedEndDate);
                }

                final ScheduleManager scheduleManager = new ScheduleManager(getActivity());

                new AsyncTask<Void, Void, Void>() {
                    // Stays 0 if postSchedule throws, which onPostExecute treats as failure.
                    int scheduleId;
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            scheduleId = scheduleManager.postSchedule(HttpUtility.getArrayListFromContentValues(contentValues));
                            // If downloadSchedule throws, scheduleId already holds the new
                            // positive id, so the success path still runs.
                            scheduleManager.downloadSchedule(mGroupId, scheduleId);
                        }
                        catch (HttpUtility.HttpPostException e) {
                            e.printStackTrace();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                    @Override
                    protected void onPostExecute(Void aVoid) {
                        // A null activity means the fragment was detached while posting, so no UI
                        // is touched.
                        if(getActivity() == null) {
                            return;
                        }
                        if(scheduleId > 0) {
                            showToast(getString(R.string.created_schedule));
                            // Notifying the schedule URI lets observers of schedule data reload
                            // before this screen closes.
                            getActivity().getContentResolver().notifyChange(KatsuuraProvider.Schedule.CONTENTS_URI, null);
                            getActivity().finish();
                        }
                        else {
                            // 作成に失敗した場合は読み込み表示を閉じる
                            hideLoadingDialog();
                        }
                    }
                }.execute();
            }
        });
    }

    private void showEditTextDialog(View v, String initValue, boolean isSingleLine, String tag) {
        // Assumes the clicked view is a Button. Null text becomes "" before it is handed to the
        // dialog.
        Button button = (Button)v;
        String value = null;

        CharSequence charSequence = button.getText();
        if(charSequence != null) {
            value = charSequence.toString();
        }

        EditTextDialogFragment editTextDialogFragment = EditTextDialogFragment.newInstance(this, initValue, (value == null ? "" : value), isSingleLine, tag);

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(editTextDialogFragment, tag);
        // Committing while allowing state loss avoids an exception when the dialog is opened after
        // the state was saved.
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void showDateTimePickerDialog(View v, String title, String tag) {
        // The tag is null until a time has been picked, and it is passed on to the picker as is.
        DateTimePickerDialogFragment dateTimePickerDialogFragment = DateTimePickerDialogFragment.newInstance(this, title, (Long) v.getTag(), tag);

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(dateTimePickerDialogFragment, tag);
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onComplete(Bundle data) {
        popBackStack();
    }

    @Override
    public void onFailed() {
    }

    private void setDateString(TextView target, Calendar cal) {
        // Calendar.MONTH counts from 0, so 1 is added. For example, March gives 2 + 1 = 3.
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        String weekStr = StringUtil.getWeekString(getContext(), cal.get(Calendar.DAY_OF_WEEK));
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);

        target.setText(String.format(dateFormat, month, day, weekStr, hour, minute));
        // The millis are stored as the tag so submit can rebuild the exact instant that the text
        // shows.
        target.setTag(cal.getTimeInMillis());
    }

    @Override
    public Context getContext() {
        // Returns the hosting activity, which StringUtil.getWeekString receives through
        // setDateString.
        return getActivity();
    }

    @Override
    public void onFinishDialog(String tag, boolean isCanceled, Bundle data) {
        // Routing is by tag alone, and isCanceled is not read here.
        if(tag.equals(TAG_SCHEDULE_BEGIN_TIME)) {
            // 開始時刻
            long beginTime = data.getLong("KEY_DATE_TIME");
            Calendar cal = new GregorianCalendar();
            cal.setTimeInMillis(beginTime);
            setDateString(mScheduleBeginTextView, cal);
            // Stores the same millis setDateString already set, and submit reads this tag.
            mScheduleBeginTextView.setTag(beginTime);
        }
        else if(tag.equals(TAG_SCHEDULE_END_TIME)) {
            long endTime = data.getLong("KEY_DATE_TIME");
            Calendar cal = new GregorianCalendar();
            cal.setTimeInMillis(endTime);
            setDateString(mScheduleEndTextView, cal);
            mScheduleEndTextView.setTag(endTime);
        }
        else if(tag.equals(TAG_SCHEDULE_TITLE)) {
            String title = data.getString("EDIT_TEXT_VALUE");
            // A null result leaves the previous tag and text unchanged.
            if(title != null) {
                mScheduleTitleButton.setTag(title);
                mScheduleTitleButton.setText(title);
            }
        }
        else if(tag.equals(TAG_SCHEDULE_BODY)) {
            String body = data.getString("EDIT_TEXT_VALUE");
            if(body != null) {
                mScheduleBodyButton.setTag(body);
                mScheduleBodyButton.setText(body);
            }
        }
        else if(tag.equals(TAG_SCHEDULE_PLACE)) {
            String place = data.getString("EDIT_TEXT_VALUE");
            if(place != null) {
                mSchedulePlaceButton.setTag(place);
                mSchedulePlaceButton.setText(place);
            }
        }
    }
}
