package com.amazon.kso.blackbird.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.amazon.android.webkit.AmazonWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    /**
     * Robolectric's WebView records loadUrl without fetching anything, so nothing needs to listen
     * on this address.
     */
    private static final String PAGE = "http://127.0.0.1:18089/landing";

    /**
     * Uri.encode escapes the page URL's ':', '/' and '?', so it stays one url query parameter, and
     * getQueryParameter decodes it back to the same string.
     */
    private static Intent intentFor(String url) {
        return new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .setData(Uri.parse("blackbird://webview?url=" + Uri.encode(url)));
    }

    /** The page in ?url= loads, and exitWebView() from the page closes the activity. */
    @Test
    public void loadsThePageAndExitsFromIt() throws Exception {
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intentFor(PAGE)).setup().get();
        WebView webView = findWebView(activity);
        ShadowWebView shadow = shadowOf(webView);
        // Matching PAGE shows the activity passed the decoded url parameter to loadUrl unchanged.
        assertEquals(PAGE, shadow.getLastLoadedUrl());

        Object pageInterface = shadow.getJavascriptInterface("BlackbirdWebViewInterfaces");
        // getDeclaredMethod finds exitWebView whatever its access, and setAccessible lets the call
        // go through even if the method or its class isn't public.
        java.lang.reflect.Method exit = pageInterface.getClass().getDeclaredMethod("exitWebView");
        exit.setAccessible(true);
        exit.invoke(pageInterface);
        assertTrue(activity.isFinishing());
    }

    /** A failed load, and a URL that is not http(s), show the error dialog. */
    @Test
    public void failedLoadShowsTheErrorDialog() {
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intentFor(PAGE)).setup().get();
        WebView webView = findWebView(activity);
        // Calls the client's onReceivedError by hand, with -2 (WebViewClient.ERROR_HOST_LOOKUP)
        // and PAGE as the failing URL. The wrapper AmazonWebView installs hands this on to the
        // activity's own client.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "host lookup", PAGE);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // The exact wording is compared, so changing the error text changes this check.
        assertEquals("The page could not be loaded.", shadowOf(dialog).getMessage().toString());

        // Clears the first case's dialog, so the check below can only pass on a dialog the second
        // activity shows.
        ShadowAlertDialog.reset();
        // The activity is only built, because the check is just that a dialog appears for a file:
        // URL.
        Robolectric.buildActivity(WebViewActivity.class, intentFor("file:///etc/passwd")).setup();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** AlexaLaunchedActivity hands its intent on to WebViewActivity. */
    @Test
    public void alexaLaunchHandsOnToTheWebView() {
        ActivityController<AlexaLaunchedActivity> controller =
                Robolectric.buildActivity(AlexaLaunchedActivity.class, intentFor(PAGE)).setup();
        // getNextStartedActivity gives the earliest intent the activity started, so
        // WebViewActivity must be the first activity AlexaLaunchedActivity starts.
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        // The url parameter still decodes to PAGE, so the data Uri was passed on with its query
        // intact.
        assertEquals(PAGE, started.getData().getQueryParameter("url"));
    }

    /**
     * This relies on the content view's first child being the AmazonWebView and that view's first
     * child being the WebView. Any other layout or view order makes a cast fail.
     */
    private static WebView findWebView(WebViewActivity activity) {
        android.view.ViewGroup content = activity.findViewById(android.R.id.content);
        return (WebView) ((AmazonWebView) content.getChildAt(0)).getChildAt(0);
    }
}
