/*
 * First registration screen: it collects a mail address and password, checks them locally, then
 * asks the server for the address's status on a background task. On success it stores both values
 * in a UserBasic and pushes RegisterByMail02Fragment with that object under the "USER" argument
 * key. Leaving both fields empty offers a trial path instead: it fills the UserBasic with a random
 * address and an 8-digit password and pushes the same next screen. The UserBasic built in the
 * constructor is the record the later steps shown here read from their arguments.
 */
package jp.belmelia.android.katsuuramate.fragment.user;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.security.SecureRandom;
import java.util.Random;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.fragment.BaseFragment;
import jp.belmelia.android.katsuuramate.fragment.dialog.WebViewDialogFragment;
import jp.belmelia.android.katsuuramate.manager.UserManager;
import jp.belmelia.android.katsuuramate.object.User.UserBasic;
import jp.belmelia.android.katsuuramate.util.Utility;
import jp.belmelia.android.katsuuramate.view.NavigationBar;

public class RegisterByMail01Fragment extends BaseFragment implements View.OnClickListener {

	private static final String TAG = RegisterByMail01Fragment.class.getSimpleName();

	private Handler handler = new Handler();

	/**
	 * Registration record carried through the steps. With the constructor's defaults of area 0 and
	 * ward -1, RegisterByMail02Fragment shows the area placeholder and leaves the ward list
	 * unfilled.
	 */
	private UserBasic ub;
	private Button buttonNext;
	private TextView textErrorAlreadyRegistered;

	protected EditText editMail;
	private EditText editPassword;

	/**
	 * A trial address begins with a character from this letters-only set; its remaining nine
	 * characters come from OTHER_CHARACTER.
	 */
	private static final String FIRST_CHARACTER = "abcdefghijklmnopqrstuvwxyz";

	private static final String OTHER_CHARACTER = "abcdefghijklmnopqrstuvwxyz0123456789";

