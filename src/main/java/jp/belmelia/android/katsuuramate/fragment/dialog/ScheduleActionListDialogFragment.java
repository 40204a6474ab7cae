/*
 * Offers edit and delete actions for a schedule and forwards the chosen index to the target
 * fragment, which setTargetFragment requires to implement OnSelectListener.
 */
package jp.belmelia.android.katsuuramate.fragment.dialog;

import android.content.DialogInterface;

import androidx.fragment.app.Fragment;

public class ScheduleActionListDialogFragment extends ActionListDialogFragment {
    private static final int EDIT = 0;
    private static final int DELETE = 1;

    public ScheduleActionListDialogFragment(){
        actionList = new CharSequence[]{"編集","削除"};
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The inherited click handling runs first, then the index is matched to EDIT (0) and
        // DELETE (1), the order of the labels set in the constructor.
        super.onClick(dialog, which);

        final OnSelectListener listener = (OnSelectListener)getTargetFragment();
        if (listener != null) {
            switch (which) {
                case EDIT:
                    listener.onSelectEditSchedule();
                    break;
                case DELETE:
                    listener.onSelectDeleteSchedule();
                    break;
            }
        }
    }

    @Override
    public void setTargetFragment(Fragment fragment, int requestCode) {
        // Rejecting other fragments here means the cast in onClick cannot fail for a target set
        // through this method.
        if(fragment instanceof OnSelectListener == false){
            throw new RuntimeException("fragment is not SendMessageActionListDialogFragment.OnSelectListener");
        }
        super.setTargetFragment(fragment, requestCode);
    }

    public interface OnSelectListener {
        public void onSelectEditSchedule();
        public void onSelectDeleteSchedule();
    }
}
