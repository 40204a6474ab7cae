/*
 * A settings screen for the signed-in user's profile: name, mail address, password, birth year,
 * home area and ward, mail and push options, auto play, heartbeat and the initial tab. At startup
 * it fetches the user on a background task and fills the form. Area and ward lists come from the
 * content provider, and the ward list is rebuilt whenever the chosen area changes. On update it
 * copies the form into a user object, validates it, and sends it to the server. If the area or
 * ward changed, it asks for confirmation first and then logs the user out. Some settings live only
 * in local preferences and are read and written beside the server user.
 */
package jp.belmelia.android.katsuuramate.fragment.user;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.loader.content.Loader;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.LoginActivity;
import jp.belmelia.android.katsuuramate.adapter.KeyValuePairArrayAdapter;
import jp.belmelia.android.katsuuramate.fragment.BaseFragment;
import jp.belmelia.android.katsuuramate.fragment.dialog.ConfirmDialogFragment;
import jp.belmelia.android.katsuuramate.gcm.GCMHeartbeatAlermManager;
import jp.belmelia.android.katsuuramate.manager.DeviceManager;
import jp.belmelia.android.katsuuramate.manager.UserManager;
import jp.belmelia.android.katsuuramate.object.KeyValuePair;
import jp.belmelia.android.katsuuramate.object.User.UserBase;
import jp.belmelia.android.katsuuramate.object.User.UserBasic;
import jp.belmelia.android.katsuuramate.provider.KatsuuraProvider;
import jp.belmelia.android.katsuuramate.task.AsyncResult;
import jp.belmelia.android.katsuuramate.task.UserAsyncTaskLoader;
import jp.belmelia.android.katsuuramate.task.UserEditAsyncTaskLoader;
import jp.belmelia.android.katsuuramate.task.loader.GroupairLoaderCallback;
import jp.belmelia.android.katsuuramate.task.loader.UserEditLoader;
import jp.belmelia.android.katsuuramate.task.loader.UserLoader;
import jp.belmelia.android.katsuuramate.util.HttpUtility;
import jp.belmelia.android.katsuuramate.util.Log;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;
import jp.belmelia.android.katsuuramate.view.NavigationBar;

/**
 * Serves as the click, spinner-selection, confirm-dialog and loader callback target for the form.
 * Every click on a row button, toggle or navigation button is routed through onClick, and every
 * spinner through onItemSelected.
 */
public class EditUserFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener, ConfirmDialogFragment.OnConfirmListener, GroupairLoaderCallback {
    /**
     * Log tag shared by all Log.d calls in this fragment.
     */
    private static final String TAG = EditUserFragment.class.getSimpleName();

    private static final int LOGIN_METHOD_BASIC = 0;
    /**
     * Created with the fragment on the thread that builds it. It posts dialogs and form updates so
     * they run later on that thread's looper, outside the current callback.
     */
    private final Handler mHandler = new Handler();
    /**
     * Login method read from the LOGIN_METHOD preference in onActivityCreated, defaulting to 1.
     * validateForm demands a non-empty password only when this is not 1.
     */
    private int currentLoginMethod;
    /**
     * Set to true only when the user confirms an area or ward change. processUpdateUser reads it
     * after a successful update and logs out instead of finishing.
     */
    private boolean requireLogout = false;

    private TextView initialTabTextView;
    private Spinner initialTabSpinner;

    private TextView areaTextView;
    private Spinner areaSpinner;

    private TextView wardAreaTextView;
    private Spinner wardAreaSpinner;

    private TextView birthYearTextView;
    private Spinner birthYearSpinner;

    // Toggle buttons
    private ToggleButton receiveMailToggle;
    private ToggleButton enablePushToggle;
    private ToggleButton notifyMailTimingToggleButton; // メール通知を即時にするか判定するボタン
    private ToggleButton enableAutoPlayToggleButton; // 自動再生ボタン
    private ToggleButton followSilentModeToggleButton;
    private ToggleButton enableHeartBeatToggleButton;
    private ToggleButton disableCityNotificationToggleButton;
    private ToggleButton disableWardNotificationToggleButton;
    private ToggleButton receiveScheduleMailToggle; // スケジュールのメール受信



    private EditText nameEditText;

    private EditText mailEditText;
    private EditText passwordEditText;
    private TextView textOutside;

    /**
     * Current area and ward ids. -1 means none or no list, 0 is the placeholder entry, and a
     * positive value is a provider row id.
     */
    private int areaId = 0;
    /**
     * Ids as loaded by downloadUserData. updateButtonPressed compares the selection against them
     * to decide whether the change-of-area confirmation and logout are needed.
     */
    private int oldAreaId = 0; // 変更前に読み込んだAreaId
    private int wardAreaId = 0;
    private int oldWardAreaId = 0; // 変更前に読み込んだWardAreaId
    /**
     * True when the loaded user had both a negative area id and a negative ward id. Such a user
     * may save without choosing an area and ward.
     */
    private boolean isOutside = false;

    /**
     * 更新用のユーザ情報
     */
    private UserBase mUpdateUser;

    private final String TAG_BASIC_AUTH = "BASIC_AUTH";

