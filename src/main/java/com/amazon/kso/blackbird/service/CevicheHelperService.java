/*
 * Runs a bound service that hands each binding client a Messenger backed by CevicheHelperHandler,
 * whose what code picks one of two requests. A device-attributes request is answered on the
 * client's replyTo with a string in a Bundle. A third-party event is parsed, routed by its
 * cev_event_name to a conversion handler, and reported with an ad request context built from the
 * current account. onCreate must initialize both metric systems before any counter is recorded,
 * and onDestroy flushes them. The handler's constructor wires shared singletons in a fixed order,
 * because later ones are built from earlier ones.
 */
package com.amazon.kso.blackbird.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.amazon.kindle.kso.metrics.common.MetricsRecorder;
import com.amazon.kindle.kso.metrics.thirdpartytracking.DeviceAttributesJSAPI;
import com.amazon.kindle.kso.metrics.thirdpartytracking.JSExecutor;
import com.amazon.kso.blackbird.account.AmazonAccountInfo;
import com.amazon.kso.blackbird.account.AmazonAccountManager;
import com.amazon.kso.blackbird.arcus.ArcusManager;
import com.amazon.kso.blackbird.arcus.ArcusManagerType;
import com.amazon.kso.blackbird.arcus.BlackbirdArcusManagedProperty;
import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueManager;
import com.amazon.kso.blackbird.cevicheEvent.CevicheEventUtils;
import com.amazon.kso.blackbird.cevicheEvent.handler.CevicheEventConversionHandlerSelector;
import com.amazon.kso.blackbird.cevicheEvent.handler.CevicheEventHandler;
import com.amazon.kso.blackbird.clientConfigs.DeviceAttributesManager;
import com.amazon.kso.blackbird.http.AviaryHttpUtils;
import com.amazon.kso.blackbird.jsEventsTracking.DebugLogUtilImpl;
import com.amazon.kso.blackbird.jsEventsTracking.DeviceAttributesImpl;
import com.amazon.kso.blackbird.jsEventsTracking.DeviceTimeSourceImpl;
import com.amazon.kso.blackbird.jsEventsTracking.EventsDataSourceImpl;
import com.amazon.kso.blackbird.jsEventsTracking.JSReportTaskGenerator;
import com.amazon.kso.blackbird.jsEventsTracking.ScriptDownloader;
import com.amazon.kso.blackbird.json.BlackbirdJsonProcessor;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.metrics.BlackbirdMetrics;
import com.amazon.kso.blackbird.metrics.Metrics;
import com.amazon.kso.blackbird.minerva.MinervaBlackbirdMetrics;
import com.amazon.kso.blackbird.minerva.MinervaMetricDimensions;
import com.amazon.kso.blackbird.minerva.MinervaMetrics;
import com.amazon.kso.blackbird.service.ads.adContexts.AdRequestContext;
import com.amazon.kso.blackbird.service.ads.adContexts.LauncherAdRequestContext;
import com.amazon.kso.blackbird.util.NetworkExecutorController;
import com.amazon.kso.blackbird.util.Utils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;

import org.json.JSONObject;

public class CevicheHelperService extends Service {
    private static final Logger logger = new Logger("kso.CevicheHelperService");
    /**
     * Bundle key under which the device attributes string goes into the reply; the client has to
     * read the same key.
     */
    private static final String GET_DEVICE_ATTRIBUTES_REQUEST_RESPONSE =
            "GET_DEVICE_ATTRIBUTES_REQUEST_RESPONSE";

    /**
     * Bundle key the client uses to carry the third-party event string with a
     * MSG_SEND_THIRD_PARTY_EVENT message.
     */
    private static final String THIRD_PARTY_EVENT_STRING = "thirdPartyEventString";
    /**
     * Replaced on every onBind, so it only holds the Messenger from the most recent bind.
     */
    private Messenger mMessenger;

    @Override
    public IBinder onBind(final Intent intent) {
        logger.info("OnBind", "New component is binding");
        // Each bind builds a new handler, so the whole constructor setup runs again per bind. The
        // no-argument Handler uses the calling thread's Looper, which is the main thread for
        // Service callbacks, so messages are handled there.
        mMessenger = new Messenger(new CevicheHelperHandler(this));
        BlackbirdMetrics.Blackbird.recordCounterMetrics(
                BlackbirdMetrics.Blackbird.GET_DEVICE_ATTRIBUTES_SERVICE_ON_BIND);
        MinervaMetrics.getMetrics().recordCounterMetric(
                MinervaBlackbirdMetrics.GET_DEVICE_ATTRIBUTES_SERVICE_ON_BIND.getMetricDef());
        return mMessenger.getBinder();
    }

