package com.amazon.weblab.mobile;

import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A ThreadPoolExecutor that logs what its tasks throw, tagged with the client identifier.
 */
class ExceptionLoggingThreadPoolExecutor extends ThreadPoolExecutor {

    private final String mIdentifier;

    ExceptionLoggingThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                                       BlockingQueue<Runnable> workQueue, String identifier) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
        mIdentifier = identifier;
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        // A task given to submit keeps what it threw in its future, so it is read back from there.
        if (t == null && r instanceof Future<?> && ((Future<?>) r).isDone()) {
            try {
                ((Future<?>) r).get();
            } catch (ExecutionException e) {
                t = e.getCause();
            } catch (CancellationException e) {
                // A cancelled task threw nothing.
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (t != null) {
            Log.e("MWAC", "Task of client " + mIdentifier + " failed", t);
        }
    }
}
