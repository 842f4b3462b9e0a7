/*
 * Creates threads named "<name> #n", numbered from 1 per factory, in the security manager's thread
 * group or else the constructing thread's group. Every thread is forced to non-daemon, and its
 * priority is set either from the constructor argument or from a remote boolean property read once
 * at construction.
 */
package com.amazon.kso.blackbird.util;

import com.amazon.kso.blackbird.arcus.ArcusManager;
import com.amazon.kso.blackbird.arcus.ArcusManagerType;
import com.amazon.kso.blackbird.arcus.BlackbirdArcusManagedProperty;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A ThreadFactory that sets name of the thread.
 */
public class NamedThreadFactory implements ThreadFactory {

    /**
     * Atomic, so concurrent newThread calls still get distinct numbers: "net #1", "net #2" and so
     * on.
     */
    private final AtomicInteger mThreadNumber = new AtomicInteger(1);
    private ThreadGroup mGroup;
    private String mName;
    /**
     * Default priority is below standard, on the assumption that the work
     * being done is usually not latency-sensitive
     */
    private int mThreadPriority;
    
    public NamedThreadFactory(String name) {
        init(name);
        setThreadPriority();
    }
    
    public NamedThreadFactory(String name, int threadPriority) {
        init(name);
        setThreadPriority(threadPriority);
    }

    private void init(String name) {
        this.mName = name;
        SecurityManager s = System.getSecurityManager();
        // The group is captured once, at construction, not each time a thread is made.
        mGroup = (s != null) ? s.getThreadGroup() :
                               Thread.currentThread().getThreadGroup();
    }    
    
    @Override
    public Thread newThread(Runnable runnable) {
        // A stack size of 0 means no requested size, so the platform default is used.
        Thread threadToReturn = new Thread(mGroup, runnable,
                mName + " #" + mThreadNumber.getAndIncrement(),
                0);

        // Threads created here are never daemons.
        if (threadToReturn.isDaemon()) {
            // A new thread inherits daemon status from the thread that creates it, so this resets
            // it.
            threadToReturn.setDaemon(false);
        }
        // Priority is also inherited from the creating thread; Thread.setPriority caps the value
        // at the thread group's maximum.
        if (threadToReturn.getPriority() != mThreadPriority) {
            threadToReturn.setPriority(mThreadPriority);
        }
        return threadToReturn;
    }
    
    private void setThreadPriority() {
        ArcusManager arcusManager = ArcusManager.getInstance(ArcusManagerType.BLACKBIRD);
        Boolean lowerPriority = arcusManager.getBoolean(BlackbirdArcusManagedProperty.LOWER_NETWORK_THREAD_PRIORITY);
        // Gives priority 2 (MIN_PRIORITY+1) when the property is true, and otherwise 4
        // (NORM_PRIORITY-1).
        mThreadPriority = (lowerPriority) ? Thread.MIN_PRIORITY+1 : Thread.NORM_PRIORITY-1;        
    }
    
    private void setThreadPriority(int threadPriority) {
        mThreadPriority = threadPriority;
    }

}
