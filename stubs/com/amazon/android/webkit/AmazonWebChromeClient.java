// Stand-in for the device web-view library (com.amazon.android.webkit), which no registry serves:
// it hands on to android.webkit, with only the members the app calls.
package com.amazon.android.webkit;

public class AmazonWebChromeClient {
    public boolean onConsoleMessage(AmazonConsoleMessage consoleMessage) {
        return false;
    }
}
