/*
 * Lets the user choose the day of a delivery reservation, either today or a date from a picker
 * dialog, and then opens the delivery-time screen. Shared preferences reached through ResourceUtil
 * carry the state: the selected slot index, a TMP_RESERVED flag, the chosen day as epoch millis in
 * TMP_RESERVATION_DATETIME, and a JSON array TMP_RESERVATIONS with one string entry per slot. The
 * day is stored before the time screen is started for a result. When that screen returns, a
 * Handler message sets RESULT_OK and finishes this screen. A cancel button appears only when the
 * selected slot already holds a non-empty entry; after confirmation it clears that slot.
 */
package jp.belmelia.android.katsuuramate.activity.sound.form;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.base.GroupersActivity;
import jp.belmelia.android.katsuuramate.util.Log;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;
import jp.belmelia.android.katsuuramate.util.StringUtil;
import jp.belmelia.android.katsuuramate.view.NavigationBar;

import org.json.JSONArray;
import org.json.JSONException;

public class ReservationDateSelectActivity extends GroupersActivity
		implements View.OnClickListener, DatePickerDialog.OnFinishDialogListener, Handler.Callback {

	private final String TAG = this.getClass().getName();
	/**
	 * Request code used for both starts of the time screen; onActivityResult reacts only to this
	 * code.
	 */
	private final int REQUEST_DELIVERYTIME = 0;
	private int hour = -1;
	private int minute = -1;
	/**
	 * Zero-based slot index read once in onCreate, used only for the title text.
	 */
	private int reservationId;
	private ImageButton buttonToday, buttonDate;
	private Button buttonCancel;
	private Handler handler;
	private ResourceUtil resource;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sound_reservation);
		resource = ResourceUtil.getInstance(this);
		// Default 0 here, so the title reads slot 1 when no index is stored, while hasReservation
		// and the cancel path read the same key with default -1.
		reservationId = resource
				.getPreferenceInteger(
						"RESERVIATION_SELECTED_INDEX", 0);
	}

	@Override
	protected void onStart() {
		Log.v(TAG, "onStart");
		super.onStart();
		// パラメータ取得
		boolean emergencyMode = resource.getSharedPreference().getBoolean(
				"voice_message_emergencty", false);
		TextView textTitle = (TextView) findViewById(R.id.text_bgm_subject);
		textTitle.setText(resource.getSharedPreference().getString(
				"voice_message_title", "Voice Message"));

		// 収録設定文字
		if (emergencyMode) {
			// In emergency mode only the label text is set; otherwise the whole row is removed
			// with GONE.
			TextView textRecordingSetting = (TextView) findViewById(R.id.textRecordingSetting);
			textRecordingSetting.setText("緊急時発信モード（音声）");
		} else {
			LinearLayout layoutRecordingSetting = (LinearLayout) findViewById(R.id.layoutRecordingSetting);
			layoutRecordingSetting.setVisibility(View.GONE);
		}

		buttonToday = (ImageButton) findViewById(R.id.buttonToday);
		buttonToday.setOnClickListener(this);
		buttonDate = (ImageButton) findViewById(R.id.buttonDate);
		buttonDate.setOnClickListener(this);
		buttonCancel = (Button) findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(this);

		// The cancel button is offered only when the selected slot has a stored entry; disabling
		// it as well as hiding it keeps it from firing.
		if (this.hasReservation()) {
			buttonCancel.setVisibility(View.VISIBLE);
			buttonCancel.setEnabled(true);
		} else {
			buttonCancel.setVisibility(View.GONE);
			buttonCancel.setEnabled(false);
		}
		NavigationBar navigationBar = (NavigationBar) findViewById(R.id.navigationBar);
		navigationBar.setTitleText("送信オプション");
		TextView textTitle1 = (TextView) findViewById(R.id.textTitle);
		// Shown one-based: a stored index of 2 displays as 3.
		textTitle1.setText(String.format("配信予約%dを設定する", reservationId + 1));
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.buttonToday:
			// The today path marks the reservation as taken and stores today's local midnight; the
			// time screen then sets the hour and minute on that day.
			resource.putPreferenceBoolean(
					"TMP_RESERVED", true);
			Long today = getToday().getTimeInMillis();
			resource.putPreferenceLong(
					"TMP_RESERVATION_DATETIME", today);
			Intent intent = new Intent(this,
					ReservationDeliveryTimeSelectActivity.class);
			startActivityForResult(intent, REQUEST_DELIVERYTIME);
			break;

		case R.id.buttonDate:
			// Picker start date: the previously stored day when TMP_RESERVED is set and the value
			// is not negative, otherwise tomorrow at midnight; on a first visit the flag is false,
			// so tomorrow is used.
			Long datetime = resource.getPreferenceLong(
					"TMP_RESERVATION_DATETIME", -1L);
			if (!resource.getPreferenceBoolean(
					"TMP_RESERVED", false) || datetime < 0) {
				Long tomorrow = getTomorrow().getTimeInMillis();
				datetime = tomorrow;
			}
			// The dialog reports the chosen value back through onFinishDialog.
			DatePickerDialog dialog = new DatePickerDialog(this);
			dialog.setDate(datetime);
			dialog.setOnFinishDialogListener(this);
			dialog.show();

			break;
		case R.id.buttonCancel:
			final int i = resource.getPreferenceInteger(
					"RESERVIATION_SELECTED_INDEX", -1);
			new AlertDialog.Builder(this)
					.setTitle("確認")
					.setMessage(
							String.format(
									"予約%dの予約をキャンセルします。\nよろしいですか？", i + 1))
					.setPositiveButton("はい",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Clears the slot and closes without calling setResult, so the
									// caller receives RESULT_CANCELED.
									resetReservation();
									finish();
								}

							}).setNegativeButton("キャンセル", null).show();
			break;
		}
	}

	/**
	 * True only when the index is zero or more and the array holds a non-null, non-empty string
	 * there; an index past the array end counts as null, so the result is false.
	 */
	private boolean hasReservation() {
		final int i = resource.getPreferenceInteger(
				"RESERVIATION_SELECTED_INDEX", -1);
		if (i < 0) {
			return false;
		}

		JSONArray j = resource.getPreferenceJsonArray("TMP_RESERVATIONS");
		return !j.isNull(i) && j.optString(i).length() != 0;
	}

	/**
	 * Writes JSON null into the selected slot and saves the array back; any JSONException from put
	 * is ignored, and the array is saved either way.
	 */
	private void resetReservation() {
		final int index = resource.getPreferenceInteger(
				"RESERVIATION_SELECTED_INDEX", -1);
		JSONArray j = resource.getPreferenceJsonArray("TMP_RESERVATIONS");
		try {
			j.put(index, null);
		} catch (JSONException e) {
		}
		resource.putPreferenceJson("TMP_RESERVATIONS", j);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("ReservationDateSelectActivity", "onActivityResult");
		if (requestCode == REQUEST_DELIVERYTIME) {
			// Finishing is not done here but through a message on this thread's looper, which
			// handleMessage picks up; any result code from the time screen leads to it.
			handler = new Handler(this);
			Message msg = new Message();
			msg.obj = "ReservationDateSelectActivity#finish";
			handler.sendMessage(msg);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Only this exact tag string finishes the screen; returning false reports the message as
		// not fully handled.
		if (msg.obj.equals("ReservationDateSelectActivity#finish")) {
			this.setResult(Activity.RESULT_OK);
			finish();
		}
		return false;
	}

	/**
	 * Compares year, month and day in the default time zone, so any two instants on the same local
	 * day match; null gives false.
	 */
	private boolean isToday(Long datetime) {
		if (datetime == null) {
			return false;
		}
		Calendar now = Calendar.getInstance();
		Calendar other = Calendar.getInstance();
		other.setTimeInMillis(datetime);
		return now.get(Calendar.YEAR) == other.get(Calendar.YEAR)
				&& now.get(Calendar.MONTH) == other.get(Calendar.MONTH)
				&& now.get(Calendar.DATE) == other.get(Calendar.DATE);
	}

	/**
	 * Truncates c in place to local midnight, zeroing hour, minute, second and millisecond, and
	 * returns the same instance.
	 */
	private Calendar clearSeconds(Calendar c) {
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	private Calendar getToday() {
		Calendar now = Calendar.getInstance();
		return this.clearSeconds(now);
	}

	private Calendar getTomorrow() {
		Calendar tomorrow = Calendar.getInstance();
		// Adding one day rolls over month and year ends, so the last day of a month becomes the
		// 1st of the next.
		tomorrow.add(Calendar.DATE, 1); // 翌日にする
		return this.clearSeconds(tomorrow);
	}

	private String getDateString(Long datetime) {
		if (datetime == null) {
			return "";
		}
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(datetime);

		// Year, month and day with no leading zeros, joined by the Japanese date characters.
		SimpleDateFormat f = new SimpleDateFormat("yyyy年M月d日");
		return f.format(c.getTime());
	}

	private String getDatetimeString(Long datetime) {
		if (datetime == null) {
			return "";
		}
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(datetime);

		// The seconds field is the literal 00 whatever the actual seconds are.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:00");
		return f.format(c.getTime());
	}

	/**
	 * 日付変更ダイアログコールバック
	 */
	@Override
	public void onFinishDialog(long datetime) {
		// Both the chosen value and now are rebuilt as local midnights, so only the day part is
		// compared and a time of day cannot make today count as past.
		Calendar selected = Calendar.getInstance();
		selected.setTimeInMillis(datetime);
		Calendar today = Calendar.getInstance();

		GregorianCalendar gc = new GregorianCalendar(selected.get(Calendar.YEAR),
				selected.get(Calendar.MONTH), selected.get(Calendar.DATE));

		GregorianCalendar today2 = new GregorianCalendar(today.get(Calendar.YEAR),
				today.get(Calendar.MONTH), today.get(Calendar.DATE));
		Log.i("ReservationDateSelectActivity", gc.toString());
		Log.i("ReservationDateSelectActivity", today2.toString());

		// A negative comparison means the chosen day is before today; the error dialog is shown
		// and the screen stays open for another choice.
		if (StringUtil.compareDate(gc.getTime(), today2.getTime()) < 0) {
			new AlertDialog.Builder(this)
					.setTitle("日付エラー")
					.setMessage("過去の日付は指定できません。再度日付を選択してください。")
					.setPositiveButton("ＯＫ", null).show();
			return;
		}

		resource.putPreferenceBoolean(
				"TMP_RESERVED", true);
		// The dialog's value is stored as given, without truncation; the time screen later
		// overwrites its hour and minute.
		resource.putPreferenceLong(
				"TMP_RESERVATION_DATETIME", datetime);
		Intent intent = new Intent(this, ReservationDeliveryTimeSelectActivity.class);
		startActivityForResult(intent, REQUEST_DELIVERYTIME);
	}
}
