/*
 * Shows a web page inside a fragment and connects it to the app's navigation bar, progress
 * spinner, history and file picker. onActivityCreated looks up the views, configures the WebView,
 * installs a custom WebViewClient and WebChromeClient, exposes a JavaScript bridge, and then loads
 * the URL passed in the arguments. The two clients call back into this fragment through the
 * interface methods: historyPush records URLs, showWebProgress and hideWebProgress drive the
 * spinner, and openFileChooser starts an image picker. onStop detaches the client and blanks the
 * page, and onResume reattaches it and reloads the URL the client reports. The back key walks the
 * URL stack before the host gets to handle it.
 */
package jp.belmelia.android.katsuuramate.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Stack;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.client.CustomWebChromeClient;
import jp.belmelia.android.katsuuramate.client.CustomWebViewClient;
import jp.belmelia.android.katsuuramate.client.JavascriptInterface.NavigationBarJavaScriptInterface;
import jp.belmelia.android.katsuuramate.util.Log;
import jp.belmelia.android.katsuuramate.util.UserAgentUtil;
import jp.belmelia.android.katsuuramate.util.Utility;
import jp.belmelia.android.katsuuramate.view.NavigationBar;

/**
 * Webを読み込むフラグメント
 *
 */
public class WebScreenFragment extends BaseFragment
   implements CustomWebViewClient.WebScreenInterface, CustomWebChromeClient.WebChromeInterface {
     /**
      * Fully qualified class name, used as the log tag for the history and progress messages.
      */
     private static final String TAG = WebScreenFragment.class.getName();

    /** WebViewClient */
    private CustomWebViewClient webViewClient;
    /** WebChromeClient */
    private CustomWebChromeClient webChromeClient;
    /** WebView */
    private WebView webView;
    /** NavigationBar */
    private NavigationBar navigationBar;
    /** NavigationBar JavaScript Interface */
    private NavigationBarJavaScriptInterface navigationBarJSInterface;
    /** Progress */
    private ImageView spinner;
    /* ファイルパスコールバック */
    private ValueCallback<Uri> mUploadMessage;
    /** URL履歴Stack */
    private Stack<String> historyStack = new Stack<String>();

    /**
     * Set from the BACK argument and kept in a field so that resetNavigationBar can add the close
     * button again after the bar is cleared.
     */
    private boolean enableBackButton = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.webscreen, container, false);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The client is detached before the blank page is loaded, so the empty load is not
        // reported to the custom client's callbacks.
        if (webViewClient != null) {
            webView.setWebViewClient(null);
            // 表示中のページを空にする
            webView.loadData("", "text/html; charset=utf-8", "UTF-8");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The URL comes from the client, and a page blanked in onStop is reloaded from it; a null
        // or empty value leaves the WebView as it is.
        String loadUrl = webViewClient.getLoadUrl();
        if (loadUrl != null && loadUrl.length() > 0) {
            // The client is attached again before loading, because onStop set it to null.
            webView.setWebViewClient(webViewClient);
            webView.loadUrl(loadUrl);
        }
    }

    @Override
    public void onDestroy() {
        // The client is created in onActivityCreated, so it can still be null if the fragment is
        // destroyed before that point.
        if (webViewClient != null)
            webViewClient.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // ナビゲーションバー設定
        this.navigationBar = (NavigationBar)getView().findViewById(R.id.navigationBar);

        WebView _wv = (WebView)getView().findViewById(R.id.layout_webview);
        this.webView = _wv;
        this.webView.setFocusable(true);
        this.webView.setScrollContainer(true);
        this.webView.setHorizontalScrollBarEnabled(false);
        this.webView.setVerticalScrollBarEnabled(true);
        this.webView.setVerticalFadingEdgeEnabled(false);
        this.webView.setVerticalScrollbarOverlay(true);
        this.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // アプリUserAgent設定
        WebSettings webSettings = _wv.getSettings();
        // The user agent string is built by the app's own utility from the activity and this
        // WebView, so pages can recognise requests coming from the app.
        webSettings.setUserAgentString(UserAgentUtil.getApplicationUserAgentString(getActivity(), _wv));
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setSupportZoom(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDomStorageEnabled(true); // for HTML5
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSavePassword(true);
        webSettings.setSaveFormData(true);
        webSettings.setLightTouchEnabled(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setAppCacheEnabled(true);

        // ==========================================================================
        // WebViewClient作成・設定
        // ==========================================================================
        webViewClient = new CustomWebViewClient(getActivity(), this);
        webView.setWebViewClient(webViewClient);

        // WebChromeClient設定
        webChromeClient = new CustomWebChromeClient(getActivity(), this,
                ((FrameLayout)getView().findViewById(R.id.customViewContainer)),
                ((WebView)getView().findViewById(R.id.layout_webview)));
        // The chrome client gets the container for custom views (such as full-screen video) and
        // the same WebView, found again by its id.
        webView.setWebChromeClient(webChromeClient);

        navigationBarJSInterface = new NavigationBarJavaScriptInterface(getActivity(), getTag(), this);
        navigationBarJSInterface.setNavigationBar(navigationBar);
        navigationBarJSInterface.setWebView(webView);
        // Page scripts reach the bridge as the global object NavigationBar; it holds the fragment
        // tag, the bar and the WebView so it can change them.
        webView.addJavascriptInterface(navigationBarJSInterface, "NavigationBar");

        // プログレス設定
        this.spinner = ((ImageView)getView().findViewById(R.id.spinner));

        {
            // A missing argument bundle is replaced by an empty one, so getString returns null and
            // getBoolean returns false below.
            Bundle data = getArguments();
            if (data == null) {
                data = new Bundle();
            }

            /*
             * WebScreenFragmentでsetArgumentsにより処理渡される値は以下の２つ
             * URL と BACK
             * 
             * URL:指定されたアドレスをwebViewにロードする
             * BACK:アクションバーに戻るボタンを表示させるかどうか
             */
            String url = data.getString("URL");
            if (url != null) {
                // /で始まる場合は相対URLとみなして、Base URLを付与
                if (url.startsWith("/")) {
                    // A relative path is made absolute, e.g. "/news" becomes the base URL followed
                    // by "/news".
                    url = Utility.getBaseUrl(getActivity()) + url;
                }

                webView.loadUrl(url);
            }

            // バックボタン有効化
            enableBackButton = data.getBoolean("BACK", false);
            // The close button finishes the whole hosting activity instead of going back in the
            // web history.
            if (enableBackButton) {
                navigationBar.showCloseButton(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        getActivity().finish();
                    }

                });
            }
        }

    }

    /**
     * ナビゲーションバーをリセットする
     */
    @Override
    public void resetNavigationBar() {
        // reset removes the close button along with everything else, so it is shown again here
        // when BACK was requested.
        navigationBar.reset();

        // バックボタン有効化
        if (enableBackButton) {
            navigationBar.showCloseButton(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }

            });
        }
    }

    /*
     * (非 Javadoc)
     * 
     * @see jp.belmelia.android.katsuuramate.client.CustomWebViewClient.
     * WebScreenInterface #gotoOfficialInvite(int, java.lang.String)
     */
    @Override
    public void gotoOfficialInvite(int sameInviteRequest, String officialInviteUserId) {
        Bundle args = new Bundle();
        args.putInt("GROUP_ID", sameInviteRequest);
        args.putString("GROUP_UUID", officialInviteUserId);

    }

    /**
     * 新しい値を指定したUrlを表示する
     * @param url
     */
    public void gotoUrl(String url) {
        // The WebView exists only after onActivityCreated, so earlier calls are ignored.
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    /*
     * (非 Javadoc)
     * 
     * @see jp.belmelia.android.katsuuramate.client.CustomWebViewClient.
     * WebScreenInterface#historyPush(java.lang.String)
     */
    @Override
    public void historyPush(String url) {
        Log.v(TAG, "History Push: " + url);
        // Called by the web client; the most recent URL ends up on top of the stack.
        historyStack.push(url);
    }

    /**
     * URLをスタックから取り出す
     * @return
     */
    public String historyPop() {
        // Returns null on an empty stack instead of letting Stack.pop throw EmptyStackException.
        if (historyStack.empty()) {
            return null;
        }
        String ret = historyStack.pop();
        Log.v(TAG, "History Pop: " + ret);

        return ret;
    }

    /**
     * 前の履歴があるかないかを返す
     * @return
     */
    public boolean historyCanBack() {
        return !historyStack.empty();
    }

    /**
     * 履歴をもとに戻す
     */
    public void historyBack() {
        if (historyStack.empty()) {
            return;
        }

        // Loads the URL pushed most recently and removes it from the stack.
        String url = historyPop();
        webView.loadUrl(url);
    }

    @Override
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        // ファイル選択のリクエストコード: 201
        mUploadMessage = uploadMsg;
        // The picker offers openable content of any image type.
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        // Request code 201 is the code onActivityResult checks to route the picked file back to
        // the page.
        startActivityForResult(Intent.createChooser(i, "title"), 201);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 201) {
            // A result with no pending callback is dropped.
            if (null == this.mUploadMessage)
                return;
            Uri result = null;
            // A cancelled pick or a missing intent sends null, so the page's upload request still
            // finishes.
            if (intent == null || resultCode != Activity.RESULT_OK)
                result = null;
            else
                result = intent.getData();
            if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(result);
                // The callback is cleared so that a second result cannot be delivered to it.
                mUploadMessage = null;
            }
        } else if (requestCode == 200) {
            // Request code 200 is only logged and is otherwise not handled.
            Log.d(TAG, "onActivityResult SOUNDFORM " + resultCode);
        }
    }

    /**
     * Returns true when the press was used to go back one page, and false when the stack is empty
     * so the caller handles the key itself.
     */
    public boolean onBackButtonPressed() {
        if (historyCanBack()) {
            historyBack();
            return true;
        }

        return false;
    }

    /**
     * プログレスバーを取得する
     * @return
     */
    public ImageView getSpinner() {
        return spinner;
    }

    /**
     * プログレスバーを表示して、アニメーションを開始する
     */
    @Override
    public void showWebProgress() {
        getSpinner().setVisibility(View.VISIBLE);
        // The spinner image must hold an AnimationDrawable, or this cast throws; the start is
        // posted to the looper so it runs after the visibility change.
        final AnimationDrawable animation = (AnimationDrawable)getSpinner().getDrawable();
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (animation != null) {
                    animation.start();
                }
            }
        });

    }

    /**
     * プログレスバーを非表示にして、アニメーションを停止する
     */
    @Override
    public void hideWebProgress() {
        getSpinner().setVisibility(View.GONE);
        // The animation is stopped as well as hidden, so it does not keep running while the
        // spinner is gone.
        AnimationDrawable animation = (AnimationDrawable)getSpinner().getDrawable();
        if (animation != null) {
            animation.stop();
        }
        Log.v(TAG, "hideWebProgress : GONE");
    }

}
