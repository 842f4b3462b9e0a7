/*
 * Builds remote configuration managers for each manager type, choosing the debug or production
 * endpoint by build type, and merges a fetched JSON response into a map of managed property
 * values. After each accepted update it runs the callbacks registered for that property. The
 * single shared instance owns the callback map: registerArcusUpdateCallback fills it and
 * executeCallbacks reads it, so only callbacks registered before updateConfigMap runs are
 * notified. It also triggers a sync on every manager type, reads the last sync time from default
 * shared preferences and extracts the app's major version, which is used to pick values from the
 * response.
 */
package com.amazon.kso.blackbird.arcus;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.amazon.kso.blackbird.R;
import com.amazon.kso.blackbird.arcus.validators.ArcusValidator;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.util.Utils;
import com.amazonaws.mobileconnectors.remoteconfiguration.RemoteConfigurationManager;
import com.amazonaws.mobileconnectors.remoteconfiguration.clientcontextdecorator.RemoteConfigurationAndroidClientContextDecorator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class containing helper methods for the {@link ArcusManager} class.
 */
public class ArcusManagerUtils {
    private static final Logger log = new Logger("kso.ArcusManagerUtils");

    /**
     * Created eagerly when the class loads, and the constructor is private, so getInstance always
     * returns this one object and its callback map.
     */
    private static ArcusManagerUtils instance = new ArcusManagerUtils();

    /**
     * Keyed by getPropertyName(), not the enum name(). Each list keeps callbacks in registration
     * order, and the plain HashMap has no synchronization.
     */
    private HashMap<String, List<IArcusUpdateCallback>> callbacksMap;

    private ArcusManagerUtils() {
        callbacksMap = new HashMap<String, List<IArcusUpdateCallback>>();
    }

    private RemoteConfigurationManager createRemoteConfigurationManager(final Context context,
            final String debugUrl, final String productionUrl) {
        // User builds go to the production endpoint; every other build goes to the debug endpoint.
        String arcusEndpoint = Logger.isUserBuild() ? productionUrl : debugUrl;
        return RemoteConfigurationManager.forAppId(context, arcusEndpoint).createOrGet();
    }

    /**
     * Performs all callbacks registered for the managed property that was just updated.
     * 
     * @param property
     *            The name of the managed property that was just updated.
     * @param value
     *            The new value of the managed property.
     */
    private void executeCallbacks(String property, Object value) {
        // A property with no registered callbacks is skipped. Callbacks run on the caller's thread
        // in registration order, and an exception thrown by one stops the ones after it.
        if (callbacksMap.containsKey(property)) {
            for (IArcusUpdateCallback callback : callbacksMap.get(property)) {
                callback.arcusConfigUpdateCallback(value);
            }
        }
    }

    /**
     * Return an instance of this class.
     */
    public static ArcusManagerUtils getInstance() {
        return instance;
    }

    /**
     * Returns an empty ArrayList for a List default or an empty HashSet for a Set default. Any
     * other Collection gives null, which makes updateConfigMap skip that property.
     */
    private Collection<Object> getNewCollectionInstance(Object defaultValue) {
        if (defaultValue instanceof List) {
            return new ArrayList<Object>();
        } else if (defaultValue instanceof Set) {
            return new HashSet<Object>();
        }
        return null;
    }

    public static void handlePeriodicArcusSyncAction(final Context context,
            final boolean forceUpdate) {
        log.info("handlePeriodicArcusSyncAction", "Performing: "
                + "com.amazon.kso.blackbird.arcus.action.ARCUS_SYNC");
        // Every manager type is synced in turn with the same forceUpdate flag.
        for (ArcusManagerType amt : ArcusManagerType.getAllArcusManagerTypes()) {
            ArcusManager.getInstance(amt).syncProperties(context, forceUpdate);
        }
    }

    /**
     * Return an instance of an RemoteConfigurationManager
     * 
     * @param context
     *            Application context used to create RemoteConfigurationManager
     * @param arcusManagerType
     *            Arcus Manager Type
     */
    public RemoteConfigurationManager createConfigurationManager(final Context context,
            final ArcusManagerType arcusManagerType) {
        String debugUrl;
        String prodUrl;
        // APS and DEFAULT_AD have their own endpoint pairs; any other type falls through to the
        // blackbird pair.
        if (arcusManagerType.equals(ArcusManagerType.APS)) {
            debugUrl = context.getResources().getString(R.string.apsArcusDebugEndpoint);
            prodUrl = context.getResources().getString(R.string.apsArcusEndpoint);

        } else if (arcusManagerType.equals(ArcusManagerType.DEFAULT_AD)) {
            debugUrl = context.getResources().getString(R.string.defaultAdArcusDebugEndpoint);
            prodUrl = context.getResources().getString(R.string.defaultAdArcusEndpoint);
        } else {
            debugUrl = context.getResources().getString(R.string.blackbirdArcusDebugEndpoint);
            prodUrl = context.getResources().getString(R.string.blackbirdArcusEndpoint);
        }
        return createRemoteConfigurationManager(context, debugUrl, prodUrl);
    }

