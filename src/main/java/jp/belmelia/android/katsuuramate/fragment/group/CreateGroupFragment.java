/*
 * Lets the user create a new group or edit an existing one. Buttons open text dialogs for the name
 * and description and an image picker for the thumbnail, and the chosen values are kept in fields
 * until the user submits. If the arguments carry a "GROUP" parcelable, loadCategoryList switches
 * the screen to edit mode and showExistsGroupInfo fills those fields in advance. submit builds the
 * Group and calls GroupManager.createGroup on a background task. A positive id then triggers a
 * broadcast, RESULT_OK and finishing the activity. Dialog results come back through onFinishDialog
 * and are routed by the tag given to EditTextDialogFragment.newInstance.
 */
package jp.belmelia.android.katsuuramate.fragment.group;

import android.app.Activity;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.exception.InvalidParameterException;
import jp.belmelia.android.katsuuramate.fragment.BaseFragment;
import jp.belmelia.android.katsuuramate.fragment.dialog.BaseDialogFragment;
import jp.belmelia.android.katsuuramate.fragment.dialog.EditTextDialogFragment;
import jp.belmelia.android.katsuuramate.manager.GroupManager;
import jp.belmelia.android.katsuuramate.object.Group;
import jp.belmelia.android.katsuuramate.util.GraphicUtil;
import jp.belmelia.android.katsuuramate.util.ImageLoader;
import jp.belmelia.android.katsuuramate.util.Log;

