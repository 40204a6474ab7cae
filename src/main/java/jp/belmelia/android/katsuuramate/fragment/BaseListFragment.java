/*
 * Gives list fragments the same helpers as the plain-fragment base: keyboard hiding and a
 * one-thread executor set up in onActivityCreated, posted loading-dialog and toast calls,
 * tab-aware navigation and slide animations. It also keeps its own saved-state bundle. onStop
 * saves into mSavedOutState when the system has not called onSaveInstanceState, and onCreateView
 * hands that bundle to onCreateViewSafe when no saved state is passed in. Subclasses build their
 * view in onCreateViewSafe instead of onCreateView.
 */
package jp.belmelia.android.katsuuramate.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.TabLayoutActivity;
import jp.belmelia.android.katsuuramate.activity.WebViewActivity;
import jp.belmelia.android.katsuuramate.fragment.dialog.LoadingDialogFragment;
import jp.belmelia.android.katsuuramate.util.FragmentUtils;

public abstract class BaseListFragment extends ListFragment {

    /**
     * Bound to the constructing thread's Looper; loading-dialog and toast work is posted here so
     * it runs on that thread in call order.
     */
    protected Handler mHandler = new Handler();
    /**
     * Non-null while a loading dialog is tracked; showLoadingDialog creates a new one only when it
     * is null.
     */
    private LoadingDialogFragment mLoadingDialogFragment;

    private ExecutorService mExecutorService;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        InputMethodManager inputManager = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Needs a non-null view, which onCreateViewSafe must supply.
        inputManager.hideSoftInputFromWindow(getView().getWindowToken(),
                InputMethodManager.RESULT_UNCHANGED_SHOWN);
        // Single worker thread: enqueued tasks run one at a time; a pool shut down by onDestroy is
        // replaced.
        if (mExecutorService == null || mExecutorService.isShutdown()) {
            mExecutorService = Executors.newFixedThreadPool(1);
        }
    }

    /**
     * State saved in onStop, and whether onSaveInstanceState has been executed or not.
     */
    private Bundle mSavedOutState;
    /**
     * True once state was saved for the current view, whether by the system or by onStop;
     * onCreateView sets it back to false.
     */
    private boolean mInstanceAlreadySaved;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Example: a view is created with the flag false, then stopped without a system save, so
        // onStop stores a bundle; when the view is rebuilt with a null bundle, that stored bundle
        // is used instead.
        if (savedInstanceState == null && mSavedOutState != null) {
            savedInstanceState = mSavedOutState;
        }

        mInstanceAlreadySaved = false;

        return onCreateViewSafe(inflater, container, savedInstanceState);
    }

    /**
     * Receives the possibly substituted bundle and must return the fragment's view, since
     * onActivityCreated reads getView().
     */
    public abstract View onCreateViewSafe(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Also runs when onStop calls it directly, so a second onStop before a new view is created
        // does not save again.
        mInstanceAlreadySaved = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mExecutorService != null){
            // Interrupts a running task and drops queued ones.
            mExecutorService.shutdownNow();
        }
    }

    @Override
    public void onStop() {
        // keep the state ourselves when the system did not save it
        if (!mInstanceAlreadySaved) {
            mSavedOutState = new Bundle();
            // This goes through the subclass's onSaveInstanceState, so whatever it writes is what
            // onCreateView later gets back; it runs before super.onStop.
            onSaveInstanceState(mSavedOutState);
        }

        super.onStop();
    }

    protected void pushFragment(Fragment fragment) {
        pushFragment(fragment, null);
    }

    /**
     * In TabLayoutActivity the tag is ignored; otherwise the content container is replaced and the
     * step is added to the back stack with an open transition, and commit throws
     * IllegalStateException once state is saved.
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
            // An empty back stack finishes the activity instead of popping.
            if(getFragmentManager().getBackStackEntryCount() == 0){
                getActivity().finish();
            }else{
                getFragmentManager().popBackStack();
            }
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {

        // When the static switch is on, a zero-length animation makes transitions instant.
        if (FragmentUtils.sDisableFragmentAnimations) {
            Animation a = new Animation() {};
            a.setDuration(0);
            return a;
        }

        // OPEN slides in from the right and out to the left; CLOSE mirrors it; other transits use
        // super.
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


    /**
     * No overload without arguments exists here, so callers must choose whether the dialog is
     * cancelable.
     */
    protected synchronized void showLoadingDialog(final boolean cancelable) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Skips the dialog when the fragment is detached by the time the runnable runs.
                if (getFragmentManager() == null) {
                    return;
                }

                FragmentTransaction transaction = getFragmentManager().beginTransaction();

                // The removal is committed only through show below, which runs only when no dialog
                // is tracked.
                Fragment fragment = getFragmentManager().findFragmentByTag(LoadingDialogFragment.TAG);
                if (fragment != null) {
                    transaction.remove(fragment);
                }
                if (mLoadingDialogFragment == null) {
                    mLoadingDialogFragment = new LoadingDialogFragment();
                    mLoadingDialogFragment.setCancelable(cancelable);
                    mLoadingDialogFragment.show(transaction, LoadingDialogFragment.TAG);
                }
            }
        });
    }

    /**
     * Dismisses through the dialog when one exists, otherwise through dismissAllowingStateLoss
     * unless the fragment is hidden; in every case the field is cleared so the next show creates a
     * new dialog. Unlike showLoadingDialog, this never checks the fragment manager.
     */
    protected synchronized void hideLoadingDialog() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if(mLoadingDialogFragment != null) {
                    if (mLoadingDialogFragment.getDialog() != null) {
                        mLoadingDialogFragment.getDialog().dismiss();
                    } else {
                        if (!mLoadingDialogFragment.isHidden()) {
                            mLoadingDialogFragment.dismissAllowingStateLoss();
                        }
                    }
                    mLoadingDialogFragment = null;
                }
            }
        });
    }

    protected void showLoadingToast(){
        // Broadcasts only an action, and only while attached to an activity.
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

    protected void showToast(final String text) {
        // Skipped when not added; otherwise posted and shown for Toast.LENGTH_LONG.
        if(isAdded()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    protected void showDialog(DialogFragment dialogFragment, String tag) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // A fragment with the same tag is removed in the same transaction; show then commits it
        // with a plain commit, which throws IllegalStateException after state is saved.
        Fragment fragment = getFragmentManager().findFragmentByTag(tag);
        if (fragment != null) {
            transaction.remove(fragment);
        }
        dialogFragment.show(transaction, tag);
    }

    protected void enqueueRunnable(Runnable runnable){
        // Fails with NullPointerException before onActivityCreated, and is rejected after
        // onDestroy shuts the pool down.
        mExecutorService.submit(runnable);
    }


    protected void showTopFragment(){
        FragmentManager fm = getFragmentManager();
        // popBackStack is queued, so the count stays fixed during the loop and one pop is queued
        // per entry, emptying the stack.
        for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
            fm.popBackStack();
        }
    }

    protected void showWebViewActivity(String url, String title){
        // Sends url and title under URL and TITLE, with BACK set to true.
        Intent meetingIntent = new Intent(getActivity(), WebViewActivity.class);
        Bundle meetingBundle = new Bundle();
        meetingBundle.putString("URL", url);
        meetingBundle.putString("TITLE", title);
        meetingBundle.putBoolean("BACK", true);
        meetingIntent.putExtras(meetingBundle);
        startActivity(meetingIntent);
    }




}
