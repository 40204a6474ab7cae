/*
 * Lets the user set the hour and minute of one delivery reservation. onStart splits
 * "TMP_RESERVATION_DATETIME" from preferences into date and time fields and fills the header. It
 * also sets up two wheels: the hour wheel's index is the hour, and the minute wheel's index times
 * five is the minute. Wheel changes update the fields and the preview text. Commit rebuilds the
 * date and time from the fields. If it is not in the past, it saves the value back to the same
 * preference and returns RESULT_OK; otherwise it shows an error and stays open.
 */
package jp.belmelia.android.katsuuramate.activity.sound.form;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.base.GroupersActivity;
import jp.belmelia.android.katsuuramate.util.DatetimeUtility;
import jp.belmelia.android.katsuuramate.util.Log;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;
import jp.belmelia.android.katsuuramate.view.NavigationBar;

import tw.g35g.widget.OnWheelChangedListener;
import tw.g35g.widget.WheelView;
import tw.g35g.widget.adapters.NumericWheelAdapter;

public class DeliveryTimePickerActivity extends GroupersActivity 
		implements View.OnClickListener {
	private final String TAG = this.getClass().getName();
	private ResourceUtil resource;
	private TextView textTitle;
	private TextView textDatetime;
	private WheelView pickerHour;
	private WheelView pickerMinute;
	private int year;
	/**
	 * Holds a 1-based month for display. The commit handler subtracts 1 before building a
	 * Calendar.
	 */
	private int month;
	private int day;
	private int hour;
	private int minute;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_delivery_time);

		resource = ResourceUtil.getInstance(this);
	}

	@Override
	protected void onStart() {
		Log.v(TAG, "onStart");

		super.onStart();

		// 緊急時と通常時のどちらの手続きかを判定
		boolean isEmergency = resource.getSharedPreference().getBoolean("voice_message_emergencty", false);

		// ヘッダーに表示する音声メッセージのタイトル
		((TextView) findViewById(R.id.text_bgm_subject)).setText(
				resource.getSharedPreference().getString("voice_message_title", "Voice Message")
		);

		// 緊急時は発信モードを表示し、通常時は非表示にする
		if (isEmergency) {
			((TextView) findViewById(R.id.textRecordingSetting)).setText("緊急時発信モード（音声）");
		} else {
			((LinearLayout) findViewById(R.id.layoutRecordingSetting)).setVisibility(View.GONE);
		}

		// ネビゲーションバーのタイトル設定
		NavigationBar nvb = (NavigationBar) findViewById(R.id.navigationBar);
		nvb.setTitleText("送信オプション");

		// イベントハンドラ登録
		((Button) findViewById(R.id.buttonCommit)).setOnClickListener(this);

		textTitle = (TextView) findViewById(R.id.textTitle);
		textDatetime = (TextView) findViewById(R.id.textDatetime);

		// パラメータ取得
		int selectedIndex = resource.getPreferenceInteger("RESERVIATION_SELECTED_INDEX", 0);
		long time = resource.getPreferenceLong("TMP_RESERVATION_DATETIME", 0L);

		Calendar calendar = Calendar.getInstance(); 
        calendar.setTimeInMillis(time);
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH) + 1;
		day = calendar.get(Calendar.DATE);
		hour = calendar.get(Calendar.HOUR_OF_DAY);
		minute = calendar.get(Calendar.MINUTE);
		// 時刻未設定の場合は8時0分を初期値とする
		if (hour == 0 && minute == 0) {
			hour = 8;
			minute = 0;
		}

		// The index is zero-based, so index 0 is shown as 予約1.
		String title = String.format("予約%d配信時刻の指定", selectedIndex + 1);
		textTitle.setText(title);

		// 時間ピッカー
		pickerHour = (WheelView)findViewById(R.id.pickerHour);
		NumericWheelAdapter adapter = new NumericWheelAdapter(this, 0, 23, 1, "%d時");
		pickerHour.setViewAdapter(adapter);

		// 分ピッカー
		pickerMinute = (WheelView)findViewById(R.id.pickerMinute);
		adapter = new NumericWheelAdapter(this, 0, 55, 5, "%02d分");
		pickerMinute.setViewAdapter(adapter);

		// ピッカーの表示位置を設定（分ピッカーは5分刻み）
		pickerHour.setCurrentItem(hour);
		// The division truncates. A stored minute of 7 shows the wheel at item 1 (05), but the
		// minute field stays 7 until the wheel is moved, so committing without moving it saves 7.
		pickerMinute.setCurrentItem(minute / 5);
		
		// イベントリスナー
		pickerHour.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				hour = newValue;
				updateReservationDatetime();
			}
		});
		
		pickerMinute.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// The wheel index is converted to minutes, so item 6 becomes 30.
				minute = newValue * 5;
				updateReservationDatetime();
			}
		});

		updateReservationDatetime();
	}

	private void updateReservationDatetime() {
		String time = String.format("%d月%d日 %d時%02d分　配信", month, day, hour, minute);
		textDatetime.setText(time);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonCommit:
			// Converts the month back to zero-based; seconds and milliseconds are zero. The date
			// parts are unchanged, so only the hour and minute differ from the stored value.
			GregorianCalendar calendar = new GregorianCalendar(year, month - 1, day, hour, minute);
			// The value is saved only when DatetimeUtility.isPasttime returns false. Otherwise the
			// dialog below appears and nothing is written.
			if (!DatetimeUtility.isPasttime(calendar.getTime())) {
				// パラメータ保存
				resource.putPreferenceLong("TMP_RESERVATION_DATETIME", calendar.getTimeInMillis());
				
				setResult(RESULT_OK);
				finish();
			} else {
				new AlertDialog.Builder(this)
				.setTitle("日時エラー")
				.setMessage("過去の日時は指定できません")
				.setPositiveButton("ＯＫ", null)
				.show();
			}
			break;
		}
	}
}
