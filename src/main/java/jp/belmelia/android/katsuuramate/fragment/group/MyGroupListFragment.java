/*
 * Lists the user's groups from the local provider (only rows with group_type of at least 4 that
 * are not home groups) and lets the user open a group, create one, reload from the server, browse
 * official groups, or join a group by scanning a QR code. A CursorLoader feeds the adapter through
 * onLoadFinished, and reloadData downloads the list in the background and then restarts that
 * loader. The QR flow goes from the scanner result to a prefix check, then FetchQrcodeInviteData,
 * a confirmation dialog, JoinQrcodeInviteGroup, and finally a result screen or a toast. A content
 * observer and a broadcast receiver are registered in onActivityCreated and must be unregistered
 * in onDestroyView. processScheme runs last during setup and consumes stored URL-scheme
 * preferences to open a group's enquete, schedule or board.
 */
package jp.belmelia.android.katsuuramate.fragment.group;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.lang.ref.WeakReference;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.group.CreateGroupActivity;
import jp.belmelia.android.katsuuramate.activity.qrcode.QrcodeJoinedResultActivity;
import jp.belmelia.android.katsuuramate.activity.qrcode.ScanQrcodeActivity;
import jp.belmelia.android.katsuuramate.adapter.MyGroupListAdapter;
import jp.belmelia.android.katsuuramate.broadcast.MyGroupListBroadcastReceiver;
import jp.belmelia.android.katsuuramate.fragment.BaseListFragment;
import jp.belmelia.android.katsuuramate.fragment.board.BoardListFragment;
import jp.belmelia.android.katsuuramate.fragment.board.BoardThreadFragment;
import jp.belmelia.android.katsuuramate.fragment.enquete.EnqueteFragment;
import jp.belmelia.android.katsuuramate.fragment.enquete.EnqueteListFragment;
import jp.belmelia.android.katsuuramate.fragment.menu.MenuSelectGroupTypeFragment;
import jp.belmelia.android.katsuuramate.fragment.schedule.GroupScheduleListFragment;
import jp.belmelia.android.katsuuramate.fragment.schedule.ScheduleFragment;
import jp.belmelia.android.katsuuramate.listener.OnGroupListNeedUpdateListener;
import jp.belmelia.android.katsuuramate.manager.GroupManager;
import jp.belmelia.android.katsuuramate.object.group.GroupBean;
import jp.belmelia.android.katsuuramate.provider.KatsuuraProvider;
import jp.belmelia.android.katsuuramate.util.DatabaseUtil;
import jp.belmelia.android.katsuuramate.util.GroupUtil;
import jp.belmelia.android.katsuuramate.util.HttpUtility;
import jp.belmelia.android.katsuuramate.util.JsonUtility;
import jp.belmelia.android.katsuuramate.util.Log;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;
import jp.belmelia.android.katsuuramate.util.Utility;
import jp.belmelia.android.katsuuramate.view.GroupairBannerView;
import jp.belmelia.android.katsuuramate.view.NavigationBar;

import org.json.JSONObject;

/**
 *
 * グループの一覧
 *
 */
