/*
 * Wraps a BaseEvent and its AdRequestContext with delivery flags (third-party event, first-party
 * success, event type, third-party provider) so it can sit in the queues as a BlackbirdQueueItem
 * and be stored as JSON through Jackson. The six-argument constructor is the Jackson creator.
 * Unknown properties are skipped on read and null fields are omitted on write.
 */
package com.amazon.kso.blackbird.blackbirdQueues;

import com.amazon.kso.blackbird.jsEventsTracking.EventType;
import com.amazon.kso.blackbird.json.ThirdPartyProvider;
import com.amazon.kso.blackbird.service.ads.adContexts.AdRequestContext;
import com.amazon.kso.blackbird.service.events.BaseEvent;
import com.amazon.kso.blackbird.service.utils.Utils;
import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.NonNull;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BlackbirdQueueEvent implements BlackbirdQueueItem {
    private static final String PROP_BASE_EVENT = "baseEvent";
    private static final String PROP_AD_REQUEST_CONTEXT = "adRequestContext";
    private static final String PROP_EVENT_TYPE = "eventType";
    private static final String PROP_THIRD_PARTY_EVENT = "thirdPartyEvent";
    private static final String PROP_FIRST_PARTY_SUCCESS = "firstPartySuccess";
    private static final String PROP_THIRD_PARTY_PROVIDER = "thirdPartyProvider";

    private long priorityQueueEntryTimeNano;

    @NonNull
    private BaseEvent baseEvent;

    @NonNull
    private AdRequestContext adRequestContext;

    private boolean thirdPartyEvent;

    public EventType eventType;

    private boolean firstPartySuccess;

    @JsonIgnore
    private ThirdPartyProvider thirdPartyProvider;

    //Time at which the item was inserted into the batch list
    @JsonIgnore
    private long batchListEntryTimeMs;

    /**
     * Convenience constructor: both flags are false, and eventType and thirdPartyProvider are
     * null, so a NON_NULL write omits those two.
     */
    public BlackbirdQueueEvent(@JsonProperty(PROP_BASE_EVENT) @NonNull BaseEvent baseEvent,
                               @JsonProperty(PROP_AD_REQUEST_CONTEXT) @NonNull AdRequestContext adRequestContext) {
        this(baseEvent, adRequestContext, false, null, false, null);
    }

    /**
     * Lombok inserts null checks for baseEvent and adRequestContext, so a null argument, or either
     * value missing in JSON, throws NullPointerException; absent booleans default to false.
     */
    @JsonCreator
    public BlackbirdQueueEvent(@JsonProperty(PROP_BASE_EVENT) @NonNull BaseEvent baseEvent,
                               @JsonProperty(PROP_AD_REQUEST_CONTEXT) @NonNull AdRequestContext adRequestContext,
                               @JsonProperty(PROP_THIRD_PARTY_EVENT) boolean thirdPartyEvent,
                               @JsonProperty(PROP_EVENT_TYPE) EventType eventType,
                               @JsonProperty(PROP_FIRST_PARTY_SUCCESS) boolean firstPartySuccess,
                               @JsonProperty(PROP_THIRD_PARTY_PROVIDER) ThirdPartyProvider thirdPartyProvider) {
        this.baseEvent = baseEvent;
        this.adRequestContext = adRequestContext;
        this.thirdPartyEvent = thirdPartyEvent;
        this.eventType = eventType;
        this.firstPartySuccess = firstPartySuccess;
        this.thirdPartyProvider = thirdPartyProvider;
    }

    public AdRequestContext getAdRequestContext() {
        return adRequestContext;
    }

    public BaseEvent getBaseEvent() {
        return baseEvent;
    }

    long getBatchListEntryTimeMs() {
        return batchListEntryTimeMs;
    }

    public EventType getEventType() {
        return eventType;
    }

    public ThirdPartyProvider getThirdPartyProvider() {
        return thirdPartyProvider;
    }

    public boolean isFirstPartySuccess() {
        return firstPartySuccess;
    }

    public boolean isThirdPartyEvent() {
        return thirdPartyEvent;
    }

    public void setAdRequestContext(AdRequestContext adRequestContext) {
        this.adRequestContext = adRequestContext;
    }

    public void setBaseEvent(BaseEvent baseEvent) {
        this.baseEvent = baseEvent;
    }

    void setBatchListEntryTimeMs(long batchListEntryTimeMs) {
        this.batchListEntryTimeMs = batchListEntryTimeMs;
    }

    /**
     * An event carries no network task or priority of its own: this method and getPriority below
     * both return null and are kept out of JSON.
     */
    @JsonIgnore
    @Override
    public NetworkTask getNetworkTask() {
        return null;
    }

    @JsonIgnore
    @Override
    public BlackbirdQueueManager.PRIORITY getPriority() {
        return null;
    }

    /**
     * The name comes from baseEvent's runtime class, so a BaseEvent subclass yields the subclass's
     * name.
     */
    @JsonIgnore
    @Override
    public String getSimpleName() {
        return Utils.getSimpleNameFromClassName(baseEvent.getClass().getName());
    }

    @JsonBackReference
    @Override
    public BlackbirdQueueEvent getBlackbirdQueueEvent() {
        return this;
    }

    @Override
    public void setPriorityQueueEntryTimeNano(long queueEntryTimeNano) {
        priorityQueueEntryTimeNano = queueEntryTimeNano;
    }

    @Override
    public long getPriorityQueueEntryTimeNano() {
        return priorityQueueEntryTimeNano;
    }
}
