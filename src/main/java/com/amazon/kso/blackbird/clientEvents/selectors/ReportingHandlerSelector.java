/*
 * Holds one process-wide map from (ad request context class, report event class) pairs to
 * reporting handlers, built on the first getInstance call. Lookups must pass the context and event
 * objects in that order; the exact runtime class pair picks the handler, and any other pair,
 * including an unlisted context, an event subclass or a different argument count, falls back to
 * DefaultReportingHandler. Handlers share the JS report task generator and Android context; some
 * also take the event processor, cache context, event recorder, account manager, impression event
 * cache or weblab controller.
 */
package com.amazon.kso.blackbird.clientEvents.selectors;

import android.content.Context;

import com.amazon.kso.blackbird.account.AmazonAccountManager;
import com.amazon.kso.blackbird.adActivity.AdEventRecorder;
import com.amazon.kso.blackbird.cache.AdCacheContext;
import com.amazon.kso.blackbird.clientEvents.handlers.reporting.AppStoreEventsReportingHandler;
import com.amazon.kso.blackbird.clientEvents.handlers.reporting.BaseReportingHandler;
import com.amazon.kso.blackbird.clientEvents.handlers.reporting.ClickReportingHandler;
import com.amazon.kso.blackbird.clientEvents.handlers.reporting.CreativeVariantImpReportEvent;
import com.amazon.kso.blackbird.clientEvents.handlers.reporting.CreativeVariantImpReportingHandler;
import com.amazon.kso.blackbird.clientEvents.handlers.reporting.DefaultReportingHandler;
import com.amazon.kso.blackbird.clientEvents.handlers.reporting.EpgImpressionReportingHandler;
import com.amazon.kso.blackbird.clientEvents.handlers.reporting.GenericReportingHandler;
import com.amazon.kso.blackbird.clientEvents.handlers.reporting.ImpressionReportingHandler;
import com.amazon.kso.blackbird.clientEvents.handlers.reporting.InstrPixelReportEvent;
import com.amazon.kso.blackbird.clientEvents.handlers.reporting.InstrPixelReportingHandler;
import com.amazon.kso.blackbird.clientEvents.handlers.reporting.MeasurablePixelReportEvent;
import com.amazon.kso.blackbird.clientEvents.handlers.reporting.MeasurablePixelReportingHandler;
import com.amazon.kso.blackbird.clientEvents.handlers.reporting.MinidetailReportingHandler;
import com.amazon.kso.blackbird.clientEvents.handlers.reporting.SelectionReportingHandler;
import com.amazon.kso.blackbird.clientEvents.handlers.reporting.UserInteractionReportingHandler;
import com.amazon.kso.blackbird.clientEvents.handlers.reporting.VideoErrorReportingHandler;
import com.amazon.kso.blackbird.clientEvents.handlers.reporting.VideoStateReportingHandler;
import com.amazon.kso.blackbird.clientEvents.handlers.reporting.ViewabilityReportingHandler;
import com.amazon.kso.blackbird.jsEventsTracking.JSReportTaskGenerator;
import com.amazon.kso.blackbird.metrics.EventProcessor;
import com.amazon.kso.blackbird.service.ImpressionEventCache;
import com.amazon.kso.blackbird.service.ads.adContexts.AdRequestContext;
import com.amazon.kso.blackbird.service.ads.adContexts.AppStoreAdRequestContext;
import com.amazon.kso.blackbird.service.ads.adContexts.EpgAdRequestContext;
import com.amazon.kso.blackbird.service.ads.adContexts.LauncherAdRequestContext;
import com.amazon.kso.blackbird.service.events.BaseEvent;
import com.amazon.kso.blackbird.service.events.GenericReportEvent;
import com.amazon.kso.blackbird.service.events.ads.ClickReportEvent;
import com.amazon.kso.blackbird.service.events.ads.ImpressionReportEvent;
import com.amazon.kso.blackbird.service.events.ads.SelectionReportEvent;
import com.amazon.kso.blackbird.service.events.ads.UserInteractionReportEvent;
import com.amazon.kso.blackbird.service.events.ads.ViewabilityReportEvent;
import com.amazon.kso.blackbird.service.events.miniDetails.MiniDetailReportEvent;
import com.amazon.kso.blackbird.service.events.miniDetails.VideoErrorReportEvent;
import com.amazon.kso.blackbird.service.events.miniDetails.VideoStateReportEvent;
import com.amazon.kso.blackbird.weblab.WeblabController;

/**
 * Reporting request handler selector
 */
public class ReportingHandlerSelector extends ClassHandlerSelector<BaseReportingHandler> {
    /**
     * Lazily created singleton; it stays null until getInstance first runs and is not replaced
     * afterward.
     */
    private static ReportingHandlerSelector reportingHandlerSelector;

