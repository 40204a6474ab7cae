/*
 * Drives a WebView's page loading, showing and hiding progress through WebScreenInterface and
 * recording history entries when leaving certain in-app paths. External, mailto and app-scheme
 * links get native handling. Failed or stalled pages are replaced with a bundled error page whose
 * retry link points at the failed URL. Each onPageStarted starts a watchdog thread; onPageFinished
 * and onReceivedError clear the shared timeout flag and currentLoadingUrl so the watchdog does
 * nothing, and a later start or onDestroy interrupts it.
 */
package jp.belmelia.android.katsuuramate.client;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.util.Log;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;
import jp.belmelia.android.katsuuramate.util.StringUtil;
import jp.belmelia.android.katsuuramate.util.Utility;

/**
 * WebView拡張クラス
 * 
 */
public class CustomWebViewClient extends WebViewClient {
    
    private final String TAG = getClass().getName();

    /**
     * URL of the last page that finished loading, returned by getLoadUrl; null until the first
     * onPageFinished.
     */
    private String loadUrl = null;

    private final Activity mActivity;
    private final Context mContext;
    private final ResourceUtil mResource;
    /**
     * True while a load is in progress, cleared when it finishes or fails; volatile because the
     * watchdog thread reads it after sleeping.
     */
    private volatile boolean timeout;
    /**
     * Watchdog for the most recent load, replaced on every onPageStarted.
     */
    private Thread timeoutThread;
    
    /**
     * URL now loading. The watchdog acts only while this still equals its own URL, so a watchdog
     * left over from an earlier load stays silent even if it was not interrupted.
     */
    private volatile String currentLoadingUrl;
    
    private final WebScreenInterface mWebScreenInterface;
    
    /**
     * WebView処理描画インタフェース
     */
    public interface WebScreenInterface {
        /**
         * 公式グループの招待画面への遷移を行う
         * 
         * @param groupId グループID
         * @param groupUuid グループUUID
         */
        void gotoOfficialInvite(int groupId, String groupUuid);
        
        /** プログレス表示 */
        void showWebProgress();
        
        /** プログレス非表示 */
        void hideWebProgress();
        
        /** ページ遷移時履歴管理 */
        void historyPush(String url);
        
        /** ナビゲーションバーリセット */
        void resetNavigationBar();
        
    }

    /**
     * コンストラクタ
     * 
     * @param parent 親スクリーン
     * @param webScreenInterface WebViewインタフェース
     */
    public CustomWebViewClient(Activity parent, WebScreenInterface webScreenInterface) {
        super();
        mActivity = parent;
        mContext = parent;
        timeout = true;
        mResource = new ResourceUtil(parent);
        mWebScreenInterface = webScreenInterface;
    }

    /**
     * タイムアウト監視スレッドを停止する
     */
    public void onDestroy() {
        // The interrupt wakes the sleeping watchdog, whose InterruptedException path ends without
        // touching the view.
        if( timeoutThread != null && timeoutThread.isAlive() ) {
            timeoutThread.interrupt();
        }
    }

    /**
     * WebViewがロードするページ要求が終了したことを捕獲する
     * 
     * @param view WebView
     * @param url リクエストURL
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        Log.d(TAG, "onPageFinished:["+url+"]");

        // Clearing both fields first disarms the watchdog for this load.
        timeout = false;
        currentLoadingUrl = null;

        loadUrl = url;
        view.requestFocus(View.FOCUS_DOWN);
        super.onPageFinished(view, url);
        
        hideWebProgress();
    }
    
    /**
     * 読み込んだページURLを引き渡す
     * 
     */
    public String getLoadUrl() {
        return loadUrl;
    }

