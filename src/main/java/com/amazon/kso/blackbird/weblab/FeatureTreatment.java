package com.amazon.kso.blackbird.weblab;

/**
 * Enum that defines Weblab Treatments.
 */
public enum FeatureTreatment {
    C,
    T1,
    T2,
    T3,
    T4,
    T5;

    /**
     * Returns whether or not a given string is a valid WeblabId
     * @param weblabId weblabId
     * @return True if the string is not the name of a treatment
     */
    public static boolean isWeblabId(String weblabId) {
        for (FeatureTreatment treatment : FeatureTreatment.values()) {
            if (treatment.toString().equalsIgnoreCase(weblabId)) {
                return false;
            }
        }

        return true;
    }
}
