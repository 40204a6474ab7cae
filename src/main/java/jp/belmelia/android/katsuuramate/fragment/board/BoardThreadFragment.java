/*
 * Shows one board thread (title, body, author, last reply time, group icon, optional attachment)
 * above a list of its comments, and lets permitted users post comments or delete the thread.
 * onActivityCreated reads the group and board ids from the arguments, starts a background download
 * with loadComments and also calls showBoard right away to render whatever row the provider
 * already holds. After a successful download, showBoard queries again. Its callback, setBoardData,
 * fills the header and restarts loader 0, whose cursor of replies feeds BoardCommentAdapter.
 * Posting returns through onActivityResult to reload; deleting goes from the action-list dialog to
 * a confirm dialog to deleteBoard.
 */
package jp.belmelia.android.katsuuramate.fragment.board;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.AsyncQueryHandler;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.board.BoardCommentPostActivity;
import jp.belmelia.android.katsuuramate.adapter.BoardCommentAdapter;
import jp.belmelia.android.katsuuramate.fragment.BaseListFragment;
import jp.belmelia.android.katsuuramate.fragment.dialog.ActionListDialogFragment;
import jp.belmelia.android.katsuuramate.fragment.dialog.BoardActionListDialogFragment;
import jp.belmelia.android.katsuuramate.fragment.dialog.ConfirmDialogFragment;
import jp.belmelia.android.katsuuramate.manager.BoardManager;
import jp.belmelia.android.katsuuramate.object.group.GroupBean;
import jp.belmelia.android.katsuuramate.provider.KatsuuraProvider;
import jp.belmelia.android.katsuuramate.util.DatabaseUtil;
import jp.belmelia.android.katsuuramate.util.GroupUtil;
import jp.belmelia.android.katsuuramate.util.HttpUtility;
import jp.belmelia.android.katsuuramate.util.ImageLoader;
import jp.belmelia.android.katsuuramate.util.JsonUtility;
import jp.belmelia.android.katsuuramate.util.Log;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;
import jp.belmelia.android.katsuuramate.util.Utility;
import jp.belmelia.android.katsuuramate.view.NavigationBar;
import jp.belmelia.android.katsuuramate.view.RoundedCornerImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class BoardThreadFragment extends BaseListFragment implements View.OnClickListener,
		ConfirmDialogFragment.OnConfirmListener,
		BoardActionListDialogFragment.OnSelectListener,
		LoaderManager.LoaderCallbacks<Cursor> {

	private final static String TAG = "BoardThreadFragment";

	/**
	 * Used both as the confirm dialog's fragment tag and as the tag handed back to
	 * onConfirmButtonClick, so the two must stay the same value.
	 */
	private final static String TAG_DELETE_BOARD = "DELETE_MESSAGE";
	/**
	 * Request code for BoardCommentPostActivity; onActivityResult reloads only for this code.
	 */
	private final static int REQ_WRITE_COMMENT = 1;

	protected TextView mTitleTextView;
	protected TextView mBodyTextView;
	protected TextView mLastRepliedTextView;
	protected TextView mFromTextView;
	protected ImageView mAttachmentImageView;
	protected ImageButton mAttachmentButton;
	protected TextView mFromGroupTextView;
	protected NavigationBar mNavigationBar;

	/**
	 * Both ids come from the fragment arguments and default to 0 when a key is absent.
	 */
	private int _groupId;
	private int _boardId;
	protected ImageLoader imageLoader;
	protected View spacerCommentButton;
	/**
	 * Filled in setBoardData from the local group record for _groupId.
	 */
	protected GroupBean groupBean;

	@Override
	public View onCreateViewSafe(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_board_thread, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Must exist before the first query callback, since showAttachment and showGroupThumbnail
		// both use it.
		imageLoader = new ImageLoader(getActivity());

		mNavigationBar = (NavigationBar) getView().findViewById(R.id.navigationBar);
		mNavigationBar.showBackButton(this);
		mNavigationBar.setTitleText(getString(R.string.board));

		LayoutInflater inflater = getLayoutInflater(null);
		// The header holds the thread fields; it is added to the list here, before onLoadFinished
		// sets any adapter.
		View convertView = inflater.inflate(R.layout.header_board_thread, null, false);

		ListView listView = getListView();
		if (listView != null) {
			listView.addHeaderView(convertView);
		}

		mBodyTextView = (TextView) convertView.findViewById(R.id.bodyTextView);
		mTitleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
		mLastRepliedTextView = (TextView) convertView.findViewById(R.id.lastRepliedTextView);
		mFromTextView = (TextView) convertView.findViewById(R.id.authorTextView);
		mAttachmentImageView = (ImageView) convertView.findViewById(R.id.attachmentImageView);
		mAttachmentButton = (ImageButton) convertView.findViewById(R.id.attachementButton);

		spacerCommentButton = convertView.findViewById(R.id.spacerCommentButton);

		LinearLayout writeCommentLayout = (LinearLayout) getView().findViewById(R.id.writeCommentLayout);
		// Hidden by default; setBoardData shows the comment bar and its spacer only for users
		// allowed to post.
		writeCommentLayout.setVisibility(View.GONE);
		spacerCommentButton.setVisibility(View.GONE);

		View button = getView().findViewById(R.id.writeCommentButton);
		button.setOnClickListener(BoardThreadFragment.this);

		// With no arguments the screen leaves at once; the listeners set above are already in
		// place.
		if (getArguments() == null) {
			popBackStack();
			return;
		}

		_groupId = getArguments().getInt("GROUP_ID", 0);
		_boardId = getArguments().getInt("BOARD_ID", 0);

		// Closed in loadComments' onPostExecute, whether or not the download succeeded.
		showLoadingDialog(false);
		loadComments(_groupId, _boardId);

		// Renders any cached row immediately; loadComments calls showBoard again once fresh data
		// arrives.
		showBoard(_boardId);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled or failed post (result other than RESULT_OK) leaves the list as it is.
		if (requestCode == REQ_WRITE_COMMENT) {
			if (resultCode == Activity.RESULT_OK) {
				loadComments(_groupId, _boardId);
			}
		}
	}

	/**
	 * メッセージを表示
	 */
	protected void showBoard(int id) {

		// Looks up the single Board row whose id column equals the thread id.
		String selection = "id=?";
		String[] selectionArgs = new String[] { String.valueOf(id) };

		// AsyncQueryHandler runs the query off the main thread and delivers onQueryComplete on the
		// thread that created the handler.
		AsyncQueryHandler handler = new AsyncQueryHandler(getActivity().getContentResolver()) {
			@Override
			protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
				super.onQueryComplete(token, cookie, cursor);
				Log.i("board", "onQueryComplete");

				if (cursor == null)
					return;

				// The fragment may have been detached while the query ran, so the view is touched
				// only if it is still added and has a view; the cursor is closed in every non-null
				// case.
				if (cursor.getCount() > 0 && isAdded() && getView() != null) {
					// メッセージデータをセット
					Log.i("board", "setBoardData");
					cursor.moveToFirst();
					setBoardData(cursor);
				}
				cursor.close();
			}
		};

		Uri uri = KatsuuraProvider.Board.CONTENTS_URI;

		handler.startQuery(0, null, uri, null, selection, selectionArgs, null);
	}

	/**
	 * データベースのカーソル内容を画面に展開
	 *
	 * @param cursor
	 */
	protected void setBoardData(Cursor cursor) {

		JSONObject data = null;

		try {
			// The whole message is stored as a JSON string in the "json" column; if parsing fails
			// the error is only printed and data stays null.
			data = new JSONObject(cursor.getString(cursor.getColumnIndex("json")));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String uuid = JsonUtility.getString(data, "uuid");
		String title = JsonUtility.getString(data, "title");
		String body = JsonUtility.getString(data, "body");
		String lastReplied = JsonUtility.getString(data, "last_replied");
		String userName = JsonUtility.getString(data, "user_name");
		// Defaults to null, so a message without a mime type skips showAttachment below.
		String mime = JsonUtility.getString(data, "mime", null);
		int groupId = JsonUtility.getInt(data, "group_id", 0);

		String format = getString(R.string.dateformat);
		// The stored timestamp is parsed with the app's date format string and re-rendered as
		// year/month/day hours:minutes:seconds.
		String lastMod = Utility.strftime(Utility.parseDate(format, lastReplied), "yyyy/MM/dd HH:mm:ss");

		mTitleTextView.setText(title);
		if (mBodyTextView != null) {
			mBodyTextView.setText(body);
		}
		mLastRepliedTextView.setText(lastMod);
		mFromTextView.setText(userName);

		// The icon comes from the group named in the arguments, not from the group_id inside the
		// JSON.
		groupBean = DatabaseUtil.getGroupBean(getActivity(), _groupId);
		showGroupThumbnail(groupBean.iconUrl);

		if (mime != null && !mime.isEmpty()) {
			showAttachment(uuid, mime);
		}

		Log.i("board", "setBoardData-3");

		// グループ種別が一致し、種別50000またはグループ管理者の場合は編集・コメント投稿を可とする
		int type = GroupUtil.getType(groupId);
		int myType = GroupUtil.getType(_groupId);

		if (type == myType) {
			boolean isAdmin = new ResourceUtil(getActivity()).isGroupAdmin(_groupId);
			if (myType == 50000 || isAdmin) {
				// 管理メニュー設定
				mNavigationBar.setRightButtonText(getString(R.string.edit));
				mNavigationBar.setRightButtonOnClickListener(this);

				LinearLayout writeCommentLayout = (LinearLayout) getView().findViewById(R.id.writeCommentLayout);
				writeCommentLayout.setVisibility(View.VISIBLE);
				spacerCommentButton.setVisibility(View.VISIBLE);
			}
		}

		Log.i("board", "setBoardData-4");

		// コメント
		Bundle bundle = new Bundle();
		bundle.putInt("GROUP_ID", groupId);
		bundle.putInt("BOARD_ID", _boardId);
		// restartLoader (not initLoader) re-runs the comment query each time setBoardData runs,
		// using the JSON's group_id together with the current board id.
		getLoaderManager().restartLoader(0, bundle, this);
	}

	/**
	 * 添付ファイルを表示
	 *
	 * @param uuid
	 *            添付ファイルUUID
	 */
	protected void showAttachment(String uuid, String mime) {

		// Unknown or empty mime types give "", so the URL then has no extension and the image
		// branch is taken.
		String ext = getExtByMime(mime);

		// CDN base URL plus the attachment path formatted with the uuid and extension; for
		// "application/pdf" the extension is ".pdf" and the button branch runs.
		final String url = Utility.getCdnUrl(getActivity()) +
				String.format(getActivity().getString(R.string.path_board_attachment), uuid, ext);

		if (ext.equals(".pdf")) {
			mAttachmentImageView.setVisibility(View.GONE);
			mAttachmentButton.setVisibility(View.VISIBLE);
			mAttachmentButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openPdf(url, "application/pdf");
				}
			});
		} else {
			mAttachmentImageView.setVisibility(View.VISIBLE);
			mAttachmentButton.setVisibility(View.GONE);
			mAttachmentImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openImage(url);
				}
			});

			imageLoader.setDefaultImageResource(R.drawable.ic_spinner, true);
			imageLoader.DisplayImage(url, mAttachmentImageView, 600);
		}
	}

	/**
	 * The first attempt sends the URL with an explicit type. On ActivityNotFoundException, setData
	 * clears that type and the intent is retried for any app that handles the URL. Only if both
	 * fail is a toast shown.
	 */
	private void openPdf(String url, String type) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.parse(url);
		intent.setDataAndType(uri, type);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			try {
				intent.setData(uri);
				startActivity(intent);
			} catch (ActivityNotFoundException e2) {
				String msg = "PDFが表示可能なアプリがありません";
				Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Asks for confirmation, then hands the image URL to an ACTION_VIEW intent, which opens it
	 * outside the app.
	 */
	private void openImage(final String url) {
		new AlertDialog.Builder(getActivity())
				.setTitle("確認")
				.setMessage("ブラウザで開きます。よろしいですか？")
				.setPositiveButton("ＯＫ", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						getActivity().startActivity(intent);
					}
				})
				.setNegativeButton("キャンセル", null).show();
	}

	/**
	 * Only these mime types map to an extension; "image/pjpeg" shares ".jpg" with "image/jpeg".
	 */
	private String getExtByMime(String mime) {
		if (mime == null || mime.length() == 0) {
			return "";
		}

		if (mime.equals("image/jpeg") || mime.equals("image/pjpeg")) {
			return ".jpg";
		} else if (mime.equals("image/png")) {
			return ".png";
		} else if (mime.equals("image/gif")) {
			return ".gif";
		} else if (mime.equals("application/pdf")) {
			return ".pdf";
		} else {
			return "";
		}
	}

	/**
	 * グループアイコンを表示
	 *
	 * @param url
	 *            画像ファイルURL
	 */
	protected void showGroupThumbnail(String url) {

		// A missing icon URL leaves the thumbnail view's current image untouched.
		if (url == null || url.isEmpty()) {
			return;
		}

		RoundedCornerImageView imageView = (RoundedCornerImageView) getView()
				.findViewById(R.id.groupThumbnailImageView);

		imageLoader.DisplayImage(url, imageView);
	}

	@Override
	protected void showDialog(DialogFragment fragment, String tag) {

		// Any dialog already shown under the same tag is removed in the same transaction, so
		// repeated taps do not stack dialogs.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag(tag);
		if (prev != null) {
			ft.remove(prev);
		}

		fragment.show(ft, tag);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.navigationBarLeftButton:
			case R.id.navigationBarBackIcon:
				popBackStack();
				break;
			// This button only has this listener once setBoardData has granted edit rights.
			case R.id.navigationBarRightButton:
				BoardActionListDialogFragment fragment = new BoardActionListDialogFragment();
				// The target fragment lets the dialog call back onSelectDelete on this fragment.
				fragment.setTargetFragment(this, 0);
				showDialog(fragment, ActionListDialogFragment.TAG);
				break;
			case R.id.writeCommentButton:
				writeComment();
				break;
		}
	}

	private void writeComment() {
		Intent i = new Intent(getActivity(), BoardCommentPostActivity.class);
		i.putExtra("GROUP_ID", _groupId);
		i.putExtra("BOARD_ID", _boardId);

		// The result comes back to onActivityResult under REQ_WRITE_COMMENT.
		startActivityForResult(i, REQ_WRITE_COMMENT);
	}

	@Override
	public void onConfirmButtonClick(String tag, Bundle args) {

		// Only the delete confirmation acts; other tags and the cancel button do nothing.
		if (tag.equals(TAG_DELETE_BOARD)) {
			deleteBoard();
		}
	}

	@Override
	public void onCancelButtonClick(String tag, Bundle args) {
	}

	private void showDeleteDialog() {

		Bundle bundle = new Bundle();
		bundle.putString("TITLE", getString(R.string.str_delete_thread_title));
		bundle.putString("MESSAGE", getString(R.string.str_delete_thread));
		bundle.putString("POSITIVE_BUTTON", getString(R.string.word_yes));
		bundle.putString("NEGATIVE_BUTTON", getString(R.string.word_no));
		bundle.putString("TAG", TAG_DELETE_BOARD);

		DialogFragment dialog = new ConfirmDialogFragment();
		dialog.setArguments(bundle);
		dialog.setTargetFragment(this, 0);
		showDialog(dialog, TAG_DELETE_BOARD);
	}

	/**
	 * Removes the thread on a background thread, then refreshes the group's board list. Success is
	 * taken from removeBoard alone, and the list download runs even when removal returns false. An
	 * authentication error broadcasts ACTION_AUTHENTICATE; any other throwable is only printed.
	 * The screen closes only on success.
	 */
	private void deleteBoard() {
		final BoardManager boardManager = new BoardManager(getActivity());
		showLoadingDialog(false);

		new AsyncTask<Void, Void, Void>() {
			boolean succeeded = false;

			@Override
			protected Void doInBackground(Void... voids) {
				try {
					succeeded = boardManager.removeBoard(_groupId, _boardId);
					boardManager.downloadBoardList(_groupId);

				} catch (HttpUtility.NeedAuthenticationException e) {
					Intent intent = new Intent();
					intent.setAction("ACTION_AUTHENTICATE");
					intent.putExtra("AUTH_ACTION", 3);
					getActivity().sendBroadcast(intent);
					e.printStackTrace();
				} catch (Throwable e) {
					e.printStackTrace();
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				hideLoadingDialog();

				if (succeeded) {
					popBackStack();
				}
			}
		}.execute();
	}

	@Override
	public void onSelectDelete() {
		showDeleteDialog();
	}

	/**
	 * Downloads the thread with the fragment's stored ids; on success showBoard re-reads the
	 * refreshed row, which in turn restarts the comment loader.
	 */
	private void loadComments(int groupId, int boardId) {

		final BoardManager boardManager = new BoardManager(getActivity());

		new AsyncTask<Void, Void, Void>() {
			boolean succeeded = false;

			@Override
			protected Void doInBackground(Void... voids) {

				try {
					succeeded = boardManager.downloadBoard(_groupId, _boardId);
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
				hideLoadingDialog();

				// Skips the refresh if the fragment was detached while the download ran.
				if (succeeded && isAdded()) {
					showBoard(_boardId);
				}
			}
		}.execute();
	}

	/**
	 * Replies live in the same Board table, marked by reply_id. The selection takes rows whose
	 * group_id is the bundle's group and whose reply_id is this board, oldest first by created.
	 * For group 12 and board 345 the arguments are {"12", "345"}.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		int groupId = args.getInt("GROUP_ID");

		StringBuilder selection = new StringBuilder();
		selection.append("group_id=? ");
		selection.append(" AND reply_id=? ");

		String[] selectionArgs = {
				String.valueOf(groupId),
				String.valueOf(_boardId)
		};

		String orderBy = "created";

		return new CursorLoader(getActivity(), KatsuuraProvider.Board.CONTENTS_URI, null,
				selection.toString(), selectionArgs, orderBy);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// コメントリストを表示
		BoardCommentAdapter adapter = new BoardCommentAdapter(getActivity(), data, 0);

		setListAdapter(adapter);

		// Registering the same observer twice on one cursor throws IllegalStateException; the
		// empty catch lets such a failure pass without stopping the scroll below.
		try {
			data.registerDataSetObserver(mDataSetObserver);
		} catch (Exception e) {
		}

		ListView listView = getListView();
		scrollListViewToBottom(listView, getListAdapter(), false);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	/**
	 * The scroll is posted with a 100 ms delay so the list can lay out the new rows first.
	 * Position count minus one is counted from the adapter's rows. The flag chooses between an
	 * animated scroll and a jump.
	 */
	private void scrollListViewToBottom(
			final ListView listView,
			final ListAdapter listAdapter,
			final boolean animated) {

		if (listView == null || listAdapter == null)
			return;

		listView.postDelayed(new Runnable() {
			@Override
			public void run() {
				// リストの最下部へスクロール
				if (animated) {
					listView.smoothScrollToPosition(listAdapter.getCount() - 1);
				} else {
					listView.setSelection(listAdapter.getCount() - 1);
				}
			}
		}, 100);
	}

	/**
	 * Fires when the comment cursor reports a change and scrolls to the bottom with animation,
	 * unlike the jump used on first load.
	 */
	private DataSetObserver mDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			super.onChanged();
			scrollListViewToBottom(getListView(), getListAdapter(), true);
		};
	};

}
