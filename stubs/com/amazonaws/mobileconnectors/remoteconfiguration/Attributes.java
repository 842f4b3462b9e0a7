// Stand-in for the remote configuration client's attributes, the device facts a sync sends along.
// The stand-in only logs them with each sync.
package com.amazonaws.mobileconnectors.remoteconfiguration;

import java.util.LinkedHashMap;
import java.util.Map;

public class Attributes {
    private final Map<String, Object> mAttributes = new LinkedHashMap<>();

    public synchronized void addAttribute(String name, Object value) {
        mAttributes.put(name, value);
    }

    @Override
    public synchronized String toString() {
        return mAttributes.toString();
    }
}
