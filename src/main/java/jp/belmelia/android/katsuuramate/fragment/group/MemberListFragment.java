/*
 * Lists the members of the group passed as the "GROUP" argument and lets users who can edit the
 * group remove members. A CursorLoader (id 1) reads member rows from the provider, sorted by
 * user_id. Meanwhile downloadGroupMember fetches members from the server and restarts that loader
 * on success so the list is read again. A long press opens MemberActionListDialogFragment, then a
 * ConfirmDialogFragment, then onConfirmButtonClick, which removes the member in the background and
 * broadcasts a list update. The right navigation button posts an invite runnable.
 */
package jp.belmelia.android.katsuuramate.fragment.group;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.adapter.GroupMemberListAdapter;
import jp.belmelia.android.katsuuramate.fragment.BaseListFragment;
import jp.belmelia.android.katsuuramate.fragment.dialog.ActionListDialogFragment;
import jp.belmelia.android.katsuuramate.fragment.dialog.ConfirmDialogFragment;
import jp.belmelia.android.katsuuramate.fragment.dialog.MemberActionListDialogFragment;
import jp.belmelia.android.katsuuramate.manager.GroupManager;
import jp.belmelia.android.katsuuramate.manager.MemberManager;
import jp.belmelia.android.katsuuramate.object.Group;
import jp.belmelia.android.katsuuramate.provider.KatsuuraProvider;
import jp.belmelia.android.katsuuramate.runnable.InviteActionListRunnable;
import jp.belmelia.android.katsuuramate.util.HttpUtility;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;
import jp.belmelia.android.katsuuramate.view.GroupairBannerView;
import jp.belmelia.android.katsuuramate.view.NavigationBar;

/**
 * グループメンバー一覧フラグメントクラス
 *
 */
