/*
 * Holds one configuration-value map per ArcusManagerType, seeded with each property's default and
 * overwritten by values read from the remote configuration service. A static block creates one
 * manager per type, and getInstance hands them out. initialize opens the stored configuration,
 * either on the shared thread pool or inline depending on the type. syncProperties fetches fresh
 * values when forced or when the sync interval has passed, and ArcusSyncCallback applies them and
 * records attempt and success times under per-type preference keys that shouldSync reads back. The
 * typed getters all read the same concurrent map, so they see updates made on pool threads.
 */
package com.amazon.kso.blackbird.arcus;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.preference.PreferenceManager;

import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.metrics.BlackbirdMetrics;
import com.amazon.kso.blackbird.metrics.Metrics;
import com.amazon.kso.blackbird.minerva.MinervaBlackbirdMetrics;
import com.amazon.kso.blackbird.minerva.MinervaMetricDef;
import com.amazon.kso.blackbird.minerva.MinervaMetricDimensions;
import com.amazon.kso.blackbird.minerva.MinervaMetrics;
import com.amazon.kso.blackbird.util.Utils;
import com.amazonaws.mobileconnectors.remoteconfiguration.Configuration;
import com.amazonaws.mobileconnectors.remoteconfiguration.ConfigurationSyncCallback;
import com.amazonaws.mobileconnectors.remoteconfiguration.RemoteConfigurationManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The ArcusManager allows for fetching of properties from the Configuraton service.
 * This may be the locally cached defaults or changes retrieved from Arcus.
 */
public class ArcusManager {
    private final static Logger log = new Logger("kso.ArcusManager");
    /**
     * Sized from the type count, which is read after ArcusManagerType has registered its static
     * instances, so the pool gets one thread per type known at that point.
     */
    private static final ExecutorService mThreadPoolExecutor = Executors.newFixedThreadPool(ArcusManagerType.getArcusManagerTypesCount());
    /**
     * Filled by the static block below, one entry per type. getInstance returns entries from here
     * and setArcusManager replaces them.
     */
    private static final HashMap<ArcusManagerType, ArcusManager> arcusManagers = new HashMap<>();

    private static final String DEVICE_SERIAL_NUMBER = "DeviceSerialNumber";

    private final ArcusManagerType arcusType;
    private final ArcusManagerUtils utils;

    /**
     * Keys embed the type name, for example
     * "com.amazon.kso.blackbird.arcus.Aps.pref.LAST_SUCCESSFUL_SYNC", so each type tracks its own
     * sync times.
     */
    private final String PREF_LAST_SUCCESSFUL_SYNC;
    private final String PREF_LAST_SYNC_ATTEMPT;


    /**
     * Starts with every property of this type mapped to its default; updateConfiguration later
     * overwrites entries in place. ConcurrentHashMap rejects null values, so every default must be
     * non-null or the constructor throws.
     */
    private final Map<IArcusManagedProperty, Object> currentConfigMap = new ConcurrentHashMap<>();

    /**
     * Volatile so that a true written on a pool thread by initializeManager is seen by callers of
     * isArcusInitialized on other threads.
     */
    private volatile boolean isArcusInitialized = false;

    static {
        // Static initializers run in textual order, so the executor and arcusManagers above
        // already exist when this loop fills the map.
        for (ArcusManagerType type: ArcusManagerType.getAllArcusManagerTypes()) {
            arcusManagers.put(type, new ArcusManager(ArcusManagerUtils.getInstance(), type));
        }
    }

    private ArcusManager(final ArcusManagerUtils utils, final ArcusManagerType arcusType) {
        this.arcusType = arcusType;
        this.utils = utils;

        PREF_LAST_SUCCESSFUL_SYNC = "com.amazon.kso.blackbird.arcus." + this.arcusType.getName() + ".pref.LAST_SUCCESSFUL_SYNC";
        PREF_LAST_SYNC_ATTEMPT = "com.amazon.kso.blackbird.arcus." + this.arcusType.getName() + ".pref.LAST_SYNC_ATTEMPT";

        // Seeding every property here means the getters always find a key for this type's own
        // properties, even before any configuration is loaded.
        IArcusManagedProperty[] arcusProperties = this.arcusType.getArcusProperties();
        for (IArcusManagedProperty item : arcusProperties) {
            currentConfigMap.put(item, item.getDefaultValue());
        }
    }

