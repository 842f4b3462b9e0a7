// Stand-in for the device web-view library (com.amazon.android.webkit), which no registry serves:
// it hands on to android.webkit, with only the members the app calls.
package com.amazon.android.webkit;

import android.content.Context;
import android.os.Bundle;

/** Sets up the web-view engine; the android.webkit engine needs no set-up of its own. */
public class AmazonWebKitFactory {
    private final AmazonCookieManager mCookieManager = new AmazonCookieManager();

    public boolean isRenderProcess(Context context) {
        return false;
    }

    public void initialize(Context context) {
    }

    public AmazonCookieManager getCookieManager() {
        return mCookieManager;
    }

    public void initializeWebView(AmazonWebView webView, int backgroundColor, boolean privateBrowsing, Bundle extras) {
    }
}
