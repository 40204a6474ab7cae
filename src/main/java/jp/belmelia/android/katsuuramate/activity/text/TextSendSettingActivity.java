/*
 * Shows the send-options screen for a text message: a two-row list whose first row shows the
 * reservation state and opens ChoiceReservationModeActivity, and whose second row toggles whether
 * replies are accepted. The row labels live in the shared settings array. Preferences are read
 * into it in onCreate, rewritten by updateReservationButton and toggleAllowReply, and then shown
 * through adapter.notifyDataSetChanged. OK and Back save the reply flag. Cancel discards any
 * pending reservation after a confirmation dialog, or finishes at once if none is stored.
 */
package jp.belmelia.android.katsuuramate.activity.text;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.base.GroupersActivity;
import jp.belmelia.android.katsuuramate.activity.sound.form.ChoiceReservationModeActivity;
import jp.belmelia.android.katsuuramate.util.Log;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;
import jp.belmelia.android.katsuuramate.view.NavigationBar;

import org.json.JSONArray;
import org.json.JSONException;

public class TextSendSettingActivity extends GroupersActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private final String TAG = getClass().getName();

/**
 * Set in onCreate before updateReservationButton runs; every preference read and write after that
 * goes through it.
 */
ResourceUtil resource;
private final int REQUEST_RESERVATION = 1;
private Button buttonReservation;
private ListView listview;
private ArrayAdapter<String> adapter;
/**
 * Backs the list adapter directly, so writing an element and then calling notifyDataSetChanged
 * changes the visible row text; index 0 is the reservation row and index 1 the reply row.
 */
private String[] settings = {"今すぐ配信", "返信を受付けない"};

private boolean allowReply = false;

@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_confirm);
		resource = ResourceUtil.getInstance();

		((Button)findViewById(R.id.buttonOk)).setOnClickListener(this);
		((Button)findViewById(R.id.buttonCancel)).setOnClickListener(this);
		findViewById(R.id.layoutRecordingSetting).setVisibility(View.GONE);

		ResourceUtil res = ResourceUtil.getInstance(this);
		String subject = res.getPreferenceString("MESSAGE_SUBJECT", "");
		((TextView)findViewById(R.id.text_bgm_subject)).setText(subject);

		// Restores the saved reply choice so that the row label and the value saved by OK or Back
		// begin from the stored state.
		allowReply = res.getPreferenceBoolean("MESSAGE_ALLOW_REPLY", false);
		if (allowReply) {
			settings[1] = "返信を受付ける";
		} else {
			settings[1] = "返信を受付けない";
		}

		listview = (ListView)findViewById(R.id.list);
		adapter = new ArrayAdapter<String>(this,
				R.layout.item_menu_list,
				R.id.textView,
				settings);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(this);

		NavigationBar bar = (NavigationBar)findViewById(R.id.navigationBar);
		bar.setTitleText("送信オプション");

		// Runs after the adapter exists, so the reservation label written to settings[0] is shown
		// right away.
		updateReservationButton();
	}

@Override
	protected void onStart() {
		Log.v(TAG, "onStart");
		super.onStart();
	}




/**
 * Sets row 0 to a count label when the RESERVED flag is set, otherwise to the immediate-send
 * label. Only non-null, non-empty strings in RESERVATIONS are counted; for [null, "x", "", "y"]
 * the label is 予約2件. A JSONException stops counting and keeps the count reached so far.
 */
private void updateReservationButton() {
	if (resource.getPreferenceBoolean("RESERVED", false)) {
		int count = 0;
		JSONArray reservations = resource.getPreferenceJsonArray("RESERVATIONS");
		try {
			if (null != reservations) {
				count = 0;
				for (int i = 0; i < reservations.length(); i++) {  
					if (reservations.isNull(i)) {
						continue;
					} else {
						String date = reservations.getString(i);
						if (null != date && date.length() > 0) {
							count++;
						}
					}
				}  
			}
		} catch (JSONException e) {
	      }
		settings[0] = String.format("予約%d件", count);
	} else {
		settings[0] = "今すぐ配信";
	}
	// Guards the refresh in case the adapter has not been built yet.
	if (null != adapter) {
		adapter.notifyDataSetChanged();
	}

}


