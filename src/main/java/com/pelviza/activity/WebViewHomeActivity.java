/*
 * Hosts the home page in a full-screen WebView and bridges it to native screens. onCreate enables
 * JavaScript and DOM storage, exposes JsBridge as "android", loads the page, hands this activity
 * to ScanActivity and RemoteCanvasActivity, starts the shared Cldauth link and checks for an
 * update. JsBridge turns page calls into RemoteCanvasActivity or ScanActivity launches on the UI
 * thread, and onActivityResult returns the scan's code and value to the page's onScanResult.
 */
package com.pelviza.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;
import com.pelviza.Interface.WebViewLoadInterface;
import com.pelviza.Interface.WebViewResetBtnInterface;
import com.pelviza.cldauth.CldauthHolder;
import com.pelviza.maxviewer.MaxviewerUpdate;
import com.pelviza.utils.constants;
import com.pelviza.websocket.ConnectParseBean;

import org.json.JSONObject;

/**
 * The start screen: the home page in a WebView. The page opens a desktop through
 * android.connect(json), a shared one through android.shareConnect(json), and the QR scanner
 * through android.scan(); a scan result comes back as
 * onScanResult(code, data).
 */
public class WebViewHomeActivity extends Activity implements WebViewLoadInterface, WebViewResetBtnInterface {

    private static final String TAG = "WebViewHomeActivity";
    /**
     * Request code of the scanner; results for other codes are ignored.
     */
    private static final int REQUEST_SCAN = 1;

    private WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // With a WebViewClient set, links open inside this WebView rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new JsBridge(), "android");
        setContentView(webView);
        webView.loadUrl(constants.Home_Page_Url);

        // Both screens get this activity; each of its two callbacks reloads the page.
        ScanActivity.setInterFace(this);
        RemoteCanvasActivity.resetWebViewBtn(this);

        CldauthHolder.CldauthGet().connect();

        MaxviewerUpdate update = new MaxviewerUpdate(this);
        // A downloaded update file is installed at once; only when there is none is the update
        // config checked.
        if (update.checkUpdateFile()) {
            update.install();
        } else {
            update.checkUpdateConfig();
        }
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public void updateLoad() {
        webView.reload();
    }

    @Override
    public void resetBtn() {
        webView.reload();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other requests, or a result without data, leave the page untouched.
        if (requestCode != REQUEST_SCAN || data == null) {
            return;
        }
        // 111 a TV's id, 16 a share code, 17 a channel number
        String value = data.getStringExtra("tvUUID");
        // The first extra present wins, in the order tvUUID, shareConnect, channelNumber.
        if (value == null) {
            value = data.getStringExtra("shareConnect");
        }
        if (value == null) {
            value = data.getStringExtra("channelNumber");
        }
        Log.i(TAG, "scan result " + resultCode);
        // quote turns the value into a JavaScript string literal, so quotes in it cannot break the
        // call; e.g. code 16 and value abc give onScanResult(16,"abc").
        webView.evaluateJavascript("onScanResult(" + resultCode + "," + JSONObject.quote(value) + ")", null);
    }

    /** Called by the page on the WebView's own thread, so the screens start on the main one. */
    class JsBridge {

        @JavascriptInterface
        public void connect(String json) {
            open(json, false);
        }

        /** A desktop shared by its owner: the same JSON, opened as a shared session. */
        @JavascriptInterface
        public void shareConnect(String json) {
            open(json, true);
        }

        /**
         * Malformed JSON makes Gson throw before any screen starts; otherwise the bean goes out as
         * "parameter" with the share flag as "ShareConnect".
         */
        private void open(String json, boolean share) {
            Log.i(TAG, share ? "shareConnect" : "connect");
            ConnectParseBean bean = new Gson().fromJson(json, ConnectParseBean.class);
            final Intent intent = new Intent(WebViewHomeActivity.this, RemoteCanvasActivity.class);
            intent.putExtra("parameter", bean);
            intent.putExtra("ShareConnect", share);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startActivity(intent);
                }
            });
        }

        @JavascriptInterface
        public void scan() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The scanner's code and value return through onActivityResult under
                    // REQUEST_SCAN.
                    startActivityForResult(new Intent(WebViewHomeActivity.this, ScanActivity.class), REQUEST_SCAN);
                }
            });
        }
    }
}
