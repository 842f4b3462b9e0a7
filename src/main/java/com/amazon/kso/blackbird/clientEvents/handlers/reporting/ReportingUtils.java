package com.amazon.kso.blackbird.clientEvents.handlers.reporting;

import static com.amazon.kso.blackbird.minerva.MinervaMetricDimensions.AD_ROLE;
import static com.amazon.kso.blackbird.minerva.MinervaMetricDimensions.AD_TYPE;
import static com.amazon.kso.blackbird.minerva.MinervaMetricDimensions.BASE_EVENT;
import static com.amazon.kso.blackbird.minerva.MinervaMetricDimensions.EVENT_NAME;
import static com.amazon.kso.blackbird.minerva.MinervaMetricDimensions.PLACEMENT_NAME;
import static com.amazon.kso.blackbird.minerva.MinervaMetricDimensions.TILE_POSITION;
import static com.amazon.minerva.client.api.Predefined.COUNTRY_OF_RESIDENCE;
import static com.amazon.minerva.client.api.Predefined.MARKETPLACE_ID;

import com.amazon.kso.blackbird.account.AmazonAccountInfo;
import com.amazon.kso.blackbird.arcus.ArcusManager;
import com.amazon.kso.blackbird.arcus.ArcusManagerType;
import com.amazon.kso.blackbird.arcus.BlackbirdArcusManagedProperty;
import com.amazon.kso.blackbird.json.AdditionalAviaryMetadata;
import com.amazon.kso.blackbird.json.BlackbirdJsonProcessor;
import com.amazon.kso.blackbird.json.ReportMetadata;
import com.amazon.kso.blackbird.json.ThirdPartyProvider;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.metrics.BlackbirdMetrics.Blackbird;
import com.amazon.kso.blackbird.metrics.MetricDef;
import com.amazon.kso.blackbird.metrics.Metrics;
import com.amazon.kso.blackbird.minerva.MinervaBlackbirdMetrics;
import com.amazon.kso.blackbird.minerva.MinervaMetricDef;
import com.amazon.kso.blackbird.minerva.MinervaMetricDimensions;
import com.amazon.kso.blackbird.minerva.MinervaMetrics;
import com.amazon.kso.blackbird.service.ads.AdRole;
import com.amazon.kso.blackbird.service.ads.BlackbirdAd;
import com.amazon.kso.blackbird.service.ads.TileAd;
import com.amazon.kso.blackbird.service.ads.adContexts.AdRequestContext;
import com.amazon.kso.blackbird.service.ads.adContexts.LauncherAdRequestContext;
import com.amazon.kso.blackbird.service.events.BaseEvent;
import com.amazon.kso.blackbird.service.events.GenericReportEvent;
import com.amazon.kso.blackbird.service.events.ads.ViewabilityReportEvent;
import com.amazon.kso.blackbird.service.utils.Utils;
import com.amazon.kso.blackbird.util.AmazonMarketplace;
import com.amazon.minerva.client.api.Predefined;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.NonNull;

import org.apache.commons.lang.StringUtils;

/**
 * Helpers for building reporting metrics and reading report metadata.
 */
public class ReportingUtils {

    private static final Logger log = new Logger("kso." + Utils.getSimpleNameFromClassName(ReportingUtils.class.getName()));
    /**
     * Separator passed to Blackbird.getMetricDimension when joining the LTS dimension parts.
     */
    private static final String LTS_INVESTIGATION_METRIC_DELIM = "_";

