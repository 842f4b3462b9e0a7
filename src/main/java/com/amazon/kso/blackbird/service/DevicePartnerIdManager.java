package com.amazon.kso.blackbird.service;

import android.content.Context;

import com.amazon.kso.blackbird.arcus.ArcusManager;
import com.amazon.kso.blackbird.arcus.ArcusManagerType;
import com.amazon.kso.blackbird.arcus.BlackbirdArcusManagedProperty;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.metrics.BlackbirdMetrics.Blackbird;
import com.amazon.kso.blackbird.metrics.Metrics;
import com.amazon.kso.blackbird.minerva.MinervaBlackbirdMetrics;
import com.amazon.kso.blackbird.minerva.MinervaMetricDimensions;
import com.amazon.kso.blackbird.minerva.MinervaMetrics;
import com.amazon.kso.blackbird.util.SharedPrefKey;
import com.amazon.kso.blackbird.util.SharedPreferencesUtils;
import com.amazon.naatyam.Naatyam;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;

/**
 * The DevicePartnerIdManager is a singleton responsible for getting device's partner id from
 * Naatyam lib and caching it on local shared pref. It is also responsible for pushing out
 * metrics whenever necessary as well.
 */
public class DevicePartnerIdManager {
    private static final String FEATURE_NAATYAM_LIBRARY =
            "com.fireos.sdk.naatyamlib";
    protected static final String UNKNOWN_OR_INVALID = "UNKNOWN";
    protected static final String NON_PARTNERED_REGULAR_DEVICE = "NO_PARTNER_ID";

    /**
     * Process-wide singleton. The context passed on the first getInstance call is kept until
     * clearDevicePartnerIdManager runs.
     */
    private static DevicePartnerIdManager mInstance = null;
    /**
     * A single thread serialises updates, so the interval check, the Naatyam call and the store
     * never overlap. It also means mNaatyamInstance is only touched from this thread.
     */
    private final ExecutorService mSingleThreadExecutor =
            Executors.newSingleThreadExecutor();
    private final Logger log = new Logger("kso.DevicePartnerIdManager");
    private Context mContext;
    private Naatyam mNaatyamInstance;

    /**
     * After this, the next getInstance call builds a new instance with the context it is given.
     */
    protected static void clearDevicePartnerIdManager() {
        DevicePartnerIdManager.mInstance = null;
    }

