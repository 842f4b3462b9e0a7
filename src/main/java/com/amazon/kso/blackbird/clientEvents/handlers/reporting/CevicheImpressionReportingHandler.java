/*
 * Filters impression events for the Ceviche flow and queues one third-party report per provider,
 * while building no Java-side network tasks. processEvent drives the path. isValidInput rejects
 * null inputs and events that the inherited duplicate check flags, and a true screen-magnifier
 * flag skips the event. preProcessEvent then applies the screen-state and placement gates. A
 * remote list keyed by the event's simple class name decides whether any reporting happens. For
 * each provider, counters are recorded in both BlackbirdMetrics and MinervaMetrics before a
 * BlackbirdQueueEvent is handed to the queue manager.
 */
package com.amazon.kso.blackbird.clientEvents.handlers.reporting;

import android.content.Context;

import com.amazon.kso.blackbird.arcus.ArcusManager;
import com.amazon.kso.blackbird.arcus.ArcusManagerType;
import com.amazon.kso.blackbird.arcus.BlackbirdArcusManagedProperty;
import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueEvent;
import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueManager;
import com.amazon.kso.blackbird.blackbirdQueues.NetworkTask;
import com.amazon.kso.blackbird.cevicheEvent.CevicheEventUtils;
import com.amazon.kso.blackbird.clientEvents.handlers.DedupeAwareHandler;
import com.amazon.kso.blackbird.jsEventsTracking.EventType;
import com.amazon.kso.blackbird.jsEventsTracking.JSReportTaskGenerator;
import com.amazon.kso.blackbird.json.ThirdPartyProvider;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.metrics.BlackbirdMetrics;
import com.amazon.kso.blackbird.minerva.MinervaBlackbirdMetrics;
import com.amazon.kso.blackbird.minerva.MinervaMetricDimensions;
import com.amazon.kso.blackbird.minerva.MinervaMetrics;
import com.amazon.kso.blackbird.service.ads.adContexts.AdRequestContext;
import com.amazon.kso.blackbird.service.events.BaseEvent;
import com.amazon.kso.blackbird.util.Utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.BooleanUtils;

public class CevicheImpressionReportingHandler extends DedupeAwareHandler {

    /**
     * The logger tag is "kso." followed by the simple class name, for example
     * "kso.CevicheImpressionReportingHandler".
     */
    private static final Logger log = new Logger("kso." + Utils.getSimpleNameFromClassName(CevicheImpressionReportingHandler.class.getName()));

    private static final String EVENT_URL_PREFIX = "CevicheImpressionEvent_";

    /**
     * Set once in the constructor and read for the duplicate check, the screen state and the
     * screen-saver check.
     */
    private Context mContext;

    public CevicheImpressionReportingHandler(JSReportTaskGenerator jsReportTaskGenerator, Context context) {
        super(jsReportTaskGenerator);
        mContext = context;
    }

    @Override
    public List<NetworkTask> getJavaReportTask(BlackbirdQueueEvent blackbirdQueueEvent, BlackbirdQueueManager blackbirdQueueManager) {
        // No Java-side network tasks are created for this event.
        return Collections.emptyList();
    }

    /**
     * The baseEvent argument is ignored, so every event handled here yields the same identifier
     * string.
     */
    @Override
    public String getUniqueEventIdentifier(BaseEvent baseEvent) {
        return EVENT_URL_PREFIX;
    }

    @Override
    protected boolean isValidInput(AdRequestContext adRequestContext,
        BaseEvent baseEvent) {
        // The null checks come first, so isDuplicateEvent only sees non-null arguments. A flagged
        // duplicate makes processEvent return before any metric is recorded.
        return adRequestContext != null && baseEvent != null && !isDuplicateEvent(mContext, baseEvent);
    }

    @Override
    protected boolean preProcessEvent(AdRequestContext adRequestContext, BaseEvent baseEvent,
            BlackbirdQueueManager blackbirdQueueManager) {
        // With the screen off, an impression passes only if isValidScreenSaverEvent accepts it.
        // Otherwise a counter keyed by the screen state is recorded and the event is dropped.
        String screenState = Utils.getDeviceScreenState(mContext);
        if (screenState.equals("SCREEN_OFF") && !Utils.isValidScreenSaverEvent(mContext, baseEvent)) {
            BlackbirdMetrics.Blackbird.recordCounterMetrics(BlackbirdMetrics.Blackbird.CevicheAdImpressionReceivedOnInvalidScreenState,
                    new String[]{screenState});
            return false;
        }
        // When the bypass switch is on, every placement passes. Otherwise the placement read from
        // the event must be enabled for third-party reporting.
        if (CevicheEventUtils.bypassPlacementCheck()) {
            log.info("preProcessEvent", "Bypassing the placement check of the 3p reporting for Ceviche flow");
        } else {
            String placement = CevicheEventUtils.getPlacementName(baseEvent);
            if (!CevicheEventUtils.isPlacementEnabledFor3P(placement)) {
                // A drop is counted in both metric systems with the event's simple class name and
                // the placement before false is returned, so no queue event is created.
                BlackbirdMetrics.Blackbird.recordCounterMetrics(BlackbirdMetrics.Blackbird.DropCevicheEvent,
                        new String[]{Utils.getSimpleNameFromClassName(baseEvent.getClass().getName()), placement});
                MinervaMetrics.getMetrics().recordCounterMetric(
                        MinervaBlackbirdMetrics.getMetricsWithDimensions(MinervaBlackbirdMetrics.DropCevicheEvent.getMetricDef(), new HashMap<MinervaMetricDimensions, Object>() {
                            {
                                put(MinervaMetricDimensions.BASE_EVENT, Utils.getSimpleNameFromClassName(baseEvent.getClass().getName()));
                                put(MinervaMetricDimensions.PLACEMENT_NAME, placement);
                            }
                        }));
                log.debug("preProcessEvent", "Dropping the 3p event for placement: " + placement);
                return false;
            }
        }
        return true;
    }

