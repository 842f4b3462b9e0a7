package com.amazon.kso.blackbird.util;

import android.os.Handler;

/**
 * Runs a target runnable with debounce. The runnable is not actually executed
 * until {@link #call(Runnable runnable)} is invoked after a debounce period that is configurable. If this method is
 * not called again within this time, then the runnable is executed automatically as the last step.
 *
 */
public class Debouncer {

    private static final String TAG = "Debouncer";

    private final int mDebouncePeriod;
    private Handler mHandler;
    private Runnable mRunnable;

    /**
     * Creates a debouncer
     *
     * @param debouncePeriod frequency of the target execution in millis
     */
    public Debouncer(int debouncePeriod) {
        this(debouncePeriod, null, null);
    }

    /**
     * Creates a debouncer
     *
     * @param debouncePeriod frequency of the target execution in millis
     * @param runnable the runnable to schedule
     */
    public Debouncer(int debouncePeriod, Runnable runnable) {
        this(debouncePeriod, runnable, null);
    }

    /**
     * Creates a debouncer. Utility constructor to open up the ability to inject the Handler.
     *
     * @param debouncePeriod frequency of the target execution in millis
     * @param runnable the runnable to schedule
     * @param handler the handler that will be used for scheduling the runnable
     */
    public Debouncer(int debouncePeriod, Runnable runnable, Handler handler) {
        mDebouncePeriod = debouncePeriod;
        mRunnable = runnable;
        if (handler == null) {
            // A Handler made here binds to the constructing thread's Looper, so the runnable later
            // runs on that thread.
            mHandler = new Handler();
        } else {
            mHandler = handler;
        }
    }

    /**
     * Creates a debouncer that will operate on the same {@link Runnable} but with a different debounce period.
     *
     * @param oldDebouncer the old debouncer.
     * @param debouncePeriod the debouncePeriod.
     */
    public Debouncer(Debouncer oldDebouncer, int debouncePeriod) {
        // A new Handler is made on the current thread. Any runnable still pending on oldDebouncer
        // stays scheduled there.
        this(debouncePeriod, oldDebouncer.mRunnable, null);
    }

    /*
     * Invokes the runnable that was given upon construction after a debounce period.
     */
    public void call() {
        // Removes the earlier post first, so at most one run of mRunnable is pending.
        cancel();

        if(mRunnable != null) {
            mHandler.postDelayed(mRunnable, mDebouncePeriod);
        } else {
            throw new IllegalStateException("use call with a runnable argument or specify a runnable in the constructor");
        }
    }

    /**
     * Invokes a runnable only after a debounce period.
     *
     * @param runnable the runnable to schedule.
     */
    public void call(Runnable runnable) {
        // Cancel must come before the swap. cancel removes whatever mRunnable holds, so swapping
        // first would leave the old runnable pending.
        cancel();
        mRunnable = runnable;
        call();
    }
    /*
     * cancels the runnable
     */
    public void cancel() {
        mHandler.removeCallbacks(mRunnable);
    }
}
