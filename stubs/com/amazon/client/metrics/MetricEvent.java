// Stand-in for the PMET metric event of one program and source: counters add up, timers are kept
// in order; clear() empties it after it has been recorded.
package com.amazon.client.metrics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MetricEvent {
    private final String mProgram;
    private final String mSource;
    private final Map<String, Double> mCounters = new LinkedHashMap<>();
    private final Map<String, List<Double>> mTimers = new LinkedHashMap<>();

    public MetricEvent(String program, String source) {
        mProgram = program;
        mSource = source;
    }

    public synchronized void addCounter(String name, double value) {
        mCounters.merge(name, value, Double::sum);
    }

    public synchronized void addTimer(String name, double value) {
        mTimers.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
    }

    synchronized boolean isEmpty() {
        return mCounters.isEmpty() && mTimers.isEmpty();
    }

    synchronized void clear() {
        mCounters.clear();
        mTimers.clear();
    }

    @Override
    public synchronized String toString() {
        return mProgram + "/" + mSource + " counters=" + mCounters + " timers=" + mTimers;
    }
}
