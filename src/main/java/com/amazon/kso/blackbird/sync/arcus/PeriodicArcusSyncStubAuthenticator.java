/*
 * Account authenticator that authenticates nothing. Adding an account or confirming credentials
 * returns a null Bundle and has no other effect. Editing properties, requesting tokens or labels,
 * checking features and updating credentials each throw UnsupportedOperationException. The
 * constructor only passes the context on to AbstractAccountAuthenticator.
 */
package com.amazon.kso.blackbird.sync.arcus;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.content.Context;
import android.os.Bundle;

public class PeriodicArcusSyncStubAuthenticator extends AbstractAccountAuthenticator {

    public PeriodicArcusSyncStubAuthenticator(final Context context) {
        super(context);
    }

    @Override
    public Bundle addAccount(final AccountAuthenticatorResponse response, final String accountType,
            final String authTokenType, final String[] requiredFeatures, final Bundle options) {
        // Returns null instead of a result Bundle, and no account is created or stored here.
        return null;
    }

    @Override
    public Bundle confirmCredentials(final AccountAuthenticatorResponse response,
            final Account account, final Bundle options) {
        // Confirms nothing and returns null, like addAccount.
        return null;
    }

    @Override
    public Bundle editProperties(final AccountAuthenticatorResponse response, final String accountType) {
        // This and each operation below fail at once with this exception, so any caller that
        // reaches them must be ready to catch it.
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getAuthToken(final AccountAuthenticatorResponse response, final Account account,
            final String authTokenType, final Bundle options) {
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
    public Bundle updateCredentials(final AccountAuthenticatorResponse response,
            final Account account, final String authTokenType, final Bundle options) {
        throw new UnsupportedOperationException();
    }
}
