/*
 * Extends ThreadPoolExecutor so that workers block just before running each task while paused.
 * pause only sets a flag under the lock; resume clears it and wakes all blocked workers through
 * the condition. Tasks already past beforeExecute keep running, and new tasks are still queued
 * while paused.
 */
package com.amazon.kso.blackbird.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class PausableThreadPoolExecutor extends ThreadPoolExecutor {
    // Create the lock and condition used for pausing and unpausing execution
    private ReentrantLock mPauseLock = new ReentrantLock();
    /**
     * Condition bound to mPauseLock; waiting on it releases that lock.
     */
    private Condition mUnpaused = mPauseLock.newCondition();
    // Create the boolean used for determining if the executor is paused or not
    private volatile boolean mIsPaused;

    public PausableThreadPoolExecutor(int corePoolSize, int maxPoolSize, long keepAliveTime,
                                      TimeUnit unit, BlockingQueue<Runnable> workQueue, String qName) {
        // Worker threads are created by a NamedThreadFactory given qName.
        super(corePoolSize, maxPoolSize, keepAliveTime, unit, workQueue, new NamedThreadFactory(qName));
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
        mPauseLock.lock();
        try {
            while (mIsPaused) mUnpaused.await();
        } catch (InterruptedException ie) {
            // Restores the interrupt flag; the method then returns and the task runs even if still
            // paused.
            t.interrupt();
        } finally {
            mPauseLock.unlock();
        }
    }

    public boolean isPaused() {
        return mIsPaused;
    }

    public void pause() {
        mPauseLock.lock();
        try {
            mIsPaused = true;
        } finally {
            mPauseLock.unlock();
        }
    }

    public void resume() {
        mPauseLock.lock();
        try {
            mIsPaused = false;
            // signalAll wakes every waiting worker; each rechecks the flag in its loop.
            mUnpaused.signalAll();
        } finally {
            mPauseLock.unlock();
        }
    }
}
