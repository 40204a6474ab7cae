/*
 * Shows a preview of a new board before it is posted and lets the user go back to edit or submit
 * it. The Board comes as a parcelable under BOARD in the arguments, with the group under GROUP_ID;
 * setBoardData fills in the title, body, current time, group icon, author name and an optional
 * resized attachment image. Submitting reads the Board from the arguments again, posts it on a
 * background task, re-downloads the group's board list, and on success finishes the host activity
 * with RESULT_OK.
 */
package jp.belmelia.android.katsuuramate.fragment.board;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.IOException;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.fragment.BaseFragment;
import jp.belmelia.android.katsuuramate.manager.BoardManager;
import jp.belmelia.android.katsuuramate.object.Board.Board;
import jp.belmelia.android.katsuuramate.object.group.GroupBean;
import jp.belmelia.android.katsuuramate.util.DatabaseUtil;
import jp.belmelia.android.katsuuramate.util.GraphicUtil;
import jp.belmelia.android.katsuuramate.util.GroupUtil;
import jp.belmelia.android.katsuuramate.util.HttpUtility;
import jp.belmelia.android.katsuuramate.util.ImageLoader;
import jp.belmelia.android.katsuuramate.util.Log;
import jp.belmelia.android.katsuuramate.util.MultiPartFile;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;
import jp.belmelia.android.katsuuramate.util.Utility;
import jp.belmelia.android.katsuuramate.view.NavigationBar;
import jp.belmelia.android.katsuuramate.view.RoundedCornerImageView;

