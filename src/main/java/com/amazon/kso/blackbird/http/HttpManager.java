package com.amazon.kso.blackbird.http;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.amazon.identity.auth.device.api.AuthenticatedURLConnection;
import com.amazon.identity.auth.device.api.AuthenticationMethod;
import com.amazon.identity.auth.device.api.AuthenticationMethodFactory;
import com.amazon.identity.auth.device.api.AuthenticationType;
import com.amazon.kso.blackbird.account.AmazonAccountInfo;
import com.amazon.kso.blackbird.arcus.ArcusManager;
import com.amazon.kso.blackbird.arcus.ArcusManagerType;
import com.amazon.kso.blackbird.arcus.BlackbirdArcusManagedProperty;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.util.AmazonRegion;
import com.amazon.kso.blackbird.util.BlackbirdSecureSocketFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import lombok.SneakyThrows;

/**
 * Manages Http connections.
 */
public class HttpManager {
    private static final Logger log = new Logger("kso.HttpManager");

    /**
     * Cached GetAds uri, paired with the upper-cased pfm it was built for. It is guarded by
     * GET_ADS_LOCK and rebuilt only when the pfm differs.
     */
    private static Pair<String, Uri> sDtGetAdsUrl;
    private static final Object GET_ADS_LOCK = new Object();

    /**
     * Click and impression tracking uris are cached the same way. Each has its own lock, so the
     * three caches do not block one another.
     */
    private static Pair<String, Uri> sDtDefaultAdClickUrl;
    private static final Object DEFAULT_AD_CLICK_LOCK = new Object();

    private static Pair<String, Uri> sDtDefaultAdImpressionUrl;
    private static final Object DEFAULT_AD_IMPRESSION_LOCK = new Object();

    private static final BlackbirdSecureSocketFactory SECURE_SOCKET_FACTORY = new BlackbirdSecureSocketFactory();

    /**
     * Aviary ads path resource.
     */
    static final String AVIARY_ADS_PATH = "GetAds";
    /**
     * Aviary tracking resource.
     */
    static final String AVIARY_TRACKING_PATH = "dac";

    static final String AVIARY_TRACKING_QUERY_TYPE_KEY = "type";

    static final String AVIARY_TRACKING_QUERY_TYPE_VALUE_CLICK = "click";

    static final String AVIARY_TRACKING_QUERY_TYPE_VALUE_IMPRESSION = "impression";

    /**
     * Aviary tracking query parameter key for protocol version.
     */
    static final String AVIARY_TRACKING_QUERY_VERSION_KEY = "pv";

    /**
     * Aviary tracking query parameter key for PFM.
     */
    static final String AVIARY_TRACKING_QUERY_PFM_KEY = "pfm";

    /**
     * Uri.parse keeps the scheme and authority of the host string. path() replaces any path the
     * host string had with the given one.
     */
    private static Uri.Builder constructUriBuilder(String host, String path) {
        return Uri.parse(host).buildUpon().path(path);
    }

    private static Pair<String, Uri> createCachedUri(String pfm, Uri uri) {
        return new Pair<>(pfm, uri);
    }

    /**
     * Creates an http GET {@link java.net.URLConnection} using an authenticated connection.
     *
     * @param uri
     *            the uri to be connected to.
     * @param account
     *            AmazonAccountInfo, to be used to sign the connection.
     * @param context
     *            HttpConnectionContext, used to configure the connection timeouts.
     * @param applicationContext
     *            Needed to create an authenticated connection.
     * @return a URLConnection.
     */
    public static HttpURLConnection createHttpGetConnection(Uri uri, AmazonAccountInfo account,
            HttpConnectionContext context, Context applicationContext) {
        // Timeouts come from the context, which took them from Arcus when it was built.
        HttpURLConnection connection = openAuthenticatedConnection(uri, account.getAccount(), applicationContext);
        connection.setRequestProperty("Accept", "application/json");
        connection.setConnectTimeout(context.getHttpConnectionTimeoutMs());
        connection.setReadTimeout(context.getHttpReadTimeoutMs());
        String userAgent = AviaryHttpUtils.getUserAgent();
        // User-Agent is set only when one is available; otherwise the platform default stays.
        if (!TextUtils.isEmpty(userAgent)) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return connection;
    }

    /**
     * Creates an http POST {@link java.net.URLConnection} using an authenticated connection.
     *
     * @param uri
     *            the uri to be connected to.
     * @param account
     *            AmazonAccountInfo, to be used to sign the connection.
     * @param context
     *            HttpConnectionContext, used to configure the connection timeouts.
     * @param applicationContext
     *            Needed to create an authenticated connection.
     * @return a URLConnection.
     */
    public static HttpURLConnection createHttpPostConnection(Uri uri, AmazonAccountInfo account,
            HttpConnectionContext context, Context applicationContext) throws ProtocolException {
        // Reuses the GET setup, then switches the method. setRequestMethod must run before the
        // connection is made.
        HttpURLConnection connection = createHttpGetConnection(uri, account, context, applicationContext);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        // Needed before getOutputStream() can be used to write the JSON body.
        connection.setDoOutput(true);
        return connection;
    }

