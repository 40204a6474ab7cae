/*
 * Shows the main menu: six buttons that push other screens or open a dialog or web page, above a
 * list of notices read from the content provider. On view creation it starts a cursor loader for
 * the stored notices and, at the same time, a background download. When the download completes,
 * its callback restarts that same loader, so the list is rebuilt from the refreshed rows. The
 * evacuation button runs a location-permission flow; its outcome, reached at once or through the
 * permission result callback, decides the boolean passed to the evacuation screen. Tapping a
 * notice opens its URL, when it has one, in the web view screen.
 */
package jp.belmelia.android.katsuuramate.fragment.menu;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.lang.ref.WeakReference;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.adapter.InformationListAdapter;
import jp.belmelia.android.katsuuramate.dialog.HowToDialog;
import jp.belmelia.android.katsuuramate.fragment.BaseFragment;
import jp.belmelia.android.katsuuramate.fragment.evacuation.EvacuationSelectTypeFragment;
import jp.belmelia.android.katsuuramate.fragment.schedule.ScheduleListFragment;
import jp.belmelia.android.katsuuramate.manager.InformationManager;
import jp.belmelia.android.katsuuramate.provider.KatsuuraProvider;
import jp.belmelia.android.katsuuramate.view.NavigationBar;

/**
 * メニュー画面フラグメント.
 */
