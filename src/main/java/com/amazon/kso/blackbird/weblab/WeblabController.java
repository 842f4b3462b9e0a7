/*
 * Decides which treatment each feature gets by combining local overrides, a feature-to-experiment
 * map read from Arcus, and a mobile Weblab client, and records a metric at each decision point.
 * getInstance creates a single shared controller. initializeClient must run before weblab lookups
 * or refresh can reach the client; until then, lookups fall back to the default treatment.
 * getFeatureTreatment resolves a feature in a fixed order: local override, then the Arcus value,
 * then the Weblab client. Trigger results and cache updates are waited on by tasks queued on the
 * BlackbirdQueueManager. Registered listeners are called synchronously after initialization,
 * refresh and each override change.
 */
package com.amazon.kso.blackbird.weblab;

import amazon.os.BuildInfo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.amazon.kindle.kso.metrics.common.MetricsRecorder;
import com.amazon.kso.blackbird.account.AmazonAccountInfo;
import com.amazon.kso.blackbird.arcus.ArcusManager;
import com.amazon.kso.blackbird.arcus.ArcusManagerType;
import com.amazon.kso.blackbird.arcus.BlackbirdArcusManagedProperty;
import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueManager;
import com.amazon.kso.blackbird.jsEventsTracking.PmetUtilImplMinerva;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.util.Utils;
import com.amazon.weblab.mobile.IMobileWeblab;
import com.amazon.weblab.mobile.IMobileWeblabClient;
import com.amazon.weblab.mobile.IMobileWeblabTreatmentAndTriggerResult;
import com.amazon.weblab.mobile.MobileWeblabClientFactory;
import com.amazon.weblab.mobile.model.MobileWeblabTriggerResult;
import com.amazon.weblab.mobile.settings.MobileWeblabClientAttributes;
import com.amazon.weblab.mobile.settings.MobileWeblabOS;
import com.amazon.weblab.mobile.settings.MobileWeblabRuntimeConfiguration;
import com.amazon.weblab.mobile.settings.MobileWeblabServiceEndpoint;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Future;

import org.apache.commons.lang.StringUtils;

public class WeblabController {

    /**
     * Passed to context.getDir, so the Weblab cache lives in an app-private directory with this
     * name.
     */
    static final String DIRECTORY = "weblab-cache";

    /**
     * Created lazily by getInstance and then reused for the life of the process.
     */
    private static WeblabController instance;

    private static final Logger log = new Logger("kso." + Utils.getSimpleNameFromClassName(WeblabController.class.getName()));

    /**
     * Fallback result for every failed or missing lookup, and also the default treatment
     * registered for each known weblab in the client attributes.
     */
    String DEFAULT_WEBLAB_TREATMENT = FeatureTreatment.C.toString();

    private static final String OS_VERSION = Integer.toString(BuildInfo.Version.SDK_INT);

    public static final String FEATURE_TREATMENT_OVERRIDE_ACTION = "com.amazon.kso.blackbird.weblab.action.FEATURE_TREATMENT_OVERRIDE";
    public static final String CLEAR_OVERRIDEN_FEATURE_TREATMENT_ACTION = "com.amazon.kso.blackbird.weblab.action.CLEAR_OVERRIDEN_FEATURE_TREATMENT";
    /**
     * Its 17-character length fixes the width that computeSyntheticSessionId pads the account
     * number to.
     */
    private static final String DUMMY_SESSION_ID_SEED = "00000000000000000";

    private final Context context;
    /**
     * Stays null until initializeClient succeeds. getFeatureTreatment then hits an exception and
     * falls back to the default, and refresh only records a metric.
     */
    IMobileWeblabClient client;
    private final MetricsRecorder pmetUtil;
    private final List<WeblabControllerListener> listeners;

    /**
     * Map of feature name to override treatment.
     */
    private final Map<String, FeatureTreatment> mLocalOverrides = new HashMap<String, FeatureTreatment>();
    /**
     * Runs the P0 tasks that wait for trigger results and cache updates without blocking the
     * caller.
     */
    private BlackbirdQueueManager blackbirdQueueManager;

