package com.amazon.kso.blackbird.http;

import android.net.Uri;

import com.amazon.identity.auth.device.api.AuthenticatedURLConnection;
import com.amazon.kso.blackbird.account.AmazonAccountInfo;
import com.amazon.kso.blackbird.account.AmazonAccountManager;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.metrics.BlackbirdMetrics;
import com.amazon.kso.blackbird.metrics.Metrics;
import com.amazon.kso.blackbird.minerva.MinervaBlackbirdMetrics;
import com.amazon.kso.blackbird.minerva.MinervaMetrics;
import com.amazon.kso.blackbird.util.AmazonMarketplace;
import com.amazon.kso.blackbird.util.Utils;
import com.amazon.minerva.client.api.Predefined;
import com.amazon.weblab.mobile.metrics.ApplicationContextHolder;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;

import org.apache.commons.io.IOUtils;

/**
 * Defines base class for http requests.
 */
public abstract class HttpRequest {
    /**
     * Max number of redirects.
     */
    private static final int MAX_REDIRECTS = 10;
    /**
     * Header name for CoralRequestId.
     */
    protected static final String CORAL_REQUEST_ID_HEADER = "x-amzn-RequestId";

    private static final Logger log = new Logger("kso.HttpRequest");

    /**
     * Coral request id.
     */
    protected String mCoralRequestId;

    /**
     * The number of redirects we've done.
     */
    private int mNumRedirects = 0;

    /**
     * Context used to configure the http connection.
     */
    protected final HttpConnectionContext mHttpConnectionContext;

    /**
     * Initialize HttpRequest base class.
     *
     * @param connectionContext
     *            Connection context, used to configure the connection.
     */
    public HttpRequest(HttpConnectionContext connectionContext) {
        mHttpConnectionContext = connectionContext;
    }

