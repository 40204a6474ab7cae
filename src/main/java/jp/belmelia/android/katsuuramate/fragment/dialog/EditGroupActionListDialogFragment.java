/*
 * Action list offering edit group and leave group. The tapped row index picks which
 * OnSelectListener method the target fragment receives, after the base class has dismissed the
 * dialog.
 */
package jp.belmelia.android.katsuuramate.fragment.dialog;

import android.content.DialogInterface;

import androidx.fragment.app.Fragment;

public class EditGroupActionListDialogFragment extends ActionListDialogFragment {
    public interface OnSelectListener {
        void onSelectEditGroup();
        void onSelectLeaveGroup();
    }

    /**
     * Row indexes that match the order of the labels in actionList; reordering the labels means
     * changing these too.
     */
    private static final int EDIT_GROUP = 0;
    private static final int LEAVE_GROUP = 1;

    public EditGroupActionListDialogFragment() {
        this.actionList = new CharSequence[]{"グループ編集", "グループ退会"};
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        super.onClick(dialogInterface, which);

        OnSelectListener targetFragment = (OnSelectListener)getTargetFragment();
        if (targetFragment != null) {
            switch (which) {
                case EDIT_GROUP:
                    targetFragment.onSelectEditGroup();
                    break;
                case LEAVE_GROUP:
                    targetFragment.onSelectLeaveGroup();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void setTargetFragment(Fragment fragment, int requestCode) {
        // Checked here so the cast in onClick is sound; a null fragment also throws. Subclasses
        // inherit this check.
        if (!(fragment instanceof OnSelectListener)) {
            throw new RuntimeException("fragment is not EditGroupActionListDialogFragment.OnSelectListener");
        }
        super.setTargetFragment(fragment, requestCode);
    }
}
