/*
 * Lists the surveys of one group, read from the local content provider while a background download
 * runs through EnqueteManager. onActivityCreated reads the group id from the arguments and starts
 * a cursor loader over surveys addressed to that group. onLoadFinished then picks either the
 * filled adapter or the empty one. Tapping a row opens either the result screen or the answering
 * screen. The right navigation button starts CreateEnqueteActivity, and a successful return from
 * it starts another download.
 */
package jp.belmelia.android.katsuuramate.fragment.enquete;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.enquete.CreateEnqueteActivity;
import jp.belmelia.android.katsuuramate.adapter.EnqueteEmptyListAdapter;
import jp.belmelia.android.katsuuramate.adapter.EnqueteListAdapter;
import jp.belmelia.android.katsuuramate.fragment.BaseListFragment;
import jp.belmelia.android.katsuuramate.manager.EnqueteManager;
import jp.belmelia.android.katsuuramate.object.group.GroupBean;
import jp.belmelia.android.katsuuramate.provider.KatsuuraProvider;
import jp.belmelia.android.katsuuramate.util.DatabaseUtil;
import jp.belmelia.android.katsuuramate.util.GroupUtil;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;
import jp.belmelia.android.katsuuramate.view.GroupairBannerView;
import jp.belmelia.android.katsuuramate.view.NavigationBar;

