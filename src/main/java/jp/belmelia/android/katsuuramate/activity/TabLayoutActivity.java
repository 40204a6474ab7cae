/*
 * Main tabbed screen: a four-page ViewPager of root fragments is bound to a TabLayout whose tabs
 * take their icons from TabConstant. onCreate selects the saved initial tab and registers
 * broadcast receivers. It then sends the Firebase push token to the server when the token differs
 * from the stored one. Finally it routes the launch intent and any stored URL-scheme preferences
 * to a tab, and processScheme runs again on each onStart. pushFragment and popBackStack keep a
 * child back stack inside the current page, found through the adapter, and the back button walks
 * that stack before leaving.
 */
package jp.belmelia.android.katsuuramate.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.List;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.message.MessageActivity;
import jp.belmelia.android.katsuuramate.broadcast.AuthenticateBroadcastReceiver;
import jp.belmelia.android.katsuuramate.broadcast.SendMessageBroadcastReceiver;
import jp.belmelia.android.katsuuramate.constant.TabConstant;
import jp.belmelia.android.katsuuramate.fragment.RootCityFragment;
import jp.belmelia.android.katsuuramate.fragment.RootMenuFragment;
import jp.belmelia.android.katsuuramate.fragment.RootMyGroupFragment;
import jp.belmelia.android.katsuuramate.fragment.RootWardFragment;
import jp.belmelia.android.katsuuramate.listener.AuthenticateListener;
import jp.belmelia.android.katsuuramate.manager.DeviceManager;
import jp.belmelia.android.katsuuramate.object.group.GroupBean;
import jp.belmelia.android.katsuuramate.task.GroupInvitationTask;
import jp.belmelia.android.katsuuramate.util.DatabaseUtil;
import jp.belmelia.android.katsuuramate.util.HttpUtility;
import jp.belmelia.android.katsuuramate.util.Log;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;
import jp.belmelia.android.katsuuramate.view.CustomTabContentView;
import jp.belmelia.android.katsuuramate.view.DisablingAnimationViewPager;

public class TabLayoutActivity extends FragmentActivity implements AuthenticateListener {

    // Constant for Log Cat
    private final String TAG = TabLayoutActivity.class.getSimpleName();

    private TabLayout tabLayout;
    private DisablingAnimationViewPager viewPager;

    private TabConstant tabConstant;
    /**
     * One map per tab; createTab reads "icon", "label", "tag" and "type", and "type" must be a
     * non-null Integer because it is unboxed.
     */
    private List<HashMap<String, Object>> tabList;

    //**** Push ****//
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    public static final String EXTRA_MESSAGE = "message";

    private String regid;
    //**** Push ****//


    private AuthenticateBroadcastReceiver mAuthBroadcastReceiver;

    private SendMessageBroadcastReceiver mSendMessageBroadcastReceiver;

    private String urlSchemeTab = "";
    private String urlSchemeParameter = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Fetched before the tab list is read from it below.
        tabConstant = TabConstant.getInstance(getApplicationContext());

        setContentView(R.layout.tabs);

        // タブのリスト
        tabList = getTabConstant().getAll();

        // ViewPager生成
        viewPager = (DisablingAnimationViewPager) findViewById(R.id.pager);
        // The adapter must be set before setupWithViewPager, which creates one tab per page, four
        // in all, for createTab to fill in.
        viewPager.setAdapter(new TabLayoutActivity.ViewPagerAdapter(getSupportFragmentManager()));

        // TabLayout 生成
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // 各タブにイベントなど登録
        int i = 0;
        // Maps are paired with tabs by position, so the list must be no longer than the four tabs,
        // or getTabAt returns null.
        for (HashMap<String, Object> tabInfo : tabList) {
            createTab(i, tabInfo);
            i++;
        }

        // Select First
        tabLayout.getTabAt(0).select();

        // 初期選択タブ変更
        ResourceUtil resourceUtil = ResourceUtil.getInstance(this.getApplicationContext());
        // The stored index must be between 0 and 3; with the default 0, the earlier selection of
        // tab 0 stands.
        int initial = resourceUtil.getPreferenceInteger("KEY_INITIAL_TAB", 0);
        tabLayout.getTabAt(initial).select();

