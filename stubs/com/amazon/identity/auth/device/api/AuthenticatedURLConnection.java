// Stand-in for the sign-in library's authenticated connections: for the registered account it
// opens the plain connection (no token is added); for any other account it has no credentials.
package com.amazon.identity.auth.device.api;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class AuthenticatedURLConnection {

    public static class NoCredentialsException extends IOException {
        public NoCredentialsException(String message) {
            super(message);
        }
    }

    public static HttpURLConnection openConnection(URL url, AuthenticationMethod method) throws IOException {
        if (!MAPAccountManager.isRegistered(method.mAccount)) {
            throw new NoCredentialsException("No credentials for account " + method.mAccount);
        }
        return (HttpURLConnection) url.openConnection();
    }
}