    /**
     * Returns a LTS metric dimension for the given {@link BlackbirdAd}.
     *
     * @param ad
     *      The {@link BlackbirdAd} to get the metric dimension for.
     *
     * @return
     *      Concatenation of the given {@link BlackbirdAd}'s placement name, and
     *      tile position and {@link AdRole} if it is a {@link TileAd}
     */
    private static String getAdPmetSuffix(final BlackbirdAd ad) {
        // Stays empty for non-tile ads, so only tile ads contribute a position part. A null ad
        // throws on getAdRole below.
        String tilePosition = "";
        AdRole adRole = ad.getAdRole();

        // For a TileAd the role comes from isDefaultAd rather than getAdRole, so a tile ad is
        // always DEFAULT or MAIN here.
        if (ad instanceof TileAd){
            final TileAd tileAd = (TileAd) ad;
            tilePosition = String.valueOf(tileAd.getTilePosition());
            adRole = tileAd.isDefaultAd() ? AdRole.DEFAULT : AdRole.MAIN;
        }

        // String.valueOf turns a null placement name or role into the text "null" rather than
        // throwing.
        return Blackbird.getMetricDimension(LTS_INVESTIGATION_METRIC_DELIM, String.valueOf(ad.getPlacementName()), tilePosition, String.valueOf(adRole));
    }

    /**
     * Returns the metrics defined by the given {@link MetricDef} with the appropriate Metric Dimensions for the given
     * {@link BlackbirdAd}.
     *
     * @param accountInfo
     *      The {@link AmazonAccountInfo} associated with the metrics
     * @param ad
     *      The {@link BlackbirdAd} to associate the metric with
     * @param metric
     *      The {@link MetricDef} to create the metrics from
     *
     * @return
     *      {@link Set} of metrics defined by the given {@link MetricDef},
     *      or an empty {@link Set} if the given {@link AmazonAccountInfo} is null.
     *
     *      Each metric in the {@link Set} contains the following Metric Dimensions:
     *      <ul>
     *          <li>Ad type: The simple ad class name (or "TileAd_TILEPOSITION" if the given
     *          {@link BlackbirdAd} is a {@link TileAd})
     *          <li>Ad Role:
     *          <ul>
     *              <li>For a {@link TileAd}, the role is "MAIN" or "DEFAULT" which is used to clarify different
     *              report event metrics, e.g., impression, of a {@link TileAd} that is of main or default type.
     *          </ul>
     *      </ul>
     */
    protected static Set<MetricDef> getAdReportMetrics(
            final AmazonAccountInfo accountInfo,
            final BlackbirdAd ad,
            final MetricDef metric) {
        // A fresh set per call. A null account returns it empty, so the caller records nothing.
        final Set<MetricDef> metrics = new HashSet<MetricDef>();
        if(accountInfo == null){
            return metrics;
        }
        // A null ad throws here. The tile check compares simple class names, so only an ad whose
        // runtime class is named TileAd takes the tile branch. A TileAd subclass keeps its own
        // name and uses getAdRole like any other ad.
        String adTypeDimension = Utils.getSimpleNameFromClassName(ad.getClass().getName());
        String adRoleDimension;
        if (adTypeDimension.equals(Utils.getSimpleNameFromClassName(TileAd.class.getName()))) {
            final TileAd tileAd = (TileAd) ad;
            AdRole adRole = tileAd.isDefaultAd() ? AdRole.DEFAULT : AdRole.MAIN;
            adRoleDimension = adRole.toString();
            final int tilePosition = tileAd.getTilePosition();
            // Example: tile position 3 gives the ad type "TileAd_3".
            adTypeDimension = adTypeDimension + "_" + tilePosition;
        } else {
            adRoleDimension = ad.getAdRole().toString();
        }
        // The PFM is turned into a marketplace name first, and the COR is compared against that
        // name, not against the raw PFM.
        final String pfm = AmazonMarketplace.getNameForPFM(accountInfo.getPfm());
        //also report under the COR when there is a PFM and COR mismatch
        if(!Strings.isNullOrEmpty(accountInfo.getCor()) && !accountInfo.getCor().equals(pfm)){
            // On a mismatch the metrics are built twice, once under the COR and once under the PFM
            // name. A null or empty COR, or one equal to the PFM name, gives only the PFM set.
            metrics.addAll(Blackbird.getMetricsWithFields(metric,
                    accountInfo.getCor(), ad.getPlacementName(), adRoleDimension, adTypeDimension));
        }
        metrics.addAll(Blackbird.getMetricsWithFields(metric,
                pfm, ad.getPlacementName(), adRoleDimension, adTypeDimension));
        return metrics;
    }

