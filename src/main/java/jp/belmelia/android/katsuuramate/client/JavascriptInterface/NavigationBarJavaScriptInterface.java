/*
 * Lets the page shown in a WebView drive a native navigation bar: it can change the title and
 * button labels, set what each button does, show or hide the header logo, reset the bar, and show
 * a toast, a how-to dialog or the official invite screen. Calls from JavaScript reach the public
 * methods, and each method wraps its work in a Runnable posted to mHandler, so every navigation
 * bar and dialog change runs on the handler's thread in the order the page called.
 * setNavigationBar and setWebView must both be called before any posted Runnable runs, because the
 * Runnables and click listeners use those fields directly.
 */
package jp.belmelia.android.katsuuramate.client.JavascriptInterface;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Picture;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebView.PictureListener;
import android.widget.Toast;

import java.util.Map;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.client.CustomWebViewClient;
import jp.belmelia.android.katsuuramate.dialog.HowToDialog;
import jp.belmelia.android.katsuuramate.runnable.InviteActionListRunnable;
import jp.belmelia.android.katsuuramate.util.Log;
import jp.belmelia.android.katsuuramate.util.StringUtil;
import jp.belmelia.android.katsuuramate.util.Utility;
import jp.belmelia.android.katsuuramate.view.NavigationBar;

/**
 * ナビゲーションバーのJavascriptInterfaceクラス
 * 
 */
public class NavigationBarJavaScriptInterface {
	
	private Activity activity;
	
	/**
	 * Created with the no-argument constructor, so it is bound to the Looper of the thread that
	 * builds this object; that thread should be the UI thread, because the posted Runnables touch
	 * views.
	 */
	private Handler mHandler = new Handler();
	
	private NavigationBar navigationBar;
	
	/** このタブのタグ */
    private String mTabTag;
    
    private WebView webView;
    
    /**
     * Receives requests that leave the navigation bar, such as opening the official invite screen.
     */
    private final CustomWebViewClient.WebScreenInterface mWebScreenInterface;
    
    private String TAG = "NavigationBarJavaScriptInterface";
    
    public NavigationBarJavaScriptInterface(Activity activity, String tabtag, CustomWebViewClient.WebScreenInterface iface) {
    	this.activity = activity;
    	this.mWebScreenInterface = iface;
    	this.mTabTag = tabtag;
    }
    
    public void setNavigationBar(NavigationBar navigationBar) {
    	this.navigationBar = navigationBar;
    }
    
    public void setWebView(WebView webView) {
    	this.webView = webView;
    }
    
    /**
     * ベースURLを取得する。
     * @return baseUrl
     */
    private String getBaseUrl(){
    	return Utility.getBaseUrl(this.activity);
    }
    
    @JavascriptInterface
    public void showHeaderLogo() {
    	mHandler.post(new ShowHeaderLogoRunnable());
    }
    
    @JavascriptInterface
    public void hideHeaderLogo() {
    	mHandler.post(new HideHeaderLogoRunnable());
    }
    
    @JavascriptInterface
    public void showTitle(String title) {
    	// "title" acts as an extra side value that SetTitleRunnable sends to the bar's title text
    	// instead of a button.
    	mHandler.post(new SetTitleRunnable(title, "title"));
    }

    @JavascriptInterface
    public void setButtonTitle(String side, String buttonTitle) {
    	// side is expected to be "leftButton" or "rightButton"; any other value is accepted here
    	// but SetTitleRunnable ignores it.
    	mHandler.post(new SetTitleRunnable(buttonTitle, side));
    }
    
    /**
     * ナビゲーションバーの左部分のボタンタイトルを変更する。
     * @param buttonTitle　ボタンのタイトル
     */
    @JavascriptInterface
    public void setLeftButtonTitle(String buttonTitle) {
    	this.setButtonTitle("leftButton", buttonTitle);
    }
    
