/*
 * Collects a title, a body and an optional photo for a new board post, and builds a Board from
 * them plus the "GROUP_ID" argument and the current user id. It then pushes the confirmation
 * screen with that Board; nothing is sent from here. The photo comes from a system content picker
 * and is held only in a field of this fragment instance. onActivityCreated re-reads that field
 * whenever the view is rebuilt.
 */
package jp.belmelia.android.katsuuramate.fragment.board;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.fragment.BaseFragment;
import jp.belmelia.android.katsuuramate.object.Board.Board;
import jp.belmelia.android.katsuuramate.util.MultiPartFile;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;
import jp.belmelia.android.katsuuramate.view.NavigationBar;

/**
 * 掲示板作成の入力画面。
 * 引数 "GROUP_ID" のグループに作る掲示板のタイトル・本文・添付写真を入力し、
 * 確認画面(ConfirmCreateBoardFragment)に "GROUP_ID" と "BOARD" を渡して進む。
 */
public class CreateBoardFragment extends BaseFragment implements View.OnClickListener {

	private static final String TAG = CreateBoardFragment.class.getSimpleName();

	/** 写真選択のリクエストコード */
	private static final int REQUEST_CODE_SELECT_PHOTO = 100;

	private EditText mTitleEditText;
	private EditText mBodyEditText;
	private Button mSelectPhotoButton;

	/** 選択した写真(選ばなければ null で、添付なしで作成する) */
	private MultiPartFile mSelectedPhoto = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_create_board, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The navigation bar's cancel and right buttons both report to onClick, which tells them
		// apart from the photo button by view id.
		NavigationBar navigationBar = (NavigationBar) getView().findViewById(R.id.navigationBar);
		navigationBar.setTitleText("掲示板作成");
		navigationBar.showCancelButton(this);
		navigationBar.setRightButtonText("確認");
		navigationBar.setRightButtonOnClickListener(this);

		mTitleEditText = (EditText) getView().findViewById(R.id.titleEditText);
		mBodyEditText = (EditText) getView().findViewById(R.id.bodyEditText);
		mSelectPhotoButton = (Button) getView().findViewById(R.id.selectPhotoButton);
		mSelectPhotoButton.setOnClickListener(this);
		// Coming back from the confirmation screen keeps the chosen photo.
		if (mSelectedPhoto != null) {
			mSelectPhotoButton.setText(mSelectedPhoto.getFileName());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.navigationBarBackIcon:
			case R.id.navigationBarLeftButton:
				popBackStack();
				break;
			case R.id.navigationBarRightButton:
				confirm();
				break;
			case R.id.selectPhotoButton:
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, REQUEST_CODE_SELECT_PHOTO);
				break;
		}
	}

	/**
	 * 入力を確認して、確認画面に進む。
	 */
	private void confirm() {
		// Both fields are trimmed, so input made only of spaces counts as empty and is refused
		// with a toast. The trimmed text is what goes into the Board.
		String title = mTitleEditText.getText().toString().trim();
		String body = mBodyEditText.getText().toString().trim();
		if (title.length() == 0) {
			Toast.makeText(getActivity(), "タイトルを入力してください", Toast.LENGTH_LONG).show();
			return;
		}
		if (body.length() == 0) {
			Toast.makeText(getActivity(), "本文を入力してください", Toast.LENGTH_LONG).show();
			return;
		}

		// With no arguments or no "GROUP_ID", the id falls back to 0, and that 0 is still passed
		// to the confirmation screen.
		int groupId = getArguments() != null ? getArguments().getInt("GROUP_ID", 0) : 0;
		Board board = new Board();
		board.groupId = groupId;
		board.title = title;
		board.body = body;
		board.userId = ResourceUtil.getInstance(getActivity()).getUserId();
		// May be null, meaning the board is created without an attachment.
		board.attachment = mSelectedPhoto;

		Bundle args = new Bundle();
		args.putInt("GROUP_ID", groupId);
		args.putParcelable("BOARD", board);
		ConfirmCreateBoardFragment fragment = new ConfirmCreateBoardFragment();
		fragment.setArguments(args);
		pushFragment(fragment);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Returns early on another request code, a cancelled picker or a result without a Uri, so
		// an earlier pick stays selected.
		if (requestCode != REQUEST_CODE_SELECT_PHOTO || resultCode != Activity.RESULT_OK
				|| data == null || data.getData() == null) {
			return;
		}
		// A new pick replaces the previous photo; the button then shows its file name.
		mSelectedPhoto = MultiPartFile.attachment(getActivity(), data.getData());
		mSelectPhotoButton.setText(mSelectedPhoto.getFileName());
	}
}
