/*
 * Holds the key names and marker values used to read fields from ceviche event JSON and from the
 * ad metadata nested inside it; CevicheEventUtils and the event handlers share them.
 */
package com.amazon.kso.blackbird.cevicheEvent;

public final class CevicheEventConstants {

    /**
     * The value includes the surrounding double quotes, so a substring search matches the key as
     * it appears in serialized JSON text rather than any bare occurrence of the word.
     */
    public static final String PROVIDER_NAME = "\"providerName\"";

    public static final String METRIC_REPORTING_INFO_MAP = "metricReportingInfoMap";
    public static final String REPORTING_METADATA = "reportingMetadata";
    public static final String ADDITIONAL_INFO = "additionalInfo";
    public static final String AD_ID = "adId";
    public static final String CREATIVE_ID = "creativeId";
    public static final String SCREEN_SIZE = "screenSize";
    public static final String FEATURED_ITEM = "FEATURED_ITEM";
    public static final String PLACEMENT_NAME = "placementName";
    public static String LIST_POSITION_ON_SCREEN = "listPositionOnScreen";
    public static String LIST_TYPE = "listType";
    public static String LIST_NAME = "listName";
    public static String ITEM_POSITION_IN_LIST = "itemPositionInList";
    public static String SCREEN_TYPE = "screenType";
    /**
     * ScreenVisibilityEventHandler appends the list index to this prefix, giving listMetadata0_
     * for the first list.
     */
    public static final String LIST_METADATA = "listMetadata";
    public static final String WCAP_AD_METADATA = "com.amazon.mediabrowse.metadata.AdMetadata";
    /**
     * isWCAP tests for exactly this versioned key, while the 3P check accepts any key that starts
     * with the unversioned name.
     */
    public static final String WCAP_AD_METADATA_KEY = WCAP_AD_METADATA + "@1";
    public static final String FUTURE_WCAP_AD_METADATA = "containerProvidedMetadata";
    public static final String PHYSICAL_ITEM_TYPE = "physicalItemType";
    public static final String FR_SLOT_INDEX = "item_fr_slot_index";
    public static final String ADDITIONAL_METADATA = "AdditionalMetadata";
    public static String ITEM_TYPE = "itemType";
    /**
     * The 3P check looks for this text inside the containerProvidedMetadata value.
     */
    public static final String NEEDS_DEVICE_PROCESSING = "NeedsDeviceProcessing";
    public static String SCREEN_NAME = "ScreenName";
    public static final String CEVICHE_EVENT_NAME ="cev_event_name";


    // private constructor
    private CevicheEventConstants() {
    }
}
