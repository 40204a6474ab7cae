/*
 * Asks how a text message should be sent, at once, later today or on a chosen date, and stores the
 * choice in preferences before returning RESULT_OK. Sending at once clears the reservation keys
 * and finishes directly. The two reserved paths fill deliveryDatetime with the day, today or a
 * date from DatePickerDialog, then open ReservationDeliveryTimeSelectActivity for the time.
 * onActivityResult merges the returned hour and minute into deliveryDatetime, saves it and
 * finishes through the Handler. The reserved, deliveryDatetime, hour and minute fields carry state
 * between these steps, so deliveryDatetime must be set before the time screen returns.
 */
package jp.belmelia.android.katsuuramate.activity.text;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.base.GroupersActivity;
import jp.belmelia.android.katsuuramate.activity.sound.form.DatePickerDialog;
import jp.belmelia.android.katsuuramate.activity.sound.form.ReservationDeliveryTimeSelectActivity;
import jp.belmelia.android.katsuuramate.util.Log;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;
import jp.belmelia.android.katsuuramate.util.StringUtil;
import jp.belmelia.android.katsuuramate.view.NavigationBar;

public class TextReservationSelectActivity extends GroupersActivity implements View.OnClickListener, DatePickerDialog.OnFinishDialogListener, Handler.Callback {

	private final String TAG = this.getClass().getName();

	private final int REQUEST_DELIVERYTIME = 0;

	private Button buttonImmediately;
	private ImageButton buttonToday;
	private ImageButton buttonDate;

	private Handler handler;

