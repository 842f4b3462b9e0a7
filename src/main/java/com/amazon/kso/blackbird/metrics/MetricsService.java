package com.amazon.kso.blackbird.metrics;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;
import android.util.Log;

import com.amazon.client.metrics.DataPoint;
import com.amazon.client.metrics.DataPointEnvelope;
import com.amazon.client.metrics.DataPointType;
import com.amazon.client.metrics.IMetricsService;
import com.amazon.kso.blackbird.util.IBackOff;
import com.amazon.kso.blackbird.util.RetryDelayHelper;
import com.google.common.util.concurrent.RateLimiter;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * An implementation of IMetricRecorder that posts to MetricsService for remote metrics.
 */
public class MetricsService implements IMetricRecorder {

    private static final String METRICS_BIND_INTENT_ACTION = "com.amazon.client.metrics.bind";
    /**
     * Android 5 and later bind services by explicit intents only, so the bind names the metrics
     * service's package.
     */
    private static final String METRICS_SERVICE_PACKAGE = "com.amazon.client.metrics";
    private static final long SERVICE_CONNECTION_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(2);
    /**
     * Retries after the first attempt, so a metric gets at most 6 record calls.
     */
    private static final int TRANSACTION_FAIL_MAX_RETRY = 5;
    private static final long TRANSACTION_FAIL_TIMEOUT_MS = 50;

    private static final String TAG = MetricsService.class.getName();
    private final List<DataPointEnvelope> mEnvelopes;
    private final ReusableDataPoint mDataPoint;
    private final RateLimiter mServiceRateLimiter;
    private final Semaphore mConnectionLock;
    private IMetricsService mMetricsService;
    private final String mProgramName;
    private final IBackOff mBackOff;

    public MetricsService(Context context, String programName, double serviceRateLimit) {
        this(
                programName,
                null, // metrics service
                new Semaphore(0), // connection lock, blocks all usage until initial connection.
                RetryDelayHelper.builder().baseTimeout(TRANSACTION_FAIL_TIMEOUT_MS)
                                .maxRetryCount(TRANSACTION_FAIL_MAX_RETRY)
                                .firstRetryImmediate(false)
                                .build(), RateLimiter.create(serviceRateLimit));
        // Kick off the bind. This happens outside of the package constructor to enable unit tests.
        Intent intent = new Intent(METRICS_BIND_INTENT_ACTION).setPackage(METRICS_SERVICE_PACKAGE);
        InternalConnectionListener serviceConnectionHandler = new InternalConnectionListener();
        // Binding through the application context ties the connection to the application rather
        // than to the context passed in. BIND_AUTO_CREATE starts the service if it is not running.
        context.getApplicationContext().bindService(intent, serviceConnectionHandler,
                        Context.BIND_AUTO_CREATE | Context.BIND_ALLOW_OOM_MANAGEMENT);
    }

    MetricsService(
            String programName,
            IMetricsService metricsService,
            Semaphore connectionLock,
            IBackOff transactionFailBackoff,
            RateLimiter serviceRateLimiter) {
        /*
         * This structure is designed to handle expected thread safe usage by a MetricDataManager
         * class that internally aggregates the unsafe reused classes with thread safe access, and
         * delivers them synchronously. There would be issues if MetricsService itself was used by a
         * multithreaded context, but this should not typcially happen with proper scoping. If that
         * needs to change, then this class would need much more complex overloading and underlying
         * scheduler mechanism, so that it could provide the caller with some future value or
         * listener.
         */
        mProgramName = programName;
        // Null until onServiceConnected. This constructor lets a caller pass a service and a
        // semaphore directly.
        mMetricsService = metricsService;
        mConnectionLock = connectionLock;

        // Reuse the Java objects between invocations, since we always are going to send one
        // data point at a time, we can modify the same object and reuse it with each call, hopefully
        // saving some memory allocation.
        mDataPoint = new ReusableDataPoint();
        // Every data point sent reports one sample.
        mDataPoint.setSamples(1);

        // Single-element list wrapping the reused data point
        List<DataPoint> dataPoints = Collections.singletonList((DataPoint) mDataPoint);

        // Built once. counterMetric and timerMetric only change mDataPoint's fields and send this
        // same list every time.
        mEnvelopes = DataPointEnvelope.convertToEnvelopes(dataPoints);

        mBackOff = transactionFailBackoff;
        mServiceRateLimiter = serviceRateLimiter;
    }

    @Override
    public void counterMetric(MetricDef metricDef, int count) {
        mDataPoint.setName(metricDef.mMetricName);
        mDataPoint.setType(DataPointType.CT);
        // For example, a count of 3 is sent as "3".
        mDataPoint.setValue(Integer.toString(count));
        deliverMetricToService(metricDef, 0);
    }

    @Override
    public void timerMetric(MetricDef metricDef, double timeInMS) {
        mDataPoint.setName(metricDef.mMetricName);
        mDataPoint.setType(DataPointType.TI);
        // For example, 12.5 ms is sent as "12.5".
        mDataPoint.setValue(Double.toString(timeInMS));
        deliverMetricToService(metricDef, 0);
    }

