/*
 * An Android bound service that exposes a Messenger whose handler is a GetBidHandler, so clients
 * bind and send get-bid messages to it. onCreate initializes both metrics recorders and the APS
 * ArcusManager instance, which the handler reads for its per-app limit, and onDestroy records a
 * final counter and flushes both recorders. onBind and onUnbind only log, count and hand out the
 * binder. On non-user builds, onStartCommand also accepts a test intent that builds a bid request
 * from its extras and runs it on its own thread.
 */
package com.amazon.kso.blackbird.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;

import com.amazon.kso.blackbird.aps.response.ErrorType;
import com.amazon.kso.blackbird.aps.response.GetBidResponseData;
import com.amazon.kso.blackbird.arcus.ArcusManager;
import com.amazon.kso.blackbird.arcus.ArcusManagerType;
import com.amazon.kso.blackbird.http.GetBidHttpRequest;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.metrics.BlackbirdMetrics;
import com.amazon.kso.blackbird.metrics.Metrics;
import com.amazon.kso.blackbird.minerva.MinervaBlackbirdMetrics;
import com.amazon.kso.blackbird.minerva.MinervaMetrics;

import java.util.ArrayList;

import org.apache.commons.lang.Validate;

/**
 * The GetBidService accepts incoming requests via an IPC mechanism
 * (i.e. an android Service with an {@link Messenger}) and creates and executes
 * a bid http request.
 * <p>
 * Requests must contain a {@link android.os.Bundle} as data and a {@link Messenger}
 * as message.replyTo.
 */
public class GetBidService extends Service {
    private static final Logger log = new Logger("kso.GetBidService");
    /**
     * Built in the constructor, so each service instance has one handler with its own thread pool;
     * the handler binds to the Looper of the thread that creates the service.
     */
    private final Messenger mMessenger;

    public GetBidService() {
        super();
        // Passing this before onCreate works because GetBidHandler only stores the context and
        // reads it when messages arrive after binding.
        mMessenger = new Messenger(new GetBidHandler(this));
    }

    @Override
    public IBinder onBind(Intent intent) {
        log.info("onBind", "New component is binding");
        BlackbirdMetrics.Blackbird.recordCounterMetrics(BlackbirdMetrics.Blackbird.GET_BID_SERVICE_ON_BIND);
        MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.GET_BID_SERVICE_ON_BIND.getMetricDef());
        // Every bind receives the same binder, so all clients share one handler and its limits.
        return mMessenger.getBinder();
    }

    private static final String TEST_GET_BID_ACTION = "com.amazon.kso.blackbird.TEST_GET_BID";

    public int onStartCommand(Intent intent, int flags, final int startId) {
        // Test hook for non-user builds: issues a bid request built from the intent extras.
        if (!Logger.isUserBuild() && intent != null && TEST_GET_BID_ACTION.equals(intent.getAction())) {
            Bundle data = intent.getExtras();
            String[] slots = data.getStringArray("slot");
            String[] ps = data.getStringArray("ps");
            Validate.notNull(slots);
            Validate.notNull(ps);
            ArrayList<Bundle> slotsList = new ArrayList<>();
            // Pairs slot[i] with ps[i] by index, one bundle per pair, collected under "slots".
            for (int i = 0; i < slots.length; i++) {
                Bundle slotBundle = new Bundle();
                slotBundle.putString("slot", slots[i]);
                slotBundle.putString("ps", ps[i]);
                slotsList.add(slotBundle);
            }
            data.putBundle("pkg", data);
            data.putParcelableArrayList("slots", slotsList);
            // The listener ignores the result and only stops the service for this start id.
            GetBidHttpRequest request = new GetBidHttpRequest("COMMAND_LINE", this, data, new GetBidHttpRequest.Listener() {
                public void onCompleted(final GetBidResponseData flat, final ErrorType errorType) {
                    stopSelf(startId);
                }
            });

            // Runs on a new thread rather than the handler's pool, so this request does not count
            // against the handler's limits.
            Thread t = new Thread(request);
            t.start();
        }
        // After its process is killed, the service is not restarted to redeliver a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        log.info("onUnbind", "Existing component is unbinding");
        BlackbirdMetrics.Blackbird.recordCounterMetrics(BlackbirdMetrics.Blackbird.GET_BID_SERVICE_ON_UNBIND);
        MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.GET_BID_SERVICE_ON_UNBIND.getMetricDef());
        return false; // ack, unbind, but don't ask for rebind
    }

    @Override
    public void onCreate() {
        // Started before super.onCreate so the create-time metric covers all the initialization
        // below.
        long startTime = System.nanoTime();
        super.onCreate();
        Context ctx = this.getApplicationContext();
        // Both recorders are initialized before the timers at the end of this method record
        // anything; ArcusManager is initialized only when not already set up.
        Metrics.init(ctx);
        MinervaMetrics.init(ctx);
        if ( !ArcusManager.getInstance(ArcusManagerType.APS).isArcusInitialized() ) {
            ArcusManager.getInstance(ArcusManagerType.APS).initialize(ctx);
        }
        log.info("onCreate", "GetBidService is created");
        BlackbirdMetrics.Blackbird.recordTimerMetrics(BlackbirdMetrics.Blackbird.GET_BID_SERVICE_ON_CREATE_TIME, startTime);
        MinervaMetrics.getMetrics().recordTimerMetric(MinervaBlackbirdMetrics.GET_BID_SERVICE_ON_CREATE_TIME.getMetricDef(), startTime);
    }

    @Override
    public void onDestroy() {
        // Flushing comes after the destroy counter is recorded, so that counter is included in the
        // flush.
        super.onDestroy();
        log.info("onDestroy", "GetBidService is destroyed");
        BlackbirdMetrics.Blackbird.recordCounterMetrics(BlackbirdMetrics.Blackbird.GET_BID_SERVICE_ON_DESTROY);
        MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.GET_BID_SERVICE_ON_DESTROY.getMetricDef());
        MinervaMetrics.flush();
        Metrics.flush();
    }
}
