/*
 * Fetches JS report scripts over HTTP with OkHttp and keeps each non-empty body in a per-instance
 * map keyed by URL. getScript rejects empty URLs and serves cached bodies. Otherwise it calls
 * downloadJSFile, which makes up to MAX_ATTEMPT_COUNT attempts with a fixed pause between them.
 * Each attempt records its duration and success or error counters tagged with reportTask. Failed
 * or empty downloads are not cached, so the next getScript call for that URL tries again.
 */
package com.amazon.kso.blackbird.jsEventsTracking;

import com.amazon.kso.blackbird.arcus.ArcusManager;
import com.amazon.kso.blackbird.arcus.ArcusManagerType;
import com.amazon.kso.blackbird.arcus.BlackbirdArcusManagedProperty;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.metrics.BlackbirdMetrics;
import com.amazon.kso.blackbird.metrics.Metrics;
import com.amazon.kso.blackbird.minerva.MinervaBlackbirdMetrics;
import com.amazon.kso.blackbird.minerva.MinervaMetricDimensions;
import com.amazon.kso.blackbird.minerva.MinervaMetrics;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang.StringUtils;

public class ScriptDownloader {
    /**
     * Static fields are read once when the class is initialized, so later changes to either
     * setting do not affect this class until it is loaded again.
     */
    private static final long DELAY_BETWEEN_ATTEMPTS = ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getLong(BlackbirdArcusManagedProperty.SCRIPT_DOWNLOADER_RETRY_BETWEEN_ATTEMPTS);
    /**
     * If this is zero or less, the retry loop never runs and downloadJSFile returns null after
     * recording zero attempts.
     */
    private static int MAX_ATTEMPT_COUNT = ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getInteger(BlackbirdArcusManagedProperty.SCRIPT_DOWNLOADER_MAX_ATTEMPTS);

    private static final Logger log = new Logger("kso.ScriptDownloader");
    /**
     * Has no eviction: a URL stays cached for the life of the instance once its body is non-empty.
     */
    private Map<String, String> mScriptsCache = new HashMap<>();
    private OkHttpClient mClient;

    /**
     * Package-private constructor that takes the client to use; the public constructor supplies a
     * default OkHttpClient.
     */
    ScriptDownloader(OkHttpClient mClient) {
        this.mScriptsCache = new HashMap<>();
        this.mClient = mClient;
    }

    public ScriptDownloader() {
        this(new OkHttpClient());
    }

