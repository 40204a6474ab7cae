/*
 * Lets a user compose a voice message. It reads the recipient setup from the fragment arguments
 * and writes recipient, group and admin data into shared preferences. It lets the user pick
 * background music and two sound effects through separate selection activities, then checks
 * microphone permission before pushing the recorder fragment with the same arguments. State moves
 * through preferences rather than fields: this screen writes the recipient keys and the typed
 * title, and reads the BGM and SE titles back after each selection activity returns.
 * onActivityCreated must run first, because it sets mResource, mNavigationBar and editTextTitle,
 * which every later method uses.
 */
package jp.belmelia.android.katsuuramate.fragment.mbox.sound;

import android.Manifest;
import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.sound.form.SoundFormBgmSelectActivity;
import jp.belmelia.android.katsuuramate.activity.sound.form.SoundFormSeSelectActivity;
import jp.belmelia.android.katsuuramate.fragment.BaseFragment;
import jp.belmelia.android.katsuuramate.object.group.GroupBean;
import jp.belmelia.android.katsuuramate.util.DatabaseUtil;
import jp.belmelia.android.katsuuramate.util.GroupUtil;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;
import jp.belmelia.android.katsuuramate.view.NavigationBar;

public class SoundFormFragment extends BaseFragment implements View.OnClickListener {
    private final static String TAG = "SoundFormFragment";

    private Button buttonSubmit;
    private EditText editTextTitle;

    private NavigationBar mNavigationBar;

    private ResourceUtil mResource;

    /**
     * REQUEST_SE1 and REQUEST_SE2 equal the SE numbers 1 and 2, so goSeSelect can pass its number
     * straight through as the request code.
     */
    private static final int REQUEST_BGM = 0;
    private static final int REQUEST_SE1 = 1;

    private static final int REQUEST_SE2 = 2;

    /**
     * Cached once per group; it decides the sender name in the all-members branch and the default
     * subject.
     */
    private boolean isGroupAdmin;

    /**
     * Shares the value 1 with REQUEST_SE1, but permission results and activity results arrive
     * through different callbacks, so the two do not meet.
     */
    private static final int REQUEST_CODE_PERMISSION = 1;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sound_form, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mNavigationBar = (NavigationBar) getView().findViewById(R.id.navigationBar);
        mNavigationBar.setTitleText("音声メッセージ");
        mNavigationBar.showBackButton(this);
        mNavigationBar.setRightButtonOnClickListener(this);

        mResource = ResourceUtil.getInstance(getActivity());

        Bundle arguments = getArguments();

        // Without arguments there is no recipient to address, so the screen closes before any
        // button is wired.
        if (arguments == null) {
            popBackStack();
            return;
        }

        // getInt yields 0 when a key is absent, so a missing group or reply id is stored as "0".
        int groupId = arguments.getInt("GROUP_ID");
        int replyId = arguments.getInt("REPLY_ID");
        isGroupAdmin = mResource.isGroupAdmin(groupId);

        mResource.putPreferenceString("voice_message_to_group_id", String.valueOf(groupId));
        mResource.putPreferenceString("voice_message_reply_id", String.valueOf(replyId));
        mResource.putPreferenceBoolean("voice_message_is_admin", isGroupAdmin); // 管理者フラグ

        boolean recipientAll = arguments.getBoolean("MESSAGE_RECIPIENT_ALL");

