// Stand-in for the device web-view library (com.amazon.android.webkit), which no registry serves:
// it hands on to android.webkit, with only the members the app calls.
package com.amazon.android.webkit;

import android.webkit.WebResourceResponse;

import java.io.InputStream;

public class AmazonWebResourceResponse {
    private final WebResourceResponse mResponse;

    public AmazonWebResourceResponse(String mimeType, String encoding, InputStream data) {
        mResponse = new WebResourceResponse(mimeType, encoding, data);
    }

    WebResourceResponse toWebResourceResponse() {
        return mResponse;
    }
}
