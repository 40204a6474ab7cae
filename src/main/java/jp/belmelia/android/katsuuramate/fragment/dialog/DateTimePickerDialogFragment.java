/*
 * Shows a custom dialog with a date picker and a 24-hour time picker, and sends the chosen moment
 * back to a target fragment as epoch milliseconds. newInstance stores the title, the initial time
 * and the tag in the arguments. onCreateDialog builds the inner DateTimePickerDialog and presets
 * the pickers once it is shown. Pressing submit builds a GregorianCalendar from the pickers and
 * hands it to submit, which calls onFinishDialog with isOK true and the value under KEY_DATE_TIME;
 * cancel only dismisses.
 */
package jp.belmelia.android.katsuuramate.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import java.util.Calendar;
import java.util.GregorianCalendar;

import jp.belmelia.android.katsuuramate.R;

public class DateTimePickerDialogFragment extends BaseDialogFragment
{
    public static final String TAG = DateTimePickerDialogFragment.class.getSimpleName();

    /**
     * Create Instance DateTimePickerDialogFragment
     * @param targetFragment
     * @return DateTimePickerDialogFragment
     */
    public static DateTimePickerDialogFragment newInstance(BaseDialogFragment.OnFinishDialogListener targetFragment)
    {
        return newInstance(targetFragment, null);
    }

    /**
     * Create Instance DateTimePickerDialogFragment (DialogTitle Setting)
     * @param targetFragment
     * @param dialogTitle
     * @return DateTimePickerDialogFragment
     */
    public static DateTimePickerDialogFragment newInstance(BaseDialogFragment.OnFinishDialogListener targetFragment, String dialogTitle)
    {
        // Leaves the initial time and the tag null, so the pickers keep their defaults and the
        // listener receives a null tag.
        return newInstance(targetFragment, dialogTitle, null, null);
    }

    /**
     * Create Instance DateTimePickerDialogFragment
     * @param targetFragment
     * @param dialogTitle
     * @param dialogDateTime
     * @return DateTimePickerDialogFragment
     */
    public static DateTimePickerDialogFragment newInstance(BaseDialogFragment.OnFinishDialogListener targetFragment, String dialogTitle, Long dialogDateTime, String tag)
    {
        // The listener must also be a Fragment so it can become the target fragment. A null
        // listener is accepted and leaves no target, and in that case submit neither reports nor
        // dismisses.
        if (targetFragment != null && !(targetFragment instanceof Fragment)) {
            throw new RuntimeException("targetFragment is not Fragment");
        }

        DateTimePickerDialogFragment fragment = new DateTimePickerDialogFragment();
        fragment.setTargetFragment((Fragment) targetFragment, 0);

        Bundle args = new Bundle();
        if (dialogTitle != null) {
            args.putString("dialogTitle", dialogTitle);
        }
        // The time key is only written when a value is given, so a missing value reads back as 0
        // in onShow and the pickers are left unchanged.
        if (dialogDateTime != null) {
            args.putLong("dialogDateTime", dialogDateTime);
        }
        args.putString("TAG", tag);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * onCreateDialog Method
     * @param savedInstanceState
     * @return DateTimePickerDialog
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final Bundle args = getArguments();
        final DateTimePickerDialog dialog = new DateTimePickerDialog(getActivity());
        String dialogTitle = args.getString("dialogTitle");
        if (dialogTitle != null) {
            dialog.setTitle(dialogTitle);
        }
        // Presetting waits until the dialog is shown because the picker views only exist after
        // DateTimePickerDialog.onCreate has set the content view.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Long dateTime = args.getLong("dialogDateTime");
                // A value of 0, which is also what getLong returns for a missing key, means no
                // preset.
                if (dateTime != null && dateTime != 0L) {
                    dialog.setDateTime(dateTime);
                }
            }
        });

        return dialog;
    }

    /**
     * submitボタンが押された時の処理
     */
    private void submit(Calendar calender)
    {

        OnFinishDialogListener targetFragment = (OnFinishDialogListener)getTargetFragment();
        if (targetFragment != null) {
            Bundle args = new Bundle();
            String tag = getArguments().getString("TAG");
            // The result goes into a fresh bundle, not the arguments, and holds only the chosen
            // time.
            args.putLong("KEY_DATE_TIME", calender.getTimeInMillis());
            targetFragment.onFinishDialog(tag, true, args);
            dismiss();
        }
    }

    /**
     * DateTimePickerDialogクラス
     */
    private class DateTimePickerDialog extends Dialog implements android.view.View.OnClickListener
    {
        public DateTimePickerDialog(Context context)
        {
            super(context);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            // The layout must provide datePicker, timePicker, submitButton and cancelButton; the
            // lookups here, in setDateTime and in onClick rely on them.
            setContentView(R.layout.dialog_datetime_picker);

            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            getWindow().setAttributes(lp);

            Button submitButton = (Button)findViewById(R.id.submitButton);
            submitButton.setOnClickListener(this);

            Button cancelButton = (Button)findViewById(R.id.cancelButton);
            cancelButton.setOnClickListener(this);

            TimePicker timePicker = (TimePicker)findViewById(R.id.timePicker);
            timePicker.setIs24HourView(true);
        }

        public void setDateTime(Long dateTime)
        {
            Calendar calendar = new GregorianCalendar();
            // Splits the millis into fields in the default time zone; for example, a value at
            // local 14:05 sets hour 14 and minute 5.
            calendar.setTimeInMillis(dateTime);

            DatePicker datePicker = (DatePicker)findViewById(R.id.datePicker);
            TimePicker timePicker = (TimePicker)findViewById(R.id.timePicker);

            // Calendar.MONTH is zero-based, which is the form DatePicker.updateDate expects.
            datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        }

        @Override
        public void onClick(View view)
        {
            switch (view.getId()) {
                case R.id.cancelButton:
                    dismiss();
                    break;
                case R.id.submitButton:
                    DatePicker datePicker = (DatePicker)findViewById(R.id.datePicker);
                    TimePicker timePicker = (TimePicker)findViewById(R.id.timePicker);

                    // Seconds and milliseconds are zero, and the fields are read in the default
                    // time zone, so a value round-trips with setDateTime to the minute.
                    GregorianCalendar gregorianCalendar =
                               new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                                                     timePicker.getCurrentHour(), timePicker.getCurrentMinute());

                    DateTimePickerDialogFragment.this.submit(gregorianCalendar);
                    break;
            }
        }
    }
}
