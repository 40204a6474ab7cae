/*
 * Shows a dialog that holds a WebView and a close button that dismisses it. JavaScript is on,
 * while zoom, multiple windows and windows opened by script are off. Callers build the dialog,
 * then pass a URL to setUrl, which expands it and loads it.
 */
package jp.belmelia.android.katsuuramate.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.util.Log;
import jp.belmelia.android.katsuuramate.util.StringUtil;
import jp.belmelia.android.katsuuramate.util.UserAgentUtil;
import jp.belmelia.android.katsuuramate.util.Utility;

public class WebViewDialog extends Dialog {

    private WebView mWebView;
    private ImageButton mCloseButton;

    public WebViewDialog(Context context) {
        super(context);
        init();
    }

    public WebViewDialog(Context context, int theme) {
        super(context, theme);
        init();
    }

    public WebViewDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init();
    }

    private void init(){
        setContentView(R.layout.webview_dialog);
        mWebView = (WebView)findViewById(R.id.dialogWebView);
        mWebView.setHorizontalScrollBarEnabled(false);
        WebSettings settings = mWebView.getSettings();
        // Keeps the WebView's default user agent and appends the app's own string after a space,
        // so servers see both.
        settings.setUserAgentString(String.format("%s %s", settings.getUserAgentString(), UserAgentUtil.getApplicationUserAgentString(getContext())));
        settings.setSupportZoom(false);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setLoadWithOverviewMode(false);
        settings.setUseWideViewPort(false);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        mCloseButton = (ImageButton)findViewById(R.id.closeButton);
        // Uses dismiss rather than cancel, so a cancel listener passed to the constructor is not
        // called by this button.
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                WebViewDialog.this.dismiss();
            }
        });
    }

    /**
     * StringUtil.expandUrl may return null, and then nothing is loaded. A result that starts with
     * a slash is a path on the app's base URL, so /help becomes the base URL followed by /help.
     */
    public void setUrl(String url){
        Log.trace();
        url = StringUtil.expandUrl(url);
        if(url == null)return;
        if(url.startsWith("/")){
            url = Utility.getBaseUrl(getContext())+url;
        }
        mWebView.loadUrl(url);
    }

}
