/*
 * Names each shared-preferences value the code stores. Every constant pairs the name of a
 * preferences file with the key inside that file, and SharedPreferencesUtils opens the file and
 * reads or writes the key from those two parts. Several constants share one file, and the
 * constants shown use four file names.
 */
package com.amazon.kso.blackbird.util;

public enum SharedPrefKey {

    FIRE_AD_ID("com.amazon.kso.blackbird.SIS", "FireAdId"),
    SIS_ID("com.amazon.kso.blackbird.SIS", "SisId"),
    SIS_UPDATE_DEV_INFO_SUCCESS_TIMESTAMP("com.amazon.kso.blackbird.SIS", "LastUpdateDevInfoTime"),
    SIS_REGISTER_O_AUTH_SUCCESS_TIMESTAMP("com.amazon.kso.blackbird.SIS", "LastRegisterOAuthTime"),
    SCREEN_SAVER_STATE("com.amazon.kso.blackbird.adRefresh", "ScreenSaverState"),
    SCREEN_STATE("com.amazon.kso.blackbird.adRefresh", "ScreenState"),
    COOKIE_CONSENT_AVL_String("com.amazon.kso.blackbird.adRefresh", "CookieConsentAVLString"),
    COOKIE_CONSENT_GVL_String("com.amazon.kso.blackbird.adRefresh", "CookieConsentGVLString"),
    COOKIE_CONSENT_GLOBAL("com.amazon.kso.blackbird.adRefresh", "CookieConsentGlobal"),
    AD_REFRESH_TRIGGER("com.amazon.kso.blackbird.adRefresh", "AdRefreshTrigger"),
    UPDATE_NAATYAM_PARTNER_ID_TIMESTAMP("com.amazon.kso.blackbird.adRefresh", "LastUpdateNaatyamPartnerIdTime"),
    NAATYAM_PARTNER_ID("com.amazon.kso.blackbird.adRefresh", "NaatyamPartnerId"),
    PFM("com.amazon.kso.blackbird.ACCT", "PFM"),
    COR("com.amazon.kso.blackbird.ACCT", "COR"),
    ACCOUNT("com.amazon.kso.blackbird.ACCT", "Account"),
    IS_GUEST("com.amazon.kso.blackbird.ACCT", "IsGuest"),
    LAST_SHARED_PREF_KEY_UPDATE_TIMESTAMP_MS("com.amazon.kso.blackbird.adRefresh", "LastSharedPrefKeyUpdateTimestampMs"),
    EVENT_DEDUPE_DATA("com.amazon.kso.blackbird.adRefresh", "EventDedupeData"),
    LAST_REFRESH_WITH_INCREASED_INTERVAL_TIMESTAMP_MS("com.amazon.kso.blackbird.adRefresh", "LastRefreshWithIncreasedIntervalTimestampMs"),
    DEVICE_ATTR("com.amazon.kso.blackbird.adRefresh", "DEVICE_ATTR"),
    PCON_VIEWING_RESTRICTIONS("com.amazon.kso.blackbird.adRefresh", "PconViewingRestrictions"),
    PCON_STATE("com.amazon.kso.blackbird.adRefresh", "PconState"),
    ENABLE_WEBVIEW_DEBUGGING("com.amazon.kso.blackbird.clp", "enableWebviewDebugging");

    /**
     * Passed to getSharedPreferences, so constants with the same fileName share one file and its
     * in-memory copy.
     */
    private final String fileName;
    /**
     * Must be unique within its file, and each key should be read with the type it was written
     * with. A mismatched getter throws ClassCastException, which the utility getters catch and
     * turn into their default.
     */
    private final String keyInFile;
    SharedPrefKey(String fileName, String keyInFile) {
        this.fileName = fileName;
        this.keyInFile = keyInFile;
    }

    public final String getFileName() {
        return this.fileName;
    }

    public final String getKeyInFile() {
        return this.keyInFile;
    }

    /**
     * Shows both parts instead of the constant name; name() still returns the constant identifier.
     */
    public final String toString() {
        return "SharedPrefKey(fileName=" + this.getFileName() + ", keyInFile=" + this.getKeyInFile() + ")";
    }
}
