/*
 * Supplies shared behaviour for the app's plain fragments: it hides the soft keyboard and starts a
 * one-thread executor once the activity exists, shows and hides a loading dialog and toasts
 * through a Handler, and navigates between fragments. Navigation goes to TabLayoutActivity when
 * that is the host; otherwise it replaces the view with id content and uses the back stack, and
 * onCreateAnimation turns the open and close transitions into slide animations. Loading-dialog
 * calls are posted to mHandler, so they run in order on its Looper thread and read and write
 * mLoadingDialogFragment there. enqueueRunnable needs onActivityCreated to have run first.
 */
package jp.belmelia.android.katsuuramate.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.TabLayoutActivity;
import jp.belmelia.android.katsuuramate.activity.WebViewActivity;
import jp.belmelia.android.katsuuramate.fragment.dialog.LoadingDialogFragment;
import jp.belmelia.android.katsuuramate.util.FragmentUtils;
import jp.belmelia.android.katsuuramate.util.Log;

public class BaseFragment extends Fragment {

    private static final String TAG = "BaseFragment";

    /**
     * Bound to the Looper of the thread that constructs the fragment. Posting through it lets the
     * UI helpers below be called from a worker thread, such as the one behind enqueueRunnable,
     * provided the fragment was built on the main thread.
     */
    protected Handler mHandler = new Handler();
    /**
     * Non-null from the moment a loading dialog is created until hideLoadingDialog clears it;
     * while it is non-null, showLoadingDialog creates no second dialog.
     */
    private LoadingDialogFragment mLoadingDialogFragment;

    private ExecutorService mExecutorService;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getView() must be non-null here, so a subclass must return a view from onCreateView;
        // hiding with the view's window token closes any soft keyboard showing for this window.
        InputMethodManager inputManager = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        inputManager.hideSoftInputFromWindow(getView().getWindowToken(),
                InputMethodManager.RESULT_UNCHANGED_SHOWN);
        // With one worker thread, tasks from enqueueRunnable run one at a time in submission
        // order; a pool shut down by an earlier onDestroy is replaced, not reused.
        if (mExecutorService == null || mExecutorService.isShutdown()) {
            mExecutorService = Executors.newFixedThreadPool(1);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts the running task and discards queued ones, so submitted tasks can
        // be cut off when the fragment is destroyed.
        if(mExecutorService != null){
            mExecutorService.shutdownNow();
        }
    }

    protected void showLoadingToast(){
        // Sends a broadcast that carries only an action and no extras; when the fragment is
        // detached there is no activity and nothing is sent.
        Intent intent = new Intent();
        intent.setAction("ACTION_START_LOADING");
        if(getActivity() != null){
            getActivity().sendBroadcast(intent);
        }
    }

    protected void hideLoadingToast(){
        Intent intent = new Intent();
        intent.setAction("ACTION_STOP_LOADING");
        if(getActivity() != null){
            getActivity().sendBroadcast(intent);
        }
    }

    protected void showLoadingDialog() {
        // This overload shows a dialog the user cannot cancel.
        showLoadingDialog(false);
    }

    protected synchronized void showLoadingDialog(final boolean cancelable) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The fragment may be detached by the time the posted runnable runs; in that case
                // nothing is shown.
                if (getFragmentManager() == null) {
                    return;
                }

                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                if (transaction == null) {
                    return;
                }

