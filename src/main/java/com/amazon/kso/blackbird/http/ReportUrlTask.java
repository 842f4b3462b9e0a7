/*
 * Sends a GET to an ad reporting URL (impression, click, pixel and similar), retrying with backoff
 * settings read from remote config, and keeps the resulting HttpResultCode for callers and
 * subclasses. For impression and instrumentation-pixel URLs, it also records result-code metrics.
 * When built with a base event, it asks the queue manager whether to park it, and later releases
 * tasks waiting on that same event and context. The response body is never read; only the result
 * code matters.
 */
package com.amazon.kso.blackbird.http;

import android.net.Uri;

import com.amazon.kso.blackbird.arcus.ArcusManager;
import com.amazon.kso.blackbird.arcus.ArcusManagerType;
import com.amazon.kso.blackbird.arcus.BlackbirdArcusManagedProperty;
import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueManager;
import com.amazon.kso.blackbird.blackbirdQueues.NetworkTask;
import com.amazon.kso.blackbird.blackbirdQueues.ParkableTask;
import com.amazon.kso.blackbird.clientEvents.handlers.reporting.ReportingUtils;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.metrics.BlackbirdMetrics;
import com.amazon.kso.blackbird.metrics.Metrics;
import com.amazon.kso.blackbird.minerva.MinervaBlackbirdMetrics;
import com.amazon.kso.blackbird.minerva.MinervaMetricDimensions;
import com.amazon.kso.blackbird.minerva.MinervaMetrics;
import com.amazon.kso.blackbird.service.ads.adContexts.AdRequestContext;
import com.amazon.kso.blackbird.service.events.BaseEvent;
import com.amazon.kso.blackbird.util.RetryDelayHelper;
import com.amazon.kso.blackbird.util.Utils;
import com.amazon.minerva.client.api.Predefined;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.commons.lang.StringUtils;

/*
 * Initializes an http request to report click or impression urls
 */

public class ReportUrlTask extends NetworkTask {

    private final static Logger log = new Logger("kso.ReportUrlTask");

    private final String mUrl;

    /**
     * Null until performInBackground makes a request, and stays null when the URL is empty.
     */
    private HttpResultCode mHttpResultCode;
    /**
     * Package-visible so subclasses in this package, such as the 1P/3P task, can enqueue follow-up
     * events on the same queue.
     */
    BlackbirdQueueManager blackbirdQueueManager;
    private BaseEvent baseEvent;
    private AdRequestContext adRequestContext;
    private UrlType urlType;

    /**
     * Each constant carries a display label returned by toString, e.g. IMPRESSION gives
     * "Impression". That label, not name(), becomes the task-name suffix after "_".
     */
    public static enum UrlType {

        EPG("Epg"),
        VIEWABLE_IMPRESSION("ViewableImpression"),
        IMPRESSION("Impression"),
        CLICK("Click"),
        INSTR_PIXEL("InstrPixel");

        private final String urlType;

        UrlType(final String urlTypeVal) {
            urlType = urlTypeVal;
        }

        @Override
        public final String toString() {
            return urlType;
        }
    }
    /**
     * Basic constructor exposing simple name from class name as task name.
     * @param blackbirdQueueManager The {@link BlackbirdQueueManager} used to
     * communicate with the Blackbird Queue
     */
    public ReportUrlTask(final String url, final BlackbirdQueueManager blackbirdQueueManager, final UrlType urlType, final BaseEvent baseEvent, final AdRequestContext adRequestContext) {
        // The generated task name ends in "_" plus the label, so tasks of different URL types get
        // distinct names.
        this(url, blackbirdQueueManager, Utils.getSimpleNameFromClassName(ReportUrlTask.class.getName()) + "_" + urlType.toString());
        // These fields are set only by this constructor. With the three-argument one they stay
        // null, so no result-code metric is emitted and the task is neither parked nor a host.
        this.baseEvent = baseEvent;
        this.adRequestContext = adRequestContext;
        this.urlType = urlType;
    }

    public ReportUrlTask(final String url, final BlackbirdQueueManager blackbirdQueueManager,
            final String taskName) {
        super(blackbirdQueueManager, taskName);
        this.mUrl = url;
        this.blackbirdQueueManager = blackbirdQueueManager;
    }