    @Override
    public void onCreate() {
        // The start time is taken before super.onCreate and metrics init, so the timer covers all
        // of the setup.
        long nanoTimeOnCreate = System.nanoTime();
        super.onCreate();
        Context context = getApplicationContext();
        //Initialize metrics
        Metrics.init(context);
        // Both Metrics and MinervaMetrics must be initialized before anything below or in the
        // handler records to them.
        MinervaMetrics.init(context);
        logger.info("onCreate", "DeviceAttributesService is created");
        BlackbirdMetrics.Blackbird.recordTimerMetrics(
                BlackbirdMetrics.Blackbird.GET_DEVICE_ATTRIBUTES_SERVICE_ON_CREATE_TIME,
                nanoTimeOnCreate);
        MinervaMetrics.getMetrics().recordTimerMetric(
                MinervaBlackbirdMetrics.GET_DEVICE_ATTRIBUTES_SERVICE_ON_CREATE_TIME.getMetricDef(),
                nanoTimeOnCreate);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        logger.info("onDestroy", "DeviceAttributesService is destroyed");
        BlackbirdMetrics.Blackbird.recordCounterMetrics(
                BlackbirdMetrics.Blackbird.GET_DEVICE_ATTRIBUTES_SERVICE_ON_DESTROY);
        MinervaMetrics.getMetrics().recordCounterMetric(
                MinervaBlackbirdMetrics.GET_DEVICE_ATTRIBUTES_SERVICE_ON_DESTROY.getMetricDef());
        // Flushing comes after the destroy counter, so that counter is sent too.
        MinervaMetrics.flush();
        Metrics.flush();
    }

    /**
     * Called when all clients have disconnected from a particular interface published by the
     * service.
     *
     * @param intent The Intent that was used to bind to this service, as given
     *               to {@link Context#bindService
     *               Context.bindService}.  Note that any extras that were included with
     *               the Intent at that point will <em>not</em> be seen here.
     * @return Return true if you would like to have the service's
     * {@link #onRebind} method later called when new clients bind to it.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        logger.info("onUnbind", "Existing component is unbinding");
        BlackbirdMetrics.Blackbird.recordCounterMetrics(
                BlackbirdMetrics.Blackbird.GET_DEVICE_ATTRIBUTES_SERVICE_ON_UNBIND);
        MinervaMetrics.getMetrics().recordCounterMetric(
                MinervaBlackbirdMetrics.GET_DEVICE_ATTRIBUTES_SERVICE_ON_UNBIND.getMetricDef());
        return false;
    }

    /**
     * Static nested class, so it keeps no implicit reference to the service; it holds the
     * application context instead.
     */
    static class CevicheHelperHandler extends Handler {
        /**
         * The what codes a client must send: 1 asks for device attributes and 2 carries a
         * third-party event. Any other value falls through the switch and gets no reply.
         */
        private static final int MSG_REQUEST_DEVICE_ATTRIBUTES = 1;
        private static final int MSG_SEND_THIRD_PARTY_EVENT = 2;
        private static final Logger log = new Logger("kso.CevicheHelperHandler");
        /**
         * Used for account, pfm and cor alike when no account is signed in, so the ad request
         * context never gets null fields.
         */
        private static final String NO_ACCOUNT = "NO_ACCOUNT";
        private AmazonAccountManager amazonAccountManager;
        private Context applicationContext;
        private MetricsRecorder iPmetUtil;
        private BlackbirdQueueManager blackbirdQueueManager;
        private CevicheEventConversionHandlerSelector cevicheEventConversionHandlerSelector;
        private NetworkExecutorController networkExecutorController;
        private JSReportTaskGenerator jsReportTaskGenerator;
        /**
         * Overwritten on each getCevicheAdRequestContext call; it only holds the context built
         * most recently.
         */
        private LauncherAdRequestContext launcherAdRequestContext;
        CevicheHelperHandler(Context context) {
            applicationContext=context.getApplicationContext();
            amazonAccountManager = AmazonAccountManager.getInstance(applicationContext);
            // Must be set before initializeJsEventsTracking, because JSExecutor is built with it.
            iPmetUtil = Utils.getPmetUtil();
            initializeJsEventsTracking();
            // Has to run before the queue manager is fetched, since
            // BlackbirdQueueManager.getInstance takes the networkExecutorController it assigns.
            initializeNetworkVariables(applicationContext);
            blackbirdQueueManager = BlackbirdQueueManager.getInstance(
                    amazonAccountManager, networkExecutorController, applicationContext);
            // Built from the queue manager just obtained, which is why it comes last.
            cevicheEventConversionHandlerSelector =
                    CevicheEventConversionHandlerSelector.getInstance(blackbirdQueueManager,
                            applicationContext);
        }