    /**
     * Returns a decorated RemoteConfigurationManager.
     * The RemoteConfigurationManager will support a context filters with the
     * application version, device manufacturer and model, OS Version.
     * @param context
     *       Application context used to create RemoteConfigurationManager
     * @param aMType
     *            Arcus Manager Type
     * @return A decorated RemoteConfigurationManager.
     */
    public RemoteConfigurationManager createDecoratedConfigurationManager(final Context context,
            final ArcusManagerType aMType) {
        RemoteConfigurationAndroidClientContextDecorator decorator = 
                new RemoteConfigurationAndroidClientContextDecorator(context);
        // The undecorated manager comes from createConfigurationManager, so endpoint selection is
        // the same as for the plain manager.
        return decorator.decorate(createConfigurationManager(context, aMType));
    }

    protected String getBlackbirdMajorVersion(Context context) {
        String versionName = "default";
        // Only the text before the first hyphen is matched, so "5.2.1-beta" is tested as "5.2.1"
        // and group 1 of VERSION_REGEX becomes the result. The outer else is reached only when the
        // name is made entirely of hyphens, because split then returns an empty array.
        String[] parts = Utils.getsAppVersionName(context).split("-");
        if(parts.length > 0){
            String preRelease = parts[0];
            final Matcher matcher = ArcusConstants.VERSION_REGEX.matcher(preRelease);
            if (matcher.matches()) {
                try {
                    // group(1) throws if the pattern has no first group. The exception is caught,
                    // so the result stays "default".
                    versionName = matcher.group(1);
                } catch (Exception e) {
                    log.warn("getBlackbirdMajorVersion", "error: " + e.getMessage());
                }
            } else {
                log.debug("getBlackbirdMajorVersion", "Matcher issue: " + matcher.matches());
            }
        } else {
            log.debug("getBlackbirdMajorVersion", "no match");
        }
        
        // "default" is also the fallback key that updateConfigMap reads, so an unmatched version
        // name selects the default entry of each property.
        log.debug("getBlackbirdMajorVersion", "App Version: " + versionName);
        return versionName;
    }

    /**
     * Returns String formatted value of last sync time.
     */
    public String getPreferencesTime(final Context context, final String APS_LAST_SYNC_DATE) {
        long lastSyncDate = getPreferencesTimeInMilliSec(context, APS_LAST_SYNC_DATE);
        String lastSyncTime = "Not Available from persistent store.";
        // Zero means nothing was stored or the read failed. In that case the placeholder message
        // is returned instead of a formatted date.
        if (lastSyncDate != 0L) {
            lastSyncTime = Utils.convertMillisToDate(lastSyncDate, "MM/dd/yyyy hh:mm:ss a");
        } else {
            return lastSyncTime;
        }
        return lastSyncTime;
    }

    /**
     * Returns the time in milli sec of last sync time in Long.
     */
    public long getPreferencesTimeInMilliSec(final Context context, final String APS_LAST_SYNC_DATE) {
        // Zero is returned for a missing key, a null preferences object or any exception, such as
        // a non-long value stored under the key.
        long lastSyncTime = 0L;
        try {
            final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            if (sp != null) {
                lastSyncTime = sp.getLong(APS_LAST_SYNC_DATE, 0L);
            } else {
                log.debug("getLastSyncTime", "no shared preference found.");
            }
        } catch (Exception e) {
            log.warn("getLastSyncTime", "Failed to know if last sync time is present. Error: "
                    + e.getMessage(), e);
        }
        return lastSyncTime;
    }

    /**
     * Register an update callback for the property given by propertyName. When the property given
     * by propertyName is updated, the callback will be executed.
     * 
     * @param propertyName
     *            The property name to attach the callback to.
     * @param callback
     *            The callback to register.
     */
    protected void registerArcusUpdateCallback(final String propertyName,
            final IArcusUpdateCallback callback) {
        // The list is created on the first registration for a name. Duplicates are not checked, so
        // the same callback registered twice runs twice per update.
        List<IArcusUpdateCallback> callbacks = callbacksMap.get(propertyName);
        if (null == callbacks) {
            callbacks = new ArrayList<IArcusUpdateCallback>();
        }
        callbacks.add(callback);
        // The put is needed only for a newly created list; an existing list was already changed in
        // place.
        callbacksMap.put(propertyName, callbacks);
    }

