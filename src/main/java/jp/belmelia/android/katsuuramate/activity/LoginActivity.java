/*
 * Drives the login screen: it clears the local group table, downloads the area list, and on the
 * login button signs in off the UI thread. On success it stores the address and password
 * encrypted, downloads the user and the group list, and opens TabLayoutActivity. A second path
 * scans a QR code and fetches registration data for the key that follows the register URL prefix.
 * After the user confirms, it runs UserRegisterAsyncTaskLoader through RegisterLoader, whose
 * result comes back to RegisterCallbacks. One broadcast receiver for ACTION_AUTHENTICATE is
 * registered in onCreate and released in onDestroy, and ub carries the quick-registration user
 * from loader start to credential saving.
 */
package jp.belmelia.android.katsuuramate.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.lang.ref.WeakReference;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.base.GroupersActivity;
import jp.belmelia.android.katsuuramate.activity.qrcode.ScanQrcodeActivity;
import jp.belmelia.android.katsuuramate.activity.user.RegisterActivity;
import jp.belmelia.android.katsuuramate.broadcast.AuthenticateBroadcastReceiver;
import jp.belmelia.android.katsuuramate.dialog.HowToDialog;
import jp.belmelia.android.katsuuramate.exception.LoginException;
import jp.belmelia.android.katsuuramate.listener.AuthenticateListener;
import jp.belmelia.android.katsuuramate.manager.AreaManager;
import jp.belmelia.android.katsuuramate.manager.GroupManager;
import jp.belmelia.android.katsuuramate.manager.UserManager;
import jp.belmelia.android.katsuuramate.object.User.UserBasic;
import jp.belmelia.android.katsuuramate.provider.KatsuuraProvider;
import jp.belmelia.android.katsuuramate.task.AsyncResult;
import jp.belmelia.android.katsuuramate.task.GroupairRegisterLoaderCallbacks;
import jp.belmelia.android.katsuuramate.task.UserRegisterAsyncTaskLoader;
import jp.belmelia.android.katsuuramate.util.JsonUtility;
import jp.belmelia.android.katsuuramate.util.Log;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;

import org.json.JSONObject;

/**
 * ログインアクティビティ

 */
