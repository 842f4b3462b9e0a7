package com.amazon.kso.blackbird.sis;

import com.amazon.kso.blackbird.account.AmazonAccountInfo;
import com.amazon.kso.blackbird.arcus.ArcusManager;
import com.amazon.kso.blackbird.arcus.ArcusManagerType;
import com.amazon.kso.blackbird.arcus.BlackbirdArcusManagedProperty;
import com.amazon.kso.blackbird.metrics.BlackbirdMetrics;
import com.amazon.kso.blackbird.metrics.Metrics;
import com.amazon.kso.blackbird.minerva.MinervaBlackbirdMetrics;
import com.amazon.kso.blackbird.minerva.MinervaMetrics;

import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class SisUtils {

    /**
     * Looks up the auth domain for the account's preferred marketplace in the pfm/auth_domain map from ARCUS,
     * and if that's empty uses the auth domain of the fallback marketplace
     *
     * @param accountInfo - amazon account info with preferred marketplace id
     *
     * @return auth domain assigned to the account's marketplace
     */
    public static String getAuthDomain(AmazonAccountInfo accountInfo) {
        // Starts empty so a null account goes straight to the fallback below.
        String authDomain = "";
        if (null != accountInfo) {
            authDomain = getSisAuthDomainMap().get(accountInfo.getPfm());
        }

        // Use default marketplace if the account doesn't have an auth domain info
        if (StringUtils.isEmpty(authDomain)) {
            // A missing map entry (null) and an empty value both lead here. Each fallback is
            // counted in both metric systems.
            Metrics.getMetrics().recordCounterMetric(BlackbirdMetrics.Blackbird.SIS_USING_FALLBACK_AUTH_DOMAIN, 1);
            MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.SIS_USING_FALLBACK_AUTH_DOMAIN.getMetricDef());
            // Locale.US keeps the upper-casing independent of the device locale. This lookup may
            // itself return null when the map lacks the key.
            authDomain = getSisAuthDomainMap().get("ATVPDKIKX0DER".toUpperCase(Locale.US));
        }
        return authDomain;
    }

    /**
     *
     * @return Map of SIS authentication domains as managed by ARCUS
     */
    public static Map<String,String> getSisAuthDomainMap() {
        // The map is fetched again on every call, so getAuthDomain reads it up to twice.
        return ArcusManager.getInstance(ArcusManagerType.BLACKBIRD)
                                            .getMap(BlackbirdArcusManagedProperty.SIS_AUTHENTICATION_DOMAINS);
    }
}