    /**
     * Returns the metrics defined by the given {@link MinervaMetricDef} with the appropriate Minerva Metric Dimensions
     * for the given {@link BlackbirdAd}.
     *
     * @param accountInfo
     *      The {@link AmazonAccountInfo} associated with the metrics
     * @param ad
     *      The {@link BlackbirdAd} to associate the metric with
     * @param metric
     *      The {@link MinervaMetricDef} to create the metrics from
     *
     * @return
     *      {@link MinervaMetricDef} of metrics defined by the given {@link MinervaMetricDef},
     *      or null if the given {@link AmazonAccountInfo} is null.
     *
     *      Each metric contains the following Minerva Metric Dimensions:
     *      <ul>
     *          <li>AdType: The simple ad class name (or "TileAd_TILEPOSITION" if the given
     *          {@link BlackbirdAd} is a {@link TileAd})
     *          <li>AdRole:
     *          <ul>
     *              <li>For a {@link TileAd}, the role is "MAIN" or "DEFAULT" which is used to clarify different
     *              report event metrics, e.g., impression, of a {@link TileAd} that is of main or default type.
     *          </ul>
     *          <li>PlacementName: The {@link BlackbirdAd}'s placement Name
     *          <li>MarketplaceId
     *          <li>CountryOfResidence
     *      </ul>
     */
    protected static MinervaMetricDef getAdReportMetricsMinerva(
            final AmazonAccountInfo accountInfo,
            final BlackbirdAd ad,
            final MinervaMetricDef metric) {
        // Returns null, not an empty def, so callers must check before recording.
        if (accountInfo == null) {
            return null;
        }

        // Same tile detection as getAdReportMetrics: matching is by simple class name, so TileAd
        // subclasses keep their own name and role.
        String adTypeDimension = Utils.getSimpleNameFromClassName(ad.getClass().getName());
        String adRoleDimension;

        if (adTypeDimension.equals(Utils.getSimpleNameFromClassName(TileAd.class.getName()))) {
            final TileAd tileAd = (TileAd) ad;
            AdRole adRole = tileAd.isDefaultAd() ? AdRole.DEFAULT : AdRole.MAIN;
            adRoleDimension = adRole.toString();
            final int tilePosition = tileAd.getTilePosition();
            adTypeDimension = adTypeDimension + "_" + tilePosition;
        } else {
            adRoleDimension = ad.getAdRole().toString();
        }
        // These dimensions are added to the caller's metric object itself, not to a copy.
        metric.addDimension(AD_TYPE, adTypeDimension);
        metric.addDimension(AD_ROLE, adRoleDimension);
        metric.addDimension(PLACEMENT_NAME, ad.getPlacementName());

        // Marketplace ID and country of residence are requested as predefined dimensions.
        // accountInfo is used here only for the null check.
        return MinervaBlackbirdMetrics.getMetricsWithDimensions(metric, new HashSet<Predefined>() {{
            add(MARKETPLACE_ID);
            add(COUNTRY_OF_RESIDENCE);
        }});
    }

    /**
     * Fetches the URL of the first party reporting JS from Arcus.
     *
     * @return The configured URL, or null if it is not configured or blank.
     */
    public static String getArcusJSReportingUrl() {
        final ArcusManager arcusManagerBlackbird = ArcusManager.getInstance(ArcusManagerType.BLACKBIRD);
        final String reportJavaScript = arcusManagerBlackbird.getString(BlackbirdArcusManagedProperty.FIRST_PARTY_REPORT_JS_URL);
        // A blank value, such as whitespace only, counts as unset and becomes null.
        return (StringUtils.isNotBlank(reportJavaScript)) ? reportJavaScript : null;
    }