    /**
     * Creates an non authenticated http GET {@link java.net.URLConnection}.
     *
     * @param uri
     *            the uri to be connected to.
     * @param context
     *            HttpConnectionContext, used to configure the connection timeouts.
     * @return a URLConnection.
     */
    public static HttpURLConnection createNonAuthenticatedHttpGetConnection(Uri uri, HttpConnectionContext context)
            throws IOException {
        HttpURLConnection connection = openNonAuthenticatedConnection(uri);
        connection.setRequestProperty("Accept", "application/json");
        connection.setConnectTimeout(context.getHttpConnectionTimeoutMs());
        connection.setReadTimeout(context.getHttpReadTimeoutMs());
        connection.setInstanceFollowRedirects(true);
        String userAgent = AviaryHttpUtils.getUserAgent();
        if (!TextUtils.isEmpty(userAgent)) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return connection;
    }

    /**
     * Creates an non authenticated http POST {@link java.net.URLConnection}.
     *
     * @param uri
     *            the uri to be connected to.
     * @param context
     *            HttpConnectionContext, used to configure the connection timeouts.
     * @return a URLConnection.
     */
    public static HttpURLConnection createNonAuthenticatedHttpPostConnection(Uri uri, HttpConnectionContext context)
            throws IOException {
        HttpURLConnection connection = createNonAuthenticatedHttpGetConnection(uri, context);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        return connection;
    }

    /**
     * Finalizes the passed in builder and returns a usable uri.
     *
     * @param builder
     *            to finalize.
     * @return uri ready for use.
     */
    private static Uri finishBuildingUri(Uri.Builder builder) {
        return builder.build();
    }

    /**
     * Read from Arcus on every call, so endpoint changes apply the next time a uri is rebuilt.
     */
    public static Map<String, String> getAviaryEndPointMap() {
        Map<String, String> map = ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getMap(
                BlackbirdArcusManagedProperty.AVIARY_END_POINT_MAP);
        return map;
    }

    /**
     * Gets a URI for the default ad click tracking endpoint.
     *
     * @param account
     *            the account to construct a uri for.
     * @return a URI for the default ad click tracking endpoint.
     */
    public static Uri getDefaultAdClickUri(AmazonAccountInfo account) {

        // The pfm and region are read before taking the lock, so account lookups do not run while
        // it is held. Only the pfm decides whether the cached uri is reused.
        String pfm = getPfmKey(account);
        String regionId = getRegionId(account);
        synchronized (DEFAULT_AD_CLICK_LOCK) {
            if (!isCachedUriValid(sDtDefaultAdClickUrl, pfm)) {
                sDtDefaultAdClickUrl = createCachedUri(pfm,
                        getDefaultAdTrackingUri(regionId, AVIARY_TRACKING_QUERY_TYPE_VALUE_CLICK, pfm));
            }

            return sDtDefaultAdClickUrl.second;
        }
    }

    /**
     * Gets a URI for the default ad impression tracking endpoint.
     *
     * @param account
     *            the account to construct a uri for.
     * @return a URI for the default ad impression tracking endpoint.
     */
    public static Uri getDefaultAdImpressionUri(AmazonAccountInfo account) {

        String pfm = getPfmKey(account);
        String regionId = getRegionId(account);
        synchronized (DEFAULT_AD_IMPRESSION_LOCK) {
            if (!isCachedUriValid(sDtDefaultAdImpressionUrl, pfm)) {
                sDtDefaultAdImpressionUrl = createCachedUri(pfm,
                        getDefaultAdTrackingUri(regionId, AVIARY_TRACKING_QUERY_TYPE_VALUE_IMPRESSION, pfm));
            }

            return sDtDefaultAdImpressionUrl.second;
        }
    }

    /**
     * Gets a Uri to be used for tracking a default ad click/impression.
     *
     * @param regionId
     *            to be used to determine the server endpoint.
     * @param type
     *            to be used as a tracking query param.
     * @param pfm
     *            to be used as a tracking query param.
     * @return a Uri that can be used to track a default ad click/impression.
     */
    private static Uri getDefaultAdTrackingUri(String regionId, String type, String pfm) {
        // Example result: <host>/dac?type=impression&pv=<version>&pfm=<PFM>. appendQueryParameter
        // percent-encodes the values and keeps this order. The version is fixed into the cached
        // uri until the pfm changes.
        Uri.Builder builder = constructUriBuilder(getDtHost(regionId), AVIARY_TRACKING_PATH);
        builder.appendQueryParameter(AVIARY_TRACKING_QUERY_TYPE_KEY, type);
        builder.appendQueryParameter(AVIARY_TRACKING_QUERY_VERSION_KEY, getProtocolVersion());
        builder.appendQueryParameter(AVIARY_TRACKING_QUERY_PFM_KEY, pfm);
        return finishBuildingUri(builder);
    }

