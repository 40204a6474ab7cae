/*
 * Hosts the schedule creation fragment, passing the intent's extras through unchanged as its
 * arguments (null when there are none). Any "content" fragment restored by recreation is removed
 * before the new one is added.
 */
package jp.belmelia.android.katsuuramate.activity.schedule;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.base.BaseActivity;
import jp.belmelia.android.katsuuramate.fragment.schedule.CreateScheduleFragment;

public class CreateScheduleActivity extends BaseActivity {

    private static String TAG = "CreateScheduleActivity";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment_container_without_navigationbar);

        // parameters
        Bundle args = getIntent().getExtras();

        // create new fragment
        Fragment fragment = new CreateScheduleFragment();
        // Every key the caller put in the intent reaches CreateScheduleFragment as-is.
        fragment.setArguments(args);

        // Fragment切り替え
        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        Fragment prevFragment = getSupportFragmentManager().findFragmentByTag("content");
        if (prevFragment != null) {
            tx.remove(prevFragment);
        }
        tx.add(R.id.content, fragment, "content");

        tx.commit();
    }
}
