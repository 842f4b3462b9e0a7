package com.amazon.kso.blackbird.jsEventsTracking;

import com.amazon.kindle.kso.metrics.thirdpartytracking.ScriptExecutorInput;
import com.amazon.kindle.kso.metrics.thirdpartytracking.ThirdPartyEventsDataSource;
import com.amazon.kso.blackbird.log.Logger;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implementation of {@link ThirdPartyEventsDataSource} that stores ScriptExecutorInputs by event UUID, keeping
 * 1p and 3p events in separate maps.
 */
public class EventsDataSourceImpl implements ThirdPartyEventsDataSource {

    /**
     * The logger name takes a "kso." prefix, for example "kso.EventsDataSourceImpl".
     */
    private static final Logger log = new Logger("kso." + EventsDataSourceImpl.class.getSimpleName());

    /**
     * Both maps are keyed by the eventUUID read from the stored events JSON. ConcurrentHashMap
     * throws NullPointerException on a null key, so a null UUID fails in containsKey and put.
     */
    private final ConcurrentHashMap<String, ScriptExecutorInput> firstPartyEventMap;
    private final ConcurrentHashMap<String, ScriptExecutorInput> thirdPartyEventMap;
    private final ObjectMapper objectMapper;

    public EventsDataSourceImpl(ObjectMapper objectMapper) {
        firstPartyEventMap = new ConcurrentHashMap<>();
        thirdPartyEventMap = new ConcurrentHashMap<>();
        this.objectMapper = objectMapper;
    }

    /**
     * Checks if an event is a 1p event.
     * @param eventUUID id of event.
     * @return whether an event is a 1p event.
     */
    private boolean isFirstPartyEvent(String eventUUID) {
        return firstPartyEventMap.containsKey(eventUUID);
    }

    /**
     * Checks if an event is a 3p event.
     * @param eventUUID id of event.
     * @return whether an event is a 3p event.
     */
    private boolean isThirdPartyEvent(String eventUUID) {
        return thirdPartyEventMap.containsKey(eventUUID);
    }

    public int getFirstPartyEventsSize() {
        return firstPartyEventMap.size();
    }

    /**
     * Stored 3p events are not handed out.
     * @return an empty list.
     */
    @Override
    public List<ScriptExecutorInput> getThirdPartyEvents() {
        // A new empty list is returned on every call, whatever the maps hold.
        return new ArrayList<>();
    }

    public int getThirdPartyEventsSize() {
        return thirdPartyEventMap.size();
    }

    /**
     * An id found in either map counts as existing. The 3p map is checked first.
     */
    public boolean isExistingEvent(String eventUUID) {
        return isThirdPartyEvent(eventUUID) || isFirstPartyEvent(eventUUID);
    }

    /**
     * Removes an event from whichever map holds it.
     * @param eventUUID id of the event.
     * @return ScriptExecutorInput of the popped event, or null if none is stored.
     */
    protected ScriptExecutorInput popEvent(String eventUUID) {
        // If one UUID sat in both maps, both entries would be removed and the 1p entry returned,
        // because that check runs second.
        ScriptExecutorInput scriptExecutorInput = null;
        // First see if we are dealing with a 3p event, and if we are, remove it from its queue.
        if (isThirdPartyEvent(eventUUID)) {
            scriptExecutorInput = this.thirdPartyEventMap.get(eventUUID);
            this.thirdPartyEventMap.remove(eventUUID);
        }
        // Next see if we are dealing with a 1p event, and if we are, remove it from its queue.
        if (isFirstPartyEvent(eventUUID)) {
            scriptExecutorInput = this.firstPartyEventMap.get(eventUUID);
            this.firstPartyEventMap.remove(eventUUID);
        }
        return scriptExecutorInput;
    }

    /**
     * The isSuccess argument replaces the input's own value in the stored copy. All other fields
     * are carried over unchanged.
     */
    @Override
    public void saveThirdPartyEvents(final ScriptExecutorInput scriptExecutorInput, final String isSuccess, final long enqueueTime) {
        // Copy of the input carrying the given event type.
        ScriptExecutorInput savedInput = new ScriptExecutorInput(scriptExecutorInput.getScriptName(),
                scriptExecutorInput.getScriptContents(), scriptExecutorInput.getEventsJson(), isSuccess,
                scriptExecutorInput.isFirstAttempt(), scriptExecutorInput.getEnqueueTime(),
                scriptExecutorInput.getAttemptsCount());
        try {
            // The parsed wrapper's concrete type picks the map. A result that is neither subclass
            // is not stored, and nothing is logged.
            BaseEventsJsonWrapper baseEventsJsonWrapper =
                    this.objectMapper.readValue(savedInput.getEventsJson(), BaseEventsJsonWrapper.class);
            final String eventId = baseEventsJsonWrapper.getEventUUID();
            // Save events in their correct maps.
            if (baseEventsJsonWrapper instanceof FirstPartyEventsJsonWrapper) {
                this.firstPartyEventMap.put(eventId, savedInput);
                log.info("SavedFirstPartyEvent", eventId);
            } else if (baseEventsJsonWrapper instanceof ThirdPartyEventsJsonWrapper) {
                this.thirdPartyEventMap.put(eventId, savedInput);
                log.info("SavedThirdPartyEvent", eventId);
            }
        } catch (IOException e) {
            // A parse failure is only logged. The event is not stored and the caller is not told.
            // A NullPointerException from a null eventId is not caught here.
            log.error("EventSavingFailure", "Exception caught while saving events to map", e);
        }
    }
}
