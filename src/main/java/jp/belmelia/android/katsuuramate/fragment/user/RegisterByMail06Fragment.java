/*
 * Lets the user choose whether messages auto-play, then submits the registration. Two image
 * buttons set the autoPlay field and toggleButton swaps their images so one shows as enabled; the
 * starting value comes from the "USER" UserBasic in the arguments. Next opens a confirmation
 * dialog whose text depends on autoPlay, and confirming stores the flag on the user and restarts
 * the registration loader with the arguments bundle. RegisterLoader forwards the result to
 * RegisterCallbacks, which hides the loading dialog, toasts a RegisterException, and on success
 * stores the credentials and pushes RegisteredFragment.
 */
package jp.belmelia.android.katsuuramate.fragment.user;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.fragment.BaseFragment;
import jp.belmelia.android.katsuuramate.object.User.UserBasic;
import jp.belmelia.android.katsuuramate.task.AsyncResult;
import jp.belmelia.android.katsuuramate.task.GroupairRegisterLoaderCallbacks;
import jp.belmelia.android.katsuuramate.task.UserRegisterAsyncTaskLoader;
import jp.belmelia.android.katsuuramate.util.Log;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;
import jp.belmelia.android.katsuuramate.view.NavigationBar;

public class RegisterByMail06Fragment extends BaseFragment implements GroupairRegisterLoaderCallbacks {
    private static final String TAG = "RegisterByMail06Fragment";

