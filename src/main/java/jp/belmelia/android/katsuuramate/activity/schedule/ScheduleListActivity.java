/*
 * Hosts the schedule list under the navigation bar activity and can return to the list from deeper
 * screens. onCreate adds a ScheduleListFragment only when no "content" fragment exists yet.
 * showTopFragment pops every back stack entry to get back to that list.
 */
package jp.belmelia.android.katsuuramate.activity.schedule;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.base.NavigationBarActivity;
import jp.belmelia.android.katsuuramate.fragment.schedule.ScheduleListFragment;

public class ScheduleListActivity extends NavigationBarActivity {

    private static String TAG = "ScheduleListActivity";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_schedule);

        // do nothing if the fragment manager already holds the content fragment
        if (getSupportFragmentManager().findFragmentByTag("content") != null) {
            return;
        }


        // create new fragment
        Fragment fragment = new ScheduleListFragment();

        // Fragment切り替え
        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        Fragment prevFragment = getSupportFragmentManager().findFragmentByTag("content");
        if (prevFragment != null) {
            tx.remove(prevFragment);
        }
        // Added without addToBackStack, so this list stays at the bottom when the back stack is
        // popped.
        tx.add(R.id.content, fragment, "content");

        tx.commit();
    }


    public void showTopFragment() {

        FragmentManager fragmentManager = getSupportFragmentManager();
        // popBackStack is asynchronous, so the entry count stays the same during the loop and one
        // pop is queued per entry; for example, 3 entries queue 3 pops, which leaves only the list
        // fragment.
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
            fragmentManager.popBackStack();
        }
    }
}
