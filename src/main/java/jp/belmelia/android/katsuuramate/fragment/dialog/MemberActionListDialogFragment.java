/*
 * Offers a one-item action list for a member and, when index 0 is chosen, passes this fragment's
 * arguments unchanged to the target fragment through OnSelectListener.onSelectRemoveMember.
 */
package jp.belmelia.android.katsuuramate.fragment.dialog;

import android.content.DialogInterface;
import android.os.Bundle;

public class MemberActionListDialogFragment extends ActionListDialogFragment {
	
	private static final int REMOVE_MEMBER = 0;
	
	public MemberActionListDialogFragment() {
		actionList = new CharSequence[] { "削除" };
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// With no target fragment nothing is called; a target that does not implement
		// OnSelectListener throws ClassCastException here.
		final OnSelectListener listener = (OnSelectListener) getTargetFragment();
		if (listener != null) {
			switch (which) {
			case REMOVE_MEMBER:
				listener.onSelectRemoveMember(getArguments());
				break;
			}
		}
	}
	
	public interface OnSelectListener {
		public void onSelectRemoveMember(Bundle args);
	}
}
