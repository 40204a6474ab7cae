/*
 * Shows one group's profile page, picked by the "GROUP_ID" argument, using a group JSON record
 * read through DatabaseUtil. From that page the user can view the icon, open the group's web page,
 * edit the group or withdraw from it. onActivityCreated loads the JSON, registers contentObserver
 * on that group's provider URI and renders through showGroupInformation. The observer reloads and
 * re-renders on each change until onDestroyView unregisters it. Each render also rebuilds mGroup,
 * which the edit button hands to CreateGroupActivity and whose name leaveGroup puts into its
 * message. Withdrawal runs leaveGroup, then the confirm dialog, then onConfirmButtonClick, then
 * leaveGroupProcess on a background task.
 */
package jp.belmelia.android.katsuuramate.fragment.group;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.group.CreateGroupActivity;
import jp.belmelia.android.katsuuramate.fragment.BaseFragment;
import jp.belmelia.android.katsuuramate.fragment.dialog.ConfirmDialogFragment;
import jp.belmelia.android.katsuuramate.fragment.dialog.DisplayImageDialogFragment;
import jp.belmelia.android.katsuuramate.manager.GroupManager;
import jp.belmelia.android.katsuuramate.object.Group;
import jp.belmelia.android.katsuuramate.object.group.GroupBean;
import jp.belmelia.android.katsuuramate.provider.KatsuuraProvider;
import jp.belmelia.android.katsuuramate.util.DatabaseUtil;
import jp.belmelia.android.katsuuramate.util.GroupUtil;
import jp.belmelia.android.katsuuramate.util.HttpUtility;
import jp.belmelia.android.katsuuramate.util.ImageLoader;
import jp.belmelia.android.katsuuramate.util.JsonUtility;
import jp.belmelia.android.katsuuramate.util.Log;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;
import jp.belmelia.android.katsuuramate.util.StringUtil;
import jp.belmelia.android.katsuuramate.util.Utility;
import jp.belmelia.android.katsuuramate.view.NavigationBar;
import jp.belmelia.android.katsuuramate.view.RoundedCornerImageView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * グループ基本情報表示クラス
 */
