package com.amazon.kso.blackbird.cache.dedupe;

import android.content.Context;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.schedulers.Schedulers;

import com.amazon.kso.blackbird.arcus.ArcusManager;
import com.amazon.kso.blackbird.arcus.ArcusManagerType;
import com.amazon.kso.blackbird.arcus.BlackbirdArcusManagedProperty;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.metrics.BlackbirdMetrics;
import com.amazon.kso.blackbird.metrics.Metrics;
import com.amazon.kso.blackbird.minerva.MinervaBlackbirdMetrics;
import com.amazon.kso.blackbird.minerva.MinervaMetrics;
import com.amazon.kso.blackbird.util.SharedPrefKey;
import com.amazon.kso.blackbird.util.SharedPreferencesUtils;
import com.amazon.kso.blackbird.util.Utils;

import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Batches dedupe keys into one "/"-joined string in EVENT_DEDUPE_DATA. Writes are grouped over a
 * delay, and the oldest entries are trimmed once the string gets too long.
 */
public class EventDedupeSharedPrefManager {

    public static final int MILLISECONDS_PER_SECOND = 1000;

    private final Logger log = new Logger("kso." +
            Utils.getSimpleNameFromClassName(EventDedupeSharedPrefManager.class.getName()));

    // Store Context which comes in constructor
    private Context mContext;

    // Configure a scheduler to execute 1 thread
    private final ScheduledExecutorService mScheduler = Executors.newScheduledThreadPool(1);

    // Boolean indicating if the debouncer is waiting
    private AtomicBoolean mIsDebouncerWaiting;

    // Store the Subscription built from the Debouncer & Subscriber
    private Subscription mSubscription;

    private StringBuilder cumulativeDedupEntryUpdateSb;

    private static EventDedupeSharedPrefManager mInstance;

    /**
     * The context is held for the singleton's lifetime. getInstance ignores contexts passed after
     * the first.
     */
    private EventDedupeSharedPrefManager(Context context) {
        mIsDebouncerWaiting = new AtomicBoolean(false);
        cumulativeDedupEntryUpdateSb = new StringBuilder();
        mContext = context;

    }

    /**
     * After this, the next getInstance builds an instance with an empty builder and no waiting
     * flag.
     */
    protected static void clearSharedPreferenceCleanUpManager() {
        mInstance = null;
    }

    public static synchronized EventDedupeSharedPrefManager getInstance(Context context) {

        if (mInstance == null) {
            mInstance = new EventDedupeSharedPrefManager(context);
        }
        return mInstance;
    }

