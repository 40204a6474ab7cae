/*
 * Shows the screen that follows a completed registration: it inflates its layout, titles the
 * navigation bar and, when the my-group button is tapped, starts MainActivity and finishes the
 * current host activity.
 */
package jp.belmelia.android.katsuuramate.fragment.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.MainActivity;
import jp.belmelia.android.katsuuramate.fragment.BaseFragment;
import jp.belmelia.android.katsuuramate.view.NavigationBar;

public class RegisteredFragment extends BaseFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_registered, container,
                false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        NavigationBar bar = (NavigationBar) getView().findViewById(R.id.navigationBar1);
        bar.setTitleText(getString(R.string.title_registered));

        // The only button wired here; onClick ignores every other id.
        Button mygroupButton = (Button) getView().findViewById(R.id.mygroupButton);
        mygroupButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();

        switch (id) {

        case R.id.mygroupButton:
            showTabLayoutActivity();
            break;

        default:
            break;
        }

    }

    protected void showTabLayoutActivity() {
        // REORDER_TO_FRONT brings an existing MainActivity forward instead of creating another,
        // and finish closes the activity that showed this screen.
        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        getActivity().finish();
    }

}