    @Override
    public void processEvent(AdRequestContext adRequestContext, BaseEvent baseEvent,
            BlackbirdQueueManager blackbirdQueueManager) {
        if (!isValidInput(adRequestContext, baseEvent)) {
            return;
        }

        // isNotTrue treats a null flag like false, so only an explicit true skips the event, and
        // it does so silently.
        if (BooleanUtils.isNotTrue(baseEvent.getIsScreenMagnifierEnabled())) {
            if (preProcessEvent(adRequestContext, baseEvent, blackbirdQueueManager)) {
                // The match is on the simple class name: an event of class a.b.FooEvent must
                // appear in EVENT_CLASSES_FOR_3P_REPORT as FooEvent.
                boolean shouldReport3p = ArcusManager.getInstance(ArcusManagerType.BLACKBIRD)
                        .getList(BlackbirdArcusManagedProperty.EVENT_CLASSES_FOR_3P_REPORT)
                        .contains(Utils.getSimpleNameFromClassName(baseEvent.getClass().getName()));
                if (shouldReport3p) {
                    log.debug("report3p", "3p reporting on");
                    List<ThirdPartyProvider> thirdPartyProviders = ReportingUtils.getThirdPartyProviders(baseEvent);
                    // One queue event is built and executed per provider, so an empty provider
                    // list queues nothing.
                    for (ThirdPartyProvider thirdPartyProvider : thirdPartyProviders) {
                        if (thirdPartyProviders.size() == 0)
                            continue;
                        // Each queue event carries the same event and context, typed
                        // CEVICHE_IMPRESSION and bound to a single provider.
                        BlackbirdQueueEvent queueEvent = new BlackbirdQueueEvent(baseEvent, adRequestContext, true,
                                EventType.CEVICHE_IMPRESSION, true, thirdPartyProvider);
                        // Without an ad, the placement comes from CevicheEventUtils and the
                        // Blackbird counter has three fields. With an ad, it has four fields,
                        // including the ad's simple class name, and uses the ad's own placement
                        // name.
                        if (baseEvent.getAd() == null) {
                            log.debug("processEvent", "reporting 3p impression event for placement name:" +
                                    CevicheEventUtils.getPlacementName(baseEvent) + baseEvent);
                            BlackbirdMetrics.Blackbird.recordCounterMetrics(BlackbirdMetrics.Blackbird.ReportCevicheEvent,
                                    new String[]{Utils.getSimpleNameFromClassName(baseEvent.getClass().getName()),
                                    thirdPartyProvider.getProviderName(),
                                    CevicheEventUtils.getPlacementName(baseEvent)});
                            MinervaMetrics.getMetrics().recordCounterMetric(
                                    MinervaBlackbirdMetrics.getMetricsWithDimensions(MinervaBlackbirdMetrics.ReportCevicheEvent.getMetricDef(), new HashMap<MinervaMetricDimensions, Object>() {
                                        {
                                            put(MinervaMetricDimensions.BASE_EVENT, Utils.getSimpleNameFromClassName(baseEvent.getClass().getName()));
                                            put(MinervaMetricDimensions.PROVIDER, thirdPartyProvider.getProviderName());
                                            put(MinervaMetricDimensions.PLACEMENT_NAME, CevicheEventUtils.getPlacementName(baseEvent));
                                        }
                                    }));
                        } else {
                            log.debug("processEvent", "reporting 3p impression event for placement name:" +
                                    CevicheEventUtils.getPlacementName(baseEvent) + baseEvent);
                            BlackbirdMetrics.Blackbird.recordCounterMetrics(BlackbirdMetrics.Blackbird.ReportCevicheEvent,
                                    new String[]{Utils.getSimpleNameFromClassName(baseEvent.getClass().getName()),
                                    thirdPartyProvider.getProviderName(),
                                    Utils.getSimpleNameFromClassName(baseEvent.getAd().getClass().getName()),
                                    baseEvent.getAd().getPlacementName()});
                            MinervaMetrics.getMetrics().recordCounterMetric(
                                    MinervaBlackbirdMetrics.getMetricsWithDimensions(MinervaBlackbirdMetrics.ReportCevicheEvent.getMetricDef(), new HashMap<MinervaMetricDimensions, Object>() {
                                        {
                                            put(MinervaMetricDimensions.BASE_EVENT, Utils.getSimpleNameFromClassName(baseEvent.getClass().getName()));
                                            put(MinervaMetricDimensions.PROVIDER, thirdPartyProvider.getProviderName());
                                            put(MinervaMetricDimensions.PLACEMENT_NAME, baseEvent.getAd().getPlacementName());
                                        }
                                    }));
                        }
                        // Runs after the metrics for that provider, so each executed queue event
                        // has been counted once beforehand.
                        blackbirdQueueManager.executeEvent(queueEvent);
                    }
                } else {
                    // Reached only when the event's class name is missing from the remote list, so
                    // the logged value is always false.
                    log.debug("report3p", String.format("3p reporting off. reporting=%s", shouldReport3p));
                }
            }
        }
    }
}
