/*
 * Accepts a String only if ArcusUtil.OBJECT_MAPPER can parse it into an EligibleEvent. The parsed
 * object is discarded, so the check only asks whether deserialization succeeds.
 */
package com.amazon.kso.blackbird.arcus.validators;

import com.amazon.kso.blackbird.jsEventsTracking.EligibleEvent;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.util.ArcusUtil;

public class ArcusEligibleEventValidator extends ArcusValidator<String> {

    private static final Logger log = new Logger("kso.ArcusEligibleEventValidator");

    public ArcusEligibleEventValidator() {
        super(String.class);
    }

    @Override
    public Boolean call() {
        try {
            ArcusUtil.OBJECT_MAPPER.readValue(newValue, EligibleEvent.class);
            return true;
        } catch (Exception e) {
            log.error("call", "got error when parsing high priority events configuration from Arcus", e);
        }
        return false;
    }
}
