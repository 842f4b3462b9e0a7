// Stand-in for the device partner library (Naatyam): the partner id is the system property
// blackbird.stub.partnerId (unset gives null, as a device without a partner id).
package com.amazon.naatyam;

import android.content.Context;

public class Naatyam {
    private static final Naatyam INSTANCE = new Naatyam();

    public static Naatyam getInstance(Context context) {
        return INSTANCE;
    }

    public String getPartnerId() {
        return System.getProperty("blackbird.stub.partnerId");
    }
}
