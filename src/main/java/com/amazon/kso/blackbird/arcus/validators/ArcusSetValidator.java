/*
 * Accepts a value only if it equals one of the candidates given at construction, tested with
 * newValue.equals, so null entries among the candidates never match.
 */
package com.amazon.kso.blackbird.arcus.validators;

public class ArcusSetValidator<T> extends ArcusValidator<T> {

    private T[] candidates;

    @SafeVarargs
    public ArcusSetValidator(Class<T> type, T... candidates) {
        super(type);
        this.candidates = candidates;
    }

    @Override
    public Boolean call() {
        // Passing null explicitly as the varargs array leaves candidates null, and then every
        // value is rejected.
        if(candidates == null) {
            return false;
        }

        for(T candidate : candidates) {
            if(newValue.equals(candidate)) {
                return true;
            }
        }
        return false;
    }
}
