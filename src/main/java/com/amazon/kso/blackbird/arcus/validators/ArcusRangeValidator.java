/*
 * Accepts a Comparable value only when it lies inside the inclusive bounds given at construction;
 * with bounds 1 and 10, both 1 and 10 pass while 11 fails.
 */
package com.amazon.kso.blackbird.arcus.validators;

public class ArcusRangeValidator<T extends Comparable<T>> extends ArcusValidator<T> {

    private T MIN;
    private T MAX;

    public ArcusRangeValidator(Class<T> type, T min, T max) {
        super(type);
        MIN = min;
        MAX = max;
    }

    @Override
    public Boolean call() {
        // MIN <= newValue <= MAX
        return (MIN.compareTo(newValue) <= 0 && MAX.compareTo(newValue) >= 0);
    }
}
