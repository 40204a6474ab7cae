/*
 * Lets the user pick recipients from a group's members and hands them to the text or voice compose
 * step. onActivityCreated sets up the navigation bar and calls downloadMemberList, which fetches
 * the members in the background. Only on success does setAllMemberListView create the adapter and
 * start loader 1 over the group's member URI. onLoadFinished swaps each cursor into that adapter
 * and downloads again when the local table is empty. The decide button sends the checked rows and
 * the send-all button sends every row; both write the recipient lists into the fragment arguments,
 * and sendMessage routes them on MESSAGE_TYPE.
 */
package jp.belmelia.android.katsuuramate.fragment.mbox;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.util.ArrayList;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.sound.SoundFormActivity;
import jp.belmelia.android.katsuuramate.adapter.MemberListAdapter;
import jp.belmelia.android.katsuuramate.fragment.BaseListFragment;
import jp.belmelia.android.katsuuramate.manager.MemberManager;
import jp.belmelia.android.katsuuramate.object.User.UserIdAndName;
import jp.belmelia.android.katsuuramate.object.group.GroupBean;
import jp.belmelia.android.katsuuramate.provider.KatsuuraProvider;
import jp.belmelia.android.katsuuramate.util.DatabaseUtil;
import jp.belmelia.android.katsuuramate.util.HttpUtility;
import jp.belmelia.android.katsuuramate.util.Log;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;
import jp.belmelia.android.katsuuramate.view.NavigationBar;

