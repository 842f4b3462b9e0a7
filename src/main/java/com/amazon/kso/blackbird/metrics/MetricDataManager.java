/*
 * Keeps metric values in memory between reports. Counters are summed per definition in a map, and
 * timer samples are appended in arrival order to a fixed-size buffer that spills into extra
 * buffers of the same size once it is full. report hands every nonzero counter and every stored
 * sample to an IMetricRecorder, then zeroes the counters and empties the buffers so the next
 * period starts fresh.
 */
package com.amazon.kso.blackbird.metrics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Class to manage and collect the buffers for metric events.
 * No synchronization is used.
 */
public class MetricDataManager {
    private static final String TAG = MetricDataManager.class.getSimpleName();
    /** layout of the per-metric count arrays */
    private static final int COUNTS_OFFSET_CNT = 0;
    private static final int COUNTS_LEN = 1;
    private static final double NANOS_PER_MILLI = 1e6;
    /**
     * Each value is a one-element array, so a sum can be updated in place without putting the key
     * again. Keys stay in the map after report, with their count reset to zero.
     */
    private final Map<MetricDef,int[]> mCounts;
    private final TimerBuffer mTimerBuffer;
    private final ArrayList<TimerBuffer> mAdditionalTimeBuffers;
    private final int mTimeBufferSize;

    public MetricDataManager(int timeBufferSize) {
        mCounts = new HashMap<MetricDef, int[]>();
        mTimerBuffer = new TimerBuffer(timeBufferSize);
        mAdditionalTimeBuffers = new ArrayList<TimerBuffer>();
        // The size must be at least 1. With 0, every buffer is full from the start, so addTime
        // would create a new empty buffer and add would throw IndexOutOfBoundsException. A
        // negative size fails at array creation in the TimerBuffer constructor.
        mTimeBufferSize = timeBufferSize;
    }

    /**
     * adds the specified duration in Nanaseconds to the metrics
     * @param metric metric to be supplemented
     * @param durationNano nanaseconds to add to the timer.
     */
    public void addTime(MetricDef metric, long durationNano) {
        final TimerBuffer buffer = getTimerBuffer();
        // A duration of 1,500,000 ns is stored as 1.5 ms.
        buffer.add(metric, (double)durationNano / NANOS_PER_MILLI);
    }

    /**
     * adds the count specified to the metric
     * @param metrics metric to be supplemented
     * @param value value to increment by.
     */
    public void addCounter(MetricDef metrics, int value) {
        if(mCounts.containsKey(metrics)) {
            final int[] data = mCounts.get(metrics);
            // Sums are int and wrap on overflow. Negative values are accepted and lower the sum.
            data[COUNTS_OFFSET_CNT]+=value;
        } else {
            final int[] data = new int[COUNTS_LEN];
            data[COUNTS_OFFSET_CNT]=value;
            mCounts.put(metrics, data);
        }
    }

    /**
     * sends the metrics to the client.
     * @param metric metric data interface to send.
     */
    public void report(IMetricRecorder metric) {
        int countCnt = 0;
        int timerCnt = 0;

        for(Map.Entry<MetricDef,int[]> counts : mCounts.entrySet()) {
            final int[] value = counts.getValue();
            // A sum of zero is skipped, so adding +3 and then -3 within one period reports
            // nothing.
            if (value[COUNTS_OFFSET_CNT] != 0) {
                metric.counterMetric(counts.getKey(), value[COUNTS_OFFSET_CNT]);
                value[COUNTS_OFFSET_CNT] = 0;
                countCnt++;
            }
        }
        timerCnt += mTimerBuffer.report(metric);
        // The main buffer is kept and reused. The extra buffers are emptied and dropped below, so
        // the space used in a busy period is no longer referenced.
        mTimerBuffer.clear();
        for(int i = 0; i < mAdditionalTimeBuffers.size(); i++) {
            final TimerBuffer buffer = mAdditionalTimeBuffers.get(i);
            timerCnt += buffer.report(metric);
            buffer.clear();
        }
        mAdditionalTimeBuffers.clear();
        Log.d(TAG, "Metrics reported counter:" + countCnt + " timer:" + timerCnt);
    }


    private TimerBuffer getTimerBuffer() {
        TimerBuffer buffer;
        if(!mTimerBuffer.isFull()) {
            buffer = mTimerBuffer;
        } else {
            if(mAdditionalTimeBuffers.size()>0) {
                // Only the newest extra buffer can have room, because each earlier one was full
                // before the next was made. With a size of 2, samples three and four go into the
                // first extra buffer and sample five starts a second one.
                buffer = mAdditionalTimeBuffers.get(mAdditionalTimeBuffers.size()-1);
                if(buffer.isFull()) {
                    buffer = new TimerBuffer(mTimeBufferSize);
                    mAdditionalTimeBuffers.add(buffer);
                }
            } else {
                buffer = new TimerBuffer(mTimeBufferSize);
                mAdditionalTimeBuffers.add(buffer);
            }
        }
        return buffer;
    }

    private static class TimerBuffer {
        private final MetricDef[] mMetricDefinitions;
        private final double[] mTimeMs;
        private int mSize;

        public TimerBuffer(int len) {
            mMetricDefinitions = new MetricDef[len];
            mTimeMs = new double[len];
            mSize = 0;
        }

        public void add(MetricDef definition, double timeMs) {
            if(isFull()) {
                throw new IndexOutOfBoundsException();
            } else {
                mMetricDefinitions[mSize] = definition;
                mTimeMs[mSize] = timeMs;
                mSize++;
            }
        }

        public void clear() {
            // Only the count is reset; the old references stay in the arrays until new samples
            // overwrite them.
            mSize = 0;
        }

        public boolean isFull() {
            return mSize >= mMetricDefinitions.length;
        }

        public int report(IMetricRecorder recorder) {
            int timerCnt = 0;
            for(int i =0;i<mSize;i++) {
                recorder.timerMetric(mMetricDefinitions[i], mTimeMs[i]);
                timerCnt++;
            }
            return timerCnt;
        }
    }
}
