/*
 * Lets the user choose the delivery time for the day already stored in TMP_RESERVATION_DATETIME,
 * either through three preset buttons (8:30, 10:00, 15:00) or through a separate picker screen. A
 * preset merges its hour and minute into the stored day and rejects a moment that DatetimeUtility
 * reports as past. Otherwise it writes the new value back, formats it into the TMP_RESERVATIONS
 * slot at RESERVIATION_SELECTED_INDEX and finishes with RESULT_OK. When the picker returns
 * RESULT_OK, a Handler message repeats that slot update from the stored datetime and then finishes
 * the same way.
 */
package jp.belmelia.android.katsuuramate.activity.sound.form;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.base.GroupersActivity;
import jp.belmelia.android.katsuuramate.util.DatetimeUtility;
import jp.belmelia.android.katsuuramate.util.Log;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;
import jp.belmelia.android.katsuuramate.view.NavigationBar;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 予約の配信時刻を選択する
 */
public class ReservationDeliveryTimeSelectActivity extends GroupersActivity
		implements View.OnClickListener, Handler.Callback {

	private final String TAG = this.getClass().getName();
	/**
	 * Request code for the picker screen; onActivityResult checks only the result code, not this
	 * value.
	 */
	private final int REQUEST_DELIVERYTIME = 0;

	private Integer hour = null;
	private Integer minute = null;

	private ImageButton buttonMorning, buttonNoon, buttonNight;
	private ResourceUtil resource;
	/**
	 * Read in onStart with default 0; setTime and updateDatetime read the preference again rather
	 * than using this field.
	 */
	private long deliveryDatetime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sound_delivery_time);
		resource = ResourceUtil.getInstance(this);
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
			TextView textRecordingSetting = (TextView) findViewById(R.id.textRecordingSetting);
			textRecordingSetting.setText("緊急時発信モード（音声）");
		} else {
			LinearLayout layoutRecordingSetting = (LinearLayout) findViewById(R.id.layoutRecordingSetting);
			layoutRecordingSetting.setVisibility(View.GONE);
		}

		deliveryDatetime = resource.getPreferenceLong(
				"TMP_RESERVATION_DATETIME", 0L);

		buttonMorning = (ImageButton) findViewById(R.id.buttonMorning);
		buttonMorning.setOnClickListener(this);

		buttonNoon = (ImageButton) findViewById(R.id.buttonNoon);
		buttonNoon.setOnClickListener(this);

		buttonNight = (ImageButton) findViewById(R.id.buttonNight);
		buttonNight.setOnClickListener(this);

		Button buttonInputTime = (Button) findViewById(R.id.buttonInputTime);
		buttonInputTime.setOnClickListener(this);

		NavigationBar navigationBar = (NavigationBar) findViewById(R.id.navigationBar);
		navigationBar.setTitleText("送信オプション");
	}

	@Override
	public void onClick(View v) {
		boolean ret = false;
		switch (v.getId()) {
		case R.id.buttonMorning:
			// On a rejected time the error dialog stays up and this screen remains open; only a
			// stored time sets RESULT_OK and finishes.
			ret = setTime(8, 30);
			if (!ret) {
				return;
			}
			this.setResult(Activity.RESULT_OK);
			finish();
			break;
		case R.id.buttonNoon:
			// Preset of 10:00 on the stored day.
			ret = setTime(10, 0);
			if (!ret) {
				return;
			}
			this.setResult(Activity.RESULT_OK);
			finish();
			break;
		case R.id.buttonNight:
			// Preset of 15:00 on the stored day.
			ret = setTime(15, 0);
			if (!ret) {
				return;
			}
			this.setResult(Activity.RESULT_OK);
			finish();
			break;
		case R.id.buttonInputTime:
			Intent intent1 = new Intent(this,
					DeliveryTimePickerActivity.class);
			startActivityForResult(intent1, REQUEST_DELIVERYTIME);
			break;
		}
	}

	/**
	 * Keeps the stored day and replaces its time with hour:minute:00.000; for example, a stored
	 * midnight with (15, 0) becomes 15:00 that day. With no stored value the default 0 puts the
	 * time on the epoch day. Returns false after showing an error when the result is past.
	 */
	private boolean setTime(int hour, int minute) {
		Log.i("setTime", String.valueOf(hour));
		Log.i("setTime", String.valueOf(minute));
		resource.getPreferenceInteger(
				"RESERVIATION_SELECTED_INDEX", 0);
		long saved = resource.getPreferenceLong(
				"TMP_RESERVATION_DATETIME", 0L);
		Calendar target = Calendar.getInstance();
		target.setTimeInMillis(saved);
		target.set(Calendar.HOUR_OF_DAY, hour);
		target.set(Calendar.MINUTE, minute);
		target.set(Calendar.SECOND, 0);
		target.set(Calendar.MILLISECOND, 0);

		boolean isPast = DatetimeUtility.isPasttime(target.getTime());
		if (isPast) {
			new AlertDialog.Builder(this).setTitle("日時エラー")
					.setMessage("過去の日時は指定できません").setPositiveButton("ＯＫ", null)
					.show();
			return false;
		}

		// The preference must be written before updateDatetime, because that method reads the
		// datetime from the preference, not from target.
		resource.putPreferenceLong(
				"TMP_RESERVATION_DATETIME", target.getTimeInMillis());
		this.updateDatetime();
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			// Finishing is passed through a message on this thread's looper; a result other than
			// RESULT_OK leaves this screen open.
			Handler mHandler = new Handler(this);
			Message msg = new Message();
			msg.obj = "ReservationDeliveryTimeSelectActivity#finish";
			mHandler.sendMessage(msg);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (msg.obj.equals("ReservationDeliveryTimeSelectActivity#finish")) {
			// The slot is refreshed from the preference before finishing, so the list entry
			// matches the time the picker chose.
			this.updateDatetime();
			this.setResult(Activity.RESULT_OK);
			finish();
		}

		return false;
	}

	/**
	 * Formats the stored datetime with DatetimeUtility and writes it into the JSON array at the
	 * selected index, default 0, then saves the array. On a JSONException the stack trace is
	 * printed and the saved array is left as it was.
	 */
	public void updateDatetime() {
		final int index = resource.getPreferenceInteger(
				"RESERVIATION_SELECTED_INDEX", 0);
		long saved = resource.getPreferenceLong(
				"TMP_RESERVATION_DATETIME", 0L);
		String datetime = DatetimeUtility.formatDatetime(saved);

		try {
			JSONArray j = resource.getPreferenceJsonArray("TMP_RESERVATIONS");
			j.put(index, datetime);
			resource.putPreferenceJson("TMP_RESERVATIONS", j);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
