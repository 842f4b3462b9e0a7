package com.amazon.kso.blackbird.account;

import com.amazon.identity.auth.device.api.MAPInformationProvider;

/**
 * An empty subclass of {@link com.amazon.identity.auth.device.api.MAPInformationProvider} which keeps the default
 * behavior.
 */
public class BlackbirdMAPInformationProvider extends MAPInformationProvider {}
