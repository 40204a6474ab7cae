/*
 * Offers three group types as image buttons and opens the matching screen for each. The area and
 * recognised buttons both open OfficialGroupListFragment, with 4 or 10 under
 * "KEY_GROUPTYPE_SELECTED" to choose what it lists. The garbage button opens
 * GarbageGroupTypeFragment. The navigation bar's back button pops the back stack.
 */
package jp.belmelia.android.katsuuramate.fragment.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.fragment.BaseFragment;
import jp.belmelia.android.katsuuramate.fragment.official.OfficialGroupListFragment;
import jp.belmelia.android.katsuuramate.view.NavigationBar;

public class MenuSelectGroupTypeFragment extends BaseFragment implements View.OnClickListener{
    private static final String TAG = MenuPartNewsListFragment.class.getSimpleName();

    public MenuSelectGroupTypeFragment(){
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_select_group_type, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        /**
         *  グループ種別の選択ボタン
         */
        ImageButton gruopOwn = (ImageButton) getView().findViewById(R.id.buttonAreaGroup);
        ImageButton groupMen = (ImageButton) getView().findViewById(R.id.buttonRecognisedGroup);
        ImageButton buttonGarbageGroup = (ImageButton) getView().findViewById(R.id.buttonGarbageGroup);

        gruopOwn.setOnClickListener(this);
        groupMen.setOnClickListener(this);
        buttonGarbageGroup.setOnClickListener(this);


        /**
         * "1つ前に戻るボタン"
         */
        NavigationBar navigationBar = (NavigationBar) getView().findViewById(R.id.navigationBar);
        navigationBar.showBackButton(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Pops this fragment's back stack entry directly instead of delegating to the
                // activity's back handling as the other menu fragments do.
                popBackStack();
            }
        });

    }
    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.buttonAreaGroup:
                Bundle bundle = new Bundle();
                // OfficialGroupListFragment reads this key to know which group type to list; the
                // area button passes 4 and the recognised button passes 10.
                bundle.putInt("KEY_GROUPTYPE_SELECTED", 4);
                OfficialGroupListFragment newsListFragment = new OfficialGroupListFragment();
                newsListFragment.setArguments(bundle);
                pushFragment(newsListFragment);
                break;
            case R.id.buttonRecognisedGroup:
                Bundle bundleA = new Bundle();
                bundleA.putInt("KEY_GROUPTYPE_SELECTED", 10);
                OfficialGroupListFragment newsListFragmentA = new OfficialGroupListFragment();
                newsListFragmentA.setArguments(bundleA);
                pushFragment(newsListFragmentA);
                break;
            case R.id.buttonGarbageGroup:
                Bundle bundleG = new Bundle();
                GarbageGroupTypeFragment garbageGroupTypeFragment = new GarbageGroupTypeFragment();
                // The bundle is empty; GarbageGroupTypeFragment reads no arguments and loads its
                // groups through its own fetch task.
                garbageGroupTypeFragment.setArguments(bundleG);
                pushFragment(garbageGroupTypeFragment);
                break;
            default:
                break;
        }
    }
}
