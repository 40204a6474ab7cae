/*
 * Lists the message boards of one group, whose id is taken from the fragment arguments. On start
 * it runs a background download of the group's boards through BoardManager and restarts a
 * CursorLoader that queries the provider's board table. onLoadFinished feeds the cursor to a
 * BoardListAdapter, which it creates on the first result. Tapping a row opens BoardThreadFragment
 * for that board. The right navigation button opens CreateBoardActivity for the group.
 */
package jp.belmelia.android.katsuuramate.fragment.board;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.board.CreateBoardActivity;
import jp.belmelia.android.katsuuramate.adapter.BoardListAdapter;
import jp.belmelia.android.katsuuramate.fragment.BaseListFragment;
import jp.belmelia.android.katsuuramate.manager.BoardManager;
import jp.belmelia.android.katsuuramate.provider.KatsuuraProvider;
import jp.belmelia.android.katsuuramate.util.DatabaseUtil;
import jp.belmelia.android.katsuuramate.util.GroupUtil;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;
import jp.belmelia.android.katsuuramate.view.GroupairBannerView;
import jp.belmelia.android.katsuuramate.view.NavigationBar;

/**
 * 掲示板リストを表示するフラグメント
 *
 */
public class BoardListFragment extends BaseListFragment
implements AdapterView.OnItemClickListener,
LoaderManager.LoaderCallbacks<Cursor>,
View.OnClickListener {

	/** 親グループID */
	private int _groupId;
	/**
	 * Request code for CreateBoardActivity, compared in onActivityResult.
	 */
	private final int REQ_CREATE_BOARD = 2;

	/** リストアダプタ */
	private BoardListAdapter adapter = null;

	@Override
	public View onCreateViewSafe(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_list_board, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Bundle bundle = getArguments();
		if ( bundle == null ) {
			// Without arguments there is no group to show, so the fragment leaves the back stack
			// at once.
			popBackStack();
			return;
		}
		
		// getInt returns 0 when GROUP_ID is absent.
		_groupId = bundle.getInt("GROUP_ID");
		
		// バナー設定
		GroupairBannerView banner = (GroupairBannerView)getView().findViewById(R.id.bannerView);
		banner.reloadBanner();
		
		// ナビゲーションバー設定
		NavigationBar bar = (NavigationBar)getView().findViewById(R.id.navigationBar);
		// This fragment listens to both buttons, and onClick tells them apart by view id.
		bar.setRightButtonOnClickListener(this);
		bar.showBackButton(this);
		
		getListView().setOnItemClickListener(this);
		
		// グループタイトル
		int LoginUserId = ResourceUtil.getInstance(getActivity())
				.getPreferenceInteger("KEY_USER_ID", 0);
		String LoginUserUUID = ResourceUtil.getInstance(getActivity())
				.getPreferenceString("KEY_USER_UUID", "");
		// The title is the name of the group's record read from the local database.
		bar.setTitleText(DatabaseUtil.getGroupBean(getActivity(), _groupId).name);
		// Create ボタン（グループ種別50000、またはグループ管理者の場合に表示）
		ResourceUtil res = new ResourceUtil(getActivity());
		// Only the button text is set inside this condition; the click listener was attached above
		// in every case.
		if(GroupUtil.getType(_groupId)==50000 || res.isGroupAdmin(_groupId)) {
			bar.setRightButtonText(getString(R.string.str_create));
		}
		
		// サーバからリストダウンロード
		downloadBoardList();
		
		// ローダー開始
		getLoaderManager().restartLoader(0, bundle, this);
	}

	
	/**
	 * サーバから掲示板リストをダウンロードする
	 */
	private void downloadBoardList() {
		final BoardManager boardManager = new BoardManager(getActivity());
		// The task hands nothing back to the UI, and any exception is only printed.
		new AsyncTask<Void, Void, Void>() {
			boolean succeeded = false;
			@Override
			protected Void doInBackground(Void... params) {
				try {
					boardManager.downloadBoardList(_groupId);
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
	
	

	// ListView Events ========================================================
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row view's tag is the adapter's ViewHolder, which carries the board id of that row.
		BoardListAdapter.ViewHolder holder = (BoardListAdapter.ViewHolder)view.getTag();

		try {
			// The fragment's own argument bundle is modified and passed on, so it also gets
			// BOARD_ID; a failure here is only printed.
			Bundle args = getArguments();
			Fragment fragment = new BoardThreadFragment();
			args.putInt("BOARD_ID", holder.boardId);
			args.putInt("GROUP_ID", _groupId);
			fragment.setArguments(args);
			pushFragment(fragment);
		}
		catch( Exception ex ) {
			ex.printStackTrace();
		}
	}
	
	// LoaderManager.LoaderCallbacks Method =========================================
	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		// Selects rows for this group whose reply_id is 0, with the group id bound as the single
		// argument.
		String selection = "to_group_id" + "=? AND "
		+ "reply_id" + "=0 ";
		String[] selectionArgs = {
		String.valueOf(_groupId)
		};
	
		
		// A null projection returns all columns, and the newest last_replied comes first.
		return new CursorLoader(getActivity(),
		KatsuuraProvider.Board.CONTENTS_URI,
		null,
		selection,
		selectionArgs,
		"last_replied" + " DESC");
	}
	

	@Override
	public void onLoadFinished(Loader loader, Cursor cursor) {
		// The first cursor creates and installs the adapter, and later cursors replace the
		// adapter's cursor.
		if (adapter == null) {
			setListAdapter(adapter = new BoardListAdapter(getActivity(), cursor, 0));
		} else {
			adapter.swapCursor(cursor);
		}
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onLoaderReset(Loader loader) {
		
	}
	
	// 各種Click ==========================================================================
	@Override
	public void onClick(View v) {
		// Both the back icon and the left button go back, and the right button opens the create
		// screen.
		switch( v.getId() ) {
		case R.id.navigationBarBackIcon:
		case R.id.navigationBarLeftButton:
			popBackStack();
			break;
		case R.id.navigationBarRightButton:
			createBoard();
			break;
		}
	}
	
	private void createBoard(){
		Bundle args=getArguments();
		// Only GROUP_ID is passed to the create activity.
		Intent i = new Intent(getActivity(), CreateBoardActivity.class);
		i.putExtra("GROUP_ID", _groupId);
		startActivityForResult(i, REQ_CREATE_BOARD);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A result with this code and RESULT_OK only reads the argument bundle.
		if( requestCode == REQ_CREATE_BOARD ) {
			if ( resultCode == Activity.RESULT_OK ) {
				Bundle args=getArguments();
			}
		}
	}
}
