/*
 * Asks whether to send the voice message now or to schedule its delivery. onStart fills the header
 * from shared preferences, showing the emergency-mode label only when "voice_message_emergencty"
 * is true. "Send now" closes the screen at once when no temporary reservation is stored. If one is
 * stored, it first asks for confirmation and then clears every reservation. "Reserve" opens
 * ReservationListActivity, forwarding this screen's result, and closes this screen.
 */
package jp.belmelia.android.katsuuramate.activity.sound.form;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.base.GroupersActivity;
import jp.belmelia.android.katsuuramate.util.Log;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;
import jp.belmelia.android.katsuuramate.view.NavigationBar;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 配信予約選択
 *
 */
public class ChoiceReservationModeActivity extends GroupersActivity
		implements View.OnClickListener {
	private final String TAG = this.getClass().getName();
	private ResourceUtil resource;
	private Button buttonImmediately;
	private Button buttonReservation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choice_reservation_mode);
	}

	@Override
	protected void onStart() {
		Log.v(TAG, "onStart");

		super.onStart();

		// The field is set here and read by hasReservation and resetReservation, which run only
		// from clicks after onStart.
		resource = ResourceUtil.getInstance(this);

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

		// 即時送信ボタン
		buttonImmediately = (Button) findViewById(R.id.buttonImmediately);
		buttonImmediately.setOnClickListener(this);
		// 配信予約ボタン
		buttonReservation = (Button) findViewById(R.id.buttonReservation);
		buttonReservation.setOnClickListener(this);

		// ネビゲーションバーのタイトル設定
		NavigationBar nvb = (NavigationBar) findViewById(R.id.navigationBar);
		nvb.setTitleText("配信予約");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonImmediately:
			// 配信予約が設定されているか
			if (hasReservation()) {
				showResetConfirm();
			} else {
				finish();
			}
			break;
		case R.id.buttonReservation:
			// FLAG_ACTIVITY_FORWARD_RESULT passes this activity's result target to
			// ReservationListActivity, so its result reaches whoever started this screen. The
			// finish() that follows makes this screen drop out of that chain.
			startActivity(new Intent(this, ReservationListActivity.class).addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
			finish();
			break;
		}
	}

	/**
	 * Returns true at the first non-null slot in "TMP_RESERVATIONS" that can be read as a string.
	 * For example, [null, "{...}", null, null] gives true, while the four-null array written by
	 * resetReservation gives false. A slot that throws JSONException is skipped.
	 */
	private boolean hasReservation() {

		boolean reserved = false;

		JSONArray array = resource.getPreferenceJsonArray("TMP_RESERVATIONS");
		for (int i=0; i<array.length(); i++) {
			String reserveJson;
			try {
				if (!array.isNull(i)) {
					reserveJson = array.getString(i);
					if (reserveJson != null && array.length() > 0) {
						reserved = true;
						Log.i("reservation", reserveJson);
						break;
					}
				}
			} catch (JSONException e) {}
		}

		return reserved;
	}

	/**
	 * Confirming clears the reservations and closes the screen. "キャンセル" only closes the dialog,
	 * leaving the user on this screen with the reservations intact.
	 */
	private void showResetConfirm() {
		new AlertDialog.Builder(this)
		.setTitle("確認")
		.setMessage("指定された予約はすべて取り消されます。\nよろしいですか？")
		.setPositiveButton("はい", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				resetReservation();
				finish();
			}
		})
		.setNegativeButton("キャンセル", null)
		.show();
	}

	/**
	 * Resets both the temporary reservation state and the committed reservation state. The
	 * temporary list keeps its four slots but holds only nulls, which hasReservation reads as no
	 * reservation, and "RESERVATIONS" is set to null.
	 */
	private void resetReservation() {
		// 予約済みステータスをリセット
		resource.putPreferenceBoolean("TMP_RESERVED", false);

		// 予約情報を空にする
		JSONArray array = new JSONArray();
		array.put(null);
		array.put(null);
		array.put(null);
		array.put(null);
		resource.putPreferenceJson("TMP_RESERVATIONS", array);
		resource.putPreferenceBoolean("RESERVED", false);
		resource.putPreferenceJson("RESERVATIONS", (JSONArray) null);
	}
}