    /**
     * Updates the config property map with the values provided in response passed from
     * RemoteConfigurationManager.
     * 
     * @param responseResults
     *            JSON object containing config data from RemoteConfigurationManager.
     * @param appVersionName
     *            Blackbird version key looked up in the property, falling back to "default".
     * @param configMap
     *            Stores config data that has been synced with the server.
     * @param aCMProperties
     *            Enum list of possible Managed properties.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void updateConfigMap(final JSONObject responseResults, final String appVersionName,
            final Map<IArcusManagedProperty, Object> configMap,
            final IArcusManagedProperty[] aCMProperties) {
        // A null or empty response leaves configMap unchanged and fires no callbacks.
        if (responseResults != null && responseResults.length() != 0) {
            for (IArcusManagedProperty property : aCMProperties) {
                String[] configGroups = property.getGroups();
                ArcusValidator validator = property.getValidator();
                try {
                    JSONObject j = responseResults;
                    // Walks the groups in order. With groups {"a","b"}, the value is read at
                    // response.a.b.<propertyName>. A missing level throws JSONException, which
                    // skips only this property.
                    for (String configGroup : configGroups) {
                        j = j.getJSONObject(configGroup);
                    }

                    j = j.getJSONObject(property.getPropertyName());

                    Object newValue = null;
                    // A key equal to the version name wins over "default". If neither key exists,
                    // JSONException skips the property.
                    if (j.has(appVersionName)) {
                        newValue = j.get(appVersionName);
                    } else {
                        newValue = j.get("default");
                    }
                    /*
                     * Case when the Managed Property is a java.util.Collection (List, Set, maybe
                     * others)
                     */
                    if (property.getDefaultValue() instanceof Collection) {
                        Collection<Object> newValueCollection = getNewCollectionInstance(property
                                .getDefaultValue());
                        if (newValueCollection == null) {
                            continue;
                        }
                        // The value for a collection property is expected to be a JSON array.
                        JSONArray array = (JSONArray) newValue;

                        for (int i = 0; i < array.length(); i++) {
                            Object entry = array.get(i);
                            if (validator.validate(entry)) {
                                newValueCollection.add(entry);
                            } else {
                                log.debug("updateConfigMap", "Updating List "
                                        + "ArcusManagedProperty [" + property.name()
                                        + "] with new value " + entry + " failed.");
                            }
                        }
                        newValue = newValueCollection;
                        configMap.put(property, newValue);
                        // Callbacks receive the new collection only after it is stored in
                        // configMap.
                        executeCallbacks(property.getPropertyName(), newValue);
                    } else if (property.getDefaultValue() instanceof Map) {
                        // The fallback map is the currently stored value, or the property default
                        // if nothing is stored yet. It is consulted only for keys whose incoming
                        // value is rejected.
                        boolean mapHasExistingValue = configMap.containsKey(property);
                        Map<String, Object> existingMap = (Map<String, Object>) (mapHasExistingValue ? configMap
                                .get(property) : property.getDefaultValue());
                        HashMap<String, Object> newMap = new HashMap<>();

                        JSONObject map = (JSONObject) newValue;
                        // Only keys in the response survive. With an existing {a:1} and an
                        // incoming {a:bad, b:2}, where bad is rejected, the result is {a:1, b:2}.
                        // An existing key absent from the response is dropped.
                        Iterator<String> it = map.keys();
                        while (it.hasNext()) {
                            String key = it.next();
                            Object entry = map.get(key);
                            if (validator.validate(entry)) {
                                newMap.put(key, entry);
                            } else {
                                if (existingMap.containsKey(key)) {
                                    newMap.put(key, existingMap.get(key));
                                }
                                log.debug("updateConfigMap", 
                                        "Updating Map ArcusManagedProperty ["
                                                + property.name() + "] with key " + key + " and value "
                                                + entry + " failed.");
                            }
                        }

                        newValue = newMap;
                        configMap.put(property, newValue);
                        // As with collections, the map property always fires its callbacks, even
                        // when every incoming entry was rejected.
                        executeCallbacks(property.getPropertyName(), newValue);
                    } else {
                        // Validates and sets value.
                        if (validator.validate(newValue)) {
                            configMap.put(property, newValue);
                            log.debug("updateConfigMap", "Updating ArcusManagedProperty ["
                                    + property.name() + "] with new value " + newValue);
                            executeCallbacks(property.getPropertyName(), newValue);
                        } else {
                            log.debug("updateConfigMap", "Updating ArcusManagedProperty ["
                                    + property.name() + "] with new value " + newValue + " failed.");
                        }
                    }

                } catch (JSONException e) {
                    // JSON errors are handled per property, so the loop continues with the next
                    // property in aCMProperties.
                    log.debug("updateConfigMap", "Updating ArcusManagedProperty ["
                            + property.name() + "] failed with exception: " + e.getMessage());
                }
            }
        }
    }
}