        boolean replyToAdmin = arguments.getBoolean("MESSAGE_REPLY_TO_ADMIN");
        mResource.putPreferenceBoolean("MESSAGE_REPLY_TO_ADMIN", replyToAdmin);
        // Three exclusive recipient modes: all members, reply to the admin, or an explicit user
        // list; recipientAll wins if both flags are set.
        if (recipientAll) {
            mResource.putPreferenceString("voice_message_to_user_names", "all");
            mResource.putPreferenceString("voice_message_to_user_ids", "all");
            GroupBean groupBean = DatabaseUtil.getGroupBean(getActivity(), groupId);
            mResource.putPreferenceString("voice_message_to_group_name", groupBean.name);
            mResource.putPreferenceBoolean("voice_message_to_promotion", false);
            // 管理者の場合は送信者名を「グループ名 管理者」にする
            if(isGroupAdmin) mResource.putPreferenceString("VOICE_MESSAGE_FROM_USER_NAME", groupBean.name + " 管理者");

            // Must follow the write of "all" above, because the title method reads the names back
            // from preferences; group "A" gives the title "A 全員".
            setNavigationBarTitle(groupBean.name, false);
        }else if(replyToAdmin){
            // The group name comes from the arguments rather than the database, so the title
            // becomes that name followed by "管理者"; ids are stored as an empty string.
            String groupName = arguments.getString("from_group_name");
            mResource.putPreferenceString("voice_message_to_user_names","管理者");
            mResource.putPreferenceString("voice_message_to_user_ids", "");
            mResource.putPreferenceString("voice_message_to_group_name", groupName);
            mResource.putPreferenceBoolean("voice_message_to_promotion", false);
            setNavigationBarTitle(groupName, false);
        } else {
            // Names are read at the same index as ids, so the names list must be at least as long
            // as the ids list.
            ArrayList<Integer> recipientUserIds = arguments.getIntegerArrayList("MESSAGE_RECIPIENT");
            ArrayList<String> recipientUserNames = arguments.getStringArrayList("MESSAGE_RECIPIENT_NAME");

            List<String> userIds = new ArrayList<>(recipientUserIds.size());
            StringBuilder userNames = new StringBuilder();
            for (int i = 0; i < recipientUserIds.size(); i++) {
                userIds.add(String.valueOf(recipientUserIds.get(i)));
                // Ids are later joined with commas but names are appended with no separator: ids
                // [3, 7] and names ["A", "B"] store "3,7" and "AB". This branch leaves the
                // navigation title as "音声メッセージ".
                userNames.append(recipientUserNames.get(i));
            }

            GroupBean groupBean = DatabaseUtil.getGroupBean(getActivity(), groupId);
            mResource.putPreferenceString("voice_message_to_user_ids", TextUtils.join(",", userIds));
            mResource.putPreferenceString("voice_message_to_user_names", userNames.toString());
            mResource.putPreferenceString("voice_message_to_group_name", groupBean.name);
            mResource.putPreferenceBoolean("voice_message_to_promotion", false);
        }

        buttonSubmit = (Button) getView().findViewById(R.id.button_submit);
        buttonSubmit.setOnClickListener(this);
        buttonSubmit.setFocusable(false);
        editTextTitle = (EditText) getView().findViewById(R.id.edittext_title);

        // The default subject is written into the arguments bundle itself, so setSubject shows it
        // and the recorder fragment receives it through goRecorder; the reply subject takes
        // precedence over the admin one.
        if (replyToAdmin) {
            arguments.putString("MESSAGE_SUBJECT", "管理者へ返信");
        }
        else if (isGroupAdmin && GroupUtil.getType(groupId) == 1000) {
            // 管理者がグループ種別1000のグループから送る場合の既定の件名
            arguments.putString("MESSAGE_SUBJECT", "区長より連絡");
        }

        Button buttonBgm = (Button) getView().findViewById(R.id.button_bgm);
        Button buttonSe01 = (Button) getView().findViewById(R.id.button_se_01);
        Button buttonSe02 = (Button) getView().findViewById(R.id.button_se_02);

        buttonBgm.setOnClickListener(this);
        buttonSe01.setOnClickListener(this);
        buttonSe02.setOnClickListener(this);