    /**
     * Synchronized so two first calls for an unknown type cannot both create and store a manager;
     * types created in the static block are simply looked up.
     */
    public synchronized static ArcusManager getInstance(final ArcusManagerType arcusType) {
        ArcusManager arcusManager = arcusManagers.get(arcusType);
        if (arcusManager == null) {
            arcusManager = new ArcusManager(ArcusManagerUtils.getInstance(), arcusType);
            arcusManagers.put(arcusType, arcusManager);
        }
        return arcusManager;
    }

    /**
     * Falls back to the property's default only when the map lacks the key, which for this type's
     * own properties cannot happen after construction. type.cast throws ClassCastException if the
     * stored value has a different type.
     */
    private <E> E getObject(final IArcusManagedProperty arcusManagedProperty, final Class<E> type) {
        Object value = arcusManagedProperty.getDefaultValue();
        if (currentConfigMap != null && currentConfigMap.containsKey(arcusManagedProperty)) {
            value = currentConfigMap.get(arcusManagedProperty);
        }
        return type.cast(value);
    }

    /**
     * Replaces the manager that getInstance returns for the type; ArcusSyncCallback looks its
     * target up through getInstance, so later sync results go to the replacement.
     */
    public static void setArcusManager(ArcusManager arcusManager, ArcusManagerType arcusType) {
        arcusManagers.put(arcusType, arcusManager);
    }

    /**
     * Compares whole seconds since the last successful sync with the type's interval property.
     * Example: last success 600 s ago with an interval of 3600 gives 600 >= 3600, false, so no
     * sync happens.
     */
    private boolean shouldSync(final Context context) {
        long lastSyncTime = utils.getPreferencesTimeInMilliSec(context, PREF_LAST_SUCCESSFUL_SYNC);
        long currentTime = System.currentTimeMillis();

        // Integer division truncates, so 1999 ms counts as 1 second.
        long diff = (currentTime - lastSyncTime) / 1000;

        return diff >= this.getInteger(arcusType.getSyncInterval());
    }

    /**
     * utils writes the new values into currentConfigMap for this type's properties, given the
     * app's major version. Any exception is logged and turned into false, which the callback uses
     * to decide whether to record a successful sync.
     */
    private boolean updateConfiguration(final Configuration newConfiguration, final Context context) {
        try {
            this.utils.updateConfigMap(newConfiguration.getAsJsonObject(), utils.getBlackbirdMajorVersion(context), currentConfigMap,
                    arcusType.getArcusProperties());
            log.debug("updateConfiguration", "Arcus type " + arcusType.getName(),
                    "The configuration map has been updated", "Updated configuration map", currentConfigMap);
            return true;
        } catch (Exception e) {
            log.warn("updateConfiguration", "Arcus type " + arcusType.getName(),
                    "Cannot convert Configuration object to JSONObject. Error: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Returns a Boolean value for the given configuration item.
     * @param arcusManagedProperty Represents the item being queried
     * @return A Boolean item
     */
    public Boolean getBoolean(final IArcusManagedProperty arcusManagedProperty) {
        return getObject(arcusManagedProperty, Boolean.class);
    }

    public Map<IArcusManagedProperty, Object> getCurrentConfigMap() {
        return currentConfigMap;
    }

    /**
     * Starts from the property's default map and writes current entries over it key by key.
     * Example: default {a:1, b:2} and current {b:3} give {a:1, b:3}.
     */
    public Map getDefaultAndArcusMergedMap(final IArcusManagedProperty arcusManagedProperty) {
        Map defaultMap = Map.class.cast(arcusManagedProperty.getDefaultValue());
        if (currentConfigMap != null && currentConfigMap.containsKey(arcusManagedProperty)) {
            defaultMap.putAll(Map.class.cast(currentConfigMap.get(arcusManagedProperty)));
        }

        return defaultMap;
    }

    /**
     * Returns a Integer value for the given configuration item.
     * @param arcusManagedProperty Represents the item being queried
     * @return A Integer item
     */
    public Integer getInteger(final IArcusManagedProperty arcusManagedProperty) {
        return getObject(arcusManagedProperty, Integer.class);
    }

    /**
     * Returns a List which will contain values for the given configuration item.
     * @param arcusManagedProperty Represents the item being queried
     * @return A List of item
     */
    public List getList(final IArcusManagedProperty arcusManagedProperty) {
        // Wrapped as an unmodifiable view so callers cannot alter the stored list through the
        // returned value.
        return Collections.unmodifiableList(getObject(arcusManagedProperty, List.class));
    }

    /**
     * Returns a Long value for the given configuration item.
     * @param arcusManagedProperty Represents the item being queried
     * @return A Long item
     */
    public Long getLong(final IArcusManagedProperty arcusManagedProperty) {
        // The stored value must be an Integer; a Long in the map makes getInteger's cast throw,
        // and a null makes longValue throw.
        return getInteger(arcusManagedProperty).longValue();
    }

    /**
     * Returns a Map which will contain values for the given configuration item.
     * @param arcusManagedProperty Represents the item being queried
     * @return A Map of item
     */
    public Map getMap(final IArcusManagedProperty arcusManagedProperty) {
        return Collections.unmodifiableMap(getObject(arcusManagedProperty, Map.class));
    }

    /**
     * Returns a Set which will contain values for the given configuration item.
     * @param arcusManagedProperty Represents the item being queried
     * @return A Set of item
     */
    public Set getSet(final IArcusManagedProperty arcusManagedProperty) {
        return Collections.unmodifiableSet(getObject(arcusManagedProperty, Set.class));
    }

    /**
     * Returns a String value for the given configuration item.
     * @param arcusManagedProperty Represents the item being queried
     * @return A String item
     */
    public String getString(final IArcusManagedProperty arcusManagedProperty) {
        return getObject(arcusManagedProperty, String.class);
    }

    /**
     * For async types this returns before initialization finishes, so callers must check
     * isArcusInitialized rather than assume values are loaded.
     */
    public void initialize(final Context context) {
        if (arcusType.isAsync()) {
            mThreadPoolExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    initializeManager(context);
                }
            });
        } else {
            initializeManager(context);
        }
    }

