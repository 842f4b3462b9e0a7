/*
 * Swaps the image of creative-variant-enabled ads for the variant whose start time is the latest
 * one not after the current time. pickCreativeVariantForAds visits each ad, and for enabled ones
 * pickCreativeVariantBasedOnCurrentTime reads the variant config out of the ad's metadata JSON
 * through getAndValidateCreativeVariantConfig. It then takes the current time in the config's
 * zone, drops variants starting after it, and picks the smallest start-time distance with the
 * ordering. Start times go through getDateWithZone with the getDateFormatter pattern. A failure on
 * one ad is logged and counted in two metric systems, and the loop moves on.
 */
package com.amazon.kso.blackbird.util;

import com.amazon.kso.blackbird.json.AdditionalAviaryMetadata;
import com.amazon.kso.blackbird.json.BlackbirdJsonProcessor;
import com.amazon.kso.blackbird.json.CreativeVariant;
import com.amazon.kso.blackbird.json.CreativeVariantConfig;
import com.amazon.kso.blackbird.metrics.BlackbirdMetrics;
import com.amazon.kso.blackbird.metrics.Metrics;
import com.amazon.kso.blackbird.minerva.MinervaBlackbirdMetrics;
import com.amazon.kso.blackbird.minerva.MinervaMetrics;
import com.amazon.kso.blackbird.service.ads.BlackbirdAd;
import com.amazon.kso.blackbird.service.ads.FeaturedRotatorAd;
import com.amazon.kso.blackbird.service.ads.StaticImageAd;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Ordering;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

public class AdCreativeVariantUtils {
    private static final com.amazon.kso.log.Logger log = new com.amazon.kso.log.Logger("kso.AdCreativeVariantUtils");

    /**
     * Get and validate AdditionalAviaryMetadata and CreativeVariantConfig
     * @param staticImageAd
     * @return the CreativeVariantConfig if it's not null; null otherwise
     */
    private static CreativeVariantConfig getAndValidateCreativeVariantConfig(BlackbirdAd staticImageAd) {
        // A null result means the ad carries no metadata, so the caller leaves the ad unchanged
        // rather than treating it as an error.
        final AdditionalAviaryMetadata additionalMetadata = BlackbirdJsonProcessor.deserializeAviaryMetadata(
                staticImageAd.getAdditionalAviaryMetadataJsonString());
        if (additionalMetadata == null) {
            return null;
        }
        final CreativeVariantConfig creativeVariantConfig = additionalMetadata.getCreativeVariantConfig();
        if (creativeVariantConfig == null) {
            return null;
        }
        // Validate.notEmpty throws IllegalArgumentException for a null or empty variant list, so a
        // config with no variants is an error, not a skip; isValidCreativeVariantConfig turns it
        // into false and pickCreativeVariantForAds logs and counts it.
        Validate.notEmpty(creativeVariantConfig.getCreativeVariants());
        return creativeVariantConfig;
    }

    public static Calendar getCurrentTime() {
        return Calendar.getInstance();
    }

