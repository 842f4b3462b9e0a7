package com.amazon.kso.blackbird.service;

/**
 * A channel of the EPG, passed through to the ad caches as is.
 */
public class StationContext {
}
