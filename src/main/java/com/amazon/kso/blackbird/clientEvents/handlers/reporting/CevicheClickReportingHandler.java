/*
 * Reports click events from the Ceviche flow to third-party providers by queuing one event per
 * provider. processEvent accepts events without an ad and applies the same magnifier check as the
 * base class. preProcessEvent then drops clicks made while the screen is off, unless they are
 * valid screensaver events, and drops clicks whose placement is not enabled for 3P, unless the
 * placement check is bypassed. A configured list of event class names then gates reporting, and
 * for each provider counters are recorded before the event is queued. getJavaReportTask yields no
 * tasks.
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

/**
 * Reporting handler for Ceviche click events
 */
public class CevicheClickReportingHandler extends BaseReportingHandler {
    /**
     * Log tag is "kso." followed by this class's simple name.
     */
    private static final Logger log = new Logger("kso."+ Utils.getSimpleNameFromClassName(CevicheClickReportingHandler.class.getName()));

    /**
     * Needed by preProcessEvent to read the screen state and to check screensaver events.
     */
    private Context context;

    public CevicheClickReportingHandler(Context context, JSReportTaskGenerator jsReportTaskGenerator) {
        super(jsReportTaskGenerator);
        this.context = context;
    }

    /**
     * Returns an empty list, so a Java-path routing for this handler produces no network tasks.
     */
    @Override
    public List<NetworkTask> getJavaReportTask(BlackbirdQueueEvent blackbirdQueueEvent, BlackbirdQueueManager queueManager) {
        // Java Reporting is not supported for 3p
        return Collections.emptyList();
    }

    @Override
    protected boolean  isValidInput(AdRequestContext adRequestContext, BaseEvent baseEvent) {
        // Unlike the base rule, no ad is required; ad-less clicks take their placement name from
        // CevicheEventUtils.
        return adRequestContext != null && baseEvent != null;
    }

