// Stand-in for the device web-view library (com.amazon.android.webkit), which no registry serves:
// it hands on to android.webkit, with only the members the app calls.
package com.amazon.android.webkit;

import android.content.Context;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/** The device web view: a View around an android.webkit.WebView. */
public class AmazonWebView extends FrameLayout {
    private final WebView mWebView;
    private final AmazonWebSettings mSettings;

    public AmazonWebView(Context context) {
        super(context);
        mWebView = new WebView(context);
        mSettings = new AmazonWebSettings(mWebView.getSettings());
        addView(mWebView);
    }

    public AmazonWebSettings getSettings() {
        return mSettings;
    }

    public void setWebViewClient(final AmazonWebViewClient client) {
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                AmazonWebResourceResponse response = client.shouldInterceptRequest(AmazonWebView.this, url);
                return response == null ? null : response.toWebResourceResponse();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return client.shouldOverrideUrlLoading(AmazonWebView.this, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                client.onReceivedError(AmazonWebView.this, errorCode, description, failingUrl);
            }
        });
    }

    public void setWebChromeClient(final AmazonWebChromeClient client) {
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Each console line reaches the client as an empty AmazonConsoleMessage, so its
                // text never arrives here. The device library's console message carries the page's
                // line.
                return client.onConsoleMessage(new AmazonConsoleMessage());
            }
        });
    }

    public void loadUrl(String url) {
        mWebView.loadUrl(url);
    }

    public void addJavascriptInterface(Object object, String name) {
        mWebView.addJavascriptInterface(object, name);
    }

    public void setInitialScale(int scale) {
        mWebView.setInitialScale(scale);
    }

    public void setVerticalScrollbarOverlay(boolean overlay) {
        mWebView.setVerticalScrollbarOverlay(overlay);
    }

    @Override
    public void setBackgroundColor(int color) {
        mWebView.setBackgroundColor(color);
    }

    public boolean canGoBack() {
        return mWebView.canGoBack();
    }

    public void goBack() {
        mWebView.goBack();
    }

    public void clearView() {
        mWebView.clearView();
    }

    public void clearHistory() {
        mWebView.clearHistory();
    }

    public void pauseTimers() {
        mWebView.pauseTimers();
    }

    public void resumeTimers() {
        mWebView.resumeTimers();
    }

    public void onPause() {
        mWebView.onPause();
    }

    public void onResume() {
        mWebView.onResume();
    }

    public void destroy() {
        mWebView.destroy();
    }
}
