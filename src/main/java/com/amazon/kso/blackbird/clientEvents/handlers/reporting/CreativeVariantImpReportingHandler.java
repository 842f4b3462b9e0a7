/*
 * Filters creative-variant impression events before they are reported. An event passes only when
 * the screen is not off, the base handler accepts it, it carries an ad with creative variants
 * enabled and a config that AdCreativeVariantUtils accepts, and isDuplicateEvent does not flag it.
 * No Java-side network task is built, and every event gets the same fixed identifier.
 */
package com.amazon.kso.blackbird.clientEvents.handlers.reporting;

import android.content.Context;

import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueEvent;
import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueManager;
import com.amazon.kso.blackbird.blackbirdQueues.NetworkTask;
import com.amazon.kso.blackbird.clientEvents.handlers.DedupeAwareHandler;
import com.amazon.kso.blackbird.jsEventsTracking.JSReportTaskGenerator;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.metrics.BlackbirdMetrics;
import com.amazon.kso.blackbird.service.ads.adContexts.AdRequestContext;
import com.amazon.kso.blackbird.service.events.BaseEvent;
import com.amazon.kso.blackbird.util.AdCreativeVariantUtils;
import com.amazon.kso.blackbird.util.Utils;

import java.util.Collections;
import java.util.List;

public class CreativeVariantImpReportingHandler extends DedupeAwareHandler {
    private static final Logger log =
            new Logger("kso.CreativeVariantImpReportingHandler");

    private final Context mContext;
    private static final String EVENT_PREFIX = "CreativeVariantImpReportEvent";

    public CreativeVariantImpReportingHandler(Context context,
                                              JSReportTaskGenerator jsReportTaskGenerator) {
        super(jsReportTaskGenerator);
        mContext = context;
    }

    @Override
    protected boolean isValidInput(final AdRequestContext adRequestContext, final BaseEvent baseEvent) {
        // Check device screen state
        final String screenState = Utils.getDeviceScreenState(mContext);

        // Only the exact state SCREEN_OFF is rejected, and any other returned string goes on. This
        // check runs before all the others and records the rejection with the state as its metric
        // field.
        if (screenState.equals("SCREEN_OFF")) {
            BlackbirdMetrics.Blackbird.recordCounterMetrics(BlackbirdMetrics.Blackbird.CreativeVariantImpressionReceivedOnInvalidScreenState,
                    new String[]{screenState});
            return false;
        }

        // The order matters here. The ad null check must come before isValidConfig, which calls
        // getAd() without a guard. The duplicate check runs last, so only events that are
        // otherwise valid reach it.
        return super.isValidInput(adRequestContext, baseEvent)
                && baseEvent.getAd() != null
                && isValidConfig(baseEvent) // Check CV ad config
                && !isDuplicateEvent(mContext, baseEvent);
    }

    @Override
    public List<NetworkTask> getJavaReportTask(final BlackbirdQueueEvent blackbirdQueueEvent,
                                               final BlackbirdQueueManager blackbirdQueueManager) {
        // JS Report Task is Provided by super class
        return Collections.emptyList();
    }

    @Override
    public String getUniqueEventIdentifier(BaseEvent baseEvent) {
        // The identifier ignores the event, so every creative-variant impression event returns the
        // same value.
        return EVENT_PREFIX;
    }

    private boolean isValidConfig(BaseEvent event) {
        String currentAdType = Utils.getSimpleNameFromClassName(event.getAd().getClass().getName());
        log.debug("isValidInput", "processing CreativeVariantImpReportEvent, current AdType = " + currentAdType);
        boolean isCreativeVariantEnabled = event.getAd().isCreativeVariantEnabled();
        // Because && short-circuits, the config utility is consulted only when the ad has creative
        // variants enabled. A disabled ad returns false without that check.
        boolean isValidate = isCreativeVariantEnabled &&
                AdCreativeVariantUtils.isValidCreativeVariantConfig(event.getAd());
        return isValidate;
    }
}
