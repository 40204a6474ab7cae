/*
 * Lists one group's messages as either an inbox or an outbox, and lets a group admin start a new
 * message. onActivityCreated reads GROUP_ID and MESSAGE_BOX_MODE from the arguments and sets up
 * the navigation bar. It then restarts loader 0, whose onCreateLoader picks the received or sent
 * message table by mode, and onLoadFinished feeds each cursor into one MessageListAdapter. Tapping
 * a row opens a text or voice detail fragment. The right button opens a send-type dialog whose
 * callbacks launch member selection for a result, and a successful result pops this screen off the
 * back stack without animation.
 */
package jp.belmelia.android.katsuuramate.fragment.mbox;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.message.SelectMemberListActivity;
import jp.belmelia.android.katsuuramate.adapter.MessageListAdapter;
import jp.belmelia.android.katsuuramate.fragment.BaseListFragment;
import jp.belmelia.android.katsuuramate.fragment.dialog.ActionListDialogFragment;
import jp.belmelia.android.katsuuramate.fragment.dialog.SendMessageActionListDialogFragment;
import jp.belmelia.android.katsuuramate.provider.KatsuuraProvider;
import jp.belmelia.android.katsuuramate.util.DatabaseUtil;
import jp.belmelia.android.katsuuramate.util.FragmentUtils;
import jp.belmelia.android.katsuuramate.util.GroupUtil;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;
import jp.belmelia.android.katsuuramate.view.GroupairBannerView;
import jp.belmelia.android.katsuuramate.view.NavigationBar;

/**
 * メッセージリストを表示するフラグメント
 *
 */