    /**
     * Close a stream, when done with it.
     *
     * @param stream
     *            to close.
     */
    public static void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                log.error("closeStream", "Error closing stream!", e);
            }
        }
    }

    /**
     * Link to where stream should be sent to.
     *
     * @param uri
     *            to connect to.
     * @return a connection to send to.
     * @throws IOException
     *             if the connection can't be opened.
     */
    protected abstract HttpURLConnection connect(Uri uri) throws IOException;

    /**
     * Retrieves the HttpURLConnection's response code.
     *
     * @param connection
     *            URLConnection.
     * @return the response code.
     * @throws IOException
     *             if the response can't be read.
     */
    protected int getResponseCode(HttpURLConnection connection) throws IOException {
        return connection.getResponseCode();
    }

    /**
     * @return the name of the task.
     */
    protected abstract String getTaskName();

    /**
     * Handles an error response.
     *
     * @param con
     *            connection that might hold error.
     * @param responseCode
     *            the response code to inspect.
     * @return How we want to categorize the error response.
     */
    protected HttpResultCode handleErrorResponse(HttpURLConnection con, int responseCode) {
        // Only 4xx counts as a client error. Every other code that reaches here, including 3xx and
        // non-200 2xx, is reported as SERVER_ERROR.
        HttpResultCode errorResultCode =
                ((responseCode >= 400) && (responseCode < 500)) ? HttpResultCode.CLIENT_ERROR
                        : HttpResultCode.SERVER_ERROR;

        InputStream errorStream = null;
        try {
            // getErrorStream returns null when the server sent no body. The body is only logged,
            // and the stream is closed either way.
            errorStream = con.getErrorStream();
            if (errorStream != null) {
                log.error("handleErrorResponse", "Response: " + IOUtils.toString(errorStream, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            log.error("handleErrorResponse", "Error logging error stream", e);
        } finally {
            closeStream(errorStream);
        }

        return errorResultCode;
    }

    /**
     * Makes an http request.
     *
     * @param uri
     *            the uri to be used to connect to.
     * @return the result status of the http request.
     */
    protected HttpResultCode makeRequest(Uri uri) {
        // Taken before connect, so the latency metric covers opening, sending output and waiting
        // for the status line.
        long sentRequest = System.nanoTime();
        HttpURLConnection connection = null;

        // Each failure to open maps to its own result code. SocketTimeoutException must be caught
        // before IOException, because it is a subclass.
        try {
            connection = connect(uri);
        } catch (AuthenticatedURLConnection.NoCredentialsException e) {
            log.error("makeRequest", "No credentials available", e);
            return HttpResultCode.FAILED_TO_GET_AUTH_CONNECTION;
        } catch (SocketTimeoutException e) {
            log.error("makeRequest", "Http connect timeout", e);
            return HttpResultCode.FAILED_CONNECTION_TIMEOUT;
        } catch (IOException ioe) {
            log.error("makeRequest", "Failed to connect to server", ioe);
            return HttpResultCode.FAILED_SERVER_IS_DOWN;
        }

        InputStream is = null;

        try {
            // A timeout while writing maps to FAILED_TIMEOUT, which HttpResultCode marks as not
            // retryable, unlike a read timeout.
            sendOutput(connection);
        } catch (SocketTimeoutException e) {
            log.error("makeRequest", "Http connect timeout", e);
            connection.disconnect();
            return HttpResultCode.FAILED_TIMEOUT;
        } catch (IOException ioe) {
            log.error("makeRequest", "Failed writing data to server", ioe);
            connection.disconnect();
            return HttpResultCode.FAILED_WRITING_DATA;
        }

        try {
            // getResponseCode sends the request if it has not been sent yet, and blocks until the
            // status line arrives or the read timeout passes.
            int responseCode = getResponseCode(connection);

            // Latency is recorded only for tasks whose name contains the AdRefreshTask simple
            // name. Each redirect hop records its own sample from its own start time.
            if (getTaskName().contains(Utils.getSimpleNameFromClassName(AdRefreshTask.class.getName()))) {
                // Stays UNKNOWN when getAmazonAccountInfo returns null.
                String marketplaceName = "UNKNOWN";
                AmazonAccountInfo amazonAccountInfo = AmazonAccountManager.getInstance(ApplicationContextHolder.getApplicationContext()).getAmazonAccountInfo();
                if (amazonAccountInfo != null) {
                    String pfm = amazonAccountInfo.getPfm();
                    marketplaceName = AmazonMarketplace.getNameForPFM(pfm);
                }

                Metrics.getMetrics().recordTimerMetric(BlackbirdMetrics.Blackbird.getMetricWithFields(
                        BlackbirdMetrics.Blackbird.AviaryHttpLatency, marketplaceName), sentRequest);

                MinervaMetrics.getMetrics().recordTimerMetric(
                        MinervaBlackbirdMetrics.getMetricsWithDimensions(
                                MinervaBlackbirdMetrics.AviaryHttpLatency.getMetricDef(), new HashSet<Predefined>() {
                                    {
                                        add(Predefined.MARKETPLACE_ID);
                                        add(Predefined.COUNTRY_OF_RESIDENCE);
                                    }
                                }), sentRequest);
            }

            // Captured before the status is checked, so error and timeout logs can include it. It
            // is null when the header is absent.
            mCoralRequestId = connection.getHeaderField(CORAL_REQUEST_ID_HEADER);

            // Only 200 is success and only 302 is followed. Any other status, including other
            // redirects and other 2xx codes, goes to handleErrorResponse.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                is = connection.getInputStream();
            } else if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                // The counter lives on the instance and counts hops across the recursive calls.
                // With MAX_REDIRECTS at 10, the eleventh 302 is reported as an error.
                if (mNumRedirects >= MAX_REDIRECTS) {
                    log.error("makeRequest", "Server tried to redirect us more than " + MAX_REDIRECTS + " times.");
                    return handleErrorResponse(connection, responseCode);
                } else {
                    ++mNumRedirects;
                    // A missing Location header makes Uri.parse throw, which is caught below as
                    // FAILED.
                    Uri redirectLocation = Uri.parse(connection.getHeaderField("location"));
                    // Disconnected before following, so the next hop opens a new connection. The
                    // finally block disconnects it again.
                    connection.disconnect();
                    return makeRequest(redirectLocation);
                }
            } else {
                log.error("makeRequest", "Server failed to provide data. coralId: " + mCoralRequestId + " ***");
                return handleErrorResponse(connection, responseCode);
            }

            // Reached only on 200. processResponse gets the body stream, which the finally block
            // closes.
            processResponse(is);

            return HttpResultCode.SUCCEEDED;
        } catch (SocketTimeoutException e) {
            // Covers timeouts while waiting for the status line and while processResponse reads
            // the body.
            log.warn("makeRequest", "SocketTimeoutException in communication with server", "ReadTimeoutMs",
                    connection.getReadTimeout(), "Coral request id", mCoralRequestId);
            log.debug("makeRequest", "SocketTimeoutException in communication with server", e);
            return HttpResultCode.FAILED_READ_TIMEOUT;
        } catch (IOException ioe) {
            log.warn("makeRequest", "IOException in communication with server", "Coral request id", mCoralRequestId);
            log.debug("makeRequest", "IOException in communication with server", ioe);
            return HttpResultCode.FAILED_RETRIEVING_DATA;
        } catch (Exception e) {
            log.warn("makeRequest", "Unknown exception in communication with server", "Coral request id",
                    mCoralRequestId);
            log.debug("makeRequest", "Unknown exception in communication with server", e);
            return HttpResultCode.FAILED;
        } finally {
            // closeStream ignores null, so the error and redirect returns, which never opened a
            // body stream, pass through here too.
            closeStream(is);

            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Handle the specific implementation dependent logic to post processing the http response InputStream.
     *
     * @param inStream
     *            inputStream.
     * @throws IOException
     *             if the response can't be read.
     */
    protected abstract void processResponse(InputStream inStream) throws IOException;

    /**
     * Sends the output specific to this http request.
     *
     * @param connection
     *            URLConnection.
     * @throws IOException
     *             if the output can't be written.
     */
    protected abstract void sendOutput(URLConnection connection) throws IOException;

}