    private ImageButton buttonAutoPlayOn;
    private ImageButton buttonAutoPlayOff;
    /**
     * Current choice; seeded from the user's stored value in onCreateView and read both when the
     * dialog text is built and when the user confirms.
     */
    private boolean autoPlay;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_register_06_notification, container, false);

        buttonAutoPlayOn  = (ImageButton)v.findViewById(R.id.buttonAutoPlayOn);
        buttonAutoPlayOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is updated before toggleButton so the dialog later reads the same
                // choice the images show.
                autoPlay = true;
                toggleButton(autoPlay);
            }
        });
        buttonAutoPlayOff = (ImageButton)v.findViewById(R.id.buttonAutoPlayOff);
        buttonAutoPlayOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                autoPlay = false;
                toggleButton(autoPlay);
            }
        });

        // 呼び出し元から送られたデータを取得してデフォルトの値と合わせる
        Bundle bundle = getArguments();
        UserBasic user = bundle.getParcelable("USER");
        autoPlay = user.getAutoPlay();
        // Brings the images in line with the seeded value before the user touches anything.
        toggleButton(autoPlay);

        Button buttonNext = (Button) v.findViewById(R.id.buttonNext);
        buttonNext.setOnClickListener(new View.OnClickListener() {
            // 次へボタン押下
            @Override
            public void onClick(View v) {
                onButtonTouched();
            }
        });

        Button buttonBack = (Button) v.findViewById(R.id.buttonBack);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            // 戻るボタン押下
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        return v;
    }

    /**
     * Registration does not start here; it starts only from the dialog's positive button, so
     * nothing is submitted until the user confirms.
     */
    public void onButtonTouched() {
        // ダイアログで自動再生の説明を表示してOKなら登録
        String message = (autoPlay?
                "自動再生機能を使用します。自動再生メッセージは最大音量で再生されます。\nイヤホン利用時の音量制限はご使用の端末説明書をご確認下さい。":
                "災害時など緊急時には、設定に関わらず自動再生機能を利用した緊急メッセージが再生されます。\n自動再生メッセージは最大音量で再生されます。イヤホン利用時の音量制限はご使用の端末説明書をご確認下さい。");
        // The message is chosen once, when the dialog is built: with auto-play on it says messages
        // play at full volume, with it off it warns that emergency messages still auto-play
        // regardless of the setting.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("自動再生の設定");
        builder.setMessage(message);
        builder.setPositiveButton("登録する", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Bundle bundle = getArguments();
                UserBasic user = bundle.getParcelable("USER");
                // Toggling the buttons alone never touches the user; the flag is written here, at
                // confirmation.
                user.setAutoPlay(autoPlay);
                // restartLoader discards any existing loader with this ID and creates a new one
                // from this bundle, so each confirmation starts a fresh registration instead of
                // re-delivering an earlier result.
                getLoaderManager().restartLoader(
                        UserRegisterAsyncTaskLoader.ID, bundle, new RegisterLoader(RegisterByMail06Fragment.this));
            }
        });
        // A null listener means "戻る" just closes the dialog; with setCancelable(true) the back key
        // also closes it, and neither path registers.
        builder.setNegativeButton("戻る", null);
        builder.setCancelable(true);
        builder.create().show();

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
        navigationBar.setTitleText("登録（5/5）");
    }

    /**
     * Sets both images together so one reads enabled and the other disabled; mode true highlights
     * the on button.
     */
    private void toggleButton(boolean mode) {
        if( mode ){
            buttonAutoPlayOn.setImageResource(R.drawable.btn_autoplay_on_enable);
            buttonAutoPlayOff.setImageResource(R.drawable.btn_autoplay_off_disable);
        }
        else{
            buttonAutoPlayOn.setImageResource(R.drawable.btn_autoplay_on_disable);
            buttonAutoPlayOff.setImageResource(R.drawable.btn_autoplay_off_enable);
        }
        return;
    }

    // 登録結果コールバック
    @Override
    public void RegisterCallbacks(AsyncResult<Boolean> result) {
        Log.d(TAG, "RegisterCallbacks#result.exception = " + result.getException());
        Log.d(TAG, "RegisterCallbacks#result.data = " + result.getData());

        // Dismissed before the result is examined, so the loading dialog closes on success and
        // failure alike.
        hideLoadingDialog();
        // Only RegisterException messages reach the user as a toast; any other exception is only
        // logged above.
        if( (result.getException() != null)
                && (result.getException() instanceof UserRegisterAsyncTaskLoader.RegisterException)) {
            Toast.makeText(getActivity(), result.getException().getMessage(), Toast.LENGTH_LONG).show();
        }

        // Success depends only on the data flag, independent of the toast branch: credentials are
        // stored and the completion screen pushed only when it is true.
        if( result.getData() ) {
            // 登録完了
            saveAuthenticate();
            showRegistered();
        }
    }

    /**
     * Reads the credentials from the "USER" in the arguments, the values entered in earlier steps,
     * and passes them to ResourceUtil.putPreferenceStringCrypted under the keys "mailaddress" and
     * "password".
     */
    protected void saveAuthenticate() {
        // 呼び出し元から送られたデータを取得する
        Bundle bundle = getArguments();
        UserBasic user = bundle.getParcelable("USER");

        ResourceUtil resourceUtil = ResourceUtil.getInstance(getActivity());
        resourceUtil.putPreferenceStringCrypted("mailaddress", user.getMailAddress());
        resourceUtil.putPreferenceStringCrypted("password", user.getPassword());

    }

    protected void showRegistered() {
        // Posting to mHandler defers the fragment push to a later message instead of running it
        // inside the loader's result callback.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                RegisteredFragment fragment = new RegisteredFragment();
                pushFragment(fragment);
            }
        });
    }

    /**
     * 登録処理LoaderCallbacks。
     */
    protected class RegisterLoader implements LoaderManager.LoaderCallbacks<AsyncResult<Boolean>> {

        /**
         * Receiver of the loader result; in this file it is the enclosing fragment.
         */
        private GroupairRegisterLoaderCallbacks mInterface;

        public RegisterLoader(GroupairRegisterLoaderCallbacks inter){
            mInterface = inter;
        }

        /**
         * 登録処理のローダーを生成します。
         */
        @Override
        public Loader<AsyncResult<Boolean>> onCreateLoader(int loaderId, Bundle bundle) {
            // The bundle is the one given to restartLoader, carrying the "USER" entry the loader
            // registers.
            return new UserRegisterAsyncTaskLoader(getActivity(), bundle);
        }

        @Override
        public void onLoaderReset(Loader<AsyncResult<Boolean>> arg0) {
            // 特になにもしません
        }

        /**
         * 読み込み完了後に結果をコールバックへ渡します。
         * result 取得結果
         */
        @Override
        public void onLoadFinished(Loader<AsyncResult<Boolean>> loader,
                                   AsyncResult<Boolean> result) {
            // Hands the result straight on, so all result handling lives in RegisterCallbacks.
            mInterface.RegisterCallbacks(result);
        }
    }
}