    /**
     * A new SimpleDateFormat is built per call because SimpleDateFormat is not thread-safe. The
     * pattern carries no zone, so the zone set here decides which instant a string means.
     */
    public static DateFormat getDateFormatter(TimeZone timeZone) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS",
                Locale.getDefault());
        sdf.setTimeZone(timeZone == null ? TimeZone.getDefault() : timeZone);
        return sdf;
    }

    /**
     * Returns null for an empty string or one that fails to parse. The filter keeps such variants,
     * and the ordering ranks them last.
     */
    private static Calendar getDateWithZone(String stringDateTime, TimeZone timeZone) {
        if(StringUtils.isEmpty(stringDateTime)) {
            return null;
        }

        // The Calendar gets the same zone as the formatter, so its fields read in the config's
        // zone while the instant comes from the parsed Date.
        Calendar dateTime = Calendar.getInstance();
        dateTime.setTimeZone(timeZone);
        DateFormat sdf = getDateFormatter(timeZone);
        try {
            dateTime.setTime(sdf.parse(stringDateTime));
        } catch (Exception e) {
            log.error("pickCreativeVariant", "Exception occurs parsing variant startTime", e);
            return null;
        }
        return dateTime;
    }

    public static TimeZone getDefaultTimezone() {
        return TimeZone.getDefault();
    }

    /**
     * Returns true only when the metadata parses and holds a config with a non-empty variant list;
     * absent metadata, absent config and any exception all give false.
     */
    public static boolean isValidCreativeVariantConfig(BlackbirdAd staticImageAd) {
        try {
            final CreativeVariantConfig validateCreativeVariantConfig =
                    getAndValidateCreativeVariantConfig(staticImageAd);
            if (validateCreativeVariantConfig != null) {
                return true;
            }
        } catch (Exception e) {
            // do nothing
        }
        return false;
    }

    /**
     * Sort key is the absolute millisecond gap between a variant's start and the target. For
     * example, with a target of 12:00, starts of 09:00 and 11:30 give keys 10,800,000 and
     * 1,800,000, so 11:30 is the minimum.
     */
    private static Ordering<CreativeVariant> orderByDiffOfVariantStartTimeAndTargetTime(final Calendar targetTime) {
        // order variants by the distance between their startTime and the target time
        return Ordering.natural()
                .onResultOf(new Function<CreativeVariant, Long>() {
                    @Override
                    public final Long apply(CreativeVariant variant) {
                        Calendar variantStartTime = getDateWithZone(variant.getStartTime(),
                                targetTime.getTimeZone());
                        if (variantStartTime == null) {
                            // An unparsable start time gets the largest key, so any variant with a
                            // parsed start beats it.
                            return Long.MAX_VALUE;
                        }
                        return Math.abs(variantStartTime.getTimeInMillis() - targetTime.getTimeInMillis());
                    }
                });
    }

    /**
     * If creative variant tag is present, update static image ad related tag with the variant one bases on current time,
     * configured timezone and its startTime
     * @param staticImageAd
     */
    private static void pickCreativeVariantBasedOnCurrentTime(final StaticImageAd staticImageAd) {
        // validate creative variant config metadata
        final CreativeVariantConfig creativeVariantConfig = getAndValidateCreativeVariantConfig(staticImageAd);
        // Ads without a config keep their image and record no metric.
        if (creativeVariantConfig == null) {
            return;
        }

        // A config without a zone falls back to the JVM default, which both the target time and
        // the start-time parsing then use.
        TimeZone timeZone = creativeVariantConfig.getTimezone() == null ? getDefaultTimezone() :
                creativeVariantConfig.getTimezone();
        // This is the config object's own list, so the removeIf below shortens it in place.
        List<CreativeVariant> creativeVariants = creativeVariantConfig.getCreativeVariants();

        // get current time with timezone
        Calendar targetTime = getCurrentTime();
        // Changing the zone keeps the instant and only changes how fields are read, matching the
        // zone used to parse start times.
        targetTime.setTimeZone(timeZone);
        log.debug("pickCreativeVariant", "Current targetTime = "
                + getDateFormatter(timeZone).format(targetTime.getTime()) + "; Timezone = "
                + timeZone.getDisplayName());

        // drop the variants whose startTime is after the target time, then take the closest one
        Iterables.removeIf(creativeVariants, variantsAfterTargetTimePredicate(targetTime));
        // After the filter only variants starting at or before the target, or with unparsable
        // starts, remain. If none remain, min throws NoSuchElementException, which the caller's
        // catch handles.
        CreativeVariant selectedVariant = orderByDiffOfVariantStartTimeAndTargetTime(targetTime)
                .min(creativeVariants);
        // An empty URL throws here before anything is set, so the ad keeps its original image.
        Validate.notEmpty(selectedVariant.getCreativeVariantImageUrl());
        final String imageUrl = selectedVariant.getCreativeVariantImageUrl();
        // Rotator ads take the variant as their logo; every other static image ad takes it as its
        // main image.
        if (staticImageAd instanceof FeaturedRotatorAd) {
            ((FeaturedRotatorAd) staticImageAd).setLogoUrl(imageUrl);
        } else {
            staticImageAd.setImageUrl(imageUrl);
        }

        // do logging
        log.info("pickCreativeVariant", "Successfully selected a creative variant = "
                + selectedVariant.toString());

        // do metric recording
        Metrics.getMetrics().recordCounterMetric(BlackbirdMetrics.Blackbird.
                CREATIVE_VARIANT_ENALBED_VALID_AD);
    }

    /**
     * Each ad runs inside its own try, so one bad ad does not stop the rest.
     */
    public static void pickCreativeVariantForAds(List<BlackbirdAd> ads) {
        for (final BlackbirdAd ad : ads) {
            try {
                if (ad.isCreativeVariantEnabled()) {
                    // An enabled ad that is not a StaticImageAd throws ClassCastException here and
                    // is counted as an error.
                    pickCreativeVariantBasedOnCurrentTime((StaticImageAd) ad);
                }
            } catch (Exception e) {
                log.error("pickCreativeVariant", "Exception occurs when fetching creative variant", e);
                Metrics.getMetrics().recordCounterMetric(
                        BlackbirdMetrics.Blackbird.CREATIVE_VARIANT_ENALBED_AD_WITH_ERROR);
                MinervaMetrics.getMetrics().recordCounterMetric(
                        MinervaBlackbirdMetrics.CREATIVE_VARIANT_ENALBED_AD_WITH_ERROR.getMetricDef());
            }
        }
    }
     /**
     * Predicate to check if a variant startTime is after the target time
     * @return the predicate
     */
    private static Predicate<CreativeVariant> variantsAfterTargetTimePredicate(final Calendar targetTime) {
        // True only when the start time parses and is strictly after the target, so a start equal
        // to now, or an unparsable one, is kept.
        return new Predicate<CreativeVariant>() {
            @Override
            public final boolean apply(CreativeVariant variant) {
                Calendar variantStartTime = getDateWithZone(variant.getStartTime(), targetTime.getTimeZone());
                return variantStartTime != null && variantStartTime.after(targetTime);
            }
        };
    }
}