    /** Creates a synthetic session id for Weblabs basing on the account id. */
    private String computeSyntheticSessionId(String account) {
        if (!StringUtils.isEmpty(account)) {
            // Only the text after the last dot is used. For "a.b.z" this keeps "z"; an empty or
            // null account becomes "0".
            String[] tokens = account.split("\\.");
            account = tokens[tokens.length - 1];
        } else {
            account = "0";
        }
        // The token is read as a base-36 number, so "z" becomes 35. A character outside 0-9 and
        // a-z makes BigInteger throw NumberFormatException.
        BigInteger value = new BigInteger(account, 36);
        String toConvert = value.toString(10);
        StringBuilder sessionId = new StringBuilder(DUMMY_SESSION_ID_SEED);
        // Right-aligns the decimal digits over the seed. Digits longer than 17 characters replace
        // the whole seed, and the final substring keeps only their leading part.
        int startPoint = Math.max(0, DUMMY_SESSION_ID_SEED.length() - toConvert.length());
        sessionId.replace(startPoint, DUMMY_SESSION_ID_SEED.length(), toConvert);
        // The two dashes give a 3-7-7 layout. For 35 the result is 000-0000000-0000035, which is
        // 19 characters.
        sessionId.insert(3, '-');
        sessionId.insert(11, '-');
        return sessionId.substring(0, 19);
    }

    /**
     * Keeps only the map values that FeatureTreatment recognises as weblab IDs. Plain treatment
     * values in the same map are handled later by getFeatureTreatment.
     */
    private List<String> getBlackbirdWeblabs() {
        List<String> weblabs = new ArrayList<String>();
        Collection<String> experiments = ArcusManager.getInstance(ArcusManagerType.BLACKBIRD)
                                                     .getMap(BlackbirdArcusManagedProperty.FEATURE_EXPERIMENT_MAP)
                                                     .values();
        for (String weblabOrTreatment : experiments) {
            // The weblabOrTreatment string value should either be a weblab or a treatment.
            // So first check whether the result is not empty and then fall through by checking
            // whether the value is weblab. We ignore feature treatment values fetched from arcus here.
            if (StringUtils.isNotEmpty(weblabOrTreatment) && FeatureTreatment.isWeblabId(weblabOrTreatment)) {
                weblabs.add(weblabOrTreatment);
            }
        }

        return weblabs;
    }

    /**
     * Only stores its collaborators. No Weblab client exists until initializeClient is called.
     */
    @Deprecated
    protected WeblabController(Context context, BlackbirdQueueManager blackbirdQueueManager, MetricsRecorder pmetUtil) {
        this.context = context;
        this.blackbirdQueueManager = blackbirdQueueManager;
        this.pmetUtil = pmetUtil;
        this.listeners = new ArrayList<>();
    }

    /**
     * Synchronized so concurrent first calls create one instance. The arguments of later calls are
     * ignored once the instance exists.
     */
    public synchronized static WeblabController getInstance(Context context, BlackbirdQueueManager blackbirdQueueManager) {
        if (instance == null) {
            instance = new WeblabController(context, blackbirdQueueManager, Utils.getPmetUtil());
        }
        return instance;
    }

    private MobileWeblabClientAttributes getMobileWeblabClientAttributes() {
        // Identifies the app by package name, app version code and Fire OS SDK level. Each Arcus
        // weblab is pre-registered with the default treatment.
        MobileWeblabClientAttributes attributes = new MobileWeblabClientAttributes("com.amazon.kso.blackbird",
                "KsoBlackbird", Integer.toString(getVersionCode(context)),
                MobileWeblabOS.FIRE_OS, OS_VERSION);

        for (String blackbirdWeblab : getBlackbirdWeblabs()) {
            attributes.addWeblab(blackbirdWeblab, DEFAULT_WEBLAB_TREATMENT);
        }

        return attributes;
    }

    private MobileWeblabRuntimeConfiguration getMobileWeblabRuntimeConfiguration() {
        // MODE_PRIVATE creates or opens the cache directory inside the app's own storage.
        File cacheFile = context.getDir(DIRECTORY, Context.MODE_PRIVATE);
        MobileWeblabServiceEndpoint weblabServiceEndpoint = MobileWeblabServiceEndpoint.PROD;
        String weblabServiceEndpointString = ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getString(BlackbirdArcusManagedProperty.WEBLAB_ENDPOINT);
        try {
            // An Arcus value that names no endpoint constant is logged and leaves PROD in place.
            weblabServiceEndpoint = MobileWeblabServiceEndpoint.valueOf(weblabServiceEndpointString);
        } catch (IllegalArgumentException e) {
            log.warn("getMobileWeblabRuntimeConfiguration", String.format("Unrecognized MobileWeblabServiceEndpoint '%s'. Falling back to PROD.", weblabServiceEndpointString));
        }
        MobileWeblabRuntimeConfiguration runtimeConfiguration = new MobileWeblabRuntimeConfiguration(cacheFile.getAbsolutePath());
        runtimeConfiguration.setEndpoint(weblabServiceEndpoint);
        // Asks the client to clean its cache and fetch fresh assignments as soon as it is created.
        runtimeConfiguration.setCleanUpAtInitEnabled(true);
        runtimeConfiguration.setUpdateAtInitEnabled(true);

        return runtimeConfiguration;
    }

