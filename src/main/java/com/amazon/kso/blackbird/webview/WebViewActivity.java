package com.amazon.kso.blackbird.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.amazon.android.webkit.AmazonConsoleMessage;
import com.amazon.android.webkit.AmazonWebChromeClient;
import com.amazon.android.webkit.AmazonWebKitFactories;
import com.amazon.android.webkit.AmazonWebKitFactory;
import com.amazon.android.webkit.AmazonWebResourceResponse;
import com.amazon.android.webkit.AmazonWebSettings;
import com.amazon.android.webkit.AmazonWebView;
import com.amazon.android.webkit.AmazonWebViewClient;
import com.amazon.kso.blackbird.R;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.metrics.BlackbirdMetrics;
import com.amazon.kso.blackbird.metrics.Metrics;

import java.io.IOException;
import java.net.URISyntaxException;

/**
 * Activity that loads the URL given in the launching intent into a web view.
 */
public class WebViewActivity extends Activity
{
    private static final String TAG = WebViewActivity.class.getSimpleName();

    private static final String LOCAL_SCHEME = "local://";
    private static final String HTTP_SCHEME = "http";
    private static final String HTTPS_SCHEME = "https";

    /** The Intent query parameter name of the URL to load. */
    private static final String INTENT_URL_QUERY_PARAM = "url";

    private static boolean sFactoryInit = false;

    /** The AmazonWebView used for loading web pages into the View. */
    private AmazonWebView mWebView;

    // -----------------------------------------------------------------------------------------
    // Interface
    // -----------------------------------------------------------------------------------------

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        final long startOnCreateNano = System.nanoTime();

        super.onCreate(savedInstanceState);

        Metrics.init(getApplicationContext());

        final Intent intent = getIntent();

        // Get the URL to load -- log an error and show an error dialog, which will finish() the activity on dismiss, if the URL is not available or malformed
        if (intent == null || intent.getData() == null)
        {
            Log.e(TAG, "No url to load");
            showErrorDialog();
            return;
        }

        final String urlToLaunch = intent.getData().getQueryParameter(INTENT_URL_QUERY_PARAM);
        if (TextUtils.isEmpty(urlToLaunch) || !isWebUrl(urlToLaunch))
        {
            Log.e(TAG, "URL to load is malformed");
            showErrorDialog();
            return;
        }

        setupWebview(urlToLaunch);

        try
        {
            Metrics.getMetrics().recordTimerMetric(BlackbirdMetrics.Blackbird.WebviewClickToRender, startOnCreateNano);
        }
        catch (final Exception ex)
        {
            Log.w(TAG, "WebView failed to log metrics with warning: " + ex.getMessage());
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (null != mWebView)
        {
            mWebView.pauseTimers();
            mWebView.onPause();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (null != mWebView)
        {
            mWebView.onResume();
            mWebView.resumeTimers();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (null != mWebView)
        {
            mWebView.clearHistory();
            mWebView.destroy();
        }

        // KILL THIS PROCESS
        Log.i(TAG, "Calling kill process");
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onBackPressed()
    {
        if (null != mWebView && mWebView.canGoBack())
        {
            mWebView.goBack();
        }
        else
        {
            super.onBackPressed();
        }
    }

    /**
     * Checks whether the given URL uses the http or https scheme.
     */
    private static boolean isWebUrl(final String url)
    {
        final String scheme = Uri.parse(url).getScheme();
        return HTTP_SCHEME.equalsIgnoreCase(scheme) || HTTPS_SCHEME.equalsIgnoreCase(scheme);
    }

    /**
     * Show an alert dialog if there is an error for which we cannot recover. The activity is finished() on alert dismiss.
     */
    private void showErrorDialog()
    {
        if (null != mWebView)
        {
            // disable WebView -- clear the current view and replace it with a blank page
            mWebView.clearView();
            mWebView.loadUrl("about:blank");
        }

        final AlertDialog alertDialog = new AlertDialog.Builder(WebViewActivity.this).setTitle(getResources().getString(R.string.generic_error_title))
                .setMessage(getResources().getString(R.string.loading_error))
                .setNeutralButton(getResources().getString(R.string.error_ok).toUpperCase(), new DialogInterface.OnClickListener()
                {
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        dialog.dismiss();
                    }
                }).show();

        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(final DialogInterface dialog)
            {
                // Finish activity when dialog is dismissed
                finish();
            }
        });
    }