        /**
         * Try to do a lightweight initialization of network related variables:
         *  NetworkExecutorController, AviaryHttpUtils
         */
        private void initializeNetworkVariables(Context context) {
            networkExecutorController = NetworkExecutorController.getInstance(context);
            AviaryHttpUtils.initialize(context);
            networkExecutorController.checkAndRegisterNetworkCallbacks();
        }

        private void initializeJsEventsTracking() {
            // One ObjectMapper is shared by the events data source, the JSExecutor and the report
            // generator, so all of them parse and write JSON the same way.
            ObjectMapper objectMapper = BlackbirdJsonProcessor.getObjectMapper();
            DeviceAttributesImpl deviceAttributesImpl = new DeviceAttributesImpl(applicationContext);
            DeviceAttributesJSAPI deviceAttributesJSAPI = new DeviceAttributesJSAPI(deviceAttributesImpl);
            DeviceTimeSourceImpl deviceTimeSourceImpl = new DeviceTimeSourceImpl();
            EventsDataSourceImpl eventsDataSourceImpl = new EventsDataSourceImpl(objectMapper);
            DebugLogUtilImpl debugLogUtilImpl = new DebugLogUtilImpl();
            JSExecutor jsExecutor = new JSExecutor(objectMapper, iPmetUtil, deviceAttributesJSAPI,
                    deviceTimeSourceImpl, eventsDataSourceImpl, debugLogUtilImpl);

            ScriptDownloader scriptDownloader = new ScriptDownloader();
            // The generator built here is what every event handler receives in processEvent at the
            // end of handleMessage.
            jsReportTaskGenerator = JSReportTaskGenerator.getInstance(jsExecutor,
                    eventsDataSourceImpl, scriptDownloader, debugLogUtilImpl, objectMapper);
        }

        /**
         * Builds a new context on every call from whatever account is current at that moment. For
         * example, with no account, all three fields are "NO_ACCOUNT", and the last flag is always
         * false.
         */
        protected AdRequestContext getCevicheAdRequestContext() {
            AmazonAccountInfo currentAccountInfo = amazonAccountManager.getAmazonAccountInfo();
            // When no account is available, use "NO_ACCOUNT" instead of returning null.
            if (currentAccountInfo != null) {
                launcherAdRequestContext = new LauncherAdRequestContext(
                        currentAccountInfo.getAccount(),
                        currentAccountInfo.getPfm(), currentAccountInfo.getCor(),
                        false);
            } else {
                launcherAdRequestContext = new LauncherAdRequestContext(
                        NO_ACCOUNT, NO_ACCOUNT, NO_ACCOUNT, false);
            }
            return launcherAdRequestContext;
        }

