package com.amazon.kso.blackbird.util;

import android.content.Context;
import android.provider.Settings;

import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.metrics.BlackbirdMetrics;
import com.amazon.kso.blackbird.minerva.MinervaBlackbirdMetrics;
import com.amazon.kso.blackbird.minerva.MinervaMetricDimensions;
import com.amazon.kso.blackbird.minerva.MinervaMetrics;
import com.amazon.kso.blackbird.parentalControl.ParentalControlManager;

import java.util.HashMap;

public class DeviceSettingsUtil {
    private static final Logger log = new Logger(Constants.LOG_TAG + " DeviceSettingsUtil");

    /**
     * Get the value of the Advertising ID setting.
     *
     * @param context The application's Context.
     * @return The Advertising ID, or an empty string if the setting is null.
     */
    public static String getAdvertisingIdForUser(Context context) {
        // getString returns null when the key is absent. This is mapped to "", so callers never
        // see null.
        String ifa = Settings.Secure.getString(context.getContentResolver(),
                Constants.SETTINGS_ADVERTISING_ID_KEY);

        return ifa != null ? ifa : "";
    }

    /**
     * Get the value of the Android ID setting.
     *
     * @param context The application's Context.
     * @return The Android ID, or an empty string if the setting is null.
     */
    public static String getAndroidIdForUser(Context context) {
        String adid = Settings.Secure.getString(context.getContentResolver(),
                                                Settings.Secure.ANDROID_ID);

        return adid != null ? adid : "";
    }

    /**
     * Retrieve the current status of the Limit Ad Tracking setting.
     *
     * @param context The application's Context.
     * @return true if the user previously opted out of advertising tracking.
     *          Note this method will return false on any error.
     */
    public static boolean getOptOutStatusForUser(Context context) {
        // Stays 0 when the setting is missing or unparseable, so those cases read as not opted
        // out.
        int limitAdTracking = 0;
        try {
            String limitAdTrackingString = Settings.Secure.getString(
                    context.getContentResolver(),
                    Constants.SETTINGS_LIMIT_AD_TRACKING_KEY);
            if (limitAdTrackingString != null ) {
                limitAdTracking = Integer.parseInt(limitAdTrackingString);
            }
        } catch (NumberFormatException nfe) {
            log.error("getOptOutStatusForUser", "Received exception while getting limitAdTrackingString");
        }

        // Any nonzero integer counts as opted out, e.g. "1" or "-1".
        return limitAdTracking != 0;
    }


    /**
     * Gets the Parental Controls state set in Settings app, and reports metrics for a change in state.
     * @param context The application's Context.
     * @return The parental controls state in the Settings app.
     */
    public static int getParentalControlState(Context context) {
        // Unset or non-integer values come back as PCON_NOT_FOUND (-1).
        int parentalControls = Settings.Secure.getInt(context.getContentResolver(),
                                                      Constants.SETTINGS_PARENTAL_CONTROLS_STATE,
                                                      Constants.PCON_NOT_FOUND);
        // Get the persisted Parental controls state in blackbird
        ParentalControlManager pconManager = ParentalControlManager.getInstance(context);
        // While the stored state is still -1, nothing is persisted here and no metric is sent.
        int storedState = pconManager.getPconState();

        // Note: default pcon state is -1 and we do not log metrics for state transition from -1 to 0.
        if(storedState != Constants.PCON_NOT_FOUND && storedState != parentalControls) {

            // Persist the new state so we don't keep emitting metrics if pcon state hasn't changed
            pconManager.setPconState(parentalControls);

            // Emit metrics since the state of the pcon just changed in the Settings app
            BlackbirdMetrics.Blackbird.recordCounterMetrics(BlackbirdMetrics.Blackbird.PCON_STATE_CHANGED, new String[]{String.valueOf(parentalControls)});
            // The same transition is recorded in both metric systems, once each per detected
            // change.
            MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(
                    MinervaBlackbirdMetrics.PCON_STATE_CHANGED.getMetricDef(),
                    new HashMap<MinervaMetricDimensions, Object>() {{
                        // parentalControls is never reassigned, so the anonymous map may capture
                        // it.
                        put(MinervaMetricDimensions.PCON_STATE, String.valueOf(parentalControls));
                    }}));
        }
        // Always the Settings value, whether or not a transition was recorded.
        return parentalControls;
    }
}
