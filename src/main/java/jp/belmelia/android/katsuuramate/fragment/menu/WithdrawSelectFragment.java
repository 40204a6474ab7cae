/*
 * Offers two withdraw paths: moving out pushes the city-group withdraw screen, and withdraw pushes
 * the account withdraw screen from the user package. Tapping a navigation bar back control pops
 * this screen off the back stack.
 */
package jp.belmelia.android.katsuuramate.fragment.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.fragment.BaseFragment;
import jp.belmelia.android.katsuuramate.fragment.user.WithdrawFragment;
import jp.belmelia.android.katsuuramate.view.NavigationBar;

public class WithdrawSelectFragment extends BaseFragment implements View.OnClickListener{

    private static final String TAG = WithdrawSelectFragment.class.getSimpleName();

    public WithdrawSelectFragment() {
    }

    private NavigationBar mNavigationBar;


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // 画面部品設定.
        View view = inflater.inflate(R.layout.fragment_select_withdraw_type, container, false);

        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Looked up in onActivityCreated because getView only returns the layout once onCreateView
        // has returned; a missing id would throw at setOnClickListener.
        Button buttonMovingOut= (Button)getView().findViewById(R.id.buttonMovingOut);
        Button buttonWithdraw= (Button)getView().findViewById(R.id.buttonWithdraw);

        buttonMovingOut.setOnClickListener(this);
        buttonWithdraw.setOnClickListener(this);

        mNavigationBar = (NavigationBar) getView().findViewById(R.id.navigationBar);
        // This fragment is handed to the navigation bar, and onClick handles the bar's left button
        // and back icon ids alongside the two choice buttons.
        this.mNavigationBar.showBackButton(this);
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.buttonMovingOut:
                showWithdrawHomeGroupFragment();
                break;

            case R.id.buttonWithdraw:
                showWithdrawFragment();
                break;
            case R.id.navigationBarLeftButton:
            case R.id.navigationBarBackIcon:
                // Both back controls pop the most recent back stack entry.
                getFragmentManager().popBackStack();
                break;
        }
    }

    private void showWithdrawHomeGroupFragment() {
        Fragment fragment = new WithdrawHomeGroupFragment();
        pushFragment(fragment);
    }

    private void showWithdrawFragment() {
        Fragment fragment = new WithdrawFragment();
        pushFragment(fragment);
    }
}
