package com.amazon.kso.blackbird.clientEvents.handlers.reporting;

import android.content.Context;

import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueEvent;
import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueManager;
import com.amazon.kso.blackbird.blackbirdQueues.NetworkTask;
import com.amazon.kso.blackbird.cache.InstrPixelUrlCache;
import com.amazon.kso.blackbird.http.ReportUrlTask;
import com.amazon.kso.blackbird.jsEventsTracking.JSReportTaskGenerator;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.log.MetricsLogger;
import com.amazon.kso.blackbird.metrics.BlackbirdMetrics;
import com.amazon.kso.blackbird.metrics.Metrics;
import com.amazon.kso.blackbird.service.ads.BlackbirdAd;
import com.amazon.kso.blackbird.service.ads.TileAd;
import com.amazon.kso.blackbird.service.ads.adContexts.AdRequestContext;
import com.amazon.kso.blackbird.service.events.BaseEvent;
import com.amazon.kso.blackbird.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends the URL carried by an InstrPixelReportEvent as one INSTR_PIXEL ReportUrlTask. Events that
 * arrive while the screen is off are counted in a metric and dropped.
 */
public class InstrPixelReportingHandler extends BaseReportingHandler {

    private final static Logger log = new Logger("kso.InstrPixelReportingHandler");

    /**
     * This field is static, so every instance and the static getInstrPixelUrl share the context of
     * the most recently built handler.
     */
    private static Context context;

    public InstrPixelReportingHandler(final JSReportTaskGenerator jsReportTaskGenerator,
                                   final Context context) {
        super(jsReportTaskGenerator);
        InstrPixelReportingHandler.context = context;
    }

    /*
    Looks up the cached instrPixelUrl for the event's placement and tile position
     */
    public static String getInstrPixelUrl(final BaseEvent event) {

        final String placementName = ReportingUtils.getPlacementName(event);
        final BlackbirdAd ad = event.getAd();

        // Only a TileAd has a tile position, so tile 3 gives the key "3". Any other ad, or a null
        // ad, is looked up with an empty tile index.
        final String adTileIndex;
        if (ad != null && ad instanceof TileAd) {
            adTileIndex = Integer.toString(((TileAd) ad).getTilePosition());
        } else {
            adTileIndex = "";
        }

        return InstrPixelUrlCache.getInstance(context).getInstrPixelUrl(placementName, adTileIndex);
    }

    @Override
    public List<NetworkTask> getJavaReportTask(final BlackbirdQueueEvent blackbirdQueueEvent,
                                               final BlackbirdQueueManager queueManager) {
        final BaseEvent event = blackbirdQueueEvent.getBaseEvent();
        final AdRequestContext adRequestContext = blackbirdQueueEvent.getAdRequestContext();
        final BlackbirdAd ad = event.getAd();

        log.info(
                "getJavaReportTask",
                "Reporting instrPixelUrl",
                "Placement name",
                ad.getPlacementName(),
                "Ad role",
                ad.getAdRole());
        log.debug(
                "getJavaReportTask",
                "Reporting instrPixelUrl",
                Utils.getSimpleNameFromClassName(event.getClass().getName()),
                event,
                Utils.getSimpleNameFromClassName(adRequestContext.getClass().getName()),
                adRequestContext);

        final List<NetworkTask> tasks = new ArrayList<>();

        MetricsLogger.log(event);

        final String pfm = ReportingUtils.getPfmFromAdRequestContext(adRequestContext);
        // The placement field falls back to "emptyAd" when the event has no ad.
        Metrics.getMetrics().recordCounterMetric(BlackbirdMetrics.Blackbird.getMetricWithFields(
                BlackbirdMetrics.Blackbird.ReportInstrPixelWithJava, pfm, ad != null ? ad.getPlacementName() : "emptyAd"));

        log.info(
                "getJavaReportTask",
                "Reporting instrPixelUrl",
                "Placement name",
                ad.getPlacementName(),
                "Ad role",
                ad.getAdRole());
        log.debug(
                "getJavaReportTask",
                "Reporting instrPixelUrl",
                Utils.getSimpleNameFromClassName(event.getClass().getName()),
                event,
                Utils.getSimpleNameFromClassName(adRequestContext.getClass().getName()),
                adRequestContext);


            // The URL is read from the event, not from InstrPixelUrlCache. The event must be an
            // InstrPixelReportEvent, or the cast throws ClassCastException.
            tasks.add(new ReportUrlTask(((InstrPixelReportEvent) event).getInstrPixelUrl(), queueManager,
                    ReportUrlTask.UrlType.INSTR_PIXEL, event, adRequestContext));

        return tasks;
    }

    @Override
    protected boolean preProcessEvent(AdRequestContext adRequestContext, BaseEvent baseEvent, BlackbirdQueueManager queueManager) {
        // Counts the event under the screen state and returns false only when the device reports
        // SCREEN_OFF. Every other state returns true.
        final String screenOffValue = Utils.getDeviceScreenState(context);

        if(screenOffValue.equals("SCREEN_OFF")) {
            BlackbirdMetrics.Blackbird.recordCounterMetrics(BlackbirdMetrics.Blackbird.InstrPixelReceivedOnInvalidScreenState,
                    new String[]{screenOffValue});
            return false;
        }
        return true;
    }
}
