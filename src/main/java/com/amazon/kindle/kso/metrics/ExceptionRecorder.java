/*
 * Zip function for a retry stream that records each error under the configured flow name and
 * passes the paired attempt number through unchanged.
 */
package com.amazon.kindle.kso.metrics;

import rx.functions.Func2;

import com.amazon.kindle.kso.metrics.common.MetricsRecorder;

final class ExceptionRecorder implements Func2 {
    private final MetricsRecorder pmetUtil;
    private final String pmetName;

    ExceptionRecorder(MetricsRecorder pmetUtil, String pmetName) {
        this.pmetUtil = pmetUtil;
        this.pmetName = pmetName;
    }

    @Override
    public final Object call(Object error, Object attempt) {
        Throwable th = (Throwable) error;
        // The attempt must be an Integer, as emitted by the attempt stream built in
        // RetryWithAttempts.
        Integer num = (Integer) attempt;
        pmetUtil.recordException(th, pmetName);
        return num;
    }
}
