/*
 * Serves a StubAuthenticator as a bound service. onCreate makes one per service instance and each
 * onBind returns that authenticator's binder, since Android runs onCreate before any bind.
 */
package com.amazon.kso.blackbird.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Binds the sync accounts' StubAuthenticator for the account manager.
 */
public class StubAuthenticatorService extends Service {

    private StubAuthenticator mAuthenticator;

    @Override
    public void onCreate() {
        mAuthenticator = new StubAuthenticator(this);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return mAuthenticator.getIBinder();
    }
}