        // Runs last because setSubject needs editTextTitle and the subject placed in the arguments
        // just above.
        initializeSettings();
    }

    /**
     * Each button shows the title stored by an earlier selection, or an empty label when none is
     * stored.
     */
    private void initializeSettings() {
        setButtonBgmTitle();
        setButtonSE1Title();
        setButtonSE2Title();

        setSubject();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // resultCode and data are not read; each case only re-reads the stored title for that slot
        // from preferences.
        switch (requestCode) {
            case REQUEST_BGM :
                setButtonBgmTitle();
                break;
            case REQUEST_SE1 :
                setButtonSE1Title();
                break;
            case REQUEST_SE2 :
                setButtonSE2Title();
                break;
        }
    }

    private void setSubject() {
        Bundle arguments = getArguments();

        // When no subject was set, getString returns null and the EditText is shown empty.
        String subject = arguments.getString("MESSAGE_SUBJECT");
        editTextTitle.setText(subject);
    }

    // SE2を再設定した時にボタンの表示を設定する。
    private void setButtonSE2Title() {
        ((Button) getView().findViewById(R.id.button_se_02)).setText(mResource.getSharedPreference().getString("voice_message_se_02_title", ""));
    }

    // SE1を再設定した時にボタンの表示を設定する。
    private void setButtonSE1Title() {
        ((Button) getView().findViewById(R.id.button_se_01)).setText(mResource.getSharedPreference().getString("voice_message_se_01_title", ""));
    }

    // BGMを再設定した時にボタンの表示を設定する。
    private void setButtonBgmTitle() {
        ((Button) getView().findViewById(R.id.button_bgm)).setText(mResource.getSharedPreference().getString("voice_message_bgm_title", ""));
    }

    @Override
    public void onClick(View v) {
        // The back icon and the left button both close this screen.
        switch (v.getId()){
            case R.id.navigationBarBackIcon:
            case R.id.navigationBarLeftButton:
                popBackStack();
                break;
            case R.id.button_bgm :
                goBgmSelect();
                break;
            case R.id.button_se_01 :
                goSeSelect(1);
                break;
            case R.id.button_se_02 :
                goSeSelect(2);
                break;
            case R.id.button_submit:
                requestAudioRecorder();
                break;

        }
    }

    // 実際にレコーダーに飛ぶ。
    public void goRecorder() {
        // Saves the typed title under the same key that the BGM and SE paths also write, so the
        // preference holds the text as it was when the screen was left.
        mResource.putPreferenceString("voice_message_title", editTextTitle.getText().toString());
        Fragment fragment = new SoundRecorderFragment();
        // Hands over the same bundle, including any default subject added in onActivityCreated.
        fragment.setArguments(getArguments());
        pushFragment(fragment);
    }

    private void requestAudioRecorder() {

        // Granted leads straight to the recorder. If an earlier request was denied and a rationale
        // is due, only a toast is shown and no new request is made. Otherwise a dialog explains
        // the need first.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.RECORD_AUDIO)) {
                Toast.makeText(getContext(), "マイクの利用が許可されていません。アプリ管理で【マイク利用の許可が必要です】", Toast.LENGTH_LONG).show();
            }
            else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("マイクの利用について");
                builder.setMessage("音声メッセージを作成するためには、次の画面で、かつうらメイトに音声の録音を許可する必要があります。\n"
                        + "許可しない場合は、音声メッセージの作成ができません。");
                builder.setPositiveButton("ＯＫ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Uses the fragment's own requestPermissions, so the answer comes back to
                        // this fragment's onRequestPermissionsResult.
                        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_CODE_PERMISSION);
                    }
                });
                // Dismissing the dialog without pressing OK makes no permission request, and the
                // user stays on the form.
                builder.setCancelable(true);
                builder.create().show();
            }
        } else {
            goRecorder();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION:
                // An interrupted request can deliver an empty array; a denial simply leaves the
                // user on the form.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    goRecorder();
                }
                return;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void goBgmSelect() {
        mResource.putPreferenceString("voice_message_title", editTextTitle.getText().toString());
        Intent intent = new Intent(getActivity(), SoundFormBgmSelectActivity.class);
        // The result returns with REQUEST_BGM, which refreshes only the BGM button.
        startActivityForResult(intent, REQUEST_BGM);
    }

    public void goSeSelect(int seNumber) {
        mResource.putPreferenceString("voice_message_title", editTextTitle.getText().toString());
        Intent intent = new Intent(getActivity(), SoundFormSeSelectActivity.class);
        // The SE number is both the extra telling the activity which slot to fill and the request
        // code, so 2 maps back to REQUEST_SE2.
        intent.putExtra("se_no", seNumber);
        startActivityForResult(intent, seNumber);
    }

    private void setNavigationBarTitle(String groupName, boolean showUserNames) {
        String userNames = mResource.getSharedPreference().getString("voice_message_to_user_names", "");
        if (userNames.equals("all")) userNames = "全員";
        // Joins the group and user names with one space, replacing the stored "all" with "全員".
        mNavigationBar.setTitleText(String.format("%s %s", groupName, userNames));
    }

    /**
     * An inner class, so its callback writes through the enclosing fragment's mResource.
     */
    public class GetRecipientUserNamesQueryHandler extends AsyncQueryHandler {

        public GetRecipientUserNamesQueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            super.onQueryComplete(token, cookie, cursor);
            String result = "";
            // A null or empty cursor stores an empty string, replacing any names written earlier.
            if (cursor != null && cursor.getCount() > 0) {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    int index = cursor.getColumnIndex("name");
                    // Each name is followed by a comma, so rows "A" and "B" store "A,B," with a
                    // trailing comma.
                    result = result + cursor.getString(index);
                    result = result + ",";
                }
            }
            mResource.putPreferenceString("voice_message_to_user_names", result);
            String group_id = mResource.getSharedPreference().getString("voice_message_to_group_id", null);
        }
    }
}