    /**
     * Private so instances come only from getInstance; each addHandler call registers a new
     * handler object, so a handler class used for two contexts, such as click or impression
     * reporting, gets two independent instances.
     */
    private ReportingHandlerSelector(EventProcessor eventProcessor,
                                     Context context,
                                     JSReportTaskGenerator jsReportTaskGenerator,
                                     AdCacheContext adCacheContext,
                                     AdEventRecorder adEventRecorder,
                                     AmazonAccountManager amazonAccountManager,
                                     ImpressionEventCache impressionEventCache,
                                     WeblabController weblabController) {

        // Most pairs below use LauncherAdRequestContext; only the EPG click and impression, the
        // three AppStore pairs and the default use other context classes.
        addHandler(new ClickReportingHandler(jsReportTaskGenerator, amazonAccountManager, context),
                LauncherAdRequestContext.class, ClickReportEvent.class);

        addHandler(new ImpressionReportingHandler(context, jsReportTaskGenerator, adCacheContext, adEventRecorder,
                        amazonAccountManager, weblabController),
                LauncherAdRequestContext.class, ImpressionReportEvent.class);

        // Viewability pairs exist only for launcher and AppStore contexts; EPG viewability events
        // go to the default handler.
        addHandler(new ViewabilityReportingHandler(jsReportTaskGenerator, context),
                LauncherAdRequestContext.class, ViewabilityReportEvent.class);

        // Selection, minidetail, video error and video state handlers take the event processor; no
        // AppStore or EPG pair uses it.
        addHandler(new SelectionReportingHandler(eventProcessor, jsReportTaskGenerator),
                LauncherAdRequestContext.class, SelectionReportEvent.class);

        addHandler(new VideoErrorReportingHandler(context, eventProcessor, jsReportTaskGenerator),
                LauncherAdRequestContext.class, VideoErrorReportEvent.class);

        addHandler(new VideoStateReportingHandler(context, eventProcessor, jsReportTaskGenerator),
                LauncherAdRequestContext.class, VideoStateReportEvent.class);

        // Generic events from the launcher go to GenericReportingHandler, while the same event
        // class from the app store is routed to AppStoreEventsReportingHandler further down.
        addHandler(new GenericReportingHandler(jsReportTaskGenerator, context),
                LauncherAdRequestContext.class, GenericReportEvent.class);

        addHandler(new MinidetailReportingHandler(eventProcessor, jsReportTaskGenerator),
                LauncherAdRequestContext.class, MiniDetailReportEvent.class);

        addHandler(new UserInteractionReportingHandler(jsReportTaskGenerator, context),
                LauncherAdRequestContext.class, UserInteractionReportEvent.class);

        // Measurable pixel reporting takes the same six dependencies as launcher impression
        // reporting.
        addHandler(new MeasurablePixelReportingHandler(context, jsReportTaskGenerator, adCacheContext, adEventRecorder,
                        amazonAccountManager, weblabController),
                LauncherAdRequestContext.class, MeasurablePixelReportEvent.class);

        addHandler(new InstrPixelReportingHandler(jsReportTaskGenerator, context),
                LauncherAdRequestContext.class, InstrPixelReportEvent.class);

        addHandler(new ClickReportingHandler(jsReportTaskGenerator, amazonAccountManager, context),
                EpgAdRequestContext.class, ClickReportEvent.class);

        // EPG impressions use their own handler, the one pair here that receives the impression
        // event cache; an EPG context with any event other than click or impression falls back to
        // the default handler.
        addHandler(new EpgImpressionReportingHandler(context, jsReportTaskGenerator, adCacheContext,
                        adEventRecorder, amazonAccountManager, impressionEventCache, weblabController),
                EpgAdRequestContext.class, ImpressionReportEvent.class);

        // Creative variant, instrumentation pixel and measurable pixel event classes come from the
        // handlers package and are keyed only for launcher contexts.
        addHandler(new CreativeVariantImpReportingHandler(context, jsReportTaskGenerator),
                LauncherAdRequestContext.class, CreativeVariantImpReportEvent.class);

        // AppStore Handlers
        addHandler(new AppStoreEventsReportingHandler(context, jsReportTaskGenerator,
                        adCacheContext, adEventRecorder, weblabController),
                AppStoreAdRequestContext.class, GenericReportEvent.class);

        // AppStore impressions reuse the launcher impression handler class, but as a separate
        // instance with the same arguments.
        addHandler(new ImpressionReportingHandler(context, jsReportTaskGenerator, adCacheContext,
                        adEventRecorder, amazonAccountManager, weblabController),
                AppStoreAdRequestContext.class, ImpressionReportEvent.class);

        addHandler(new ViewabilityReportingHandler(jsReportTaskGenerator, context),
                AppStoreAdRequestContext.class, ViewabilityReportEvent.class);

        // Fallback entry: ClassHandlerSelector looks up exactly this pair when no key matches, so
        // it must be registered for unmatched reports to get a handler rather than null.
        addHandler(new DefaultReportingHandler(context, jsReportTaskGenerator),
                AdRequestContext.class, BaseEvent.class);
    }

    /**
     * Only the first call's arguments are used; later calls return the existing instance and
     * ignore theirs, so the dependencies passed first stay in use.
     */
    public static ReportingHandlerSelector getInstance(EventProcessor eventProcessor,
                                                       Context context,
                                                       JSReportTaskGenerator jsReportTaskGenerator,
                                                       AdCacheContext adCacheContext,
                                                       AdEventRecorder adEventRecorder,
                                                       AmazonAccountManager amazonAccountManager,
                                                       ImpressionEventCache adCache,
                                                       WeblabController weblabController) {
        if (reportingHandlerSelector == null) {
            reportingHandlerSelector = new ReportingHandlerSelector(eventProcessor, context, jsReportTaskGenerator,
                    adCacheContext, adEventRecorder, amazonAccountManager, adCache, weblabController);
        }
        return reportingHandlerSelector;
    }
}