    /**
     * Inflates the layout only. All view lookups wait until onActivityCreated, when getView() is
     * available.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // viewのinflate
        return  inflater.inflate(R.layout.fragment_edituser, container, false);
    }

    /**
     * Binds views and listeners, fills the birth-year list, sets up the navigation bar, then shows
     * the loading dialog and starts the user download, which hides the dialog when done. The
     * listeners must be set before downloadUserData fills the form, so that setChecked on the
     * toggles also triggers updateLayout.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.trace();
        Log.d(TAG, "savedInstanceState = " + savedInstanceState);
        super.onActivityCreated(savedInstanceState);

        // Each row button only forwards its click to the matching spinner or toggle in onClick.
        // This lets the whole row act as the control.
        final Button areaButton = (Button)getView().findViewById(R.id.buttonArea);
        final Button wardAreaButton = (Button)getView().findViewById(R.id.buttonWardArea);

        final Button initialTabButton = (Button)getView().findViewById(R.id.initialTabButton); // 初期表示画面ボタン

        final Button birthYearButton = (Button)getView().findViewById(R.id.birthYearButton);
        final Button receiveMailButton = (Button)getView().findViewById(R.id.receiveMailButton);
        final Button enablePushNotificationButton = (Button)getView().findViewById(R.id.enablePushNotificationButton);
        final Button notifyMailTimingButton = (Button)getView().findViewById(R.id.notifyMailTimingButton);
        final Button enableAutoPlayButton = (Button)getView().findViewById(R.id.enableAutoPlayButton);
        final Button followSilentModeButton = (Button)getView().findViewById(R.id.followSilentModeButton);
        final Button enableHeartBeatButton = (Button)getView().findViewById(R.id.enableHeartBeat);
        final Button receiveScheduleMailButton = (Button)getView().findViewById(R.id.receiveScheduleMailButton);
        final Button disableCityNotificationButton = (Button)getView().findViewById(R.id.disableCityNotificationButtuon);
        final Button disableWardNotificationButton = (Button)getView().findViewById(R.id.disableWardNotificationButtuon);


        areaButton.setOnClickListener(this);
        wardAreaButton.setOnClickListener(this);
        initialTabButton.setOnClickListener(this);
        birthYearButton.setOnClickListener(this);
        receiveMailButton.setOnClickListener(this);
        enablePushNotificationButton.setOnClickListener(this);
        notifyMailTimingButton.setOnClickListener(this);
        enableAutoPlayButton.setOnClickListener(this);
        followSilentModeButton.setOnClickListener(this);
        enableHeartBeatButton.setOnClickListener(this);
        disableCityNotificationButton.setOnClickListener(this);
        disableWardNotificationButton.setOnClickListener(this);
        receiveScheduleMailButton.setOnClickListener(this);

        // Set content of birth year pulldown
        int yearOfThisYear = Calendar.getInstance().get(Calendar.YEAR);
        // The list runs from 1900 to the current year, so the spinner position always equals year
        // minus 1900. downloadUserData and updateButtonPressed rely on this when converting, for
        // example year 1985 to position 85 and back.
        int yearOfBase = 1900;
        final List<String> years = new ArrayList<String>();
        for(int y = yearOfBase; y <= yearOfThisYear; y++){
            years.add(String.valueOf(y));
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, years);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        birthYearSpinner = (Spinner)getView().findViewById(R.id.birthYearSpinner);
        birthYearSpinner.setAdapter(adapter);
        birthYearSpinner.setOnItemSelectedListener(this);
        // Default position 70 is 1970 (1900 + 70) until the downloaded user's birth year replaces
        // it.
        birthYearSpinner.setSelection(70);

        // The area and ward spinners get their adapters later, in updateArea and updateWardArea,
        // not here.
        areaSpinner = (Spinner)getView().findViewById(R.id.areaSpinner);
        areaSpinner.setOnItemSelectedListener(this);

        wardAreaSpinner = (Spinner)getView().findViewById(R.id.wardAreaSpinner);
        wardAreaSpinner.setOnItemSelectedListener(this);

        initialTabSpinner = (Spinner)getView().findViewById(R.id.initialTabSpinner);
        initialTabSpinner.setOnItemSelectedListener(this);

        nameEditText = (EditText)getView().findViewById(R.id.nameEditText);

        mailEditText = (EditText)getView().findViewById(R.id.editText_mailaddress);
        receiveMailToggle = (ToggleButton)getView().findViewById(R.id.receiveMailToggleButton);
        enablePushToggle = (ToggleButton)getView().findViewById(R.id.enablePushNotificationToggleButton);
        notifyMailTimingToggleButton = (ToggleButton)getView().findViewById(R.id.notifyMailTimingToggleButton);
        enableAutoPlayToggleButton = (ToggleButton)getView().findViewById(R.id.enableAutoPlayToggleButton);
        followSilentModeToggleButton = (ToggleButton)getView().findViewById(R.id.followSilentModeToggleButton);
        enableHeartBeatToggleButton = (ToggleButton)getView().findViewById(R.id.enableHeartBeatToggleButton);
        disableCityNotificationToggleButton = (ToggleButton)getView().findViewById(R.id.disableCityNotificationToggleButton);
        disableWardNotificationToggleButton = (ToggleButton)getView().findViewById(R.id.disableWardNotificationToggleButton);
        receiveScheduleMailToggle = (ToggleButton)getView().findViewById(R.id.receiveScheduleMailToggleButton);

        initialTabTextView = (TextView)getView().findViewById(R.id.initialTabTextView);

        areaTextView = (TextView)getView().findViewById(R.id.areaTextView);

        wardAreaTextView = (TextView)getView().findViewById(R.id.wardAreaTextView);

        birthYearTextView = (TextView)getView().findViewById(R.id.birthYearTextView);

        passwordEditText = (EditText)getView().findViewById(R.id.passwordEditText);
        textOutside = (TextView)getView().findViewById(R.id.textOutside);
        // The outside-area notice starts hidden. It is shown only when the loaded user turns out
        // to have no area and no ward.
        textOutside.setVisibility(View.GONE);
        getView().findViewById(R.id.passwordLayout).setVisibility(View.VISIBLE);


        // Each of these three toggles decides which dependent rows are visible. Any change,
        // whether from the user or from setChecked while loading, re-runs updateLayout.
        receiveMailToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateLayout();
            }
        });
        notifyMailTimingToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateLayout();
            }
        });
        enablePushToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateLayout();
            }
        });

        // On API level 29 and above, turning auto play on needs the draw-over-other-apps
        // permission. When it is missing, a dialog explains this before sending the user to the
        // system settings screen.
        enableAutoPlayToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checks only when switching on. Switching off never prompts, and devices below
                // API 29 never prompt.
                if (Build.VERSION.SDK_INT >= 29 && isChecked) {
                    if (!Settings.canDrawOverlays(EditUserFragment.this.getContext())) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                        alertDialog.setTitle("自動再生の許可");
                        alertDialog.setMessage("Android 10以降を搭載する端末では、次の画面で【他のアプリの上に重ねて表示できるようにする許可】が必要です。\n" +
                                "許可をしない場合は自動再生が行われませんのでご注意ください。");

                        // The permission is checked again when the button is pressed, because it
                        // may have been granted while the dialog was open. Only a still-missing
                        // permission opens the settings screen.
                        alertDialog.setPositiveButton("許可の画面へ進む", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (!Settings.canDrawOverlays(EditUserFragment.this.getContext())) {
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                            Uri.parse("package:" + getActivity().getPackageName()));
                                    startActivityForResult(intent, REQUEST_CODE_OVERLAY);
                                }
                            }
                        });
                        // Declining leaves the toggle checked. The setting is still saved, but the
                        // permission stays ungranted.
                        alertDialog.setNegativeButton("許可しない", null);
                        alertDialog.setCancelable(true);
                        alertDialog.create().show();
                    }
                }
            }
        });

        // NavigationBarの表示
        NavigationBar navigationBar = (NavigationBar)getView().findViewById(R.id.navigationBar1);
        // The right button saves through updateButtonPressed, and the left button and back icon
        // close the activity. All three go through this fragment's onClick.
        navigationBar.setTitleText(getString(R.string.edit_user));
        navigationBar.setRightButtonText(getString(R.string.str_update));
        navigationBar.setRightButtonOnClickListener(this);
        navigationBar.setLeftButtonOnClickListener(this);
        navigationBar.setLeftButtonText(getString(R.string.str_back));
        navigationBar.showBackButton(this);

        ResourceUtil resource = new ResourceUtil(getActivity());
        // Default 1 applies when no login method was stored. With 1, validateForm does not require
        // a password.
        currentLoginMethod = resource.getPreferenceInteger("LOGIN_METHOD", 1);
        // The loading dialog stays up until downloadUserData's task hides it, on success or on a
        // failure other than authentication.
        showLoadingDialog();

        downloadUserData();
    }

    /**
     * ユーザ情報を取得して画面にセットします
     */
    private void downloadUserData() {
        // Fetches the user off the main thread and fills the form in onPostExecute. The fetched
        // user is only read into the widgets here, and mUpdateUser is not set from it.
        final UserManager userManager = new UserManager(getActivity());
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            UserBase user = null;

            @Override
            protected Void doInBackground(Void... params) {

                try {
                    // A null result or any exception leaves user null, and onPostExecute then
                    // changes nothing on the form.
                    user = userManager.fetchUser();

                } catch (HttpUtility.NeedAuthenticationException e) {
                    // An authentication failure is passed on as an ACTION_AUTHENTICATE broadcast
                    // with AUTH_ACTION 3 for another component to handle. The loading dialog is
                    // hidden later in onPostExecute.
                    Intent intent = new Intent();
                    intent.setAction("ACTION_AUTHENTICATE");
                    intent.putExtra("AUTH_ACTION", 3);
                    getActivity().sendBroadcast(intent);
                    e.printStackTrace();

                } catch (Exception e) {
                    // Hides the dialog and shows a network error toast from the background thread.
                    // onPostExecute hides the dialog again, and that second call is harmless.
                    hideLoadingDialog();
                    showToast(getString(R.string.error_network_connectivity));
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Runs whether or not the fetch succeeded, so the loading dialog from
                // onActivityCreated is always closed here.
                hideLoadingDialog();

                if (user != null) {
                    // Turns the year back into a list position. For example, 1985 minus 1900 gives
                    // position 85.
                    birthYearSpinner.setSelection(user.getBirthYear() - 1900);
                    nameEditText.setText(user.getName());

                    // Sets the baseline ids for change detection together with the current ids.
                    // areaId must be set before updateWardArea runs, because that method builds
                    // the ward list for areaId.
                    oldAreaId = areaId = user.getAreaId();
                    oldWardAreaId = wardAreaId = user.getWardAreaId();

                    // Both ids negative marks a user outside the areas. For example, area -1 and
                    // ward -1: the area list is built with only the placeholder in use, and
                    // updateWardArea sees areaId not above 0, so it sets wardAreaId to -1 and
                    // leaves the ward list empty.
                    if (areaId < 0 && wardAreaId < 0) {
                        isOutside = true;

                        textOutside.setVisibility(View.VISIBLE);

                        // Lists are built but nothing is selected, so saving later reads area key
                        // 0 from the placeholder and ward -1 from the empty list.
                        // updateButtonPressed treats that pair as unchanged.
                        updateArea();
                        updateWardArea();
                    } else {
                        isOutside = false;

                        textOutside.setVisibility(View.GONE);

                        // Each list is filled before setSelection, because setSelection searches
                        // the adapter's entries for the id. An area id of 0 selects nothing and
                        // shows the placeholder text.
                        if (areaId >= 0) {
                            updateArea();
                            setSelection(areaSpinner, areaTextView, areaId);
                        }

                        // updateWardArea here reads the areaId set above. A ward id that is not
                        // under that area is simply not found by setSelection.
                        if (wardAreaId >= 0) {
                            updateWardArea();
                            setSelection(wardAreaSpinner, wardAreaTextView, wardAreaId);
                        }
                    }

                    // Every server field is copied from the user. The silent-mode and heartbeat
                    // toggles come from local preferences instead.
                    mailEditText.setText(user.getMailAddress());

                    receiveMailToggle.setChecked(user.isReceiveMail());
                    enablePushToggle.setChecked(user.isEnablePushNotification());
                    notifyMailTimingToggleButton.setChecked(user.mailNotifyImmediately());
                    enableAutoPlayToggleButton.setChecked(user.getAutoPlay());
                    // These two settings are stored only on the device, under follow_media_volume
                    // and heart_beat, and both default to off.
                    followSilentModeToggleButton.setChecked(getFollowMediaVolume());
                    enableHeartBeatToggleButton.setChecked(getHeartBeat());
                    disableCityNotificationToggleButton.setChecked(user.getDisableCityNotification());
                    disableWardNotificationToggleButton.setChecked(user.getDisableWardNotification());
                    receiveScheduleMailToggle.setChecked(user.isReceiveScheduleMail());

                    ResourceUtil resourceUtil = ResourceUtil.getInstance(getActivity().getApplicationContext()); // シングルトンであるリソースユーティリティのインスタンス取得
                    // The initial tab is also local. It defaults to position 0 and is used
                    // directly as the spinner position.
                    int loadInitialTab = resourceUtil.getPreferenceInteger("KEY_INITIAL_TAB", 0); // 保存した初期タブを読み込み、なければ「0」を返す
                    Log.i("KEY_INITIAL_TAB", String.valueOf(loadInitialTab));

                    initialTabSpinner.setSelection(loadInitialTab);


                    // Called at the end, so visibility matches all the toggles at once, including
                    // any that setChecked left unchanged.
                    updateLayout();
                }
            }
        };
        // Runs one download per call. onActivityCreated is the only caller shown.
        task.execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.trace();
    }