        // Receive Notification
        mAuthBroadcastReceiver = new AuthenticateBroadcastReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_AUTHENTICATE");
        registerReceiver(mAuthBroadcastReceiver, filter);

        // token refresh
        try {
            // Any failure while getting or posting the token is caught, so it cannot stop
            // onCreate.
            String token = FirebaseInstanceId.getInstance().getToken();
            if (token != null && !token.isEmpty()) {
                Log.i(TAG, "TabLayoutActivity Refreshed token obtained");
                postToken(token);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Receive Notification
        IntentFilter filter2 = new IntentFilter();
        filter2.addAction("ACTION_MESSAGE_SENT");
        registerReceiver(mSendMessageBroadcastReceiver, filter2);

        // プッシュ通知経由
        onNewIntent(getIntent());

        // URL Scheme
        processScheme();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.trace();
        super.onNewIntent(intent);
        if (intent != null) {

            if (intent.getExtras() != null) {
                intent.getExtras();
            }

            // Only notification type 1 is handled; -1 means the extra is absent.
            int intValue = intent.getIntExtra("notification_type", -1);
            if (intValue == 1) {
                // Only message_id is checked for null. When it is present, message_id, group_id
                // and to_group_id must all be decimal strings, since Integer.valueOf throws on
                // null or non-numeric text.
                if (intent.getStringExtra("message_id") == null) return;
                int iMessageId = Integer.valueOf(intent.getStringExtra("message_id"));
                int iGroupId = Integer.valueOf(intent.getStringExtra("group_id"));
                int iToGroupId = Integer.valueOf(intent.getStringExtra("to_group_id"));
                String sMessageId = intent.getStringExtra("message_uuid");
                // Zero or negative ids are ignored, the same rule onReceiveMessage checks again.
                if (iMessageId > 0 && iGroupId > 0 && iToGroupId > 0) {
                    onReceiveMessage(iGroupId, iToGroupId, iMessageId, sMessageId);
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Lets URL-scheme preferences stored while the activity was in the background change the
        // shown tab.
        processScheme();
    }

    public TabConstant getTabConstant() {
        return tabConstant;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        ResourceUtil.getInstance(this).getDisplay();
    }

    /**
     * Set up the tab at the given position
     *
     * @param pos The position in tab
     * @param h   Info for the tab
     */
    private void createTab(int pos, HashMap<String, Object> h) {

        String tag = (String) h.get("tag");
        int type = (int) (Integer) h.get("type");

        // Tab の View
        CustomTabContentView customView = getTabContentView(h);

        // Each tab shows only its icon; the text that setupWithViewPager gave it is cleared.
        TabLayout.Tab tabSpec = tabLayout.getTabAt(pos);
        tabSpec.setText(null);
        tabSpec.setIcon((Drawable) h.get("icon"));


    }

    // URL Scheme
    private void processScheme() {
        ResourceUtil resourceUtil = ResourceUtil.getInstance(this);

        // Reads values kept in preferences for URL-scheme handling; without "url_scheme_parameter"
        // nothing happens.
        String parameter = resourceUtil.getPreferenceString("url_scheme_parameter", null);
        if (parameter != null) {
            if (parameter.startsWith("invite/")) {
                // Example: "invite/abcdef" splits into ["invite", "abcdef"] and starts the
                // invitation for "abcdef". "invite/" splits into just ["invite"], so nothing is
                // shown and the preferences stay.
                String[] s = parameter.split("/");
                // ex.) invite/abcdef
                if (s.length > 1) {
                    showInvitationDialog(s[1]);

                    // 「url_scheme_*」を削除
                    resourceUtil.removePreference("url_scheme_parameter");
                    resourceUtil.removePreference("url_scheme_category");
                    resourceUtil.removePreference("url_scheme_group_id");
                    resourceUtil.removePreference("url_scheme_target_id");
                }
            } else {
                // Non-invite parameters keep their preferences, so this tab choice is repeated on
                // each onStart.
                int groupId = resourceUtil.getPreferenceInteger("url_scheme_group_id", 0);
                String category = resourceUtil.getPreferenceString("url_scheme_category", "");
                if (category.equals("messages")) {
                    tabLayout.getTabAt(0).select();
                } else {
                    // Looked up before the id checks, so it runs even for groups 1 and 2.
                    GroupBean bean = DatabaseUtil.getGroupBean(this, groupId);

                    // Group 1 goes to tab 0, group 2 to tab 1, a group not in the database to tab
                    // 2, a home group to tab 1 and any other group to tab 2. For example, the
                    // default id 0, when no group 0 is stored, selects tab 2.
                    if (groupId == 1) {
                        // お知らせ
                        tabLayout.getTabAt(0).select();
                    } else if (groupId == 2) {
                        tabLayout.getTabAt(1).select();
                    } else if (bean == null) {
                        tabLayout.getTabAt(2).select();
                    } else if (bean.isHome) {
                        tabLayout.getTabAt(1).select();
                    } else {
                        tabLayout.getTabAt(2).select();
                    }
                }
            }
        }
    }

    private void showInvitationDialog(String invitationCode) {
        // The invitation code is handed to GroupInvitationTask and run through execute.
        GroupInvitationTask task = new GroupInvitationTask(this);
        task.execute(invitationCode);
    }

    /**
     * Create a tab style
     *
     * @param h Info for the tab
     * @return The view for each tab
     */
    private CustomTabContentView getTabContentView(HashMap<String, Object> h) {
        String label = (String) h.get("label");
        Drawable icon = (Drawable) h.get("icon");
        CustomTabContentView view = new CustomTabContentView(this, label, icon);

        return view;
    }

    @Override
    protected void onDestroy() {
        Log.v(TAG, "onDestroy");
        // Each receiver is unregistered only if it is non-null, and the field is then cleared.
        if (mAuthBroadcastReceiver != null) {
            unregisterReceiver(mAuthBroadcastReceiver);
        }
        mAuthBroadcastReceiver = null;

        if (mSendMessageBroadcastReceiver != null) {
            unregisterReceiver(mSendMessageBroadcastReceiver);
        }
        mSendMessageBroadcastReceiver = null;

        super.onDestroy();
    }

    /*
     *	onReceiveMessage
     */
    public void onReceiveMessage(int groupId, int toGroupId, int messageId, String uuid) {
        // Recipient group 1 opens tab 0, the home group opens tab 1, and any other group opens tab
        // 2. For example, toGroupId 5 with home group 5 selects tab 1 and passes GROUP_ID 5;
        // toGroupId 7 passes GROUP_ID -1.
        if (groupId > 0 && messageId > 0 && toGroupId > 0) {
            ResourceUtil util = new ResourceUtil(this);
            Bundle bundle = new Bundle();

            if (toGroupId == 1) {
                tabLayout.getTabAt(0).select();
                bundle.putInt("GROUP_ID", 1);
            } else if (toGroupId == util.getHomeGroupId()) {
                tabLayout.getTabAt(1).select();
                bundle.putInt("GROUP_ID", util.getHomeGroupId());
            } else {
                tabLayout.getTabAt(2).select();
                bundle.putInt("GROUP_ID", -1);
            }
            // All three ids and the UUID go to MessageActivity as extras, together with the
            // GROUP_ID chosen above.
            bundle.putInt("MESSAGE_ID", messageId);
            bundle.putInt("MESSAGE_GROUP_ID", groupId);
            bundle.putInt("MESSAGE_TO_GROUP_ID", toGroupId);
            bundle.putString("MESSAGE_UUID", uuid);

            Intent intent = new Intent(this, MessageActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * For FragmentPagerAdapter
     */
    protected class ViewPagerAdapter extends FragmentPagerAdapter {

        /**
         * The page most recently made primary; pushFragment and popBackStack act on its child
         * fragment manager, and it is null until the pager first sets a primary item.
         */
        private Fragment currentFragment = null;

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            Fragment fragment = null;

            // Position fixes tab order: 0 RootCityFragment, 1 RootWardFragment, 2
            // RootMyGroupFragment, 3 RootMenuFragment; the tab indices selected elsewhere in this
            // class refer to these pages.
            switch (position) {
                case 0:
                    fragment = new RootCityFragment();
                    break;
                case 1:
                    fragment = new RootWardFragment();
                    break;
                case 2:
                    fragment = new RootMyGroupFragment();
                    break;
                case 3:
                    fragment = new RootMenuFragment();
                    break;
            }

            return fragment;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // setPrimaryItem is called again and again for the same page; the reference changes
            // only when a different fragment becomes primary.
            if (currentFragment != object) {
                currentFragment = ((Fragment) object);
            }
            super.setPrimaryItem(container, position, object);

        }

        public Fragment getCurrentFragment() {
            return currentFragment;
        }

        @Override
        public int getCount() {
            return 4;
        }

    }

    @Override
    public void onLogin() {
    }

    @Override
    public void onLogout() {
        // Logging out just closes this screen.
        finish();
    }

    @Override
    public void onNeedAuthenticate() {
        Toast.makeText(this, R.string.error_need_authentication, Toast.LENGTH_LONG).show();

        Intent intent = new Intent(this, LoginActivity.class);
        // CLEAR_TOP removes activities above an existing LoginActivity; with
        // overridePendingTransition(0, 0) after finish, neither the entry nor the exit is
        // animated.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }


    /**
     * Posts the token unless it equals the registration ID already stored
     * in the SharedPreferences.
     */
    private void postToken(String registrationId) {
        // Reads the same "registration_id" key that storeRegistrationId writes, and an empty or
        // missing value leads to registration. Example: stored "A" with new "A" returns at once;
        // stored "A" with new "B" registers "B".
        String savedRegistrationId = ResourceUtil.getInstance(this).getPreferenceString("registration_id", "");

        if (savedRegistrationId != null && !savedRegistrationId.isEmpty()) {
            if (savedRegistrationId.equals(registrationId)) {
                return;
            }
        }

        // 新規登録またはトークン再登録
        registerInBackground(registrationId);
    }


    /**
     * Posts the token to the server asynchronously.
     * <p>
     * Stores the registration ID in the application's shared preferences on success.
     */
    private void registerInBackground(String token) {
        final String id = token;
        final DeviceManager deviceManager = new DeviceManager(this);
        new AsyncTask<Void, Void, Void>() {
            boolean succeeded = false;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Stored only after the server accepts the token, so a failed or throwing post
                    // keeps the old value and the next onCreate tries again.
                    succeeded = deviceManager.postRegistrationId(id);

                    // Persist the regID - no need to register again.
                    if (succeeded) {
                        storeRegistrationId(TabLayoutActivity.this, id);
                    }
                } catch (HttpUtility.HttpPostException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
            }
        }.execute();
    }

    /**
     * Stores the registration ID in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId   registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        ResourceUtil util = ResourceUtil.getInstance(this);
        // Same key as PROPERTY_REG_ID.
        util.putPreferenceString("registration_id", regId);
    }

    public void pushFragment(Fragment fragment) {
        // The cast holds because onCreate installs a ViewPagerAdapter.
        ViewPagerAdapter adapter = (ViewPagerAdapter) viewPager.getAdapter();
        if (adapter != null) {
            Fragment current = adapter.getCurrentFragment();
            if (current != null) {
                // Replaces what is in R.id.content inside the current page's child manager and
                // records it on that back stack, so each tab keeps its own history.
                FragmentTransaction transaction = current.getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.content, fragment);
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        }
    }

    public void popBackStack() {
        ViewPagerAdapter adapter = (ViewPagerAdapter) viewPager.getAdapter();
        if (adapter != null) {
            Fragment current = adapter.getCurrentFragment();
            if (current != null) {
                FragmentManager manager = current.getChildFragmentManager();
                if (manager != null) {
                    // With an empty child stack the default back handling runs and leaves the
                    // activity; before any page is primary, the press does nothing.
                    if (manager.getBackStackEntryCount() > 0) {
                        manager.popBackStack();
                    } else {
                        super.onBackPressed();
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through the current page's child stack first.
        popBackStack();
    }
}