        @Override
        public void handleMessage(Message msg) {
            // Message.obtain(msg) copies the incoming message, including its what code, so the
            // reply reaches the client with the same what value it sent.
            final Message replyMsg = Message.obtain(msg);
            switch (msg.what) {
                case MSG_REQUEST_DEVICE_ATTRIBUTES:
                    final Bundle bundle = new Bundle();
                    // Looked up on every request rather than kept in a field, with a fresh account
                    // manager lookup.
                    DeviceAttributesManager deviceAttributesManager=
                            DeviceAttributesManager.getInstance(applicationContext,
                            AmazonAccountManager.getInstance(applicationContext));
                    bundle.putString(GET_DEVICE_ATTRIBUTES_REQUEST_RESPONSE,
                            deviceAttributesManager.getOrUpdateDeviceAttributes());
                    replyMsg.setData(bundle);
                    try {
                        // The client has to set replyTo. A RemoteException, such as when the
                        // client's process is gone, is logged and counted but not rethrown, so the
                        // handler keeps serving.
                        msg.replyTo.send(replyMsg);
                        BlackbirdMetrics.Blackbird.recordCounterMetrics(
                                BlackbirdMetrics.Blackbird
                                        .SEND_DEVICE_ATTRIBUTES_TO_CEVICHE_SUCCESS);
                        MinervaMetrics.getMetrics().recordCounterMetric(
                                MinervaBlackbirdMetrics
                                        .SEND_DEVICE_ATTRIBUTES_TO_CEVICHE_SUCCESS.getMetricDef());
                    } catch (RemoteException e) {
                        log.error("Error sending message to CevicheService", e.getMessage());
                        BlackbirdMetrics.Blackbird.recordCounterMetrics(
                                BlackbirdMetrics.Blackbird
                                        .SEND_DEVICE_ATTRIBUTES_TO_CEVICHE_FAILED);
                        MinervaMetrics.getMetrics().recordCounterMetric(
                                MinervaBlackbirdMetrics
                                        .SEND_DEVICE_ATTRIBUTES_TO_CEVICHE_FAILED.getMetricDef());
                    }
                    break;
                case MSG_SEND_THIRD_PARTY_EVENT:
                    // third party event reporting is only done when it is enabled
                    if (!ArcusManager.getInstance(ArcusManagerType.BLACKBIRD)
                            .getBoolean(BlackbirdArcusManagedProperty.POWDER_THREEP_REPORTING_ENABLED)) {
                        // With the flag off, the event is dropped with no metric and no reply.
                        break;
                    }
                    final Bundle dataBundle = msg.getData();
                    if (dataBundle == null){
                        log.error("handleMessage", "Message did not contain a valid bundle " +
                                "data");
                        BlackbirdMetrics.Blackbird
                                .recordCounterMetrics(BlackbirdMetrics.Blackbird.GET_NULL_BUNDLE_FROM_CEVICHE);
                        MinervaMetrics.getMetrics().recordCounterMetric(
                                MinervaBlackbirdMetrics.GET_NULL_BUNDLE_FROM_CEVICHE.getMetricDef());
                        break;
                    } else {
                        /* case where we are getting an third party event from ceviche */
                        final String thirdPartyEventString =
                                dataBundle.getString(THIRD_PARTY_EVENT_STRING);
                        // A null or empty event string is dropped silently, so the non-empty
                        // counter below counts only events that carry some text.
                        if (thirdPartyEventString == null || thirdPartyEventString.isEmpty()) {
                            break;
                        }
                        BlackbirdMetrics.Blackbird
                                .recordCounterMetrics(BlackbirdMetrics.Blackbird.GET_NOT_EMPTY_3P_EVENT_FROM_CEVICHE);
                        MinervaMetrics.getMetrics().recordCounterMetric(
                                MinervaBlackbirdMetrics.GET_NOT_EMPTY_3P_EVENT_FROM_CEVICHE.getMetricDef());
                        // A null result means the string could not be turned into a JSON object,
                        // and the event is then dropped at the next check.
                        final JSONObject eventJson = CevicheEventUtils.convertStringToJson(thirdPartyEventString);
                        log.debug("handleMessage", "The eventJson got from Ceviche is : " + eventJson);
                        if (eventJson == null){
                            break;
                        }
                        final String eventName = CevicheEventUtils.getStringValue(eventJson,
                                "cev_event_name");
                        // An empty name skips handling without any metric.
                        if ( !eventName.isEmpty() ) {
                            final CevicheEventHandler cevicheEventHandler =
                                    cevicheEventConversionHandlerSelector.getHandler(eventName);
                            if (cevicheEventHandler == null) {
                                log.error("handleMessage",
                                        "No ceviche event handler found for the type event name. Did we onboard a new event? The event name is:"+eventName);
                                BlackbirdMetrics.Blackbird
                                        .recordCounterMetricsWithClassName(BlackbirdMetrics.Blackbird.GET_UNKNOWN_CEVICHE_EVENT, eventName);

                                MinervaMetrics.getMetrics()
                                        .recordCounterMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(
                                                MinervaBlackbirdMetrics.GET_UNKNOWN_CEVICHE_EVENT.getMetricDef(), 
                                                new HashMap<MinervaMetricDimensions, Object>() {{ 
                                                            put(MinervaMetricDimensions.EVENT_NAME, eventName);}}));
                                break;
                            }
                            log.info("handleMessage",  "Processing the event got from Ceviche for reporting");
                            // The ad request context is built at event time, so it reflects the
                            // account signed in when the event arrives.
                            cevicheEventHandler.processEvent(eventJson, getCevicheAdRequestContext(), jsReportTaskGenerator);
                        }
                    }
                    break;
            }
        }
    }
}
