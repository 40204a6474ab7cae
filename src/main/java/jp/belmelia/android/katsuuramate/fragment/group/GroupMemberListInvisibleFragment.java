/*
 * Shows a group's member screen without revealing member names: the list holds two fixed notice
 * lines instead of members. The navigation bar offers back and invite actions. The fragment needs
 * a "GROUP" argument and pops itself off the back stack without one. The invite button posts an
 * InviteActionListRunnable carrying the group's id.
 */
package jp.belmelia.android.katsuuramate.fragment.group;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.adapter.MemberListAdapter;
import jp.belmelia.android.katsuuramate.fragment.BaseListFragment;
import jp.belmelia.android.katsuuramate.object.Group;
import jp.belmelia.android.katsuuramate.runnable.InviteActionListRunnable;
import jp.belmelia.android.katsuuramate.util.GroupUtil;
import jp.belmelia.android.katsuuramate.view.GroupairBannerView;
import jp.belmelia.android.katsuuramate.view.NavigationBar;

public class GroupMemberListInvisibleFragment
        extends
        BaseListFragment
        implements
        View.OnClickListener
{
    private static final String TAG = GroupMemberListInvisibleFragment.class.getSimpleName();

    private static final String TAG_DO_REMOVE_MEMBER = "REMOVE_MEMBER";

    private Group group;

    private Handler mHandler = new Handler();

    private MemberListAdapter mAdapter;

    @Override
    public View onCreateViewSafe(LayoutInflater inflater,
                                 ViewGroup container,
                                 Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_member_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        // Without arguments there is no group, so the fragment leaves right away; the return keeps
        // the code below from dereferencing a null group.
        if (args == null) {
            popBackStack();
            return;
        }
        group = args.getParcelable("GROUP");

        GroupairBannerView bannerView = (GroupairBannerView) getView().findViewById(R.id.bannerView);
        bannerView.reloadBanner();

        NavigationBar nav = (NavigationBar) getView().findViewById(R.id.navigationBar);
        nav.setRightButtonText(getString(R.string.invite));
        nav.setRightButtonOnClickListener(this);

        nav.showBackButton(this);

        // The group name becomes the title only when GroupUtil.getType does not return 1 for the
        // group id; otherwise the bar keeps its default title.
        if (GroupUtil.getType(group.getGroupId()) != 1) {
            nav.setTitleText(group.getName());
        }
        
        // メンバー名の代わりに案内文を表示
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.item_member);
        adapter.add("セキュリティ対策のためメンバー名は表示しておりません。");
        adapter.add("管理画面よりご確認ください。");
        
        setListAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.navigationBarBackIcon:
            case R.id.navigationBarLeftButton:
                popBackStack();
                break;
            case R.id.navigationBarRightButton:
            	InviteActionListRunnable invite = new InviteActionListRunnable(getActivity(), getGroupId());
                // Posting to the handler runs the invite flow from the message queue of the thread
                // the fragment was created on, after onClick has returned.
                mHandler.post(invite);
                break;
        }
    }

    private int getGroupId() {
        return group.getGroupId();
    }
    private String getGroupUuid() {
        return group.getGroupUuid();
    }
}
