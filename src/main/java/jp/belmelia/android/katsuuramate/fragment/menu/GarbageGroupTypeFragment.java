/*
 * Lets the user pick one of four garbage sorting categories and opens a GarbageGroupListFragment
 * holding two entries taken from the JSON array stored in preferences under "GARBAGE_GROUPS". When
 * the activity is created and the groups are not yet fetched, FetchGarbageGroupsTask shows a
 * spinner dialog and calls GarbageGroupManager.fetchGarbageGroupList off the main thread. It sets
 * fetchGroups to true on success and then dismisses the dialog. Button clicks are ignored until
 * that flag is true, so the fetch must finish successfully before any category can be opened.
 */
package jp.belmelia.android.katsuuramate.fragment.menu;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import java.lang.ref.WeakReference;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.fragment.BaseFragment;
import jp.belmelia.android.katsuuramate.fragment.official.GarbageGroupListFragment;
import jp.belmelia.android.katsuuramate.manager.GarbageGroupManager;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;
import jp.belmelia.android.katsuuramate.view.NavigationBar;

import org.json.JSONArray;

/**
 * 選択した分別カテゴリの一覧へ遷移させるクラス
 */
public class GarbageGroupTypeFragment extends BaseFragment implements View.OnClickListener{
    private static final String TAG = MenuPartNewsListFragment.class.getSimpleName();
    /**
     * Created in FetchGarbageGroupsTask.onPreExecute and dismissed and set back to null in
     * onPostExecute, so it is non-null only while a fetch is running.
     */
    private ProgressDialog progressDialog;

    //分別グループ取得済みフラグ
    private boolean fetchGroups = false;

