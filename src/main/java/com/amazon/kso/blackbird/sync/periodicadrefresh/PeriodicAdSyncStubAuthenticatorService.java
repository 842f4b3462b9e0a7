/*
 * Authenticator service for the periodic ad sync package; all of its behaviour comes unchanged
 * from StubAuthenticatorService.
 */
package com.amazon.kso.blackbird.sync.periodicadrefresh;

import com.amazon.kso.blackbird.sync.StubAuthenticatorService;

public class PeriodicAdSyncStubAuthenticatorService extends StubAuthenticatorService {

}
