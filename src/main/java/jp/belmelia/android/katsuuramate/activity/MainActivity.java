/*
 * Serves as the start screen. Each onStart sets the main layout, refreshes the cookie, and then
 * branches on the stored language. A non-Japanese language opens the press-release web page.
 * Japanese or no language creates the notification channel, calls removeCacheFiles, records any
 * deep-link target in preferences and checks login in the background. That check leads to the tab
 * screen after downloading user, group and evacuation-place data, or else to the login or
 * language-selection screen.
 */
package jp.belmelia.android.katsuuramate.activity;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.base.GroupersActivity;
import jp.belmelia.android.katsuuramate.manager.EvacuationPlaceManager;
import jp.belmelia.android.katsuuramate.manager.GroupManager;
import jp.belmelia.android.katsuuramate.manager.UserManager;
import jp.belmelia.android.katsuuramate.util.Log;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;
import jp.belmelia.android.katsuuramate.util.StringUtil;

public class MainActivity extends GroupersActivity implements View.OnClickListener
{
	/**
	 * Set just before each login check started from onStart.
	 */
	private long mStartTime;
	
	String TAG = getClass().getName();
	/**
	 * Written by the background step of doLoginCheck and read in its onPostExecute.
	 */
	boolean isLoggedIn;

    private Handler mHandler = new Handler();
    
    private TextView textViewAppVersion;

    @Override
    public void onCreate( Bundle savedInstanceState)
    {
        Log.v(TAG, "onCreate");
      try {
            // Class.forName initializes AsyncTask on the calling main thread before any task is
            // created here.
            Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException e) {
            // AsyncTask class not found
        }
        super.onCreate( savedInstanceState);
    }