	/**
	 * reserved and deliveryDatetime describe the pending choice; hour and minute stay -1 until the
	 * time screen returns a valid time, and hour is passed back to that screen on later visits.
	 */
	private boolean reserved = false;
	private Long deliveryDatetime = null;
	private int hour = -1;
	private int minute = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_reservation);

		// 明示的に隠す
		findViewById(R.id.layoutRecordingSetting).setVisibility(View.GONE);

    	// 件名
    	String subject = ResourceUtil.getInstance(this).getPreferenceString("MESSAGE_SUBJECT", "");
    	((TextView)findViewById(R.id.text_bgm_subject)).setText(subject);

    	// ナビゲーションバー
    	NavigationBar navigationBar = (NavigationBar)findViewById(R.id.navigationBar);
    	navigationBar.setTitleText("送信オプション");

	}

	@Override
	protected void onStart() {
		Log.v(TAG, "onStart");
		super.onStart();

		// ボタン
		this.buttonImmediately = (Button)findViewById(R.id.buttonImmediately);
		this.buttonImmediately.setOnClickListener(this);
		this.buttonToday = (ImageButton)findViewById(R.id.buttonToday);
		this.buttonToday.setOnClickListener(this);
		this.buttonDate = (ImageButton)findViewById(R.id.buttonDate);
		this.buttonDate.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonImmediately:
			// 即時配信
			this.reserved = false;
			this.deliveryDatetime = null;
			// Stores an empty datetime string together with the false flag, so the reservation
			// keys describe immediate delivery.
			getRes().putPreferenceBoolean("MESSAGE_RESERVED", false);
			getRes().putPreferenceString("MESSAGE_DELIVERY_DATETIME", "");
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.buttonToday:
			// 本日配信
			this.reserved = true;
			// The current moment with seconds and milliseconds zeroed; only its day survives,
			// since onActivityResult overwrites the hour and minute.
			this.deliveryDatetime = getToday().getTimeInMillis();

			// 配信時刻の指定
			Intent i = new Intent(this, ReservationDeliveryTimeSelectActivity.class);
			// hour is -1 on the first visit, otherwise the hour last returned by the time screen.
			i.putExtra("hour", this.hour);
			i.putExtra("delivery_datetime", this.deliveryDatetime);
			startActivityForResult(i, REQUEST_DELIVERYTIME);
			break;
		case R.id.buttonDate:
			// 日付指定
			Long deliveryDate;
			// The dialog reopens on the day already reserved; otherwise it starts on tomorrow.
			if (this.reserved && this.deliveryDatetime != null) {
				deliveryDate = this.deliveryDatetime;
			} else {
				deliveryDate = getTomorrow().getTimeInMillis();
			}

			// 日付選択画面を表示
			DatePickerDialog dialog = new DatePickerDialog(this);
			dialog.setDate(deliveryDate);
			dialog.setOnFinishDialogListener(this);
			dialog.show();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_DELIVERYTIME) {
			if (data != null) {
				this.hour = data.getIntExtra("hour", -1);
				this.minute = data.getIntExtra("minute", -1);

				// Only hour is reset to -1; minute keeps its negative value, and deliveryDatetime
				// and the preferences stay as they were.
				if (this.hour < 0 || this.minute < 0) {
					// 選択値が正しくない場合は時刻を未選択に戻す
					this.hour = -1;
				} else {
					Calendar calendar = Calendar.getInstance();
					// Keeps the reserved day and replaces its time: hour 9 and minute 5 give
					// 09:05:00.000 on that day. deliveryDatetime was set by the today button or by
					// onFinishDialog before the time screen opened.
					calendar.setTimeInMillis(this.deliveryDatetime);
					calendar.set(Calendar.HOUR_OF_DAY, this.hour);
					calendar.set(Calendar.MINUTE, this.minute);
					calendar.set(Calendar.SECOND, 0);
					calendar.set(Calendar.MILLISECOND, 0);
					this.deliveryDatetime = calendar.getTimeInMillis();

					// 予約フラグの保存
					getRes().putPreferenceBoolean("MESSAGE_RESERVED", true);
					getRes().putPreferenceString("MESSAGE_DELIVERY_DATETIME", getDatetimeString(this.deliveryDatetime));
				}
			}


			// finish is posted through the Handler, so it runs after onActivityResult returns. It
			// runs only when the time screen reported RESULT_OK without an invalid time.
			if (resultCode != RESULT_OK || (data != null && this.hour < 0)) {
				return;
			}
			this.handler = new Handler(this);
			Message m = new Message();
			m.obj = "TextReservationSelectActivity#finish";
			this.handler.sendMessage(m);

		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Finishes only for the message posted by onActivityResult; returning false lets the
		// Handler run its own handleMessage afterwards.
		if (msg.obj.equals("TextReservationSelectActivity#finish")) {
			setResult(RESULT_OK);
			finish();
		}
		return false;
	}

	/**
	 * 日付が本日であるか確認を行う
	 */
	private boolean isToday(Long time) {
		// Compares year, month and day of month in the default time zone and ignores the time of
		// day; null is never today.
		if (time == null) {
			return false;
		}

		// 本日
		Calendar today = Calendar.getInstance();

		// 指定時刻
		Calendar target = Calendar.getInstance();
		target.setTimeInMillis(time);

		return (today.get(Calendar.YEAR) == target.get(Calendar.YEAR) &&
				today.get(Calendar.MONTH) == target.get(Calendar.MONTH) &&
				today.get(Calendar.DATE) == target.get(Calendar.DATE));
	}


	/**
	 * カレンダーの秒情報を削除する
	 */
	private Calendar clearSeconds(Calendar calendar) {
		// Changes the given calendar in place and returns the same instance.
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}

	/**
	 * 今日のカレンダー情報を作成
	 */
	private Calendar getToday() {
		Calendar today = Calendar.getInstance();
		return clearSeconds(today);
	}

	/**
	 * 明日のカレンダー情報を作成
	 */
	private Calendar getTomorrow() {
		Calendar tomorrow = Calendar.getInstance();
		// Adding one to DATE rolls over the ends of months and years.
		tomorrow.add(Calendar.DATE, 1);
		return clearSeconds(tomorrow);
	}

	/**
	 * 日付を表示用に変換
	 */
	@SuppressLint("SimpleDateFormat")
	private String getDateString(Long time) {
		if (time == null) {
			return "";
		}

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);

		// Display form with unpadded month and day numbers.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy年M月d日");
		return formatter.format(calendar.getTime());
	}

	@SuppressLint("SimpleDateFormat")
	private String getDatetimeString(Long time) {
		if (time == null) {
			return "";
		}

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);

		// 24-hour form whose seconds are always the literal 00, so 9:05 in the evening is written
		// ending in 21:05:00.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:00");
		return formatter.format(calendar.getTime());
	}

	@Override
	public void onFinishDialog(long time) {
		Calendar select = Calendar.getInstance();
		select.setTimeInMillis(time);
		Calendar compare = Calendar.getInstance();
		// Rejects the pick when StringUtil.compareDate reports it as earlier than now; reserved
		// and deliveryDatetime are left unchanged and the dialog is not reopened.
		if (StringUtil.compareDate(select.getTime(), compare.getTime()) < 0) {
			// 過去の日付
			new AlertDialog.Builder(this)
        		.setTitle("日付エラー")
        		.setMessage("過去の日付は指定できません。再度日付を選択してください。")
        		.setPositiveButton("ＯＫ", null)
        		.show();
			return;
		}
		// The accepted date keeps whatever time of day it came with until onActivityResult
		// replaces that time.
		this.reserved = true;
		this.deliveryDatetime = time;

		// 配信時刻の指定
		Intent i = new Intent(this, ReservationDeliveryTimeSelectActivity.class);
		i.putExtra("hour", this.hour);
		i.putExtra("delivery_datetime", this.deliveryDatetime);
		startActivityForResult(i, REQUEST_DELIVERYTIME);
	}
}
