/*
 * Runs one third-party JS report for a single event and provider. The provider name becomes the
 * script name. The script URL is the provider's own JS file URL, or the configured default when
 * that URL is blank. The payload bundles the event, request context, ad, provider, event type and
 * first-party outcome into a ThirdPartyEventsJsonWrapper. The task never parks, has no dependents
 * to release, and takes its retry count and wait time from the DFA3P settings.
 */
package com.amazon.kso.blackbird.jsEventsTracking;

import com.amazon.kindle.kso.metrics.common.DebugLogger;
import com.amazon.kindle.kso.metrics.thirdpartytracking.JSExecutor;
import com.amazon.kso.blackbird.arcus.ArcusManager;
import com.amazon.kso.blackbird.arcus.ArcusManagerType;
import com.amazon.kso.blackbird.arcus.BlackbirdArcusManagedProperty;
import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueManager;
import com.amazon.kso.blackbird.json.ThirdPartyProvider;
import com.amazon.kso.blackbird.service.ads.BlackbirdAd;
import com.amazon.kso.blackbird.service.ads.adContexts.AdRequestContext;
import com.amazon.kso.blackbird.service.events.BaseEvent;
import com.amazon.kso.blackbird.util.Utils;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.commons.lang.StringUtils;

public class Report3pTask extends BaseJSReportTask {

    private EventType eventType;
    private BlackbirdAd ad;
    private ThirdPartyProvider provider;
    private boolean firstPartySuccess;
    private BaseEvent reportEvent;
    private AdRequestContext adRequestContext;

    public Report3pTask(BaseEvent clientEvent, AdRequestContext adRequestContext, BlackbirdAd ad, ThirdPartyProvider thirdPartyProvider,
                        EventType eventType, boolean firstPartySuccess, BlackbirdQueueManager blackbirdQueueManager,
                        JSExecutor jsExecutor, EventsDataSourceImpl eventsDataSource,
                        ScriptDownloader scriptDownloader, ObjectMapper objectMapper, DebugLogger logger, String postfix) {

        // The postfix is appended to the class name, so each 3p task passes its own suffixed name
        // to the base class.
        super(blackbirdQueueManager, jsExecutor, eventsDataSource, scriptDownloader, objectMapper, logger,
                Utils.getSimpleNameFromClassName(Report3pTask.class.getName()) + "_" + postfix);

        this.ad = ad;
        this.provider = thirdPartyProvider;
        this.eventType = eventType;
        this.firstPartySuccess = firstPartySuccess;
        this.scriptName = provider.getProviderName();
        this.scriptUrl = getScriptUrl();
        this.reportEvent = clientEvent;
        this.adRequestContext = adRequestContext;
    }

    /**
     * isNotBlank treats null, empty and whitespace-only URLs alike. Example: a provider URL of "
     * " falls back to Third_PARTY_REPORT_JS_URL.
     */
    private String getScriptUrl() {
        if (StringUtils.isNotBlank(provider.getJSFileURL())) {
            return provider.getJSFileURL();
        }
        return ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getString(BlackbirdArcusManagedProperty.Third_PARTY_REPORT_JS_URL);
    }

    @Override
    public BaseEventsJsonWrapper getEventsJsonWrapper() {
        return new ThirdPartyEventsJsonWrapper(eventUuid, reportEvent, adRequestContext, ad, provider, eventType, firstPartySuccess);
    }

    @Override
    public boolean parkIfNeeded() {
        // Always false, so a 3p task is never held back and runs directly.
        return false;
    }

    @Override
    public void unparkDependents() {

    }

    @Override
    public int getMaxAttemptCount() {
        // Read on each call, separately from the first-party retry setting.
        return ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getInteger(BlackbirdArcusManagedProperty.DFA3P_RETRY_BACKOFF_ATTEMPTS);
    }

    @Override
    protected int getMaxWaitTime() {
        return ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getInteger(BlackbirdArcusManagedProperty.DFA3P_MAX_WAIT_TIME_MS);
    }
}
