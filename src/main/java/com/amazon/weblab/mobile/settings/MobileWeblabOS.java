package com.amazon.weblab.mobile.settings;

/**
 * Operating systems a client can report.
 */
public enum MobileWeblabOS {
    FIRE_OS
}
