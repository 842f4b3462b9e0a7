/*
 * Keeps the shared thread pool executors paused while the network is down or the device clock
 * reads at or before a fixed cutoff, and resumes them otherwise. Network changes arrive by two
 * routes: a default network callback on ConnectivityManager, registered through
 * checkAndRegisterNetworkCallbacks, and broadcast intents passed to notifyConnectionChange. Both
 * routes funnel into processNetworkDown and processNetworkUp. The up path resumes only through
 * resumeIfTimeSane, which compares the clock with SANE_TIME. One instance is normally obtained
 * through getInstance, and the constructor starts the executors paused when no active network is
 * found.
 */
package com.amazon.kso.blackbird.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;

import com.amazon.android.service.networkmonitor.AmazonNetworkMonitor;
import com.amazon.kso.blackbird.blackbirdQueues.ThreadPoolExecutorManager;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.metrics.BlackbirdMetrics;
import com.amazon.kso.blackbird.metrics.Metrics;
import com.amazon.kso.blackbird.minerva.MinervaBlackbirdMetrics;
import com.amazon.kso.blackbird.minerva.MinervaMetrics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NetworkExecutorController {
    private static final Logger log = new Logger("kso.NetworkExecutorController");
    /**
     * Lazily created by getInstance under the class lock; the constructor is public, so further
     * instances can still be built directly.
     */
    private static NetworkExecutorController instance;
    private final ThreadPoolExecutorManager threadPoolExecutorManager;
    private final Context mContext;
    private ConnectivityManager mConnectivityManager;
    /**
     * Epoch milliseconds of the cutoff parsed in the constructor; if parsing fails it stays 0, so
     * any positive current time counts as sane.
     */
    private long SANE_TIME;
    /**
     * Set and cleared together with register and unregister, so each of those calls acts at most
     * once per state change.
     */
    private boolean mIsNetworkCallbackRegistered = false;
    /**
     * A single final callback object is needed because unregisterNetworkCallback must be handed
     * the same instance that was registered.
     */
    private final ConnectivityManager.NetworkCallback networkCallback;

    public NetworkExecutorController(Context context, ThreadPoolExecutorManager executorManager) {
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                processNetworkUp();
            }

            @Override
            public void onLost(Network network) {
                super.onLost(network);
                processNetworkDown();
            }
        };
        mContext = context;
        threadPoolExecutorManager = executorManager;
        // SimpleDateFormat uses the default time zone, so the cutoff is local midnight of that
        // day.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
        try {
            Date date = sdf.parse("04/02/2014");
            SANE_TIME = date.getTime();
        } catch (ParseException e) {
            log.error("constructor", "Trouble parsing the sane date " + e);
        }
        try {
            mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null active network means no connection at construction, so the executors start
            // paused; when a network is present their state is left unchanged.
            if (mConnectivityManager == null || mConnectivityManager.getActiveNetworkInfo() == null) {
                log.info("constructor", "Could not find active network, constructing in paused state");
                threadPoolExecutorManager.pauseExecutors();
                // Requests a connectivity check from the network monitor after pausing.
                checkConnectivity();
            }
        } catch (NullPointerException exception) {
            log.warn("constructor", "Failed to get ConnectivityManager, constructing in paused state");
            threadPoolExecutorManager.pauseExecutors();
            checkConnectivity();
        }
    }

    /**
     * The context from the first call is kept for the life of the instance; contexts passed on
     * later calls are ignored.
     */
    public synchronized static NetworkExecutorController getInstance(Context context) {
        if (instance == null) {
            ThreadPoolExecutorManager threadPoolExecutorManager = ThreadPoolExecutorManager.getInstance();
            instance = new NetworkExecutorController(context, threadPoolExecutorManager);
        }
        return instance;
    }

    /**
     * Returns false when the clock is at or before SANE_TIME, e.g. a clock reset to 0 before time
     * sync, and logs it.
     */
    private boolean isTimeSane() {
        boolean isTimeSane = true;
        long now = System.currentTimeMillis();
        if (now <= SANE_TIME) {
            isTimeSane = false;
            log.info("isTimeSane", "Time is not sane");
        }
        return isTimeSane;
    }

    /**
     * Reached from onLost and from the INTERNET_DOWN intent; records a counter in both metrics
     * systems before pausing.
     */
    private void processNetworkDown() {
        Metrics.getMetrics().recordCounterMetric(BlackbirdMetrics.Blackbird.EXECUTOR_PAUSED_NETWORK_DOWN);
        MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.EXECUTOR_PAUSED_NETWORK_DOWN.getMetricDef());
        threadPoolExecutorManager.pauseExecutors();
        log.info("processNetworkDown", "Connectivity status: DISCONNECTED. Queue is Paused");
    }

    /**
     * Network up does not guarantee resuming: an insane clock keeps the executors paused.
     */
    private void processNetworkUp() {
        resumeIfTimeSane();
        log.info("processNetworkUp", "Connectivity status: CONNECTED. Queue is NOT Paused");
    }

    public void checkAndRegisterNetworkCallbacks() {
        // Only on SDK levels strictly above O; on O and below nothing is registered and only
        // intents drive the state.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O && !mIsNetworkCallbackRegistered) {
            mConnectivityManager.registerDefaultNetworkCallback(networkCallback);
            mIsNetworkCallbackRegistered = true;
        }
    }

    public void checkConnectivity() {
        log.info("checkConnectivity", "Making netmon check connectivity");
        AmazonNetworkMonitor.checkConnectivity(mContext, AmazonNetworkMonitor.NagBehavior.NORMAL);
    }

    /**
     * Only the two listed actions are acted on; any other action, including a null one, is
     * ignored.
     */
    public void notifyConnectionChange(Intent connectivityIntent) {
        if ("com.amazon.tv.networkmonitor.INTERNET_DOWN".equals(connectivityIntent.getAction())) {
            processNetworkDown();
        } else if ("com.amazon.tv.networkmonitor.INTERNET_UP".equals(connectivityIntent.getAction())) {
            processNetworkUp();
        }
    }

    /**
     * Public so callers can re-check after the clock changes; pauses or resumes every time it runs
     * rather than only on change.
     */
    public void resumeIfTimeSane() {
        if (!isTimeSane()) {
            threadPoolExecutorManager.pauseExecutors();
        } else {
            threadPoolExecutorManager.resumeExecutors();
        }
    }

    public void unregisterNetworkCallback() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O && mIsNetworkCallbackRegistered) {
            mConnectivityManager.unregisterNetworkCallback(networkCallback);
            mIsNetworkCallbackRegistered = false;
        }
    }
}
