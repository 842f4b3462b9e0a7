// Stand-in for the sign-in service's token issuer: the registered account (MAPAccountManager) gets
// an opaque token ("value_key"), the same one until a call asks for a forced refresh; any other
// account gets an error bundle ("error_message_key").
package com.amazon.identity.auth.device.api;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class TokenManagement {
    private static final String FORCE_REFRESH =
            "com.amazon.identity.auth.device.api.TokenKeys.Options.ForceRefreshOAuthToken";
    private static final Map<String, String> TOKENS = new HashMap<>();

    public TokenManagement(Context context) {
    }

    public void getToken(String account, String tokenType, Bundle options, Callback callback) {
        Bundle result = new Bundle();
        if (!MAPAccountManager.isRegistered(account)) {
            result.putString("error_message_key", "No registered account " + account);
            callback.onError(result);
            return;
        }
        synchronized (TOKENS) {
            String key = account + " " + tokenType;
            if (options.getBoolean(FORCE_REFRESH) || !TOKENS.containsKey(key)) {
                TOKENS.put(key, UUID.randomUUID().toString());
            }
            result.putString(CustomerAttributeStore.VALUE_KEY, TOKENS.get(key));
        }
        callback.onSuccess(result);
    }
}