                // Removing a leftover dialog with the same tag only takes effect if show below
                // commits this transaction, and that happens only when no dialog is tracked.
                Fragment fragment = getFragmentManager().findFragmentByTag(LoadingDialogFragment.TAG);
                if (fragment != null) {
                    transaction.remove(fragment);
                }
                if (mLoadingDialogFragment == null) {
                    mLoadingDialogFragment = new LoadingDialogFragment();
                    mLoadingDialogFragment.setCancelable(cancelable);
                    // show adds the dialog to this transaction and commits it.
                    mLoadingDialogFragment.show(transaction, LoadingDialogFragment.TAG);
                }
            }
        });
    }

    protected synchronized void hideLoadingDialog() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getFragmentManager() == null) {
                    return;
                }
                // Removal uses commitAllowingStateLoss, so it still works after state was saved;
                // clearing the field lets the next showLoadingDialog create a fresh dialog.
                if(mLoadingDialogFragment != null) {
                    getFragmentManager().beginTransaction().remove(mLoadingDialogFragment).commitAllowingStateLoss();
                    mLoadingDialogFragment = null;
                }
            }
        });
    }


    protected void pushFragment(Fragment fragment) {
        pushFragment(fragment, null);
    }

    /**
     * Inside TabLayoutActivity the tag is dropped and the tab activity places the fragment.
     * Otherwise the new fragment replaces the content container and the step goes on the back
     * stack, so popBackStack brings back the current one. TRANSIT_FRAGMENT_OPEN makes
     * onCreateAnimation choose the slide-from-right pair, and commit throws IllegalStateException
     * after the activity has saved its state.
     */
    protected void pushFragment(Fragment fragment, String tag) {
        if (getActivity() instanceof TabLayoutActivity) {
            ((TabLayoutActivity) getActivity()).pushFragment(fragment);
        } else {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();

            if (tag == null) {
                transaction.replace(R.id.content, fragment);
            } else {
                transaction.replace(R.id.content, fragment, tag);
            }

            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    protected void popBackStack() {
        if (getActivity() instanceof TabLayoutActivity) {
            ((TabLayoutActivity) getActivity()).popBackStack();
        } else {
            // With an empty back stack there is nothing to return to, so the activity itself is
            // finished.
            if(getFragmentManager().getBackStackEntryCount() == 0){
                getActivity().finish();
            }else{
                getFragmentManager().popBackStack();
            }
        }
    }

    protected void showToast(int resId) {
        try {
            // getString throws IllegalStateException when the fragment is not attached; the toast
            // is then skipped and only logged.
            showToast(getString(resId));
        } catch (IllegalStateException e) {
            Log.e(TAG, "not attached activity", e);
        }
    }

    protected void showToast(final String text) {
        // A fragment that is not added has no activity, so the toast is skipped; otherwise it is
        // posted and shown for Toast.LENGTH_LONG.
        if(isAdded()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
                }
            });
        }
    }



    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // This is a static switch: while it is set, every transition gets an empty animation of
        // zero duration, so fragments change instantly.
        if (FragmentUtils.sDisableFragmentAnimations) {
            Animation a = new Animation() {};
            a.setDuration(0);
            return a;
        }

        // Forward navigation slides the new fragment in from the right and the old one out to the
        // left; popping (CLOSE) mirrors this. Any other transit gets the default from super.
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            if (enter) {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.move_in_right);
            } else {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.move_out_left);
            }
        } else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            if (enter) {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.move_in_left);
            } else {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.move_out_right);
            }
        }

        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    protected void showDialog(DialogFragment dialogFragment, String tag) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Any fragment already under the same tag is removed in the same transaction, so one
        // dialog per tag is shown; commitAllowingStateLoss lets this run even after state was
        // saved.
        Fragment fragment = getFragmentManager().findFragmentByTag(tag);
        if (fragment != null) {
            transaction.remove(fragment);
        }
        transaction.add(dialogFragment, tag);
        transaction.commitAllowingStateLoss();
    }

    protected void showTopFragment(){
        FragmentManager fm = getFragmentManager();
        // popBackStack is asynchronous, so the entry count does not drop while the loop runs. One
        // pop is queued per entry; for example, three entries queue three pops and leave the
        // fragment below the whole stack.
        for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
            fm.popBackStack();
        }
    }

    protected void showWebViewActivity(String url, String title){
        // Passes url and title as extras under URL and TITLE, with BACK always set to true.
        Intent meetingIntent = new Intent(getActivity(), WebViewActivity.class);
        Bundle meetingBundle = new Bundle();
        meetingBundle.putString("URL", url);
        meetingBundle.putString("TITLE", title);
        meetingBundle.putBoolean("BACK", true);
        meetingIntent.putExtras(meetingBundle);
        startActivity(meetingIntent);
    }

    protected void enqueueRunnable(Runnable runnable){
        // Throws NullPointerException before onActivityCreated has created the executor; after
        // onDestroy the pool is shut down and submit rejects the task with
        // RejectedExecutionException.
        mExecutorService.submit(runnable);
    }
}
