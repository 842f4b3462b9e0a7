package com.amazon.kso.blackbird.log;

import com.amazon.kso.blackbird.service.events.BaseEvent;
import com.amazon.kso.blackbird.util.Utils;
import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;

/**
 * Log the metrics for a given event as serialized JSON.
 */
public class MetricsLogger {

    private static final String FILTER_PROPERTIES_BY_NAME = "Filter_Properties_By_Name";
    /**
     * "bbmetrics." (10 characters) plus "MetricsLogger" (13) is exactly 23, so this name fits the
     * Logger limit without being cut.
     */
    private static final Logger logger = new Logger("bbmetrics." + MetricsLogger.class.getSimpleName());

    private static ObjectWriter objectWriter;

    /*
     * List of properties to exclude from serialization.
     */
    private static final String[] FIELDS_TO_IGNORE = {
        "clickTrackingUrl"
    };

    /*
     * Additional class to add {@code @JsonFilter} dynamically during runtime
     */
    @JsonFilter(FILTER_PROPERTIES_BY_NAME)
    class PropertyFilterMixIn {
    }

    /**
     * Log the metrics for a given event.
     * The tag for the log will be the name of the class.
     */
    public static void log(final BaseEvent event) {
        // The log tag is the event's simple class name. The event must not be null.
        log(event.getClass().getSimpleName(), event);
    }

    /**
     * Log the metrics for a given event.  Nothing is done unless debug logs are shown.
     * @param tag the tag for the log
     */
    public static void log(final String tag, final Object object) {
        // When debug logs are hidden, nothing is serialized and the writer is never built.
        if (Utils.showDebugLogs()) {
            try {
                if (objectWriter == null) {
                    ObjectMapper mapper = new ObjectMapper();
                    // Mixing the filter into Object applies it to every serialized class, so any
                    // property named "clickTrackingUrl" is dropped at every nesting level.
                    mapper.addMixIn(Object.class, PropertyFilterMixIn.class);
                    objectWriter = mapper.writer(new SimpleFilterProvider()
                            .addFilter(FILTER_PROPERTIES_BY_NAME,
                                    SimpleBeanPropertyFilter.serializeAllExcept(FIELDS_TO_IGNORE)));
                }
                // The JSON goes out through logger.debug, which writes at info level only while
                // ENABLE_DEBUG_LOGS is on.
                logger.debug(tag, objectWriter.writeValueAsString(object));
            } catch (JsonProcessingException e) {
                // Serialization failures are logged, not rethrown to the caller.
                logger.error("logger", "Exception occurred during serialization", e);
            }
        }
    }
}
