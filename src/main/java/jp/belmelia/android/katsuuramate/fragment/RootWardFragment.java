/*
 * Serves as a container fragment: it inflates fragment_root_ward and, only while its content
 * container is empty, adds a WardGroupMenuFragment through the child fragment manager.
 */
package jp.belmelia.android.katsuuramate.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.fragment.group.WardGroupMenuFragment;

public class RootWardFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(
                R.layout.fragment_root_ward,
                container,
                false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // When the child fragment manager has restored a child after recreation, the container is
        // already filled, so nothing more is added.
        if (getChildFragmentManager().findFragmentById(R.id.content) != null) {
            return;
        }

        WardGroupMenuFragment fragment = new WardGroupMenuFragment();
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        String tag = null;
        // The tag is null, so lookups must use the container id.
        transaction.add(R.id.content, fragment, tag);
        transaction.commit();
    }
}
