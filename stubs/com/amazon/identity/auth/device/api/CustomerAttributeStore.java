// Stand-in for the sign-in service's customer attribute store: attribute KEY of the registered
// account is the system property blackbird.stub.<key in lower case> (PFM -> blackbird.stub.pfm,
// COR -> blackbird.stub.cor); an unset property or another account gives no value.
package com.amazon.identity.auth.device.api;

import android.content.Context;
import android.os.Bundle;

import java.util.EnumSet;
import java.util.Locale;

public class CustomerAttributeStore {
    static final String VALUE_KEY = "value_key";

    public enum GetAttributeOptions {
    }

    private static final CustomerAttributeStore INSTANCE = new CustomerAttributeStore();

    public static CustomerAttributeStore getInstance(Context context) {
        return INSTANCE;
    }

    public MAPFuture<Bundle> getAttribute(String account, String key, Callback callback,
                                          EnumSet<GetAttributeOptions> options) {
        final Bundle result = new Bundle();
        if (MAPAccountManager.isRegistered(account)) {
            result.putString(VALUE_KEY, System.getProperty("blackbird.stub." + key.toLowerCase(Locale.US)));
        }
        if (callback != null) {
            callback.onSuccess(result);
        }
        return () -> result;
    }

    public static String getValueOrAttributeDefault(Bundle bundle) {
        return bundle == null ? null : bundle.getString(VALUE_KEY);
    }
}
