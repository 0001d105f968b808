/*
 * Shows a web page in a WebView under a title bar. onCreate reads the title and URL extras, then
 * initWebView applies settings, starts loading the URL and installs clients that keep links inside
 * this WebView and log page and console events. Back, from the title-bar arrow or the hardware
 * key, steps through the WebView history before closing the screen. onDestroy detaches and
 * destroys the WebView.
 */
package com.privizo.ui.activity;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.privizo.R;
import com.privizo.util.NetworkUtils;
import com.privizo.ui.control.BaseActivity;

import java.util.Locale;

public class WebViewActivity extends BaseActivity {

    private static String TAG = "WebView";
    private WebView webView;
    private ImageView backButton;
    private TextView titleView;
    private String url;
    private String title;

    private void initWebView() {
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setPluginState(WebSettings.PluginState.ON);
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);
        ws.setSupportZoom(true);
        ws.setBuiltInZoomControls(true);
        ws.setDisplayZoomControls(false);
        // Local file access is off, including for pages loaded from file URLs.
        ws.setAllowFileAccess(false);
        ws.setAllowFileAccessFromFileURLs(false);
        ws.setAllowUniversalAccessFromFileURLs(false);
        ws.setJavaScriptCanOpenWindowsAutomatically(true);
        ws.setLoadsImagesAutomatically(true);
        ws.setDefaultTextEncodingName("utf-8");
        // The cache mode is chosen once, from network availability at setup time, and is not
        // changed later.
        if (NetworkUtils.isNetworkAvailable()) {
            // 当有网络的时候默认使用缓存
            ws.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            // 没有网络时优先使用缓存
            ws.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        ws.setDomStorageEnabled(true);
        ws.setDatabaseEnabled(true);
        // The load starts here, before the clients below are attached; reload then requests the
        // current page again.
        webView.loadUrl(url);
        webView.reload();
        /**
         * 访问、加载网页
         */
        webView.setWebViewClient(new WebViewClient() {

            // Below API 24 links come here: loads the link in this same WebView and reports it as
            // handled, as the overload below does.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // On API 24 and newer, where this overload is called, the check on 21 passes and
                // the request's URL is loaded in this WebView.
                if (Build.VERSION.SDK_INT >= 21) {
                    webView.loadUrl(request.getUrl().toString());
                } else {
                    webView.loadUrl(request.toString());
                }
                Log.d(TAG, request.toString());
                // Returning true tells the WebView the navigation was handled, since loadUrl has
                // already been called.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(TAG, "onPageFinished: " + url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d(TAG, "onPageStarted: " + url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Load errors are only logged; nothing is shown to the user.
                Log.e(TAG, "onReceivedError:" + request.toString());
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // Logs the failed URL together with the server's reason phrase.
                if (Build.VERSION.SDK_INT >= 21) {
                    Log.e(TAG, String.format("onReceivedHttpError: request = %s \n response = %s ", request.getUrl().toString(), errorResponse.getReasonPhrase()));
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Every page console message is logged at error level with its source line, and
                // returning true marks it as handled.
                Log.e(TAG, String.format(Locale.CHINA, "Line: % d, Message: %s", consoleMessage.lineNumber(), consoleMessage.message()));
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                Log.d(TAG, "onReceivedTitle: " + title);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view_layou);
        webView = findViewById(R.id.wv);

        backButton = findViewById(R.id.back);
        titleView = findViewById(R.id.tv_title);
        // Either extra may be absent, which gives null.
        title= getIntent().getStringExtra("title");
        url = getIntent().getStringExtra("URL");

        titleView.setText(title);
        initWebView();
            /**
             * 返回监听
             */
            backButton.setOnClickListener(v ->{
                // Same rule as the back key in onKeyDown: go back in history first, and close only
                // when there is none.
                if (webView.canGoBack()) {
                webView.goBack();
            } else {

                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // History is cleared, then the view is removed from its parent and destroyed; after this,
        // webView is null for any code that runs later.
        webView.clearHistory();

        ((ViewGroup) webView.getParent()).removeView(webView);
        webView.destroy();
        webView = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key only when the WebView has history to go back to; otherwise the
        // inherited handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();// 返回上一页面
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
