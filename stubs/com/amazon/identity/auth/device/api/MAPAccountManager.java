// Stand-in for the device sign-in service's account manager: the registered account's directed id
// is the system property blackbird.stub.account; unset or empty means no account is registered.
package com.amazon.identity.auth.device.api;

import android.content.Context;

public class MAPAccountManager {
    static final String ACCOUNT_PROPERTY = "blackbird.stub.account";

    public MAPAccountManager(Context context) {
    }

    public String getAccount() {
        return registeredAccount();
    }

    static String registeredAccount() {
        String account = System.getProperty(ACCOUNT_PROPERTY);
        return account == null || account.isEmpty() ? null : account;
    }

    static boolean isRegistered(String account) {
        return account != null && account.equals(registeredAccount());
    }
}
