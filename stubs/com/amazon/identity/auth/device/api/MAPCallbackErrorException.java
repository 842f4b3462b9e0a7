// Stand-in for the sign-in library's error of a call, carrying its error bundle.
package com.amazon.identity.auth.device.api;

import android.os.Bundle;

public class MAPCallbackErrorException extends Exception {
    private final Bundle mErrorBundle;

    public MAPCallbackErrorException(Bundle errorBundle) {
        super(String.valueOf(errorBundle));
        mErrorBundle = errorBundle;
    }

    public Bundle getErrorBundle() {
        return mErrorBundle;
    }
}
