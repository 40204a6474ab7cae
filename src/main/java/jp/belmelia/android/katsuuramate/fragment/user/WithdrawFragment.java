/*
 * Runs the account withdrawal screen: the back and left navigation buttons pop the back stack, and
 * the withdraw button runs UserManager.withdraw on a background AsyncTask behind a loading dialog.
 * On success the task clears local resources and caches, shows a toast, returns to LoginActivity
 * if the fragment still has an activity, and broadcasts ACTION_AUTHENTICATE through the
 * application context.
 */
package jp.belmelia.android.katsuuramate.fragment.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.LoginActivity;
import jp.belmelia.android.katsuuramate.fragment.BaseFragment;
import jp.belmelia.android.katsuuramate.manager.UserManager;
import jp.belmelia.android.katsuuramate.util.Log;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;
import jp.belmelia.android.katsuuramate.view.NavigationBar;

public class WithdrawFragment extends BaseFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_withdraw, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        NavigationBar bar = (NavigationBar) getView().findViewById(R.id.navigationBar1);
        bar.setTitleText(getString(R.string.title_withdraw));
        // Both the left button and the back icon report to this fragment, and onClick sends either
        // id to popBackStack.
        bar.setLeftButtonOnClickListener(this);
        bar.showBackButton(this);

        Button withdrawButton = (Button) getView().findViewById(R.id.withdrawButton);
        withdrawButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        Log.trace();
        int id = v.getId();

        switch (id) {
        case R.id.navigationBarBackIcon:
        case R.id.navigationBarLeftButton:
            popBackStack();
            break;

        case R.id.withdrawButton:
            withdraw();
            break;

        default:
            break;
        }

    }

    private void withdraw() {

        Log.trace();

        showLoadingDialog(false);
        // The manager and application context are captured before the task starts, so
        // onPostExecute can still use them after the fragment has lost its activity.
        final UserManager userManager = new UserManager(getActivity());
        final Context appContext = getActivity().getApplicationContext();

        new AsyncTask<Void, Void, Void>() {

            // Stays false when withdraw throws, so onPostExecute then only hides the dialog and
            // skips the cleanup and navigation.
            boolean succeeded = false;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Runs off the main thread inside doInBackground; its return value alone
                    // decides whether the follow-up steps in onPostExecute happen.
                    succeeded = userManager.withdraw();
                } catch (Exception e) {
                    hideLoadingDialog();
                    showToast(R.string.error_network_connectivity);
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Runs on the main thread after doInBackground, so the dialog is hidden on every
                // outcome.
                hideLoadingDialog();

                if (succeeded) {
                    // Local stored resources and both caches are removed only after the server
                    // side reports success.
                    ResourceUtil resourceUtil = ResourceUtil.getInstance(appContext);
                    resourceUtil.removeAll();
                    resourceUtil.clearDataCache();
                    resourceUtil.clearImageCache();

                    Toast.makeText(appContext, appContext.getString(R.string.complete_withdraw), Toast.LENGTH_LONG).show();

                    Activity activity = getActivity();
                    // The fragment may have been detached while the task ran, in which case
                    // getActivity returns null and the move to LoginActivity is skipped.
                    if (activity != null) {
                        Intent intent = new Intent();
                        intent.setClass(activity, LoginActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        activity.startActivity(intent);
                        activity.finish();
                    }

                    // The broadcast is sent through the application context, so it is sent even
                    // when the fragment is detached. Receivers of ACTION_AUTHENTICATE get AUTH_ACTION set to 1.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("ACTION_AUTHENTICATE");
                    broadcastIntent.putExtra("AUTH_ACTION", 1);
                    appContext.sendBroadcast(broadcastIntent);
                }
            }

        }.execute();
    }

}
