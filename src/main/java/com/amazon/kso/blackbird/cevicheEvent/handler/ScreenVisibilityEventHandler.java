/*
 * Handles a ScreenVisibility ceviche event, which describes every list on screen through
 * flattened, index-numbered keys. processEvent walks each list and each item in it, and parses the
 * item's AdditionalMetadata into a map so that isThreeP can decide whether the item carries
 * third-party reporting data. Only for those items does it build an ImpressionReportEvent and pass
 * it to a fresh CevicheImpressionReportingHandler. Items that are not 3P produce no report.
 */
package com.amazon.kso.blackbird.cevicheEvent.handler;

import android.content.Context;

import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueManager;
import com.amazon.kso.blackbird.cevicheEvent.CevicheEventConstants;
import com.amazon.kso.blackbird.cevicheEvent.CevicheEventUtils;
import com.amazon.kso.blackbird.clientEvents.handlers.reporting.CevicheImpressionReportingHandler;
import com.amazon.kso.blackbird.jsEventsTracking.JSReportTaskGenerator;
import com.amazon.kso.blackbird.service.ads.adContexts.AdRequestContext;
import com.amazon.kso.blackbird.service.events.BaseEvent;
import com.amazon.kso.blackbird.service.events.ads.ImpressionReportEvent;
import com.amazon.kso.blackbird.util.Utils;

import java.util.Map;

import org.json.JSONObject;

public class ScreenVisibilityEventHandler implements CevicheEventHandler {

    private BlackbirdQueueManager blackbirdQueueManager;
    private Context context;

    public ScreenVisibilityEventHandler(BlackbirdQueueManager blackbirdQueueManager, Context context) {
        this.blackbirdQueueManager = blackbirdQueueManager;
        this.context = context;
    }

    /**
     * This is a plain substring test on the text, matching the quoted providerName key anywhere
     * within it.
     */
    private boolean has3PProvidersValue(String jsonString) {
        return jsonString.contains(CevicheEventConstants.PROVIDER_NAME);
    }

    BaseEvent.ScreenState getMonitorState() {
        String monitorState = Utils.getDeviceScreenState(context);
        return CevicheEventUtils.getScreenState(monitorState);
    }

    /**
     * An item qualifies in three ways: a key starting with the AdMetadata name whose value text
     * contains the quoted providerName, a containerProvidedMetadata value containing
     * NeedsDeviceProcessing, or a reportingMetadata value containing the quoted providerName. An
     * empty map, as returned for missing or unparsable metadata, fails all three.
     */
    boolean isThreeP(Map<String, Object> metaDataMap) {
        for (String key : metaDataMap.keySet()) {
            // startsWith is used rather than equals so that versioned keys, such as the one ending
            // in @1, also match.
            if (key.startsWith(CevicheEventConstants.WCAP_AD_METADATA)) {
                if (has3PProvidersValue(metaDataMap.get(key).toString())) {
                    return true;
                }
            }
        }
        if (metaDataMap.containsKey(CevicheEventConstants.FUTURE_WCAP_AD_METADATA)) {
            String pMid = metaDataMap.get(CevicheEventConstants.FUTURE_WCAP_AD_METADATA).toString();
            if (pMid.contains(CevicheEventConstants.NEEDS_DEVICE_PROCESSING)) {
                return true;
            }
        }
        return (metaDataMap.containsKey(CevicheEventConstants.REPORTING_METADATA) &&
                has3PProvidersValue(metaDataMap.get(CevicheEventConstants.REPORTING_METADATA).toString()));
    }

    @Override
    public void processEvent(JSONObject eventJson, AdRequestContext adRequestContext, JSReportTaskGenerator jsReportTaskGenerator) {
        // screenSize is the number of lists; a missing or non-numeric value gives -1, and then the
        // loop does not run.
        int screenSize = CevicheEventUtils.getIntegerValue(CevicheEventConstants.SCREEN_SIZE, eventJson);
        for (int listIndex = 0; listIndex < screenSize; listIndex++) {
            // Keys for list 1 start with listMetadata1_, so that list's length is read from
            // listMetadata1_listSize.
            String prefix = String.format("%s%d_", CevicheEventConstants.LIST_METADATA, listIndex);
            int listSize = CevicheEventUtils.getIntegerValue(prefix + "listSize", eventJson);
            for (int index = 0; index < listSize; index++) {
                // Item keys nest under the list prefix, so item 2 of list 0 keeps its metadata
                // under listMetadata0_itemMetadata2_AdditionalMetadata.
                String itemPrefix = String.format("%s%s%d_", prefix, "itemMetadata", index);
                String metadataKey = itemPrefix + CevicheEventConstants.ADDITIONAL_METADATA;
                Map<String, Object> responseMap = CevicheEventUtils.getAdditionalMetadataMap(metadataKey, eventJson);
                if (isThreeP(responseMap)) {
                    // The same string is parsed again, this time as a JSONObject, because the
                    // event builders read org.json objects while the 3P test works on the Jackson
                    // map.
                    String dataString = CevicheEventUtils.getStringValue(eventJson, itemPrefix + CevicheEventConstants.ADDITIONAL_METADATA);
                    JSONObject metaDataJson = CevicheEventUtils.convertStringToJson(dataString);
                    ImpressionReportEvent impReportEvent = CevicheEventUtils.generateImpressionReportEvent(context, metaDataJson);
                    impReportEvent.setScreenState(getMonitorState());
                    CevicheImpressionReportingHandler cevicheImpReportingHandler = new CevicheImpressionReportingHandler(jsReportTaskGenerator, context);
                    cevicheImpReportingHandler.processEvent(adRequestContext, impReportEvent, blackbirdQueueManager);
                }
            }
        }
    }
}
