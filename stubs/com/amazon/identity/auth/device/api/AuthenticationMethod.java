// Stand-in for the sign-in library's authentication method: the account and type a connection is
// opened for.
package com.amazon.identity.auth.device.api;

public class AuthenticationMethod {
    final String mAccount;
    final AuthenticationType mType;

    AuthenticationMethod(String account, AuthenticationType type) {
        mAccount = account;
        mType = type;
    }
}
