/*
 * Shows an expired survey's per-choice answer counts. It reuses EnqueteFragment for the survey
 * data and deletion, and swaps in its own header, choice loader and click handling. Loader 100
 * fills the list with EnqueteChoiceAnswerAdapter over the answer_count URI built in
 * createEnqueteChoiceLoader. Loader 101 hands the survey row to the parent, and any other loader
 * goes to the parent's handler. For the allowed group types, tapping a choice pushes
 * ListAnswererFragment for that choice.
 */
package jp.belmelia.android.katsuuramate.fragment.enquete;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.adapter.EnqueteChoiceAnswerAdapter;
import jp.belmelia.android.katsuuramate.fragment.dialog.ConfirmDialogFragment;
import jp.belmelia.android.katsuuramate.fragment.dialog.EnqueteActionListDialogFragment;
import jp.belmelia.android.katsuuramate.util.GroupUtil;
import jp.belmelia.android.katsuuramate.view.NavigationBar;

public class EnqueteResultFragment extends EnqueteFragment implements
        View.OnClickListener,
        ConfirmDialogFragment.OnConfirmListener,
        EnqueteActionListDialogFragment.OnSelectListener,
        LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener
{

    private static final String TAG = EnqueteResultFragment.class.getSimpleName();

    @Override
    public View onCreateViewSafe(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_enquete, container, false);

        return view;
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Registers this class's onItemClick, which replaces any listener already set on the list.
        getListView().setOnItemClickListener(this);

        ((NavigationBar)getView().findViewById(R.id.navigationBar)).showBackButton(this);
    }

    @Override
    protected void addListViewHeaderAndFooter()
    {
        mHeaderView = getLayoutInflater(null).inflate(R.layout.header_enquete, null, false);

        final ListView listView = this.getListView();
        // The header goes in only while no adapter is attached, so it is added before the list
        // gets one; the false flag makes the header row unselectable.
        if (listView != null && listView.getAdapter() == null )
        {
            listView.addHeaderView(mHeaderView, null, false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
    }

    @Override
    protected Loader<Cursor> createEnqueteChoiceLoader(Bundle bundle) {
        int enqueteId = bundle.getInt("ENQUETE_ID");
        // The survey id from the arguments is formatted into the path, so each survey gets its own
        // answer_count URI with no selection or sort order.
        Uri uri = Uri.parse(String.format("content://jp.belmelia.android.katsuuramate.provider/enquete_choice_answer/%d/answer_count", enqueteId));
        return new CursorLoader(getActivity(),uri,null,null,null,null);
    }

    @Override
    public void onLoadFinished (Loader<Cursor> loader, Cursor cursor) {
        hideLoadingDialog();
        switch(loader.getId()) {
            case 100:
                setListAdapter(new EnqueteChoiceAnswerAdapter(getActivity(), cursor));
                break;
            case 101:
                // After the parent applies the survey data, this fragment's click listener is set
                // again so that row taps stay here.
                super.setEnqueteData(cursor);

                getListView().setOnItemClickListener(this);
                break;
            default:
                super.onLoadFinished(loader, cursor);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Bundle bundle = this.getArguments();
        final int groupId = bundle.getInt("GROUP_ID", 0);
        int groupType = GroupUtil.getType(groupId);
        // Group type 50000 lets anyone open the answerer list, while type 1000 requires an admin;
        // for every other case the tap does nothing.
        if (groupType == 50000 || (groupType == 1000 && GroupUtil.isGroupAdmin(groupId))){
            // The tag holder gives the choice id, so the header row's shift of list positions does
            // not matter.
            EnqueteChoiceAnswerAdapter.ViewHolder holder = (EnqueteChoiceAnswerAdapter.ViewHolder)view.getTag();
            try{
                // This is the same arguments object read above, so the choice id is added to this
                // fragment's own arguments and passed on together with ENQUETE_ID and GROUP_ID.
                Bundle newBundle = this.getArguments();
                Fragment fragment = null;
                fragment = new ListAnswererFragment();

                newBundle.putInt("ENQUETE_CHOICE_ID", holder.id);
                fragment.setArguments(newBundle);
                pushFragment(fragment);

            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }



    @Override
    protected void deletedEnquete() {
        // The pop is posted to the parent's handler instead of run in place, so it happens later
        // from that handler's queue.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                getFragmentManager().popBackStack();
            }
        });
    }

}
