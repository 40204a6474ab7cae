/*
 * Single-item action list offering delete. Tapping row 0 calls onSelectDelete on the target
 * fragment after the base class dismisses the dialog.
 */
package jp.belmelia.android.katsuuramate.fragment.dialog;

import android.content.DialogInterface;

import androidx.fragment.app.Fragment;

public class BoardActionListDialogFragment extends ActionListDialogFragment {
    public interface OnSelectListener {
        void onSelectDelete();
    }

    /**
     * Position of the delete label in actionList; it must match that array's order.
     */
    private static final int DELETE = 0;

    public BoardActionListDialogFragment() {
        this.actionList = new CharSequence[]{"削除"};
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);

        OnSelectListener targetFragment = (OnSelectListener)getTargetFragment();
        if (targetFragment != null) {
            switch (which) {
                case DELETE:
                    targetFragment.onSelectDelete();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void setTargetFragment(Fragment fragment, int requestCode) {
        // Rejects any target that cannot take the callback, so the unchecked cast in onClick
        // cannot fail later. A null fragment also fails this instanceof test and throws.
        if (!(fragment instanceof OnSelectListener)) {
            throw new RuntimeException("fragment is not implement OnSelectListener");
        }
        super.setTargetFragment(fragment, requestCode);
    }
}
