// Stand-in for Minerva's predefined keys, the device values the client adds to an event.
package com.amazon.minerva.client.api;

public enum Predefined {
    MARKETPLACE_ID,
    COUNTRY_OF_RESIDENCE,
    DEVICE_TYPE
}