    /**
     * ナビゲーションバーの右部分のボタンタイトルを変更する。
     * @param buttonTitle　ボタンのタイトル
     */
    @JavascriptInterface
    public void setRightButtonTitle(String buttonTitle) {
    	this.setButtonTitle("rightButton", buttonTitle);
    }
    
    /**
     * Maps an action name from the page to a click listener for one button; action must not be
     * null, since it is compared with action.equals. Only "reload" swaps in the bar's own reload
     * button; every other branch keeps the existing button and only replaces its listener. An
     * unknown action installs a listener that only logs, which clears whatever the button did
     * before.
     */
    @JavascriptInterface
    public void setButtonAction(final String side, final String action, final String url) {
    	Log.d(TAG, side + " " + action + " " + url);
    	
    	Runnable runnable = null;
    	if(action.equals("reload")) {
    		runnable = new SetReloadButtonRunnable(side);
    	} else if(action.equals("goto")) {
    		View.OnClickListener listener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					// A path that starts with "/" is resolved against the app's base URL, so
					// "/news" loads the base URL followed by "/news"; anything else is loaded as
					// given. url is read only at click time, so a null url fails then, not here.
					if(url.startsWith("/")){
						webView.loadUrl(getBaseUrl() + url);
					}else{
						webView.loadUrl(url);
					}
				}
			};
			