    /**
     * Reads the bid ID from the ad's aviary metadata when the event has an ad, otherwise from the
     * report metadata. With an ad present, report metadata is never consulted, even if the aviary
     * metadata deserializes to null. A miss returns an empty string, but found metadata may still
     * give a null bid ID.
     */
    public static String getBidId(final BaseEvent baseEvent) {
        final BlackbirdAd ad = baseEvent.getAd();
        final String reportMetadata = baseEvent.getReportMetadata();
        if (ad != null) {
            final AdditionalAviaryMetadata additionalAviaryMetadata = BlackbirdJsonProcessor.deserializeAviaryMetadata(ad.getAdditionalAviaryMetadataJsonString());
            if (additionalAviaryMetadata != null) {
                return additionalAviaryMetadata.getBidId();
            }
        } else if (StringUtils.isNotBlank(reportMetadata)) {
            final ReportMetadata metadata = BlackbirdJsonProcessor.deserializeReportMetadata(reportMetadata);
            if (metadata != null && metadata.getBidAttributes() != null) {
                return metadata.getBidAttributes().getBidId();
            }
        }
        return StringUtils.EMPTY;
    }

    /**
     * Only a LauncherAdRequestContext carries account data. Any other context, including null,
     * gives an empty string.
     */
    public static String getCorFromAdRequestContext(final AdRequestContext adRequestContext) {
        AmazonAccountInfo accountInfo = null;
        if (adRequestContext instanceof LauncherAdRequestContext) {
            final LauncherAdRequestContext lawContext = (LauncherAdRequestContext) adRequestContext;
            accountInfo = new AmazonAccountInfo(lawContext.getAccount(), lawContext.getPfm(), lawContext.getCor());
        }
        if(accountInfo != null){
            return accountInfo.getCor();
        }
        return StringUtils.EMPTY;
    }

    /**
     * Returns a LTS metric dimension for the given {@link BaseEvent}.
     *
     * @param baseEvent
     *      Some {@link BaseEvent} to get the LTS metric dimension for.
     *
     * @return
     *      Concatenation of the given {@link BaseEvent}'s class name, the viewability type of a
     *      {@link ViewabilityReportEvent} or {@link GenericReportEvent}.getEventName() if applicable and
     *      the given {@link BaseEvent}'s placement name, and tile position and {@link AdRole} if it is a {@link TileAd}
     */
    public static String getEventPmetSuffix(final BaseEvent baseEvent) {
        String eventDimension = "";
        if (baseEvent instanceof GenericReportEvent) {
            final GenericReportEvent event = (GenericReportEvent) baseEvent;
            eventDimension = event.getEventName();
        } else if (baseEvent instanceof ViewabilityReportEvent) {
            final ViewabilityReportEvent event = (ViewabilityReportEvent) baseEvent;
            eventDimension = event.getViewabilityType().toString();
        }

        // The event must carry an ad, because getAdPmetSuffix reads its role without a null check.
        // Events that are neither generic nor viewability events get an empty event part.
        return Blackbird.getMetricDimension(LTS_INVESTIGATION_METRIC_DELIM, Utils.getSimpleNameFromClassName(baseEvent.getClass().getName()), eventDimension, getAdPmetSuffix(baseEvent.getAd()));
    }

    /**
     * Uses the same role and tile rules as getAdPmetSuffix, but a missing tile position is written
     * as "EMPTY". Example: placement "P" with tile 2 gives PLACEMENT_NAME "P_2" and TILE_POSITION
     * "2". A non-tile ad gives "P_EMPTY" and "EMPTY".
     */
    private static MinervaMetricDef getMetricWithAdPmet(MinervaMetricDef metricDef, BlackbirdAd ad) {
        String tilePosition = "";
        AdRole adRole = ad.getAdRole();

        if (ad instanceof TileAd){
            final TileAd tileAd = (TileAd) ad;
            tilePosition = String.valueOf(tileAd.getTilePosition());
            adRole = tileAd.isDefaultAd() ? AdRole.DEFAULT : AdRole.MAIN;
        }
        tilePosition = StringUtils.isEmpty(tilePosition) ? "EMPTY" : tilePosition;
        metricDef.addDimension(PLACEMENT_NAME, ad.getPlacementName() + "_" + tilePosition);
        metricDef.addDimension(AD_ROLE, String.valueOf(adRole));
        metricDef.addDimension(TILE_POSITION, tilePosition);
        return metricDef;
    }

