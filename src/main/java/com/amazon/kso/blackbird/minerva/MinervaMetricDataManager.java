/*
 * Buffers counter and timer samples in memory until report pushes them to an
 * IMinervaMetricRecorder. addCounter and addTime pick a buffer through getCounterBuffer or
 * getTimerBuffer. These fall back from the primary buffer to overflow buffers of the same
 * capacity, so a full buffer is never written to. Apart from CounterBuffer.add, nothing here is
 * synchronized, so callers must serialize access, as MinervaMetricReporter does with its front and
 * back locks.
 */
package com.amazon.kso.blackbird.minerva;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MinervaMetricDataManager
{
    /**
     * Turns nanoseconds into fractional milliseconds, e.g. 2,500,000 ns becomes 2.5 ms.
     */
    private static final double NANOS_PER_MILLI = 1000000.0;

    private final ArrayList<CounterBuffer> mAdditionalCounterBuffers;
    private final ArrayList<TimerBuffer> mAdditionalTimeBuffers;
    private final CounterBuffer mCounterBuffer;
    private final int mCounterBufferSize;
    private final TimerBuffer mTimerBuffer;
    private final int mTimeBufferSize;

    /**
     * Sums deltas per metric definition, so keys equal under MinervaMetricDef.equals share one
     * entry; capacity counts distinct keys, not adds.
     */
    static class CounterBuffer {
        protected int maxSize;
        private ConcurrentHashMap<MinervaMetricDef, Integer> metricMap = new ConcurrentHashMap<>();

        public CounterBuffer(int maxSize) {
            this.maxSize = maxSize;
        }

        /**
         * Throws IndexOutOfBoundsException once maxSize distinct keys are held, even for a key
         * already present. As a result, after getCounterBuffer moves on to a new buffer, the same
         * key can sit in several buffers and is then reported once per buffer.
         */
        public synchronized void add(MinervaMetricDef key, Integer value) {
            if (!isFull()) {
                Integer oldValue = metricMap.get(key);

                if (oldValue == null) {
                    metricMap.put(key, value);
                } else {
                    metricMap.put(key, oldValue + value);
                }
            } else {
                throw new IndexOutOfBoundsException();
            }
        }

        public void clear() {
            metricMap.clear();
        }

        public boolean isFull() {
            return metricMap.size() >= maxSize;
        }

        /**
         * Sends each key with its summed value and returns the sum of all values, e.g. entries 3
         * and 4 give 7.
         */
        public int report(IMinervaMetricRecorder minervaMetricRecorder) {
            int total = 0;
            for (Map.Entry<MinervaMetricDef, Integer> entry : metricMap.entrySet()) {
                minervaMetricRecorder.counterMetric(entry.getKey(), entry.getValue());
                total += entry.getValue();
            }
            return total;
        }
    }

    /**
     * Keeps each sample separately in insertion order, with the definition and the millisecond
     * value sharing one index across the two arrays; capacity counts samples.
     */
    static class TimerBuffer {
        protected final ArrayList<Double> buffer;
        private final MinervaMetricDef[] mMetricDefinitions;
        int mSize;

        TimerBuffer(int maxSize) {
            mMetricDefinitions = new MinervaMetricDef[maxSize];
            buffer = new ArrayList<>(maxSize);
            this.mSize = 0;
        }

        public void add(MinervaMetricDef key, Double value) {
            if (isFull()) {
                throw new IndexOutOfBoundsException();
            } else {
                mMetricDefinitions[this.mSize] = key;
                buffer.add(this.mSize, value);
                this.mSize++;
            }
        }

        public void clear() {
            this.mSize = 0;
            buffer.clear();
        }

        public boolean isFull() {
            return this.mSize >= mMetricDefinitions.length;
        }

        /**
         * Returns the number of samples sent, not their sum.
         */
        public int report(IMinervaMetricRecorder minervaMetricRecorder) {
            int total = 0;

            for (int i = 0; i < this.mSize; i++) {
                minervaMetricRecorder.timerMetric(mMetricDefinitions[i], buffer.get(i));
                total++;
            }
            return total;
        }
    }

    public MinervaMetricDataManager(int countersSize, int timerSize) {
        mCounterBuffer = new CounterBuffer(countersSize);
        mTimerBuffer = new TimerBuffer(timerSize);
        mAdditionalCounterBuffers = new ArrayList<CounterBuffer>();
        mAdditionalTimeBuffers = new ArrayList<TimerBuffer>();

        mCounterBufferSize = countersSize;
        mTimeBufferSize = timerSize;
    }

    /**
     * With capacity 2 and five distinct keys, the keys go to primary, primary, overflow 1,
     * overflow 1, overflow 2. Only the newest overflow buffer is tried, because a new one is
     * created only after the previous one filled.
     */
    private CounterBuffer getCounterBuffer() {
        if (!mCounterBuffer.isFull()) {
            return mCounterBuffer;
        }

        if (mAdditionalCounterBuffers.size() > 0) {
            CounterBuffer lastBuffer = mAdditionalCounterBuffers.get(mAdditionalCounterBuffers.size() - 1);
            if (!lastBuffer.isFull()) { // Reuse the last additional buffer while it has room, otherwise create a new one.
                return lastBuffer;
            }
        }
        CounterBuffer buffer = new CounterBuffer(mCounterBufferSize);
        mAdditionalCounterBuffers.add(buffer);
        return buffer;
    }

    private TimerBuffer getTimerBuffer() {
        if (!mTimerBuffer.isFull()) {
            return mTimerBuffer;
        }

        if (mAdditionalTimeBuffers.size() > 0) {
            TimerBuffer lastBuffer = mAdditionalTimeBuffers.get(mAdditionalTimeBuffers.size() - 1);
            if (!lastBuffer.isFull()) { // Reuse the last additional buffer while it has room, otherwise create a new one.
                return lastBuffer;
            }
        }
        TimerBuffer buffer = new TimerBuffer(mTimeBufferSize);
        mAdditionalTimeBuffers.add(buffer);
        return buffer;
    }

    public void addCounter(MinervaMetricDef key, int value) {
        getCounterBuffer().add(key, value);
    }

    public void addTime(MinervaMetricDef key, long nanos) {
        getTimerBuffer().add(key, nanos / NANOS_PER_MILLI);
    }

    /**
     * Reports primary counters, overflow counters, primary timers, then overflow timers. Each
     * buffer is cleared and the overflow lists are dropped, so the next add starts at the primary
     * buffer again.
     */
    public void report(IMinervaMetricRecorder minervaMetricRecorder)
    {
        mCounterBuffer.report(minervaMetricRecorder);
        mCounterBuffer.clear();
        for (CounterBuffer buffer: mAdditionalCounterBuffers) {
            buffer.report(minervaMetricRecorder);
            buffer.clear();
        }
        mAdditionalCounterBuffers.clear();
        mTimerBuffer.report(minervaMetricRecorder);
        mTimerBuffer.clear();
        for (TimerBuffer timerBuffer: mAdditionalTimeBuffers) {
            timerBuffer.report(minervaMetricRecorder);
            timerBuffer.clear();
        }
        mAdditionalTimeBuffers.clear();
    }
}
