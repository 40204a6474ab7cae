/*
 * Extends the WebView chrome client in three ways: it routes file-chooser requests to a
 * WebChromeInterface, replaces JavaScript alert and confirm with native dialogs, and shows
 * full-screen custom views such as video. onShowCustomView and onHideCustomView share mCustomView
 * and customViewCallback. Showing hides the WebView and places the view in the container; hiding
 * reverses this and then notifies the saved callback. Only one custom view is shown at a time.
 */
package jp.belmelia.android.katsuuramate.client;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import jp.belmelia.android.katsuuramate.util.Log;

/**
 * WebView拡張クラス
 * 
 */
public class CustomWebChromeClient extends WebChromeClient {

	private final String TAG = getClass().getName();

	/**
	 * The custom view now shown in the container, or null; while it is non-null, onShowCustomView
	 * refuses any further view.
	 */
	private View mCustomView;
	private FrameLayout customViewContainer;
	private WebView webView;
	/**
	 * Callback for the shown view, kept so onHideCustomView can report the view as hidden and then
	 * clear it.
	 */
	private CustomViewCallback customViewCallback;
	
	/**
	 * Webメインクライアントインタフェース
	 * 
	 */
	public interface WebChromeInterface {
		/**
		 * ファイルチューザーをオープンする
		 * 
		 * @param callback ValueCallback
		 * @param accept acceptType
		 * @param capture capture
		 */
		void openFileChooser(ValueCallback<Uri> callback, String accept, String capture);
	}

	private final Context mContext;
	private final WebChromeInterface mChromeListener;

	/**
	 * コンストラクタ
	 * 
	 * @param context Context
	 * @param listener WebChromeInterface
	 * @param customViewContainer
	 * @param webView
	 */
	public CustomWebChromeClient(Context context, WebChromeInterface listener, FrameLayout customViewContainer, WebView webView) {
		this.mContext = context;
		this.mChromeListener = listener;
		this.customViewContainer = customViewContainer;
		this.webView = webView;
	}

	// Android 4.1
	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
	    Log.v(TAG, "openFileChooser:4.1 [" + uploadMsg + "/" + acceptType + "/" + capture + "]");
	    if (mChromeListener != null) {
	        mChromeListener.openFileChooser(uploadMsg, acceptType, capture);
	    }
	}
	
	// For Android 3.0+
	public void openFileChooser( ValueCallback<Uri> uploadMsg, String acceptType ) {
		Log.v(TAG, "openFileChooser:3.0 [" + uploadMsg + "/" + acceptType + "]");
		openFileChooser(uploadMsg, acceptType, "");
	}

	// for Android < 3.0
	public void openFileChooser(ValueCallback<Uri> uploadMsg) {
		Log.v(TAG, "openFileChooser:<3.0 [" + uploadMsg + "]");
		openFileChooser(uploadMsg, "", "");
	}

	/**
	 * JasvaScriptのアラート表示を捕獲
	 * 
	 * @param view WebView
	 * @param url 要求URL
	 * @param message 表示メッセージ
	 * @param result JsResult
	 */
	@Override
	public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
		Log.v(TAG, "onJsAlert view:[" + view.getTitle() + "]/url:[" + url + "]/message:[" + message + "]/result:["+result.toString()+"]");
		// A null message is confirmed at once with no dialog, so the page's alert call returns.
		if (message == null) {
			result.confirm();
			return true;
		}

		// Every way out of the dialog settles the JsResult: the button confirms, and back or
		// outside-touch cancels. Returning true tells the WebView the alert is handled here, and
		// the page waits until one of these runs.
		AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
		dialog.setMessage(message);
		dialog.setPositiveButton("はい", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				result.confirm();
			}
		});
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				result.cancel();
			}
		});
		dialog.create().show();

		return true;
	}

	/**
	 * JasvaScriptの確認ダイアログ表示を捕獲
	 * 
	 * @param view WebView
	 * @param url 要求URL
	 * @param message 表示メッセージ
	 * @param result JsResult
	 */
	@Override
	public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
		Log.v(TAG, "onJsConfirm view:[" + view.getTitle() + "]/url:[" + url + "]/message:[" + message + "]/result:["+result.toString()+"]");

		// Same pattern as onJsAlert, but a null message gets no special case, and both the
		// negative button and cancellation resolve the confirm as false.
		AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
		dialog.setMessage(message);
		dialog.setPositiveButton("はい", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				result.confirm();
			}
		});
		dialog.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				result.cancel();
			}
		});
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				result.cancel();
			}
		});
		dialog.create().show();

		return true;
	}
	
    @Override
    public void onShowCustomView(final View view, CustomViewCallback callback) {
      // The superclass call runs before the duplicate check, so it also happens for views that are
      // then refused.
      super.onShowCustomView(view, callback);
      
      // if a view already exists then immediately terminate the new one
      if (mCustomView != null) {
        // A second view is refused by telling its own callback it was hidden; the first view and
        // its saved callback stay as they are.
        callback.onCustomViewHidden();
        return;
      }

      // The cast and getChildAt(0) need view to be a FrameLayout with at least one child; that
      // child gets the back-key handler.
      FrameLayout frame = (FrameLayout)view;
      View focus = frame.getChildAt(0);
      view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 
          FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));

      // Back key down on the child closes the custom view through onHideCustomView and consumes
      // the event; key up and other keys pass through.
      focus.setOnKeyListener(new View.OnKeyListener() {
          @Override
          public boolean onKey(View v,int keyCode,KeyEvent event){
              if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
                  onHideCustomView();
                  return true;
              }
              return false;
          }
      });
      
      mCustomView = view;
      // The container is made black and raised above its siblings and the WebView is hidden before
      // the view is added, so the view fills a black full-screen area.
      customViewContainer.setBackgroundColor(Color.BLACK);
      customViewContainer.bringToFront();
      webView.setVisibility(View.GONE);
      customViewContainer.setVisibility(View.VISIBLE);
      customViewContainer.addView(mCustomView);
      // Saved only after the view is accepted, so a refused view never replaces the callback of
      // the one on screen.
      customViewCallback = callback;
    }

    
    @Override
    public void onHideCustomView() {
        super.onHideCustomView();
        customViewContainer.removeView(mCustomView);
        // Clearing mCustomView lets the next onShowCustomView be accepted.
        mCustomView = null;
        webView.setVisibility(View.VISIBLE);
        customViewContainer.setVisibility(View.GONE);
        // The null check and reset mean repeated hide calls notify the callback only once.
        if (customViewCallback != null) {
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
        }
    }
}