    /**
     * Gets a DT Ad Uri.
     *
     * @param account
     *            to be used to create the uri.
     * @return a dt ad uri for the given accountInfo
     */
    public static Uri getDtAdUri(AmazonAccountInfo account) {
        // The region and pfm are read outside the lock. Reuse of the cached uri depends on the pfm
        // alone.
        String regionId = getRegionId(account);
        String pfm = getPfmKey(account);

        synchronized (GET_ADS_LOCK) {
            if (!isCachedUriValid(sDtGetAdsUrl, pfm)) {
                sDtGetAdsUrl = createCachedUri(pfm, finishBuildingUri(constructUriBuilder(getDtHost(regionId),
                        AVIARY_ADS_PATH)));
            }

            return sDtGetAdsUrl.second;
        }
    }

    /**
     * Gets the Aviary dt host for the given region, falling back to the NA host.
     *
     * @param regionId
     *            region of the host to get.
     * @return the Aviary dt host for the given region.
     */
    private static String getDtHost(String regionId) {
        // Falls back to the NA entry when the region is missing from the map, and returns null if
        // that entry is also absent. The map is fetched from Arcus for each lookup.
        String endpoint = getAviaryEndPointMap().get(regionId);
        if (endpoint != null) {
            return endpoint;
        }
        return getAviaryEndPointMap().get(AmazonRegion.NA.getName());
    }

    /**
     * Reads the same property as HttpConnectionContext, but as a long.
     */
    public static long getHttpConnectionTimeoutMs() {
        return ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getLong(
                BlackbirdArcusManagedProperty.HTTP_CONNECTION_TIMEOUT_MS);
    }

    /**
     * Gets the pfm key to be used for the PFM query parameter.
     *
     * @param account
     *            AmazonAccountInfo to pull the pfm from.
     * @return the pfm key.
     */
    private static String getPfmKey(AmazonAccountInfo account) {
        // Locale.US keeps the casing independent of the device locale, for example the Turkish
        // dotless i. This keeps cache keys and the pfm parameter stable. A null pfm throws
        // NullPointerException.
        return account.getPfm().toUpperCase(Locale.US);
    }

    /**
     * Gets the Aviary protocol version.
     *
     * @return the Aviary protocol version.
     */
    public static String getProtocolVersion() {
        return ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getString(
                BlackbirdArcusManagedProperty.AVIARY_PROTOCOL_VERSION_VALUE);
    }

    private static String getRegionId(AmazonAccountInfo account) {
        return account.getRegionId();
    }

    /**
     * Validates whether or not the cached uri is valid for the accountInfo.
     *
     * @param cachedUri
     *            the cached uri to inspect.
     * @param pfm
     *            we should be using for the pfm.
     */
    private static boolean isCachedUriValid(Pair<String, Uri> cachedUri, String pfm) {

        // A null cache (first use) or a different pfm means the uri must be rebuilt. The stored
        // pfm is never null, because getPfmKey has already upper-cased it.
        if (cachedUri == null || !cachedUri.first.equals(pfm)) {
            return false;
        }

        return true;
    }

    @SneakyThrows
    private static HttpURLConnection openAuthenticatedConnection(Uri uri, String account, Context applicationContext) {
        // Only the application context of the passed Context is handed to the factory.
        AuthenticationMethod authenticationMethod = new AuthenticationMethodFactory(
                applicationContext.getApplicationContext(), account)
                .newAuthenticationMethod(AuthenticationType.OAuth);
        URL url = new URL(uri.toString());

        HttpURLConnection connection;
        try {
            connection = AuthenticatedURLConnection.openConnection(url, authenticationMethod);
            // The custom socket factory is applied only to HTTPS connections. A failure to set it
            // is logged, not rethrown, and the connection is still returned.
            if (connection instanceof HttpsURLConnection) {
                try {
                    ((HttpsURLConnection)connection).setSSLSocketFactory(SECURE_SOCKET_FACTORY);
                } catch (Exception e) {
                    log.error("openAuthenticatedConnection", "exception attempting to set the SSL Socket Factory", e);
                }
            }

            return connection;
        } catch (AuthenticatedURLConnection.NoCredentialsException e) {
            // Logged and rethrown, so HttpRequest.makeRequest can map it to
            // FAILED_TO_GET_AUTH_CONNECTION.
            log.error("openAuthenticatedConnection", "exception attempting create connection", e);
            throw e;
        }

    }

    /**
     * Opens a non authenticated connection.
     *
     * @param uri
     *            uri to open a connection to.
     * @return the non authenticated connection.
     * @throws IOException
     *             if the url is malformed or the connection can't be opened.
     */
    private static HttpURLConnection openNonAuthenticatedConnection(Uri uri) throws IOException {

        URL url = new URL(uri.toString());

        // openConnection does not contact the server yet. A uri whose scheme is not http or https
        // fails this cast with ClassCastException.
        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        connection.setInstanceFollowRedirects(true);

        // As for authenticated connections, the socket factory is set only for HTTPS, and a
        // failure is only logged.
        if (connection instanceof HttpsURLConnection) {
            try {
                ((HttpsURLConnection)connection).setSSLSocketFactory(SECURE_SOCKET_FACTORY);
            } catch (Exception e) {
                log.error("openNonAuthenticatedConnection", "Exception trying to set the SSL Socket Factory", e);
            }
        }

        return connection;

    }

}
