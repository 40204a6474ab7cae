/*
 * Shows a dialog with a date picker and submit and cancel buttons. A time passed to setDate before
 * the dialog is created preselects that date. Submit turns the picked date into local midnight in
 * epoch milliseconds, passes it to the registered listener and dismisses the dialog. Cancel
 * dismisses the dialog without a callback.
 */
package jp.belmelia.android.katsuuramate.activity.sound.form;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.GregorianCalendar;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.util.Log;

public class DatePickerDialog extends Dialog implements View.OnClickListener {
	
	public static final String TAG = "DatePickerDialog";
	
	/**
	 * While this is null the picker keeps its default date. It is read only in onCreate, so it
	 * must be set before the dialog is first shown.
	 */
	private Long time;

	/* ダイアログから値を返して処理する場合にコールバック用のインターフェース定義 */
	public interface OnFinishDialogListener {
		void onFinishDialog(long time);
	}

	/* コールバック用のリスナーを用意 */
	private OnFinishDialogListener listener = null;

	public DatePickerDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_date_picker);

        Button submitButton = (Button) findViewById(R.id.submitButton);
        submitButton.setOnClickListener(this);
        Button cancelButton = (Button) findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(this);

        // Calling setDate after onCreate has run does not change the date the picker shows.
        if (time != null) {
       		Calendar cal = new GregorianCalendar();
       		cal.setTimeInMillis(time);
        	DatePicker datePicker = (DatePicker) findViewById(R.id.datePicker);
        	datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        }
	}

	/* Activityからリスナーを登録してもらう */
	public void setOnFinishDialogListener(OnFinishDialogListener listener) {
		this.listener = listener;
	}

	@SuppressWarnings("deprecation")
	private void submit() {
		// 日付指定ダイアログ
		DatePicker datePicker = (DatePicker) findViewById(R.id.datePicker);
		Log.i(TAG, String.valueOf(datePicker.getYear()));
		Log.i(TAG, String.valueOf(datePicker.getMonth()));
		Log.i(TAG, String.valueOf(datePicker.getDayOfMonth()));
		// This constructor gives 00:00 on the chosen day in the default time zone. DatePicker
		// months are zero-based like Calendar's, so picking 5 March gives month 2, which is
		// Calendar.MARCH.
		Calendar cal = new GregorianCalendar(
				datePicker.getYear(),
				datePicker.getMonth(),
				datePicker.getDayOfMonth());

		// Without a listener the chosen date is dropped, but the dialog still dismisses.
		if (listener != null){
			listener.onFinishDialog(cal.getTimeInMillis());
		}

		this.dismiss();
	}

	public void setDate(Long time) {
		this.time = time;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancelButton:
			this.dismiss();
			break;
		case R.id.submitButton:
			submit();
			break;
		}
	}
}
