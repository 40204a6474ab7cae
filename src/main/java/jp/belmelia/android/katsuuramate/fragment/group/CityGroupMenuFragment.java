/*
 * Runs a group's menu screen. It picks an admin or member layout, shows the group header and
 * unread badges, and routes taps and pending deep links to list and detail screens. onCreateView
 * sets groupId and the admin flag; onActivityCreated then loads the group JSON, builds the badges
 * that onLoadFinished writes to, wires the clicks, starts the background downloads and starts
 * cursor loaders that feed the badges and the member inbox list. onStart consumes a deep link
 * stored in shared preferences and may prompt for phone-state and overlay permissions. Deep links
 * and inbox items commit a list screen and then a detail screen as two back-stack entries, so Back
 * returns through the list.
 */
package jp.belmelia.android.katsuuramate.fragment.group;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.readystatesoftware.viewbadger.BadgeView;

import java.lang.ref.WeakReference;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.message.MessageActivity;
import jp.belmelia.android.katsuuramate.activity.message.SelectMemberListActivity;
import jp.belmelia.android.katsuuramate.activity.sound.SoundFormActivity;
import jp.belmelia.android.katsuuramate.adapter.GroupInboxListAdapter;
import jp.belmelia.android.katsuuramate.fragment.BaseFragment;
import jp.belmelia.android.katsuuramate.fragment.board.BoardListFragment;
import jp.belmelia.android.katsuuramate.fragment.board.BoardThreadFragment;
import jp.belmelia.android.katsuuramate.fragment.dialog.ActionListDialogFragment;
import jp.belmelia.android.katsuuramate.fragment.dialog.DisplayImageDialogFragment;
import jp.belmelia.android.katsuuramate.fragment.dialog.SendMessageActionListDialogFragment;
import jp.belmelia.android.katsuuramate.fragment.enquete.EnqueteFragment;
import jp.belmelia.android.katsuuramate.fragment.enquete.EnqueteListFragment;
import jp.belmelia.android.katsuuramate.fragment.mbox.AdminMessageListFragment;
import jp.belmelia.android.katsuuramate.fragment.mbox.MessageListFragment;
import jp.belmelia.android.katsuuramate.fragment.mbox.TextMessageFragment;
import jp.belmelia.android.katsuuramate.fragment.mbox.VoiceMessageFragment;
import jp.belmelia.android.katsuuramate.fragment.schedule.GroupScheduleListFragment;
import jp.belmelia.android.katsuuramate.fragment.schedule.ScheduleFragment;
import jp.belmelia.android.katsuuramate.manager.EnqueteManager;
import jp.belmelia.android.katsuuramate.manager.GroupManager;
import jp.belmelia.android.katsuuramate.manager.InboxManager;
import jp.belmelia.android.katsuuramate.manager.MessageManager;
import jp.belmelia.android.katsuuramate.manager.UserManager;
import jp.belmelia.android.katsuuramate.object.Group;
import jp.belmelia.android.katsuuramate.object.Message.MessageBean;
import jp.belmelia.android.katsuuramate.object.User.UserBase;
import jp.belmelia.android.katsuuramate.object.group.GroupBean;
import jp.belmelia.android.katsuuramate.provider.KatsuuraProvider;
import jp.belmelia.android.katsuuramate.util.DatabaseUtil;
import jp.belmelia.android.katsuuramate.util.HttpUtility;
import jp.belmelia.android.katsuuramate.util.ImageLoader;
import jp.belmelia.android.katsuuramate.util.JsonUtility;
import jp.belmelia.android.katsuuramate.util.Log;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;
import jp.belmelia.android.katsuuramate.view.NavigationBar;
import jp.belmelia.android.katsuuramate.view.RoundedCornerImageView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click handler, as the target of the send-message action dialog, as the owner of
 * the cursor loaders and as the item-click handler of the inbox list.
 */
