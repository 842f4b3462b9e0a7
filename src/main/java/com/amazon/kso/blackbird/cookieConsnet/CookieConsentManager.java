/*
 * Keeps the last received cookie consent strings in shared preferences and acts only when they
 * change. processCookieConsent compares the incoming AVL and GVL with the stored pair. On any
 * difference it stores both, asks the DeviceAttributesManager to refresh client configs, and
 * records a consent-changed counter in both metric systems. processCookieConsentGlobal stores the
 * global consent string only when it differs, and does nothing more. One instance is built on the
 * first getInstance call, and the manager it uses sits in a static field that the constructor and
 * setDeviceAttributesManager both overwrite.
 */
package com.amazon.kso.blackbird.cookieConsnet;

import android.content.Context;

import com.amazon.kso.blackbird.account.AmazonAccountManager;
import com.amazon.kso.blackbird.clientConfigs.DeviceAttributesManager;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.metrics.BlackbirdMetrics;
import com.amazon.kso.blackbird.metrics.Metrics;
import com.amazon.kso.blackbird.minerva.MinervaBlackbirdMetrics;
import com.amazon.kso.blackbird.minerva.MinervaMetrics;
import com.amazon.kso.blackbird.util.SharedPrefKey;
import com.amazon.kso.blackbird.util.SharedPreferencesUtils;
import com.amazon.minerva.client.api.Predefined;

import java.util.HashSet;

public class CookieConsentManager {
    private static final Logger log = new Logger("kso.CookieConsentManager");
    private final Context context;

    private static DeviceAttributesManager deviceAttributesManager;

    private static CookieConsentManager instance;

    private CookieConsentManager(final Context context, AmazonAccountManager amazonAccountManager) {
        this.context = context;
        deviceAttributesManager = DeviceAttributesManager.getInstance(context, amazonAccountManager);
    }

    /**
     * Only the first call's context and account manager take effect; arguments to later calls are
     * ignored.
     */
    public static synchronized CookieConsentManager getInstance(Context context, AmazonAccountManager amazonAccountManager) {
        if (instance == null) {
            instance = new CookieConsentManager(context, amazonAccountManager);
        }
        return instance;
    }

    /**
     * avl and gvl must be non-null because equals is called on them; a change in either one
     * rewrites both stored values.
     */
    public void processCookieConsent(final String avl, final String gvl) {
        final String existingAvl = SharedPreferencesUtils.getStringSharedPrefValue(context, SharedPrefKey.COOKIE_CONSENT_AVL_String);
        final String existingGvl = SharedPreferencesUtils.getStringSharedPrefValue(context, SharedPrefKey.COOKIE_CONSENT_GVL_String);

        final boolean isConsentChanged = !avl.equals(existingAvl) || !gvl.equals(existingGvl);
        if (isConsentChanged) {
            log.debug("processCookieConsent", "Cookie consent changed, storing new cookie consent. AVL: " + avl + " GVL: " + gvl);
            log.info("processCookieConsent", "Cookie consent changed, storing new cookie consent");
            SharedPreferencesUtils.putStringSharedPrefValue(context, SharedPrefKey.COOKIE_CONSENT_AVL_String, avl);
            SharedPreferencesUtils.putStringSharedPrefValue(context, SharedPrefKey.COOKIE_CONSENT_GVL_String, gvl);

            // Reached only on a change, so repeated identical consent broadcasts cause no config
            // refresh and no metric.
            deviceAttributesManager.updateClientConfigs();

            Metrics.getMetrics().recordCounterMetric(BlackbirdMetrics.Blackbird.COOKIE_CONSENT_CHANGED_FROM_DPC_BROADCAST, 1);

            MinervaMetrics.getMetrics().recordCounterMetric(
                    MinervaBlackbirdMetrics.getMetricsWithDimensions(
                            MinervaBlackbirdMetrics.COOKIE_CONSENT_CHANGED_FROM_DPC_BROADCAST.getMetricDef(),
                            new HashSet<Predefined>(){{
                                add(Predefined.MARKETPLACE_ID);
                                add(Predefined.COUNTRY_OF_RESIDENCE);
                            }}));
        }
    }

    public void processCookieConsentGlobal(final String cookieConsentGlobal) {
        final String existingCookieConsentGlobal = SharedPreferencesUtils
                .getStringSharedPrefValue(context, SharedPrefKey.COOKIE_CONSENT_GLOBAL);
        // The stored value is the receiver of equals, so the preference read must return non-null
        // here; a change is only persisted, with no config refresh or metric.
        final boolean isConsentChanged = !existingCookieConsentGlobal.equals(cookieConsentGlobal);
        if (isConsentChanged) {
            SharedPreferencesUtils.putStringSharedPrefValue(context, SharedPrefKey.COOKIE_CONSENT_GLOBAL, cookieConsentGlobal);
        }
    }

    /**
     * Writes the static field, so it also replaces the manager the existing singleton uses in
     * processCookieConsent.
     */
    public void setDeviceAttributesManager(DeviceAttributesManager deviceAttributesManager) {
        CookieConsentManager.deviceAttributesManager = deviceAttributesManager;
    }
}
