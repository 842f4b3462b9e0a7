/*
 * Reports EPG impression events through ImpressionReportingHandler and uses ImpressionEventCache
 * to record the impression URLs already reported. preProcessEvent looks up the ad's impression URL
 * and passes the event to the parent only when no entry exists. getJavaReportTask builds the
 * parent's tasks and then stores that URL. Validation also requires a non-null ad, because both
 * methods dereference it.
 */
package com.amazon.kso.blackbird.clientEvents.handlers.reporting;

import android.content.Context;

import com.amazon.kso.blackbird.account.AmazonAccountManager;
import com.amazon.kso.blackbird.adActivity.AdEventRecorder;
import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueEvent;
import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueManager;
import com.amazon.kso.blackbird.blackbirdQueues.NetworkTask;
import com.amazon.kso.blackbird.cache.AdCacheContext;
import com.amazon.kso.blackbird.jsEventsTracking.JSReportTaskGenerator;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.service.ImpressionEventCache;
import com.amazon.kso.blackbird.service.ads.BlackbirdAd;
import com.amazon.kso.blackbird.service.ads.adContexts.AdRequestContext;
import com.amazon.kso.blackbird.service.events.BaseEvent;
import com.amazon.kso.blackbird.weblab.WeblabController;

import java.util.List;

/**
 *  A special epg impression event handler which is based on extended impression reporting handler.
 *  Only one impression event per ad is allowed.
 */
public class EpgImpressionReportingHandler extends ImpressionReportingHandler {
    private static final Logger log =
            new Logger("kso.EpgImpressionReportingHandler");

    // Cache of the already reported impression events
    private ImpressionEventCache mImpressionEventCache;

    /**
     * Constructor
     *
     * @param context Application Context
     * @param jsReportTaskGenerator {@link JSReportTaskGenerator}
     * @param adCacheContext {@link AdCacheContext}
     * @param adEventRecorder {@link AdEventRecorder}
     * @param accountManager Account manager.
     * @param impressionEventCache Cache for {@link ImpressionEventCache}
     * @param weblabController {@link WeblabController}
     */
    public EpgImpressionReportingHandler(final Context context,
                                         final JSReportTaskGenerator jsReportTaskGenerator,
                                         final AdCacheContext adCacheContext,
                                         final AdEventRecorder adEventRecorder,
                                         final AmazonAccountManager accountManager,
                                         ImpressionEventCache impressionEventCache,
                                         final WeblabController weblabController) {
        super(context, jsReportTaskGenerator, adCacheContext, adEventRecorder, accountManager, weblabController);
        mImpressionEventCache = impressionEventCache;
    }

    @Override
    public List<NetworkTask> getJavaReportTask(final BlackbirdQueueEvent blackbirdQueueEvent,
                                               final BlackbirdQueueManager blackbirdQueueManager) {
        // The ad is read from the queued event's base event, and its impression URL is the same
        // cache key that preProcessEvent checks.
        BlackbirdAd ad = blackbirdQueueEvent.getBaseEvent().getAd();
        log.info("getJavaReportTask", "Report an EPG impression event");
        List<NetworkTask> tasks = super.getJavaReportTask(blackbirdQueueEvent, blackbirdQueueManager);
        // The URL is stored only after super returns the tasks. If the parent throws, nothing is
        // cached, and a later event for the same ad is still let through.
        mImpressionEventCache.put(ad.getImpressionUrl(), true);
        return tasks;
    }

    @Override
    protected boolean isValidInput(final AdRequestContext adRequestContext, final BaseEvent baseEvent) {
        // This replaces the parent's validation rather than calling it. The ad must be non-null
        // because preProcessEvent and getJavaReportTask both call getImpressionUrl() on it.
        return adRequestContext != null && baseEvent != null && baseEvent.getAd() != null;
    }

    @Override
    protected boolean preProcessEvent(final AdRequestContext adRequestContext, final BaseEvent baseEvent,
                                      final BlackbirdQueueManager queueManager) {
        BlackbirdAd ad = baseEvent.getAd();
        // Any non-null cached value counts as already reported. For example, once an ad's task is
        // built its URL maps to true, so a second event for that ad returns false here and never
        // reaches the parent's preprocessing.
        if (mImpressionEventCache.get(ad.getImpressionUrl()) == null) {
            return super.preProcessEvent(adRequestContext, baseEvent, queueManager);
        }
        log.info("preProcessEvent", "Already reported an impression event for this ad");
        return false;
    }


}