    /**
     * Adds EVENT_NAME and BASE_EVENT to the given def, then the ad dimensions. The def is modified
     * and returned, not copied. The event must have an ad.
     */
    public static MinervaMetricDef getMetricWithEventPmet(MinervaMetricDef metricDef, BaseEvent baseEvent) {
        String eventName = "";
        if (baseEvent instanceof GenericReportEvent) {
            final GenericReportEvent event = (GenericReportEvent) baseEvent;
            eventName = event.getEventName();
        } else if (baseEvent instanceof ViewabilityReportEvent) {
            final ViewabilityReportEvent event = (ViewabilityReportEvent) baseEvent;
            eventName = event.getViewabilityType().toString();
        }
        metricDef.addDimension(EVENT_NAME, eventName);
        metricDef.addDimension(BASE_EVENT, Utils.getSimpleNameFromClassName(baseEvent.getClass().getName()));

        return getMetricWithAdPmet(metricDef, baseEvent.getAd());
    }

    /**
     * As in getCorFromAdRequestContext, only launcher contexts count. The PFM is returned as its
     * marketplace name.
     */
    public static String getPfmFromAdRequestContext(final AdRequestContext adRequestContext) {
        AmazonAccountInfo accountInfo = null;
        if (adRequestContext instanceof LauncherAdRequestContext) {
            final LauncherAdRequestContext lawContext = (LauncherAdRequestContext) adRequestContext;
            accountInfo = new AmazonAccountInfo(lawContext.getAccount(), lawContext.getPfm(), lawContext.getCor());
        }
        return accountInfo != null ? AmazonMarketplace.getNameForPFM(accountInfo.getPfm()) : StringUtils.EMPTY;
    }

    /**
     * With an ad, its placement name is returned as is, even when null. Report metadata is read
     * only when the event has no ad.
     */
    public static String getPlacementName(final BaseEvent baseEvent) {
        final BlackbirdAd ad = baseEvent.getAd();
        final String reportMetadata = baseEvent.getReportMetadata();
        if (ad != null) {
            return ad.getPlacementName();
        }else if (StringUtils.isNotBlank(reportMetadata)) {
            final ReportMetadata metadata = BlackbirdJsonProcessor.deserializeReportMetadata(reportMetadata);
            if (metadata != null && metadata.getPlacementName() != null) {
                return metadata.getPlacementName();
            }
        }
        return StringUtils.EMPTY;
    }

    /**
     * Unlike the other getters, a null event throws. An ad with empty aviary JSON skips
     * deserializing, while a whitespace-only string is still deserialized. A miss returns a new
     * empty list.
     */
    public static List<ThirdPartyProvider> getThirdPartyProviders(@NonNull final BaseEvent baseEvent) {
        if (baseEvent == null) {
            throw new NullPointerException("baseEvent");
        }
        final BlackbirdAd ad = baseEvent.getAd();
        final String reportMetadata = baseEvent.getReportMetadata();
        if (ad != null) {
            AdditionalAviaryMetadata additionalAviaryMetadata = null;
            if (!StringUtils.isEmpty(ad.getAdditionalAviaryMetadataJsonString())) {
                additionalAviaryMetadata = BlackbirdJsonProcessor.deserializeAviaryMetadata(ad.getAdditionalAviaryMetadataJsonString());
            }
            if (additionalAviaryMetadata != null && additionalAviaryMetadata.getThirdPartyProviders() != null) {
                return additionalAviaryMetadata.getThirdPartyProviders();
            }
        } else if (StringUtils.isNotBlank(reportMetadata)) {
            final ReportMetadata metadata = BlackbirdJsonProcessor.deserializeReportMetadata(reportMetadata);
            if (metadata != null && metadata.getThirdPartyProviders() != null) {
                return metadata.getThirdPartyProviders();
            }
        }
        return new ArrayList<ThirdPartyProvider>();
    }