	@Override
	protected void onStart()
	{
		Log.v(TAG, "onStart");
        try {
            Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException e) {
            // AsyncTask class not found
        }
		
		super.onStart();
		// The layout and click listener are set in onStart, so they are applied again each time
		// the activity starts.
		setContentView(R.layout.main);
		findViewById(R.id.main_toppage).setOnClickListener(this);

		getRes().updateCookie();
		
		//表示言語と表示対象URLを設定する。未設定の場合は日本語とする。

		
		String language 
			= ResourceUtil.getInstance(this).getPreferenceString("language", "");
		
		// Only a stored language that is non-empty and differs from the Japanese string goes to
		// the press release; an empty value takes the Japanese path.
		if(language.isEmpty() == false
				&& language.equals(getString(R.string.language_japanese)) == false)
		{
			//プレスリリース
			showPressRelease();
		}
		else
		{
			
			// Create notification channel 
			setupNotificationChannel();

			// キャッシュファイルの削除
			removeCacheFiles();
			// ユニバーサルリンクで指定された値を格納

			if (getRes().getInteger(R.integer.url_scheme_switch) == 1) {

				// 前回のデータがあれば、クリア
				getRes().removePreference("url_scheme_parameter");
				// The deep-link keys are cleared first, so a start without a link, or with one
				// that does not match, keeps no target from an earlier launch.
				getRes().removePreference("url_scheme_category");
				getRes().removePreference("url_scheme_group_id");
				getRes().removePreference("url_scheme_target_id");

				Intent intent = getIntent();
				String action = intent.getAction();

				if (Intent.ACTION_VIEW.equals(action)) {
					Uri uri = intent.getData();
					if (uri != null) {
						String host = uri.getHost();
						if (host != null && host.equals("android")) {
							String parameter = uri.getQueryParameter("p");
							getRes().putPreferenceString("url_scheme_parameter", parameter);
							if (parameter != null) {
								// The raw p value is stored first and then split on slashes. For
								// /g/10/messages/00000000 the leading slash gives an empty token
								// 0, then g, 10, messages and 00000000, so the group is 10 and the
								// target is 0. IDs that are not numeric parse to 0.
								String[] tokens = parameter.split("/");
								if(tokens != null && tokens.length >= 5) {
									// p=/g/10/messages/00000000
									// [0]   / [1] [2] [3]      [4]
									if (tokens[1].equals("g")) {
										int groupId = StringUtil.parseInt(tokens[2], 0);
										String category = tokens[3];
										int targetId = StringUtil.parseInt(tokens[4], 0);
										// messages, schedules and enquetes must match exactly,
										// while any category containing boards is accepted; other
										// categories store nothing beyond the raw parameter.
										if (category.equals("messages")) {
											// 一斉送信
											getRes().putPreferenceInteger("url_scheme_group_id", groupId);
											getRes().putPreferenceInteger("url_scheme_target_id", targetId);
											getRes().putPreferenceString("url_scheme_category", category);
											Log.i(TAG, String.format("messages=%d,%d,%s", groupId, targetId, category));
										} else if (category.equals("schedules")) {
											// 予定
											getRes().putPreferenceInteger("url_scheme_group_id", groupId);
											getRes().putPreferenceInteger("url_scheme_target_id", targetId);
											getRes().putPreferenceString("url_scheme_category", category);
										} else if (category.equals("enquetes")) {
											// アンケート
											getRes().putPreferenceInteger("url_scheme_group_id", groupId);
											getRes().putPreferenceInteger("url_scheme_target_id", targetId);
											getRes().putPreferenceString("url_scheme_category", category);
										} else if (category.contains("boards")) {
											// 掲示板
											getRes().putPreferenceInteger("url_scheme_group_id", groupId);
											getRes().putPreferenceInteger("url_scheme_target_id", targetId);
											getRes().putPreferenceString("url_scheme_category", category);
										}
									}
								}
							}
						} else if (host != null && host.equals("og")) {
							// OG
							String path = uri.getPath();
							// For host og only the URI path is stored as the parameter, with no
							// category or IDs.
							getRes().putPreferenceString("url_scheme_parameter", path);
						}
					}
				}
			}
			mStartTime = System.currentTimeMillis();
			// Every route out of the login check starts another screen and finishes this one.
			doLoginCheck();
		}
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * jp.belmelia.android.katsuuramate.activity.base.GroupersActivity#onClick
	 * (android.view.View)
	 */
	public void onClick( View v)
	{
		switch (v.getId() )
		{
			case R.id.main_toppage:
			{
				// Tapping the top page repeats the same login check.
				doLoginCheck();
				break;
			}
		}
	}

	private void doLoginCheck()
	{
		final UserManager um = new UserManager(this);

        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
            	Log.i(TAG, "doLoingCheck-doInBackground");
            	isLoggedIn = um.isLoggedIn();
                return null;
            }

            @Override
            protected void onPostExecute(Void result)
            {
                Log.i(TAG, "doLoingCheck-onPostExecute");

            	if(isLoggedIn)
            	{
            		ResourceUtil res = ResourceUtil.getInstance(MainActivity.this);
					// A logged-in user with no stored language gets Japanese written, so later
					// starts take the Japanese path in onStart.
					if(res.getPreferenceString("language", "").isEmpty())
					{
						//日本語指定なし（削除された場合など）のときに日本語設定する
						res.putPreferenceString("language", getString(R.string.language_japanese));
					}
        			//ログインが正常に実行された場合、タブページに遷移する
        			showTabLayoutActivity();
            	}
            	else
            	{
					//言語指定によって遷移先を変更する
					String language 
						= ResourceUtil.getInstance(MainActivity.this).getPreferenceString("language", "");
					// When not logged in, Japanese opens login; any other value, including empty,
					// opens language selection.
					if(language.equals(getString(R.string.language_japanese)))
					{
						showLoginActivity();
					}
					else
					{
						//言語指定なし
						showSelectLanguageActivity();
					}
            	}
            }
        }.execute();
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event)
	{
		/**
		 * 「戻る」ボタンが押された場合。
		 */
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			Log.v(TAG, "onKeyDown:KEYCODE_BACK");
		}
		
		// Back is only logged, and false is returned for every key.
		return false;
	}

	/**
	 * ユーザ情報等を取得してから、タブレイアウトアクティビティに遷移します。
	 */
	private void showTabLayoutActivity()
	{
        final UserManager um = new UserManager(this);
        final GroupManager gm = new GroupManager(this);
        final EvacuationPlaceManager em = new EvacuationPlaceManager(this);
        
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
            	Log.i(TAG, "showTabLayoutActivity-doInBackground");
            	// The three downloads run in order with no exception handling in this task; the
            	// tab screen opens only after all of them return.
            	um.downloadUser();
            	gm.downloadGroupList();
            	em.downloadEvacuationPlace();
            	return null;
            }
            
            @Override
            protected void onPostExecute(Void result)
            {
                Log.i(TAG, "showTabLayoutActivity-onPostExecute");
                Intent intent = new Intent();
        		intent.setClass(MainActivity.this, TabLayoutActivity.class);
        		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        		startActivity(intent);
        		finish();
            }
        }.execute();
	}

	private void getMessageList()
	{
		ResourceUtil res = new ResourceUtil(this);
		
		boolean isGroup = res.isGroupAdmin(1);
		int groupId = res.getHomeGroupId();
		isGroup = res.isGroupAdmin(groupId);
	}

	private void getEnqueteList()
	{
		ResourceUtil res = new ResourceUtil(this);
		
		int groupId = res.getHomeGroupId();
	}
	
	private void showLoginActivity()
	{
		Intent intent = new Intent();
		intent.setClass(MainActivity.this, LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		finish();
	}

	private void showSelectLanguageActivity()
	{
		Intent intent = new Intent();
		intent.setClass(MainActivity.this, SelectLanguageActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		finish();
	}
	
	private void showPressRelease()
	{
		//プレスリリースの言語ページを表示する
		String language 
			= ResourceUtil.getInstance(this).getPreferenceString("language", "");
		
		// The stored language code becomes the l query value of the press-release page under
		// base_url.
		String url = String.format("%s/pr/index.php?l=%s",
						getString(R.string.base_url),
						language);
		
		Intent intent = new Intent();
		intent.putExtra("URL", url);
		intent.putExtra("TITLE", "KATSUURA CITY");
		intent.setClass(MainActivity.this, WebViewActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		finish();		
	}
	
	private void setupNotificationChannel()
	{
		// Notification channels exist from Android O, so older versions skip this. Creating a
		// channel with an ID that already exists does not add a duplicate, so it can run on every
		// start.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
		{
			NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			
			NotificationChannel notificationChannel = new NotificationChannel(getString(R.string.notification_channel_id), 
					getString(R.string.notification_channel_name), 
					NotificationManager.IMPORTANCE_DEFAULT);
			
			notificationChannel.setLightColor(Color.BLUE);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			
			notificationManager.createNotificationChannel(notificationChannel);
		}
	}
}
