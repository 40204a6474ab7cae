/*
 * Runs a user sign-up screen: it binds a birth-year spinner, two toggles, a terms-of-use button
 * and a register button, and routes every click through one onClick switch. Login and registration
 * run through LoaderManager; the inner LoginLoader and RegisterLoader classes create the loaders
 * and hand each AsyncResult back to LoginCallbacks or RegisterCallbacks on this fragment. A failed
 * login with LoginException reveals the registration form, a successful registration swaps in
 * RegisteredFragment, and any finished loader of the other callback interface opens
 * TabLayoutActivity. registButtonPressed and saveAuthenticate only show a dialog or do nothing
 * here; both are protected and can be overridden.
 */
package jp.belmelia.android.katsuuramate.fragment.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.List;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.TabLayoutActivity;
import jp.belmelia.android.katsuuramate.fragment.BaseFragment;
import jp.belmelia.android.katsuuramate.fragment.dialog.WebViewDialogFragment;
import jp.belmelia.android.katsuuramate.object.User.UserBase;
import jp.belmelia.android.katsuuramate.task.AsyncResult;
import jp.belmelia.android.katsuuramate.task.GroupairRegisterLoaderCallbacks;
import jp.belmelia.android.katsuuramate.task.LoginAsyncTaskLoader;
import jp.belmelia.android.katsuuramate.task.UserRegisterAsyncTaskLoader;
import jp.belmelia.android.katsuuramate.task.loader.GroupairLoaderCallback;
import jp.belmelia.android.katsuuramate.util.Log;
import jp.belmelia.android.katsuuramate.util.Utility;
import jp.belmelia.android.katsuuramate.view.NavigationBar;