    private String getTreatmentAndRecordTrigger(IMobileWeblab weblab) {
        // Returns the assigned treatment and also records an exposure. The trigger outcome arrives
        // later through a Future.
        IMobileWeblabTreatmentAndTriggerResult treatmentAndTriggerResult = weblab.getTreatmentAndRecordTrigger();

        String treatment = treatmentAndTriggerResult.getTreatment();
        String pmetKey = "WeblabTreatment_RecordTrigger_" + treatment;
        // For a Minerva recorder, a schema-style key with the treatment as a field replaces the
        // flat key; the same pattern recurs throughout this class.
        if (pmetUtil instanceof PmetUtilImplMinerva) {
            pmetKey = "weblabtreatmentrecordtrigger:ei71/2/02330400:treatment@" + treatment;
        }
        pmetUtil.record(pmetKey);

        Future<MobileWeblabTriggerResult> resultFuture = treatmentAndTriggerResult.getFutureMobileWeblabTrigger();
        // Handing the future to a P0 task keeps the caller from blocking. That task waits for the
        // trigger result and records it.
        blackbirdQueueManager.executeP0Task(new WeblabRecordTriggerResultAsyncTask(blackbirdQueueManager, resultFuture, pmetUtil));

        log.debug("getFeatureTreatment", "getTreatmentAndRecordTrigger treatment is " + treatment);
        return treatment;
    }

    private String getTreatmentNoTrigger(IMobileWeblab weblab) {
        // Reads the assignment without recording a trigger, so the lookup counts as no exposure.
        String treatment = weblab.getTreatmentAssignment();
        String pmetKey = "WeblabTreatment_NoTrigger_" + treatment;

        if (pmetUtil instanceof PmetUtilImplMinerva) {
            pmetKey = "weblabtreatmentnotrigger:6ij7/2/02330400:treatment@" + treatment;
        }
        pmetUtil.record(pmetKey);

        log.debug("getFeatureTreatment", "getTreatmentNoTrigger treatment is " + treatment);
        return treatment;
    }

    private int getVersionCode(Context context) {
        int versionCode;
        try {
            // Looks up this app's own package. A missing package gives version code 0.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            versionCode = 0;
        }
        return versionCode;
    }

    public void addListener(WeblabControllerListener listener) {
        listeners.add(listener);
    }

    /**
     * Clears every override and then notifies listeners, so later lookups go back to Arcus and
     * Weblab.
     */
    public void clearOverridenFeatureTreatment() {
        mLocalOverrides.clear();

        for (WeblabControllerListener listener : listeners) {
            listener.onLocalTreatmentOverridenClear();
        }
    }