public class ConfirmCreateBoardFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = ConfirmCreateBoardFragment.class.getSimpleName();

    protected TextView mTitleTextView;
    protected TextView mFromTextView;
    protected TextView mFromGroupTextView;
    protected TextView mLastRepliedTextView;
    protected ImageView mAttachmentImageView;
    protected TextView mBodyTextView;
    protected NavigationBar mNavigationBar;
    /**
     * Loads the group icon by URL into the thumbnail view.
     */
    protected ImageLoader imageLoader;
    private int _groupId;
    private int _userId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_confirm_create_board, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        imageLoader = new ImageLoader(getActivity());

        mNavigationBar = (NavigationBar) getView().findViewById(R.id.navigationBar);
        // The back button reports to onClick, which pops the back stack just as the retry button
        // does.
        mNavigationBar.showBackButton(this);
        mNavigationBar.setTitleText("掲示板作成");

        mBodyTextView = (TextView) getView().findViewById(R.id.bodyTextView);
        mTitleTextView = (TextView) getView().findViewById(R.id.titleTextView);
        mLastRepliedTextView = (TextView) getView().findViewById(R.id.lastRepliedTextView);
        mFromTextView = (TextView) getView().findViewById(R.id.authorTextView);
        mAttachmentImageView = (ImageView) getView().findViewById(R.id.attachmentImageView);
        View retryButton = getView().findViewById(R.id.retryButton);
        View submitButton = getView().findViewById(R.id.submitButton);

        retryButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);

        // Arguments are checked only after the views are bound; without them the screen leaves the
        // back stack and no data is filled in.
        Bundle args = getArguments();
        if (args == null) {
            popBackStack();
            return;
        }
        // Defaults to 0 when GROUP_ID is absent; the thumbnail lookup, the admin check and the
        // board list refresh all use this ID.
        _groupId = args.getInt("GROUP_ID", 0);
        _userId = ResourceUtil.getInstance(getActivity()).getUserId();

        // BOARD must be present, since setBoardData reads its fields without a null check.
        Board board = args.getParcelable("BOARD");
        setBoardData(board);
    }

    protected void showGroupName() {
        DatabaseUtil.getGroupBean(getActivity(), _groupId);
    }

    /**
     * Fills the preview; the time shown is the current time, as the board carries no posted time
     * yet.
     */
    protected void setBoardData(Board board) {
        boolean hasImage = (board.attachment != null);
        String currentTime = Utility.getCurrentTime();

        mTitleTextView.setText(board.title);
        if (mBodyTextView != null) {
            mBodyTextView.setText(board.body);
        }
        mLastRepliedTextView.setText(currentTime);

        showGroupThumbnail();

        final GroupBean groupBean = DatabaseUtil.getGroupBean(getActivity(), _groupId);
        // Official-group admins are shown under the group name plus a fixed suffix, others under
        // their stored name; the name is also written into the Board object being previewed.
        if (GroupUtil.isOfficialGroupAdmin(_groupId) && groupBean != null) {
            board.userName = groupBean.name + " 管理者";
        } else {
            board.userName = ResourceUtil.getInstance(getActivity()).getName();
        }
        mFromTextView.setText(board.userName);

        if (hasImage) {
            showAttachment(board.attachment);
        }
    }

    /**
     * Decodes the picked image from its content URI with the screen width and height in pixels as
     * the target size.
     */
    protected void showAttachment(MultiPartFile attachment) {
        try {
            DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
            Bitmap bitmap = GraphicUtil.openResizedBitmapFromContentProvider(getActivity(), attachment.getUri(),
                    displayMetrics.widthPixels,
                    displayMetrics.heightPixels);
            mAttachmentImageView.setImageBitmap(bitmap);
            mAttachmentImageView.setVisibility(View.VISIBLE);
        } catch (FileNotFoundException e) {
            // If opening or reading the image fails, a stock delete icon is shown centred in its
            // place.
            mAttachmentImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            mAttachmentImageView.setImageResource(android.R.drawable.ic_delete);
            mAttachmentImageView.setVisibility(View.VISIBLE);
            Log.e(TAG, e.toString());
        } catch (IOException e) {
            mAttachmentImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            mAttachmentImageView.setImageResource(android.R.drawable.ic_delete);
            mAttachmentImageView.setVisibility(View.VISIBLE);
            Log.e(TAG, e.toString());
        }
    }

    /**
     * The icon is loaded only when the group exists locally and has a non-empty icon URL;
     * otherwise the thumbnail view keeps its layout default.
     */
    protected void showGroupThumbnail() {
        GroupBean group = DatabaseUtil.getGroupBean(getActivity(), _groupId);
        if (group != null) {
            if (group.iconUrl != null && group.iconUrl.length() > 0) {
                RoundedCornerImageView groupThumbnailImageView = (RoundedCornerImageView) getView().findViewById(R.id.groupThumbnailImageView);
                imageLoader.DisplayImage(group.iconUrl, groupThumbnailImageView);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.navigationBarBackIcon:
            case R.id.navigationBarLeftButton:
            // Retry returns to the editing screen, so it shares the back action.
            case R.id.retryButton:
                popBackStack();
                break;
            case R.id.submitButton:
                // The Board is read again from the arguments for posting.
                Board board = getArguments().getParcelable("BOARD");
                submit(board);
                break;
        }
    }

    private void submit(final Board board) {
        final BoardManager boardManager = new BoardManager(getActivity());
        showLoadingDialog();
        new AsyncTask<Void, Void, Void>() {
            // Stays false if postBoard returns false or throws; errors are only logged, so a
            // failed submit just hides the dialog and leaves the preview open.
            boolean succeeded = false;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    succeeded = boardManager.postBoard(board);
                    // Refreshes the group's board list so the new board appears; if this throws,
                    // succeeded keeps the value postBoard set.
                    boardManager.downloadBoardList(_groupId);
                } catch (HttpUtility.HttpPostException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                hideLoadingDialog();

                // Finishing needs the fragment to still be attached; otherwise getActivity is null
                // and nothing further happens.
                if (succeeded) {
                    Activity input = getActivity();
                    if (input != null) {
                        showToast(input.getString(R.string.str_created_board));
                        input.setResult(Activity.RESULT_OK);
                        input.finish();
                    }
                }
            }

        }.execute();
    }
}