public class RegisterFragment extends BaseFragment implements View.OnClickListener,
        LoginLoaderCallbacks, GroupairRegisterLoaderCallbacks, AdapterView.OnItemSelectedListener, GroupairLoaderCallback {

    private static final String TAG = "RegisterFragment";
    /**
     * Created when the fragment is constructed, so it posts to that thread's looper;
     * showRegistered relies on it to run view work on that thread.
     */
    protected Handler mHandler = new Handler();

    protected TextView loginMethodTextView;
    protected EditText nameEditText;
    protected Spinner prefectureSpinner;
    protected Spinner birthYearSpinner;
    protected EditText mailEditText;
    protected EditText passwordEditText;
    protected ToggleButton receiveMailToggle;
    protected ToggleButton enablePushToggle;
    protected TextView birthYearTextView;
    protected LinearLayout passwordLayout;
    protected View registerMainContainer;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Needs the view returned by onCreateView, so these lookups belong in onActivityCreated or
        // later, when getView() is no longer null.
        Button btn01 = (Button) getView().findViewById(R.id.useOfTermsButton);
        Button btn02 = (Button) getView().findViewById(R.id.registButton);
        Button btn03 = (Button) getView().findViewById(R.id.birthYearButton);
        Button btn04 = (Button) getView().findViewById(R.id.receiveMailButton);
        Button btn05 = (Button) getView().findViewById(R.id.enablePushNotificationButton);
        // All five buttons share this fragment as their listener; onClick tells them apart by view
        // id.
        btn01.setOnClickListener(this);
        btn02.setOnClickListener(this);
        btn03.setOnClickListener(this);
        btn04.setOnClickListener(this);
        btn05.setOnClickListener(this);

        List<String> yearlist = new ArrayList<String>();
        // Builds 112 entries, 1900 through 2011, because the upper bound is exclusive.
        for (int i = 1900; i < 2012; i++) {
            yearlist.add(String.valueOf(i));
        }

        // ArrayAdapterの準備
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_textview, yearlist);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Spinnerの表示設定
        birthYearSpinner = (Spinner) getView().findViewById(R.id.birthYearSpinner);
        birthYearSpinner.setAdapter(adapter);
        birthYearSpinner.setOnItemSelectedListener(this);
        // Index 70 is 1900 + 70 = 1970; changing the start year of the list changes which year
        // this index selects.
        birthYearSpinner.setSelection(70); // デフォルト1970年

        passwordLayout = (LinearLayout) getView().findViewById(R.id.passwordLayout);
        mailEditText = (EditText) getView().findViewById(R.id.editText_mailaddress);
        passwordEditText = (EditText) getView().findViewById(R.id.editText_password);
        receiveMailToggle = (ToggleButton) getView().findViewById(R.id.receiveMailToggleButton);
        enablePushToggle = (ToggleButton) getView().findViewById(R.id.enablePushNotificationToggleButton);
        birthYearTextView = (TextView) getView().findViewById(R.id.birthYearTextView);
        registerMainContainer = getView().findViewById(R.id.registerMainContainer);
    }

    @Override
    public void onClick(View v) {

        Log.d(TAG, "onClick " + v);

        switch (v.getId()) {
            case R.id.birthYearButton:
                // The row buttons forward the tap with performClick, so tapping a row opens the
                // spinner's dropdown or flips the toggle as if the control itself were tapped.
                birthYearSpinner.performClick();
                break;
            case R.id.receiveMailButton:
                receiveMailToggle.performClick();
                break;
            case R.id.enablePushNotificationButton:
                enablePushToggle.performClick();
                break;
            case R.id.useOfTermsButton:
                this.showTermOfService();
                break;
            case R.id.registButton:
                this.registButtonPressed();
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        // Reads the selected item instead of using position, giving the year as a string, e.g.
        // "1970" for position 70, which is copied into birthYearTextView.
        String item = parent.getSelectedItem().toString();

        switch (parent.getId()) {
            case R.id.birthYearSpinner:
                birthYearTextView.setText(item);
                break;
        }
    }

    // 利用規約の確認用
    protected void showTermOfService() {
        // The address is the base URL from Utility followed by the path stored in the string
        // resource.
        String url = Utility.getBaseUrl(getActivity()) + getString(R.string.uri_path_term_of_use);
        showWebViewDialog(url);
    }

    protected void showMemberTerms() {
        String url = Utility.getBaseUrl(getActivity()) + getString(R.string.uri_path_term_of_member);
        showWebViewDialog(url);
    }

    private void showWebViewDialog(String url) {

        final FragmentTransaction ft = getFragmentManager().beginTransaction();
        // A dialog already shown under this tag is removed in the same transaction that adds the
        // new one, so repeated taps replace the dialog instead of stacking copies.
        Fragment dialog = getFragmentManager().findFragmentByTag("WebViewDialogFragment");

        if (dialog != null)
            ft.remove(dialog);

        Bundle args = new Bundle();
        args.putString("URL", url);
        WebViewDialogFragment newFragment = new WebViewDialogFragment();
        newFragment.setArguments(args);
        // show adds the dialog to ft under the tag and commits the transaction.
        newFragment.show(ft, "WebViewDialogFragment");

    }

    protected void registButtonPressed() {

        // Only the loading dialog appears here; RegisterCallbacks and LoginCallbacks hide it again
        // when a loader reports back.
        showLoadingDialog();
    }

    protected void showTabLayoutActivity() {
        Intent intent = new Intent(getActivity(), TabLayoutActivity.class);
        // REORDER_TO_FRONT brings an existing TabLayoutActivity forward instead of starting a
        // second one, and finish then removes the activity hosting this fragment.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        getActivity().finish();
    }

    /**
     * Empty here; LoginCallbacks and RegisterCallbacks call it on success, so an override runs at
     * exactly those points.
     */
    protected void saveAuthenticate() {
    }

    protected void showRegistered() {
        // The work is posted to mHandler rather than run inline, so the keyboard is hidden and the
        // fragment pushed from the handler's thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputMethodManager = (InputMethodManager) RegisterFragment.this.getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is closed with this view's window token before the form is replaced
                // by RegisteredFragment.
                inputMethodManager.hideSoftInputFromWindow(RegisterFragment.this.getView()
                        .getWindowToken(), 0);

                RegisteredFragment fragment = new RegisteredFragment();
                RegisterFragment.this.pushFragment(fragment);
            }
        });
    }

    protected void login(UserBase user) {

        Bundle bundle = new Bundle();
        bundle.putParcelable("USER", user);

        // restartLoader drops any earlier loader with this id, so each call starts a fresh login
        // with the given user instead of returning a cached result.
        getLoaderManager().restartLoader(LoginAsyncTaskLoader.ID, bundle,
                new LoginLoader(this));

    }

    /**
     * Adapts LoaderManager callbacks to LoginLoaderCallbacks: the loader gets the bundle passed to
     * restartLoader, and its result goes straight to LoginCallbacks.
     */
    protected class LoginLoader implements LoaderManager.LoaderCallbacks<AsyncResult<Boolean>> {

        private LoginLoaderCallbacks mInterface;

        public LoginLoader(LoginLoaderCallbacks loaderInterface) {
            mInterface = loaderInterface;
        }

        @Override
        public Loader<AsyncResult<Boolean>> onCreateLoader(int id, Bundle args) {
            return new LoginAsyncTaskLoader(getActivity(), args);
        }

        @Override
        public void onLoadFinished(Loader<AsyncResult<Boolean>> loader,
                AsyncResult<Boolean> result) {
            mInterface.LoginCallbacks(result);
        }

        @Override
        public void onLoaderReset(Loader<AsyncResult<Boolean>> loader) {

        }

    }

    /**
     * Same bridge for registration: UserRegisterAsyncTaskLoader receives the loader arguments and
     * its result goes to RegisterCallbacks.
     */
    protected class RegisterLoader implements LoaderManager.LoaderCallbacks<AsyncResult<Boolean>> {

        private GroupairRegisterLoaderCallbacks mInterface;

        public RegisterLoader(GroupairRegisterLoaderCallbacks loaderInterface) {
            mInterface = loaderInterface;
        }

        @Override
        public Loader<AsyncResult<Boolean>> onCreateLoader(int id, Bundle args) {
            return new UserRegisterAsyncTaskLoader(getActivity(), args);
        }

        @Override
        public void onLoadFinished(Loader<AsyncResult<Boolean>> loader,
                AsyncResult<Boolean> result) {
            mInterface.RegisterCallbacks(result);
        }

        @Override
        public void onLoaderReset(Loader<AsyncResult<Boolean>> loader) {
        }
    }

    /**
     * Navigation UIと登録フォームを出す。
     */
    protected void showRegisterForm() {

        // Shows the navigation bar with the social-registration title and makes the main form
        // container visible; LoginCallbacks calls this after a LoginException.
        NavigationBar nb = (NavigationBar) getView().findViewById(R.id.navigationBar1);
        nb.setTitleText(getString(R.string.str_register_by_social));
        nb.setVisibility(View.VISIBLE);
        registerMainContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void RegisterCallbacks(AsyncResult<Boolean> result) {

        Log.d(TAG, "RegisterCallbacks#result.exception = " + result.getException());
        Log.d(TAG, "RegisterCallbacks#result.data = " + result.getData());

        // The dialog is hidden first, so it closes on every outcome, error or not.
        hideLoadingDialog();

        Exception exception = result.getException();

        if (exception != null) {
            // Only RegisterException messages are shown to the user; any other exception is logged
            // above and then passes with no message.
            if (exception instanceof UserRegisterAsyncTaskLoader.RegisterException) {
                Toast.makeText(getActivity(), result.getException().getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        // A true result saves authentication before moving on to the registered screen.
        if (result.getData()) {
            saveAuthenticate();
            showRegistered();
        }
    }

    @Override
    public void LoginCallbacks(AsyncResult<Boolean> result) {

        Log.trace();

        hideLoadingDialog();

        // On success only saveAuthenticate runs; a false result with no exception does nothing
        // more.
        if (result.getData()) {

            saveAuthenticate();

        } else {
            // ログインエラー発生
            // 新規登録
            if (result.getException() != null) {
                // LoginException is taken as the cue to show the registration form; any other
                // exception produces the generic error toast.
                if (result.getException() instanceof LoginAsyncTaskLoader.LoginException) {
                    showRegisterForm();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.error_message_other), Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    @Override
    public void onLoaderFinished(Loader<AsyncResult<?>> loader, AsyncResult<?> result) {
        Log.trace();
        // Opens TabLayoutActivity whenever this loader finishes, whatever the result holds.
        showTabLayoutActivity();
    }

    @Override
    public void onLoaderReset(Loader<AsyncResult<?>> arg0) {
        Log.trace();
    }

}