public class GroupPageFragment extends BaseFragment implements View.OnClickListener,
		ConfirmDialogFragment.OnConfirmListener {
	private static final String TAG = GroupPageFragment.class.getSimpleName();

	/* ダイアログのタグ */
	private static final String TAG_LEAVE_GROUP = "TAG_LEAVE_GROUP";
	/**
	 * Request code for CreateGroupActivity, which is opened from the right navigation button.
	 */
	private static final int REQUEST_CODE_EDIT_GROUP = 1;

	/** グループ情報 */
	private GroupBean adminAreaGroupBean;

	/** JSONグループ */
	private JSONObject groupJson;
	private ImageLoader imageLoader;
	private boolean isOfficial, isGroupAdmin;
	/**
	 * Reset on every render and read only when the dialog's "はい" button is pressed, so the browser
	 * gets the URL from the latest render.
	 */
	private String officialUrl = null;
	/**
	 * Null until the first render; leaveGroup reads its name, so it depends on
	 * showGroupInformation having run.
	 */
	private Group mGroup;

	private int getGroupId() {
		// getInt returns 0 when the key is absent.
		return getArguments().getInt("GROUP_ID");
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		int type = GroupUtil.getType(getGroupId());
		// Only type 50000 gets fragment_group_page; every other type, for example 2000, gets the
		// official layout.
		if (type != 50000) {
			return inflater.inflate(R.layout.fragment_official_group_page,
					container, false);
		} else {
			return inflater.inflate(R.layout.fragment_group_page, container,
					false);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle args = getArguments();
		if (args == null) {
			popBackStack();
			return;
		}

		// Loaded before the observer is registered and before the first render, which reads it.
		groupJson = DatabaseUtil.getGroupJson(getActivity(), getGroupId());

		imageLoader = new ImageLoader(getActivity());
		imageLoader.setDefaultImageResource(R.drawable.ic_spinner, true);

		initializeOnClickListener();

		// ContentObserverをKatsuuraProviderのグループ情報通知に登録
		String uri = KatsuuraProvider.Group.CONTENT_URI.toString() + "/"
				+ getGroupId();
		// The URI is the group content URI plus "/" and the id. With notifyForDescendants false,
		// changes to URIs below it are not delivered.
		getActivity().getContentResolver().registerContentObserver(
				Uri.parse(uri), false, contentObserver);

		// First render. Later renders come from contentObserver.
		showGroupInformation(getGroupId());

		NavigationBar bar = (NavigationBar) getView().findViewById(
				R.id.navigationBar);

		bar.showBackButton(this);

		int groupId = getGroupId();
		int type = GroupUtil.getType(groupId);
		ResourceUtil res = new ResourceUtil(getActivity());
		int homeGroupId = res.getHomeGroupId();
		// Withdrawal is offered for every type 50000 group, and for types 2000 and 1000 only when
		// the user is not their admin.
		if (type == 50000
				|| (type == 2000 && !res
						.isGroupAdmin(groupId))
				|| (type == 1000 && !res
						.isGroupAdmin(groupId))) {

			// Group 1 and the user's home group never show the withdraw button. For example, group
			// 7 with home group 3 passes this check.
			if (groupId != 1 && homeGroupId != groupId) {
				LinearLayout layoutWithdraw = (LinearLayout) getView()
						.findViewById(R.id.layoutWithdraw);
				// The withdraw views are looked up with null checks because either inflated layout
				// may lack them.
				if (layoutWithdraw != null) {
					layoutWithdraw.setVisibility(View.VISIBLE);

					Button buttonWithdraw = (Button) getView().findViewById(
							R.id.buttonWithdraw);
					if (buttonWithdraw != null) {
						buttonWithdraw.setOnClickListener(GroupPageFragment.this);
					}
				}
			}
		}
	}

	private void initializeOnClickListener() {
		getView().findViewById(R.id.groupThumbnailImageView).setOnClickListener(
				this);
	}

	private void showGroupInformation(int groupId) {
		// contentObserver can call this after the fragment has left its activity, when getView and
		// getActivity are no longer usable.
		if (!isAdded()) {
			return;
		}

		// グループJSONから値を取得
		final String groupTitle = JsonUtility.getString(groupJson, "name");
		String created = JsonUtility.getString(groupJson, "created");
		String profile = JsonUtility.getString(groupJson, "profile");
		String areaName = JsonUtility.getString(groupJson, "area_name");
		String wardAreaName = JsonUtility.getString(groupJson, "ward_area_name");
		officialUrl = null;
		String urlPC = JsonUtility.getString(groupJson, "url_pc");
		String urlSP = JsonUtility.getString(groupJson, "url_sp");
		// The smartphone URL takes priority over the PC URL, and an empty string counts as absent.
		if (urlSP != null && urlSP.length() > 0) {
			officialUrl = urlSP;
		} else if (urlPC != null && urlPC.length() > 0) {
			officialUrl = urlPC;
		}
		// A missing member_count shows as 0.
		int memberCount = JsonUtility.getInt(groupJson, "member_count", 0);

		// グループ作成日時を「yyyy年MM月dd日」形式に整形
		created = Utility.convertDateFormat("yyyy-MM-dd HH:mm:ss",
				"yyyy年MM月dd日", created);

		TextView topHeader = null;
		TextView memberCountTextView = null;
		TextView profileTextView = null;

		// 地区・市区町村テキスト
		final String areaText = StringUtil.makeAreaName(areaName, wardAreaName);

		topHeader = (TextView) getView().findViewById(R.id.groupHeader1TextView);
		memberCountTextView = (TextView) getView().findViewById(
				R.id.groupHeader3TextView);
		profileTextView = (TextView) getView().findViewById(
				R.id.groupProfileTextView);

		ResourceUtil res = new ResourceUtil(getActivity());
		res.getUserId();
		isGroupAdmin = res.isGroupAdmin(groupId);
		// Admins see the bean name with a " 管理者" suffix and the member count, whatever the group
		// type.
		if (isGroupAdmin) {
			adminAreaGroupBean = DatabaseUtil.getGroupBean(getActivity(),
					getGroupId());

			topHeader.setText(adminAreaGroupBean.name + " 管理者");
			memberCountTextView.setText("メンバー数：" + String.valueOf(memberCount)
					+ "名");
		} else {
			int type = GroupUtil.getType(groupId);
			// Non-admin types fall into three ranges: below 2000, 2000 up to 49999, and 50000 or
			// more.
			if (type < 2000) {// エリアグループの場合
				// グループ名ではなく、地区・市区町村テキストを表示
				if (groupId == 1 || groupId == 2) {
					topHeader.setText(groupTitle);
				} else {
					topHeader.setText(areaText);
				}
				// メンバー数は表示しない
				memberCountTextView.setVisibility(View.GONE);
			} else if (type < 50000) {
				topHeader.setText(groupTitle);
				memberCountTextView.setText("メンバー数：" + String.valueOf(memberCount)
						+ "名");
			} else { // その他の場合
				// Only this branch, non-admin with type 50000 or more, adds the edit button, so
				// navigationBarRightButton clicks reach onClick only for such groups.
				topHeader.setText(groupTitle);
				memberCountTextView.setText("メンバー数：" + String.valueOf(memberCount)
						+ "名");

				NavigationBar bar = (NavigationBar) getView().findViewById(
						R.id.navigationBar);
				bar.setRightButtonOnClickListener(this);
				bar.setRightButtonText(getString(R.string.edit));

			}
		}

		// プロフィールを表示
		if (profile == null) {
			profile = "";
		}
		profileTextView.setText(profile);

		// The "" default makes isEmpty safe. With no icon, the image view keeps its current
		// content.
		String iconUrl = JsonUtility.getString(groupJson, "icon_url", "");
		// サムネイル画像をダウンロード後に表示
		if (iconUrl.isEmpty() == false) {
			RoundedCornerImageView thumbnailImageView = (RoundedCornerImageView) getView()
					.findViewById(R.id.groupThumbnailImageView);
			imageLoader.DisplayImage(iconUrl, thumbnailImageView);
		}

		Button btnBrowseSiteButton = (Button) getView().findViewById(
				R.id.buttonBrowseSite);
		// Only layouts that contain buttonBrowseSite get this behaviour.
		if (btnBrowseSiteButton != null) {
			// With no URL, the button's visibility and enabled state stay as the layout defines
			// them.
			if (officialUrl != null && officialUrl.length() > 0) {
				btnBrowseSiteButton.setEnabled(true);
				btnBrowseSiteButton.setVisibility(View.VISIBLE);
				Log.i("json=", "set");
				btnBrowseSiteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Asks for confirmation, naming the group, before handing the URL to an
						// external ACTION_VIEW activity.
						new AlertDialog.Builder(getActivity())
								.setTitle("確認")
								.setMessage(
										String.format(
												"【%s】の公式ホームページをブラウザで開きます。よろしいですか？",
												groupTitle))
								.setPositiveButton("はい",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												Uri uri = Uri
														.parse(officialUrl);
												Intent intent = new Intent(
														Intent.ACTION_VIEW, uri);
												getActivity()
														.startActivity(intent);
											}
										})
								.setNegativeButton("キャンセル", null).show();
					}
				});
			}
		}

		// Snapshot of the shown group for the edit screen, rebuilt on every render so edits start
		// from current data.
		mGroup = new Group();
		mGroup.setGroupId(groupId);
		mGroup.setName(groupTitle);
		mGroup.setVisible(Boolean.FALSE);
		mGroup.setProfile(profile);
		// With no icon this parses "".
		mGroup.setThumbnailUri(Uri.parse(iconUrl));
	}

	/**
	 * リスナーメソッド
	 */
	@Override
	public void onClick(View view) {
		Log.d(TAG, "onClick: " + view);
		Bundle args;
		DialogFragment dialog;
		switch (view.getId()) {

		case R.id.buttonWithdraw:
			leaveGroup();
			break;
		// Opens the full-size image dialog with the current icon URL, even when that URL is empty.
		case R.id.groupThumbnailImageView: {
			String iconUrl = JsonUtility.getString(groupJson, "icon_url", "");
			args = new Bundle();
			args.putParcelable("URL", Uri.parse(iconUrl));
			dialog = new DisplayImageDialogFragment();
			dialog.setArguments(args);
			showDialog(dialog, DisplayImageDialogFragment.TAG);
			break;
		}
		case R.id.navigationBarBackIcon:
			popBackStack();
			break;
		case R.id.navigationBarLeftButton:
			popBackStack();
			break;
		case R.id.navigationBarRightButton:

			Intent intent = new Intent(getActivity(), CreateGroupActivity.class);
			intent.putExtra("GROUP", mGroup);

			startActivityForResult(intent, REQUEST_CODE_EDIT_GROUP);

			break;
		}
	}

	public void updateOfficialGroupInfo() {
		showLoadingDialog();
	}

	@Override
	public void onDestroyView() {
		// Pairs with the registration in onActivityCreated so no change callbacks arrive after the
		// view is gone.
		getActivity().getContentResolver().unregisterContentObserver(
				contentObserver);
		super.onDestroyView();
	}

	/**
	 * コンテントオブザーバオブジェクト
	 */
	private final ContentObserver contentObserver = new ContentObserver(
			mHandler) {
		@Override
		public void onChange(final boolean selfChange) {
			super.onChange(selfChange);
			// JSON is reloaded only while attached. showGroupInformation checks isAdded again
			// itself.
			if (isAdded()) {
				groupJson = DatabaseUtil.getGroupJson(getActivity(), getGroupId());
			}
			showGroupInformation(getGroupId());
		}
	};

	/**
	 * グループから退会
	 */
	public void leaveGroup() {
		Log.trace();
		Bundle bundle = new Bundle();
		int type = GroupUtil.getType(getGroupId());
		// Types 2000 and 1000 get a titled message that includes mGroup's name; all other types
		// get the generic leave message.
		if (type == 2000 || type == 1000) {
			bundle.putString("TITLE", "承認グループ退会");
			bundle.putString("MESSAGE", String.format(
					getString(R.string.str_msg_official_group_leave),
					mGroup.getName()));
		}else{
			bundle.putString("TITLE", "グループ退会");
			bundle.putString("MESSAGE",
					getString(R.string.str_msg_group_leave));
		}
		bundle.putString("POSITIVE_BUTTON", "はい");
		bundle.putString("NEGATIVE_BUTTON", "いいえ");
		// The same tag is compared in onConfirmButtonClick to recognise this dialog.
		bundle.putString("TAG", TAG_LEAVE_GROUP);
		DialogFragment dialog = new ConfirmDialogFragment();
		dialog.setArguments(bundle);
		// The target fragment lets the dialog call back this fragment's OnConfirmListener methods.
		dialog.setTargetFragment(this, 0);
		showDialog(dialog, TAG_LEAVE_GROUP);
	}

	@Override
	public void onConfirmButtonClick(String tag, Bundle args) {
		if (tag.equals(TAG_LEAVE_GROUP)) {
			leaveGroupProcess();
		}
	}

	@Override
	public void onCancelButtonClick(String tag, Bundle args) {
		Log.trace();
	}

	private void leaveGroupProcess() {
		final GroupManager manager = new GroupManager(getActivity());

		new AsyncTask<Void, Void, Void>() {
			// Written in doInBackground and read in onPostExecute, so the pop runs only when
			// leaveGroup returned true.
			boolean succeeded = false;

			@Override
			protected Void doInBackground(Void... params) {
				try {
					int currentUserId = ResourceUtil
							.getInstance(getActivity()).getUserId();
					// If leaveGroup throws, the group list refresh on the next line is skipped.
					succeeded = manager.leaveGroup(getGroupId(), currentUserId);
					manager.downloadGroupList();
				} catch (HttpUtility.HttpPostException ex) {
					hideLoadingDialog();
					String json = ex.getResponseString();
					Log.i(TAG, json);
					try {
						// Shows the first entry of data.errors in the error body. A body that
						// isn't in this shape is only logged.
						JSONObject jsonObject = new JSONObject(json);
						Log.d(TAG, "response = " + jsonObject.toString());
						String message = jsonObject.getJSONObject("data")
								.getJSONArray("errors").getJSONObject(0)
								.getString("message");
						showToast(message);
					} catch (JSONException jsonException) {
						jsonException.printStackTrace();
					}
				} catch (Exception ex) {
					hideLoadingDialog();
					showToast(getString(R.string.error_network_connectivity));
					ex.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (succeeded) {
					FragmentManager manager = getFragmentManager();
					// popBackStack is asynchronous, so the count stays the same during the loop
					// and one pop is queued per entry, emptying the back stack. On failure the
					// page stays.
					for (int i = 0; i < manager.getBackStackEntryCount(); i++) {
						manager.popBackStack();
					}
				}
			}
		}.execute();
	}
}
