// Stand-in for the device web-view library (com.amazon.android.webkit), which no registry serves:
// it hands on to android.webkit, with only the members the app calls.
package com.amazon.android.webkit;

/** Callbacks of the device web view; the defaults let the view do its own loading. */
public class AmazonWebViewClient {
    public AmazonWebResourceResponse shouldInterceptRequest(AmazonWebView view, String url) {
        return null;
    }

    public boolean shouldOverrideUrlLoading(AmazonWebView view, String url) {
        return false;
    }

    public void onReceivedError(AmazonWebView view, int errorCode, String description, String failingUrl) {
    }
}
