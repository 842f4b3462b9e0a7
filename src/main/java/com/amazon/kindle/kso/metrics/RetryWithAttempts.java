/*
 * Builds a retryWhen handler that zips the error stream with attempt numbers, records each error
 * through ExceptionRecorder, and flat-maps each attempt number with MetricsRetry$1. Zip completes
 * when the shorter stream completes, so with five attempt numbers only the first five errors are
 * paired and passed on.
 */
package com.amazon.kindle.kso.metrics;

import rx.Observable;
import rx.functions.Func1;

import com.amazon.kindle.kso.metrics.common.MetricsRecorder;

final class RetryWithAttempts implements Func1 {

    private final int count;
    private final MetricsRecorder pmetUtil;
    private final String pmetName;

    RetryWithAttempts(MetricsRecorder pmetUtil, String pmetName) {
        // The count is fixed at 5, so the guards below only matter if this value changes.
        this.count = 5;
        this.pmetUtil = pmetUtil;
        this.pmetName = pmetName;
    }

    @Override
    public final Object call(Object obj) {
        Observable errors = (Observable) obj;
        if (count < 0) {
            throw new IllegalArgumentException("Count can not be negative");
        }
        // Attempt numbers 1..count
        Observable attempts;
        if (count == 0) {
            attempts = Observable.empty();
        } else {
            if (1 > Integer.MAX_VALUE - count + 1) {
                throw new IllegalArgumentException("start + count can not exceed Integer.MAX_VALUE");
            }
            // With count 5 this emits 1, 2, 3, 4, 5; a count of 1 uses a single-item stream
            // instead of a range.
            attempts = count == 1 ? Observable.just(Integer.valueOf(1)) : Observable.range(1, count);
        }
        ExceptionRecorder exceptionRecorder = new ExceptionRecorder(pmetUtil, pmetName);
        // Pairs each error with an attempt number, recording the error
        return Observable.zip(errors, attempts, exceptionRecorder).flatMap(new MetricsRetry$1(pmetUtil, pmetName));
    }
}
