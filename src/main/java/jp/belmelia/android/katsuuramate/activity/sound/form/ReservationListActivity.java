/*
 * Lists four delivery-reservation slots and lets the user edit, sort, reset or commit them. Edits
 * go to the working keys TMP_RESERVED and TMP_RESERVATIONS. Commit or the back key then copies
 * those into RESERVED and RESERVATIONS, or clears everything when no slot is filled. Tapping a row
 * stores a seed datetime and the slot index, then opens ReservationDateSelectActivity. onCreate,
 * onResume and onActivityResult all call updateList and updateButtonVisible, so the rows and
 * buttons are rebuilt from preferences each time the screen returns.
 */
package jp.belmelia.android.katsuuramate.activity.sound.form;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.base.GroupersActivity;
import jp.belmelia.android.katsuuramate.util.DatetimeUtility;
import jp.belmelia.android.katsuuramate.util.Log;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;
import jp.belmelia.android.katsuuramate.view.NavigationBar;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 配信予約選択画面
 */
public class ReservationListActivity
        extends GroupersActivity
        implements View.OnClickListener, AdapterView.OnItemClickListener {

    private final String TAG = getClass().getName();

    /* リソース */
    private ResourceUtil resource;

    /* リスト */
    private ListView listView;
    private ArrayAdapter<String> reservations;
    /**
     * Row labels shown by the adapter. updateList overwrites them by index, so entry i of
     * TMP_RESERVATIONS becomes row i (index 0 is "予約1："). The array-backed ArrayAdapter reads this
     * same array, so in-place edits appear after notifyDataSetChanged.
     */
    String[] list = {
            "予約1：",
            "予約2：",
            "予約3：",
            "予約4：",
    };

    /* ボタン */
    private Button buttonReset;
    private Button buttonCommit;
    private Button buttonSort;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.reservation_list);

        /* リソース */
        resource = ResourceUtil.getInstance(this);

        /* リスト */
        reservations = new ArrayAdapter<String>(getApplicationContext(),
                R.layout.item_reservation_list,
                R.id.textView, list);
        listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(reservations);
        listView.setOnItemClickListener(this);

        /* ボタン */
        buttonReset = (Button) findViewById(R.id.buttonReset);
        buttonReset.setOnClickListener(this);
        buttonCommit = (Button) findViewById(R.id.buttonCommit);
        buttonCommit.setOnClickListener(this);
        buttonSort = (Button) findViewById(R.id.buttonSort);
        buttonSort.setOnClickListener(this);

        updateList();
        updateButtonVisible();
    }

    /**
     * リストを予約状態に合わせて設定する
     */
    private void updateList() {
        // Walks the stored array and rewrites each matching row label. Only entries present in the
        // array are touched, so rows past its length keep their previous text.
        JSONArray jsons = resource.getPreferenceJsonArray("TMP_RESERVATIONS");

        for (int i = 0; i < jsons.length(); i++) {

            if (!jsons.isNull(i)) {
                try {

                    // An empty string is labelled like a null slot, with the number only and no
                    // datetime.
                    if (((String) jsons.get(i)).length() > 0) {
                        Date date = DatetimeUtility.parseDatetime((String) jsons.get(i));
                        Log.i("datetime", date.toString());
                        // For index 1 holding a parsable datetime, the row reads "予約2：" followed
                        // by the Japanese-formatted date and time.
                        list[i] = String.format("予約%d：%s", i + 1, DatetimeUtility.formatJapaneseFullDatetime(date));
                    } else {
                        list[i] = String.format("予約%d：", i + 1);
                    }

                } catch (JSONException e) {
                }

            } else {
                list[i] = String.format("予約%d：", i + 1);
            }

        }

        // Without this, the ListView keeps drawing the old labels even though the array changed.
        reservations.notifyDataSetChanged();
    }

    /**
     * ボタンの表示を設定する
     */
    private void updateButtonVisible() {

        // The button state depends only on whether any slot is filled.
        if (hasReservation()) {
            buttonReset.setEnabled(true);
            buttonReset.setVisibility(View.VISIBLE);

            buttonCommit.setEnabled(true);
            buttonCommit.setVisibility(View.VISIBLE);

            buttonSort.setEnabled(true);
            buttonSort.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps Reset's space in the layout, while GONE below removes Sort entirely.
            // Commit stays enabled so the user can leave with an empty selection.
            buttonReset.setEnabled(false);
            buttonReset.setVisibility(View.INVISIBLE);

            buttonCommit.setEnabled(true);
            buttonCommit.setVisibility(View.VISIBLE);

            buttonSort.setEnabled(false);
            buttonSort.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        Log.v(TAG, "onStart");

        super.onStart();

        // The key name is read exactly as it is written here.
        final boolean emergency = resource.getSharedPreference()
                .getBoolean("voice_message_emergencty", false);

        // タイトルの表示
        ((TextView) findViewById(R.id.text_bgm_subject)).setText(resource
                .getSharedPreference().getString("voice_message_title",
                        "Voice Message"));

        // 緊急時発信モード
        if (emergency) {
            // 緊急時発信モード
            ((TextView) findViewById(R.id.textRecordingSetting)).setText("緊急時発信モード（音声）");
        } else {
            // 緊急時発信モードでなければここの領域は消す
            ((LinearLayout) findViewById(R.id.layoutRecordingSetting))
                    .setVisibility(View.GONE);
        }

        ((NavigationBar) findViewById(R.id.navigationBar)).setTitleText("配信予約");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonReset:
                if (hasReservation()) {
                    showResetConfirm();
                }
                break;
            case R.id.buttonCommit:

                // With no filled slot the working and committed keys are all cleared; otherwise
                // the working values become the committed ones.
                if (!hasReservation()) {
                    resetReservation();
                } else {
                    resource.putPreferenceBoolean("RESERVED", resource.getPreferenceBoolean("TMP_RESERVED", false));
                    resource.putPreferenceJson("RESERVATIONS", resource.getPreferenceJsonArray("TMP_RESERVATIONS"));
                }
                setResult(RESULT_OK);
                finish();

                break;
            case R.id.buttonSort:

                onSortButtonClicked();

                break;
        }
    }

    /**
     * 画面を表示する
     */
    @Override
    protected void onResume() {
        Log.i("ReservationListActivity", "onResume");

        super.onResume();
        updateList();
        updateButtonVisible();
    }

    /**
     * 予約の有無判定
     *
     * @return 予約があればtrue、なければfalse
     */
    private boolean hasReservation() {
        // Any non-null entry counts as a reservation, even an empty string, because getString
        // returns it as non-null. An empty or all-null array yields false.
        JSONArray jsons = resource.getPreferenceJsonArray("TMP_RESERVATIONS");

        for (int i = 0; i < jsons.length(); i++) {
            try {
                if (!jsons.isNull(i)) {

                    if (jsons.getString(i) != null) {
                        if (jsons.length() > 0) {
                            return true;
                        }
                    }
                }
            } catch (JSONException e) {
            }
        }

        return false;
    }

    /**
     * リセットの確認ダイアログを表示する
     */
    private void showResetConfirm() {
        new AlertDialog.Builder(this)
                .setTitle("確認")
                .setMessage("予約をすべて取り消されます。\nよろしいですか？")
                .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        resetReservation();

                        setResult(RESULT_OK);
                        finish();
                    }
                })
                .setNegativeButton("キャンセル", null)
                .show();
    }

    /**
     * 予約を未指定の状態にリセットする
     */
    private void resetReservation() {
        resource.putPreferenceBoolean("TMP_RESERVED", false);

        // Four null slots match the four rows, so later reads see each slot as unfilled.
        JSONArray jsons = new JSONArray();
        jsons.put(null);
        jsons.put(null);
        jsons.put(null);
        jsons.put(null);
        resource.putPreferenceJson("TMP_RESERVATIONS", jsons);

        resource.putPreferenceBoolean("RESERVED", false);
        // Clears the committed copy as well, so a reset takes effect without a separate commit.
        resource.putPreferenceJson("RESERVATIONS", (JSONArray) null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Seeds the date screen with tomorrow's date at 0:00.
        Calendar cal = Calendar.getInstance();

        cal.add(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        long time = cal.getTimeInMillis();

        // The date screen starts from this seed, tomorrow at 0:00.
        resource.putPreferenceLong("TMP_RESERVATION_DATETIME", time);
        // The date screen uses this index to know which slot to write.
        resource.putPreferenceInteger("RESERVIATION_SELECTED_INDEX", position);

        Intent intent = new Intent(this, ReservationDateSelectActivity.class);
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        updateList();
        updateButtonVisible();
    }

    private void onSortButtonClicked() {
        // 予約の文字列を取得
        ArrayList<String> strs = new ArrayList<String>();
        // Keeps the original array length so the sorted result can be padded back to the same
        // number of slots.
        int size = 0;
        try {
            JSONArray jsons = resource.getPreferenceJsonArray("TMP_RESERVATIONS");
            size = jsons.length();

            if (jsons != null) {
                for (int i = 0; i < size; i++) {
                    if (!jsons.isNull(i)) {
                        String str = jsons.getString(i);
                        if (str != null && str.length() > 0) {
                            strs.add(str);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // ソートする
        Collections.sort(strs);

        // ソートした結果を出力
        JSONArray jsons = new JSONArray();
        for (int i = 0; i < strs.size(); ++i) {
            jsons.put(strs.get(i));
        }
        // Pads with nulls to the old length, so ["B", null, "A", ""] becomes ["A", "B", null,
        // null]. Filled slots are moved to the front in string order.
        for (int i = strs.size(); i < size; ++i) {
            jsons.put(null);
        }
        resource.putPreferenceJson("TMP_RESERVATIONS", jsons);

        updateList();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // Same commit logic as the Commit button. super then handles the key, which normally
            // finishes the activity with this result.
            if (!hasReservation()) {
                resetReservation();
            } else {
                resource.putPreferenceBoolean("RESERVED", resource.getPreferenceBoolean("TMP_RESERVED", false));
                resource.putPreferenceJson("RESERVATIONS", resource.getPreferenceJsonArray("TMP_RESERVATIONS"));
            }
            setResult(RESULT_OK);

        }
        return super.onKeyDown(keyCode, event);
    }
}