    /**
     * Resolution order: empty name gives the default; a local override wins next; then the Arcus
     * map value, which is used as the treatment itself unless it is a weblab ID. Only in that case
     * is the client asked, with isTriggerEnabled choosing whether an exposure is recorded.
     */
    public FeatureTreatment getFeatureTreatment(String featureName, boolean isTriggerEnabled) {

        String pmetKey = "WeblabTreatmentInvoked";
        if (pmetUtil instanceof PmetUtilImplMinerva) {
            pmetKey = "weblabtreatmentinvoked:1u6f/2/02330400";
        }
        pmetUtil.record(pmetKey);

        // Stays the result whenever a branch below finds nothing or fails.
        String treatment = DEFAULT_WEBLAB_TREATMENT;

        if (StringUtils.isEmpty(featureName)) {
            log.debug("getFeatureTreatment", "Feature name is either null or empty");

        } else if (mLocalOverrides.containsKey(featureName)) {
            treatment = mLocalOverrides.get(featureName).toString();
            log.debug("getFeatureTreatment", "mLocalOverrides treatment is " + treatment);

        } else {
            // The same Arcus map that getBlackbirdWeblabs scans. Here the value is looked up by
            // feature name.
            String weblabIdOrTreatment = (String) ArcusManager.getInstance(ArcusManagerType.BLACKBIRD)
                                                     .getMap(BlackbirdArcusManagedProperty.FEATURE_EXPERIMENT_MAP)
                                                     .get(featureName);

            if (StringUtils.isEmpty(weblabIdOrTreatment)) {
                log.debug("getFeatureTreatment", "Feature status is either null or empty");

            } else {
                if (FeatureTreatment.isWeblabId(weblabIdOrTreatment)) {
                    try {
                        // If initializeClient has not succeeded, client is null and the
                        // NullPointerException falls into the catch below, which leaves the
                        // default treatment.
                        IMobileWeblab weblab = client.getWeblab(weblabIdOrTreatment);
                        if (weblab != null) {
                            treatment = isTriggerEnabled ? getTreatmentAndRecordTrigger(weblab) : getTreatmentNoTrigger(weblab);

                            pmetKey = "WeblabTreatmentSuccess";
                            if (pmetUtil instanceof PmetUtilImplMinerva) {
                                pmetKey = "weblabtreatmentsuccess:yeq9/2/02330400";
                            }
                            pmetUtil.record(pmetKey);

                        } else {
                            pmetKey = "WeblabTreatmentNullWeblab";
                            if (pmetUtil instanceof PmetUtilImplMinerva) {
                                pmetKey = "weblabtreatmentnullweblab:0ghp/2/02330400";
                            }
                            pmetUtil.record(pmetKey);

                            log.error("getFeatureTreatment", String.format("Got null weblab for %s, using default treatment.", weblabIdOrTreatment));
                        }
                    } catch (Exception e) {
                        log.error("getFeatureTreatment", "Error encountered while fetching weblab : " + e);

                        // For a NullPointerException on weblab W, the prefix is
                        // WeblabTreatmentFailure_NullPointerException and the full key appends _W.
                        String failurePrefix = "WeblabTreatmentFailure_" + e.getClass().getSimpleName();
                        pmetKey = failurePrefix + "_" + weblabIdOrTreatment;
                        if (pmetUtil instanceof PmetUtilImplMinerva) {
                            pmetKey = "weblabtreatmentfailure:0682/2/02330400:exception@" + e.getClass().getSimpleName() + ":featurestatus@" + weblabIdOrTreatment;
                        }

                        // A Minerva recorder gets one combined key. Other recorders get three
                        // exception counts, from general to specific: all failures, per exception
                        // class, and per class and weblab.
                        if (pmetUtil instanceof PmetUtilImplMinerva) {
                            log.debug("getFeatureTreatment", String.format("PMET +1 for %s", pmetKey));
                            pmetUtil.recordException(e, pmetKey);
                        } else {
                            log.debug("getFeatureTreatment", String.format("PMET +1 for %s", "WeblabTreatmentFailure"));
                            pmetUtil.recordException(e, "WeblabTreatmentFailure");
                            log.debug("getFeatureTreatment", String.format("PMET +1 for %s", failurePrefix));
                            pmetUtil.recordException(e, failurePrefix);
                            log.debug("getFeatureTreatment", String.format("PMET +1 for %s", pmetKey));
                            pmetUtil.recordException(e, pmetKey);
                        }
                    }

                } else {
                    pmetKey = "WeblabTreatmentOverridenByArcus";
                    if (pmetUtil instanceof PmetUtilImplMinerva) {
                        pmetKey = "weblabtreatmentoverridenbyarcus:nnmx/2/02330400";
                    }
                    pmetUtil.record(pmetKey);

                    // An Arcus value that is not a weblab ID is treated as a direct treatment
                    // assignment. It is upper-cased to match the enum constant names.
                    treatment = weblabIdOrTreatment.toUpperCase(Locale.getDefault());
                }
            }
        }

        log.info("getFeatureTreatment", String.format("Feature treatment for feature %s is : %s", featureName, treatment));
        // Whatever string was chosen must name a FeatureTreatment constant, or Enum.valueOf throws
        // IllegalArgumentException to the caller.
        return FeatureTreatment.valueOf(treatment);
    }