    /**
     * Builds a configuration manager, tags it with the device serial number, opens the stored
     * configuration and merges it, then records latency from startTime. The flag is set only if no
     * exception occurred before it. A SQLiteCantOpenDatabaseException is counted and logged,
     * leaving the flag false and the defaults in place.
     */
    public void initializeManager(final Context context) {
        log.debug("initializeManager", "Arcus type " + arcusType.getName(), "Initializing ArcusManager",
                "Last sync attempt time", utils.getPreferencesTime(context, PREF_LAST_SYNC_ATTEMPT),
                "Last successful sync time", utils.getPreferencesTime(context, PREF_LAST_SUCCESSFUL_SYNC));

        try {
            long startTime = System.nanoTime();
            final RemoteConfigurationManager configurationManager = utils.createConfigurationManager(context, arcusType);

            // The serial-number attribute is added before the configuration is opened.
            configurationManager.openAttributes().addAttribute(DEVICE_SERIAL_NUMBER, Utils.getSerialNumber());

            final Configuration latestConfiguration = configurationManager.openConfiguration();
            this.updateConfiguration(latestConfiguration, context);

            Metrics.getMetrics().recordTimerMetrics(
                    BlackbirdMetrics.Blackbird.getMetricsWithFields(BlackbirdMetrics.Blackbird.ArcusInitializeLatency, arcusType.getName()), startTime);

            MinervaMetrics.getMetrics().recordTimerMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(
                    MinervaBlackbirdMetrics.ArcusInitializeLatency.getMetricDef(), new HashMap<MinervaMetricDimensions, Object>() {{
                        put(MinervaMetricDimensions.ARCUS_TYPE, arcusType.getName());
                    }}), startTime);

            isArcusInitialized = true;

            log.debug("initializeManager", "Arcus type " + arcusType.getName(), "ArcusManager initialization completed");
        } catch (SQLiteCantOpenDatabaseException e) {
            BlackbirdMetrics.Blackbird.recordCounterMetrics(BlackbirdMetrics.Blackbird.ArcusInitializeSqlCantOpenDatabaseException);

            MinervaMetrics.getMetrics().recordCounterMetric(
                    MinervaBlackbirdMetrics.ArcusInitializeSqlCantOpenDatabaseException.getMetricDef());

            log.error("initializeManager", "SQLiteCantOpenDatabaseException in get " + e.toString(), e);
        }
    }

    public boolean isArcusInitialized() {
        return isArcusInitialized;
    }

    /**
     * Register the given {@link IArcusUpdateCallback} to receive Arcus updates for the given component
     *
     * @param component the component that the callback wants to register to receive Arcus updates
     * @param callback the callback that wants to receive Arcus updates for the given component
     */
    public void registerArcusUpdateCallback(final String component, final IArcusUpdateCallback callback) {
        utils.registerArcusUpdateCallback(component, callback);
    }

    /**
     * Attempts to sync the local cache of properties with those stored in Arcus.
     * @param context Current application context
     * @param forceSync Indicates if the sync should take place regardless of how long it has been since the last successful sync.
     */
    public void syncProperties(final Context context, boolean forceSync) {
        // Without forceSync the interval check in shouldSync decides; with it the sync always
        // proceeds.
        if (!forceSync && !shouldSync(context)) {
            log.debug("syncProperties", "Arcus type " + arcusType.getName(), "Should not sync arcus right now." );
            return;
        }
        // The metrics and the network sync run on the shared pool, so this method returns at once;
        // results arrive later through ArcusSyncCallback.
        mThreadPoolExecutor.submit(new Runnable() {
            @Override
            public void run() {
                log.debug("syncProperties", "Arcus type " + arcusType.getName(), "Syncing Arcus properties",
                        "Last sync attempt time", utils.getPreferencesTime(context, PREF_LAST_SYNC_ATTEMPT),
                        "Last successful sync time", utils.getPreferencesTime(context, PREF_LAST_SUCCESSFUL_SYNC));

                // Add metrics
                Metrics.getMetrics().recordCounterMetrics(
                        BlackbirdMetrics.Blackbird.getMetricsWithFields(BlackbirdMetrics.Blackbird.ArcusSyncAttempted, arcusType.getName()));

                MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(
                        MinervaBlackbirdMetrics.ArcusSyncAttempted.getMetricDef(), new HashMap<MinervaMetricDimensions, Object>() {{
                            put(MinervaMetricDimensions.ARCUS_TYPE, arcusType.getName());
                        }}));

                final RemoteConfigurationManager configurationManager = utils.createDecoratedConfigurationManager(context, arcusType);
                // Each sync gets a new callback bound to this manager's type and the application
                // context.
                configurationManager.sync(new ArcusSyncCallback(context));
            }
        });
    }

    /**
     * Wraps a callback implementation from the configuration service which
     * will be invoked when a synchronization operation has completed, either
     * because the configuration was successfully updated, the configuration was
     * unchanged, or the sync request failed.
     */
    protected class ArcusSyncCallback implements ConfigurationSyncCallback {
        private final Logger log = new Logger("kso.ArcusSyncCallback");
        private final Context mContext;

        public ArcusSyncCallback(final Context mContext) {
            if (mContext == null) {
                throw new NullPointerException("The Context may not be null");
            }
            // Stores the application context rather than the one passed in; a null context fails
            // here, before any sync is started.
            this.mContext = mContext.getApplicationContext();
        }

        private void recordCounterMetric(final MinervaMetricDef minervaMetricDef) {
            MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(minervaMetricDef,
                    new HashMap<MinervaMetricDimensions, Object>() {{
                        put(MinervaMetricDimensions.ARCUS_TYPE, arcusType.getName());
                    }}));
        }

        /**
         * Always stamps the attempt time and stamps the success time only when asked, both with
         * the same timestamp. apply writes in the background, so shouldSync may briefly read the
         * older value. Any exception is logged and swallowed.
         */
        private void registerLastSyncTime(final Context c, final boolean updateSuccessTime) {
            try {
                long currentTime = System.currentTimeMillis();
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                        c.getApplicationContext()).edit();
                editor.putLong(PREF_LAST_SYNC_ATTEMPT, currentTime);
                if (updateSuccessTime) {
                    editor.putLong(PREF_LAST_SUCCESSFUL_SYNC, currentTime);
                }
                editor.apply();
                log.debug("registerLastSyncTime", "Arcus type " + arcusType.getName(), "Arcus Sync preference time should be updated asynchronously.");
            } catch (Exception e) {
                log.warn("registerLastSyncTime", "Arcus type " + arcusType.getName(), "Failed to register last sync time. Error: " + e.getMessage(), e);
            }
        }

        @Override
        public void onConfigurationModified(Configuration configuration) {
            log.info("onConfigurationModified", "Arcus type " + arcusType.getName(), "Configuration was modified");
            log.debug("onConfigurationModified", "Arcus type " + arcusType.getName(), "Configuration was modified", "Configuration Received", configuration.getAsJsonString());
            // Update the Arcus configuration map
            final boolean updated = getInstance(arcusType).updateConfiguration(configuration, mContext);

            // Only a configuration that was applied counts as a success and restarts the sync interval.
            registerLastSyncTime(mContext, updated);

            Metrics.getMetrics().recordCounterMetrics(
                    BlackbirdMetrics.Blackbird.getMetricsWithFields(BlackbirdMetrics.Blackbird.ArcusSyncModified, arcusType.getName()));

            Metrics.getMetrics().recordCounterMetrics(
                    BlackbirdMetrics.Blackbird.getMetricsWithFields(BlackbirdMetrics.Blackbird.ArcusSyncSuccessful, arcusType.getName()));

            MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(
                    MinervaBlackbirdMetrics.ArcusSyncSuccessful.getMetricDef(), new HashMap<MinervaMetricDimensions, Object>() {{
                put(MinervaMetricDimensions.ARCUS_TYPE, arcusType.getName());
            }}));
        }

        @Override
        public void onConfigurationUnmodified(Configuration configuration) {
            log.info("onConfigurationUnmodified", "Arcus type " + arcusType.getName(), "Configuration has not been modified on the server");
            log.debug("onConfigurationUnmodified", "Arcus type " + arcusType.getName(), "Configuration has not been modified on the server", "Configuration Received", configuration.getAsJsonString());
            // An unchanged configuration counts as success, so the sync interval restarts even
            // though no values changed.
            registerLastSyncTime(mContext, true);

            Metrics.getMetrics().recordCounterMetrics(
                    BlackbirdMetrics.Blackbird.getMetricsWithFields(BlackbirdMetrics.Blackbird.ArcusSyncUnmodified, arcusType.getName()));

            Metrics.getMetrics().recordCounterMetrics(
                    BlackbirdMetrics.Blackbird.getMetricsWithFields(BlackbirdMetrics.Blackbird.ArcusSyncSuccessful, arcusType.getName()));

            MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(
                    MinervaBlackbirdMetrics.ArcusSyncSuccessful.getMetricDef(), new HashMap<MinervaMetricDimensions, Object>() {{
                put(MinervaMetricDimensions.ARCUS_TYPE, arcusType.getName());
            }}));
        }

        @Override
        public void onFailure(Exception exception) {
            log.warn("onFailure", "Arcus type " + arcusType.getName(), "Failure to sync Arcus parameters. Error: " + exception.getMessage(), exception);
            // Only the attempt time changes; the success time stays old, so the next unforced
            // syncProperties call passes shouldSync and tries again.
            registerLastSyncTime(mContext, false);

            Metrics.getMetrics().recordCounterMetrics(
                    BlackbirdMetrics.Blackbird.getMetricsWithFields(BlackbirdMetrics.Blackbird.ArcusSyncFailed, arcusType.getName()));

            recordCounterMetric(MinervaBlackbirdMetrics.ArcusSyncFailed.getMetricDef());
        }

        @Override
        public void onThrottle(long timeToWait) {
            log.warn("onThrottle", "Arcus type " + arcusType.getName(), "Arcus Sync request was throttled. Can reattempt after " + timeToWait + " ms");
            // timeToWait is only logged; the next retry is governed by shouldSync and the
            // unchanged success time, not by this delay.
            registerLastSyncTime(mContext, false);

            Metrics.getMetrics().recordCounterMetrics(
                    BlackbirdMetrics.Blackbird.getMetricsWithFields(BlackbirdMetrics.Blackbird.ArcusSyncThrottled, arcusType.getName()));

            recordCounterMetric(MinervaBlackbirdMetrics.ArcusSyncThrottled.getMetricDef());
        }
    }

}
