/*
 * Lets the user pick one of three preset delivery times and returns it to the caller. The hour and
 * minute fields hold the choice, null meaning nothing chosen; onStart seeds them from the intent,
 * each preset button overwrites them, and updateButtons redraws the three buttons from hour. The
 * next button returns the pair with RESULT_OK only when both are set, and cancel finishes without
 * setting a result.
 */
package jp.belmelia.android.katsuuramate.activity.text;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.base.GroupersActivity;
import jp.belmelia.android.katsuuramate.util.Log;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;
import jp.belmelia.android.katsuuramate.view.NavigationBar;

public class TextDeliveryTimeSelectActivity extends GroupersActivity implements View.OnClickListener {

	private final String TAG = this.getClass().getName();

	private final int REQUEST_DELIVERYTIME = 0;

	private ImageButton buttonMorning;
	private ImageButton buttonNoon;
	private ImageButton buttonNight;

	/**
	 * Boxed so null can mean no time chosen; onClick refuses to continue while either one is null.
	 */
	private Integer hour = null;
	private Integer minute = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_delivery_time);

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

		// 入力値
		Intent intent = getIntent();
		// Local values from the intent, shadowing the fields; -1 stands for an absent extra.
		int hour = intent.getIntExtra("hour", -1);
		int minute = intent.getIntExtra("minute", -1);
		// Only hour is checked: a negative hour means no time chosen and clears both fields.
		// Otherwise minute is taken as given, -1 if the extra is absent. This runs on every
		// onStart, but a time already held, such as a button pick, is kept.
		if (this.hour == null && hour < 0) {
			this.hour = null;
			this.minute = null;
		} else if (this.hour == null) {
			this.hour = hour;
			this.minute = minute;
		}

		// 送信時刻ボタン
		this.buttonMorning = (ImageButton)findViewById(R.id.buttonMorning);
		this.buttonMorning.setOnClickListener(this);
		this.buttonNoon = (ImageButton)findViewById(R.id.buttonNoon);
		this.buttonNoon.setOnClickListener(this);
		this.buttonNight = (ImageButton)findViewById(R.id.buttonNight);
		this.buttonNight.setOnClickListener(this);
		updateButtons();

		// 次へボタン
		Button buttonNext = (Button)findViewById(R.id.buttonNext);
		buttonNext.setOnClickListener(this);

		// キャンセルボタン
		Button buttonCancel = (Button)findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Presets are 8:30, 10:00 and 15:00; updateButtons keys on these hours, so a changed
		// preset hour must be changed there as well.
		case R.id.buttonMorning:
			this.hour = 8;
			this.minute = 30;
			updateButtons();
			break;
		case R.id.buttonNoon:
			this.hour = 10;
			this.minute = 0;
			updateButtons();
			break;
		case R.id.buttonNight:
			this.hour = 15;
			this.minute = 0;
			updateButtons();
			break;
		case R.id.buttonCancel:
			finish();
			break;
		case R.id.buttonNext:
			// Without a chosen time a toast asks for one and the screen stays open.
			if (this.hour == null || this.minute == null) {
				Toast.makeText(getApplicationContext(), "配信時刻を選択してください", Toast.LENGTH_LONG).show();
				return;
			}

			Intent intent = new Intent();
			// Unboxed into int extras named hour and minute, the same names onStart reads.
			intent.putExtra("hour", this.hour.intValue());
			intent.putExtra("minute", this.minute.intValue());
			setResult(RESULT_OK, intent);
			finish();
			break;
		}
	}

	/**
	 * Highlights the button whose preset hour equals hour and resets the other two; with null all
	 * three are reset. An hour that matches no preset, such as 9 passed in by the intent, hits no
	 * case and leaves every image as it was.
	 */
	private void updateButtons() {
		if (this.hour == null) {
			this.buttonMorning.setImageResource(R.drawable.btn_reservation_morning);
			this.buttonNoon.setImageResource(R.drawable.btn_reservation_afternoon);
			this.buttonNight.setImageResource(R.drawable.btn_reservation_night);
		} else {
			switch (this.hour) {
			case 8:
				this.buttonMorning.setImageResource(R.drawable.btn_reservation_morning_active);
				this.buttonNoon.setImageResource(R.drawable.btn_reservation_afternoon);
				this.buttonNight.setImageResource(R.drawable.btn_reservation_night);
				break;
			case 10:
				this.buttonMorning.setImageResource(R.drawable.btn_reservation_morning);
				this.buttonNoon.setImageResource(R.drawable.btn_reservation_afternoon_active);
				this.buttonNight.setImageResource(R.drawable.btn_reservation_night);
				break;
			case 15:
				this.buttonMorning.setImageResource(R.drawable.btn_reservation_morning);
				this.buttonNoon.setImageResource(R.drawable.btn_reservation_afternoon);
				this.buttonNight.setImageResource(R.drawable.btn_reservation_night_active);
				break;
			}
		}
	}
}