	    	runnable = new SetOnClickListenerRunnable(listener, side);
    	}else if(action.equals("historyBack")) {
    		View.OnClickListener listener = new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					NavigationBarJavaScriptInterface.this.activity.onBackPressed();
				}
			};
			// This posts the title change before the listener Runnable below is posted, and the
			// handler runs them in that order, so the button shows the localized back label when
			// it gets its back action.
			this.setButtonTitle(side, activity.getString(R.string.str_back));
	    	runnable = new SetOnClickListenerRunnable(listener, side);
    	} else if (action.equals("submit")) {
    		OnClickListener listener = new OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				final ProgressDialog progressDialog = new ProgressDialog(activity);
        			progressDialog.setIndeterminate(false);
        			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        			progressDialog.setMessage(NavigationBarJavaScriptInterface.this.activity.getString(R.string.str_sending));

                	progressDialog.show();
    				
                	// The listener removes itself on the first new picture, so the spinner is
                	// dismissed once the WebView draws again after the submit, and later redraws
                	// do not touch the dismissed dialog.
                	webView.setPictureListener(new PictureListener() {
					@Override
					public void onNewPicture(WebView view, Picture picture) {
	                		progressDialog.dismiss();
	                		view.setPictureListener(null);
	                	}
                	});
                	
    				// Submits the page element with id "form" through JavaScript, so the page must
    				// contain a form with that id.
    				webView.loadUrl("javascript:document.getElementById('form').submit()");
    			}
    		};
    		runnable = new SetOnClickListenerRunnable(listener, side);
    		
    	} else if (action.equals("invite")) { /* 招待設定 */
    		OnClickListener listener = new OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				// groupId comes from the query parameters of url; a missing parameter ends in
    				// a NullPointerException and a non-numeric one in a NumberFormatException, and
    				// in both cases the click only logs and does nothing else.
    				final Map<String, String> data = StringUtil.getUrlParameter(url);
    				try {
    					int groupId = Integer.parseInt(data.get("groupId"));
	    				InviteActionListRunnable mInviteActionRunnable = new InviteActionListRunnable(activity, groupId);
	    				// The invite action is posted to the handler rather than run inside
	    				// onClick, so it starts after the click handling returns.
	    				mHandler.post(mInviteActionRunnable);
    				} catch (NullPointerException | NumberFormatException e) {
    					Log.e(TAG, "Invalid parameters");
    				}
    			}
    		};
    		runnable = new SetOnClickListenerRunnable(listener, side);
    	} else {
    		View.OnClickListener listener = new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Log.d(TAG, "empty action");
				}
			};
	    	runnable = new SetOnClickListenerRunnable(listener, side);
    	}
    	mHandler.post(runnable);
    }
    
    @JavascriptInterface
    public void setLeftButtonAction(final String action, final String url) {
    	this.setButtonAction("leftButton", action, url);
    }
    
    @JavascriptInterface
    public void setRightButtonAction(final String action, final String url) {
    	this.setButtonAction("rightButton", action, url);
    }
    
    @JavascriptInterface
    public void resetNavigationBar() {
    	this.mHandler.post(new ResetRunnable());
    }
    
    @JavascriptInterface
    public void showHowToDialog() {
    	this.mHandler.post(new ShowHowToDialogRunnable());
    }
    
    @JavascriptInterface
    public void showToast(final String text) {
    	this.mHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(NavigationBarJavaScriptInterface.this.activity, text, Toast.LENGTH_LONG).show();
			}
		});
    }
    
    /**
     * 公式招待へ遷移する。
     * @param groupId グループID
     * @param uuid グループのUUID
     */
    @JavascriptInterface
    public void gotoOfficialInvite(final int groupId, final String uuid) {
    	// groupId and uuid are captured as final values, so the call on the UI thread uses the
    	// values the page passed.
    	this.mHandler.post(new Runnable() {
			@Override
			public void run() {
				mWebScreenInterface.gotoOfficialInvite(groupId, uuid);
			}
		});
    }
    
    private class ShowHowToDialogRunnable implements Runnable {

		@Override
		public void run() {
			HowToDialog dialog = new HowToDialog(activity, R.style.Theme_NolineDialog);
			dialog.show();
		}
    	
    }
    
    private class ShowHeaderLogoRunnable implements Runnable {

		@Override
		public void run() {
			navigationBar.showHeaderLogo();
		}
    	
    }
    
    private class HideHeaderLogoRunnable implements Runnable {

		@Override
		public void run() {
			navigationBar.hideHeaderLogo();
		}
    	
    }
    
    private class SetReloadButtonRunnable implements Runnable {
    	private String side;
    	
    	SetReloadButtonRunnable(String side) {
    		this.side = side;
    	}

		@Override
		public void run() {
			OnClickListener listener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reloads whatever URL the WebView shows at click time, not the URL it showed
					// when the button was set.
					webView.loadUrl(webView.getUrl());
				}
			};
			// Sides other than "leftButton" and "rightButton" are ignored, and nothing is posted
			// in that case.
			if(side.equals("leftButton")) {
				navigationBar.showReloadLeftButton(listener);
			} else if(side.equals("rightButton")) {
				navigationBar.showReloadRightButton(listener);
			}
		}
    	
    }
    
    /**
     * Replaces the click listener of one existing button; an unmatched side does nothing.
     */
    private class SetOnClickListenerRunnable implements Runnable {
    	private OnClickListener listener;
    	private String side;
    	
    	SetOnClickListenerRunnable(OnClickListener listener, String side) {
    		this.listener = listener;
    		this.side = side;
    	}

		@Override
		public void run() {
			if(side.equals("leftButton")) {
				navigationBar.setLeftButtonOnClickListener(listener);
			} else if(side.equals("rightButton")) {
				navigationBar.setRightButtonOnClickListener(listener);
			}
		}
    	
    }
    
    /**
     * Routes text by the side value: "title" goes to the bar title and the two button sides go to
     * their buttons.
     */
    private class SetTitleRunnable implements Runnable {
    	private String title;
    	private String side;
    	
    	SetTitleRunnable(String title, String side) {
    		this.title = title;
    		this.side = side;
    	}

		@Override
		public void run() {
			if(side.equals("title")) {
				navigationBar.setTitleText(this.title);
			} else if(side.equals("leftButton")) {
				navigationBar.setLeftButtonText(this.title);
			} else if(side.equals("rightButton")) {
				navigationBar.setRightButtonText(this.title);
			}
		}
    	
    }
    
    private class ResetRunnable implements Runnable {

		@Override
		public void run() {
			navigationBar.reset();
		}
    	
    }
}
