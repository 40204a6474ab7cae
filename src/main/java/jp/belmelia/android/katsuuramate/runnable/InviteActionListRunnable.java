/*
 * Shows a group-invite menu and carries out the chosen way of sending the group's invite URL.
 * Picking "invite by mail" fetches the URL on a background task and opens a mail composer with it;
 * picking "invite by SNS" first shows an explanation dialog whose button fetches the URL and
 * copies it to the clipboard. Each fetch is bracketed by start and stop loading broadcasts, and a
 * fetch that needs authentication sends an authenticate broadcast instead. Toasts go through a
 * Handler tied to the thread that built this object, so both the constructor and run() must be
 * called on a thread with a Looper, in practice the UI thread.
 */
package jp.belmelia.android.katsuuramate.runnable;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.manager.GroupManager;
import jp.belmelia.android.katsuuramate.object.group.GroupBean;
import jp.belmelia.android.katsuuramate.util.DatabaseUtil;
import jp.belmelia.android.katsuuramate.util.HttpUtility;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;

public class InviteActionListRunnable implements Runnable {
	
	private final Context mContext;
	private final int mGroupId;
	
	/**
	 * The order of these labels fixes the index values handled by the switch in run(): 0 is mail,
	 * 1 is SNS.
	 */
	private final CharSequence[] actionList = {"メールで招待", "SNSで招待"};
	
	/**
	 * Created during construction, so it posts to the constructing thread's Looper; Handler()
	 * throws there if that thread has none.
	 */
	private final Handler mHandler = new Handler();

	public InviteActionListRunnable(final Context context, final int groupId) {
		mContext = context;
		mGroupId = groupId;
	}
	
	@Override
	public void run() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("メニューを選択");
        builder.setItems(actionList, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                    	loadLongInviteMessage();
                        break;

                    case 1:
                    	showInviteBySNSDialog();
                        break;
                    default:
                        break;
                }
            }
        });
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        // メニュー表示
        dialog.show();
	}

	/**
	 * The fetch starts only from the positive button, so dismissing this dialog sends nothing.
	 */
	private void showInviteBySNSDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(R.string.invite_by_sns_message);
		builder.setPositiveButton(R.string.invite_by_sns, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				loadShortInviteMessage();
			}
		});
		builder.create().show();
	}
	
	/**
	 * Loading is signalled before the task starts and stopped in onPostExecute, which runs whether
	 * or not the fetch succeeded.
	 */
	private void loadLongInviteMessage() {
		showLoadingToast();
		final GroupManager groupManager = new GroupManager(mContext);
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			
			// Written in doInBackground and read in onPostExecute; AsyncTask makes the background
			// write visible on the main thread, and it stays null on any failure.
			String url = null;
			
			@Override
			protected Void doInBackground(Void... params) {
				try {
					url = groupManager.fetchInviteUrl(mGroupId, true);
					
				} catch (HttpUtility.NeedAuthenticationException e) {
					// Broadcasts a request for authentication with AUTH_ACTION set to 3 and leaves
					// url null, so no mail is opened.
					Intent intent = new Intent();
					intent.setAction("ACTION_AUTHENTICATE");
					intent.putExtra("AUTH_ACTION", 3);
					mContext.sendBroadcast(intent);
					e.printStackTrace();
				} catch (Exception e) {
					// doInBackground runs off the main thread, so the toast goes through
					// showToast's Handler instead of being shown directly.
					showToast(mContext.getString(R.string.error_network_connectivity));
					e.printStackTrace();
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				hideLoadingToast();
				if (url != null)
					openInviteMail(url);
			}
			
		};
		
		task.execute();
	}
	
	/**
	 * Same flow as loadLongInviteMessage, but a fetched URL is copied to the clipboard instead of
	 * opening a mail app.
	 */
	private void loadShortInviteMessage() {
		showLoadingToast();
		final GroupManager groupManager = new GroupManager(mContext);
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			
			String url = null;
			
			@Override
			protected Void doInBackground(Void... params) {
				try {
					url = groupManager.fetchInviteUrl(mGroupId, true);
				} catch (HttpUtility.NeedAuthenticationException e) {
					Intent intent = new Intent();
					intent.setAction("ACTION_AUTHENTICATE");
					intent.putExtra("AUTH_ACTION", 3);
					mContext.sendBroadcast(intent);
					e.printStackTrace();
				} catch (Exception e) {
					showToast(mContext.getString(R.string.error_network_connectivity));
					e.printStackTrace();
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				hideLoadingToast();
				if (url != null)
					copyToClipboard(url);
			}
			
		};
		
		task.execute();
	}

	private void openInviteMail(String url) {
		if (url == null)
			return;
		
		// When the group is not found locally, the subject is formatted with an empty group name.
		GroupBean groupBean = DatabaseUtil.getGroupBean(mContext, mGroupId);
        
		ResourceUtil resourceUtil = ResourceUtil.getInstance(mContext);
		String groupName = "";
		if (groupBean != null) {
			groupName = groupBean.name;
		}
		String subject = String.format(mContext.getString(R.string.invite_subject), resourceUtil.getName(), groupName);

		Intent i = new Intent();
		i.setAction(Intent.ACTION_SEND);
		// The message/rfc822 type limits the chooser to apps that handle email; when none is
		// installed, the ActivityNotFoundException becomes a toast.
		i.setType("message/rfc822");
		i.putExtra(Intent.EXTRA_SUBJECT, subject);
		i.putExtra(Intent.EXTRA_TEXT,    url);
		
		try {
			mContext.startActivity(i);
		} catch (ActivityNotFoundException e) {
			showToast(mContext.getString(R.string.not_found_mail_application));
		}
	}
	
	/**
	 * Posting to mHandler lets this be called from the background task as well as the main thread.
	 */
	private void showToast(final String message) {
		mHandler.post(new Runnable() {
			public void run() {
				Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	private void openSocial(String url) {
		if (url == null)
			return;

		Intent i = new Intent();
		i.setAction(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_TEXT,    url);
		
		mContext.startActivity(i);
	}
	
	private void copyToClipboard(final String url) {
		mHandler.post(new Runnable() {
			public void run() {
				// ClipData and android.content.ClipboardManager exist from API 11; older devices
				// fall back to the text-only android.text.ClipboardManager.
				if (Build.VERSION.SDK_INT >= 11) {
					ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText("katsuuramate", url);
					clipboard.setPrimaryClip(clip);
					
				} else {
					android.text.ClipboardManager clipboard = (android.text.ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setText(url);
				}
				
				Toast.makeText(mContext, R.string.copied_to_clipboard, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Showing and hiding the loading indicator happens through broadcasts, so it only has an
	 * effect while a receiver for these actions is registered.
	 */
	protected void showLoadingToast() {
		Intent intent = new Intent();
		intent.setAction("ACTION_START_LOADING");
		mContext.sendBroadcast(intent);
	}

	protected void hideLoadingToast() {
		Intent intent = new Intent();
		intent.setAction("ACTION_STOP_LOADING");
		mContext.sendBroadcast(intent);
	}
}
