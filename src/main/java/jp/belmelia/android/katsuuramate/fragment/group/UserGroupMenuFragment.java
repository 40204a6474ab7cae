/*
 * Shows the menu of one group, whose data is read from the local database by the "GROUP_ID"
 * argument. From it the user opens the inbox and outbox, message sending, board, schedule,
 * questionnaires, group page, member list and the group icon viewer. On start it runs a background
 * download of the inbox, outbox and questionnaire lists. It also starts two cursor loaders on the
 * local provider, and their row counts drive the badges on the inbox and questionnaire icons. The
 * Group built in showGroupInformation is read by the message-box, member-list and message-sending
 * paths.
 */
package jp.belmelia.android.katsuuramate.fragment.group;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.readystatesoftware.viewbadger.BadgeView;

import org.json.JSONObject;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.message.SelectMemberListActivity;
import jp.belmelia.android.katsuuramate.fragment.BaseFragment;
import jp.belmelia.android.katsuuramate.fragment.board.BoardListFragment;
import jp.belmelia.android.katsuuramate.fragment.dialog.ActionListDialogFragment;
import jp.belmelia.android.katsuuramate.fragment.dialog.DisplayImageDialogFragment;
import jp.belmelia.android.katsuuramate.fragment.dialog.SendMessageActionListDialogFragment;
import jp.belmelia.android.katsuuramate.fragment.enquete.EnqueteListFragment;
import jp.belmelia.android.katsuuramate.fragment.mbox.MessageListFragment;
import jp.belmelia.android.katsuuramate.fragment.schedule.GroupScheduleListFragment;
import jp.belmelia.android.katsuuramate.manager.EnqueteManager;
import jp.belmelia.android.katsuuramate.manager.MessageManager;
import jp.belmelia.android.katsuuramate.object.Group;
import jp.belmelia.android.katsuuramate.provider.KatsuuraProvider;
import jp.belmelia.android.katsuuramate.util.DatabaseUtil;
import jp.belmelia.android.katsuuramate.util.ImageLoader;
import jp.belmelia.android.katsuuramate.util.JsonUtility;
import jp.belmelia.android.katsuuramate.util.Log;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;
import jp.belmelia.android.katsuuramate.view.NavigationBar;
import jp.belmelia.android.katsuuramate.view.RoundedCornerImageView;

/**
 * ユーザが作ったグループ(種別50000)のメニュー画面。引数は "GROUP_ID"。
 * <p>
 * メンバー全員が受信BOX・送信BOX・メッセージ送信(宛先のメンバーを選ぶ)・掲示板・予定・アンケート・
 * メンバー一覧を使える。メッセージは自分の名前で送る。
 */