    /**
     * ページのネットワーク接続が確定したことを捕獲する。
     * 
     * @param view WebView
     * @param url URL
     * @param favicon アイコン
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Log.d(TAG, "onPageStarted:["+url+"]");
        
        showWebProgress();
        // Compares the path of the WebView's reported URL with the path of the URL being started,
        // to decide whether to push a history entry.
        if( view != null && view.getUrl() != null ) {
            Uri current = Uri.parse(view.getUrl());
            Uri loading = Uri.parse(url);
            String cPath = current.getPath();
            String lPath = loading.getPath();
            Log.d(TAG, "Current = " + cPath + ", Loading = " + url);
            if( cPath != null ) {
                // Example: "/g/12/" to "/g/12/chat" pushes the current URL, but "/g/12/" to
                // "/g/34/" pushes nothing because both match the group pattern. The second rule
                // pushes from "/og/list" to anything but a group page or the same path.
                if( StringUtil.isPatternFind( cPath, "^(/g/\\d+/)$" ) &&
                        !StringUtil.isPatternFind( lPath, "^(/g/\\d+/)$" ) ) {
                    Log.d(TAG, "Match 1");
                    mWebScreenInterface.historyPush(current.toString());
                } else if( StringUtil.isPatternFind( cPath, "^(/og/list)$" ) &&
                        !StringUtil.isPatternFind( lPath, "^(/g/\\d+/)$" ) && !cPath.equals(lPath) ) {
                    Log.d(TAG, "Match 2");
                    mWebScreenInterface.historyPush(current.toString());
                }
            }
        }
        
        // Arms the watchdog for this url; any earlier watchdog still running is interrupted before
        // the new one starts.
        timeout = true;
        currentLoadingUrl = url;
        if( timeoutThread != null && timeoutThread.isAlive() ) {
            timeoutThread.interrupt();
        }
        timeoutThread = new Thread( new WebViewTimeoutRunnable(view, url) );
        timeoutThread.start();
        super.onPageStarted(view, url, favicon);
    }

    /**
     * WebViewがエラーを起こしたことを捕獲する
     * 
     * @param view WebView
     * @param errorCode エラーコード
     * @param description エラー内容
     * @param failingUrl リトライ時に利用する
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Log.d(TAG, "onReceivedError:[" + failingUrl +"]"+ description);
        super.onReceivedError(view, errorCode, description, failingUrl);
        hideWebProgress();
        // The error page is loaded with failingUrl as both base and history URL, so it stands in
        // place of the failed address.
        view.loadDataWithBaseURL(failingUrl, mResource.getStringObject(R.raw.error_page), "text/html", "utf-8", failingUrl);
        // Sets the retry link's href to failingUrl, escaped by toJsStringContent so the URL cannot
        // end the quoted JavaScript string.
        view.loadUrl("javascript:{document.getElementById('retry').href = '"+toJsStringContent(failingUrl)+"'};");
        // Clearing both fields disarms the watchdog just as a finished load does.
        currentLoadingUrl = null;
        timeout = false;
    }

    /**
     * URLをオーバーライドする
     * 
     * @param view WebView
     * @param url URL
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.d(TAG, "shouldOverrideUrlLoading:["+url+"]");
        
        if (StringUtil.isPatternFind(url, "/external/")) { //外部URLのオーバーライド
            Log.v(TAG, "shouldOverrideUrlLoading:external matched:["+url+"]");
            //外部URLの抽出：外部URL-Scheme + 外部URL パラメータを取得
            String ext_url = url.split("/external/")[1];
            Log.v(TAG, "ext_url:["+ext_url+"]");
            //URLの解釈
            Uri ext_uri= Uri.parse(ext_url);
            Intent ext_intent = new Intent(Intent.ACTION_VIEW, ext_uri);
            
            if( view != null ) {
                try {
                    mContext.startActivity(ext_intent);
                } catch (ActivityNotFoundException e) {
                    Log.d(TAG, "No activity for:["+ext_url+"]");
                }
                // The WebView is reloaded whether or not an app took the intent, and true is
                // returned so the WebView itself never navigates to the link.
                view.reload();
            }
            //ネイティブでの動作を行う
            return true;
        } else if (url.startsWith("mailto:")){
            //メールへの対応
            Log.v(TAG, "shouldOverrideUrlLoading:mailto matched:["+url+"]");
            // mailto links go to a mail app with ACTION_SENDTO and are handled like external
            // links, including the reload.
            Uri ext_uri= Uri.parse(url);
            Intent ext_intent = new Intent(Intent.ACTION_SENDTO, ext_uri);
            if( view != null ) {
                try {
                    mContext.startActivity(ext_intent);
                } catch (ActivityNotFoundException e) {
                    Log.d(TAG, "No activity for:["+url+"]");
                }
                view.reload();
            }
            //ネイティブでの動作を行う
            return true;
        }
        
        // The remaining checks are relative to the configured base URL; the app-scheme link is
        // rewritten to the base URL's official group list.
        String baseUrl = Utility.getBaseUrl(mContext);

        //アプリ内リンクは公式グループ一覧へ遷移する
        if (url.equals("katsuuramate://og/list")) {
            view.loadUrl(baseUrl + "/og/list");
            return true;
        }
        
        // Leaving the base URL resets the navigation bar, but the link still loads in the WebView.
        // A link to the base top "baseUrl/" (any case) returns true, so the current page stays.
        if( !url.startsWith(baseUrl) ) {
            //ナビゲーションバーのリセット
            mWebScreenInterface.resetNavigationBar();
        }
        
        //ベースURLのトップへの遷移ではViewの更新を行わない
        if (url.equalsIgnoreCase(baseUrl+"/")) return true;
        
        // WebViewへのオーバライド表示
        return super.shouldOverrideUrlLoading(view, url);
    }
    
    private void showWebProgress() {
        if( mWebScreenInterface != null ) {
            mWebScreenInterface.showWebProgress();
        }
    }
    
    private void hideWebProgress() {
        if( mWebScreenInterface != null ) {
            mWebScreenInterface.hideWebProgress();
        }
    }

    private static String toJsStringContent(String value) {
        // String.valueOf turns null into the text "null" rather than throwing.
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length() * 2);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }
    
    /**
     * Watchdog for one load: it sleeps three minutes, and if the load is still marked in progress
     * and currentLoadingUrl still equals its url, it stops the WebView and shows the error page on
     * the UI thread.
     */
    private class WebViewTimeoutRunnable implements Runnable {

        private final String url;
        private final WebView view;
        
        public WebViewTimeoutRunnable(WebView view, String url) {
            this.url = url;
            this.view = view;
        }

        @Override
        public void run() {
            try {
                //WebViewタイムアウト回避時間：3分
                Thread.sleep(1000 * 60 * 3);
                // Example: if the user starts A and then B, a leftover watchdog for A finds
                // currentLoadingUrl equal to B and does nothing.
                if( timeout && url.equals(currentLoadingUrl) ) {
                    Log.v(TAG, "Timeout URL = " + url);
                    // WebView methods are called on the UI thread, so the work is posted with
                    // runOnUiThread; the retry link is filled in the same way as in
                    // onReceivedError.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            view.stopLoading();
                            view.loadDataWithBaseURL(url, mResource.getStringObject(R.raw.error_page), 
                                    "text/html", "utf-8", url);
                            view.loadUrl("javascript:{document.getElementById('retry').href = '"+toJsStringContent(url)+"'};");
                        }
                    });
                }
            } catch (InterruptedException e) {
                // An interrupt means a later load started or onDestroy ran, so the watchdog just
                // ends.
                Log.trace();
            }
        }
    }

}