public class CityGroupMenuFragment
		extends BaseFragment
		implements View.OnClickListener, SendMessageActionListDialogFragment.OnSelectListener,
		LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

	private static final String TAG = "CityGroupMenuFragment";

	private static final int REQUEST_CODE_EDIT_GROUP = 1;

	/**
	 * These are loader ids. onCreateLoader and onLoadFinished switch on the same values, so each
	 * one must stay distinct.
	 */
	private static final int TAG_COUNT_UNREAD_MESSAGE = 100;
	private static final int TAG_COUNT_ENQUETE = 101;

	private static final int TAG_GROUP_INBOX_ADAPTER = 105;
	/**
	 * Passed to requestPermissions in requestReadPhoneState and matched in
	 * onRequestPermissionsResult, which consumes it without further action.
	 */
	private static final int REQUEST_CODE_PERMISSION = 2;

	private ImageLoader imageLoader;

	/**
	 * Group row as JSON, read from the database in onActivityCreated and read again after a
	 * successful updateGroupInfo. showGroupInformation and the thumbnail tap both read from it.
	 */
	private JSONObject groupJson;

	/**
	 * Decides which layout is inflated and so which buttons exist: memberButton, sendMessageButton
	 * and outBoxButton are looked up only when this is true.
	 */
	private boolean isGroupAdmin = false;

	/**
	 * Built by showGroupInformation and used for the "<name> 管理者" sender name on admin paths, so
	 * those paths need it to have run first.
	 */
	private Group mGroup;
	private BadgeView mMsgBoxBadge;
	private BadgeView mEnqueteBadgeView;

	private int groupId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The bean for group 1 is looked up and its id adopted. isGroupAdmin() reads this field,
		// so the assignment must come before the admin check.
		groupId = 1;
		GroupBean groupBean = DatabaseUtil.getGroupBean(getContext(), groupId);
		groupId = groupBean.id;

		isGroupAdmin = isGroupAdmin();
		if (isGroupAdmin)
			return inflater.inflate(R.layout.fragment_official_admin_group_menu, container, false);
		else
			return inflater.inflate(R.layout.fragment_official_group_menu, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// groupJson must be loaded before showGroupInformation below, and the badge views must
		// exist before the loaders start, because onLoadFinished writes to them.
		groupJson = DatabaseUtil.getGroupJson(getActivity(), getGroupId());
		isGroupAdmin = isGroupAdmin();

		View view = getView().findViewById(R.id.msgBoxImageView);
		mMsgBoxBadge = new BadgeView(getActivity(), view);

		view = getView().findViewById(R.id.enqueteImageView);
		mEnqueteBadgeView = new BadgeView(getActivity(), view);

		imageLoader = new ImageLoader(getActivity());
		imageLoader.setDefaultImageResource(R.drawable.ic_spinner, true);

		initializeOnClickListener();

		// A member's inbox loader is restarted at once to show cached rows and restarted again
		// when downloadGroupInbox completes. An admin downloads the outbox instead and has no
		// inbox list.
		downloadMessageList();
		if (!isGroupAdmin) {
			getLoaderManager().restartLoader(TAG_GROUP_INBOX_ADAPTER, null, this);
			downloadGroupInbox();
		} else {
			downloadOutboxMessageList();
		}
		showGroupInformation();
		downloadEnqueteList();
		// The count loaders feed the message and enquete badges. Their queries read local provider
		// rows, independent of whether the downloads started above have finished.
		getLoaderManager().initLoader(TAG_COUNT_UNREAD_MESSAGE, null, CityGroupMenuFragment.this);
		getLoaderManager().initLoader(TAG_COUNT_ENQUETE, null, CityGroupMenuFragment.this);

		NavigationBar navigationBar = (NavigationBar) getView().findViewById(R.id.navigationBar);
		// The reload button calls back into onClick with navigationBarRightReloadButton.
		navigationBar.showReloadRightButton(this);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Runs on every start. It clears the stored link keys when it acts on them, so one link is
		// handled once, except a link for another group, which is left stored.
		processScheme();

		requestReadPhoneState();
		requestOverlay();
	}

	/**
	 * The admin-only buttons exist only in the admin layout, so they are looked up inside the
	 * branch to avoid null views in the member layout.
	 */
	private void initializeOnClickListener() {
		if (isGroupAdmin) {
			View memberButton = getView().findViewById(R.id.memberButton);
			View sendMessageButton = getView().findViewById(R.id.sendMessageButton);
			View outBoxButton = getView().findViewById(R.id.outBoxButton);
			memberButton.setOnClickListener(this);
			sendMessageButton.setOnClickListener(this);
			outBoxButton.setOnClickListener(this);
		}
		View messageBoxButton = getView().findViewById(R.id.messageBoxButton);
		View boardButton = getView().findViewById(R.id.boardButton);
		View scheduleButton = getView().findViewById(R.id.scheduleButton);
		View enqueteButton = getView().findViewById(R.id.enqueteButton);
		View groupThumbnailImageView = getView().findViewById(R.id.groupThumbnailImageView);
		View groupInfoLayout = getView().findViewById(R.id.groupInfoLayout);

		messageBoxButton.setOnClickListener(this);
		boardButton.setOnClickListener(this);
		scheduleButton.setOnClickListener(this);
		enqueteButton.setOnClickListener(this);
		groupThumbnailImageView.setOnClickListener(this);
		groupInfoLayout.setOnClickListener(this);
	}

	private void showGroupInformation() {
		// Also called from updateGroupInfo's onPostExecute, which can run after the fragment is
		// detached; the guard prevents touching a missing view.
		if (!isAdded())
			return;
		String name = JsonUtility.getString(groupJson, "name");
		String createdAt = JsonUtility.getString(groupJson, "created");
		String groupIntroduction = JsonUtility.getString(groupJson, "profile");
		String areaName = JsonUtility.getString(groupJson, "area_name");
		String wardAreaName = JsonUtility.getString(groupJson, "ward_area_name");
		int memberCount = JsonUtility.getInt(groupJson, "member_count", 0);

		TextView groupNameTextView = (TextView) getView().findViewById(R.id.groupHeader1TextView);
		TextView memberCountTextView = (TextView) getView().findViewById(R.id.groupHeader3TextView);

		// Joins the area and the ward with " | ". For example, "A" and "B" give "A | B", only a
		// ward "B" gives "B", and neither gives "".
		String area = "";
		if (areaName != null && areaName.length() > 0)
			area += areaName;
		if (wardAreaName != null && wardAreaName.length() > 0) {
			if (area.length() > 0)
				area += " | ";
			area += wardAreaName;
		}

		if (isGroupAdmin) {
			groupNameTextView.setText(name + " 管理者");
			memberCountTextView.setText("メンバー数：" + String.valueOf(memberCount) + "名");
		} else {
			// Members see the name only for group 1 and see the area text for any other group. The
			// member count is hidden for members.
			if (getGroupId() == 1) {
				groupNameTextView.setText(name);
			} else {
				groupNameTextView.setText(area);
			}
			memberCountTextView.setVisibility(View.GONE);
		}

		String groupThumbnailUrl = JsonUtility.getString(groupJson, "icon_url", "");
		// An empty icon_url skips image loading, but mGroup still receives Uri.parse("") as its
		// thumbnail.
		if (!groupThumbnailUrl.isEmpty()) {
			RoundedCornerImageView imageView = (RoundedCornerImageView) getView().findViewById(R.id.groupThumbnailImageView);
			imageLoader.DisplayImage(groupThumbnailUrl, imageView);
		}

		// Rebuilt on each call, so a reload also refreshes the name used in admin sender names.
		mGroup = new Group();
		mGroup.setGroupId(getGroupId());
		mGroup.setName(name);
		mGroup.setProfile(groupIntroduction);
		mGroup.setThumbnailUri(Uri.parse(groupThumbnailUrl));
	}

	@Override
	public void onClick(View view) {
		Log.d(TAG, "onClick: " + view);

		Bundle bundle;
		Fragment fragment;
		int id = view.getId();

		switch (id) {
			case R.id.navigationBarLeftButton:
			case R.id.navigationBarBackIcon:
				popBackStack();
				break;
			case R.id.navigationBarRightReloadButton:
				// Reload downloads the outbox for both roles, unlike onActivityCreated, and
				// downloads the group inbox only for members, the only role with an inbox list.
				updateGroupInfo();
				downloadMessageList();
				downloadOutboxMessageList();
				downloadEnqueteList();
				if (!isGroupAdmin) {
					downloadGroupInbox();
				}
				break;
			case R.id.memberButton:
				bundle = new Bundle();
				// The member list screen receives the whole Group built by showGroupInformation,
				// not only the id.
				bundle.putParcelable("GROUP", mGroup);

				fragment = new GroupMemberListInvisibleFragment();
				fragment.setArguments(bundle);

				pushFragment(fragment);
				break;
			case R.id.groupInfoLayout:
				bundle = new Bundle();
				bundle.putInt("GROUP_ID", getGroupId());
				bundle.putBoolean("is_admin", isGroupAdmin);

				fragment = new GroupPageFragment();
				fragment.setArguments(bundle);

				pushFragment(fragment);
				break;
			case R.id.sendMessageButton:
				showSendMessageActionList();
				break;
			case R.id.messageBoxButton:
				showMessageBox();
				break;
			case R.id.outBoxButton:
				showOutbox();
				break;
			case R.id.scheduleButton:
				showScheduleList();
				break;
			case R.id.enqueteButton:
				showEnqueteList();
				break;
			case R.id.boardButton:
				bundle = new Bundle();
				bundle.putInt("GROUP_ID", getGroupId());

				fragment = new BoardListFragment();
				fragment.setArguments(bundle);

				pushFragment(fragment);
				break;
			case R.id.groupThumbnailImageView:
				// Reads the URL fresh from groupJson, so after a reload the dialog shows the
				// current icon. An empty value still opens the dialog with an empty Uri.
				String url = JsonUtility.getString(groupJson, "icon_url", "");

				bundle = new Bundle();
				bundle.putParcelable("URL", Uri.parse(url));

				DialogFragment dialogFragment = new DisplayImageDialogFragment();
				dialogFragment.setArguments(bundle);
				showDialog(dialogFragment, DisplayImageDialogFragment.TAG);
				break;
			default:
				break;
		}
	}

	private void downloadEnqueteList() {
		// Fire-and-forget download: errors are printed and swallowed, and nothing is redrawn on
		// completion.
		EnqueteManager manager = new EnqueteManager(getActivity());

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					manager.downloadEnqueteList(getGroupId());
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

	private void downloadMessageList() {
		// Same pattern as downloadEnqueteList, fetching this group's inbox messages.
		MessageManager manager = new MessageManager(getActivity());

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					manager.downloadInboxMessageList(getGroupId());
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

	private void downloadOutboxMessageList() {
		// Same pattern, fetching this group's outbox messages.
		MessageManager manager = new MessageManager(getActivity());

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					manager.downloadOutboxMessageList(getGroupId());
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


	private void showEnqueteList() {
		//アンケート表示
		Bundle bundle = new Bundle();
		bundle.putInt("GROUP_ID", getGroupId());

		Fragment fragment = new EnqueteListFragment();
		fragment.setArguments(bundle);
		pushFragment(fragment);
	}

	private void showScheduleList() {
		//予定表を表示
		Bundle bundle = new Bundle();
		bundle.putInt("GROUP_ID", getGroupId());

		Fragment fragment = new GroupScheduleListFragment();
		fragment.setArguments(bundle);
		pushFragment(fragment);
	}

	private void showMessageBox() {
		//メッセージBoxを表示する
		Fragment fragment;
		Bundle bundle;

		bundle = new Bundle();
		// Mode 0 opens the received box and showOutbox passes mode 1. The admin branch relies on
		// mGroup having been built.
		bundle.putInt("MESSAGE_BOX_MODE", 0);
		bundle.putInt("GROUP_ID", getGroupId());
		if (isGroupAdmin) {
			fragment = new AdminMessageListFragment();
			bundle.putString("from_user_name", mGroup.getName() + " 管理者");
		} else {
			fragment = new MessageListFragment();
			bundle.putString("from_user_name", new ResourceUtil(getActivity()).getName());
		}
		fragment.setArguments(bundle);
		pushFragment(fragment);
	}

	private void showOutbox() {
		Fragment fragment;
		Bundle bundle;

		bundle = new Bundle();
		bundle.putInt("MESSAGE_BOX_MODE", 1);
		bundle.putInt("GROUP_ID", getGroupId());
		if (isGroupAdmin) {
			fragment = new AdminMessageListFragment();
			bundle.putString("from_user_name", mGroup.getName() + " 管理者");
		} else {
			fragment = new MessageListFragment();
			bundle.putString("from_user_name", new ResourceUtil(getActivity()).getName());
		}
		fragment.setArguments(bundle);
		pushFragment(fragment);
	}

	/**
	 * Public, and used by the reload button. An authentication failure broadcasts
	 * ACTION_AUTHENTICATE with AUTH_ACTION 3. The header is redrawn only when downloadGroup
	 * reports success, after re-reading the stored JSON.
	 */
	public void updateGroupInfo() {
		GroupManager manager = new GroupManager(getActivity());

		new AsyncTask<Void, Void, Void>() {
			// A field of the task rather than a local, so onPostExecute on the UI thread can read
			// what doInBackground set.
			boolean succeeded = false;

			@Override
			protected Void doInBackground(Void... voids) {
				try {
					succeeded = manager.downloadGroup(getGroupId());
				} catch (HttpUtility.NeedAuthenticationException e) {
					Intent intent = new Intent();
					intent.setAction("ACTION_AUTHENTICATE");
					intent.putExtra("AUTH_ACTION", 3);
					getActivity().sendBroadcast(intent);
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				if (succeeded) {
					groupJson = DatabaseUtil.getGroupJson(getActivity(), getGroupId());
					showGroupInformation();
				}
			}
		}.execute();
	}

	private void showSendMessageActionList() {
		// Only admins can send. The dialog's selection arrives in the onSelect* methods below.
		if (!isGroupAdmin)
			return;

		Bundle bundle = new Bundle();
		// KEY_ALLOW_EMERGENCY is passed as true, so the dialog receives the emergency option flag.
		bundle.putBoolean("KEY_ALLOW_EMERGENCY", true);

		DialogFragment fragment = new SendMessageActionListDialogFragment();
		// setTargetFragment lets the dialog find this fragment as its OnSelectListener.
		fragment.setTargetFragment(this, 0);
		fragment.setArguments(bundle);

		showDialog(fragment, ActionListDialogFragment.TAG);
	}

	private int getGroupId() {
		return groupId;
	}

	/**
	 * Reads groupId, so it is meaningful only after onCreateView has assigned it.
	 */
	private boolean isGroupAdmin() {
		return new ResourceUtil(getActivity()).isGroupAdmin(getGroupId());

	}

	@Override
	public void onSelectVoiceMessage(Bundle bundle) {
		// The voice choice opens member selection with MESSAGE_TYPE 0, and the text choice below
		// uses 1. Both address all recipients and name the group admin as sender.
		Intent intent = new Intent(getActivity(), SelectMemberListActivity.class);
		intent.putExtra("GROUP_ID", getGroupId());
		intent.putExtra("MESSAGE_TYPE", 0);
		intent.putExtra("from_user_name", mGroup.getName() + " 管理者");
		intent.putExtra("MESSAGE_RECIPIENT_ALL", true);
		startActivity(intent);
	}

	@Override
	public void onSelectTextMessage(Bundle bundle) {
		Intent intent = new Intent(getActivity(), SelectMemberListActivity.class);
		intent.putExtra("GROUP_ID", getGroupId());
		intent.putExtra("MESSAGE_TYPE", 1);
		intent.putExtra("from_user_name", mGroup.getName() + " 管理者");
		intent.putExtra("MESSAGE_RECIPIENT_ALL", true);
		startActivity(intent);
	}

	@Override
	public void onSelectEmergencyVoiceMessage(Bundle bundle) {
		// A second admin check guards against a callback reaching a non-admin screen.
		if (!isGroupAdmin)
			return;

		new AlertDialog.Builder(getActivity()).setTitle("緊急発信モード").setMessage("緊急発信モードで送信しますか？").setPositiveButton("はい", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				ResourceUtil resourceUtil = ResourceUtil.getInstance(getActivity());
				// Removes the eight stored voice-message settings (BGM, sound effects, titles) so
				// that SoundFormActivity opens without earlier selections.
				resourceUtil.removePreference("voice_message_bgm_id");
				resourceUtil.removePreference("voice_message_bgm_file");
				resourceUtil.removePreference("voice_message_title");
				resourceUtil.removePreference("voice_message_se_01_id");
				resourceUtil.removePreference("voice_message_se_02_id");
				resourceUtil.removePreference("voice_message_bgm_title");
				resourceUtil.removePreference("voice_message_se_01_title");
				resourceUtil.removePreference("voice_message_se_02_title");
				Intent intent = new Intent(getActivity(), SoundFormActivity.class);
				intent.putExtra("GROUP_ID", getGroupId());
				intent.putExtra("MESSAGE_TYPE", 0);
				intent.putExtra("voice_message_emergencty", true);
				intent.putExtra("MESSAGE_RECIPIENT_ALL", true);
				intent.putExtra("from_user_name", mGroup.getName() + " 管理者");
				startActivity(intent);
			}
		}).setNegativeButton("いいえ", null).show();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String where;
		String[] whereArgs;
		CursorLoader loader = null;

		switch (id) {
			case TAG_COUNT_UNREAD_MESSAGE:
				ResourceUtil.getInstance(getActivity()).getUserId();

				// Only the id column is projected, since onLoadFinished uses just the row count.
				String[] projection = new String[]{"id"};
				where = "to_group_id=? AND read=0";
				whereArgs = new String[]{String.valueOf(getGroupId())};
				loader = new CursorLoader(getActivity(), KatsuuraProvider.Message.CONTENTS_URI, projection, where, whereArgs, null);
				break;
			case TAG_COUNT_ENQUETE:
				projection = new String[]{"id"};
				where = "to_group_id=? AND " + "deadline>=datetime('now') AND " + "answered=0";
				whereArgs = new String[]{String.valueOf(getGroupId())};
				loader = new CursorLoader(getActivity(), KatsuuraProvider.Enquete.CONTENTS_URI, projection, where, whereArgs, null);
				break;
			case TAG_GROUP_INBOX_ADAPTER:
				where = String.format("group_id=%d", getGroupId());
				String order = "modified desc limit 10";
				loader = new CursorLoader(getActivity(), KatsuuraProvider.GroupInbox.CONTENTS_URI, null, where, null, order);
				break;
			default:
		}

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Dispatches on the loader id to update the matching view.
		switch (loader.getId()) {
			case TAG_COUNT_UNREAD_MESSAGE:
				if (cursor != null) {
					// The badge shows the row count, for example 3 unread rows show "3". A count
					// of zero hides the badge, and a null cursor leaves it unchanged.
					int count = cursor.getCount();
					if (count > 0) {
						mMsgBoxBadge.setText(String.valueOf(count));
						mMsgBoxBadge.show();
					} else {
						mMsgBoxBadge.hide();
					}
				}
				break;
			case TAG_COUNT_ENQUETE:
				if (cursor != null) {
					int count = cursor.getCount();
					if (count > 0) {
						mEnqueteBadgeView.setText(String.valueOf(count));
						mEnqueteBadgeView.show();
					} else {
						mEnqueteBadgeView.hide();
					}
				}
				break;
			case TAG_GROUP_INBOX_ADAPTER:
				// A new adapter is built on each load, so a restart after downloadGroupInbox
				// replaces the list contents.
				GroupInboxListAdapter adapter = new GroupInboxListAdapter(getActivity(), cursor, 0, false);
				ListView listView = (ListView) getView().findViewById(R.id.listInbox);
				listView.setFocusable(false);
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(this);
				listView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent motionEvent) {
						// Asks the parent not to intercept touches so the list can scroll inside a
						// scrolling parent. Returning false lets the list handle the touch
						// normally.
						view.getParent().requestDisallowInterceptTouchEvent(true);
						return false;
					}
				});
				break;
			default:
				break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	private void downloadGroupInbox() {
		Log.i(TAG, "downloadGroupInbox()");
		// The id and manager are captured on the UI thread before the task starts. This task has
		// no catch, unlike the other downloads.
		final int groupId = getGroupId();
		final InboxManager manager = new InboxManager(getActivity());

		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... voids) {
				manager.downloadInbox(groupId);
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				// Once the download finishes, the inbox loader is re-queried only if the fragment
				// is still attached; otherwise getLoaderManager would be used on a detached
				// fragment.
				if (isAdded()) {
					getLoaderManager().restartLoader(TAG_GROUP_INBOX_ADAPTER, null, CityGroupMenuFragment.this);
				}
			}
		}.execute();
	}


	//URLScheme処理
	private void processScheme() {
		Log.i(TAG, "1015:processScheme");
		// "messages" links are handled for any group: the four keys are cleared and
		// MessageActivity opens with an empty UUID. Other categories proceed only when the stored
		// group id equals this menu's group.
		ResourceUtil resourceUtil = ResourceUtil.getInstance(getActivity());
		SharedPreferences prefs = resourceUtil.getSharedPreference();

		String urlScheme = prefs.getString("url_scheme_parameter", null);
		Log.i(TAG, "1015:" + urlScheme);

		if (urlScheme != null) {
			Log.i(TAG, urlScheme);

			// Missing keys read as 0 and "", so a link without a group id never passes the
			// positive-id check below.
			int parameterGroupId = resourceUtil.getPreferenceInteger("url_scheme_group_id", 0);
			int targetId = resourceUtil.getPreferenceInteger("url_scheme_target_id", 0);
			String targetCategory = resourceUtil.getPreferenceString("url_scheme_category", "");

			if (targetCategory.equals("messages")) {
				resourceUtil.removePreference("url_scheme_parameter");
				resourceUtil.removePreference("url_scheme_category");
				resourceUtil.removePreference("url_scheme_group_id");
				resourceUtil.removePreference("url_scheme_target_id");
				Bundle bundle = new Bundle();
				bundle.putInt("MESSAGE_ID", targetId);
				bundle.putInt("MESSAGE_GROUP_ID", parameterGroupId);
				bundle.putInt("MESSAGE_TO_GROUP_ID", parameterGroupId);
				bundle.putString("MESSAGE_UUID", "");
				Intent intent = new Intent(getActivity(), MessageActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
				return;
			}

			// For example, a stored group id of 5 seen from group 1's menu returns here without
			// clearing, leaving the link stored.
			if (getGroupId() != parameterGroupId) {
				return;
			}

			// Keys are cleared before the group check, so a link with an unknown group or unknown
			// category is still consumed without navigating.
			resourceUtil.removePreference("url_scheme_parameter");
			resourceUtil.removePreference("url_scheme_category");
			resourceUtil.removePreference("url_scheme_group_id");
			resourceUtil.removePreference("url_scheme_target_id");

			GroupBean groupBean = null;
			if (parameterGroupId > 0) {
				groupBean = DatabaseUtil.getGroupBean(getActivity(), parameterGroupId);
			}

			if (groupBean == null)
				return;

			if (targetCategory.equals("enquetes")) {
				// アンケートを表示
				showEnquete(parameterGroupId, targetId);
			} else if (targetCategory.equals("schedules")) {
				// スケジュールを表示
				showSchedule(parameterGroupId, targetId);
			} else if (targetCategory.equals("boards")) {
				// 掲示板の表示
				showBoard(parameterGroupId, targetId);
			}

		}
	}

	/**
	 * The download counts as successful only if both the download and the follow-up database read
	 * succeed. The stored message's category then selects a text or voice screen in showMessage.
	 */
	private void downloadMessage(int groupId, int messageId) {
		final int toGroupId = groupId;
		final int toMessageId = messageId;
		MessageManager manager = new MessageManager(getActivity());

		new AsyncTask<Void, Void, Void>() {
			private boolean succeeded;
			private int messageCategoryId;

			@Override
			protected Void doInBackground(Void... params) {
				try {
					// The assignment inside the condition records the download result; a missing
					// bean afterwards resets it to false.
					if (succeeded = manager.downloadMessage(toGroupId, toMessageId)) {
						MessageBean messageBean = DatabaseUtil.getMessageBean(getActivity(), toGroupId, toMessageId);
						if (messageBean != null) {
							messageCategoryId = messageBean.messageCategoryId;
						} else {
							succeeded = false;
						}
					}
				} catch (HttpUtility.NeedAuthenticationException e) {
					Intent intent = new Intent();
					intent.setAction("ACTION_AUTHENTICATE");
					intent.putExtra("AUTH_ACTION", 3);
					getActivity().sendBroadcast(intent);
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				if (succeeded) {
					showMessage(toGroupId, messageCategoryId, toMessageId);
				}
			}
		}.execute();
	}

	private void showEnquete(int groupId, int enqueteId) {
		//アンケート一覧画面を表示
		Bundle bundle = new Bundle();
		bundle.putInt("GROUP_ID", groupId);
		bundle.putInt("ENQUETE_ID", enqueteId);

		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		Fragment fragment = new EnqueteListFragment();
		fragment.setArguments(bundle);
		transaction.replace(R.id.content, fragment);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.addToBackStack(null);
		transaction.commit();

		//アンケート画面を表示
		transaction = getFragmentManager().beginTransaction();
		fragment = new EnqueteFragment();
		fragment.setArguments(bundle);
		transaction.replace(R.id.content, fragment);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	private void showBoard(int groupId, int boardId) {
		//掲示板画面を表示
		Bundle bundle = new Bundle();
		bundle.putInt("GROUP_ID", groupId);
		bundle.putInt("BOARD_ID", boardId);

		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		Fragment fragment = new BoardListFragment();
		fragment.setArguments(bundle);
		transaction.replace(R.id.content, fragment);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.addToBackStack(null);
		transaction.commit();

		transaction = getFragmentManager().beginTransaction();
		fragment = new BoardThreadFragment();
		fragment.setArguments(bundle);
		transaction.replace(R.id.content, fragment);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	private void showSchedule(int groupId, int scheduleId) {
		//予定表画面を表示
		Bundle bundle = new Bundle();
		bundle.putInt("GROUP_ID", groupId);
		bundle.putInt("KEY_SCHEDULE_ID", scheduleId);

		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		Fragment fragment = new GroupScheduleListFragment();
		fragment.setArguments(bundle);
		transaction.replace(R.id.content, fragment);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.addToBackStack(null);
		transaction.commit();

		transaction = getFragmentManager().beginTransaction();
		fragment = new ScheduleFragment();
		fragment.setArguments(bundle);
		transaction.replace(R.id.content, fragment);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	private void showMessage(int groupId, int categoryId, int messageId) {
		// The message list first, chosen by role like showMessageBox, and then the message itself.
		// The is_admin flag travels in the shared bundle to both screens.
		Bundle bundle = new Bundle();
		bundle.putInt("GROUP_ID", groupId);
		bundle.putInt("MESSAGE_ID", messageId);
		bundle.putInt("MESSAGE_BOX_MODE", 0);

		FragmentTransaction transaction;
		Fragment fragment;

		transaction = getFragmentManager().beginTransaction();
		if (isGroupAdmin) {
			fragment = new AdminMessageListFragment();
			bundle.putString("from_user_name", mGroup.getName() + " 管理者");
			bundle.putBoolean("is_admin", true);
		} else {
			fragment = new MessageListFragment();
			bundle.putString("from_user_name", new ResourceUtil(getActivity()).getName());
			bundle.putBoolean("is_admin", false);
		}
		fragment.setArguments(bundle);
		transaction.replace(R.id.content, fragment);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.addToBackStack(null);
		transaction.commit();

		transaction = getFragmentManager().beginTransaction();
		// category 2 is a text message, anything else is shown as voice
		if (categoryId == 2) {
			fragment = new TextMessageFragment();
		} else {
			fragment = new VoiceMessageFragment();
		}
		fragment.setArguments(bundle);
		transaction.replace(R.id.content, fragment);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
		final ListAdapter adapter = (ListAdapter) adapterView.getAdapter();
		final Cursor cursor = (Cursor) adapter.getItem(i);
		JSONObject messageJson;
		int toObjectId;
		int objectId;
		int catId;

		try {
			messageJson = new JSONObject(cursor.getString(cursor.getColumnIndex("json")));
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		objectId = JsonUtility.getInt(messageJson, "id", 0);
		// message_type_id is passed to showMessage as its category. For example, message_type 1
		// with message_type_id 2 opens a TextMessageFragment.
		toObjectId = JsonUtility.getInt(messageJson, "message_type_id", 0);
		catId = JsonUtility.getInt(messageJson, "message_type", 0);

		// 1: message, 2: schedule, 3: enquete, 4: board
		switch (catId) {
			case 1:
				showMessage(getGroupId(), toObjectId, objectId);
				break;
			case 3:
				showEnquete(getGroupId(), objectId);
				break;
			case 2:
				showSchedule(getGroupId(), objectId);
				break;
			case 4:
				showBoard(getGroupId(), objectId);
				break;
			default:
				break;
		}
	}

	// 電話操作許可を求める
	private void requestReadPhoneState() {

		// Returns when the permission is already granted. The rationale check is false both before
		// the first request and after a permanent denial, so the explanation dialog appears in
		// those cases and is skipped after an ordinary denial.
		if ( ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.READ_PHONE_STATE)
				== PackageManager.PERMISSION_GRANTED ) {
			return;
		}

		if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.READ_PHONE_STATE)) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("電話の状態取得について");
		builder.setMessage("音声メッセージの自動再生中に着信があった場合、同時に自動再生を停止させるようにしておくには、次の画面で、電話を受信した端末から、かつうらメイト側に電話の発信と管理を許可する必要があります。\n許可しない場合は、着信があっても自動再生は停止しませんので、ご注意ください。\n\nなお、かつうらメイトから電話をかける機能はありません。");
		builder.setPositiveButton("ＯＫ", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
					// The fragment's own requestPermissions is used so that the result arrives in
					// this fragment's onRequestPermissionsResult.
					requestPermissions(
							new String[]{Manifest.permission.READ_PHONE_STATE},
							REQUEST_CODE_PERMISSION
					);
			}
		});
		builder.setCancelable(true);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull
			int[] grantResults) {
		// The phone-state result needs no handling here; other request codes go to the superclass.
		switch (requestCode) {
			case REQUEST_CODE_PERMISSION:
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	/**
	 * Request code for the overlay settings screen opened from showPermissionALert.
	 */
	private static final int REQUEST_CODE_OVERLAY = 10;
	private static final String KEY_SHOW_OVERLAY_REQUEST = "show_overlay_request";

	private void requestOverlay() {
		// The preference is set to true before the download starts, so the user fetch and possible
		// alert happen only once while the flag is stored, even if the fetch fails.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			ResourceUtil resourceUtil = ResourceUtil.getInstance(getActivity());
			boolean showOverlayRequest = resourceUtil.getPreferenceBoolean(KEY_SHOW_OVERLAY_REQUEST,  false);
			if (!showOverlayRequest) {
				resourceUtil.putPreferenceBoolean(KEY_SHOW_OVERLAY_REQUEST, true);
				downloadUserData();
			}
		}
	}

	public void showPermissionALert() {
		// The alert appears only on Android 10 and later and only while overlay drawing is not
		// granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			if (!Settings.canDrawOverlays(getContext())) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("自動再生の許可");
				builder.setMessage("Android 10以降を搭載する端末では、次の画面で【他のアプリの上に重ねて表示できるようにする許可】が必要です。\n許可をしない場合は自動再生が行われませんのでご注意ください。\n後で自動再生許可をする場合は【MENU】→【登録情報変更】→【自動再生】の項目でおこないます。");
				builder.setPositiveButton("許可の画面へ進む", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// Checks again at tap time, since the permission may have changed while
						// the dialog was open.
						if (!Settings.canDrawOverlays(getContext())) {
							Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri
									.parse("package:" + getActivity().getPackageName()));
							startActivityForResult(intent, REQUEST_CODE_OVERLAY);
						}
					}
				});
				builder.setNegativeButton("許可しない", null);
				builder.setCancelable(true);
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		}

	}

	private void downloadUserData() {
		new UserDataDownloadTask(this).execute();
	}

	/**
	 * A static class holding a WeakReference so that the running task does not keep the fragment
	 * alive.
	 */
	static class UserDataDownloadTask extends AsyncTask<Void, String, Void> {
		UserBase user = null;
		WeakReference<CityGroupMenuFragment> fragmentRef;

		public UserDataDownloadTask(CityGroupMenuFragment fragment) {
			fragmentRef = new WeakReference<>(fragment);
		}

		@Override
		protected Void doInBackground(Void... voids) {

			UserManager manager;
			try {
				// If the fragment has already been collected, get() returns null. The resulting
				// exception is caught, user stays null and onPostExecute does nothing.
				manager = new UserManager(fragmentRef.get().getActivity());
				user = manager.fetchUser();
			} catch (HttpUtility.NeedAuthenticationException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			if (null == user) {
				return;
			}

			// The overlay alert is offered only to users with auto-play enabled, and only if the
			// fragment is still attached.
			if (user.getAutoPlay()) {
				CityGroupMenuFragment fragment = fragmentRef.get();
				if (fragment == null || !fragment.isAdded()) {
					return;
				}
				fragment.showPermissionALert();
			}
		}
	}

}