public class UserGroupMenuFragment extends BaseFragment implements
		View.OnClickListener,
		SendMessageActionListDialogFragment.OnSelectListener,
		LoaderManager.LoaderCallbacks<Cursor> {
	private static final String TAG = "UserGroupMenuFragment";

	/** 各LoadManagerカウンターのタグ */
	private static final int TAG_COUNT_UNREAD_MESSAGE = 100;
	private static final int TAG_COUNT_ENQUETE = 101;

	private Group mGroup;
	private JSONObject groupJson;

	private BadgeView mMsgBoxBadge;
	private BadgeView mEnqueteBadgeView;

	private ImageLoader imageLoader;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_user_group_menu, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Without arguments there is no group id to read, so the screen closes itself.
		if (getArguments() == null) {
			popBackStack();
			return;
		}

		NavigationBar navigationBar = (NavigationBar) getView().findViewById(R.id.navigationBar);
		navigationBar.showReloadRightButton(this);
		navigationBar.showBackButton(this);

		// When no stored group matches the id, setup stops here. No click listeners, badges,
		// downloads or loaders are set up, and the layout stays as inflated.
		this.groupJson = DatabaseUtil.getGroupJson(getActivity(), getGroupId());
		if (this.groupJson == null) {
			return;
		}

		// Each BadgeView is tied to one icon and shows a number over it once onLoadFinished sets
		// its text.
		mMsgBoxBadge = new BadgeView(getActivity(), getView().findViewById(R.id.msgBoxImageView));
		mEnqueteBadgeView = new BadgeView(getActivity(), getView().findViewById(R.id.enqueteImageView));

		imageLoader = new ImageLoader(getActivity());
		imageLoader.setDefaultImageResource(R.drawable.ic_spinner, true);

		// All these views share this fragment as their click listener, and onClick dispatches by
		// view id.
		int[] buttons = { R.id.messageBoxButton, R.id.outBoxButton, R.id.sendMessageButton,
				R.id.boardButton, R.id.scheduleButton, R.id.enqueteButton, R.id.memberButton,
				R.id.groupThumbnailImageView, R.id.groupInfoLayout };
		for (int id : buttons) {
			getView().findViewById(id).setOnClickListener(this);
		}

		// This must run before any click is handled, since it creates mGroup, which the message
		// and member handlers read.
		showGroupInformation();
		downloadLists();

		// initLoader reuses an existing loader with the same id, so a rebuilt view reattaches to
		// the running count queries instead of starting new ones.
		LoaderManager loaderManager = getLoaderManager();
		loaderManager.initLoader(TAG_COUNT_UNREAD_MESSAGE, null, this);
		loaderManager.initLoader(TAG_COUNT_ENQUETE, null, this);
	}

	/**
	 * グループ名・メンバー数・アイコンを表示する
	 */
	private void showGroupInformation() {
		String groupName = JsonUtility.getString(groupJson, "name");
		String profile = JsonUtility.getString(groupJson, "profile");
		// A missing member count is shown as 0.
		int memberCount = JsonUtility.getInt(groupJson, "member_count", 0);
		String groupIconUrl = JsonUtility.getString(groupJson, "icon_url", "");

		((TextView) getView().findViewById(R.id.groupHeader1TextView)).setText(groupName);
		((TextView) getView().findViewById(R.id.groupHeader3TextView))
				.setText("メンバー数：" + memberCount + "名");

		// With no icon URL in the JSON the load is skipped, and the thumbnail keeps what the
		// layout gives it.
		if (!groupIconUrl.isEmpty()) {
			RoundedCornerImageView thumbnailImageView =
					(RoundedCornerImageView) getView().findViewById(R.id.groupThumbnailImageView);
			imageLoader.DisplayImage(groupIconUrl, thumbnailImageView);
		}

		// The Group is rebuilt from the stored JSON on every call. Its uuid is null when the JSON
		// has none.
		mGroup = new Group();
		mGroup.setGroupId(getGroupId());
		mGroup.setGroupUuid(JsonUtility.getString(groupJson, "uuid", null));
		mGroup.setName(groupName);
		mGroup.setProfile(profile);
		mGroup.setThumbnailUri(Uri.parse(groupIconUrl));
	}

	@Override
	public void onClick(View v) {
		Log.d(TAG, "onClick: " + v);
		switch (v.getId()) {
			case R.id.messageBoxButton:
				// Mode 0 opens the inbox and mode 1 the outbox, both scoped to this group and to
				// the current user's name as sender.
				showMessageBox(0);
				break;
			case R.id.outBoxButton:
				showMessageBox(1);
				break;
			case R.id.sendMessageButton:
				showSendMessageActionList();
				break;
			case R.id.boardButton:
				pushGroupFragment(new BoardListFragment());
				break;
			case R.id.scheduleButton:
				pushGroupFragment(new GroupScheduleListFragment());
				break;
			case R.id.enqueteButton:
				pushGroupFragment(new EnqueteListFragment());
				break;
			case R.id.groupInfoLayout:
				pushGroupFragment(new GroupPageFragment());
				break;
			// The member list gets the whole Group as a parcelable, not just the id.
			case R.id.memberButton: {
				Bundle args = new Bundle();
				args.putParcelable("GROUP", mGroup);
				Fragment fragment = new MemberListFragment();
				fragment.setArguments(args);
				pushFragment(fragment);
				break;
			}
			case R.id.groupThumbnailImageView: {
				Bundle args = new Bundle();
				// The viewer reads the icon URL from the JSON again rather than using the Uri held
				// in mGroup.
				args.putParcelable("URL", Uri.parse(JsonUtility.getString(groupJson, "icon_url", "")));
				DialogFragment fragment = new DisplayImageDialogFragment();
				fragment.setArguments(args);
				showDialog(fragment, DisplayImageDialogFragment.TAG);
				break;
			}
			case R.id.navigationBarRightReloadButton:
				// Reload only re-runs the downloads; the loaders are not restarted here.
				downloadLists();
				break;
			case R.id.navigationBarBackIcon:
			case R.id.navigationBarLeftButton:
				popBackStack();
				break;
			default:
				break;
		}
	}

	/**
	 * "GROUP_ID" だけを引数にする画面を表示する
	 */
	private void pushGroupFragment(Fragment fragment) {
		Bundle args = new Bundle();
		args.putInt("GROUP_ID", getGroupId());
		fragment.setArguments(args);
		pushFragment(fragment);
	}

	/**
	 * 受信BOX(0)・送信BOX(1)を表示する
	 */
	private void showMessageBox(int mode) {
		Bundle args = new Bundle();
		args.putInt("MESSAGE_BOX_MODE", mode);
		args.putInt("GROUP_ID", getGroupId());
		args.putString("GROUP_UUID", mGroup.getGroupUuid());
		args.putString("from_user_name", getUserName());
		Fragment fragment = new MessageListFragment();
		fragment.setArguments(args);
		pushFragment(fragment);
	}

	/**
	 * メッセージ送信種別選択ダイアログ表示(緊急発信はなし)
	 */
	private void showSendMessageActionList() {
		Bundle args = new Bundle();
		args.putBoolean("KEY_ALLOW_EMERGENCY", false);
		DialogFragment dialog = new SendMessageActionListDialogFragment();
		// The target fragment lets the dialog report the chosen message kind back through the
		// OnSelectListener methods below.
		dialog.setTargetFragment(this, 0);
		dialog.setArguments(args);
		showDialog(dialog, ActionListDialogFragment.TAG);
	}

	@Override
	public void onSelectVoiceMessage(Bundle args) {
		startSelectMember(0);
	}

	@Override
	public void onSelectTextMessage(Bundle args) {
		startSelectMember(1);
	}

	/** 緊急発信はこのグループでは選べないので、通常の音声メッセージとして扱う */
	@Override
	public void onSelectEmergencyVoiceMessage(Bundle args) {
		startSelectMember(0);
	}

	/**
	 * 宛先のメンバーを選んでから、音声(0)・テキスト(1)メッセージを作成する
	 */
	private void startSelectMember(int messageType) {
		// The member picker gets the group, the message type and the sender name. It is started
		// without waiting for a result.
		Intent intent = new Intent(getActivity(), SelectMemberListActivity.class);
		intent.putExtra("GROUP_ID", getGroupId());
		intent.putExtra("GROUP_UUID", mGroup.getGroupUuid());
		intent.putExtra("MESSAGE_TYPE", messageType);
		intent.putExtra("from_user_name", getUserName());
		startActivity(intent);
	}

	/**
	 * 受信・送信メッセージとアンケートの一覧を更新する(バッジは各テーブルの Loader で更新される)
	 */
	private void downloadLists() {
		// The group id and managers are captured on the main thread, so the background code uses
		// only these values and not the fragment.
		final int groupId = getGroupId();
		final MessageManager messageManager = new MessageManager(getActivity());
		final EnqueteManager enqueteManager = new EnqueteManager(getActivity());
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Each download has its own try, so a failure in one list is only printed and the
				// remaining lists are still fetched.
				try {
					messageManager.downloadInboxMessageList(groupId);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					messageManager.downloadOutboxMessageList(groupId);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					enqueteManager.downloadEnqueteList(groupId);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Nothing is reported back to the screen when the task ends.
				return null;
			}
		}.execute();
	}

	private int getGroupId() {
		return getArguments().getInt("GROUP_ID");
	}

	private String getUserName() {
		return ResourceUtil.getInstance(getActivity()).getName();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Only the row count matters for the badges, so the projection asks for the id column
		// alone.
		String[] projection = new String[] { "id" };
		String[] selectionArgs = new String[] { String.valueOf(getGroupId()) };
		// Any id other than the message counter builds the questionnaire query.
		if (id == TAG_COUNT_UNREAD_MESSAGE) {
			return new CursorLoader(getActivity(), KatsuuraProvider.Message.CONTENTS_URI, projection,
					"to_group_id=? AND read=0", selectionArgs, null);
		}
		// Counts unanswered questionnaires for this group whose deadline is now or later. In
		// SQLite, datetime('now') is the current UTC time.
		return new CursorLoader(getActivity(), KatsuuraProvider.Enquete.CONTENTS_URI, projection,
				"to_group_id=? AND deadline>=datetime('now') AND answered=0", selectionArgs, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// The loader id picks the badge.
		if (cursor == null) {
			return;
		}
		BadgeView badge = (loader.getId() == TAG_COUNT_UNREAD_MESSAGE) ? mMsgBoxBadge : mEnqueteBadgeView;
		// Example: three unread messages give a cursor of 3 rows, so the inbox badge shows "3";
		// zero rows hide it.
		int count = cursor.getCount();
		if (count > 0) {
			badge.setText(String.valueOf(count));
			badge.show();
		} else {
			badge.hide();
		}
	}

	/**
	 * Left empty, so the badges keep whatever they last showed.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
}