    /**
     * synchronized this method as we may have potential concurrency problems when we access the
     * method in instantiating the singleton instance.
     * @return The only instance of {@link DevicePartnerIdManager}
     */
    public static synchronized DevicePartnerIdManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DevicePartnerIdManager(context);
        }
        return mInstance;
    }

    private DevicePartnerIdManager(Context context) {
        mContext = context;
    }

    /**
     * Checks if an interval has passed or shared pref is empty as we get partner id
     * @return True if we should get partner id
    */
    private boolean isPartnerIdUpdateNeeded() {
        /** We should update the partner id only if:
         * 1. Interval has passed; or
         * 2. Shared pref is empty as we get partner id.
         */
        long updateInterval = ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getLong(
                BlackbirdArcusManagedProperty.DEVICE_PARTNER_ID_UPDATE_INTERVAL_SECS);

        boolean shouldUpdatePartnerId = false;
        long currentTime = System.currentTimeMillis();
        // Elapsed whole seconds since the last stored update. For example, a last update at
        // 1,000,000 ms and now 4,600,000 ms gives 3600, which triggers an update when the interval
        // is 3600.
        long intervalLength = (currentTime - getLastPartnerIdUpdateTime()) / 1000;
        if (intervalLength >= updateInterval) {
            shouldUpdatePartnerId = true;
            log.debug("partnerIdUpdateNeeded",
                    "Partner Id update needed as last sync time is less than update interval.");
        } else if (StringUtils.isEmpty(getSharedPrefPartnerId())) {
            shouldUpdatePartnerId = true;
            log.debug("partnerIdUpdateNeeded", "Partner Id update needed as shared pref value " +
                    "is empty for partner id.");
        }
        return shouldUpdatePartnerId;
    }

    /**
     * Returns device partner id if its present in shared pref, otherwise returns UNKNOWN if the
     * value stored in the cache is empty
     */
    public String getPartnerId() {
        String partnerId = getSharedPrefPartnerId();
        // An empty cache becomes UNKNOWN, so callers never receive an empty string.
        if (partnerId.isEmpty()) {
            partnerId = UNKNOWN_OR_INVALID;
        }
        return partnerId;
    }

    /**
     * Check if Naatyam is on the system. As Naatyam is only present on certain devices,
     * there is possibility that some devices do not have Naatyam.
     * @return True if Naatyam lib is present on the device and false if it is not
     */
    protected boolean isNaatyamPresent() {
        return mContext.getPackageManager().hasSystemFeature(FEATURE_NAATYAM_LIBRARY);
    }

    /**
     * Record MainAdForPartnerDevice metrics based on the serviceGroupId
     */
    public void recordMainAdDevicePartnerMetrics(String serviceGroupId) {
        String partnerId = getPartnerId();
        //Record MainAdForPartnerDevice
        if (!partnerId.equals(DevicePartnerIdManager.UNKNOWN_OR_INVALID) &&
                !partnerId.equals(DevicePartnerIdManager.NON_PARTNERED_REGULAR_DEVICE)) {
            Metrics
                    .getMetrics().recordCounterMetrics(Blackbird.getMetricsWithFields(
                            Blackbird.MainAdForPartnerDevice, serviceGroupId));
        }
    }

    private String getSharedPrefPartnerId(){
        return SharedPreferencesUtils.getStringSharedPrefValue(mContext,
                SharedPrefKey.NAATYAM_PARTNER_ID);
    }

    /**
     * Store partner id in shared pref and set last sync time to current time
     */
    private void updateSharedPrefPartnerId(String partnerId) {
        SharedPreferencesUtils.putStringSharedPrefValue(mContext,
                SharedPrefKey.NAATYAM_PARTNER_ID, partnerId);

        long currentTime = System.currentTimeMillis();
        SharedPreferencesUtils.putLongSharedPrefValue(mContext,
                SharedPrefKey.UPDATE_NAATYAM_PARTNER_ID_TIMESTAMP, currentTime);
        log.debug("updateSharedPrefPartnerId",
                "Updated partner id and last update time for partner id in shared preference");
    }

    private long getLastPartnerIdUpdateTime() {
        return SharedPreferencesUtils.getLongSharedPrefValue(mContext,
           SharedPrefKey.UPDATE_NAATYAM_PARTNER_ID_TIMESTAMP);
    }

    /**
     * This method asynchronously fetches the partner id from Naatyam if an update is needed and
     * stores it in shared pref.
     */
    public void updatePartnerId() {
        // This check runs on the caller's thread. Without the system feature, nothing is submitted
        // to the executor.
        if (!isNaatyamPresent()) {
            log.debug("updatePartnerId", "Not updating partnerId as Naatyam library is not " +
                    "present.");
            return;
        }

        mSingleThreadExecutor.submit(new Runnable() {
            @Override
            public void run() {
                if (!isPartnerIdUpdateNeeded()) {
                    log.debug("updatePartnerId", "Not updating partnerId from Naatyam call.");
                    return;
                }

                // The start time is taken before Naatyam.getInstance, so the latency includes
                // creating the instance on the first call.
                long startTime = System.nanoTime();
                String partnerId= "";

                try {
                    if (mNaatyamInstance == null) {
                        mNaatyamInstance = Naatyam.getInstance(mContext);
                    }
                    partnerId = mNaatyamInstance.getPartnerId();
                } catch(Exception e) {
                    log.error("updatePartnerId", "Exception thrown from Naatyam", e);
                    Metrics.getMetrics().recordCounterMetrics(Blackbird.getMetricsWithFields(
                            Blackbird.NaatyamException));
                    MinervaMetrics.getMetrics().recordCounterMetric(
                            MinervaBlackbirdMetrics.NaatyamException.getMetricDef());
                    return;
                }

                Metrics.getMetrics()
                        .recordTimerMetrics(Blackbird.getMetricsWithFields(Blackbird.NaatyamResponseLatency),
                                startTime);
                MinervaMetrics.getMetrics().recordTimerMetric(
                        MinervaBlackbirdMetrics.NaatyamResponseLatency.getMetricDef(),
                        startTime);
                // A null result stores nothing and is retried on the next call. An empty string
                // means a non-partnered device and is stored as NO_PARTNER_ID, so the cache is no
                // longer empty and no refetch happens until the interval passes.
                if (partnerId == null) {
                    log.debug("updatePartnerId", "Received null from Naatyam API call");
                    return;
                } else if (partnerId.length() == 0) {
                    log.debug("updatePartnerId", "Received empty string from Naatyam API call");
                    partnerId = NON_PARTNERED_REGULAR_DEVICE;
                } else { // Has value
                    log.debug("updatePartnerId", "Received partner id from Naatyam API call and recorded PMET for it");
                    Metrics.getMetrics()
                            .recordCounterMetrics(Blackbird.getMetricsWithFields(Blackbird.NaatyamResponse,
                                    partnerId));
                    // partnerId is reassigned above, so the anonymous HashMap subclass needs this
                    // effectively final copy to capture it.
                    String finalPartnerId = partnerId;
                    MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(
                            MinervaBlackbirdMetrics.NaatyamResponse.getMetricDef(), 
                            new HashMap<MinervaMetricDimensions, Object>() {{ 
                                put(MinervaMetricDimensions.PARTNER_ID, finalPartnerId);}}));
                }
                // Update value/timestamp regardless as we will use last sync time for updateNeeded
                // check
                updateSharedPrefPartnerId(partnerId);
            }
        });
    }
}