public class NewMenuFragment extends BaseFragment
        implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

    private static final String TAG = NewMenuFragment.class.getSimpleName();
    /**
     * Loader id shared by the first load and every reload; restarting with the same id drops the
     * running loader and queries again, so one notices loader is active at a time.
     */
    private static final int TAG_GROUP_INFORMATION_ADAPTER = 110;

    /**
     * Request code matched in onRequestPermissionsResult; results with any other code go to the
     * superclass.
     */
    private static final int REQUEST_CODE_PERMISSION = 1;

    /**
     * A new download task is created on each onCreateView, so recreating the view starts another
     * download.
     */
    private InformationDownloadTask task;

    private LinearLayout buttonCity;
    private LinearLayout buttonMySchedule;
    private LinearLayout buttonSettings;
    private LinearLayout buttonEvacuationArea;
    private LinearLayout buttonHowToUse;
    private LinearLayout buttonFAQ;

    private NavigationBar mNavigationBar;

    public NewMenuFragment() {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // 画面部品設定.
        View view = inflater.inflate(R.layout.fragment_new_menu, container, false);

        // Each id must exist in the layout as a LinearLayout; a missing id returns null and the
        // following setOnClickListener call throws.
        this.buttonCity = (LinearLayout) view.findViewById(R.id.buttonCity);
        this.buttonMySchedule = (LinearLayout) view.findViewById(R.id.buttonMySchedule);
        this.buttonSettings = (LinearLayout) view.findViewById(R.id.buttonSettings);
        this.buttonEvacuationArea = (LinearLayout) view.findViewById(R.id.buttonEvacuationArea);
        this.buttonHowToUse = (LinearLayout) view.findViewById(R.id.buttonHowToUse);
        this.buttonFAQ = (LinearLayout) view.findViewById(R.id.buttonFAQ);

        this.buttonCity.setOnClickListener(this);
        this.buttonMySchedule.setOnClickListener(this);
        this.buttonSettings.setOnClickListener(this);
        this.buttonEvacuationArea.setOnClickListener(this);
        this.buttonHowToUse.setOnClickListener(this);
        this.buttonFAQ.setOnClickListener(this);

        // お知らせデータ取得.
        getLoaderManager().restartLoader(TAG_GROUP_INFORMATION_ADAPTER, null, this);

        // お知らせをダウンロードし、完了後に再読込する.
        this.task = new InformationDownloadTask(getActivity());
        // Setting the listener before execute ensures it is in place when onPostExecute runs;
        // without a listener the reload is skipped.
        this.task.setListener(createListener());
        this.task.execute();

        return view;
    }


    /**
     * The callback built here reloads the list whether or not the download failed, since it never
     * inspects the message.
     */
    private InformationDownloadListener createListener() {
        return new InformationDownloadListener() {
            @Override
            public void onCompleted(final String message) {
                LoaderManager manager = isAdded() ? getLoaderManager() : null;
                // Guards the reload when the callback comes back after the fragment has been
                // removed; getLoaderManager throws once it is detached.
                if (manager != null) {
                    manager.restartLoader(TAG_GROUP_INFORMATION_ADAPTER, null, NewMenuFragment.this);
                }
            }
        };
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(final View view) {
        // Ids not matched by any case are ignored.
        switch (view.getId()) {
            case R.id.buttonCity:
                showOfficialGroupListActivity();
                break;
            case R.id.buttonMySchedule:
                showMyScheduleListActivity();
                break;
            case R.id.buttonSettings:
                showMenuMemberListActivity();
                break;
            case R.id.buttonEvacuationArea:
                // The evacuation screen is not opened directly; the permission check decides
                // whether it gets location access.
                requestGpsPermission();
                break;
            case R.id.buttonHowToUse:
                final HowToDialog dialog = new HowToDialog(getActivity(), R.style.Theme_NolineDialog);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Cancelling, by back press or an outside tap, dismisses the how-to
                        // dialog.
                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;
            case R.id.buttonFAQ:
                showWebViewActivity(getString(R.string.uri_path_faq), getString(R.string.faq));
                break;
        }
    }

    /**
     * Passes the flag under the key "gps"; it is true only when ACCESS_FINE_LOCATION is granted,
     * either already or in answer to the request.
     */
    private void showEvacuationAreaActivity(final boolean includeGpsLocation) {
        Fragment fragment = new EvacuationSelectTypeFragment();
        Bundle args = new Bundle();
        args.putBoolean("gps", includeGpsLocation);
        fragment.setArguments(args);

        pushFragment(fragment);
    }

    private void showOfficialGroupListActivity() {
        Fragment fragment = new MenuSelectGroupTypeFragment();
        pushFragment(fragment);
    }

    private void showMenuMemberListActivity() {
        Fragment fragment = new MenuPartMemberMenuListFragment();
        pushFragment(fragment);
    }

    private void showMyScheduleListActivity() {
        Fragment fragment = new ScheduleListFragment();
        pushFragment(fragment);
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int i, final Bundle bundle) {
        // Selects all columns and all rows of the notices table, highest id first; the id and
        // bundle arguments are unused because only one loader id is ever started.
        return new CursorLoader(getActivity(), KatsuuraProvider.Informations.CONTENT_URI, null, null, null, "id desc");
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
        // A fresh adapter over the new cursor replaces the list's adapter on each finished load,
        // e.g. once for the stored rows and again after the download restarts the loader.
        InformationListAdapter adapter = new InformationListAdapter(getActivity(), cursor, 0);
        ListView listView = (ListView) getView().findViewById(R.id.listInformation);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {

    }

    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View view, final int i, final long l) {
        // The cast relies on the adapter's getItem returning the cursor moved to the tapped row,
        // so the url column is read from that row.
        Cursor cursor = (Cursor)adapterView.getAdapter().getItem(i);
        String url = cursor.getString(cursor.getColumnIndex("url"));
        // Rows whose url is null or empty do nothing when tapped.
        if (url != null && !url.isEmpty()) {
            showWebViewActivity(url, "お知らせ");
        }
    }

    /**
     * Downloads notices off the main thread and reports back once on completion; the context is
     * held weakly so a pending task does not keep the activity reachable.
     */
    class InformationDownloadTask extends AsyncTask<Void, Void, Void> {

        protected final WeakReference<Context> context;
        private InformationDownloadListener listener;
        /**
         * Stays null on success; holds the exception text when the download throws.
         */
        private String message = null;

        public InformationDownloadTask(final Context context) {
            this.context = new WeakReference<Context>(context);
        }

        @Override
        protected Void doInBackground(final Void... params) {
            try {
                InformationManager manager = new InformationManager(this.context.get());
                manager.downloadInformation();
            } catch (Exception e) {
                this.message = e.toString();
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void value) {
            // The callback is skipped when no listener was set or when the context has since been
            // garbage collected.
            if (this.listener != null && this.context != null) {
                Context context = this.context.get();
                if (context == null) {
                    return;
                }
                this.listener.onCompleted(this.message);
            }
        }

        public void setListener(final InformationDownloadListener listener) {
            this.listener = listener;
        }
    }

    /**
     * Completion callback; message is null on success, or the exception text on failure.
     */
    interface InformationDownloadListener {
        void onCompleted(String message);
    }

    /**
     * There are three outcomes. If permission is already granted, the evacuation screen opens with
     * location. If a rationale is due, meaning the user declined before, it opens at once without
     * location. Otherwise an explanation dialog comes before the system prompt.
     */
    private void requestGpsPermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(this.getContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                showEvacuationAreaActivity(false);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("位置情報取得について");
                builder.setMessage("現在位置を中心とした地図を表示させるためには、次の画面で、かつうらメイトに機器の位置情報へのアクセスを許可する必要があります。\n許可しない場合は、勝浦市役所周辺を表示します。");
                builder.setPositiveButton("ＯＫ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
                        // The fragment's own requestPermissions sends the answer to this
                        // fragment's onRequestPermissionsResult with REQUEST_CODE_PERMISSION.
                        requestPermissions(permissions, REQUEST_CODE_PERMISSION);
                    }
                });
                // Cancelling this dialog opens nothing; the user stays on the menu.
                builder.setCancelable(true);
                AlertDialog alert = builder.create();
                alert.show();
            }
        } else {
            showEvacuationAreaActivity(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE_PERMISSION) {
            // An empty result array, as when the request is interrupted, counts as a denial and
            // opens the evacuation screen without location.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showEvacuationAreaActivity(true);
            } else {
                showEvacuationAreaActivity(false);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