    /**
     * Set up the WebView
     */
    private void setupWebview(final String url)
    {
        mWebView = new AmazonWebView(this);

        AmazonWebKitFactory factory;

        if (false == sFactoryInit)
        {
            factory = AmazonWebKitFactories.getDefaultFactory();

            // The factory must not be initialized from within the render process
            if (factory.isRenderProcess(this))
            {
                return;
            }

            factory.initialize(getApplicationContext());
            factory.getCookieManager().setAcceptCookie(true);

            sFactoryInit = true;
        }
        else
        {
            factory = AmazonWebKitFactories.getDefaultFactory();
        }

        // Initialize
        factory.initializeWebView(mWebView, 0, false, new Bundle());

        // set up various settings for online mode
        customizeWebView();

        // Clear the cookies of the previous session
        factory.getCookieManager().removeAllCookie();

        // Set up a custom WebChromeClient
        mWebView.setWebChromeClient(new OnlineWebChromeClient());

        // Set the initial Scale
        mWebView.setInitialScale(100);

        mWebView.setVerticalScrollbarOverlay(true);
        mWebView.setBackgroundColor(getResources().getColor(R.color.ux_background_black));

        // Inject the Javascript
        mWebView.addJavascriptInterface(new BlackbirdWebViewInterfaces(this), BlackbirdWebViewInterfaces.JS_COMMANDS_INTERFACE_NAME);

        // Load the url
        mWebView.setWebViewClient(new OnlineWebViewClient());
        Log.i(TAG, "Loading url: " + url);
        mWebView.loadUrl(url);

        setContentView(mWebView);
    }

    /**
     * Customize WebView and WebSettings
     */
    private void customizeWebView()
    {
        final AmazonWebSettings webSettings = mWebView.getSettings();

        // Enable Javascript
        webSettings.setJavaScriptEnabled(true);

        // don't save passwords
        webSettings.setSavePassword(false);

        // Enable Plugins
        webSettings.setPluginState(AmazonWebSettings.PluginState.ON);

        // Media Playback doesn't require user action
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        // Enable Need Initial Focus
        webSettings.setNeedInitialFocus(true);

        // Set Zoom Controls
        webSettings.setBuiltInZoomControls(false);

        // Set Display Zoom Controls
        webSettings.setDisplayZoomControls(false);

        // Set zoom
        webSettings.setSupportZoom(true);

        // Don't use wide view port
        webSettings.setUseWideViewPort(false);

        // Don't use overview mode
        webSettings.setLoadWithOverviewMode(false);

        // Enable and set database
        webSettings.setDatabaseEnabled(true);
        webSettings.setDatabasePath("/data/data/" + mWebView.getContext().getPackageName() + "/databases/");

        // Enable DOM storage
        webSettings.setDomStorageEnabled(true);
    }

    // ------------------------------------------------------------------------------------------------
    // Additional Classes
    // ------------------------------------------------------------------------------------------------

    private class OnlineWebViewClient extends AmazonWebViewClient
    {
        @Override
        public AmazonWebResourceResponse shouldInterceptRequest(final AmazonWebView view, final String url)
        {
            if (null != url && url.startsWith(LOCAL_SCHEME))
            {
                if (Log.isLoggable(TAG, Log.DEBUG) && !Logger.isUserBuild())
                {
                    Log.d(TAG, "Overriding resource: " + url);
                }
                try
                {
                    return new AmazonWebResourceResponse("text/javascript", "utf-8", getAssets().open(url.substring(LOCAL_SCHEME.length())));
                }
                catch (IOException e)
                {
                    // If anything goes wrong when trying to load the local resource, log it and just continue to make the original request
                    Log.e(TAG, "Failed to load local resource: " + url + " message: " + e.getMessage());
                }
            }

            // default to making the request ourselves
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(final AmazonWebView view, final String url)
        {
            boolean handled;

            final String scheme = Uri.parse(url).getScheme();
            if (!HTTP_SCHEME.equals(scheme) && !HTTPS_SCHEME.equals(scheme))
            {
                // Attempt to treat non-http/https links as an android intent
                handled = true;
                try
                {
                    final Intent intent = Intent.parseUri(url, 0);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    if (intent.resolveActivity(view.getContext().getPackageManager()) != null)
                    {
                        Log.i(TAG, "Launching intent: " + intent);
                        view.getContext().startActivity(intent);
                    }
                }
                catch (final URISyntaxException uriException)
                {
                    Log.e(TAG, "Invalid intent url: " + url + " reason: " + uriException.toString());
                }
                catch (final ActivityNotFoundException anfException)
                {
                    Log.e(TAG, "Couldn't find an activity for url: " + url + " reason: " + anfException.toString());
                }
            }
            else
            {
                handled = super.shouldOverrideUrlLoading(view, url);
            }

            return handled;
        }

        @Override
        public void onReceivedError(AmazonWebView view, int errorCode, String description, String url)
        {
            // Provide information to the user on an error from the server
            Log.e(TAG, "Error received: " + errorCode + " - " + description + ".");

            showErrorDialog();
        }
    }

    private static class OnlineWebChromeClient extends AmazonWebChromeClient
    {
        @Override
        public boolean onConsoleMessage(final AmazonConsoleMessage consoleMessage)
        {
            return false;
        }
    }

    private static class BlackbirdWebViewInterfaces
    {
        public static final String JS_COMMANDS_INTERFACE_NAME = BlackbirdWebViewInterfaces.class.getSimpleName();

        private Activity mActivity;

        BlackbirdWebViewInterfaces(final Activity activity)
        {
            mActivity = activity;
        }

        @JavascriptInterface
        public void event(final String eventName)
        {
            Log.i(TAG, "Event: " + eventName);
        }

        @JavascriptInterface
        public void exitWebView()
        {
            Log.i(TAG, "Exit WebView");
            mActivity.finish();
        }
    }
}
