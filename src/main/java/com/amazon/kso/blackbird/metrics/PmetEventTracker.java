/*
 * Turns an ad event into a set of counter metrics and hands each one to the reporter. execute
 * reads a metric name and a JSON array of variation groups from the params map. Each group's keys
 * are resolved against the ad and the account, and each group with at least one value adds metrics
 * derived from the base metric. A missing name records only no-PMET failure counters. Variations
 * that fail to parse record malformed-PMET counters, but the metrics built before the error are
 * still reported. The two-argument execute uses the event name with a single PFM plus
 * placement-name group.
 */
package com.amazon.kso.blackbird.metrics;

import com.amazon.kso.blackbird.account.AmazonAccountInfo;
import com.amazon.kso.blackbird.account.AmazonAccountManager;
import com.amazon.kso.blackbird.json.AdditionalBlackbirdMetadata;
import com.amazon.kso.blackbird.json.BlackbirdJsonProcessor;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.minerva.MinervaBlackbirdMetrics;
import com.amazon.kso.blackbird.minerva.MinervaMetricDimensions;
import com.amazon.kso.blackbird.minerva.MinervaMetrics;
import com.amazon.kso.blackbird.service.ads.BlackbirdAd;
import com.amazon.kso.blackbird.util.AmazonMarketplace;
import com.amazon.minerva.client.api.Predefined;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class PmetEventTracker implements EventTracker {

    private static final Logger log = new Logger("kso.PmetEventTracker");

    private static final String NAME_FIELD = "name";
    /**
     * The value under this key is a JSON array of arrays of variation keys, and each inner array
     * yields one group of metrics.
     */
    private static final String VARIATIONS_FIELD = "variations";
    //hardcode to use PFM and PlacementName variations when an event schema
    //does not define any pmets
    private static final String DEFAULT_VARIATIONS = "[[\"" + VARIATION.PFM + "\", \"" + VARIATION.PLACEMENT_NAME + "\"]]";

    /**
     * Receives every metric from generateMetricSet; the public constructor takes it from
     * Metrics.getMetrics(), while the package-private one lets a caller supply another reporter.
     */
    private IMetricsReporter pmetReporter;

    private AmazonAccountManager accountManager;

    public PmetEventTracker(AmazonAccountManager accountManager) {
        this(accountManager, Metrics.getMetrics());
    }

    PmetEventTracker(AmazonAccountManager accountManager, IMetricsReporter pmetReporter) {
        this.accountManager = accountManager;
        this.pmetReporter = pmetReporter;
    }

    /**
     * Keys allowed inside a variation group. toString returns the camel-case key, and that key,
     * not the constant name, is what getVariation matches: "placementName" gives PLACEMENT_NAME,
     * while "PLACEMENT_NAME" gives null.
     */
    enum VARIATION {

        PFM("pfm"),
        PLACEMENT_NAME("placementName"),
        AD_ROLE("adRole"),
        REFRESH_STRATEGY("refreshStrategy");

        private String variation;

        VARIATION(String variation) {
            this.variation = variation;
        }

        /**
         * Case-sensitive linear scan over the constants; unknown keys and null both fall through
         * to null.
         */
        public static VARIATION getVariation(String variation) {
            for (VARIATION v : VARIATION.values()) {
                if (v.toString().equals(variation)) {
                    return v;
                }
            }
            return null;
        }

        @Override
        public final String toString() {
            return this.variation;
        }
    }

    /**
     * Resolves one variation key to a field value for this ad, or returns null when the key is
     * unknown or its data is absent; generateMetricSet drops the nulls.
     */
    private String getVariationValue(BlackbirdAd blackbirdAd, String variationString) {
        VARIATION variation = VARIATION.getVariation(variationString);
        if (variation == null) {
            log.error("getVariationValue", String.format("%s variation is not currently supported", variationString));
            return null;
        }

        switch (variation) {
            case PFM:
                // PFM comes from the account rather than the ad and is mapped to a marketplace
                // name; without account info it yields null.
                AmazonAccountInfo amazonAccountInfo = this.accountManager.getAmazonAccountInfo();
                if (amazonAccountInfo != null) {
                    return AmazonMarketplace.getNameForPFM(amazonAccountInfo.getPfm());
                }
                return null;
            case PLACEMENT_NAME:
                return blackbirdAd.getPlacementName();
            case AD_ROLE:
                return blackbirdAd.getAdRole().toString();
            case REFRESH_STRATEGY:
                //get refresh strategy
                String additionalMetadataJson = blackbirdAd.getAdditionalBlackbirdMetadataJsonString();
                AdditionalBlackbirdMetadata metadata = BlackbirdJsonProcessor.deserializeBlackbirdMetadata(additionalMetadataJson);
                if (metadata != null) {
                    return metadata.getRefreshStrategy();
                }
                return null;
            default:
                // Ignore the unsupported variation
                return null;
        }
    }

    @Override
    public void execute(String eventName, BlackbirdAd blackbirdAd) {
        // The event name doubles as the metric name here, paired with the default PFM plus
        // placement-name group.
        Map<String, String> params = ImmutableMap.of(
                NAME_FIELD, eventName,
                VARIATIONS_FIELD, DEFAULT_VARIATIONS);
        execute(eventName, blackbirdAd, params);
    }

    /**
     * Records a counter PMET for the configured name and one for each of its variations.
     */
    @Override
    public void execute(String eventName, BlackbirdAd blackbirdAd, Map<String, String> params) {

        // Either value may be absent; generateMetricSet treats a null or empty name or variations
        // string as missing.
        String pmetName = params.get(NAME_FIELD);
        String variations = params.get(VARIATIONS_FIELD);

        Set<MetricDef> metricSet = generateMetricSet(eventName, blackbirdAd, pmetName, variations);

        // The set collapses duplicates by MetricDef equality, and reporting order follows HashSet
        // iteration.
        for (MetricDef metric : metricSet) {
            pmetReporter.recordCounterMetric(metric);
        }
    }

    protected Set<MetricDef> generateMetricSet(
            final String eventName,
            final BlackbirdAd blackbirdAd,
            final String pmetName,
            final String variations) {

        Set<MetricDef> metricSet = new HashSet<>();

        // A non-empty metric name is the precondition for producing anything; otherwise the set
        // stays empty and only the failure counters in the else branch fire.
        if (StringUtils.isNotEmpty(pmetName)) {
            MetricDef metric = new MetricDef(BlackbirdMetrics.Blackbird.SOURCE_NAME, pmetName);
            metricSet.add(metric);

            // With a name but no variations, only the base metric under the Blackbird source is
            // returned.
            if (StringUtils.isEmpty(variations)) {
                return metricSet;
            }

            //generate baseline metric with variations
            try {
                //example variations:
                //[[\"" + VARIATION.PFM + "\", \"" + VARIATION.PLACEMENT_NAME + "\"]]
                //[[\"" + VARIATION.PFM + "\", \"" + VARIATION.PLACEMENT_NAME + "\"], [\"" + VARIATION.PFM + "\"]]
                JSONArray variationsArr = new JSONArray(variations);
                // Trace for [["pfm","placementName"],["adRole"]]: the first group resolves to the
                // marketplace name and placement name, and both go to getMetricsWithFields
                // together; the second group passes the ad role alone. A group whose keys all
                // resolve to null adds nothing.
                for (int i=0; i<variationsArr.length(); i++) {
                    // A non-array element in the outer array makes getJSONArray throw, which jumps
                    // to the catch and abandons the remaining groups.
                    JSONArray aVariation = variationsArr.getJSONArray(i);
                    List<String> variationValues = new ArrayList<>();
                    for (int j=0; j<aVariation.length(); j++) {
                        String variationString = aVariation.getString(j);
                        String value = getVariationValue(blackbirdAd, variationString);
                        if (value != null) {
                            variationValues.add(value);
                        }
                    }

                    // Only resolved keys contribute, so a group containing one unknown key still
                    // produces metrics from its other keys, just with fewer fields.
                    if (variationValues.size() > 0) {
                        List<MetricDef> metrics = BlackbirdMetrics.Blackbird.getMetricsWithFields(metric,
                                variationValues.toArray(new String[variationValues.size()]));
                        metricSet.addAll(metrics);
                    }
                }
            } catch (JSONException e) {
                // Metrics added before the error, always including the base metric, stay in the
                // set and are still reported by execute.
                log.error("execute", "Error processing json", e);
                // The parse failure is counted in both metric systems with the marketplace name
                // and event name; the Minerva record also requests the marketplace ID and
                // country-of-residence predefined dimensions.
                BlackbirdMetrics.Blackbird.recordCounterMetrics(
                        BlackbirdMetrics.Blackbird.PmetEventTrackerMalformedPmets,
                        getVariationValue(blackbirdAd, VARIATION.PFM.toString()),
                        eventName);
                MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(
                        MinervaBlackbirdMetrics.PmetEventTrackerMalformedPmets.getMetricDef(),
                        new HashMap<MinervaMetricDimensions, Object>() {
                            {
                                put(MinervaMetricDimensions.EVENT_NAME, eventName);
                            }
                        },
                        new HashSet<Predefined>() {
                            {
                                add(Predefined.MARKETPLACE_ID);
                                add(Predefined.COUNTRY_OF_RESIDENCE);
                            }
                        }));
            }
        } else {
            // Failure case -- no PMETs were found.
            BlackbirdMetrics.Blackbird.recordCounterMetrics(
                    BlackbirdMetrics.Blackbird.PmetEventTrackerNoPmetDefined,
                    getVariationValue(blackbirdAd, VARIATION.PFM.toString()),
                    eventName);
            // The no-name failure requests only the marketplace ID predefined dimension, unlike
            // the malformed case above.
            MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(
                    MinervaBlackbirdMetrics.PmetEventTrackerNoPmetDefined.getMetricDef(),
                    new HashMap<MinervaMetricDimensions, Object>() {
                        {
                            put(MinervaMetricDimensions.EVENT_NAME, eventName);
                        }
                    },
                    new HashSet<Predefined>() {
                        {
                            add(Predefined.MARKETPLACE_ID);
                        }
                    }));
        }
        return metricSet;
    }
}
