/*
 * Lists the dimensions a metric definition can carry in its dimensions map. Each constant is
 * paired with a lower-case key string given in its declaration, and that string, not the constant
 * name, is what getDimension hands out.
 */
package com.amazon.kso.blackbird.minerva;

public enum MinervaMetricDimensions {
    PARTNER_ID("partnerid"),
    API_NAME("apiname"),
    RESPONSE_CODE("responsecode"),
    TASK_DIMENSION("taskdimension"),
    OS_VERISON("osversion"),
    STRATEGY("strategy"),
    SCREEN_STATE("screenstate"),
    HOUR_WINDOW("hourwindow"),
    MINUTE_WINDOW("minuteindow"),
    EVENT_NAME("eventname"),
    ARCUS_TYPE("arcustype"),
    SEGMENT_NAME("segmentname"),
    DESCRIPTION("description"),
    NETWORK_TASK("networktask"),
    TRACKER_TYPE("trackertype"),
    BASE_EVENT("baseevent"),
    PROVIDER("provider"),
    EVENT_TYPE("eventtype"),
    TRIGGER("trigger"),
    APP_NAME("appname"),
    NAME("name"),
    ERROR_TYPE("errortype"),
    PCON_STATE("pconstate"),
    SOURCE("source"),
    AD_TYPE("adtype"),
    AD_ROLE("adrole"),
    TILE_POSITION("tileposition"),
    PLACEMENT_NAME("placementname"),
    EVENT_PREFIX("eventprefix"),
    ITEM("item"),
    PRIORITY("priority"),
    VIEWABILITY_TYPE("viewabilitytype"),
    HTTP_RESULT_CODE("httpresultcode"),
    UNIQUE_FLOW("uniqueflow"),
    REPORT_TASK("reporttask"),
    CLIENT_ID("clientid"),
    GET_AD_RESULT_CODE("resultcode");

    private String dimension;

    private MinervaMetricDimensions(String input) {
        this.dimension = input;
    }

    /**
     * Returns the declared string, so API_NAME yields apiname and HOUR_WINDOW yields hourwindow.
     */
    public final String getDimension() {
        return this.dimension;
    }
}