    @Override
    protected boolean preProcessEvent(AdRequestContext adRequestContext, BaseEvent baseEvent, BlackbirdQueueManager blackbirdQueueManager) {

        // A click during "SCREEN_OFF" is dropped unless it is a valid screensaver event, and the
        // drop is counted with the screen state as its field.
        String screenState = Utils.getDeviceScreenState(this.context);
        if (screenState.equals("SCREEN_OFF") &&
                !Utils.isValidScreenSaverEvent(this.context, baseEvent)) {

            BlackbirdMetrics.Blackbird.recordCounterMetrics(BlackbirdMetrics.Blackbird.CevicheAdClickReceivedOnInvalidScreenState, new String[] {screenState});
            return false;
        }

        // When bypass is on, the placement check is skipped and every event that passed the screen
        // check continues.
        if ( CevicheEventUtils.bypassPlacementCheck() ) {
            log.info("preProcessEvent", "Bypassing the Shadow mode check of the 3p event from Ceviche flow");
            return true;
        } else {
            String placementName = CevicheEventUtils.getPlacementName(baseEvent);
            // Clicks on placements not enabled for 3P are dropped and counted in both metric
            // systems, tagged with event class and placement name.
            if (!CevicheEventUtils.isPlacementEnabledFor3P(placementName)) {
                BlackbirdMetrics.Blackbird.recordCounterMetrics(BlackbirdMetrics.Blackbird.DropCevicheEvent, new String[]{Utils.getSimpleNameFromClassName(baseEvent.getClass().getName()), placementName});
                MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(MinervaBlackbirdMetrics.DropCevicheEvent.getMetricDef(), new HashMap<MinervaMetricDimensions, Object>() {{
                    put(MinervaMetricDimensions.BASE_EVENT, Utils.getSimpleNameFromClassName(baseEvent.getClass().getName()));
                    put(MinervaMetricDimensions.PLACEMENT_NAME, placementName);
                }}));
                log.debug("preProcessEvent", "Dropping the 3p event for placement: " + placementName);
                return false;
            }
        }
        return true;

    }

    @Override
    public void processEvent (AdRequestContext adRequestContext, final BaseEvent baseEvent, final BlackbirdQueueManager blackbirdQueueManager){

        // Repeats the base validity and magnifier checks (a null magnifier flag counts as off) but
        // returns early instead of combining them with the hook.
        if ( !(isValidInput(adRequestContext, baseEvent) && BooleanUtils.isNotTrue(baseEvent.getIsScreenMagnifierEnabled())) ) {
            return;
        }
        // CHECK IF THIS NEEDS TO BE REPORTED TO 3P.
        if(!preProcessEvent(adRequestContext, baseEvent, blackbirdQueueManager)){
            return;
        }
        // Get list of event class names for which we are allowed to report to 3p event
        ArcusManager arcusManager = ArcusManager.getInstance(ArcusManagerType.BLACKBIRD);

        // The event's simple class name must appear in the configured list; otherwise nothing is
        // queued and only a debug line is logged.
        boolean report3pList = arcusManager.getList(
                BlackbirdArcusManagedProperty.EVENT_CLASSES_FOR_3P_REPORT).contains(Utils.getSimpleNameFromClassName(baseEvent.getClass().getName()));


        if (report3pList ) {
            log.debug( "report3p", "3p reporting on" );
            // Providers are taken from the event; with an empty list the loop does nothing.
            List<ThirdPartyProvider> domainList = ReportingUtils.getThirdPartyProviders(baseEvent);

            // build 3p event based on provider and add to queue
            for ( ThirdPartyProvider domain : domainList ) {
                if ( domainList.size() != 0) {
                    // Builds a separate queue event for each provider, so three providers give
                    // three queued events, each marked as a Ceviche click for that provider.
                    final BlackbirdQueueEvent blackbirdQueueEvent = new BlackbirdQueueEvent( baseEvent, adRequestContext, true, EventType.CEVICHE_CLICK, true, domain );

                    final ThirdPartyProvider thirdPartyProvider = domain;

                    // Without an ad the placement name comes from CevicheEventUtils; with an ad it
                    // comes from the ad, and the legacy counter also carries the ad's class name.
                    if( baseEvent.getAd() == null ) {
                        log.debug( "processEvent", "reporting 3p click event for placement name:" + CevicheEventUtils.getPlacementName(baseEvent) + "Base Event is:" + baseEvent );
                        BlackbirdMetrics.Blackbird
                                .recordCounterMetrics(BlackbirdMetrics.Blackbird.ReportCevicheEvent, new String[]{Utils.getSimpleNameFromClassName(baseEvent.getClass().getName()), thirdPartyProvider.getProviderName(), CevicheEventUtils.getPlacementName(baseEvent)});

                        MinervaMetrics.getMetrics().recordCounterMetric(
                                MinervaBlackbirdMetrics.getMetricsWithDimensions(
                                        MinervaBlackbirdMetrics.ReportCevicheEvent.getMetricDef(), new HashMap<MinervaMetricDimensions, Object>() {{
                                            put(MinervaMetricDimensions.BASE_EVENT, Utils.getSimpleNameFromClassName(baseEvent.getClass().getName()));
                                            put(MinervaMetricDimensions.PROVIDER, thirdPartyProvider.getProviderName());
                                            put(MinervaMetricDimensions.PLACEMENT_NAME, CevicheEventUtils.getPlacementName( baseEvent ) );
                                        }}));
                    } else {
                        log.debug( "processEvent", "reporting 3p click event for placement name:" + CevicheEventUtils.getPlacementName(baseEvent) + "Base Event is:" + baseEvent );
                        BlackbirdMetrics.Blackbird
                                .recordCounterMetrics(BlackbirdMetrics.Blackbird.ReportCevicheEvent, new String[]{Utils.getSimpleNameFromClassName(baseEvent.getClass().getName()), thirdPartyProvider.getProviderName(), Utils.getSimpleNameFromClassName(baseEvent.getAd().getClass().getName()), baseEvent.getAd().getPlacementName()});

                        MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(
                                MinervaBlackbirdMetrics.ReportCevicheEvent.getMetricDef(), new HashMap<MinervaMetricDimensions, Object>() {{
                                    put(MinervaMetricDimensions.BASE_EVENT, Utils.getSimpleNameFromClassName(baseEvent.getClass().getName()));
                                    put(MinervaMetricDimensions.PROVIDER, thirdPartyProvider.getProviderName());
                                    put(MinervaMetricDimensions.PLACEMENT_NAME, baseEvent.getAd().getPlacementName());
                                }}));
                    }

                    // Queued once per provider, after that provider's counters are recorded.
                    blackbirdQueueManager.executeEvent( blackbirdQueueEvent );
                }
            }

        } else {
            log.debug( "report3p", String.format("3p reporting off. reporting=%s", report3pList) );
        }
    }
}