    @Override
    public void onStart() {
        Log.trace();
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.trace();
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.trace();
        super.onSaveInstanceState(outState);
        Log.d(TAG, "savedInstanceState = " + outState);
    }

    /**
     * Only the result code is checked, so this handles the overlay settings screen and any other
     * started activity alike. Result 0, the platform's cancel value, hides a loading dialog that
     * may still be showing; other codes do nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.trace();
        Log.d(TAG, "onActivityResult#requestCode = " + requestCode + ", resultCode = " + resultCode);

        switch (resultCode) {
            case 0: // Cancel
                hideLoadingDialog();
                break;
        }
    }

    /**
     * A single click handler for every button wired in onActivityCreated and the navigation bar.
     * It is switched on view id.
     */
    @Override
    public void onClick(View v) {
        Log.d(TAG, "onClick " + v);
        switch (v.getId()) {
            case R.id.buttonArea:
                areaSpinner.performClick();
                break;
            case R.id.buttonWardArea:
                // The ward list is empty until an area with id above 0 is chosen. Opening it is
                // skipped then.
                if (wardAreaSpinner.getCount() > 0) {
                    wardAreaSpinner.performClick();
                }
                break;
            case R.id.initialTabButton:
                initialTabSpinner.performClick(); // 初期タブのspinnerをクリック
                break;

            case R.id.birthYearButton:
                birthYearSpinner.performClick();
                break;

            case R.id.notifyMailTimingButton:
                notifyMailTimingToggleButton.performClick();
                break;

            case R.id.enableAutoPlayButton:
                enableAutoPlayToggleButton.performClick();
                break;

            case R.id.followSilentModeButton:
                followSilentModeToggleButton.performClick();
                break;

            // Switching heartbeat on needs a confirmation about battery and data use first.
            // Switching it off toggles straight away. Only the toggle changes here; the preference
            // and alarm are updated after a successful save.
            case R.id.enableHeartBeat:
                // ONのときは、確認ダイアログを出さない
                if(!enableHeartBeatToggleButton.isChecked()) {
                    // Choosing yes clicks the toggle from off to on. Choosing no leaves it off.
                    new AlertDialog.Builder(getActivity())
                            .setTitle("注意")
                            .setMessage("端末によっては効果が現れない場合があります。\n定期的に通信をおこなうため、バッテリの減りが速くなる、または、パケットを消費するなどの影響があります。\n通知の到達性の改善を試みますか？")
                            .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    enableHeartBeatToggleButton.performClick();
                                }
                            })
                            .setNegativeButton("いいえ", null)
                            .show();
                } else {
                    enableHeartBeatToggleButton.performClick();
                }
                break;

            case R.id.disableCityNotificationButtuon:
                disableCityNotificationToggleButton.performClick();
                break;
            case R.id.disableWardNotificationButtuon:
                disableWardNotificationToggleButton.performClick();
                break;
            case R.id.receiveScheduleMailButton:
                receiveScheduleMailToggle.performClick();
                updateLayout();
                break;

            // The toggle's own change listener already runs updateLayout. The extra call just
            // repeats it.
            case R.id.receiveMailButton:
                receiveMailToggle.performClick();
                updateLayout();
                break;

            case R.id.enablePushNotificationButton:
                enablePushToggle.performClick();
                updateLayout();
                break;

            // Leaving this screen closes the whole hosting activity and discards unsaved edits.
            case R.id.navigationBarLeftButton:
                getActivity().finish();
                break;
            // Starts the save flow: building the user, validating, optionally confirming a change
            // of area, then sending the update.
            case R.id.navigationBarRightButton:
                updateButtonPressed();
                break;

            case R.id.navigationBarBackIcon:
                getActivity().finish();
                break;

            // Opens the withdrawal screen on this fragment's back stack through
            // BaseFragment.pushFragment.
            case R.id.withdrawButton:
                WithdrawFragment fragment = new WithdrawFragment();
                pushFragment(fragment);
                break;
        }
    }

    /**
     * Keeps the label next to each spinner in sync with its choice and updates the area and ward
     * ids. An area change also rebuilds the ward list.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Log.trace();
        Log.d(TAG, "onItemSelected " + parent + ", " + view + ", " + position + ", " + id);

        switch (parent.getId()) {
            case R.id.areaSpinner: {
                // While the spinner is not focusable, an incoming selection only makes it
                // focusable and is ignored. That event leaves areaId and the label untouched, and
                // later ones are handled normally.
                if (parent.isFocusable() == false) {
                    parent.setFocusable(true);
                    return;
                }

                KeyValuePair pair = (KeyValuePair)parent.getSelectedItem();
                areaTextView.setText(pair.getValue());

                // The label is updated even when the same area is chosen again. The ward list is
                // rebuilt only when the id really changes, so the current ward stays selected
                // otherwise.
                if(areaId == pair.getKey())
                    return;

                areaId = pair.getKey();

                // The ward list is rebuilt for the new areaId, so this assignment must come first.
                // The ward choice is then cleared to -1, which empties its label, because the old
                // ward belongs to the previous area.
                updateWardArea();

                wardAreaId = -1;
                setSelection(wardAreaSpinner, wardAreaTextView, wardAreaId);
            }
            break;
            case R.id.wardAreaSpinner: {
                // Same not-focusable guard as the area spinner: the event only makes the spinner
                // focusable and is otherwise dropped.
                if (parent.isFocusable() == false) {
                    parent.setFocusable(true);
                    return;
                }

                KeyValuePair pair = (KeyValuePair)parent.getSelectedItem();

                // Reselecting the current ward returns early and leaves the label as it is.
                if (wardAreaId == pair.getKey()) {
                    return;
                }

                wardAreaId = pair.getKey();

                wardAreaTextView.setText(pair.getValue());
            }
            break;
            // The initial tab and birth year only mirror the chosen text into the label. Their
            // values are read from the spinner position when saving.
            case R.id.initialTabSpinner: { // 初期タブのSpinner
                String selectedTabName = parent.getSelectedItem().toString(); // Spinnerから選択された項目を取得
                initialTabTextView.setText(selectedTabName);
            }
            break;
            case R.id.birthYearSpinner: { // 生年のSpinner
                String selectedYear = parent.getSelectedItem().toString(); // Spinnerから選択された項目を取得
                birthYearTextView.setText(selectedYear);
            }
            break;

        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        Log.trace();
    }

    @Override
    public void onConfirmButtonClick(String tag, Bundle bundle) {
        Log.trace();
    }

    @Override
    public void onCancelButtonClick(String tag, Bundle bundle) {
        Log.trace();
    }

    /**
     * <p>ユーザ登録に必要な情報の入力値を検証します</p>
     * 
     * @return 成功時true / 失敗時false
     */
    private boolean validateForm() {
        // Checks run in order and stop at the first failure, which shows its own long toast.
        // updateButtonPressed calls this only after setUser, so getUser is not null here.
        Log.trace();
        {
            // Password rules apply only to UserBasic objects, which is also the type
            // updateButtonPressed creates when none exists. Both fields are trimmed before
            // comparing, so "abc " and "abc" count as equal.
            if (getUser() instanceof UserBasic) {
                // 確認用パスワード
                EditText confirmPasswordEditText = (EditText)getView().findViewById(R.id.confirmPasswordEditText);
                // パスワードの入力が等しくない
                if (passwordEditText.getText().toString().trim().equals(confirmPasswordEditText.getText().toString().trim()) == false) {
                    Toast.makeText(getActivity(), getString(R.string.error_not_equal_password), Toast.LENGTH_LONG).show();
                    return false;
                }
                // An empty password passes when the stored login method is 1. With any other
                // method, an empty password is rejected even when it matches an empty
                // confirmation.
                if (currentLoginMethod != 1 && passwordEditText.getText().length() == 0) {
                    Toast.makeText(getActivity(), getString(R.string.error_empty_password), Toast.LENGTH_LONG).show();
                    return false;
                }
            }
            // メールアドレスの入力がない
            if (mailEditText.getText().length() == 0) {
                Toast.makeText(getActivity(), getString(R.string.error_empty_mail), Toast.LENGTH_LONG).show();
                return false;
            }
        }

        {
            // Reads the ids from the spinners rather than the areaId and wardAreaId fields. These
            // locals hide the fields inside this block.
            int areaId = getSelectedId(areaSpinner);
            int wardAreaId = getSelectedId(wardAreaSpinner);

            // An outside user with the placeholder or no area (0 or -1) and no ward (-1) passes.
            // For example, area 0 and ward -1 passes only when isOutside is true.
            if (isOutside && areaId <=0 && wardAreaId < 0) {
                // 行政区外のユーザはそのまま通す
            }
            else if (areaId <= 0 || wardAreaId <=0) {
                // Everyone else needs a real area and a real ward, both above 0. Area 3 with the
                // ward placeholder 0 is rejected here.
                Toast.makeText(getActivity(), "行政区を選択してください", Toast.LENGTH_LONG).show();
                return false;
            }
        }

        return true;
    }

    /**
     * 更新ボタンを押下したときの処理 先頭行と最終行は何があっても実行すること.
     */
    private void updateButtonPressed() {
        // The loading dialog is shown first, and every exit path must hide it or pass it on to the
        // update or logout tasks, which hide it themselves.
        Log.trace();
        showLoadingDialog();
        {
            // mUpdateUser is set only by this method, so the first press builds a new UserBasic.
            // Later presses reuse and overwrite the same object.
            UserBase user = getUser();
            if (user == null) {
                user = new UserBasic();
            }

            // Form values are copied into the user before validation. A rejected form still leaves
            // mUpdateUser holding these values.
            user.setName(nameEditText.getText().toString());
            user.setMailAddress(mailEditText.getText().toString());
            int areaId = getSelectedId(areaSpinner);
            int wardAreaId = getSelectedId(wardAreaSpinner);

            // An outside user with nothing chosen is sent with fixed ids, area -1 and ward 2,
            // instead of the spinner values.
            if (isOutside && areaId <=0 && wardAreaId < 0) {
                user.setAreaId(-1);
                user.setWardAreaId(2);

            } else {
                user.setAreaId(areaId);
                user.setWardAreaId(wardAreaId);
            }

            // Position back to year. For example, position 85 becomes 1985.
            user.setBirthYear(birthYearSpinner.getSelectedItemPosition() + 1900);

            user.setReceiveMail(receiveMailToggle.isChecked());
            user.setReceiveScheduleMail(receiveScheduleMailToggle.isChecked());
            Log.i("receiveScheduleMailToggle",String.valueOf(receiveScheduleMailToggle.isChecked()));
            user.setEnablePushNotification(enablePushToggle.isChecked());
            user.setMailNotifyImmediately(notifyMailTimingToggleButton.isChecked());
            user.setAutoPlay(enableAutoPlayToggleButton.isChecked());
            user.setDisableCityNotification(disableCityNotificationToggleButton.isChecked());
            user.setDisableWardNotification(disableWardNotificationToggleButton.isChecked());

            Log.d(TAG, "User = " + user);

            // Only a non-empty password is copied, so a blank field keeps whatever password the
            // reused user object already holds.
            if (passwordEditText != null && passwordEditText.getText() != null) {
                String password = passwordEditText.getText().toString();
                if (user instanceof UserBasic) {

                    if (password != null && password.length() > 0) {
                        ((UserBasic)user).setPassword(passwordEditText.getText().toString());
                    }
                }

            }

            // Stored before validateForm, because validateForm reads the user's type through
            // getUser.
            setUser(user);
            // On failure, only the loading dialog is closed. The form stays open for correction,
            // and nothing is sent.
            if (!validateForm()) {
                hideLoadingDialog();
                return;
            }
        }

        // 行政区外の場合は、変更なしとして処理を進める
        int areaId = getSelectedId(areaSpinner);
        // Read again from the spinners, with the same outside-user rule as above. Such a user
        // skips the change check entirely.
        int wardAreaId = getSelectedId(wardAreaSpinner);

        if (isOutside && areaId <= 0 && wardAreaId < 0) {
            processUpdateUser();
            return;
        }
        // 地域または区に変更がなければ、次へ進む
        if (areaId == oldAreaId && wardAreaId == oldWardAreaId) {
            // An unchanged area and ward saves at once, without a logout. For example, old 3/12
            // and selected 3/12 goes straight to processUpdateUser.
            processUpdateUser();
            return;
        }
        // The dialog is hidden before asking. If the user cancels, nothing is saved and nothing
        // else needs closing.
        hideLoadingDialog();
        // The confirmation dialog is posted to the handler instead of being shown inside this
        // click callback.
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                // 地域または区が変更されているので、ログアウトさせるか確認する
                new AlertDialog.Builder(getActivity())
                        .setTitle("行政区の変更")
                        .setMessage("お住まいの行政区を変更されます、ログアウトされます。よろしいですか？")
                        .setPositiveButton("ＯＫ", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Marks the save so that its success path logs out. The flag is
                                // never cleared here, so a later save from this fragment would log
                                // out too.
                                requireLogout = true;

                                showLoadingDialog();

                                // ここにもアップデートをかける
                                processUpdateUser();
                            }
                        })
                        .setNegativeButton("キャンセル", null)
                        .show();
            }
        });
    }

    /**
     * ユーザ情報を更新
     */
    private void processUpdateUser() {
        // Sends mUpdateUser to the server off the main thread. Local settings are saved, and the
        // user is logged out or the screen is closed, only when the server reports success.
        final UserManager userManager = new UserManager(getActivity());
        final UserBase userBase = getUser();

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            private boolean succeeded = false;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // The boolean from updateUser decides success. A false return shows no
                    // message, and the form stays open.
                    succeeded = userManager.updateUser(userBase);
                } catch (Exception e) {
                    // Shows the exception message if present, otherwise the generic network error.
                    // succeeded stays false, so onPostExecute does nothing more.
                    hideLoadingDialog();

                    // Display to user
                    String errorMessage = e.getMessage();
                    if (errorMessage == null || errorMessage.length() == 0) {
                        errorMessage = getString(R.string.error_network_connectivity);
                    }
                    showToast(errorMessage);

                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Always closes the loading dialog that updateButtonPressed or the confirmation OK
                // button showed.
                hideLoadingDialog();

                if (succeeded) {
                    // Store user information to preference
                    saveAuthenticate();

                    // The heartbeat and silent-mode preferences are saved only after the server
                    // accepts the update, so a failed save leaves the device settings unchanged.
                    boolean heartBeat = enableHeartBeatToggleButton.isChecked();
                    saveHeartBeat(heartBeat); // ハートビートの状況をセーブする

                    boolean flag = followSilentModeToggleButton.isChecked();
                    saveFollowMediaVolume(flag);

                    // After a confirmed change of area, logout takes over. It clears preferences,
                    // so the heartbeat start and initial-tab save below are skipped.
                    if (requireLogout == true) {
                        logout();
                    } else {
                        // Starts or stops the heartbeat alarm to match the saved toggle on every
                        // successful save, even when it did not change.
                        if (heartBeat) { // ハートビートがONの場合
                            GCMHeartbeatAlermManager.startHeartBeat(getActivity().getApplicationContext()); // ハートビート開始
                        } else {
                            GCMHeartbeatAlermManager.stopHeartBeat(getActivity().getApplicationContext()); // ハートビート停止
                        }

                        // Stores the spinner position as the initial tab. downloadUserData uses
                        // the same key and position when it loads.
                        int selectedInitialTabID = initialTabSpinner.getSelectedItemPosition(); // 選択されている初期タブの番号を取得
                        ResourceUtil resourceUtil = ResourceUtil.getInstance(getActivity().getApplicationContext()); // シングルトンであるリソースユーティリティのインスタンス取得
                        resourceUtil.putPreferenceInteger("KEY_INITIAL_TAB", selectedInitialTabID); //設定された初期タブの番号を端末に保存
                        Log.i("KEY_INITIAL_TAB", String.valueOf(selectedInitialTabID));

                        Toast.makeText(getActivity(), getString(R.string.success_edit_user), Toast.LENGTH_SHORT).show();

                        // A successful save closes the activity. A failed one keeps the form open
                        // with its edits.
                        getActivity().finish();
                    }
                }
            }
        };
        task.execute();
    }

    /**
     * Handles results from the user-edit and user loaders by loader id. A loader with any other id
     * falls through to the success path at the end, as does a successful edit.
     */
    @Override
    public void onLoaderFinished(Loader<AsyncResult<?>> loader, AsyncResult<?> result) {
        Log.trace();
        hideLoadingDialog();

        // An edit error shows a toast only for UserEditException and always returns, so nothing is
        // saved and the screen stays open. An edit without error continues to the save-and-finish
        // code below.
        if (loader.getId() == UserEditLoader.LOADER_ID) {
            if (result.getException() != null) {
                Exception ex = result.getException();
                if (ex instanceof UserEditAsyncTaskLoader.UserEditException) {
                    Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                }
                return;
            }
            getUser();

        } else if (loader.getId() == UserLoader.LOADER_ID) {
            // A load error is logged and shown as a toast only when it is a UserLoaderException.
            // The form keeps its current values.
            if (result.getException() != null) {
                Exception ex = result.getException();
                if (ex instanceof UserAsyncTaskLoader.UserLoaderException) {
                    Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                }

                Log.d(TAG, "Exception " + result.getException());
            } else {
                // Fills the form the same way downloadUserData does, but through the handler.
                // Unlike downloadUserData, it does not update oldAreaId or oldWardAreaId.
                final UserBase user = (UserBase)result.getData();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        birthYearSpinner.setSelection(user.getBirthYear() - 1900);
                        nameEditText.setText(user.getName());

                        // areaId must be set before updateWardArea, which builds the ward list
                        // from it.
                        areaId = user.getAreaId();
                        wardAreaId = user.getWardAreaId();
                        if (areaId < 0 && wardAreaId < 0) {
                            isOutside = true;

                            textOutside.setVisibility(View.VISIBLE);

                            updateArea();
                            updateWardArea();

                        } else {
                            isOutside = false;

                            textOutside.setVisibility(View.GONE);

                            if (areaId >= 0) {
                                updateArea();
                                setSelection(areaSpinner, areaTextView, areaId);
                            }
                            if (wardAreaId >= 0) {
                                updateWardArea();
                                setSelection(wardAreaSpinner, wardAreaTextView, wardAreaId);
                            }
                        }

                        mailEditText.setText(user.getMailAddress());

                        receiveMailToggle.setChecked(user.isReceiveMail());
                        enablePushToggle.setChecked(user.isEnablePushNotification());
                        notifyMailTimingToggleButton.setChecked(user.mailNotifyImmediately());
                        enableAutoPlayToggleButton.setChecked(user.getAutoPlay());
                        followSilentModeToggleButton.setChecked(getFollowMediaVolume());
                        enableHeartBeatToggleButton.setChecked(getHeartBeat());
                        disableCityNotificationToggleButton.setChecked(user.getDisableCityNotification());
                        disableWardNotificationToggleButton.setChecked(user.getDisableWardNotification());
                        receiveScheduleMailToggle.setChecked(user.isReceiveScheduleMail());

                        ResourceUtil resourceUtil = ResourceUtil.getInstance(getActivity().getApplicationContext()); // シングルトンであるリソースユーティリティのインスタンス取得
                        int loadInitialTab = resourceUtil.getPreferenceInteger("KEY_INITIAL_TAB", 0); // 保存した初期タブを読み込み、なければ「0」を返す
                        Log.i("KEY_INITIAL_TAB", String.valueOf(loadInitialTab));
                        initialTabSpinner.setSelection(loadInitialTab); // 初期タブを設定されている値に変更
                        updateLayout();
                    }
                });
            }
            // The load result never reaches the save-and-finish code below, whether it succeeded
            // or failed.
            return;
        }

        // 編集が正常に終了
        saveAuthenticate();
        // Reached after a successful edit, or for another loader id. The credentials are stored, a
        // success toast is shown, and the activity is closed.
        Toast.makeText(getActivity(), getString(R.string.success_edit_user), Toast.LENGTH_SHORT).show();
        getActivity().finish();
    }

    /**
     * Nothing is held from loader results, so a reset needs no cleanup.
     */
    @Override
    public void onLoaderReset(Loader<AsyncResult<?>> loader) {
    }

    // UIのon/offによって、レイアウトの表示・非表示を切り替えを行う
    // ONで表示させる、OFFで非表示にさせるものをIDで指定する
    private void updateLayout() {
        // Views are looked up on every call rather than kept in fields. The first three layouts
        // are checked for null before use, while the two text views are not.
        LinearLayout notifyMailTimingLayout = (LinearLayout)getView().findViewById(R.id.notifyMailTimingLayout);
        LinearLayout notifyMailGroupLayout = (LinearLayout)getView().findViewById(R.id.notifyMailGroupLayout);
        LinearLayout receiveScheduleMailLayout = (LinearLayout)getView().findViewById(R.id.receiveScheduleMailLayout);
        TextView notifyMailTimingText = (TextView)getView().findViewById(R.id.notifyMailTimingText); // 即時メール通知をOFFにしたときのテキスト
        TextView disableWardNotificationText = (TextView)getView().findViewById(R.id.disableWardNotificationText);
        if (notifyMailTimingLayout != null && notifyMailGroupLayout != null && receiveScheduleMailLayout!= null) {
            // Mail off hides every mail-related row. Mail on shows the timing row and the
            // schedule-mail row, and the timing toggle decides the rest.
            if (receiveMailToggle.isChecked()) { // メール受信ONの場合
                notifyMailTimingLayout.setVisibility(View.VISIBLE);
                // Immediate mail shows the group options and the ward notice and hides the timing
                // note. Otherwise it is the other way round, for example timing off shows only the
                // note.
                if (notifyMailTimingToggleButton.isChecked()) { // 即時メール受信ON
                    notifyMailGroupLayout.setVisibility(View.VISIBLE);
                    notifyMailTimingText.setVisibility(View.GONE);
                    disableWardNotificationText.setVisibility(View.VISIBLE);
                } else {
                    notifyMailGroupLayout.setVisibility(View.GONE);
                    notifyMailTimingText.setVisibility(View.VISIBLE);
                    disableWardNotificationText.setVisibility(View.GONE);
                }
                receiveScheduleMailLayout.setVisibility(View.VISIBLE);
            } else { // メール受信OFFの場合
                notifyMailTimingLayout.setVisibility(View.GONE);
                notifyMailGroupLayout.setVisibility(View.GONE);
                receiveScheduleMailLayout.setVisibility(View.GONE);
                notifyMailTimingText.setVisibility(View.GONE);
                disableWardNotificationText.setVisibility(View.GONE);
            }
        }

        // Auto play and silent-mode following depend only on push notifications. Both are shown
        // when push is on and hidden when it is off.
        LinearLayout enableAutoPlayLayout = (LinearLayout)getView().findViewById(R.id.enableAutoPlayLayout);
        if (enableAutoPlayLayout != null) {
            if (enablePushToggle.isChecked()) {
                enableAutoPlayLayout.setVisibility(View.VISIBLE);
            } else {
                enableAutoPlayLayout.setVisibility(View.GONE);
            }
        }

        LinearLayout followSilentModeLayout = (LinearLayout)getView().findViewById(R.id.followSilentModeLayout);
        if (followSilentModeLayout != null) {
            if (enablePushToggle.isChecked()) {
                followSilentModeLayout.setVisibility(View.VISIBLE);
            } else {
                followSilentModeLayout.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Save user's authentication information to the preference.
     */
    private void saveAuthenticate() {
        // Marks login method 1 and stores the mail address and password through the encrypted
        // preference helper. A null password is stored as an empty string. getUser must be a
        // non-null UserBasic here because of the cast.
        ResourceUtil resource = ResourceUtil.getInstance(getActivity());
        UserBase currentUser = getUser();

        resource.putPreferenceInteger("LOGIN_METHOD", 1);

        resource.putPreferenceStringCrypted("mailaddress", currentUser.getMailAddress());
        String password = ((UserBasic)currentUser).getPassword();
        resource.putPreferenceStringCrypted("password", password != null ? password : "");
    }

    /**
     * Local-only heartbeat flag under the key heart_beat. getHeartBeat reads it with a default of
     * false.
     */
    private void saveHeartBeat(boolean heartBeat) {
        ResourceUtil resource = ResourceUtil.getInstance(getActivity());
        resource.putPreferenceBoolean("heart_beat", heartBeat);
    }

    private boolean getHeartBeat() {
        ResourceUtil resource = ResourceUtil.getInstance(getActivity());
        return resource.getPreferenceBoolean("heart_beat", false);
    }

    private void saveFollowMediaVolume(boolean flag) {
        ResourceUtil resource = ResourceUtil.getInstance(getActivity());
        resource.putPreferenceBoolean("follow_media_volume", flag);
    }

    /**
     * Local-only flag under follow_media_volume, default false. logout saves it before clearing
     * preferences and writes it back afterwards.
     */
    private boolean getFollowMediaVolume() {
        ResourceUtil resource = ResourceUtil.getInstance(getActivity());
        return resource.getPreferenceBoolean("follow_media_volume", false);
    }

    /**
     * @param user the user to set
     */
    private void setUser(UserBase user) {
        // Holds the user that updateButtonPressed builds. validateForm, processUpdateUser and
        // saveAuthenticate all read it through getUser.
        Log.trace();
        Log.d(TAG, "setUser#User = " + user);
        this.mUpdateUser = user;
    }

    /**
     * @return the user
     */
    private UserBase getUser() {
        Log.trace();
        return this.mUpdateUser;
    }

    /**
     * Spinner からIDを取得する
     * 
     * @param spinner
     * @return 選択中のID、未選択時は-1
     */
    private int getSelectedId(Spinner spinner) {
        // Works only with spinners whose items are KeyValuePair, as the area and ward adapters
        // are. An empty spinner gives null and returns -1, and the placeholder gives 0.
        KeyValuePair keyValuePair = (KeyValuePair)spinner.getSelectedItem();
        if (keyValuePair == null)
            return -1;

        Integer key = keyValuePair.getKey();
        if (key == null)
            return -1;
        return key;
    }

    /**
     * Request code passed with the overlay permission intent. onActivityResult does not check it.
     */
    private static final int REQUEST_CODE_OVERLAY = 10;

    private void updateArea() {
        // Loads the rows with area_type 2, ordered by sort_number and then id. If the query
        // returns null, the spinner keeps its previous adapter.
        Cursor cursor = getActivity().getContentResolver().query(KatsuuraProvider.Area.CONTENT_URI, null,
                "area_type=2", null, "sort_number,id");
        if (cursor != null) {
            KeyValuePairArrayAdapter adapter = new KeyValuePairArrayAdapter(getActivity(), android.R.layout.simple_spinner_item);

            // The placeholder always sits at position 0 with key 0. A new adapter therefore starts
            // on it, and validateForm treats key 0 as not chosen.
            adapter.add(new KeyValuePair(0, "選択してください"));

            while (cursor.moveToNext()) {
                int areaId = cursor.getInt(cursor.getColumnIndex("id"));
                String areaName = cursor.getString(cursor.getColumnIndex("name"));

                adapter.add(new KeyValuePair(areaId, areaName));
            }
            // Setting a new adapter drops the previous selection. Callers that want one call
            // setSelection afterwards.
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            areaSpinner.setAdapter(adapter);
            cursor.close();
        }
    }

    private void updateWardArea() {
        // A new adapter is built on every call. For an area id of 0 or less it stays empty, so the
        // ward spinner shows nothing and onClick will not open it.
        KeyValuePairArrayAdapter adapter = new KeyValuePairArrayAdapter(getActivity(), android.R.layout.simple_spinner_item);
        // 地域IDから区のコンボボックスを作成
        if (areaId > 0) {

            // Ward rows are area_type 4 whose area_id equals the chosen area. For example, areaId
            // 3 queries area_type=4 and area_id=3, with the placeholder key 0 at the top.
            Cursor cursor = getActivity().getContentResolver().query(KatsuuraProvider.Area.CONTENT_URI, null,
                    "area_type=4 and area_id=" + String.valueOf(areaId), null,
                    "area_type,area_id,sort_number,id");

            if (cursor != null) {
                adapter.add(new KeyValuePair(0, "選択してください"));

                while (cursor.moveToNext()) {
                    int areaId = cursor.getInt(cursor.getColumnIndex("id"));
                    String areaName = cursor.getString(cursor.getColumnIndex("name"));

                    adapter.add(new KeyValuePair(areaId, areaName));
                }

                cursor.close();
            }
        } else {
            // Without an area there can be no ward, so the ward id is reset to -1 here as well.
            wardAreaId = -1;
        }
        // The empty or filled adapter is set in both branches, which replaces any old ward list
        // from a previous area.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        wardAreaSpinner.setAdapter(adapter);
    }

    /**
     * Selects the entry whose key matches and copies its text into the label. A negative id clears
     * the label, 0 shows the placeholder text without touching the spinner, and an id not in the
     * list changes nothing.
     */
    private void setSelection(Spinner spinner, TextView textView, int selection) {
        if (selection < 0) {
            textView.setText("");
        } else if (selection == 0) {
            textView.setText("選択してください");
        } else {
            int size = spinner.getCount();
            // Linear search over the adapter entries. The first key equal to the id wins. For
            // example, id 12 at position 4 selects position 4.
            for (int i = 0; i < size; i++) {
                KeyValuePair keyValuePair = (KeyValuePair)spinner.getItemAtPosition(i);
                if (keyValuePair.getKey() == selection) {
                    spinner.setSelection(i);
                    textView.setText(keyValuePair.getValue());
                    break;
                }
            }
        }
    }

    /**
     * ログアウトします.
     */
    private void logout() {
        // Unregisters the device, logs out on the server, then clears local data and returns to
        // the login screen. The local cleanup runs only if every server call succeeded.
        final ResourceUtil res = ResourceUtil.getInstance(getActivity());
        // An empty registration id skips the device-removal and Firebase steps. The server logout
        // still runs.
        final String registrationId = res.getPreferenceString("registration_id", "");

        final DeviceManager deviceManager = new DeviceManager(getActivity());
        final UserManager userManager = new UserManager(getActivity());

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            private boolean succeeded = false;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // The token is removed from the server before the local Firebase instance id
                    // is deleted. The deletion blocks, so it must stay in doInBackground.
                    if (registrationId != null && registrationId.length() > 0) {
                        deviceManager.removeRegistrationId(registrationId);
                        // registrationIdを一旦削除 this can only be called from non-main thread
                        FirebaseInstanceId.getInstance().deleteInstanceId();
                    }
                    // Runs after the device steps. Any exception before or during it leaves
                    // succeeded false, and both catch blocks show the same network error.
                    userManager.logout();
                    succeeded = true;

                } catch (HttpUtility.HttpPostException e) {
                    hideLoadingDialog();
                    showToast(getString(R.string.error_network_connectivity));

                    e.printStackTrace();
                } catch (Exception e) {
                    hideLoadingDialog();
                    showToast(getString(R.string.error_network_connectivity));
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                hideLoadingDialog();

                // A failed logout only closes the loading dialog and leaves the user on this
                // screen with local data intact.
                if (succeeded == true) {
                    // ログアウトの表示
                    Toast.makeText(getActivity(), getString(R.string.logout), Toast.LENGTH_LONG).show();

                    // The silent-mode preference is read before removeAll and written back after
                    // it, so it is the only preference kept across logout here.
                    boolean camera = getFollowMediaVolume();
                    // Clears all preferences, including the stored credentials and heartbeat flag,
                    // then the image and data caches.
                    res.removeAll();
                    ResourceUtil.getInstance(getActivity()).clearImageCache();
                    ResourceUtil.getInstance(getActivity()).clearDataCache();

                    saveFollowMediaVolume(camera);

                    // Brings the login activity forward, reusing an existing instance in the task
                    // if there is one.
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);

                    // Logoutアクションを送信
                    Intent actionIntent = new Intent();
                    // Broadcasts ACTION_AUTHENTICATE with AUTH_ACTION 1 so other components can
                    // react to the logout.
                    actionIntent.setAction("ACTION_AUTHENTICATE");
                    actionIntent.putExtra("AUTH_ACTION", 1);
                    getActivity().sendBroadcast(actionIntent);
                    // The heartbeat alarm is stopped even though its preference was already
                    // cleared, because the alarm itself is separate from the preference.
                    GCMHeartbeatAlermManager.stopHeartBeat(getActivity().getApplicationContext()); // ハートビートを停止
                    ResourceUtil resourceUtil = ResourceUtil.getInstance(getActivity().getApplicationContext());
                    // Writes 0 for the initial tab after removeAll. The next login starts on the
                    // first tab, the same value the loaders use as a default.
                    resourceUtil.putPreferenceInteger("KEY_INITIAL_TAB", 0); // ログアウトの際、端末に保存されている設定の初期タブをリセット
                }
            }
        };
        task.execute();
    }

    /**
     * 現在の選択されているタブ名を取得
     * @param initialTabID
     * @return String
     */
    private String getInitialTabName(int initialTabID) {
        String initialTabName = "";

        // Maps positions 0 to 2 to fixed tab labels. Any other value returns the empty string set
        // above.
        switch (initialTabID) {
            case 0:
                initialTabName = "勝浦市";
                break;
            case 1:
                initialTabName = "居住区";
                break;
            case 2:
                initialTabName = "Ｍｙグループ";
                break;
        }

        return initialTabName;
    }

}
