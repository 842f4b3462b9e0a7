/*
 * Accepts a String only when Android's URLUtil.isValidUrl recognises it as a valid URL.
 */
package com.amazon.kso.blackbird.arcus.validators;

import android.webkit.URLUtil;

public class ArcusURLValidator extends ArcusValidator<String> {

    public ArcusURLValidator() {
        super(String.class);
    }

    @Override
    public Boolean call() {
        return URLUtil.isValidUrl(newValue);
    }
}