    public void initializeClient(AmazonAccountInfo accountInfo) {
        try {
            String accountId = accountInfo.getAccount();
            String pfm = accountInfo.getPfm();

            String directedId = accountId;
            // The same account ID serves as directed ID and as the seed for the synthetic session
            // ID.
            String sessionId = computeSyntheticSessionId(accountId);

            MobileWeblabClientAttributes attributes = getMobileWeblabClientAttributes();
            MobileWeblabRuntimeConfiguration runtimeConfiguration = getMobileWeblabRuntimeConfiguration();
            // The factory's registry is keyed by application name. Checking it avoids creating a
            // second client for this package.
            Map<String, WeakReference<IMobileWeblabClient>> clients = MobileWeblabClientFactory.getClients();

            // Reuse a client already registered for this application instead of creating a second one.
            if (clients.containsKey("com.amazon.kso.blackbird")) {
                log.debug("initializeClient", "Client already present, reusing that client");
                // The client is whatever the weak reference still holds. If the referent has been
                // collected, this is null.
                client = clients.get("com.amazon.kso.blackbird").get();
            } else {
                String pmetKey = "WeblabClientInitialization";
                if (pmetUtil instanceof PmetUtilImplMinerva) {
                    pmetKey = "weblabclientinitialization:nuks/2/02330400";
                }
                pmetUtil.record(pmetKey);
                client = MobileWeblabClientFactory.createMobileWeblabClient(attributes, runtimeConfiguration, sessionId,
                        pfm, directedId, context);
                log.debug("initializeClient", String.format("Created client with marketplace: %s, directedId: %s, sessionId: %s", pfm, directedId, sessionId));
            }

            // Listeners hear about completion only when no RuntimeException was thrown above.
            for (WeblabControllerListener listener : listeners) {
                listener.onInitializationComplete();
            }
        } catch (RuntimeException ex) {
            log.error("initializeClient", "Failure to initialize Weblab client", ex);
            pmetUtil.recordException(ex, "WeblabClientInitializationFailure");
        }
    }

    public void overrideFeatureTreatment(String feature, String treatment) {
        try {
            // The treatment is upper-cased before the enum lookup, so "t1" and "T1" resolve to the
            // same constant. An unknown name adds no override.
            mLocalOverrides.put(feature, FeatureTreatment.valueOf(treatment.toUpperCase(Locale.getDefault())));
        } catch (IllegalArgumentException e) {
            log.error("overrideFeatureTreatment", "featureTreatment is not valid");
        }

        // Listeners are notified even when the treatment was rejected above.
        for (WeblabControllerListener listener : listeners) {
            listener.onLocalTreatmentOverride();
        }
    }

    public void refresh(AmazonAccountInfo accountInfo) {
        // A null account or an uninitialised client only records a metric. The client is not
        // touched and listeners are not notified.
        if (accountInfo == null) {
            log.debug("refresh", "Weblab refresh invoked with null account");
            String pmetKey = "WeblabRefreshNullAccount";
            if (pmetUtil instanceof PmetUtilImplMinerva) {
                pmetKey = "weblabrefreshnullaccount:utfb/2/02330400";
            }
            pmetUtil.record(pmetKey);

        } else if (client == null) {
            log.debug("refresh", "Weblab refresh invoked with null Weblab client");
            String pmetKey = "WeblabRefreshNullWeblabClient";
            if (pmetUtil instanceof PmetUtilImplMinerva) {
                pmetKey = "weblabrefreshnullweblabclient:jfz2/2/02330400";
            }
            pmetUtil.record(pmetKey);

        } else {
            log.debug("refresh", "Weblab refresh invoked with new account");
            // update details in client.
            String accountId = accountInfo.getAccount();
            // Directed ID, marketplace and session ID are all updated before updateAsync, so the
            // update uses the new account.
            client.setDirectedId(accountId);
            client.setMarketplaceId(accountInfo.getPfm());
            String sessionId = computeSyntheticSessionId(accountId);
            client.setSessionId(sessionId);

            // start the update and enqueue a task that waits for its result
            Future<Boolean> future = client.updateAsync();
            blackbirdQueueManager.executeP0Task(new WeblabCacheUpdateResultAsyncTask(blackbirdQueueManager, future, pmetUtil));

            for (WeblabControllerListener listener : listeners) {
                listener.onRefresh();
            }
        }
    }

    /**
     * Callbacks run synchronously on the thread that called the controller method, in registration
     * order.
     */
    public interface WeblabControllerListener {

        void onInitializationComplete();

        void onRefresh();

        void onLocalTreatmentOverride();

        void onLocalTreatmentOverridenClear();

    }
}
