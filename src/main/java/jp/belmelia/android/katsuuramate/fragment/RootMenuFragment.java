/*
 * Serves as a container fragment: it inflates fragment_root_menu and, only while its content
 * container is empty, adds a NewMenuFragment through the child fragment manager.
 */
package jp.belmelia.android.katsuuramate.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.fragment.menu.NewMenuFragment;

public class RootMenuFragment extends Fragment {


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(
                R.layout.fragment_root_menu,
                container,
                false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A restored child is already in place after recreation, so a second one is not added on
        // top of it.
        if (getChildFragmentManager().findFragmentById(R.id.content) != null) {
            return;
        }
        NewMenuFragment fragment = new NewMenuFragment();
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        String tag = null;
        // With a null tag the child is reachable only by the container id.
        transaction.add(R.id.content, fragment, tag);
        transaction.commit();
    }
}
