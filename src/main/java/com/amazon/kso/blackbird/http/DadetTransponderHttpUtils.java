package com.amazon.kso.blackbird.http;

import com.amazon.kso.blackbird.DTContext;
import com.amazon.kso.blackbird.account.AmazonAccountInfo;

import java.net.HttpURLConnection;
import java.util.Locale;
import java.util.UUID;

/**
 * A collection of utility methods used to interact with the DT Service using the Dadet Transponder.
 */
public class DadetTransponderHttpUtils {

    private static final String TAG = DadetTransponderHttpUtils.class.getSimpleName();

    private static final String DT_PROTOCOL_VERSION_VALUE = "1.0";
    private static final String DT_PROTOCOL_VERSION_HEADER = "x-amzn-dadettransponder-protocol-version";
    private static final String BLACKBIRD_APP_VERSION_HEADER = "x-amzn-blackbird-app-version";
    private static final String BLACKBIRD_COR_HEADER = "x-amzn-blackbird-cor";
    private static final String BLACKBIRD_PFM_HEADER = "x-amzn-blackbird-pfm";
    private static final String ACCEPT_LANGUAGE = "Accept-Language";
    private static final String BLACKBIRD_APP_VERSION = "1.2";

    /**
     * Null until initialize runs, so initialize must come before any headers are added.
     */
    private static String sAppVersionValue;

    public static void initialize(DTContext context) {
        HttpManager.init(context);

        // For example, "1.2,com.example.app".
        sAppVersionValue = BLACKBIRD_APP_VERSION + "," + context.getApplicationContext().getPackageName();
    }

    /**
     * Adds the DT protocol headers to a connection
     * @param request the request to add the headers to
     */
    public static void addDadetTransponderHeaders(HttpURLConnection request, final AmazonAccountInfo accountInfo) {
        // addRequestProperty appends rather than replaces, so calling this twice on one connection
        // repeats each header.
        request.addRequestProperty(ACCEPT_LANGUAGE, getLanguageHeaderValue());
        request.addRequestProperty(BLACKBIRD_APP_VERSION_HEADER, sAppVersionValue);
        request.addRequestProperty(DT_PROTOCOL_VERSION_HEADER, DT_PROTOCOL_VERSION_VALUE);
        // accountInfo must be non-null.
        request.addRequestProperty(BLACKBIRD_COR_HEADER, accountInfo.getCor());
        request.addRequestProperty(BLACKBIRD_PFM_HEADER, accountInfo.getPfm());
    }

    public static String getLanguageHeaderValue() {
        // For example, locale en_US becomes "en-US".
        return Locale.getDefault().toLanguageTag();
    }

    /**
     * Assigns the request a random id for coral
     * @param request the request to add the id to
     * @return the assigned coral request id
     */
    public static String assignCoralId(HttpURLConnection request) {
        // A new UUID is made on every call, so each connection carries its own id.
        final String coralId = UUID.randomUUID().toString();
        request.addRequestProperty("x-amzn-RequestId", coralId);
        return coralId;
    }
}