	public RegisterByMail01Fragment() {

		ub = new UserBasic();
		ub.setMailAddress("");
		ub.setPassword("");
		ub.setName("");
		ub.setAreaId(0);
		ub.setWardAreaId(-1);
		ub.setBirthYear(1970);

		ub.setReceiveMail(true);
		ub.setMailNotifyImmediately(true);
		ub.setEnablePushNotification(true);
		ub.setAutoPlay(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_register_01_mail, container, false);

		buttonNext = (Button)v.findViewById(R.id.buttonNext);
		editMail = (EditText)v.findViewById(R.id.editMail);
		editPassword = (EditText)v.findViewById(R.id.editPassword);
		textErrorAlreadyRegistered = (TextView)v.findViewById(R.id.textErrorAlreadyRegistered);

		buttonNext.setOnClickListener(this);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		NavigationBar navigationBar = (NavigationBar)getView().findViewById(R.id.navigationBar1);
		navigationBar.setTitleText("登録（1/5）");

		Button b = (Button)getView().findViewById(R.id.useOfTermsButton);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTermOfUser();
			}
		});
	}

	@Override
	public void onClick(View v) {
		// The already-registered message is hidden on every tap, so a message left from an earlier
		// check disappears before the new check runs.
		textErrorAlreadyRegistered.setVisibility(View.GONE);
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

		String mailAddress = editMail.getText().toString().trim();
		String password = editPassword.getText().toString().trim();

		// When both fields are empty, a confirmation dialog replaces validation. "はい" creates the
		// trial account and "いいえ" only closes the dialog; the return stops the normal checks.
		if (mailAddress.length()==0 && password.length()==0) {
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			View view = inflater.inflate(R.layout.dialog_alert, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			TextView message = (TextView)view.findViewById(R.id.textMessage);
			message.setText(
					"登録情報変更画面にて、ご自身のID(メールアドレス)とパスワードを設定してください。\nこのまま登録を完了されてもメールが届きません。"
			);
			builder.setView(view);
			builder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
						
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					userTrialUser();
				}
			});
			builder.setNegativeButton("いいえ", null);

			// ダイアログをキャンセル可能
			builder.setCancelable(true);
			builder.create().show();
				
			return;

		}

		// All problems are collected into one newline-joined toast. The mail address is only
		// checked for emptiness here; its format is judged by the server (status 200 below).
		StringBuffer errorMessage = new StringBuffer();
		
		if (mailAddress.length()==0) {
			errorMessage.append("メールアドレスを入力してください");
		} 
		if (password.length()==0) {
			if (errorMessage.length()>0) {
				errorMessage.append("\n");
			}
			errorMessage.append("パスワードを入力してください");
		} else if (!password.matches("^[a-zA-Z0-9\\-\\.\\$_]{8,16}$")) {
			if (errorMessage.length()>0) {
				errorMessage.append("\n");
			}
			errorMessage.append("パスワードが正しくありません");
		}
		
		if (errorMessage.length()>0) {
			Toast.makeText(getActivity(), errorMessage.toString(), Toast.LENGTH_LONG).show();
			return;
		}

		// Reached only when no error message was collected.
		checkMailAddress(mailAddress);
	}

	/**
	 * Shows the loading dialog, runs the status lookup off the main thread, and handles the
	 * outcome in onPostExecute on the main thread.
	 */
	private void checkMailAddress(final String mail) {
		showLoadingDialog(false);

		final UserManager userManager = new UserManager(getActivity());

		new AsyncTask<Void, Void, Void>() {
			// Stays -1 when the lookup throws; onPostExecute then returns silently, because the
			// catch block has already reported the error.
			int status = -1;

			@Override
			protected Void doInBackground(Void... arg) {
				try {
					status = userManager.fetchMailAddressStatus(mail);

				} catch(Exception e) {
					hideLoadingDialog();
					showToast(getString(R.string.error_network_connectivity));
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				hideLoadingDialog();

				// Dispatch on status: a negative value means the lookup failed, 900 and above is a
				// communication error, 100 and 200 are the cases commented below, and any other
				// value (for example 0) accepts the address.
				if (status < 0) {
					return;

				} else if (status >= 900) {
					Toast.makeText(getActivity(), "通信エラーが発生しました", Toast.LENGTH_LONG).show();

				// 登録済みのメールアドレス
				} else if (status == 100) {
					textErrorAlreadyRegistered.setVisibility(View.VISIBLE);

				// メールアドレスの形式が正しくないとき
				} else if (status == 200) {
					Toast.makeText(getActivity(), "メールアドレスが正しくありません", Toast.LENGTH_LONG).show();

				// メールアドレスに問題がなければ次へ進む
				} else {
					// The fields are read again at this point, trimmed as in onClick, rather than
					// reusing the mail argument that was checked.
					String mailAddress = editMail.getText().toString().trim();
					String password = editPassword.getText().toString().trim();
					ub.setMailAddress(mailAddress);
					ub.setPassword(password);

					Bundle args = new Bundle();
					// "USER" is the key RegisterByMail02Fragment reads its UserBasic from.
					args.putParcelable("USER", ub);

					Fragment f = new RegisterByMail02Fragment();
					f.setArguments(args);
					pushFragment(f);
				}
			}
		}.execute();
	}

	/**
	 * 仮登録ユーザの情報を生成して、次の画面に遷移する
	 */
	private void userTrialUser() {
		// The generated values overwrite whatever ub held. The eight digits of the password also
		// satisfy the 8–16 rule that onClick enforces.
		String mailAddress = generateMailAddress();
		String password = generatePassword();
		ub.setMailAddress(mailAddress);
		ub.setPassword(password);

		Bundle args = new Bundle();
		args.putParcelable("USER", ub);

		Fragment f = new RegisterByMail02Fragment();
		f.setArguments(args);
		pushFragment(f);
	}
	
	/**
	 * 利用規約を表示
	 */
	private void showTermOfUser() {
		showWebViewDialog(
				Utility.getBaseUrl(getActivity()) + getString(R.string.uri_path_term_of_use)
		);
	}

	/**
	 * WebView ダイアログを表示する
	 * 
	 * @param url WebViewのURL
	 */
	private void showWebViewDialog(String url) {

		// 前回のダイアログを閉じる
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// The earlier dialog with this tag is removed in the same transaction that shows the new
		// one, so repeated taps replace the dialog instead of stacking another.
		Fragment prev = getFragmentManager().findFragmentByTag("WebViewDialogFragment");
		if (prev != null) {
			ft.remove(prev);
		}

		Bundle args = new Bundle();
		args.putString("URL", url);
		WebViewDialogFragment d = new WebViewDialogFragment();
		d.setArguments(args);

		d.show(ft, "WebViewDialogFragment");

	}


	/**
	 * Builds one letter plus nine letters or digits, a 10-character local part, then appends the
	 * domain string from resources.
	 */
	private String generateMailAddress() {
		StringBuilder sb = new StringBuilder();
		Random r = new SecureRandom();

		sb.append( FIRST_CHARACTER.charAt(r.nextInt(FIRST_CHARACTER.length()))); // 最初の文字はアルファベット
		for(int i = 0; i < 9; i++){
			sb.append( OTHER_CHARACTER.charAt(r.nextInt(OTHER_CHARACTER.length())));
		}

		sb.append(getString(R.string.trial_mail_domain));
		return sb.toString();
	}


	/**
	 * Each of the eight digits is nextInt(10), so a result such as "04718263" keeps its leading
	 * zero because it is built as a string.
	 */
	private String generatePassword() {
		StringBuilder sb = new StringBuilder();
		Random r = new SecureRandom();
		for(int i = 0; i < 8; i++){
			sb.append( r.nextInt(10));
		}

		return sb.toString();
	}

}
