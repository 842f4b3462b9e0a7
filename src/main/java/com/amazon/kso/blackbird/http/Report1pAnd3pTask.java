/*
 * Reports a first-party impression or click URL, then fans the same event out to each third-party
 * provider. The 1P GET runs in the inherited background step. Once it completes, report3p decides
 * from two remote-config flags and the stored 1P result code whether 3P reporting applies. It then
 * records start metrics and enqueues one BlackbirdQueueEvent per provider on the shared queue
 * manager. report3p must run after performInBackground, because the 1P result code is only set
 * there.
 */
package com.amazon.kso.blackbird.http;

import com.amazon.kso.blackbird.arcus.ArcusManager;
import com.amazon.kso.blackbird.arcus.ArcusManagerType;
import com.amazon.kso.blackbird.arcus.BlackbirdArcusManagedProperty;
import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueEvent;
import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueManager;
import com.amazon.kso.blackbird.jsEventsTracking.EventType;
import com.amazon.kso.blackbird.json.ThirdPartyProvider;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.log.MetricsLogger;
import com.amazon.kso.blackbird.metrics.BlackbirdMetrics;
import com.amazon.kso.blackbird.metrics.MetricDef;
import com.amazon.kso.blackbird.metrics.Metrics;
import com.amazon.kso.blackbird.minerva.MinervaBlackbirdMetrics;
import com.amazon.kso.blackbird.minerva.MinervaMetricDimensions;
import com.amazon.kso.blackbird.minerva.MinervaMetrics;
import com.amazon.kso.blackbird.service.ads.BlackbirdAd;
import com.amazon.kso.blackbird.service.ads.adContexts.AdRequestContext;
import com.amazon.kso.blackbird.service.events.BaseEvent;

import java.util.HashMap;
import java.util.List;

/** Report 1P impressions or clicks along with 3P providers */
public class Report1pAnd3pTask extends ReportUrlTask {

    private static final Logger log = new Logger("kso.Report1pAnd3pTask");
    private final BlackbirdAd mAd;
    private final List<ThirdPartyProvider> mThirdPartyProviders;
    /**
     * Kept here as well as in the superclass because the superclass copies are private and
     * report3p needs them.
     */
    private final UrlType mUrlType;
    private final BaseEvent mEvent;
    private final AdRequestContext mAdRequestContext;

    public Report1pAnd3pTask(final BlackbirdQueueManager blackbirdQueueManager,
            final String url, final UrlType urlType, final BlackbirdAd ad, final List<ThirdPartyProvider> thirdPartyProviders,  BaseEvent baseEvent, AdRequestContext adRequestContext) {
        super(url, blackbirdQueueManager, urlType, baseEvent, adRequestContext);
        this.mAd = ad;
        this.mThirdPartyProviders = thirdPartyProviders;
        this.mUrlType = urlType;
        this.mEvent = baseEvent;
        this.mAdRequestContext = adRequestContext;
    }

    /**
     * False when the result code is null, which is the case when the URL was empty and no request
     * was made.
     */
    private boolean firstPartyWasSuccessful() {
        return getHttpResultCode() == HttpResultCode.SUCCEEDED;
    }

    private boolean isReport3pEnabled() {
        boolean reporting = ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getBoolean(BlackbirdArcusManagedProperty.DFA3P_ON);
        boolean report3pOnFailure = ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getBoolean(BlackbirdArcusManagedProperty.DFA3P_REPORT_ON_1P_FAILURE);

        // Both flags come from remote config on every call. Example: reporting=true, 1P failed,
        // reportOn1pFailure=false gives false, so no 3P events are sent.
        boolean isReport3pEnabled = reporting && (firstPartyWasSuccessful() || report3pOnFailure);

        if (isReport3pEnabled) {
            log.debug("report3p", "3p reporting on");
        } else {
            log.debug("report3p",
                    String.format("3p reporting off. reporting=%s, reportOn1pFailure=%s, firstPartySuccess=%s", reporting, report3pOnFailure, firstPartyWasSuccessful()));
        }

        return isReport3pEnabled;
    }

    @Override
    protected void onPostExecute(final Void unused) {
        // The superclass completion step runs first; 3P reporting follows once the 1P request has
        // finished and its result code is final.
        super.onPostExecute(unused);
        report3p();
    }

    /**
     * Report 1p impressions or clicks to 3P providers
     */
    protected void report3p() {
        if (isReport3pEnabled()) {
            final EventType eventType;
            // Only IMPRESSION and CLICK map to a 3P event. EPG, VIEWABLE_IMPRESSION and
            // INSTR_PIXEL are logged and return before any metric or queue event.
            if (mUrlType == UrlType.IMPRESSION) {
                eventType = EventType.IMPRESSION;
            } else if (mUrlType == UrlType.CLICK) {
                eventType = EventType.CLICK;
            } else {
                log.debug("report3p", "UnsupportedUrlType: " + mUrlType.name());
                return;
            }

            // Logged once per report3p call, before the provider loop, so it appears even when the
            // provider list is empty.
            MetricsLogger.log("3P_" + eventType.getName(), mAd);

            // The provider list must be non-null here, since an enhanced for over null throws
            // NullPointerException; an empty list simply enqueues nothing.
            for (final ThirdPartyProvider thirdPartyProvider : mThirdPartyProviders) {
                // Each MetricDef returned for this provider and event name gets its own counter,
                // and a Minerva ThirdPartyEventStarted counter with PROVIDER and EVENT_NAME
                // dimensions is recorded once per returned def as well.
                for (MetricDef metricDef: BlackbirdMetrics.Blackbird.getMetricsWithFields(BlackbirdMetrics.Blackbird.ThirdPartyEventStarted, thirdPartyProvider.getProviderName(), eventType.getName())) {
                    Metrics.getMetrics().recordCounterMetric(metricDef);
                    MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(MinervaBlackbirdMetrics.ThirdPartyEventStarted.getMetricDef(),
                            new HashMap<MinervaMetricDimensions, Object>() {
                        {
                            put(MinervaMetricDimensions.PROVIDER, thirdPartyProvider.getProviderName());
                            put(MinervaMetricDimensions.EVENT_NAME, eventType.getName());
                        }
                    }));
                }

                // One event per provider, carrying the original event, its request context, the
                // mapped event type and whether the 1P request succeeded.
                this.blackbirdQueueManager.executeEvent(new BlackbirdQueueEvent(this.mEvent, this.mAdRequestContext, true, eventType, firstPartyWasSuccessful(), thirdPartyProvider));
            }

        }
    }

    /**
     * Only delegates; the superclass releases dependents only when a base event was supplied.
     */
    @Override
    public void unparkDependents() {
        super.unparkDependents();
    }
}