public class LoginActivity extends GroupersActivity implements
		View.OnClickListener,
		View.OnFocusChangeListener,
		AuthenticateListener,
		GroupairRegisterLoaderCallbacks
{
	/**
	 * QRコードスキャンリクエスト
	 */
	private final static int REQUEST_CODE_QRCODE_SCAN = 200;

	/**
	 * Holds the latest QR registration fetch; each scan that passes the prefix check replaces it
	 * with a new task.
	 */
	private FetchQrcodeRegisterData fetchQrcodeRegisterData;

	/**
	 * 認証ブロードキャストレシーバー
	 */
	private AuthenticateBroadcastReceiver mAuthBroadcastReceiver;

	/**
	 * 認証情報
	 */
	private UserBasic ub;

	/**
	 * デバッグようのタグです。
	 */
	private String TAG = getClass().getName();

	/* (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate( Bundle savedInstanceState)
	{
		Log.v(TAG, "onCreate");

		/**
		 * キーボード表示制御を設定します。
		 */
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// The keyboard mode is applied to the window before the layout is inflated, so the screen
		// opens with the soft keyboard hidden.
		super.onCreate(savedInstanceState);

		/**
		 * レイアウトを設定します。
		 */
		setContentView(R.layout.login);

		/**
		 * リスナーを設定します。
		 */
		findViewById(R.id.button_login).setOnClickListener(this);
		findViewById(R.id.login_reminder_link).setOnClickListener(this);
		findViewById(R.id.button_regist_link).setOnClickListener(this);
		findViewById(R.id.button_howto).setOnClickListener(this);
		findViewById(R.id.button_qrcode).setOnClickListener(this);

		/**
		 * DB proivder
		 */
		getContentResolver().delete(KatsuuraProvider.Group.CONTENT_URI, null, null);

		/**
		 * レシーバー登録
		 */
		mAuthBroadcastReceiver = new AuthenticateBroadcastReceiver(this);
		// The receiver is given this activity, which implements AuthenticateListener; it listens
		// only for the ACTION_AUTHENTICATE action and stays registered until the matching
		// unregisterReceiver in onDestroy.
		IntentFilter filter = new IntentFilter();
		filter.addAction("ACTION_AUTHENTICATE");
		registerReceiver(mAuthBroadcastReceiver, filter);

	 // The area list download starts at once, independent of login; a failure only hides the
	 // loading dialog and shows a communication-error toast.
	 downloadAreaList();
	}

	@Override
	protected void onDestroy()
	{
		// Releases the receiver registered in onCreate, so each activity instance registers and
		// unregisters it once.
		super.onDestroy();
		/**
		 * レシーバー解除
		 */
		unregisterReceiver(mAuthBroadcastReceiver);
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see jp.belmelia.android.katsuuramate.activity.base.GroupersActivity#onClick(android.view .View)
	 */
	public void onClick(View v)
	{
		Log.v(TAG, "onClick:" + getText(v.getId()).toString());
		switch (v.getId())
		{
		// Login reads both fields and trims them before use, so leading or trailing spaces never
		// reach the server or the stored preferences.
		case R.id.button_login:
		{
			{
				/*
				 * ログイン処理を行ないます。
				 */

				/**
				 * ========================================
				 * プログレスダイアログを表示します。
				 * ========================================
				 */
				showLoadingDialog(false);
				
				/**
				 * リソースから、メールアドレスとパスワードを取得します。
				 */
				String mailaddress =
						( (EditText)findViewById(R.id.editText_mailaddress) ).getText().toString();
				String password =
						( (EditText)findViewById(R.id.editText_password) ).getText().toString();

				/**
				 * メールアドレスとパスワードを使用して、ログイン処理を行ないます。
				 */
				login(mailaddress.trim(), password.trim());
				
				break;
			}
		}
		case R.id.login_reminder_link:
		{
			try
			{
				// The reminder page URL is the base URL plus the path string resource; any
				// failure, such as no app able to open the link, is only logged.
				Uri uri = Uri.parse(
					getBaseUrl() + getString(R.string.uri_path_reminder));
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}
			catch (Exception e)
			{
				jp.belmelia.android.katsuuramate.util.Log.e(TAG, "login_reminder_link", e);
			}
			break;
		}
		case R.id.button_regist_link:
		{
			Intent intent = new Intent(this, RegisterActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			// LOGIN_METHOD 1 marks a registration started from this button; showRegistered sends
			// 99 for the QR quick-registration path.
			intent.putExtra("LOGIN_METHOD", 1);
			startActivity(intent);
			break;
		}
		case R.id.button_howto:
		{
			// The how-to dialog dismisses itself when cancelled.
			HowToDialog htd = new HowToDialog(this, R.style.Theme_NolineDialog);
			htd.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					/**
					 * ダイアログを閉じます。
					 */
					dialog.dismiss();
				}
			});
			htd.show();
			
			break;
		}
		case R.id.button_qrcode:
		{
			Intent qrIntent = new Intent(this, ScanQrcodeActivity.class);
			// The scan result comes back in onActivityResult under REQUEST_CODE_QRCODE_SCAN.
			startActivityForResult(qrIntent, REQUEST_CODE_QRCODE_SCAN);
			break;
		}
		}
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		/**
		 * 「戻る」ボタンが押された場合。
		 */
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			Log.v(TAG, "onKeyDown:KEYCODE_BACK");
			// Back finishes this activity directly; the method returns false for every key.
			finish();
		}
		return false;
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see android.view.View.OnFocusChangeListener#onFocusChange(android.view.View , boolean)
	 */
	public void onFocusChange(View v, boolean hasFocus)
	{
		Log.v(TAG, "onFocusChange:" + getText(v.getId()).toString());

		// Buttons hide the keyboard when they gain focus and the two text fields hide it when they
		// lose focus, so moving from a field to a button closes it.
		switch (v.getId())
		{
		// フォーカスが当たった時にキーボードを非表示にする。
		case R.id.button_login:
		case R.id.button_regist_link:
		case R.id.login_reminder_link:
		{
			if (hasFocus)
			{
				hideSoftwareKeyboard(v);
			}
			break;
		}
		// フォーカスを失ったときにキーボードを非表示にする。
		case R.id.editText_mailaddress:
		case R.id.editText_password:
			if (!hasFocus)
			{
				hideSoftwareKeyboard(v);
			}
			break;
		}
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see jp.belmelia.android.katsuuramate.listener.AuthenticateListener#onLogout()
	 */
	public void onLogout()
	{
		// The three AuthenticateListener callbacks only write a trace log on this screen.
		Log.trace();
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see
	 * jp.belmelia.android.katsuuramate.listener.AuthenticateListener#onLogin()
	 */
	public void onLogin()
	{
		Log.trace();
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see
	 * jp.belmelia.android.katsuuramate.listener.AuthenticateListener#onNeedAuthenticate()
	 */
	public void onNeedAuthenticate()
	{
		Log.trace();
	}


	/**
	 * Runs UserManager.login off the UI thread and handles the outcome on it. Success saves both
	 * credentials encrypted under the mailaddress and password keys and continues with fetchData;
	 * a LoginException hides the dialog and shows its message. When login returns false without an
	 * exception, neither branch runs.
	 */
	private void login(String mail, String passwd)
	{
		final UserManager um = new UserManager(this);

		final String mailaddress = mail;
		final String password = passwd;

		showLoadingDialog(true);


		/**
		 * 非同期処理でログインを行ないます。
		 */
		new AsyncTask<Void, Void, Void>()
		{
			// These fields are written in doInBackground and read in onPostExecute; AsyncTask runs
			// the two steps in that order and makes the background writes visible on the UI
			// thread.
			private boolean isLoggedIn = false;
			private LoginException le;

			@Override
			protected Void doInBackground(Void... params)
			{
				/**
				 * 1. ログインを試行します。
				 */
				try
				{
					isLoggedIn = um.login(mailaddress, password);
				}
				catch (LoginException loginException)
				{
					le = loginException;
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result)
			{
				if(isLoggedIn)
				{
					// ログイン成功時
					getRes().putPreferenceStringCrypted(
							"mailaddress", mailaddress);
					getRes().putPreferenceStringCrypted(
							"password", password);
					// Credentials are saved before the downloads, so they stay stored even if
					// fetchData then fails.
					fetchData();

				}
				else if(le != null)
				{
					//失敗
					hideLoadingDialog();

					jp.belmelia.android.katsuuramate.util.Log.d(TAG, "Exception Message = " + le.getMessage());
					Toast.makeText(LoginActivity.this,
							le.getMessage(),
							Toast.LENGTH_LONG).show();
				}

			}

		}.execute();
	}


	/**
	 * Downloads the user and then the group list in the background. Any exception from either step
	 * marks failure, which hides the dialog and shows a communication-error toast; success opens
	 * the tab screen.
	 */
	private void fetchData()
	{
		final UserManager um = new UserManager(this);
		final GroupManager gm = new GroupManager(this);

		/**
		 * 非同期処理でユーザ情報とグループ一覧を取得します。
		 */
		new AsyncTask<Void, Void, Void>()
		{
			private boolean succeeded = false;

			@Override
			protected Void doInBackground(Void... params)
			{
				/**
				 * 1. ログインに成功したら、ユーザ情報と地区抽出の情報をローカルデータベースに
				 * 登録します。
				 */
				try
				{
					um.downloadUser();
					gm.downloadGroupList();
					// Set only after both downloads return without throwing.
					succeeded = true;
				}
				catch(Exception e)
				{
					//キャッチして後の処理でToast表示
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result)
			{
				if(succeeded)
				{
					showTabLayoutActivity();
				}
				else
				{
					hideLoadingDialog();
					Toast.makeText(LoginActivity.this,
									"通信エラーが発生しました",
									Toast.LENGTH_LONG).show();
				}
			}

		}.execute();


	}
	/**
	 * タブレイアウトアクティビティに遷移します。
	 */
	private void showTabLayoutActivity()
	{
		/**
		 * ========================================
		 * タブアクティビティに遷移します。
		 * ========================================
		 */
		Intent intent = new Intent();
		intent.setClass(LoginActivity.this, TabLayoutActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		// Finishing removes the login screen, so back from the tab screen does not return here.
		finish();
	}

	/**
	 * 地区一覧を取得します。
	 */
	private void downloadAreaList()
	{
		// A failure is recorded in the background and reported on the UI thread in onPostExecute;
		// success has no visible effect.
		AreaManager areaManager = new AreaManager(this);
		/**
		 * 1. 通信処理のタスクを生成します。
		 */
		new AsyncTask<Void, Void, Void>()
		{
			private boolean failed = false;

			@Override
			protected Void doInBackground(Void... params)
			{
				/**
				 * 1. 地区一覧を、外部データベースより取得します。
				 */
				try {
					areaManager.downloadAreaList();
				}
				catch (Exception e)
				{
					// UI操作は onPostExecute で行います。
					failed = true;
					e.printStackTrace();
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result)
			{
				if (failed)
				{
					hideLoadingDialog();
					Toast.makeText(LoginActivity.this,
									"通信エラーが発生しました",
									Toast.LENGTH_LONG).show();
				}
			}

		}.execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful scan is checked. The scanned text must begin with the QR register URL;
		// any other text gets a short rejection toast.
		if(requestCode == REQUEST_CODE_QRCODE_SCAN) {
			if(resultCode == RESULT_OK) {
				String url = data.getStringExtra("text");
				if(url.startsWith(getQrcodeRegisterUrl())) {
					cofirmUserQuicklyRegistration(url);
				} else {
					Toast.makeText(this, "QRコードが正しくありません", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	private void cofirmUserQuicklyRegistration(String url) {
		// The key is the scanned text with the register prefix removed: for prefix P and scanned
		// text P followed by abc, the key is abc. replace removes every occurrence of the prefix,
		// not only the leading one.
		String key = url.replace(getQrcodeRegisterUrl(), "");
		fetchQrcodeRegisterData = new FetchQrcodeRegisterData(this, key);
		fetchQrcodeRegisterData.setListener(createListener());
		fetchQrcodeRegisterData.execute();
	}

	/**
	 * Receives either the registration JSON or, when that is null, the message text from the fetch
	 * task.
	 */
	interface FetchQrcodeRegisterDataListener {
		void onCompleted(JSONObject json, String message);
	};

	private FetchQrcodeRegisterDataListener createListener() {
		return new FetchQrcodeRegisterDataListener() {
			@Override
			public void onCompleted(final JSONObject json, String message) {
				// A non-null JSON leads to a yes/no dialog naming the group, using an empty name
				// when group_name is missing; only yes starts registration. A null JSON shows the
				// message as a toast instead.
				if(json != null) {
					String groupName = JsonUtility.getString(json, "group_name", "");
					new AlertDialog.Builder(LoginActivity.this)
							.setTitle("簡易登録")
							.setMessage(groupName + "に簡易登録を行います。よろしいですか？")
							.setPositiveButton("はい", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialogInterface,
										int i) {
									registerUserQuickly(json);
								}
							})
							.setNegativeButton("いいえ", null)
							.show();
				} else {
					Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	/**
	 * QRコードから簡易ユーザ登録
	 * @param json
	 */
	private void registerUserQuickly(JSONObject json) {
		Log.i("registerUserQuickly", "registerUserQuickly");
		// Builds the user from the JSON keys, with fallbacks for the numbers and flags, e.g. group
		// id 0 and birth year 1970 when absent; mail, password and name have no fallback here. The
		// user is kept in ub so saveAuthenticate can read its credentials after the loader
		// finishes.
		ub = new UserBasic();
		ub.setMailAddress(JsonUtility.getString(json, "mail"));
		ub.setPassword(JsonUtility.getString(json, "password"));
		ub.setName(JsonUtility.getString(json, "name"));
		ub.setWardAreaId(JsonUtility.getInt(json, "group_id", 0));
		ub.setBirthYear(JsonUtility.getInt(json, "birth_year", 1970));
		ub.setReceiveMail(JsonUtility.getBoolean(json, "recieve_mail", true));
		ub.setEnablePushNotification(JsonUtility.getBoolean(json, "enable_push_notification", true));
		ub.setAutoPlay(JsonUtility.getBoolean(json, "auto_play", false));
		ub.setDisableCityNotification(JsonUtility.getBoolean(json, "disable_city_notification", false));
		ub.setDisableWardNotification(JsonUtility.getBoolean(json, "disable_ward_notification", false));
		ub.setMailNotifyImmediately(JsonUtility.getBoolean(json, "mail_notify_immediately", true));
		ub.setReceiveScheduleMail(JsonUtility.getBoolean(json, "receive_schedule_mail", false));

		/**
		 * ========================================
		 * ユーザ登録のタスクを生成します。
		 * ========================================
		 */
		/**
		 * ========================================
		 * 非同期ローダにユーザ情報を渡すパラメータを生成。
		 * ========================================
		 */
		Bundle args = new Bundle();
		// The loader reads the user from the USER entry. initLoader reuses an existing loader with
		// the same ID, which is why RegisterCallbacks destroys it after each result.
		args.putParcelable("USER", ub);
		/**
		 * ========================================
		 * タスクの受け皿を生成します。
		 * ========================================
		 */
		getSupportLoaderManager().initLoader(
				UserRegisterAsyncTaskLoader.ID,
				args, new LoginActivity.RegisterLoader(this));
	}

	/**
	 * 認証情報を永続化します。
	 */
	private void saveAuthenticate()
	{
		/**
		 * 参照：ResourceUtil.(putPreference,putPreferenceCrypted)
		 */
		ResourceUtil res = ResourceUtil.getInstance(this);
		// Writes the same encrypted preference keys as the normal login path, so both paths leave
		// the credentials under one pair of keys.
		res.putPreferenceStringCrypted("mailaddress", ub.getMailAddress());
		res.putPreferenceStringCrypted("password", ub.getPassword());
	}

	/**
	 * ユーザ登録が完了した表示をして、次の画面へ遷移します。
	 */
	protected void showRegistered()
	{
		// Opens RegisterActivity with LOGIN_METHOD 99 on the UI thread; unlike the login path,
		// this screen is not finished.
		runOnUiThread(new Runnable()
		{
			/**
			 * UIスレッドで実行されます。
			 */
			public void run()
			{
				/**
				 * ========================================
				 * ユーザ登録画面に遷移します。
				 * ========================================
				 */
				Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtra("LOGIN_METHOD", 99);
				startActivity(intent);
			}
		});
	}

	/**
	 * (非 Javadoc)
	 * @see jp.belmelia.android.katsuuramate.task.
	 * GroupairRegisterLoaderCallbacks#RegisterCallbacks(jp.belmelia.android.
	 * katsuuramate.task.AsyncResult)
	 */
	public void RegisterCallbacks(AsyncResult<Boolean> result)
	{
		/**
		 * ========================================
		 * ローディングダイアログを閉じます。
		 * ========================================
		 */
		hideLoadingDialog();
		/**
		 * ローダーを破棄します。
		 */
		getSupportLoaderManager().destroyLoader(
			UserRegisterAsyncTaskLoader.ID);
		/**
		 * 例外が発生した場合。
		 */
		if (null != result.getException() &&
			result.getException() instanceof UserRegisterAsyncTaskLoader.RegisterException)
		{
			/**
			 * エラーメッセージを表示します。
			 */
			Toast.makeText(this, result.getException().getMessage(), Toast.LENGTH_LONG).show();
		}
		/**
		 * 戻り値の結果が」TRUEの場合。
		 */
		if (result.getData().booleanValue())
		{
			/**
			 * ========================================
			 * 認証情報を保存します。
			 * 参照：ResourceUtil.(putPreference,putPreferenceCrypted)
			 * ========================================
			 */
			saveAuthenticate();
			/**
			 * ========================================
			 * UIスレッドを実行させます。
			 * ========================================
			 */
			showRegistered();
		}
	}

	/**
	 * Fetches registration data for one key off the UI thread and keeps the result and any
	 * exception text in fields until onPostExecute hands them to the listener. The context is held
	 * through a WeakReference and checked before delivery.
	 */
	class FetchQrcodeRegisterData extends AsyncTask<Void, Void, Void> {

        protected final WeakReference<Context> context;
		private String key;
        private FetchQrcodeRegisterDataListener listener;
        private JSONObject registerJson = null;
        private String message = null;

        public FetchQrcodeRegisterData(Context context, String key) {
            this.context = new WeakReference<>(context);
            this.key = key;
        }

        @Override
        protected Void doInBackground(Void... voids) {
			try {
				UserManager userManager = new UserManager(this.context.get());
				registerJson = userManager.fetchQrcodeRegisterData(key);
			} catch (Exception e) {
				// On failure registerJson stays null and message holds the exception text, which
				// the listener then shows.
				message = e.toString();
			}
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The listener is called only with a live context and a listener set.
            // Otherwise the result is dropped without a message.
            if(listener == null || context == null || context.get() == null) {
				return;
			}
			listener.onCompleted(registerJson, message);
        }

        public void setListener(FetchQrcodeRegisterDataListener listener) {
            this.listener = listener;
        }

    }

	/**
	 * 内部クラス：ローダーコールバック
	 * @see androidx.loader.app.
	 * LoaderManager.LoaderCallbacks
	 */
	protected class RegisterLoader implements
		LoaderManager.LoaderCallbacks<AsyncResult<Boolean>>
	{
		/**
		 * コールバックです。
		 */
		private GroupairRegisterLoaderCallbacks mInterface;
		/**
		 * コンストラクタです。
		 */
		public RegisterLoader(GroupairRegisterLoaderCallbacks i)
		{
			this.mInterface = i;
		}
		/**
		 * ローダ作成時のメソッドです。
		 */
		public Loader<AsyncResult<Boolean>> onCreateLoader(
			int id, Bundle args)
		{
			// The args Bundle carrying USER goes to the loader; onLoadFinished passes the result
			// to the callbacks given to the constructor, which is this activity.
			return new UserRegisterAsyncTaskLoader(
				LoginActivity.this, args);
		}
		/**
		 * 処理完了時のメソッド
		 */
		public void onLoadFinished(
			Loader<AsyncResult<Boolean>> loader,
			AsyncResult<Boolean> data)
		{
			mInterface.RegisterCallbacks(data);
		}

		/* (非 Javadoc)
		 * @see androidx.loader.app.LoaderManager.LoaderCallbacks#onLoaderReset(
		 * androidx.loader.content.Loader)
		 */
		public void onLoaderReset(Loader<AsyncResult<Boolean>> arg0) {
		}
	}
}
