/*
 * Registers a user from a single form screen. registButtonPressed, after the parent's own
 * handling, copies the form fields inherited from RegisterFragment into a new UserBasic, puts it
 * under "USER" in a fresh bundle and restarts the registration loader with it. saveAuthenticate
 * overrides the parent's version and stores credentials read back from the same text fields.
 * onActivityCreated sets the navigation bar title.
 */
package jp.belmelia.android.katsuuramate.fragment.user;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.object.User.UserBasic;
import jp.belmelia.android.katsuuramate.task.GroupairRegisterLoaderCallbacks;
import jp.belmelia.android.katsuuramate.task.UserRegisterAsyncTaskLoader;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;
import jp.belmelia.android.katsuuramate.view.NavigationBar;

/**
 * 会員メール登録画面タブのフラグメントです。
 *
 */
public class RegisterByMailFragment extends RegisterFragment implements GroupairRegisterLoaderCallbacks {

    private static final String TAG = "RegisterByMailFragment";

    /**
    * onCreateView.
    *
    * @param inflater inflater.
    * @param container container.
    * @param savedInstanceState save instance state.
    */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_register_02_area,
                container, false);

        return view;
    }

    /**
    * onActivityCreated.
    *
    * @param savedInstanceState save instance state.
    */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // ナビゲーションバーを設定します。
        NavigationBar navigationBar = (NavigationBar) getView().findViewById(R.id.navigationBar1);
        navigationBar.setTitleText(getString(R.string.str_register_by_mail));
    }


    @Override
    protected void registButtonPressed() {
        // The parent's handling runs first, before the user is built and the loader started.
        super.registButtonPressed();

        Bundle bundle = new Bundle();
        UserBasic user = new UserBasic();
        user.setMailAddress(mailEditText.getText().toString().trim());
        user.setPassword(passwordEditText.getText().toString().trim());
        // Same 1900 offset as the year spinner in the step flow: position 85 becomes 1985.
        user.setBirthYear(birthYearSpinner.getSelectedItemPosition() + 1900);
        user.setReceiveMail(receiveMailToggle.isChecked());
        user.setEnablePushNotification(enablePushToggle.isChecked());
        // No control here sets these two, so users registered from this screen start with
        // auto-play and immediate mail notification on.
        user.setAutoPlay(true);
        user.setMailNotifyImmediately(true);

        // 入力内容を渡して登録処理を開始する
        bundle.putParcelable("USER", user);
        getLoaderManager().restartLoader(
                UserRegisterAsyncTaskLoader.ID, bundle, new RegisterLoader(this));
    }

    @Override
    protected void saveAuthenticate() {
        ResourceUtil resourceUtil = ResourceUtil.getInstance(getActivity());
        // Values are trimmed as in registButtonPressed, so what is stored matches what was sent
        // for registration.
        String mailAddress = mailEditText.getText().toString();
        String password = passwordEditText.getText().toString();
        resourceUtil.putPreferenceStringCrypted("mailaddress", mailAddress.trim());
        resourceUtil.putPreferenceStringCrypted("password", password.trim());

    }

}
