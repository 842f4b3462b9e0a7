package com.amazon.kso.blackbird.http;

import android.net.Uri;

import com.amazon.kso.blackbird.blackbirdQueues.NetworkTask;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.metrics.BlackbirdMetrics;
import com.amazon.kso.blackbird.metrics.MetricDef;
import com.amazon.kso.blackbird.minerva.MinervaBlackbirdMetrics;
import com.amazon.kso.blackbird.minerva.MinervaMetricDimensions;
import com.amazon.kso.blackbird.minerva.MinervaMetrics;
import com.amazon.kso.blackbird.util.IBackOff;
import com.amazon.kso.blackbird.util.Utils;

import java.net.HttpURLConnection;
import java.util.HashMap;

/**
 * Adds a bounded retry loop around HttpRequest, with delays from the IBackOff, and records
 * response-code metrics tagged with the owning task's name.
 */
public abstract class HttpRetryRequest extends HttpRequest {
	
	private static final Logger log = new Logger("kso.HttpRetryRequest");
	private final IBackOff backoff;
	private final NetworkTask networkTask;
	private static final String NO_TASK = "NoTask";
	
	public HttpRetryRequest(final HttpConnectionContext context, final IBackOff backoff, final NetworkTask networkTask) {
		super(context);
		this.backoff = backoff;
		this.networkTask = networkTask;
	}

	/**
	 * Report a counter metric for the request, dimensioned by task.
	 * @param metricDef metric to record
	 * @param count value to record
	 */
	private void reportHttpRequestMetrics(final MetricDef metricDef, final int count){
		// The task dimension falls back to NO_TASK when the request has no owning task.
		BlackbirdMetrics.Blackbird.recordCounterMetrics(metricDef, count, networkTask != null ?Utils.getSimpleNameFromClassName(networkTask.getClass().getName()) :NO_TASK);
	}
	/**
	 * Report the request's response code as metrics.
	 * @param metricDef metric to record
	 * @param httpResultCode response code to be logged
	 * @param count value to record
	 */
	private void reportHttpRequestMetrics(final MetricDef metricDef, final String httpResultCode, final int count){
		BlackbirdMetrics.Blackbird.recordCounterMetrics(metricDef, count, networkTask != null ?Utils.getSimpleNameFromClassName(networkTask.getClass().getName()) :NO_TASK,
				httpResultCode);
	}
	/**
	 * Report the request's response code as metrics.
	 * @param metricDef metric to record
	 * @param httpResultCode response code to be logged
	 * @param count value to record
	 */
	private void reportNewHttpRequestMetrics(final MetricDef metricDef, final String httpResultCode, final int count){
		// Unlike the overloads above, this tags by networkTask.getSimpleName(), which can differ
		// from the class-derived name.
		BlackbirdMetrics.Blackbird.recordCounterMetrics(metricDef, count, networkTask != null ? networkTask.getSimpleName() :NO_TASK,
				httpResultCode);
	}
	@Override
	protected HttpResultCode handleErrorResponse(final HttpURLConnection connection, final int responseCode) {
		// Records the code in both metric systems before delegating, so every error response is
		// counted whatever the base class returns.
		reportHttpRequestMetrics(BlackbirdMetrics.Blackbird.HttpResponseCode, Integer.toString(responseCode),1);
		String taskName = networkTask != null ?Utils.getSimpleNameFromClassName(networkTask.getClass().getName()) :NO_TASK;
		MinervaMetrics.getMetrics().recordCounterMetric(MinervaBlackbirdMetrics
				.getMetricsWithDimensions(MinervaBlackbirdMetrics.HttpResponseCode.getMetricDef(), new HashMap<MinervaMetricDimensions, Object>() {{
			            put(MinervaMetricDimensions.RESPONSE_CODE, Integer.toString(responseCode));
			            put(MinervaMetricDimensions.TASK_DIMENSION, taskName);
			        }}));
		return super.handleErrorResponse(connection,responseCode);
	}

	/**
	 * Make an HTTP request, and retry if the response code warrants it.
	 *
	 * @param uri request uri
	 * @return the final result code
	 */
	@Override
	public HttpResultCode makeRequest(Uri uri) {
		HttpResultCode resultCode = super.makeRequest(uri);

		// A retryable first result is not counted here; the loop below counts each retry's result
		// instead.
		if(!resultCode.isRetryable())
			reportHttpRequestMetrics(BlackbirdMetrics.Blackbird.BlackbirdHttpResponseCode, resultCode.getDescription(),1);

		int retried = 0;

		// If the result should be retried, do so now.  Note that we use a loop, which allows us to increase time between
		// retries.
		while (resultCode.isRetryable() && retried < backoff.getMaxRetryCount()) {
			retried++;
			    
			log.info("makeRequest", "Retrying request coralId " + mCoralRequestId + " task: " + networkTask);

			// Wait for the next retry time.
			try {
				// The retry index passed in starts at 1, not 0.
				Thread.sleep(backoff.getDelayMs(retried));
			} catch (InterruptedException e) {
				// An interrupt is logged, the interrupt flag is restored, and no further retries
				// are made.
				log.warn("makeRequest", "Interrupted while waiting for retry!", e);
				Thread.currentThread().interrupt();
				break;
			}			
			resultCode = super.makeRequest(uri);
			reportHttpRequestMetrics(BlackbirdMetrics.Blackbird.BlackbirdHttpResponseCode, resultCode.getDescription(),1);
		}

		if (resultCode != HttpResultCode.SUCCEEDED) {
			log.warn("makeRequest", "Got bad resultCode from http " + resultCode.getDescription());
            // The connectivity check runs only for failures flagged as possible connection issues,
            // and only when an owning task exists.
            if (networkTask != null && resultCode.isPossiblyConnectionIssue())
                networkTask.checkConnectivity();
		}
		return resultCode;
	}
}
