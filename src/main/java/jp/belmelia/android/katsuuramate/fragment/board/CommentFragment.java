/*
 * Shows a form for writing a reply comment on a board post, with an optional photo, and posts it
 * to the server. The group and parent board IDs are read from the fragment arguments under
 * GROUP_ID and BOARD_ID. Picking a photo runs in order: a storage permission check (with a toast
 * or an explaining dialog), a system image picker started with request code 100, then an async
 * MediaStore query that turns the chosen URI into a MultiPartFile held in mSelectedPhoto.
 * Submitting builds a Board from the text and that attachment, posts it on a background task,
 * re-downloads the thread, and on success finishes the host activity with RESULT_OK.
 */
package jp.belmelia.android.katsuuramate.fragment.board;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.fragment.BaseFragment;
import jp.belmelia.android.katsuuramate.manager.BoardManager;
import jp.belmelia.android.katsuuramate.object.Board.Board;
import jp.belmelia.android.katsuuramate.object.group.GroupBean;
import jp.belmelia.android.katsuuramate.util.DatabaseUtil;
import jp.belmelia.android.katsuuramate.util.GroupUtil;
import jp.belmelia.android.katsuuramate.util.HttpUtility;
import jp.belmelia.android.katsuuramate.util.Log;
import jp.belmelia.android.katsuuramate.util.MultiPartFile;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;
import jp.belmelia.android.katsuuramate.view.NavigationBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 掲示板へのコメント投稿画面を表示するFragment
 * 
 */
