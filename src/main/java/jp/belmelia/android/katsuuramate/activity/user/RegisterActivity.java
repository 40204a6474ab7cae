/*
 * Starts user registration by choosing the first screen from the login-method extra, both on first
 * creation and when a running instance receives a new intent. The method is written to preferences
 * before any screen is shown. The intent's extras are passed unchanged as that screen's arguments.
 * Any value other than 99, including a missing extra, which falls back to 1, starts the mail
 * wizard.
 */
package jp.belmelia.android.katsuuramate.activity.user;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.base.BaseActivity;
import jp.belmelia.android.katsuuramate.constant.GroupairConstant;
import jp.belmelia.android.katsuuramate.fragment.user.RegisterByMail01Fragment;
import jp.belmelia.android.katsuuramate.fragment.user.RegisteredFragment;

/**
 * ユーザ登録
 * <p>
 * extra "LOGIN_METHOD": 1 はメール登録(RegisterByMail01Fragment から始まる5段階の入力)、
 * 99 は QR コードによる簡易登録が済んだあと(LoginActivity が登録と認証情報の保存を済ませている)で、
 * 登録完了画面(RegisteredFragment)を表示する。
 * 受け取った値は EditUserFragment が読む設定 "LOGIN_METHOD" に保存する。
 */
public class RegisterActivity extends BaseActivity {
	private static String TAG = "RegisterActivity";

	/** メール登録 */
	private static final int LOGIN_METHOD_MAIL = 1;
	/** QRコードによる簡易登録 */
	private static final int LOGIN_METHOD_QRCODE = 99;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// レイアウトをセット(各画面が自分のナビゲーションバーを持つ)
		setContentView(R.layout.activity_fragment_container_without_navigationbar);

		// The method is saved again on recreation so the stored preference keeps matching the
		// intent the activity now holds.
		int loginMethod = saveLoginMethod(getIntent());
		// After recreation the FragmentManager restores the wizard's screens and back stack.
		if (savedInstanceState == null) {
			showFirstFragment(loginMethod, getIntent().getExtras());
		}
	}

	/**
	 * FLAG_ACTIVITY_REORDER_TO_FRONT で既存の画面が前に出た場合は、新しい登録方法の画面から始め直す。
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The new intent replaces the stored one, so later getIntent calls see its login method
		// and extras.
		setIntent(intent);
		int loginMethod = saveLoginMethod(intent);
		FragmentManager fm = getSupportFragmentManager();
		// Popping with a null name and POP_BACK_STACK_INCLUSIVE empties the whole back stack, so
		// no screen of the earlier flow is left behind. The immediate variant finishes the pop
		// before the replace below is queued.
		if (fm.getBackStackEntryCount() > 0) {
			fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		showFirstFragment(loginMethod, intent.getExtras());
	}

	private int saveLoginMethod(Intent intent) {
		// A missing extra falls back to mail registration (1).
		int loginMethod = intent.getIntExtra(GroupairConstant.KEY_LOGIN_METHOD, LOGIN_METHOD_MAIL);
		getRes().putPreferenceInteger(GroupairConstant.KEY_LOGIN_METHOD, loginMethod);
		return loginMethod;
	}

	private void showFirstFragment(int loginMethod, Bundle extras) {
		Fragment content;
		if (loginMethod == LOGIN_METHOD_QRCODE) {
			// 簡易登録は完了済み: 登録完了を表示して次の画面へ
			content = new RegisteredFragment();
		} else {
			content = new RegisterByMail01Fragment();
		}
		content.setArguments(extras);
		// replace drops whatever R.id.content still holds, so only one screen stays under "content".
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.content, content, "content");
		transaction.commit();
	}
}