public class EnqueteListFragment extends BaseListFragment implements AdapterView.OnItemClickListener,
    LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
  private static final String TAG = EnqueteListFragment.class.getSimpleName();

  private String _fromGroupName;
  private int _fromGroupId;

  /**
   * _groupId starts as the GROUP_ID argument and is then replaced by the id of the GroupBean
   * looked up for it; clicks, creation and downloads use whichever value is current at that
   * moment.
   */
  int _groupId;
  int _userId;
  String _groupName;
  /**
   * Request code that ties the create screen's result back to onActivityResult; it is assigned in
   * the instance initializer below.
   */
  private final int REQ_CREATE_ENQUETE;

  {
    REQ_CREATE_ENQUETE = 3;
  }

  @Override
  public View onCreateViewSafe(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_list_enquete, container, false);
    return view;
  }

  @Override
  public void onActivityCreated (Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    Bundle bundle = getArguments();
    // Without arguments there is no group to show, so the fragment leaves the back stack and skips
    // all of the setup below.
    if(bundle == null) {
      popBackStack();
      return;
    }

    _groupId = bundle.getInt("GROUP_ID");
    _userId = ResourceUtil.getInstance(getActivity()).getUserId();

    showLoadingDialog(false);

    {
      GroupairBannerView bannerView = (GroupairBannerView) getView().findViewById(R.id.bannerView);
      bannerView.setSpotId(getAdBannerSpot());
      bannerView.reloadBanner();
    }

    NavigationBar navBar = (NavigationBar) getView().findViewById(R.id.navigationBar);
    navBar.setRightButtonOnClickListener(this);
    navBar.showBackButton(this);

    TextView headerTextView = (TextView) getView().findViewById(R.id.listHeader);
    headerTextView.setText(null);

    getListView().setOnItemClickListener(this);
    // Loader 0 reads GROUP_ID from this same bundle, so the query uses the argument value even
    // though _groupId is overwritten further down.
    this.getLoaderManager().restartLoader(0, bundle, this);

    // The download is started and not awaited here; what the list shows comes from the loader, not
    // from this call.
    downloadEnqueteList();

    GroupBean groupBean = DatabaseUtil.getGroupBean(getActivity(), _groupId);
    _groupName = groupBean.name;
    _groupId = groupBean.id;

    // Only group admins get the create label on the right button, although its click listener was
    // set for everyone above.
    if(GroupUtil.isGroupAdmin(_groupId)) {
      navBar.setRightButtonText(getString(R.string.str_create));
    }
    navBar.setTitleText(_groupName);
    headerTextView.setText(String.format(getString(R.string.str_enquete_list_header), _groupName));
  }

  @Override
  public void onPause() {
    super.onPause();

    super.hideLoadingDialog();
  }

  /**
   * Protected so a subclass can return a different banner spot; the value is handed to the banner
   * view in onActivityCreated.
   */
  protected int getAdBannerSpot() {
    return 15;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

    // The tag holder supplies the survey id and the expiry flag, so which row was tapped does not
    // depend on position.
    EnqueteListAdapter.ViewHolder holder = (EnqueteListAdapter.ViewHolder)v.getTag();
    try{
      // getArguments returns this fragment's own bundle, so the ids put below are written into it,
      // and the next fragment receives that same object.
      Bundle bundle = getArguments();
      Fragment fragment = null;
      // Expired surveys open the result screen; all others open the answering screen.
      if(holder.enqueteIsExpired){
        fragment = new EnqueteResultFragment();
      }else{
        fragment = new EnqueteFragment();
      }
      bundle.putInt("ENQUETE_ID", holder.enqueteId);
      bundle.putInt("GROUP_ID", _groupId);
      fragment.setArguments(bundle);
      pushFragment(fragment);

    }catch(Exception e){
      e.printStackTrace();
    }

  }

  @Override
  public Loader onCreateLoader(int arg0, Bundle args) {
    // Filters on the group id passed in the loader's args, and sorts by latest deadline first,
    // with ties broken by latest creation.
    String[] selectionArgs = new String[] {String.valueOf(args.getInt("GROUP_ID"))};

    return new CursorLoader(getActivity(), KatsuuraProvider.Enquete.CONTENTS_URI,
        null,
        "to_group_id=? ",
        selectionArgs,
        "deadline DESC, created DESC");

  }

  @Override
  public void onLoadFinished(Loader loader, Cursor cursor) {
    this.hideLoadingDialog();
    // An empty result gets a separate adapter for the empty state instead of an EnqueteListAdapter
    // over zero rows.
    if(cursor.getCount() > 0){
      setListAdapter(new EnqueteListAdapter(getActivity(), cursor, 2, R.layout.section_header_mygroup_list));
    }else
    {
      setListAdapter(new EnqueteEmptyListAdapter(getActivity() ,R.layout.section_header_mygroup_list));
   }
  }

  @Override
  public void onLoaderReset(Loader loader) {
  }

  @Override
  public void onClick(View v) {
    switch(v.getId())
    {
      // The back icon and the left button both pop. Any tap on the right button starts creation,
      // whether or not it was given a label.
      case R.id.navigationBarBackIcon:
        popBackStack();
        break;
      case R.id.navigationBarLeftButton:
        popBackStack();
        break;
      case R.id.navigationBarRightButton:
        createEnquete();
        break;
    }
  }

  private void createEnquete() {
    Bundle bundle = getArguments();
    Intent intent = new Intent(getActivity(), CreateEnqueteActivity.class);
    intent.putExtra("GROUP_ID", _groupId);
    startActivityForResult(intent, REQ_CREATE_ENQUETE);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Only a successful return from the create screen triggers a fresh download; any other result
    // leaves the list as it is.
    if(requestCode == REQ_CREATE_ENQUETE && resultCode == Activity.RESULT_OK) {
      downloadEnqueteList();
    }
  }

  private void downloadEnqueteList(){
    final EnqueteManager mgr = new EnqueteManager(getActivity());

    new AsyncTask<Void, Void, Void>(){

      boolean succeeded = false;

      @Override
      protected Void doInBackground(Void... params) {

        // Exceptions from the download are printed and swallowed, so a failed download changes
        // nothing on screen.
        try
        {
          succeeded = mgr.downloadEnqueteList(_groupId);
        }catch(Exception e)
        {
          e.printStackTrace();
        }

        return null;
      }

      @Override
      protected void onPostExecute(Void result) {
      }

    }.execute();
  }

}