    /**
     * Example: with three attempts allowed, a first response of 500 leaves result null; the second
     * attempt sleeps DELAY_BETWEEN_ATTEMPTS, succeeds and breaks the loop. attemptCount is then 2.
     */
    private String downloadJSFile(OkHttpClient client, String scriptUrl, final String reportTask) {
        String result = null;
        Response response;
        int attemptCount = 0;

        while (attemptCount < MAX_ATTEMPT_COUNT) {
            log.debug("downloadJSFile", "scriptUrl= " + scriptUrl + ", attemptCount=" + attemptCount);
            Request request = new Request.Builder()
                    .url(scriptUrl)
                    .build();

            response = null;
            try {
                // The first attempt starts at once; only retries wait.
                if (attemptCount > 0) {
                    sleep(DELAY_BETWEEN_ATTEMPTS);
                }
                long downloadStartTime = System.nanoTime();
                response = client.newCall(request).execute();

                // A non-2xx response leaves result null without throwing, so its duration is still
                // recorded and the loop tries again.
                if (response != null && response.isSuccessful()) {
                    result = response.body().string();
                }

                // Measures only the call and the body read, not the preceding sleep. An
                // IOException skips this measurement.
                long downloadTime = System.nanoTime() - downloadStartTime;
                Metrics.getMetrics().recordDurationMetrics(BlackbirdMetrics.Blackbird.getMetricsWithFields(BlackbirdMetrics.Blackbird.SingleScriptDownloadDuration, reportTask) , downloadTime);
                MinervaMetrics.getMetrics().recordDurationMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(MinervaBlackbirdMetrics.SingleScriptDownloadDuration.getMetricDef(), new HashMap<MinervaMetricDimensions, Object>() {{ put(MinervaMetricDimensions.REPORT_TASK, reportTask); }}), downloadTime);
                if (!StringUtils.isEmpty(result)) {
                    Metrics.getMetrics().recordCounterMetrics(BlackbirdMetrics.Blackbird.getMetricsWithFields(BlackbirdMetrics.Blackbird.JavascriptDownloadSuccess, reportTask));
                    MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(MinervaBlackbirdMetrics.JavascriptDownloadSuccess.getMetricDef(), new HashMap<MinervaMetricDimensions, Object>() {{ put(MinervaMetricDimensions.REPORT_TASK, reportTask); }}));
                }
            } catch (IOException | InterruptedException e) {
                log.error("downloadJSFile", "Error caught when downloading Javascript", scriptUrl);

                Metrics.getMetrics().recordCounterMetrics(BlackbirdMetrics.Blackbird.getMetricsWithFields(BlackbirdMetrics.Blackbird.JavascriptDownloadError, reportTask));
                MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(MinervaBlackbirdMetrics.JavascriptDownloadError.getMetricDef(), new HashMap<MinervaMetricDimensions, Object>() {{ put(MinervaMetricDimensions.REPORT_TASK, reportTask); }}));
                // Restores the interrupt flag and stops retrying, so the method returns null
                // without further sleeps.
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                    break;
                }
            } finally {
                // Closing in finally releases the connection whether or not the body was read or
                // an exception was thrown.
                if (response != null) {
                    response.close();
                }
            }

            // Incremented before the success check, so the recorded count includes the successful
            // attempt.
            attemptCount++;

            if (!StringUtils.isEmpty(result)) {
                break;
            }
        }

        Metrics.getMetrics().recordCounterMetrics(BlackbirdMetrics.Blackbird.getMetricsWithFields(BlackbirdMetrics.Blackbird.JavascriptDownloadAttemptCount, reportTask), attemptCount);
        return result;
    }

    public String getScript(String scriptUrl, final String reportTask) {
        // isEmpty catches only null and "", so a whitespace-only URL still goes through the cache
        // and download path.
        if (StringUtils.isEmpty(scriptUrl)) {
            Metrics.getMetrics().recordCounterMetric(BlackbirdMetrics.Blackbird.JavascriptDownloadEmptyUrl, 1);
            MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics.JavascriptDownloadEmptyUrl.getMetricDef());
            log.debug("getScript", "emptyScriptUrl");
            return null;
        }

        String script;
        // A cache hit records no download metrics.
        if (mScriptsCache.containsKey(scriptUrl)) {
            log.debug("getScript", "CacheHit", scriptUrl);
            script = mScriptsCache.get(scriptUrl);
        } else {
            log.debug("getScript", "CacheMiss", scriptUrl);
            long downloadStartTime = System.nanoTime();

            script = downloadJSFile(mClient, scriptUrl, reportTask);

            // Total duration covers every attempt and the sleeps between them. Each of the two
            // metrics takes its own nanoTime reading.
            Metrics.getMetrics().recordDurationMetrics(BlackbirdMetrics.Blackbird.getMetricsWithFields(BlackbirdMetrics.Blackbird.TotalScriptDownloadDuration, reportTask), System.nanoTime() - downloadStartTime);
            MinervaMetrics.getMetrics().recordDurationMetric(MinervaBlackbirdMetrics.getMetricsWithDimensions(MinervaBlackbirdMetrics.TotalScriptDownloadDuration.getMetricDef(), new HashMap<MinervaMetricDimensions, Object>() {{ put(MinervaMetricDimensions.REPORT_TASK, reportTask); }}), System.nanoTime() - downloadStartTime);
            if (!StringUtils.isEmpty(script)) {
                log.debug("getScript", "DownloadSuccess", scriptUrl);
                mScriptsCache.put(scriptUrl, script);
            }
        }
        return script;
    }

    /**
     * Package-private and overridable; downloadJSFile calls it between attempts.
     */
    void sleep(long time) throws InterruptedException {
        Thread.sleep(time);
    }

}