public class MemberListFragment extends BaseListFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener,
		AdapterView.OnItemLongClickListener, MemberActionListDialogFragment.OnSelectListener,
		ConfirmDialogFragment.OnConfirmListener {
	private static final String TAG = "MemberListFragment";
	/**
	 * Created with the fragment on the thread that constructs it; used only to post the invite
	 * runnable.
	 */
	private Handler mHandler = new Handler();
	private static final String TAG_DO_REMOVE_MEMBER = "REMOVE_MEMBER";
	/**
	 * getGroupId reads this, so it must be set before the download and the loader start.
	 */
	private Group mGroup;
	private GroupMemberListAdapter mAdapter;

	@Override
	public View onCreateViewSafe(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_member_list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle args = getArguments();
		if (args == null) {
			popBackStack();
			return;
		}
		// Must run before the navigation title, download and loader below, all of which use
		// mGroup.
		mGroup = args.getParcelable("GROUP");

		((GroupairBannerView) getView().findViewById(R.id.bannerView))
				.reloadBanner();
		NavigationBar navigationBar = (NavigationBar) getView().findViewById(
				R.id.navigationBar);
		navigationBar.showReloadLeftButton(this);
		navigationBar.setRightButtonText(getString(R.string.invite));
		navigationBar.setRightButtonOnClickListener(this);
		navigationBar.showBackButton(this);
		navigationBar.setTitleText(mGroup.getName());

		// The adapter starts with no cursor; rows appear once onLoadFinished swaps one in.
		setListAdapter(mAdapter = new GroupMemberListAdapter(getActivity(),
				null, 2, R.layout.item_member));
		ListView lv = getListView();

		// The server download and the first local load run at the same time, so rows already
		// stored can show first.
		downloadGroupMember();

		// Loader id 1 matches the restartLoader call in downloadGroupMember.
		getLoaderManager()
				.initLoader(1, getArguments(), this);

		lv.setOnItemLongClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.navigationBarBackIcon:
		case R.id.navigationBarLeftButton:
			popBackStack();
			break;
		case R.id.navigationBarRightButton:
			Runnable doMemberListIvt = new InviteActionListRunnable(getActivity(),
					getGroupId());

			mHandler.post(doMemberListIvt);
			break;
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Member rows for one group, at the GroupMember URI plus "/" and the id, ordered by the
		// user_id column.
		Uri uri = Uri.parse(KatsuuraProvider.GroupMember.CONTENTS_URI
				.toString() + "/" + String.valueOf(getGroupId()));
		CursorLoader loader = new CursorLoader(getActivity(), uri, null, null,
				null, "user_id");
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, final Cursor cursor) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// swapCursor returns the previous cursor. It is closed unless it is the one just
				// delivered.
				Cursor c = mAdapter.swapCursor(cursor);
				if (c != null && c != cursor) {
					c.close();
				}
			}
		});
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Detaches the cursor from the adapter and closes the old one.
		Cursor c = mAdapter.swapCursor(null);
		if (c != null) {
			c.close();
		}
	}

	private int getGroupId() {
		return mGroup.getGroupId();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Relies on each row view's tag being the adapter's ViewHolder, which carries the row's
		// userId.
		GroupMemberListAdapter.ViewHolder holder = (GroupMemberListAdapter.ViewHolder) view
				.getTag();

		int userId = holder.userId;

		showMemberRemoveActionList(userId);

		// Returning false reports the long press as not consumed.
		return false;
	}

	/**
	 * グループメンバーアクションリスト表示
	 *
	 * @param userId
	 */
	private void showMemberRemoveActionList(int userId) {

		// グループ作成者のみ許容
		String user_uuid = ResourceUtil.getInstance(getActivity())
				.getPreferenceString("KEY_USER_UUID", "");
		// Compared against the stored UUID, with "" as the default. Users who cannot edit the
		// group get no action list.
		boolean canEdit = mGroup.canEdit(user_uuid);

		if (canEdit) {
			Bundle args = new Bundle();
			// The user and group ids travel in this bundle. onSelectRemoveMember adds to the
			// bundle it receives, and onConfirmButtonClick reads KEY_USER_ID and GROUP_ID from it.
			args.putInt("KEY_USER_ID", userId);
			args.putInt("GROUP_ID", mGroup.getGroupId());

			DialogFragment dialog = new MemberActionListDialogFragment();
			dialog.setTargetFragment(this, 0);
			dialog.setArguments(args);
			showDialog(dialog, ActionListDialogFragment.TAG);
		}
	}

	@Override
	public void onSelectRemoveMember(Bundle args) {
		args.putString("MESSAGE",
				String.format(getString(R.string.str_realy_remove_from_group),
						mGroup.getName()));
		args.putString("POSITIVE_BUTTON", getString(R.string.word_yes));
		args.putString("NEGATIVE_BUTTON", getString(R.string.word_no));
		args.putString("TAG", TAG_DO_REMOVE_MEMBER);

		DialogFragment dialog = new ConfirmDialogFragment();
		dialog.setArguments(args);
		dialog.setTargetFragment(this, 0);
		showDialog(dialog, TAG_DO_REMOVE_MEMBER);
	}

	@Override
	public void onConfirmButtonClick(String tag, Bundle args) {
		if (tag.equals(TAG_DO_REMOVE_MEMBER)) {

			// A missing preference gives 0, which matches no real member in the self-removal check
			// below.
			int currentUserId = ResourceUtil.getInstance(getActivity())
					.getPreferenceInteger("KEY_USER_ID", 0);
			final int myUserId = currentUserId;

			final int userId = args.getInt("KEY_USER_ID");
			final int groupId = args.getInt("GROUP_ID");
			args.getString("GROUP_UUID");

			final GroupManager manager = new GroupManager(getActivity());
			// The application context is captured so the background task and onPostExecute do not
			// use the fragment's activity.
			final Context appContext = getActivity().getApplicationContext();

			new AsyncTask<Void, Void, Void>() {
				boolean succeeded = false;

				@Override
				protected Void doInBackground(Void... params) {
					try {
						// leaveGroup is given the selected member's id, not the current user's, so
						// it removes that member.
						succeeded = manager.leaveGroup(groupId, userId);
					} catch (HttpUtility.HttpPostException ex) {
						showToast(appContext.getString(R.string.error_network_connectivity));
						ex.printStackTrace();
					} catch (Exception ex) {
						showToast(appContext.getString(R.string.error_network_connectivity));
						ex.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					hideLoadingDialog();
					if (succeeded) {
						Intent intent = new Intent();
						// Broadcast so group lists elsewhere can refresh after the removal.
						intent.setAction("ACTION_GROUP_LIST_NEED_UPDATE");
						appContext.sendBroadcast(intent);
						// Removing your own account returns to the top screen, but only while the
						// fragment still has an activity.
						if (myUserId == userId && getActivity() != null) {
							showTopFragment();
						}
					}
				}
			}.execute();
		}

	}

	@Override
	public void onCancelButtonClick(String tag, Bundle args) {
	}

	/**
	 * グループメンバーダウンロード
	 */
	private void downloadGroupMember() {
		final MemberManager manager = new MemberManager(getActivity());
		final Context appContext = getActivity().getApplicationContext();

		new AsyncTask<Void, Void, Void>() {
			boolean succeeded = false;

			@Override
			protected Void doInBackground(Void... params) {
				try {
					succeeded = manager.downloadMembers(getGroupId());
				} catch (HttpUtility.NeedAuthenticationException ex) {
					hideLoadingDialog();
					Intent intent = new Intent();
					intent.setAction("ACTION_AUTHENTICATE");
					intent.putExtra("AUTH_ACTION", 3);
					appContext.sendBroadcast(intent);
					ex.printStackTrace();
				} catch (Exception ex) {
					hideLoadingDialog();
					showToast(appContext.getString(R.string.error_network_connectivity));
					ex.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// On failure, or once the screen is left, the loader is not restarted, so rows
				// already shown from the local query remain.
				if (succeeded && isAdded()) {
					getLoaderManager().restartLoader(
							1,
							getArguments(),
							MemberListFragment.this);
				}
			}
		}.execute();
	}
}
