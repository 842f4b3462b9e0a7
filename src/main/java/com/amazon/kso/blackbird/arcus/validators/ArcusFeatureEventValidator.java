/*
 * Accepts a String only if ArcusUtil.OBJECT_MAPPER can parse it into a FeatureEvent. The parsed
 * object is discarded, so the check only asks whether deserialization succeeds.
 */
package com.amazon.kso.blackbird.arcus.validators;

import com.amazon.kso.blackbird.jsEventsTracking.FeatureEvent;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.util.ArcusUtil;

public class ArcusFeatureEventValidator extends ArcusValidator<String> {

    private static final Logger log = new Logger("kso.ArcusFeatureEventValidator");

    public ArcusFeatureEventValidator() {
        super(String.class);
    }

    @Override
    public Boolean call() {
        try {
            ArcusUtil.OBJECT_MAPPER.readValue(newValue, FeatureEvent.class);
            return true;
        } catch (Exception e) {
            log.error("call", "got error when parsing white listed features from arcus", e);
        }
        return false;
    }
}