    // Clean up the dedupe String stored in Shared Preference
    private void cleanUpDedupeBidIdString() {

        long startTimeNanoSec = System.nanoTime();

        int targetCleanSize =
                ArcusManager.getInstance(ArcusManagerType.BLACKBIRD)
                        .getInteger(BlackbirdArcusManagedProperty.CLEAN_UP_TARGET_SIZE);

        String existingEventDedupeSetStr = SharedPreferencesUtils
                .getStringSharedPrefValue(mContext, SharedPrefKey.EVENT_DEDUPE_DATA);
        String[] bidIdStringArray = existingEventDedupeSetStr.split(DedupeCache.DEDUPE_ENTRY_DELIMITER);

        // The count before trimming is recorded even when nothing gets trimmed.
        Metrics.getMetrics().recordCounterMetrics(BlackbirdMetrics.Blackbird.getMetricsWithFields(
                BlackbirdMetrics.Blackbird.NumberOfDedupeEntryBeforeCleanedUp),
                bidIdStringArray.length);

        // New entries are appended at the end, so the tail holds the newest. Example: 5 entries
        // with a target of 3 keeps entries 3 to 5 and records 2 cleaned.
        if (bidIdStringArray.length > targetCleanSize) {
            // Keep only the most recent entries
            String[] remainingBidIdArray =
                    Arrays.copyOfRange(bidIdStringArray, bidIdStringArray.length - targetCleanSize,
                            bidIdStringArray.length);
            StringBuilder sb = new StringBuilder();
            for (String bidId : remainingBidIdArray) {
                sb.append(bidId).append(DedupeCache.DEDUPE_ENTRY_DELIMITER);
            }
            // This removes the trailing delimiter. The max keeps a target of 0, which appends
            // nothing, from going negative.
            sb.setLength(Math.max(sb.length() - 1, 0));

            SharedPreferencesUtils
                    .putStringSharedPrefValue(mContext, SharedPrefKey.EVENT_DEDUPE_DATA,
                            sb.toString());
            Metrics.getMetrics()
                    .recordCounterMetrics(BlackbirdMetrics.Blackbird.getMetricsWithFields(
                            BlackbirdMetrics.Blackbird.NumberOfDedupeEntryCleanedUp),
                            bidIdStringArray.length - targetCleanSize);
            log.debug("cleanUpSharedPreference",
                    "Number of SharedPreferenceSet entry Cleaned = " +
                            (bidIdStringArray.length - remainingBidIdArray.length));
        } else {
            log.debug("cleanUpSharedPreference", "Enters cleanup but the entry count is" +
                    " smaller than the clean up target, check Arcus setting.");
        }

        Metrics.getMetrics().recordDurationMetrics(BlackbirdMetrics.Blackbird.getMetricsWithFields(
                BlackbirdMetrics.Blackbird.EventDedupeSharedPrefCleanUpLatency),
                System.nanoTime() - startTimeNanoSec);
        MinervaMetrics.getMetrics().recordDurationMetric(
                MinervaBlackbirdMetrics.EventDedupeSharedPrefCleanUpLatency.getMetricDef(),
                System.nanoTime() - startTimeNanoSec);

        log.debug("cleanUpSharedPreference",
                "Cleanup operation took  = "
                + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTimeNanoSec)
                + " ms to finish");
    }

    /*
    Method to update SharedPreference String builder with the incoming event dedupe String.
     */
    private synchronized void updateSharedPrefStringBuilder(String eventDedupeStr) {
        // When the StringBuilder is empty, initialize it with the EVENT_DEDUPE_DATA value stored
        // in shared preference.
        // Otherwise, Append this dedupe String info after the entries already in the builder.

        if (cumulativeDedupEntryUpdateSb.length() == 0) {
            // The first update of a batch seeds the builder with the stored string. The flush then
            // writes old plus new entries, not just the new ones. Example: stored "a x", new "b y"
            // gives "a x/b y".
            String existingEventDedupeSetStr = SharedPreferencesUtils
                    .getStringSharedPrefValue(mContext, SharedPrefKey.EVENT_DEDUPE_DATA);
            cumulativeDedupEntryUpdateSb.append(existingEventDedupeSetStr);
        }

        if (cumulativeDedupEntryUpdateSb.length() != 0) {
            cumulativeDedupEntryUpdateSb.append(DedupeCache.DEDUPE_ENTRY_DELIMITER);
        }
        cumulativeDedupEntryUpdateSb.append(eventDedupeStr);
    }

    // Handle the debounced onNext callback
    private synchronized void handleOnNext() {
        // Unsubscribe the current subscription
        mSubscription.unsubscribe();
        // Indicate that the debouncer is complete
        mIsDebouncerWaiting.set(false);

        // Update the shared preference.
        SharedPreferencesUtils
                .putStringSharedPrefValue(mContext, SharedPrefKey.EVENT_DEDUPE_DATA,
                        cumulativeDedupEntryUpdateSb.toString());

        // The write happens before the length check, so the cleanup reads the string just written
        // and trims it in place.
        int maxEventDedupeStrLengthThreshold =
                ArcusManager.getInstance(ArcusManagerType.BLACKBIRD)
                        .getInteger(BlackbirdArcusManagedProperty.MAX_DEDUPE_STRING_LENGTH);
        if (cumulativeDedupEntryUpdateSb.length() > maxEventDedupeStrLengthThreshold) {
            cleanUpDedupeBidIdString();
        }

        // This runs under the same lock as updateEventDedupeSharedPref. Entries arriving meanwhile
        // wait, then start a new batch whose builder is reseeded from the trimmed stored string.
        cumulativeDedupEntryUpdateSb.setLength(0);
    }

    // Subscriber callback when the rate-limiting Observable emits an item
    Subscriber<Long> geDebouncedSubscriber() {
        // Initialize & return the Observer callback
        return new Subscriber<Long>() {
            @Override
            public void onCompleted() {
                log.debug("EventDedupeSharedPrefManager",
                        "onCompleted called on EventDedupeSharedPrefManager");
            }

            @Override
            public void onError(Throwable e) {
                log.error("EventDedupeSharedPrefManager",
                        "onError called for EventDedupeSharedPrefManager", e);
            }

            @Override
            public void onNext(Long timePassed) {
                handleOnNext();
            }
        };
    }

    // Call method to update shared preference event dedupe String
    public synchronized void updateEventDedupeSharedPref(String eventDedupeStr) {

        // Exit if the entry length exceeds the arcus defined limit.
        if (eventDedupeStr.length() >
                ArcusManager.getInstance(ArcusManagerType.BLACKBIRD)
                        .getInteger(BlackbirdArcusManagedProperty.MAX_DEDUPE_ENTRY_LENGTH)) {
            // Oversized keys are never persisted. They stay in DedupeCache's in-memory set, so
            // they are deduped only until that set is reloaded.
            log.debug("updateEventDedupeSharedPref", "Entry size is "
                    + eventDedupeStr.length()
                    + ", longer than allowed, skip updating shared preference String");
            BlackbirdMetrics.Blackbird.recordCounterMetrics(BlackbirdMetrics.Blackbird.EventBidIdStringTooLong, 1);
            MinervaMetrics.getMetrics().recordCounterMetric(
                    MinervaBlackbirdMetrics.EventBidIdStringTooLong.getMetricDef());
            return;
        }
        // If the debouncer is not currently waiting
        if (!mIsDebouncerWaiting.get()) {
            // Set this to true immediately
            mIsDebouncerWaiting.set(true);

            // Update the Shared Pref String builder
            updateSharedPrefStringBuilder(eventDedupeStr);

            // The delay is read in milliseconds for each batch. Only the first entry of a batch
            // starts the timer; later entries just append until the flush.
            long maxTimeMSForSharedPrefManagerDebouncer = ArcusManager
                    .getInstance(ArcusManagerType.BLACKBIRD)
                    .getLong(BlackbirdArcusManagedProperty.DEBOUNCER_TIME_FOR_DEDUPE_SHARED_PREF_STR_MS);

            // Build the debouncer
            // onBackpressureBuffer stands in for an operator with no certain match in the real
            // library; it keeps this one-item stream's behaviour.
            Observable debouncer = Observable.timer
                    (maxTimeMSForSharedPrefManagerDebouncer, TimeUnit.MILLISECONDS).onBackpressureBuffer()
                            .observeOn(Schedulers.from(mScheduler));

            // Subscribe to the debouncer
            mSubscription = debouncer.subscribe(geDebouncedSubscriber());
        } else {
            // Update the locally stored entries, which will be written to Shared Preference
            // when the debouncer is expired.
            updateSharedPrefStringBuilder(eventDedupeStr);
        }
    }
}
