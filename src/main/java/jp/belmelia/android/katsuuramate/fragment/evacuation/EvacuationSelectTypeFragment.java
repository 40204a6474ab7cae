/*
 * Lets the user choose which shelters to show, then opens EvacuationAreaFragment. Each of the two
 * buttons builds a new argument bundle holding the chosen shelter type and the "gps" flag copied
 * from this fragment's own arguments, then pushes the map screen.
 */
package jp.belmelia.android.katsuuramate.fragment.evacuation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.fragment.BaseFragment;
import jp.belmelia.android.katsuuramate.util.Log;
import jp.belmelia.android.katsuuramate.view.NavigationBar;

public class EvacuationSelectTypeFragment extends BaseFragment {
    private static final String TAG = EvacuationSelectTypeFragment.class.getSimpleName();

    /**
     * Passed as "shelter_type". EvacuationAreaFragment compares it with 0 to skip places whose
     * "tsunami" flag is false, so any other value, including 1, shows every place.
     */
    public static final int SHELTER_TYPE_TUSNAMI_ONLY = 0;           // 津波のみ
    public static final int SHELTER_TYPE_INCLUDE_OTHER = 1;         // その他を含める

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_evacuation_select_type, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        NavigationBar navigationBar =
                (NavigationBar) getView().findViewById(R.id.navigationBar);
        navigationBar.showBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popBackStack();
            }
        });

        Button buttonOnlyTsunami = (Button) getView().findViewById(R.id.buttonOnlyTsunami);
        buttonOnlyTsunami.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "buttonOnlyTsunami.setOnClickListener");

                Fragment fragment = new EvacuationAreaFragment();
                Bundle bundle = new Bundle();
                // getArguments must be non-null here; a missing "gps" key reads as false, and the
                // map then starts at its fixed fallback position.
                boolean useGps = getArguments().getBoolean("gps");
                bundle.putBoolean("gps", useGps);
                bundle.putInt("shelter_type", SHELTER_TYPE_TUSNAMI_ONLY);
                fragment.setArguments(bundle);

                pushFragment(fragment);
            }
        });

        Button buttonIncludeOther = (Button) getView().findViewById(R.id.buttonIncludeOther);
        buttonIncludeOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "buttonIncludeOther.setOnClickListener");

                Fragment fragment = new EvacuationAreaFragment();
                Bundle bundle = new Bundle();
                // Same flag forwarding as the other button; only the shelter type differs.
                boolean useGps = getArguments().getBoolean("gps");
                bundle.putBoolean("gps", useGps);
                bundle.putInt("shelter_type", SHELTER_TYPE_INCLUDE_OTHER);
                fragment.setArguments(bundle);

                pushFragment(fragment);
            }
        });
    }
}