public class CreateGroupFragment
        extends BaseFragment
        implements
        View.OnClickListener,
        BaseDialogFragment.OnFinishDialogListener
{
    private static final String TAG = CreateGroupFragment.class.getSimpleName();

    /**
     * Each tag is passed into EditTextDialogFragment.newInstance and handed back to
     * onFinishDialog, which uses it to decide whether the text becomes the name or the
     * description.
     */
    private static final String TAG_EDIT_GROUP_NAME = "GROUP_NAME";
    private static final String TAG_EDIT_DESCRIPTION = "DESCRIPTION";

    /** 作成するグループの名前 */
    private String groupName = null;

    /** 作成するグループの説明文 */
    private String groupDescription = null;

    /** 作成するグループのサブカテゴリID */
    private int groupCategoryId = -1;

    /** 作成するグループの画像アドレス */
    private Uri groupThumbnailUri =null;

    /** カテゴリ一覧のカーソル */
    private Cursor mCategoryListCursor;

    /** カテゴリ変換アダプタ */
    private SpinnerAdapter categorySpinnerAdapter;

    /** カテゴリアダプタ */
    private SpinnerAdapter groupSubCategoryAdapter;

    /** カテゴリ一覧の変更オブザーバ */
    private ContentObserver mCategoryContentObserver;

    /** グループカテゴリのスピナー */
    private Spinner    groupCategorySpinner;

    /** グループサブカテゴリのスピナー */
    private Spinner    groupSubCategorySpinner;

    /** 都道府県スピナー*/
	private Spinner    prefectureSpinner;
	
    /**  イメージローダー.  */
    private ImageLoader imageLoader;

    /** 編集モード. */
    private boolean mEditMode = false;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_create_group, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // findViewById
        Button groupNameButton = (Button) getView().findViewById(R.id.GroupNameButton);
        // getView() only returns the inflated layout once onCreateView has run, which is why the
        // lookups happen here rather than in onCreate.
        Button groupDescriptionButton = (Button) getView().findViewById(R.id.GroupDescriptionButton);
        Button registButton = (Button) getView().findViewById(R.id.registButton);
        ImageButton groupThumbnailButton = (ImageButton) getView().findViewById(R.id.groupThumbnailButton);

        
        // setOnClickListener
        groupNameButton.setOnClickListener(this);
        groupDescriptionButton.setOnClickListener(this);
        registButton.setOnClickListener(this);
        groupThumbnailButton.setOnClickListener(this);

        // Runs after the listeners are set and only changes anything when arguments exist; in that
        // case it fills the buttons with the existing group's values.
        loadCategoryList();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        // 100 is the same request code that onClick passes to startActivityForResult for the image
        // picker. A cancelled pick keeps the previous thumbnail.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
        	groupThumbnailUri = imageReturnedIntent.getData();
            try{
                BitmapFactory.Options options = new BitmapFactory.Options();
                // This first pass only reads the image's width and height into options, without
                // allocating pixels, so the subsampling factor can be chosen before the real
                // decode.
                options.inJustDecodeBounds = true;
                InputStream in = getActivity().getContentResolver().openInputStream(groupThumbnailUri);
                BitmapFactory.decodeStream(in, null, options);
                if (in != null) {
                    in.close();
                }

                // scale
                final int size = 144;
                // The sample size comes from the measured bounds and a 144 by 144 target, so a
                // large photo is decoded at reduced resolution for the button preview.
                options.inSampleSize = GraphicUtil.calculateInSampleSize(options, size, size);
                options.inJustDecodeBounds = false;
                in = getActivity().getContentResolver().openInputStream(groupThumbnailUri);
                Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
                if (in != null) {
                    in.close();
                }

                final ImageButton thumbnailButton = (ImageButton) getView().findViewById(R.id.groupThumbnailButton);
                // The button only shows a downscaled preview; what submit sends is
                // groupThumbnailUri.
                thumbnailButton.setImageBitmap(bitmap);

            }catch(FileNotFoundException e){
                // groupThumbnailUri was already assigned before the try, so even when decoding
                // fails here, submit still sends that URI.
                Toast.makeText(getActivity(), R.string.error_file_not_found, Toast.LENGTH_SHORT).show();
            }catch(IOException e){
                Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Either field may be null if nothing was ever registered. An observer that was never
        // registered or was already removed raises IllegalStateException, which is only logged.
        if (mCategoryListCursor != null && mCategoryContentObserver != null) {
            try {
                mCategoryListCursor.unregisterContentObserver(mCategoryContentObserver);
            } catch (IllegalStateException e) {
                Log.e(TAG, "Already unregistered.");
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both the navigation bar's right button and the register button lead to the same
            // submit path.
            case R.id.navigationBarRightButton:
            case R.id.registButton:
            	submit();
                break;
            case R.id.GroupNameButton:
            	// The current value is passed as the dialog's initial text, so reopening the
            	// dialog shows what was entered before. The name dialog passes true and the
            	// description dialog passes false.
            	showDialog(EditTextDialogFragment.newInstance(this, getString(R.string.dialog_edit_group_name), groupName, true, TAG_EDIT_GROUP_NAME), EditTextDialogFragment.TAG);
                break;
            case R.id.GroupDescriptionButton:
            	showDialog(EditTextDialogFragment.newInstance(this, getString(R.string.dialog_edit_group_description), groupDescription, false, TAG_EDIT_DESCRIPTION), EditTextDialogFragment.TAG);
                break;
            case R.id.groupThumbnailButton:
                Intent i = new Intent(Intent.ACTION_PICK);
                i.setType("image/*");
                // The picked image arrives in onActivityResult under the same request code, 100.
                startActivityForResult(i, 100);
                break;
        }
    }

    /**
     * グループの情報を表示
     * @param group
     */
    private void showExistsGroupInfo(final Group group) {

        // findViewById
        final Button groupNameButton = (Button) getView().findViewById(R.id.GroupNameButton);
        final Button groupDescriptionButton = (Button) getView().findViewById(R.id.GroupDescriptionButton);
        final ImageButton thumbnailButton = (ImageButton) getView().findViewById(R.id.groupThumbnailButton);

        // The fields are set along with the button labels, so submitting without any edits resends
        // the existing name and description.
        groupName = group.getName();
        groupNameButton.setText(groupName);
        groupDescription = group.getProfile();
        groupDescriptionButton.setText(groupDescription);
        groupThumbnailUri = group.getThumbnailUri();

        imageLoader = new ImageLoader(getActivity());
        // The ImageLoader is only created in this edit-mode path, and it loads the existing
        // thumbnail URI into the button.
        imageLoader.DisplayImage(groupThumbnailUri.toString(), thumbnailButton);
    }

    /**
     * グループを作成
     */
    private void submit() {
        // Validation
        if (groupName == null || groupName.length() == 0) {
            showToast("グループ名を入力してください。");
            
            return;
        }

        showLoadingDialog();

        Group group = null;
        Bundle args = getArguments();
        // Arguments only exist in edit mode, so the existing Group parcelable is modified and
        // passed to createGroup instead of a new one.
        if (args != null) {
            group = args.getParcelable("GROUP");
            // 既存のリモート画像は再送しない
            if (groupThumbnailUri != null && groupThumbnailUri.getScheme().startsWith("http")) {
            	groupThumbnailUri = null;
            }
        }
        // Reached when creating a group, or when the arguments have no "GROUP" entry.
        if (group == null) {
            group = new Group();
        }

        group.setName(groupName);
        group.setProfile(groupDescription);
        group.setVisible(true);
        group.setThumbnailUri(groupThumbnailUri);

        showLoadingDialog(false);

        final GroupManager groupManager = new GroupManager(getActivity());
        // An effectively final copy is needed so the anonymous AsyncTask can capture the group.
        final Group groupData = group;
        new AsyncTask<Void, Void, Void>() {
            // Stays -1 unless createGroup returns. Any caught exception, or a zero or negative id,
            // therefore leaves the screen open in onPostExecute.
            private int groupId = -1;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Runs off the UI thread because creation can do I/O; an IOException is
                    // reported as a network connectivity error.
                    groupId = groupManager.createGroup(groupData);
                } catch (InvalidParameterException e) {
                    hideLoadingDialog();
                    showToast(e.getMessage());
                    e.printStackTrace();
                }catch(IOException e){
	                hideLoadingDialog();
	                showToast(getString(R.string.error_network_connectivity));
	                e.printStackTrace();
                }catch (Exception e) {
                    hideLoadingDialog();
                    showToast(e.toString());
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // onPostExecute runs on the UI thread after doInBackground, whether it succeeded
                // or not.
                hideLoadingDialog();

                if (groupId > 0) {
                    // Success.
                    if (getActivity() == null) {
                        return;
                    }
                    if (mEditMode) {
                        Toast.makeText(getActivity(), R.string.group_edited, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), R.string.group_created, Toast.LENGTH_SHORT).show();
                    }
                    Intent intent = new Intent();
                    // The broadcast lets other group lists refresh, and RESULT_OK tells whoever
                    // started this activity that the operation succeeded.
                    intent.setAction("ACTION_GROUP_LIST_NEED_UPDATE");
                    getActivity().sendBroadcast(intent);
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                }
            }
        }.execute();

    }

    private void loadCategoryList() {
        // The presence of arguments is the only sign of edit mode; they are expected to hold the
        // Group under the "GROUP" key.
        Bundle args = getArguments();
        if (args != null) {
            mEditMode = true;
            Group group = args.getParcelable("GROUP");
            showExistsGroupInfo(group);
            // In edit mode the register footer is hidden and the create header is replaced by the
            // edit header.
            getView().findViewById(R.id.registerFooter).setVisibility(View.GONE);
            getView().findViewById(R.id.createGroupDescriptionHeader).setVisibility(View.INVISIBLE);
            getView().findViewById(R.id.editGroupDescriptionHeader).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onFinishDialog(String tag, boolean cancelled, Bundle result) {
        Log.d(TAG, "onFinishDialog " + result);

        // A null bundle is ignored whatever the cancelled flag says.
        if (result == null) {
            return;
        }

        if (tag.equals(TAG_EDIT_GROUP_NAME)) {
        	// The text comes back under "EDIT_TEXT_VALUE". A null value leaves both the button and
        	// the field unchanged, while an empty string is stored and later rejected by submit.
        	String name = result.getString("EDIT_TEXT_VALUE");
        	if (name != null) {
        		final Button groupNameButton = (Button) getView().findViewById(R.id.GroupNameButton);
            	groupNameButton.setText(name);
            	groupName = name;
        	}
        }else if (tag.equals(TAG_EDIT_DESCRIPTION)) {
        	String description = result.getString("EDIT_TEXT_VALUE");
        	if (description != null) {
        		final Button groupDescriptionButton = (Button) getView().findViewById(R.id.GroupDescriptionButton);
        		groupDescriptionButton.setText(description);
        		groupDescription = description;
        	}
        }
        
    }
}
