/*
 * Shows a custom dialog with a text field and submit and cancel buttons, placed near the top of
 * the screen, and sends the entered text to a target fragment. newInstance stores the title, the
 * initial body, the line mode and the tag in an arguments bundle, optionally one the caller
 * supplies. When the dialog is shown, the field gets focus, the soft keyboard and its initial
 * text. Submit passes the text to submit, which returns it together with the rest of the arguments
 * through onFinishDialog with isOK true; cancel only dismisses.
 */
package jp.belmelia.android.katsuuramate.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import jp.belmelia.android.katsuuramate.R;

public class EditTextDialogFragment extends BaseDialogFragment {
    public static final String TAG = EditTextDialogFragment.class.getSimpleName();

    public static EditTextDialogFragment newInstance(BaseDialogFragment.OnFinishDialogListener targetFragment, String title, String body, boolean singleLine, String tag) {
        return newInstance(targetFragment, null, title, body, singleLine, tag);
    }

    /**
     * A caller bundle lets extra values ride along to onFinishDialog, because submit returns the
     * same arguments. The dialog's own keys overwrite any entries in it with the same names.
     */
    public static EditTextDialogFragment newInstance(BaseDialogFragment.OnFinishDialogListener targetFragment, Bundle bundle, String title, String body, boolean singleLine, String tag) {
        // A null listener is allowed and leaves no target, so submit then neither reports nor
        // dismisses.
        if (targetFragment != null && !(targetFragment instanceof Fragment)) {
            throw new RuntimeException("targetFragment is not Fragment");
        }

        EditTextDialogFragment fragment = new EditTextDialogFragment();
        fragment.setTargetFragment((Fragment) targetFragment, 0);

        if (bundle == null) {
            bundle = new Bundle();
        }
        if (title != null) {
            bundle.putString("dialogTitle", title);
        }
        if (body != null) {
            bundle.putString("dialogBody", body);
        }
        bundle.putBoolean("singleLine", singleLine);
        bundle.putString("TAG", tag);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Anchors the window to the top centre and moves it 100 pixels down from the top edge.
        getDialog().getWindow().setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);
        WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
        lp.y += 100;
        getDialog().getWindow().setAttributes(lp);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final Bundle args = getArguments();
        final EditTextDialog dialog = new EditTextDialog(getActivity());
        String dialogTitle = args.getString("dialogTitle");
        if (dialogTitle != null) {
            dialog.setTitle(dialogTitle);
        }
        // Runs on show because the EditText only exists after EditTextDialog.onCreate has set the
        // layout.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                EditText editText = (EditText) dialog.findViewById(R.id.editText);
                editText.requestFocus();
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(editText, 0);
                // Defaults to single line when the key is absent; multi-line mode sets a minimum
                // height of 160 pixels.
                boolean singleLine = args.getBoolean("singleLine", true);
                editText.setSingleLine(singleLine);
                if (!singleLine) {
                    editText.setMinHeight(160);
                }
                String body = args.getString("dialogBody");
                if (body != null) {
                    editText.setText(body);
                }
            }
        });

        return dialog;
    }

    /**
     * submitボタンが押された時の処理
     */
    private void submit(String text) {

        OnFinishDialogListener targetFragment = (OnFinishDialogListener)getTargetFragment();
        if (targetFragment != null) {
            // The text is written into the arguments themselves under EDIT_TEXT_VALUE. The
            // listener therefore also gets the title, body, tag and any caller extras, and a
            // second submit overwrites the same key.
            Bundle args = getArguments();
            args.putString("EDIT_TEXT_VALUE", text);
            targetFragment.onFinishDialog(getArguments().getString("TAG"), true, args);
            dismiss();
        }
    }

    /**
     * EditTextDialogクラス
     */
    private class EditTextDialog extends Dialog implements android.view.View.OnClickListener
    {
        public EditTextDialog(Context context)
        {
            super(context);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            // The layout must provide editText, submitButton and cancelButton.
            setContentView(R.layout.dialog_edittext);
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            getWindow().setAttributes(lp);
            Button submitButton = (Button)findViewById(R.id.submitButton);
            submitButton.setOnClickListener(this);
            Button cancelButton = (Button)findViewById(R.id.cancelButton);
            cancelButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View view)
        {
            switch (view.getId()) {
                case R.id.cancelButton:
                    dismiss();
                    break;
                case R.id.submitButton:
                    EditText editText = (EditText) findViewById(R.id.editText);
                    submit(editText.getText().toString());
                    break;
            }
        }
    }
}