public class MessageListFragment extends BaseListFragment
                                    implements AdapterView.OnItemClickListener,
		                                       LoaderManager.LoaderCallbacks<Cursor>,
                                               View.OnClickListener,
                                               SendMessageActionListDialogFragment.OnSelectListener {
	private final static String TAG = "MessageListFragment";
	/**
	 * Request code used by all three send callbacks and matched in onActivityResult.
	 */
	private final static int REQUEST_SEND = 11;

	/**
	 * Created on the first load and reused afterwards, so later loads only swap its cursor.
	 */
	private MessageListAdapter mAdapter = null;

	private int groupId;
	/**
	 * 0 shows the inbox of messages addressed to the group, and any other value shows this user's
	 * sent messages. The same value goes to the adapter and to each opened detail fragment.
	 */
	private int _messageBoxMode;
	private String mGroupName;

	@Override
	public View onCreateViewSafe(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_list_message, container,
				false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle args = getArguments();
		// Without arguments there is no group to show, so the fragment removes itself and skips
		// all setup, including the loader.
		if(args == null) {
			popBackStack();
			return;
		}

		GroupairBannerView groupairBannerView = (GroupairBannerView)getView().findViewById(R.id.bannerView);
		groupairBannerView.reloadBanner();

		_messageBoxMode = getArguments().getInt("MESSAGE_BOX_MODE");
		groupId = args.getInt("GROUP_ID");

		NavigationBar navigationBar = (NavigationBar) getView().findViewById(R.id.navigationBar);
		navigationBar.showBackButton(this);

		// Only admins get the right button listener, so for other users the send dialog cannot be
		// opened from this screen.
		if (GroupUtil.isGroupAdmin(groupId)) {
			// グループ管理者の時だけ新規作成出来るようにする.
			navigationBar.setRightButtonOnClickListener(this);
			navigationBar.setRightButtonText(getString(R.string.str_create));
		}

		getListView().setOnItemClickListener(this);
		// The group name must be set before the loader starts, because onLoadFinished passes it to
		// the adapter.
		mGroupName = DatabaseUtil.getGroupBean(getActivity(), groupId).name;
		if(_messageBoxMode == 0) {
			navigationBar.setTitleText(mGroupName + " 受信BOX");
		} else {
			navigationBar.setTitleText(mGroupName + " 送信BOX");
		}

		// onCreateLoader ignores the Bundle and builds its query from groupId and _messageBoxMode,
		// so both fields must be assigned before this call.
		getLoaderManager().restartLoader(0, args, this);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tapped message's category, id and uuid are read from the ViewHolder stored as the
		// row view's tag.
		MessageListAdapter.ViewHolder holder = (MessageListAdapter.ViewHolder)view.getTag();

		try {
			Bundle args = getArguments();
			Fragment fragment;
			// Category 2 opens the text view, and every other category opens the voice view.
			if(holder.messageCategoryId.intValue() == 2) {
				fragment = new TextMessageFragment();
			} else {
				fragment = new VoiceMessageFragment();
			}
			// The detail fragment receives this fragment's argument Bundle with the group, message
			// id, uuid and box mode added.
			args.putInt("GROUP_ID", groupId);
			args.putInt("MESSAGE_ID", holder.messageId);
			args.putString("MESSAGE_UUID", holder.messageUuid);
			args.putInt("MESSAGE_BOX_MODE", _messageBoxMode);

			fragment.setArguments(args);
			pushFragment(fragment);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		Loader loader = null;
		// Inbox example: groupId 5 gives the selection "to_group_id=5" on the Message table.
		if(_messageBoxMode == 0) {
			String selection = String.format("%s=%d", "to_group_id", groupId);
			loader = new CursorLoader(
					getActivity(),
					KatsuuraProvider.Message.CONTENTS_URI,
					null,
					selection,
					null,
					"modified DESC, id DESC");
		} else {
			// Outbox example: groupId 5 and user 42 give "group_id=5 and from_user_id=42" on the
			// OutboxMessage table. Both branches sort newest modified first and break ties by
			// higher id.
			String selection = String.format("%s=%d and %s=%d",
					"group_id", groupId,
					"from_user_id", getUserId());
			loader = new CursorLoader(
					getActivity(),
					KatsuuraProvider.OutboxMessage.CONTENTS_URI,
					null,
					selection,
					null,
					"modified DESC, id DESC");
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader loader, Cursor cursor) {
		// The first result builds the adapter with the group name and mode captured in
		// onActivityCreated. Later results swap the new cursor into the same adapter.
		if(mAdapter == null) {
			mAdapter = new MessageListAdapter(getActivity(), cursor, 0,
																	mGroupName, _messageBoxMode);
			setListAdapter(mAdapter);
		} else {
			mAdapter.swapCursor(cursor);
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(Loader arg0) {
	}

	/**
	 * The back icon and the left button both leave this screen.
	 */
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.navigationBarBackIcon:
		case R.id.navigationBarLeftButton:
			popBackStack();
			break;

		case R.id.navigationBarRightButton:
			showSendMessageActionList();
			break;
		}
	}

	private void showSendMessageActionList() {
		Bundle args = new Bundle();

		int groupId = getArguments().getInt("GROUP_ID");
		int groupType = GroupUtil.getType(groupId);
		// The dialog receives KEY_ALLOW_EMERGENCY true for these four group types and false for
		// any other type.
		if (groupType == 1 ||
			groupType == 10 ||
			groupType == 100 ||
			groupType == 1000) {
			args.putBoolean("KEY_ALLOW_EMERGENCY", true);
		} else {
			args.putBoolean("KEY_ALLOW_EMERGENCY", false);
		}

		DialogFragment dialog = new SendMessageActionListDialogFragment();
		// Setting the target fragment lets the dialog reach this fragment, which implements its
		// OnSelectListener.
		dialog.setTargetFragment(this, 0);
		dialog.setArguments(args);
		showDialog(dialog, ActionListDialogFragment.TAG);
	}

	/**
	 * ダイアログフラグメントを表示する
	 * @param dialog
	 * @param tag
	 */
	@Override
	protected void showDialog(DialogFragment dialog, String tag) {
		// Any dialog already shown under the same tag is removed in the same transaction that
		// shows the new one, so repeated taps do not stack dialogs.
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag(tag);
		if (prev != null) {
			fragmentTransaction.remove(prev);
		}

		dialog.show(fragmentTransaction, tag);
	}

	/**
	 * The voice option sets MESSAGE_TYPE 0. The Bundle from the dialog is not used.
	 */
	public void onSelectVoiceMessage(Bundle args) {
		Intent intent = new Intent(getActivity(), SelectMemberListActivity.class);
		intent.putExtra("GROUP_ID", groupId);
		intent.putExtra("MESSAGE_TYPE", 0);
		startActivityForResult(intent, REQUEST_SEND);
	}

	/**
	 * The text option sets MESSAGE_TYPE 1.
	 */
	public void onSelectTextMessage(Bundle args) {
		Intent intent = new Intent(getActivity(), SelectMemberListActivity.class);
		intent.putExtra("GROUP_ID", groupId);
		intent.putExtra("MESSAGE_TYPE", 1);
		startActivityForResult(intent, REQUEST_SEND);
	}

	/**
	 * Works like the voice option but also forwards GROUP_UUID from this fragment's arguments,
	 * which is null when that key is absent.
	 */
	public void onSelectEmergencyVoiceMessage(Bundle args) {
		String groupUuid = getArguments().getString("GROUP_UUID");

		Intent intent = new Intent(getActivity(), SelectMemberListActivity.class);
		intent.putExtra("GROUP_ID", groupId);
		intent.putExtra("GROUP_UUID", groupUuid);
		intent.putExtra("MESSAGE_TYPE", 0);
		startActivityForResult(intent, REQUEST_SEND);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or other result leaves the list on screen.
		if(requestCode == REQUEST_SEND && resultCode == Activity.RESULT_OK) {
			// このフラグメントに戻ってきた時にアニメーションが効かなくするように細工.
			FragmentManager fm = getFragmentManager();
			// popBackStackImmediate runs synchronously, so the static flag is true only during
			// this pop. Resetting it right after keeps later transitions animated.
			FragmentUtils.sDisableFragmentAnimations = true;
			fm.popBackStackImmediate();
			FragmentUtils.sDisableFragmentAnimations = false;
		}
	}

	private int getUserId() {
		return ResourceUtil.getInstance(getActivity()).getUserId();
	}
}
