/*
 * Static helpers for backend calls. One reduces a URL's host to the part starting at "amazon" when
 * the host matches a supported domain. The other asks the identity library's TokenManagement for
 * an OAuth access token, passing the force-refresh option through.
 */
package com.amazon.kso.blackbird.backend;

import android.content.Context;
import android.os.Bundle;

import com.amazon.identity.auth.device.api.Callback;
import com.amazon.identity.auth.device.api.TokenManagement;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.util.Constants;

import java.net.URI;
import java.net.URISyntaxException;

public class BackendUtils {

    private static final Logger log = new Logger("kso.BackendUtils");

    public static String getAmazonDomain(String url) {
        try {
            URI uri = new URI(url);
            String hostName = uri.getHost();
            for (Object domain : Constants.MYACCOUNT_SUPPORTED_DOMAINS) {
                if (("." + hostName).endsWith(String.valueOf(domain))) {
                    if (hostName.indexOf("amazon") > 0) {
                        return hostName.substring(hostName.indexOf("amazon"));
                    }
                    return hostName;
                }
            }
        } catch (URISyntaxException e) {
            log.error("getAmazonDomain", "issue with url to extract domain", e);
        }
        // Reached on a malformed URL or when no supported domain matches, so callers must handle
        // null.
        return null;
    }

    protected static void getIdentityToken(final Context context, final String account,
                                           final Callback tokenCallback, boolean forceRefresh) {

        final String TOKEN_TYPE = "com.amazon.dcp.sso.token.oauth.amazon.access_token";

        Bundle tokenOptions = new Bundle();
        tokenOptions.putBoolean(
                "com.amazon.identity.auth.device.api.TokenKeys.Options.ForceRefreshOAuthToken", forceRefresh);

        TokenManagement tokenManagement = new TokenManagement(context);
        // The token or the error is delivered through tokenCallback; AuthTokenTask reads the token
        // from the value_key entry of the success bundle.
        tokenManagement.getToken(account, TOKEN_TYPE, tokenOptions, tokenCallback);
    }
}