public class SelectMemberListFragment extends BaseListFragment
										implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener  {
	private static final String TAG = "SelectMemberListFragment";

	/**
	 * Taken from the GROUP_ID argument and used for the title, the download and the loader URI.
	 */
	private int mGroupId;
	private NavigationBar mNavigationBar;
	/**
	 * Null until a successful download reaches setAllMemberListView. The loader is started only
	 * after this field is set, so the loader callbacks can use it directly.
	 */
	private MemberListAdapter mAdapter;

	@Override
	public View onCreateViewSafe(LayoutInflater inflater, ViewGroup container,
									Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_message_member_list, container, false);
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

		Bundle args = getArguments();
		// With no arguments there is no group, so the activity handles a back press and no
		// download starts.
		if(args == null) {
			getActivity().onBackPressed();
			return;
		}

        mGroupId = args.getInt("GROUP_ID");

        mNavigationBar = (NavigationBar)getView().findViewById(R.id.navigationBar);
        mNavigationBar.showReloadLeftButton(this);
        mNavigationBar.setRightButtonText(getString(R.string.word_decide));
        // The decide button sends only the checked members.
        mNavigationBar.setRightButtonOnClickListener(this);
        mNavigationBar.showBackButton(this);

        GroupBean groupBean = DatabaseUtil.getGroupBean(getActivity(), mGroupId);
        mNavigationBar.setTitleText(groupBean.name);

        // The list has no adapter until this download finishes successfully.
        downloadMemberList();
    }

	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.sendAllMemberList:
			sendAllRecipients();
			break;

		case R.id.navigationBarBackIcon:
		case R.id.navigationBarLeftButton:
			// Back closes the whole hosting activity, not just this fragment.
			getActivity().finish();
			break;

		case R.id.navigationBarRightButton:
			sendSelectedRecipients();
			break;
		}
	}

	private void sendAllRecipients() {
		// Every row with a non-null id and name pair is added, in adapter order.
		MemberListAdapter adapter = (MemberListAdapter)getListAdapter();

		ArrayList<Integer> to_user_ids = new ArrayList<Integer>();
		ArrayList<String> to_user_names = new ArrayList<String>();

		ResourceUtil.getInstance(getActivity()).getUserId();
		for(int i = 0; i < adapter.getCount(); ++i) {
			UserIdAndName userIdAndName = adapter.getUserIdAndName(i);
			if(userIdAndName != null) {
				to_user_ids.add(userIdAndName.userId);
				to_user_names.add(userIdAndName.userName);
			}
		}
		// Nothing is sent when no member was found, for example when the list is empty.
		if(to_user_ids.size() > 0) {
			Bundle args = getArguments();
			args.putIntegerArrayList("MESSAGE_RECIPIENT", to_user_ids);
			args.putStringArrayList("MESSAGE_RECIPIENT_NAME", to_user_names);
			args.putBoolean("MESSAGE_RECIPIENT_ALL", false);

			sendMessage(args);
		}
	}

	private void sendSelectedRecipients() {
		ListView listView = getListView();
		// getCheckedItemPositions can also hold false entries for rows that were unchecked again.
		// Example: rows 0 and 3 checked, and row 1 checked then unchecked, gives {0:true, 1:false,
		// 3:true}, so the ids of rows 0 and 3 are sent.
		SparseBooleanArray sba = listView.getCheckedItemPositions();

		MemberListAdapter adapter = (MemberListAdapter)getListAdapter();
		ArrayList<Integer> to_user_ids = new ArrayList<Integer>();
		ArrayList<String> to_user_names = new ArrayList<String>();
		for (int i = 0; i < sba.size(); i++) {
		    if(sba.valueAt(i) == true) {
		      int pos = sba.keyAt(i);
		      UserIdAndName userIdAndName = adapter.getUserIdAndName(pos);
		      to_user_ids.add(userIdAndName.userId);
		      to_user_names.add(userIdAndName.userName);
		    }
		  }
		if(to_user_ids.size() > 0) {
			// The lists go into this fragment's argument Bundle, which still carries GROUP_ID and
			// MESSAGE_TYPE, and the whole Bundle is passed on.
			Bundle args = getArguments();
			args.putIntegerArrayList("MESSAGE_RECIPIENT", to_user_ids);
			args.putStringArrayList("MESSAGE_RECIPIENT_NAME", to_user_names);
			args.putBoolean("MESSAGE_RECIPIENT_ALL", false);

			sendMessage(args);
		}
	}

	private void sendMessage(Bundle args) {
		int messageType = args.getInt("MESSAGE_TYPE");
		// MESSAGE_TYPE 1 composes text within this activity, and any other value takes the voice
		// path.
		if(messageType == 1) {
			Fragment fragment = new ComposeTextMessageFragment();
			fragment.setArguments(args);
			pushFragment(fragment);

		} else {
			ResourceUtil aResourceUtil = ResourceUtil.getInstance(getActivity());
			// Clears the stored voice settings (BGM, title and two sound effects) so the sound
			// form starts without values from an earlier message.
			aResourceUtil.removePreference("voice_message_bgm_id");
			aResourceUtil.removePreference("voice_message_bgm_file");
			aResourceUtil.removePreference("voice_message_title");

			aResourceUtil.removePreference("voice_message_se_01_id");
			aResourceUtil.removePreference("voice_message_se_02_id");
			aResourceUtil.removePreference("voice_message_bgm_title");
			aResourceUtil.removePreference("voice_message_se_01_title");
			aResourceUtil.removePreference("voice_message_se_02_title");

			Intent intent = new Intent(getActivity(), SoundFormActivity.class);
			intent.putExtras(args);
			startActivityForResult(intent, 200);
		}
	}

	/**
	 * Downloads the members again without rebuilding the list. It ignores the download result and
	 * only hides the loading dialog afterwards.
	 */
	public void getMemberList() {
		showLoadingDialog(false);

		final MemberManager memberManager = new MemberManager(getActivity());
		new AsyncTask<Void, Void, Void>() {
			boolean succeeded = false;

			@Override
			protected Void doInBackground(Void... params) {
				try {
					// Runs on a background thread. On failure, the only effect is either the
					// authentication broadcast or the network toast.
					memberManager.downloadMembers(mGroupId);
				} catch (HttpUtility.NeedAuthenticationException e) {
					// 認証切れたので、ユーザーログインの画面表示に切り替え
					Intent intent = new Intent();
					intent.setAction("ACTION_AUTHENTICATE");
					intent.putExtra("AUTH_ACTION", 3);
					getActivity().sendBroadcast(intent);

					e.printStackTrace();
				} catch (Exception e) {
					showToast(getString(R.string.error_network_connectivity));

					e.printStackTrace();
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				hideLoadingDialog();
			}
		}.execute();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The group id is appended as a path segment, so id 5 gives CONTENTS_URI + "/5". No
		// selection is passed, so the URI alone limits the rows, and they are ordered by the
		// created column.
		Uri uri = Uri.parse(KatsuuraProvider.GroupMember.CONTENTS_URI.toString() + "/" + String.valueOf(mGroupId));
		Log.i(TAG, uri.toString());
		CursorLoader cursorLoader = new CursorLoader(
				getActivity(),
				uri,
				null,				// projection
				null,				// selection
				null,				// selectionArgs
				"created");
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, final Cursor cursor) {
		// An empty local result triggers a fresh download, but a null cursor does not.
		if(cursor != null && cursor.getCount() == 0) {
			getMemberList();
		}
		// The swap is posted to the UI thread, and the previous cursor is closed unless it is the
		// same object just delivered.
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				Cursor oldCursor = mAdapter.swapCursor(cursor);
				if(oldCursor != null && oldCursor != cursor) {
					oldCursor.close();
				}
			}
		});
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		// On reset the adapter drops its cursor and the cursor is closed, so no row view reads a
		// cursor the loader has given up.
		Cursor cursor = mAdapter.swapCursor(null);
		if(cursor != null) {
			cursor.close();
		}
	}


	/**
	 * Returns early when the view is gone, for example after the user left the screen during the
	 * download.
	 */
	private void setAllMemberListView() {
		View rootView = getView();
		if(rootView == null) {
			return;
		}
		Button allMemberListButton = (Button)rootView.findViewById(R.id.sendAllMemberList);
		allMemberListButton.setOnClickListener(this);
		allMemberListButton.setText(R.string.messageSendAll);

		// 2: register content observer
		mAdapter = new MemberListAdapter(getActivity(),
										null,
										2,
										R.layout.item_select_member,
										R.drawable.no_border_top_round_frame,
										R.drawable.no_border_frame,
										R.drawable.no_border_bottom_round_frame,
										R.drawable.no_border_round_frame);
		
		setListAdapter(mAdapter);
		// Loader 1 is initialised rather than restarted, so an existing loader keeps its data.
		// onCreateLoader ignores the arguments passed here.
		getLoaderManager().initLoader(1, getArguments(), this);
	}

	private void downloadMemberList() {
		Log.i("TRACE", "downloadMemberList");

		showLoadingDialog(false);

		final MemberManager memberManager = new MemberManager(getActivity());
		new AsyncTask<Void, Void, Void>() {
			boolean succeeded = false;

			@Override
			protected Void doInBackground(Void... params) {
				try {
					// Only this returned flag decides whether onPostExecute builds the list, and
					// any exception leaves it false.
					succeeded = memberManager.downloadMembers(mGroupId);
				} catch (HttpUtility.NeedAuthenticationException e) {
					// 認証切れたので、ユーザーログインの画面表示に切り替え
					Intent intent = new Intent();
					intent.setAction("ACTION_AUTHENTICATE");
					intent.putExtra("AUTH_ACTION", 3);
					getActivity().sendBroadcast(intent);

					e.printStackTrace();
				} catch (Exception e) {
					hideLoadingDialog();

					showToast(getString(R.string.error_network_connectivity));

					e.printStackTrace();
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// onPostExecute runs on the UI thread, so the list view and loader are set up
				// there.
				hideLoadingDialog();
				if(succeeded) {
					setAllMemberListView();
				}
			}
		}.execute();
	}

}
