/*
 * Parses the JSON "settings" extra of a DPC client settings-change broadcast and passes
 * cookie-consent values to a CookieConsentManager. Three optional sections are handled in order:
 * global consent, then a revision that clears AVL and GVL when it is "-1", then AVL and GVL
 * together. Because the reset runs before the AVL/GVL step, a payload holding revision -1 plus
 * both strings ends with the new strings applied.
 */
package com.amazon.kso.blackbird.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.amazon.kso.blackbird.cookieConsnet.CookieConsentManager;
import com.amazon.kso.blackbird.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BroadcastReceiver that can receive from DPCClient settings change events
 * that relate to cookie consent.
 *
 *<pre>
 *<b><u>Intents Handled:</u></b>
 * <code>com.amazon.dpcclient.settings.changed.cloud</code>
 *</pre>
 */
public class DPCClientSettingsChangeReceiver extends BroadcastReceiver {
    private static final Logger log = new Logger("kso.DPCClientSettingsChangeReceiver");
    public static final String RECEIVER_PERMISSION = "com.amazon.dpc.permission.SETTINGS_CHANGED";
    public static final String INTENT_ACTION = "com.amazon.dpcclient.settings.changed.cloud";
    private static final String SETTINGS_KEY = "settings";
    private static final String COOKIE_CONSENT_GLOBAL = "cookieConsentGlobal";
    private static final String COOKIE_CONSENT_REVISION = "cookieConsentRevision";
    private static final String COOKIE_CONSENT_AVL = "cookieConsentAVLString";
    private static final String COOKIE_CONSENT_GVL = "cookieConsentGVLString";
    private static final String VALUE = "value";

    /**
     * Must be set through setCookieConsentManager before a payload containing any consent section
     * arrives; otherwise the calls on it throw NullPointerException.
     */
    private CookieConsentManager cookieConsentManager;

    @Override
    public void onReceive(final Context context, final Intent intent) {

        final String action = intent.getAction();
        if(action.equals(INTENT_ACTION)) {
            log.info("onReceive", "Received a broadcast from DPC Client regarding cookie consent");
            final String settingsContents = intent.getStringExtra(SETTINGS_KEY);
            log.debug("onReceive", "cookie consent settings received from the Broadcast is :" + settingsContents );

            // A missing or empty extra means there is nothing to apply.
            if (settingsContents == null || settingsContents.length() == 0) {
                return;
            }

            try {
                final JSONObject jsonSettings = new JSONObject(settingsContents);

                //pass on the global cookie consent setting
                if(jsonSettings.has(COOKIE_CONSENT_GLOBAL)) {
                  // Each section is expected to be an object with a "value" field, for example
                  // {"cookieConsentGlobal":{"value":"x"}}. If it is not an object, getJSONObject
                  // throws JSONException, and the remaining sections are skipped.
                  final JSONObject jsonCookieConsent = jsonSettings.getJSONObject(COOKIE_CONSENT_GLOBAL);
                  if (jsonCookieConsent.has(VALUE)) {
                      cookieConsentManager.processCookieConsentGlobal(jsonCookieConsent.getString(VALUE));
                  }
                }

                //a revision value of -1 resets the AVL and GVL strings
                if(jsonSettings.has(COOKIE_CONSENT_REVISION)) {
                    final JSONObject jsonCookieConsent = jsonSettings.getJSONObject(COOKIE_CONSENT_REVISION);
                    if (jsonCookieConsent.has(VALUE)) {
                        final String cookieConsentRevision = jsonCookieConsent.getString(VALUE);
                        // Any revision other than "-1" is ignored here.
                        if(cookieConsentRevision.equals("-1")) {
                            cookieConsentManager.processCookieConsent("","");
                        }
                    }
                }


                //Process the AVL and GVL value from the user's cookie consent settings
                if(jsonSettings.has(COOKIE_CONSENT_AVL) && jsonSettings.has(COOKIE_CONSENT_GVL)) {
                    final JSONObject jsonCookieConsentAVL = jsonSettings.getJSONObject(COOKIE_CONSENT_AVL);
                    final JSONObject jsonCookieConsentGVL = jsonSettings.getJSONObject(COOKIE_CONSENT_GVL);
                    if (jsonCookieConsentAVL.has(VALUE) && jsonCookieConsentGVL.has(VALUE)) {
                        //get the AVL and GVL strings
                        final String cookieConsentAVL = jsonCookieConsentAVL.getString(VALUE);
                        final String cookieConsentGVL = jsonCookieConsentGVL.getString(VALUE);
                        log.debug("onReceive", "cookieConsentAVLString got from the broadcast is" + cookieConsentAVL);
                        log.debug("onReceive", "cookieConsentGVLString got from the broadcast is" + cookieConsentGVL);
                        cookieConsentManager.processCookieConsent(cookieConsentAVL, cookieConsentGVL);
                    }
                }
            } catch (JSONException ex) {
                log.error("onReceive", ex.getMessage());
            }
        } else {
            log.warn("onReceive", "Received an unknown broadcast" + action);
        }
    }
    public void setCookieConsentManager(final CookieConsentManager cookieConsentManager) {
        this.cookieConsentManager = cookieConsentManager;
    }
}