    /**
     * Catches every Exception so a metric failure, such as a null base event or result code, is
     * only logged and never breaks the request. The Blackbird metric takes event class, pfm,
     * placement and result code. The Minerva metric drops pfm and adds the predefined
     * MARKETPLACE_ID dimension.
     */
    private void emitImpressionResultCodePmet() {
        try {
            final String pfm = ReportingUtils.getPfmFromAdRequestContext(this.adRequestContext);
            Metrics.getMetrics().recordCounterMetric(BlackbirdMetrics.Blackbird.getMetricWithFields(BlackbirdMetrics.Blackbird.ReportImpressionHttpResultCode,
                Utils.getSimpleNameFromClassName(baseEvent.getClass().getName()), pfm, ReportingUtils.getPlacementName(baseEvent), mHttpResultCode.toString()));
            MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(MinervaBlackbirdMetrics.ReportImpressionHttpResultCode.getMetricDef(), new HashMap<MinervaMetricDimensions, Object>(){
                {
                    put(MinervaMetricDimensions.BASE_EVENT, Utils.getSimpleNameFromClassName(baseEvent.getClass().getName()));
                    put(MinervaMetricDimensions.PLACEMENT_NAME, ReportingUtils.getPlacementName(baseEvent));
                    put(MinervaMetricDimensions.HTTP_RESULT_CODE, mHttpResultCode.toString());
                }
            }, new HashSet<Predefined>(){
                {
                    add(Predefined.MARKETPLACE_ID);
                }
            }));
        } catch (Exception e) {
            log.error("performInBackground", "Unable to emit Pmet: ReportImpressionHttpResultCode");
        }
    }

    /**
     * Same as the impression variant but for instrumentation pixels, and its Minerva metric has no
     * predefined dimensions.
     */
    private void emitInstrPixelResultCodePmet() {
        try {
            final String pfm = ReportingUtils.getPfmFromAdRequestContext(this.adRequestContext);
            Metrics.getMetrics().recordCounterMetric(BlackbirdMetrics.Blackbird.getMetricWithFields(BlackbirdMetrics.Blackbird.ReportInstrPixelHttpResultCode,
                Utils.getSimpleNameFromClassName(baseEvent.getClass().getName()), pfm, ReportingUtils.getPlacementName(baseEvent), mHttpResultCode.toString()));
            MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(MinervaBlackbirdMetrics.ReportInstrPixelHttpResultCode.getMetricDef(), new HashMap<MinervaMetricDimensions, Object>(){
                {
                    put(MinervaMetricDimensions.BASE_EVENT, Utils.getSimpleNameFromClassName(baseEvent.getClass().getName()));
                    put(MinervaMetricDimensions.PLACEMENT_NAME, ReportingUtils.getPlacementName(baseEvent));
                    put(MinervaMetricDimensions.HTTP_RESULT_CODE, mHttpResultCode.toString());
                }
            }));
        } catch (Exception e) {
            log.error("performInBackground", "Unable to emit Pmet: ReportInstrPixelHttpResultCode");
        }
    }

    /**
     * Null before the request runs or when no request was made.
     */
    public HttpResultCode getHttpResultCode() {
        return mHttpResultCode;
    }

    @Override
    protected void onPostExecute(final Void unused) {
        super.onPostExecute(unused);
        log.info("onPostExecute", "Report Url completed: " + this.getUniqueId());

    }

    @Override
    public boolean parkIfNeeded() {
        // Without a base event it returns false without consulting the queue; otherwise the queue
        // manager decides, given this task wrapped with its event and context.
        return this.baseEvent != null && this.blackbirdQueueManager.parkIfNeeded(new ParkableTask(this, this.baseEvent, this.adRequestContext));
    }

    @Override
    public Void performInBackground() {
        //Ensure that we have a URL

        if (StringUtils.isNotEmpty(mUrl)) {
            final DTHttpRequest r = new DTHttpRequest();
            // makeRequest retries according to the DTHttpRequest backoff settings and returns the
            // final outcome, which is stored for getHttpResultCode.
            mHttpResultCode = r.makeRequest(Uri.parse(mUrl));
            // Only IMPRESSION and INSTR_PIXEL emit result-code metrics. With the three-argument
            // constructor, urlType is null and neither branch runs.
            if (urlType == UrlType.IMPRESSION) {
                this.emitImpressionResultCodePmet();
            }
            if (urlType == UrlType.INSTR_PIXEL){
                this.emitInstrPixelResultCodePmet();
            }
        } else {
            log.error("performInBackground", "Url passed into doInBackground was null");
        }
        return null;
    }

    @Override
    public String toString() {
        return " url :" + mUrl + super.toString();
    }

    @Override
    public void unparkDependents() {
        // A no-op without a base event, matching parkIfNeeded, which never parks in that case.
        if (this.baseEvent != null) {
            this.blackbirdQueueManager.unparkDependents(this.baseEvent, this.adRequestContext);
        }
    }

    /**
     * Retry timing is read from the ATTRIBUTION_* remote-config values each time a request object
     * is built, so every task run picks up current settings.
     */
    protected class DTHttpRequest extends HttpRetryRequest {

        public DTHttpRequest() {
            super(HttpConnectionContext.builder().build(),
                    RetryDelayHelper.builder()
                        .baseTimeout(ArcusManager.getInstance(ArcusManagerType.BLACKBIRD)
                                .getInteger(BlackbirdArcusManagedProperty.ATTRIBUTION_RETRY_BACKOFF_T))
                        .maxRetryCount(ArcusManager.getInstance(ArcusManagerType.BLACKBIRD)
                                .getInteger(BlackbirdArcusManagedProperty.ATTRIBUTION_RETRY_BACKOFF_ATTEMPTS))
                        .jitterMax(ArcusManager.getInstance(ArcusManagerType.BLACKBIRD)
                                .getInteger(BlackbirdArcusManagedProperty.ATTRIBUTION_JITTER_MAX))
                        .jitterMin(ArcusManager.getInstance(ArcusManagerType.BLACKBIRD)
                                .getInteger(BlackbirdArcusManagedProperty.ATTRIBUTION_JITTER_MIN))
                        .build(),
                    ReportUrlTask.this);
        }

        @Override
        protected HttpURLConnection connect(final Uri reqUri) throws IOException {
            // Uses an unauthenticated GET connection and tags it with a request id before
            // returning it.
            final HttpURLConnection conn = HttpManager.createNonAuthenticatedHttpGetConnection(
                    reqUri, mHttpConnectionContext);
            this.mCoralRequestId = AviaryHttpUtils.assignCoralId(conn);
            return conn;
        }

        @Override
        protected String getTaskName() {
            // Reports the outer task's name, so retry handling is attributed to this task rather
            // than the inner request class.
            return ReportUrlTask.this.getSimpleName();
        }

        /**
         * Left empty: the body is ignored, since only the result code is used.
         */
        @Override
        protected void processResponse(InputStream InputStream) {

        }

        /**
         * Left empty: a GET sends no request body.
         */
        @Override
        protected void sendOutput(URLConnection conn) {

        }
    }

}
