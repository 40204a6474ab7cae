/*
 * Lets the user leave the city-related groups. A confirmation dialog leads to a background
 * withdraw call. On success the user record is downloaded again, a group-list-update broadcast is
 * sent and the app returns to the top screen. The navigation bar's back controls pop this screen
 * off the fragment back stack.
 */
package jp.belmelia.android.katsuuramate.fragment.menu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.fragment.BaseFragment;
import jp.belmelia.android.katsuuramate.manager.UserManager;
import jp.belmelia.android.katsuuramate.view.NavigationBar;

/**
 * 勝浦市関連グループからの退会画面.
 */
public class WithdrawHomeGroupFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = WithdrawHomeGroupFragment.class.getSimpleName();

    private NavigationBar mNavigationBar;
    /**
     * Created with the fragment, so it posts to the looper of the constructing thread; it defers
     * the jump to the top screen until onPostExecute has returned.
     */
    private Handler mHandler = new Handler();

    public WithdrawHomeGroupFragment() {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_withdraw_home_group, container, false);

        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are looked up here rather than in onCreateView, because getView only returns the
        // layout after onCreateView has returned.
        Button withdrawButton = (Button)this.getView().findViewById(R.id.withdrawButton);
        withdrawButton.setOnClickListener(this);

        this.mNavigationBar = (NavigationBar) getView().findViewById(R.id.navigationBar1);
        this.mNavigationBar.showBackButton(this);
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.navigationBarLeftButton:
            case R.id.navigationBarBackIcon:
                getFragmentManager().popBackStack();
                break;
            case R.id.withdrawButton:
                confirmWithdraw();
                break;
        }
    }

    private void confirmWithdraw() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("転出確認");
        builder.setMessage("勝浦市関連のグループから退会手続をおこないます");
        builder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                execWithdraw();
            }
        });
        // A null listener lets "no" just close the dialog without withdrawing.
        builder.setNegativeButton("いいえ", null);
        builder.setCancelable(true);
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void execWithdraw() {
        showLoadingDialog(false);
        final UserManager userManager = new UserManager(getActivity());

        new AsyncTask<Void, Void, Void>() {

            // 退会する.
            boolean succeeded = false;
            @Override
            protected Void doInBackground(Void[] objects) {
                try {
                    succeeded = userManager.withdrawHomeGroup();
                    // The user is downloaded again only after a successful withdraw. succeeded
                    // reflects the withdraw call alone, so if this download throws, the success
                    // path below still runs.
                    if (succeeded) userManager.downloadUser();
                } catch (Exception e) {
                    hideLoadingDialog();
                    showToast(e.getMessage());
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void dummy) {
                // The loading dialog is hidden on every completion; when succeeded is false
                // nothing else happens.
                hideLoadingDialog();
                if (succeeded) {
                    showToast("退会処理が完了しました");

                    Intent intent = new Intent();
                    // Receivers must register for this exact action string to refresh their group
                    // lists.
                    intent.setAction("ACTION_GROUP_LIST_NEED_UPDATE");
                    getActivity().sendBroadcast(intent);

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showTopFragment();
                        }
                    });
                }
            }
        }.execute();
    }
}