public class CommentFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = CommentFragment.class.getSimpleName();

    private NavigationBar mNavigationBar;

    private EditText mCommentEditText;

    private Button mSelectPhotoButton;

    /**
     * Photo to attach to the next post; it stays null until the picker returns a URI whose
     * metadata query yields at least one row, and while null writeComment posts with no
     * attachment.
     */
    private MultiPartFile mSelectedPhoto = null;

    private int _userId;

    /**
     * Request code for the storage permission prompt; onRequestPermissionsResult handles only this
     * code itself and passes any other code to the superclass.
     */
    private static final int REQUEST_CODE_PERMISSION = 10;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_post_comment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The group and parent IDs come only from the arguments, so with none given the screen
        // leaves the back stack.
        if (getArguments() == null) {
            popBackStack();
        }

        mNavigationBar = (NavigationBar) getView().findViewById(R.id.navigationBar);
        mNavigationBar.setTitleText(getString(R.string.str_write_comment));
        // The cancel button and the right-hand button both report to this fragment's onClick,
        // which tells them apart by view ID.
        mNavigationBar.showCancelButton(this);
        mNavigationBar.setRightButtonOnClickListener(this);
        mNavigationBar.setRightButtonText(getString(R.string.word_write));

        mCommentEditText = (EditText) getView().findViewById(R.id.commentEditText);
        mSelectPhotoButton = (Button) getView().findViewById(R.id.selectPhotoButton);
        mSelectPhotoButton.setOnClickListener(this);

        _userId = ResourceUtil.getInstance(getActivity()).getUserId();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.navigationBarBackIcon:
            case R.id.navigationBarLeftButton:
                popBackStack();
                break;
            case R.id.navigationBarRightButton:
                writeComment();
                break;
            case R.id.selectPhotoButton:
                // Photo selection always goes through the permission check first; the picker opens
                // directly only when access is already granted.
                requestPhotoStorage();
                break;
        }
    }

    /**
     * Collects the form into a Board and posts it; the parent board ID makes it a reply in that
     * thread, and the body is sent as typed with no check for empty text.
     */
    private void writeComment() {
        final Board board = new Board();
        board.groupId = getGroupId();;
        board.body = mCommentEditText.getText().toString();
        board.replyId = getParentBoardId();
        board.attachment = mSelectedPhoto;
        final GroupBean groupBean = DatabaseUtil.getGroupBean(getActivity(), getGroupId());

        // Official-group admins post under the group's name plus a fixed suffix; if the local
        // group record is missing or the user is not such an admin, the stored user name is used.
        if (GroupUtil.isOfficialGroupAdmin(getGroupId()) && groupBean != null) {
            board.userName = groupBean.name + " 管理者";
        } else {
            board.userName = ResourceUtil.getInstance(getActivity()).getName();
        }
        final BoardManager boardManager = new BoardManager(getActivity());

        // The dialog is shown before the task starts and hidden in onPostExecute, so it stays up
        // for the whole request.
        showLoadingDialog();
        new AsyncTask<Void, Void, Void>() {
            // Set only from postBoard's return value; an exception thrown by postBoard leaves it
            // false, so onPostExecute then only hides the dialog.
            boolean succeeded = false;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    succeeded = boardManager.postBoard(board);

                    // Re-downloads the parent thread after posting so local data includes the new
                    // comment; if this throws, the catch blocks below run but succeeded keeps the
                    // value postBoard already set.
                    boardManager.downloadBoard(board.groupId, getParentBoardId());
                } catch (HttpUtility.HttpPostException e) {
                    hideLoadingDialog();
                    String response = e.getResponseString();
                    Log.i(TAG, response);

                    // The error body is read as data.errors[0].message; only that first message is
                    // shown, and a body without that shape is only printed as a stack trace.
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        Log.d(TAG, "response = " + jsonObject.toString());
                        JSONObject dataObject = jsonObject.getJSONObject("data");
                        JSONArray arrayObject = dataObject.getJSONArray("errors");
                        JSONObject errorMessageObject = arrayObject.getJSONObject(0);
                        String errorMessage = errorMessageObject.getString("message");
                        showToast(errorMessage);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                } catch (HttpUtility.NeedAuthenticationException e) {
                    // 認証を要求するブロードキャストを送る
                    Intent intent = new Intent();
                    // The broadcast carries action ACTION_AUTHENTICATE with extra AUTH_ACTION; no
                    // toast is shown in this case.
                    intent.setAction("ACTION_AUTHENTICATE");
                    intent.putExtra("AUTH_ACTION", 3);
                    getActivity().sendBroadcast(intent);

                    e.printStackTrace();
                } catch (Exception e) {
                    // Any other failure, such as a network error, shows a generic connectivity
                    // message.
                    e.printStackTrace();
                    showToast(R.string.error_network_connectivity);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                hideLoadingDialog();

                // The activity is finished with RESULT_OK only on success and only while the
                // fragment is still attached, since getActivity returns null after detaching.
                if (succeeded) {
                    Activity input = getActivity();
                    if (input != null) {
                        showToast(input.getString(R.string.str_wrote_comment));
                        input.setResult(Activity.RESULT_OK);
                        input.finish();
                    }
                }
            }
        }.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 100 matches the request code used in selectPhoto; a cancelled picker or any other
        // request code is ignored.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            final Uri uri = data.getData();
            // Queries the picked URI off the main thread for its display name and MIME type, both
            // of which go into the MultiPartFile for the upload.
            AsyncQueryHandler ah = new AsyncQueryHandler(getActivity().getContentResolver()) {
                @SuppressWarnings("ConstantConditions")
                @Override
                protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                    super.onQueryComplete(token, cookie, cursor);
                    // Only the first row is read; a null or empty cursor leaves any earlier
                    // selection unchanged.
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        int fileNameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                        int mimeTypeIndex = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);
                        String fileName = cursor.getString(fileNameIndex);
                        String mimeType = cursor.getString(mimeTypeIndex);
                        // The file holds the content URI, not the image bytes, under the part name
                        // attachment.
                        mSelectedPhoto = new MultiPartFile("attachment", fileName, mimeType, uri);

                        // The button label becomes the file name, the only on-screen sign that a
                        // photo is attached.
                        mSelectPhotoButton.setText(fileName);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            };
            // A null URI is not queried, so no photo gets selected.
            if (uri != null) {
                ah.startQuery(0, null, uri, null, null, null, null);
            }
        }
    }

    /**
     * 写真ストレージにアクセスする権限を得る
     */
    private void requestPhotoStorage() {

        // With access granted the picker opens right away; otherwise a toast or an explaining
        // dialog is shown first.
        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // 写真ストレージのアクセスがまだ許可されていない場合
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                // When the system says a rationale should be shown, as after an earlier denial,
                // only a long toast appears and no new request is made.
                Toast toast = Toast.makeText(getContext(),
                        "写真の利用が許可されていません。アプリ管理で【ストレージへのアクセス許可が必要です】",
                        Toast.LENGTH_LONG);
                toast.show();
            } else {
                // Otherwise a dialog explains the need, and the permission is requested only when
                // OK is tapped; dismissing the dialog requests nothing.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setTitle("写真の利用について");
                alertDialogBuilder.setMessage(
                        "写真を添付するためには、次の画面で、かつうらメイトに写真やメディア、ファイルへのアクセスを許可する必要があります。\n許可しない場合は、写真の添付ができません。");
                alertDialogBuilder.setPositiveButton("ＯＫ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The fragment's own requestPermissions is used so the result returns to
                        // this fragment's onRequestPermissionsResult.
                        requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
                                REQUEST_CODE_PERMISSION);
                    }
                });
                alertDialogBuilder.setCancelable(true);
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        } else {
            selectPhoto();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION: {
                // 許可された場合
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // An empty grantResults array, which Android delivers when the request is
                    // interrupted, is treated as a denial.
                    selectPhoto();
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    private void selectPhoto() {
        // ACTION_PICK limited to image MIME types; the chosen item arrives in onActivityResult.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, 100);
    }

    /**
     * Reads GROUP_ID from the arguments; an absent key gives 0, and with no arguments at all the
     * call throws.
     */
    public int getGroupId() {
        return getArguments().getInt("GROUP_ID");
    }

    /**
     * BOARD_ID is the board being replied to; an absent key gives 0.
     */
    private int getParentBoardId() {
        return getArguments().getInt("BOARD_ID");
    }
}
