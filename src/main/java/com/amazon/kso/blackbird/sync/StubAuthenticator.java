/*
 * Account authenticator that does the least needed for an account of its type to exist so the sync
 * framework can run syncs. Adding an account and confirming credentials return null and leave the
 * response unused, while every other operation throws UnsupportedOperationException.
 */
package com.amazon.kso.blackbird.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.content.Context;
import android.os.Bundle;

/**
 * Stub authenticator which does the bare minimum to
 * cause an account to be created and work properly.
 *   This enables us to allow network syncs to work properly.
 */
public class StubAuthenticator extends AbstractAccountAuthenticator {
    public StubAuthenticator(Context context) {
        super(context);
    }

    /**
     * Creates nothing and shows no login screen; the null bundle carries no account name, type or
     * intent.
     */
    @Override
    public Bundle addAccount(final AccountAuthenticatorResponse response, final String accountType,
                             final String authTokenType, final String[] requiredFeatures, final Bundle options) {
        return null;
    }

    @Override
    public Bundle confirmCredentials(final AccountAuthenticatorResponse response, final Account account,
                                     final Bundle options) {
        // No credential check is made, so confirmation never reports success or failure.
        return null;
    }

    // The following methods are not implemented and thus unsupported.
    @Override
    public Bundle editProperties(final AccountAuthenticatorResponse response, final String accountType) {
        // These operations throw instead of returning null, so any caller reaching them gets an
        // exception rather than a silent empty result.
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getAuthToken(final AccountAuthenticatorResponse response, final Account account,
                               final String authTokenType, final Bundle loginOptions) {
        // No auth token is ever issued, so code using this account type cannot obtain one.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getAuthTokenLabel(final String authTokenType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(final AccountAuthenticatorResponse response, final Account account,
                              final String[] features) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle updateCredentials(final AccountAuthenticatorResponse response, final Account account,
                                    final String authTokenType, final Bundle loginOptions) {
        throw new UnsupportedOperationException();
    }
}
