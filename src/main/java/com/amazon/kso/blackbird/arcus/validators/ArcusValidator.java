/*
 * validate checks the runtime type, stores the cast value in newValue and then runs call, which
 * subclasses override. The base call accepts any value of the right type.
 */
package com.amazon.kso.blackbird.arcus.validators;

import java.util.concurrent.Callable;

public class ArcusValidator<T> implements Callable<Boolean> {

    private Class<T> type;
    protected T newValue;

    public ArcusValidator(Class<T> type) {
        this.type = type;
    }

    @Override
    public Boolean call() {
        return true;
    }

    public Boolean validate(Object value) {
        // A null value fails isInstance and returns false here, so call never sees a null newValue
        // when reached through validate.
        if(!type.isInstance(value)) {
            return false;
        }
        this.newValue = type.cast(value);
        return call();
    }
}