    public GarbageGroupTypeFragment(){
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_select_garbage_type, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        /**
         *  GarbageGroupsList呼び出し
         */
        ResourceUtil resourceutil = ResourceUtil.getInstance();
        // The fetch starts only while the flag is false, so recreating the activity for an
        // instance that already fetched does not show the dialog again.
        if(!this.fetchGroups){
            new FetchGarbageGroupsTask(this).execute();

        }

        /**
         *  分別カテゴリの選択ボタン
         */
        ImageButton gruopOwn = (ImageButton) getView().findViewById(R.id.buttonGarbageGroup);
        ImageButton groupMen = (ImageButton) getView().findViewById(R.id.buttonPlasticGroup);
        ImageButton groupJapanesegirl = (ImageButton) getView().findViewById(R.id.buttonCanGroup);
        ImageButton groupJapaneseboy = (ImageButton) getView().findViewById(R.id.buttonMetalGroup);

        gruopOwn.setOnClickListener(this);
        groupMen.setOnClickListener(this);
        groupJapanesegirl.setOnClickListener(this);
        groupJapaneseboy.setOnClickListener(this);

        /**
         * "1つ前に戻るボタン"
         */
        NavigationBar navigationBar = (NavigationBar) getView().findViewById(R.id.navigationBar);
        navigationBar.showBackButton(new View.OnClickListener() {
            @Override public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

    }

    @Override
    public void onClick(View view) {
        // Clicks before a successful fetch do nothing, including while the task is still running
        // or after it returned false.
        if(this.fetchGroups == false){
            return;
        }

        ResourceUtil resourceutil = ResourceUtil.getInstance();
        // The "[]" default makes a missing preference parse to an empty array; if parsing throws,
        // the exception is swallowed and _jsonArray stays null.
        String jsonGarbageS = resourceutil.getPreferenceString("GARBAGE_GROUPS", "[]");

        JSONArray _jsonArray = null;
        try {
            _jsonArray = new JSONArray(jsonGarbageS);
        }catch(Exception e){}

        JSONArray _data = null;
        // Each button takes a fixed pair of consecutive entries and a type number. Garbage takes
        // indices 0 and 1 with type 1, plastic 2 and 3 with type 2, can 4 and 5 with type 3, and
        // metal 6 and 7 with type 4.
        switch(view.getId()){
            case R.id.buttonGarbageGroup:
                _data = new JSONArray();
                // A short or null array makes get throw, and the exception is swallowed, so the
                // list still opens with fewer entries. For example, with a three-entry array the
                // plastic button adds index 2, fails on index 3 and passes a one-entry array.
                try {
                    _data.put(_jsonArray.get(0));
                    _data.put(_jsonArray.get(1));
                }catch(Exception e){}
                Bundle bundle = new Bundle();
                bundle.putString("GARBAGE_GROUPS",_data.toString());
                bundle.putInt("GARBAGE_GROUP_TYPE", 1);
                GarbageGroupListFragment garbageGroupListFragment = new GarbageGroupListFragment();
                garbageGroupListFragment.setArguments(bundle  );
                this.pushFragment(garbageGroupListFragment);
                break;
            case R.id.buttonPlasticGroup:
                _data = new JSONArray();
                try {
                    _data.put(_jsonArray.get(2));
                    _data.put(_jsonArray.get(3));
                }catch(Exception e){}
                Bundle bundlePM = new Bundle();
                bundlePM.putString("GARBAGE_GROUPS", _data.toString());
                bundlePM.putInt("GARBAGE_GROUP_TYPE", 2);
                GarbageGroupListFragment groupListFragmentPm = new GarbageGroupListFragment();
                groupListFragmentPm.setArguments(bundlePM);
                this.pushFragment(groupListFragmentPm);
                break;
            case R.id.buttonCanGroup:
                _data = new JSONArray();
                try {
                    _data.put(_jsonArray.get(4));
                    _data.put(_jsonArray.get(5));
                }catch(Exception e){}
                Bundle bundleCan = new Bundle();
                bundleCan.putString("GARBAGE_GROUPS", _data.toString());
                bundleCan.putInt("GARBAGE_GROUP_TYPE", 3);
                GarbageGroupListFragment groupListFragmentCan = new GarbageGroupListFragment();
                groupListFragmentCan .setArguments(bundleCan);
                this.pushFragment(groupListFragmentCan );
                break;
            case R.id.buttonMetalGroup:
                _data = new JSONArray();
                try {
                    _data.put(_jsonArray.get(6));
                    _data.put(_jsonArray.get(7));
                }catch(Exception e){}
                Bundle bundleMetal = new Bundle();
                bundleMetal.putString("GARBAGE_GROUPS", _data.toString());
                bundleMetal.putInt("GARBAGE_GROUP_TYPE", 4);
                GarbageGroupListFragment groupListFragmentMetal = new GarbageGroupListFragment();
                groupListFragmentMetal.setArguments(bundleMetal);
                this.pushFragment(groupListFragmentMetal);
                break;

            default:
                break;
        }
    }

    /**
     * 分別グループの一覧を取得する
     */
    private static class FetchGarbageGroupsTask extends AsyncTask<Void, Void, Void> {
        /**
         * The task holds the fragment only weakly, so each callback fetches it again and may
         * receive null once the fragment has been collected.
         */
        WeakReference<GarbageGroupTypeFragment> weakReferenceFragment;

        FetchGarbageGroupsTask(GarbageGroupTypeFragment the_fragment) {
            this.weakReferenceFragment = new WeakReference<>(the_fragment);
        }

        @Override
        protected void onPreExecute() {
            GarbageGroupTypeFragment fragment = this.weakReferenceFragment.get();
            fragment.progressDialog = new ProgressDialog(fragment.getContext());
            fragment.progressDialog.setIndeterminate(false);
            fragment.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            fragment.progressDialog.setMessage("\u8aad\u307f\u8fbc\u307f\u4e2d...");
            fragment.progressDialog.show();
        }

        @Override protected Void doInBackground(Void... params) {
            GarbageGroupTypeFragment fragment = this.weakReferenceFragment.get();
            // With no fragment or no context nothing is fetched and fetchGroups stays false, so
            // the buttons stay inert for that instance.
            if(fragment == null) {
                return null;
            }
            Context context = fragment.getContext();
            if(context == null) {
                return null;
            }

            GarbageGroupManager manager = new GarbageGroupManager(context);
            boolean _fetchFlag = manager.fetchGarbageGroupList();
            // A false result leaves the flag unchanged; the buttons stay inactive until a later
            // onActivityCreated starts another fetch.
            if(_fetchFlag == true) {
                fragment.fetchGroups = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void params) {
            GarbageGroupTypeFragment fragment = this.weakReferenceFragment.get();

            //プログレスダイアログ消去
            if(fragment != null && fragment.progressDialog != null) {
                fragment.progressDialog.dismiss();
                fragment.progressDialog = null;
            }
        }

    }
}