    /**
     * Report metrics time spent from ad ttl expire to event dispatch.
     *
     * @param ad       {@link BlackbirdAd} to check its ad role
     * @param fullEventName base event name with event name as prefix
     */
    protected static void reportAdTtlMetrics(final BlackbirdAd ad, final String fullEventName) {
        // Only MAIN ads are measured. A null role throws here.
        if (!ad.getAdRole().equals(AdRole.MAIN)){
            return;
        }
        // A positive ttl means the ad has not expired yet, and nothing is recorded.
        long ttl = ad.getExpirationTime() - System.currentTimeMillis();
        final long fiveMinutes = 300000L;
        /*
        If ad ttl already expired, we capture time spent from ttl expire to when an event is triggered.
        */
        if (ttl <= 0){
            final long ttlPastTimeInMilliSec =  0 - ttl;
            // Example: 120000 ms past expiry gives window 120000 / 60000 + 1 = 3.
            if (ttlPastTimeInMilliSec <= fiveMinutes){
                // minute window index since expiry, starting at 1
                final long minuteWindow = ttlPastTimeInMilliSec / (fiveMinutes / 5)  + 1;
                // Each window is recorded twice, through Metrics and through MinervaMetrics, with
                // the same event name and window value.
                Metrics.getMetrics().recordCounterMetrics(
                        Blackbird.getMetricsWithFields(Blackbird.ReportEventLastFiveMinuteWindow, fullEventName, String.valueOf(minuteWindow)));
                //for Minerva
                MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(MinervaBlackbirdMetrics.ReportEventLastFiveMinuteWindow.getMetricDef(),
                        new HashMap<MinervaMetricDimensions, Object>() {{
                            put(MinervaMetricDimensions.EVENT_NAME, fullEventName);
                            put(MinervaMetricDimensions.MINUTE_WINDOW, String.valueOf(minuteWindow));
                        }}));
                // Returning here limits the hour-window metrics below to expiries older than five
                // minutes.
                return;
            }else {
                // Past five minutes, the general after-expiry counter is recorded, then the hour
                // window is tried.
                Metrics.getMetrics().recordCounterMetrics(
                        Blackbird.getMetricsWithFields(Blackbird.ReportEventAfterAdExpire, fullEventName));
                //for Minerva
                MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(MinervaBlackbirdMetrics.ReportEventAfterAdExpire.getMetricDef(),
                        new HashMap<MinervaMetricDimensions, Object>() {{
                            put(MinervaMetricDimensions.EVENT_NAME, fullEventName);
                        }}));
            }
            // hour window index since expiry, starting at 1; only the first three hours are reported
            final long hourWindow = ttlPastTimeInMilliSec / (12 * fiveMinutes)  + 1;
            // Example: two hours past expiry gives 7200000 / 3600000 + 1 = 3, which is recorded.
            // From 10800000 ms the index is 4 and nothing more is recorded.
            final long afterTheWindow = 4L;
            if (hourWindow < afterTheWindow){
                Metrics.getMetrics().recordCounterMetrics(
                        Blackbird.getMetricsWithFields(Blackbird.ReportEventHourWindowAfterAdExpires, fullEventName, String.valueOf(hourWindow)));
                //for Minerva
                MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(MinervaBlackbirdMetrics.ReportEventHourWindowAfterAdExpires.getMetricDef(),
                        new HashMap<MinervaMetricDimensions, Object>() {{
                            put(MinervaMetricDimensions.EVENT_NAME, fullEventName);
                            put(MinervaMetricDimensions.HOUR_WINDOW, String.valueOf(hourWindow));
                        }}));
            }
        }
    }
}