public class MyGroupListFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
		View.OnClickListener, OnGroupListNeedUpdateListener {

	private static final String TAG = "MyGroupListFragment";

	/**
	 * Watches the group URI and its descendants, but only calls notifyDataSetChanged on change; a
	 * fresh query needs reloadData's restartLoader.
	 */
	private ContentObserver contentObserver;

	/**
	 * Built with this fragment as its OnGroupListNeedUpdateListener, whose onNeedUpdate runs
	 * reloadData.
	 */
	private MyGroupListBroadcastReceiver mMyGroupListReceiver;


	/**
	 * Loader id shared by initLoader and restartLoader in reloadData; both must use the same value
	 * to target one loader.
	 */
	private static final int ID = 10;

	public MyGroupListAdapter mAdapter;
	/**
	 * Only this request code is checked in onActivityResult; RESULT_REQUEST_CODE is just passed
	 * when opening the joined-result screen.
	 */
	private static final int QRCODE_REQUEST_CODE = 1;
	private static final int RESULT_REQUEST_CODE = 2;

	@Override
	public View onCreateViewSafe(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_mygroup_list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The footer is inflated without a parent; its two buttons are wired further down in this
		// method.
		View footerView = getLayoutInflater(null).inflate(R.layout.footer_mygroup_list, null, false);
		GroupairBannerView bannerView = (GroupairBannerView) getView().findViewById(R.id.bannerView);
		bannerView.reloadBanner();
		NavigationBar navigationBar = (NavigationBar) getView().findViewById(R.id.navigationBar);
		navigationBar.showReloadLeftButton(this);
		navigationBar.setRightButtonText(getString(R.string.str_create));
		navigationBar.setRightButtonOnClickListener(this);

		// The adapter and loader are created once per fragment instance, so a recreated view
		// reuses them; the adapter starts with no cursor until onLoadFinished supplies one.
		if (mAdapter == null) {
			initLoader();
			mAdapter = new MyGroupListAdapter(getActivity(), null, 2,
					R.layout.section_header_mygroup_list);
		}
		ListView listView = getListView();
		// The footer is added before setAdapter, which older ListView versions require, and it is
		// marked not selectable.
		listView.addFooterView(footerView, null, false);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Rows whose tag is null or whose holder carries groupId -1 are not group rows, so
				// clicks on them are ignored.
				MyGroupListAdapter.BodyViewHolder holder = (MyGroupListAdapter.BodyViewHolder) view
						.getTag();

				if (holder != null && holder.groupId != -1) {
					replaceFragment(holder.groupId);
				}
			}
		});

		// new Handler() binds to the calling thread's looper, so onChange runs on the UI thread,
		// where touching the adapter is allowed.
		contentObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				super.onChange(selfChange);
				mAdapter.notifyDataSetChanged();
			}
		};
		Context c = getActivity();
		c.getContentResolver().registerContentObserver(
				KatsuuraProvider.Group.CONTENT_URI, true, contentObserver);
		mMyGroupListReceiver = new MyGroupListBroadcastReceiver(this);
		// The action string must match the one senders broadcast; this registration is undone in
		// onDestroyView.
		c.registerReceiver(mMyGroupListReceiver, new IntentFilter("ACTION_GROUP_LIST_NEED_UPDATE"));

		Button joinOfficialButton = (Button) footerView.findViewById(R.id.buttonJoinOfficialGroup);
		joinOfficialButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MenuSelectGroupTypeFragment fragment = new MenuSelectGroupTypeFragment();
				pushFragment(fragment);
			}
		});

		Button qrcodeButton = (Button) footerView.findViewById(R.id.buttonQrcode);
		qrcodeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), ScanQrcodeActivity.class);
				startActivityForResult(intent, QRCODE_REQUEST_CODE);
			}
		});

		// Runs after the list is fully set up, because it may push fragments on top of this one
		// right away.
		processScheme();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The scanned text must start with the invite URL (QR base plus invite path); anything
		// else only shows an invalid-QR toast.
		if (requestCode == QRCODE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			String text = data.getStringExtra("text");
			if (text.startsWith(this.getQrcodeInviteGroupUrl())) {
				confirmGroupInvitation(text);
			} else {
				Toast toast = Toast.makeText(getActivity(), "QRコードが正しくありません", Toast.LENGTH_SHORT);
				toast.show();
			}
		}
	}

	private FetchQrcodeInviteData fetchQrcodeInviteData;
	/**
	 * replace removes every occurrence of the invite URL, so for a base "B/" and scan "B/abc" the
	 * key is "abc".
	 */
	private void confirmGroupInvitation(String value) {
		Log.i("qrcode", value);
		Log.i("qrcode", this.getQrcodeInviteGroupUrl());
		String key = value.replace(this.getQrcodeInviteGroupUrl(), "");
		Log.i("qrcode", key);
		fetchQrcodeInviteData = new FetchQrcodeInviteData(getActivity(), key);
		fetchQrcodeInviteData.setListener(createListener());
		fetchQrcodeInviteData.execute();
	}

	/**
	 * Receives the invite JSON on success, or null together with an error text.
	 */
	interface FetchQrcodeInviteDataListener {
		public void onCompleted(JSONObject json, String error);
	}

	/**
	 * On success, asks for confirmation using group_name (empty if absent); "yes" joins with the
	 * fetched JSON, "no" just closes the dialog.
	 */
	private FetchQrcodeInviteDataListener createListener() {
		final MyGroupListFragment self = this;
		return new FetchQrcodeInviteDataListener() {
			@Override
			public void onCompleted(final JSONObject json, String error) {
				if (json != null) {
					String groupName = JsonUtility.getString(json, "group_name", "");
					new AlertDialog.Builder(self.getActivity())
							.setTitle("グループ参加")
							.setMessage(groupName + "にグループ参加します。よろしいですか？")
							.setPositiveButton("はい", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									joinGroup(json);
								}
							})
							.setNegativeButton("いいえ", null)
							.show();
				} else {
					Toast.makeText(self.getActivity(), error, Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	/**
	 * Holds the context weakly so a finished Activity can be collected; onPostExecute drops the
	 * result if it is gone.
	 */
	class FetchQrcodeInviteData extends AsyncTask<Void, Void, Void> {
		private FetchQrcodeInviteDataListener listener;
		protected final WeakReference<Context> context;
		private JSONObject groupJson = null;
		private String message;
		private String key;

		public FetchQrcodeInviteData(Context context, String key) {
			this.context = new WeakReference<Context>(context);
			this.message = null;
			this.key = key;
		}
		@Override
		protected Void doInBackground(Void... params) {
			try {
				GroupManager groupManager = new GroupManager(context.get());
				groupJson = groupManager.fetchQrcodeInviteData(this.key);
			} catch (Exception e) {
				this.message = e.toString();
				return null;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The callback is skipped when no listener was set or the context has been collected.
			if (this.listener == null) {
				return;
			}
			if (this.context == null) {
				return;
			}
			Context context = this.context.get();
			if (context == null) {
				return;
			}

			// The listener is called with the JSON, or with null and an error message.
			this.listener.onCompleted(this.groupJson,
					this.message != null ? this.message : "システムエラーが発生しました");
		}

		/**
		 * Must be called before execute, or the result is dropped in onPostExecute.
		 */
		public void setListener(FetchQrcodeInviteDataListener listener) {
			this.listener = listener;
		}
	}

	/**
	 * Used both for the prefix check and for stripping the key, so both always agree; it needs the
	 * fragment to be attached to an Activity.
	 */
	private String getQrcodeInviteGroupUrl() {
		return Utility.getQrcodeUrl(this.getActivity()) + this.getActivity().getString(R.string.qrcode_invite_group_path);
	}

	private JoinQrcodeInviteGroup joinQrcodeInviteGroup;

	/**
	 * result is 0 on success, 1 on failure and -1 when authentication is needed.
	 */
	interface JoinQrcodeInviteGroupListener {
		public void onCompleted(int result, int groupId);
	}

	class JoinQrcodeInviteGroup extends AsyncTask<Void, Void, Void> {
		private JoinQrcodeInviteGroupListener listener;
		protected final WeakReference<Context> context;
		private String message;
		private int groupId;
		private int result;

		public JoinQrcodeInviteGroup(Context context, int groupId) {
			this.context = new WeakReference<Context>(context);
			this.message = null;
			this.groupId = groupId;
		}
		@Override
		protected Void doInBackground(Void... params) {
			try {
				GroupManager groupManager = new GroupManager(context.get());
				boolean isSuccess = groupManager.joinGroup(groupId);
				result = isSuccess ? 0 : 1;
				groupManager.downloadGroup(this.groupId);
			} catch (HttpUtility.NeedAuthenticationException e) {
				result = -1;
			} catch (Exception e) {
				this.message = e.toString();
				result = 1;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void response) {
			if (this.listener == null) {
				return;
			}
			if (this.context == null) {
				return;
			}
			Context context = this.context.get();
			if (context == null) {
				return;
			}

			this.listener.onCompleted(result, groupId);
		}

		public void setListener(JoinQrcodeInviteGroupListener listener) {
			this.listener = listener;
		}
	}


	/**
	 * On 0 the group is read from the local database (stored by downloadGroup in the task) to get
	 * its name for the result screen; -1 and 1 show toasts, other values do nothing.
	 */
	private JoinQrcodeInviteGroupListener createInviteListener() {
		return new JoinQrcodeInviteGroupListener() {
			@Override
			public void onCompleted(int result, int groupId) {
				Log.i("invite group", String.valueOf(result));
				if (result < 0) {
					showToast("システムエラーが発生しました");
				} else if (result == 0) {
					GroupBean group = DatabaseUtil.getGroupBean(getActivity(), groupId);
					Intent intent = new Intent(getActivity(), QrcodeJoinedResultActivity.class);
					intent.putExtra("group_name", group.name);
					startActivityForResult(intent, RESULT_REQUEST_CODE);
				} else if (result == 1) {
					showToast("グループに参加できませんでした");
				}

			}
		};
	}

	/**
	 * A missing group_id yields 0, which is still sent to the join task.
	 */
	private void joinGroup(final JSONObject groupJson) {
		int groupId = JsonUtility.getInt(groupJson, "group_id", 0);
		joinQrcodeInviteGroup = new JoinQrcodeInviteGroup(getActivity(), groupId);
		joinQrcodeInviteGroup.setListener(this.createInviteListener());
		joinQrcodeInviteGroup.execute();
	}

    @Override
	public void onDestroyView() {
		super.onDestroyView();
		Context c = getActivity();
		c.getContentResolver().unregisterContentObserver(contentObserver);
		c.unregisterReceiver(mMyGroupListReceiver);
    }

	@Override
	public void onNeedUpdate() {
		reloadData();
	}

	/**
	 * URLスキームで指定された画面がある場合は、ここでその画面を開く。
	 */
	private void processScheme() {
		// If the group id is missing (0), unknown locally, or a home group, it returns early and
		// leaves the preferences in place for a later call. Otherwise the four keys are cleared
		// before navigating, so the target opens once. An unmatched category clears them and opens
		// nothing. Example: "boards", group 12, target 34 opens the group menu, board list, then
		// board thread.
		ResourceUtil util = ResourceUtil.getInstance(getActivity());
		SharedPreferences preference = util.getSharedPreference();
		String parameter = preference.getString("url_scheme_parameter", null);
		GroupBean annoymousGroup = null;

		if (parameter != null) {
			Log.i(TAG, parameter);
			int groupId = util.getPreferenceInteger("url_scheme_group_id", 0);
			int targetId = util.getPreferenceInteger("url_scheme_target_id", 0);
			String category = util.getPreferenceString("url_scheme_category", "");

			if (groupId > 0) {
				annoymousGroup = DatabaseUtil.getGroupBean(getActivity(), groupId);
			}
			if (annoymousGroup == null) {
				return;
			}

			if (annoymousGroup.isHome) {
				return;
			}
			util.removePreference("url_scheme_parameter");
			util.removePreference("url_scheme_category");
			util.removePreference("url_scheme_group_id");
			util.removePreference("url_scheme_target_id");

			// EnqueteListFragmentと回答フラグメントを追加する
			if (category.equals("enquetes")) {
				this.showEnquete(groupId, targetId);
			}

			// イベントを開く
			else if (category.equals("schedules")) {
				this.showSchedule(groupId, targetId);
			}

			// 掲示板を開く
			else if (category.equals("boards")) {
				this.showBoard(groupId, targetId);
			}
		}
	}

	/**
	 * Three separate transactions each replace R.id.content and join the back stack, so Back goes
	 * enquete, list, group menu, then this list; all three share one args bundle.
	 */
	private void showEnquete(int groupId, int targetId) {
		Bundle args = new Bundle();
		args.putInt("GROUP_ID", groupId);
		args.putInt("ENQUETE_ID", targetId);

		// Group fragment
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment fragment = getGroupFragment(groupId);
		fragment.setArguments(args);
		ft.replace(R.id.content, fragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.addToBackStack(null);
		ft.commit();

		// Enquete list fragment
		FragmentTransaction ft2 = getFragmentManager().beginTransaction();
		Fragment fragment2 = new EnqueteListFragment();
		fragment2.setArguments(args);
		ft2.replace(R.id.content, fragment2);
		ft2.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft2.addToBackStack(null);
		ft2.commit();

		// Enquete fragment
		FragmentTransaction ft3 = getFragmentManager().beginTransaction();
		Fragment fragment3 = new EnqueteFragment();
		fragment3.setArguments(args);
		ft3.replace(R.id.content, fragment3);
		ft3.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft3.addToBackStack(null);
		ft3.commit();
	}

	/**
	 * Same three-step back stack as showEnquete, passing the target as BOARD_ID.
	 */
	private void showBoard(int groupId, int targetId) {
		Bundle args = new Bundle();
		args.putInt("GROUP_ID", groupId);
		args.putInt("BOARD_ID", targetId);

		// Group fragment
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment fragment = getGroupFragment(groupId);
		fragment.setArguments(args);
		ft.replace(R.id.content, fragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.addToBackStack(null);
		ft.commit();

		// Board list fragment
		FragmentTransaction ft2 = getFragmentManager().beginTransaction();
		Fragment fragment2 = new BoardListFragment();
		fragment2.setArguments(args);
		ft2.replace(R.id.content, fragment2);
		ft2.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft2.addToBackStack(null);
		ft2.commit();

		// Board fragment
		FragmentTransaction ft3 = getFragmentManager().beginTransaction();
		Fragment fragment3 = new BoardThreadFragment();
		fragment3.setArguments(args);
		ft3.replace(R.id.content, fragment3);
		ft3.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft3.addToBackStack(null);
		ft3.commit();
	}

	/**
	 * Same three-step back stack as showEnquete, passing the target as KEY_SCHEDULE_ID.
	 */
	private void showSchedule(int groupId, int targetId) {
		Bundle args = new Bundle();
		args.putInt("GROUP_ID", groupId);
		args.putInt("KEY_SCHEDULE_ID", targetId);

		// Group fragment
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment fragment = getGroupFragment(groupId);
		fragment.setArguments(args);
		ft.replace(R.id.content, fragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.addToBackStack(null);
		ft.commit();

		// Schedule list fragment
		FragmentTransaction ft2 = getFragmentManager().beginTransaction();
		Fragment fragment2 = new GroupScheduleListFragment();
		fragment2.setArguments(args);
		ft2.replace(R.id.content, fragment2);
		ft2.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft2.addToBackStack(null);
		ft2.commit();

		// Schedule fragment
		FragmentTransaction ft3 = getFragmentManager().beginTransaction();
		Fragment fragment3 = new ScheduleFragment();
		fragment3.setArguments(args);
		ft3.replace(R.id.content, fragment3);
		ft3.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft3.addToBackStack(null);
		ft3.commit();
	}

	/**
	 * GroupUtil.getType value 50000 selects UserGroupMenuFragment; every other type gets
	 * RecognisedGroupMenuFragment.
	 */
	private Fragment getGroupFragment(int groupId) {
		Fragment fragment;
		int type = GroupUtil.getType(groupId);
		if (type == 50000) {
			fragment = new UserGroupMenuFragment();
		} else {
			fragment = new RecognisedGroupMenuFragment();
		}
		return fragment;
	}

	/**
	 * Opens the group's menu fragment via pushFragment, with only GROUP_ID in its arguments.
	 */
	private void replaceFragment(int groupId) {
		Log.d(TAG, "replaceFragment#groupId = " + groupId);
		Bundle args = new Bundle();
		args.putInt("GROUP_ID", groupId);
		Fragment fragment = getGroupFragment(groupId);
		fragment.setArguments(args);
		pushFragment(fragment);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.navigationBarLeftReloadButton:
			reloadData();
			break;
		case R.id.navigationBarRightButton:
			startActivity(new Intent(getActivity(), CreateGroupActivity.class));
			break;
		}
	}


	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Log.trace();
		CursorLoader loader = new CursorLoader(getActivity(),
				KatsuuraProvider.Group.CONTENT_URI, null,
				"group_type>=4 and not is_home", null,
				"group_type asc,sort_number asc,id asc");

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		Log.d(TAG, "onLoadFinished#cursor count = " + data.getCount());
		Cursor oldCursor = mAdapter.swapCursor(data);
		mAdapter.notifyDataSetChanged();
		if (oldCursor != null && oldCursor != data) oldCursor.close();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		Cursor oldCursor = mAdapter.swapCursor(null);
		if (oldCursor != null) oldCursor.close();
	}

	private void initLoader() {
		Log.trace();
		getLoaderManager().initLoader(ID, null, this);
	}

	/**
	 * 最新のグループ情報を取得し、一覧を更新する
	 */
	public void reloadData() {

		final GroupManager groupManaer = new GroupManager(getActivity());
		new AsyncTask<Void, Void, Void>() {

			// Written in doInBackground and read in onPostExecute; AsyncTask makes the background
			// write visible there.
			boolean succeeded = false;

			protected Void doInBackground(Void... v) {
				try {
					succeeded = groupManaer.downloadGroupList();
				} catch (Exception e) {
					hideLoadingDialog();
					showToast(getString(R.string.error_network_connectivity));
					e.printStackTrace();
				}
				return null;
		}

		protected void onPostExecute(Void v) {
				if (succeeded) {
					// Restarting discards the old query so the freshly downloaded rows are read;
					// the new cursor arrives through onLoadFinished.
					getLoaderManager().restartLoader(ID, null, MyGroupListFragment.this);
					mAdapter.notifyDataSetChanged();
				}
			}
		}.execute();
	}

}