/**
 * Parses the "yyyy-MM-dd HH:mm:ss" form and reformats it into Japanese date and time wording; any
 * parse failure returns an empty string.
 */
private String toJapaneseDatetime(String date) {
	String result = "";
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	try {
		Date date2 = dateFormat.parse(date);
		result = new SimpleDateFormat("yyyy年M月d日 H時mm分").format(date2);
	} catch (Exception e) {}
	return result;
}




@Override
public void onClick(View button) {
	switch (button.getId()) {

	// A stored pending reservation needs a confirmation first; without one the screen closes with
	// RESULT_OK.
	case R.id.buttonCancel:
		if (hasReservation()) {
			showResetConfirm();
		} else {
			setResult(Activity.RESULT_OK);
			finish();
		}
		break;
	case R.id.buttonOk:
		// Saves the reply flag only on OK or Back, so toggling it and then leaving by another path
		// does not store it.
		resource.putPreferenceBoolean("MESSAGE_ALLOW_REPLY", allowReply);
		finish();
		break;

	}
}



@Override
public void onActivityResult(int requestCode, int resultCode, Intent data){
	// Called for every request and result code; it re-reads the reservation preferences that the
	// reservation screen may have changed.
	updateReservationButton();
	adapter.notifyDataSetChanged();
	
}



private void toggleAllowReply() {
	allowReply = !allowReply;
	if (allowReply) {
		settings[1] = "返信を受付ける";
	} else {
		settings[1] = "返信を受付けない";
	}
	adapter.notifyDataSetChanged();
}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
		switch (index) {
		case 0:
			Intent intent = new Intent(this, ChoiceReservationModeActivity.class);
			startActivityForResult(intent, REQUEST_RESERVATION);
			break;
		case 1:
			toggleAllowReply();
			break;
		}
	}

	/**
	 * Returns true as soon as any entry in TMP_RESERVATIONS is non-null; an array made only of
	 * nulls counts as no reservation.
	 */
	private boolean hasReservation() {
		// TMP_RESERVATIONSに日付が入っている
		JSONArray array = resource.getPreferenceJsonArray("TMP_RESERVATIONS");
		boolean exist = false;
		for (int i = 0; i < array.length(); i++) {
			try {
				if (array.isNull(i)) {
					continue;
				}
				if (null != array.getString(i)
						&& array.length() > 0) {
					exist = true;
					break;
				}
			} catch (JSONException e) {}
		}
		return exist;
	}

	/**
	 * Writes a four-null array to TMP_RESERVATIONS, so hasReservation then returns false. It also
	 * clears RESERVED and RESERVATIONS, so the count label falls back to the immediate-send label.
	 */
	private void resetReservation() {
		resource.putPreferenceBoolean("TMP_RESERVED", false);
		JSONArray array = new JSONArray();
		array.put(null);
		array.put(null);
		array.put(null);
		array.put(null);
		resource.putPreferenceJson("TMP_RESERVATIONS", array);
		resource.putPreferenceBoolean("RESERVED", false);
		resource.putPreferenceJson("RESERVATIONS", (JSONArray)null);
	}

	private void showResetConfirm() {
		new AlertDialog.Builder(this)
		.setTitle("確認")
		.setMessage("予約をすべて取り消されます。\nよろしいですか？")
		.setPositiveButton("はい", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// The reservation is reset only on the positive button; the negative button just
				// closes the dialog and leaves the screen open.
				resetReservation();
				setResult(Activity.RESULT_OK);
				finish();
			}
		})
		.setNegativeButton("キャンセル", null)
		.show();    

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Saves the reply flag and sets RESULT_OK before the default back handling in super
		// finishes the activity.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			resource.putPreferenceBoolean("MESSAGE_ALLOW_REPLY", allowReply);
			setResult(Activity.RESULT_OK);
		}
		return super.onKeyDown(keyCode, event);
	}


}
