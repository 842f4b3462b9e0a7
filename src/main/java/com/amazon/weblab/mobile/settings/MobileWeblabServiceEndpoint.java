package com.amazon.weblab.mobile.settings;

/**
 * Stages of the weblab service a client can talk to.
 */
public enum MobileWeblabServiceEndpoint {
    PROD
}
