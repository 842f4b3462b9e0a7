package com.amazon.kindle.kso.metrics;

import b.b.e;
import b.c.a.ac;
import b.c.a.i;
import b.c.e.h;
import b.d_2;

import com.amazon.kindle.kso.metrics.c.MetricsRecorder;

/**
 * Count is fixed at 5, so attempt numbers run 1 to 5. Each call builds a new ExceptionRecorder
 * bound to the same metric name.
 */
final class RetryWithAttempts implements e {

    private final int count;
    private final MetricsRecorder pmetUtil;
    private final String pmetName;

    RetryWithAttempts(MetricsRecorder pmetUtil, String pmetName) {
        this.count = 5;
        this.pmetUtil = pmetUtil;
        this.pmetName = pmetName;
    }

    @Override
    public final Object call(Object obj) {
        int count = this.count;
        MetricsRecorder pmetUtil = this.pmetUtil;
        String pmetName = this.pmetName;
        d_2 errors = (d_2) obj;
        if (count < 0) {
            throw new IllegalArgumentException("Count can not be negative");
        }
        // Attempt numbers 1..count
        d_2 attempts;
        if (count == 0) {
            attempts = b.c.a.b_2.a();
        } else {
            // Start is 1, so the last attempt is count; the check keeps that within int range, and
            // 5 passes easily.
            if (1 > Integer.MAX_VALUE - count + 1) {
                throw new IllegalArgumentException("start + count can not exceed Integer.MAX_VALUE");
            }
            // A count of 1 gives just the value 1.
            attempts = count == 1 ? h.a(Integer.valueOf(1)) : d_2.a(new i(count - 1 + 1));
        }
        ExceptionRecorder exceptionRecorder = new ExceptionRecorder(pmetUtil, pmetName);
        // Pairs each error with an attempt number, recording the error
        return h.a(new d_2[]{errors, attempts}).a(new ac(exceptionRecorder)).c(new MetricsRetry$1(pmetUtil, pmetName));
    }
}
