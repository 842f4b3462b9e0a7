// Stand-in for the device sign-in library's initializer (MAP): the stand-in needs no set-up.
package com.amazon.identity.auth.device.api;

import android.content.Context;

public class MAPInit {
    private static final MAPInit INSTANCE = new MAPInit();

    public static MAPInit getInstance(Context context) {
        return INSTANCE;
    }

    public void initialize() {
    }
}
