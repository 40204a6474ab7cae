/*
 * Variant that offers only leave group, reusing the parent's listener type and target check. Its
 * row 0 maps to onSelectLeaveGroup.
 */
package jp.belmelia.android.katsuuramate.fragment.dialog;

import android.content.DialogInterface;

public class EditOfficialGroupActionListDialogFragment extends EditGroupActionListDialogFragment {
    private static final int LEAVE_GROUP = 0;

    public EditOfficialGroupActionListDialogFragment() {
        this.actionList = new CharSequence[]{"グループ退会"};
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Replaces the parent's handler entirely; with a single row, only index 0 reaches the
        // listener.
        EditGroupActionListDialogFragment.OnSelectListener targetFragment = (EditGroupActionListDialogFragment.OnSelectListener)getTargetFragment();
        if (targetFragment != null) {
            switch (which) {
                case LEAVE_GROUP:
                    targetFragment.onSelectLeaveGroup();
                    break;
                default:
                    break;
            }
        }
    }
}
