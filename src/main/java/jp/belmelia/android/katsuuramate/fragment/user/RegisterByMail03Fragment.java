/*
 * Third registration step: it shows the nickname already held in the "USER" UserBasic and requires
 * a non-blank trimmed entry when Next is tapped. The name is stored back into that object, and
 * RegisterByMail05Fragment is pushed with the same arguments. Back pops the stack.
 */
package jp.belmelia.android.katsuuramate.fragment.user;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.fragment.BaseFragment;
import jp.belmelia.android.katsuuramate.object.User.UserBasic;
import jp.belmelia.android.katsuuramate.view.NavigationBar;

public class RegisterByMail03Fragment extends BaseFragment {

	private static final String TAG = RegisterByMail03Fragment.class.getSimpleName();

	private EditText editName;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_register_03_name, container, false);

		editName = (EditText)v.findViewById(R.id.editName);

		Bundle args = getArguments();
		UserBasic ub = args.getParcelable("USER");

		// Prefilled from the "USER" object; RegisterByMail01Fragment's constructor starts the name
		// as an empty string.
		editName.setText(ub.getName());

		Button nextButton = (Button)v.findViewById(R.id.buttonNext);
		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(RegisterByMail03Fragment.this.getView().getWindowToken(), 0);
				StringBuilder sb = new StringBuilder();

				String name = editName.getText().toString().trim();
				// Only emptiness after trimming is checked, so "   " is rejected while any other
				// text of any length passes.
				if (name.length()==0) {
					sb.append("ニックネームが入力されいてません");
				}

				if (sb.length()>0) {
					Toast.makeText(getActivity(), sb.toString(), Toast.LENGTH_LONG).show();

				} else {
					Bundle args = getArguments();
					UserBasic ub = args.getParcelable("USER");
					// The name is set on the object read from the arguments, and that same Bundle
					// goes to the next screen, which reads it under "USER".
					ub.setName(name);

					Fragment f = new RegisterByMail05Fragment();
					f.setArguments(args);
					pushFragment(f);
				}
			}
		});


		Button backButton = (Button)v.findViewById(R.id.buttonBack);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		NavigationBar navigationBar = (NavigationBar)getView().findViewById(R.id.navigationBar1);
		navigationBar.setTitleText("登録（3/5）");

	}
}