    /**
     * Deliver the metric to the service, retrying with a delay on transaction failures.
     *
     * @param metricDef The info for metric being recorded
     * @param retryCount The number of delivery attempts already made for this metric.
     */
    private void deliverMetricToService(
            MetricDef metricDef,
            int retryCount) {
        // Blocks up to 2000 ms for a connection, then on the rate limiter. Each attempt, retries
        // included, takes one permit.
        IMetricsService metrics = acquireMetricsService(1);
        if (metrics == null) {
            Log.e(TAG,
                    "Could not get connection to metrics service to report metrics. Metrics lost.");
            return;
        }
        Exception toThrow = null;
        try {
            try {
                // The ordinal ties the sent value to the declaration order of the priority enum,
                // so reordering that enum changes what is sent.
                metrics.record(
                        metricDef.mPriority.ordinal(),
                        mProgramName,
                        metricDef.mSourceName,
                        System.currentTimeMillis(),
                        mEnvelopes);
            } finally {
                // Released even when record throws, so the retry can acquire the connection again.
                releaseMetricsService();
            }
            return;
        } catch (TransactionTooLargeException e) {
            // TransactionTooLargeException is a RemoteException, so it must be caught first. It is
            // retried without the warning log.
            toThrow = e;
        } catch (SecurityException e) {
            // A SecurityException is logged and the metric is dropped with no retry.
            Log.e(TAG, "record : SecurityException caught while trying to record metric: ", e);
            return;
        } catch (RemoteException e) {
            Log.w(TAG, "record: RemoteException caught while trying to record metric, retrying:", e);
            toThrow = e;
        }
        delayAndRetryMetricDelivery(metricDef, retryCount, toThrow);
    }

    /**
     * Retry with slowdown or give up after the maximum number of retries.
     *
     * @param metricDef the name and priority of the metric
     * @param retryCount The index for the current transaction attempt
     * @param transactionException The exception that caused the failed attempt.
     */
    private void delayAndRetryMetricDelivery(
            MetricDef metricDef,
            int retryCount,
            Exception transactionException) {
        // retryCount runs from 0 to 5. At 5 the metric is logged and dropped.
        if (retryCount == TRANSACTION_FAIL_MAX_RETRY) {
            Log.e(TAG, "record : Exception caught while trying to record metric: ",
                            transactionException);
            return;
        }
        // The delay comes from the back-off for the next attempt number, 1 through 5.
        long timeout = mBackOff.getDelayMs(retryCount + 1);
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Transaction failure delaying " + timeout + "ms to retry");
        }
        try {
            // Sleeps on the caller's thread, so a failing service stalls reporting for the whole
            // back-off.
            Thread.sleep(timeout);
        } catch (InterruptedException e) {
            // give up on interrupt and keep the interrupt status for the caller
            Thread.currentThread().interrupt();
            Log.e(TAG, "record : Interrupted while waiting to retry metric: ", transactionException);
            return;
        }
        // Recursion depth is bounded by the retry limit.
        deliverMetricToService(metricDef, retryCount + 1);
    }

    /**
     * Convenience method to combined waiting for a metricsService and rateLimiting. Returns null if
     * a service cannot be acquired, so null return values should be resolved on the calling
     * thread, by logging or delay and retry.
     *
     * @param permitCount the number of permits to check for the rate limiter.
     * @return the connected IMetricService or null on failure.
     */
    private IMetricsService acquireMetricsService(int permitCount) {
        boolean acquired = false;
        try {
            // Waits for the single permit released by onServiceConnected. While one call holds it,
            // others wait, so at most one record call runs at a time.
            acquired = mConnectionLock.tryAcquire(SERVICE_CONNECTION_TIMEOUT_MS,
                            TimeUnit.MILLISECONDS);

            if (!acquired) {
                Log.e(TAG, "Timeout connecting to metrics service");
                return null;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Log.e(TAG, "Interrupted connect to metrics service", e);
            return null;
        }
        // Blocks until the rate limiter grants the permits, with no timeout.
        mServiceRateLimiter.acquire(permitCount);
        return mMetricsService;
    }

    private void releaseMetricsService() {
        mConnectionLock.release();
    }

    private class InternalConnectionListener implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            MetricsService.this.mMetricsService = IMetricsService.Stub
                            .asInterface(binder);
            // Releases the one permit that opens the service to callers.
            MetricsService.this.mConnectionLock.release();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            MetricsService.this.mMetricsService = null;
            // Removes any free permit. New callers then wait, and time out after 2000 ms, until a
            // reconnect releases one.
            MetricsService.this.mConnectionLock.drainPermits();
        }
    }

    /**
     * Used to avoid generating extra data points on the Java heap. This omits some of the
     * validation available in the DataPoint proper, but keeps allocations lower, at least when
     * using a single recorder.
     */
    private class ReusableDataPoint extends DataPoint {
        /**
         * These fields shadow the values passed to super, and the overridden getters return them.
         */
        private String Name;
        private DataPointType Type;
        private String Value;
        private int Samples;

        public ReusableDataPoint() {
            // Placeholder arguments. The getters below return this class's fields instead.
            super("source", "name", 0 /* sampleCount */, DataPointType.CT /* type */);
        }

        public String getName() {
            return Name;
        }

        public void setName(String name) {
            Name = name;
        }

        public String getValue() {
            return Value;
        }

        public void setValue(String value) {
            Value = value;
        }

        public DataPointType getType() {
            return Type;
        }

        public void setType(DataPointType type) {
            Type = type;
        }

        public int getSamples() {
            return Samples;
        }

        public void setSamples(int samples) {
            Samples = samples;
        }
    }
}
