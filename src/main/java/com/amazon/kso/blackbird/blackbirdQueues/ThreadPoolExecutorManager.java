/*
 * Holds one pausable executor per queue priority and pauses or resumes all of them together. The
 * single instance is built lazily on the first getInstance, which fills the map from the Arcus
 * priority-to-threads list through BlackbirdQueueArcusConfig. The map can later be replaced as a
 * whole through setPriorityExecutorMap.
 */
package com.amazon.kso.blackbird.blackbirdQueues;

import com.amazon.kso.blackbird.arcus.ArcusManager;
import com.amazon.kso.blackbird.arcus.ArcusManagerType;
import com.amazon.kso.blackbird.arcus.BlackbirdArcusManagedProperty;
import com.amazon.kso.blackbird.util.PausableThreadPoolExecutor;

import java.util.ArrayList;
import java.util.HashMap;

/*
 * ThreadPoolExecutorManager is responsible for pausing and resuming worker queues.
 * That is, it pauses and resumes executors.
 */
public class ThreadPoolExecutorManager {

    private static ThreadPoolExecutorManager threadPoolExecutorManager;

    /**
     * Volatile because the setter swaps in a whole new map, so readers on other threads see the
     * newest one.
     */
    private volatile HashMap<BlackbirdQueueManager.PRIORITY, PausableThreadPoolExecutor> priorityExecutorMap
            = new HashMap<>();

    public static synchronized ThreadPoolExecutorManager getInstance()
    {
        if (threadPoolExecutorManager == null) {
            threadPoolExecutorManager = new ThreadPoolExecutorManager();
            // Initialize the priortity to executor map from Arcus configuration.
            BlackbirdQueueArcusConfig.updatePriorityToThreadDetailsMap(ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getList(
                    BlackbirdArcusManagedProperty.PRIORITY_TO_THREADS_MAP), threadPoolExecutorManager);
            return threadPoolExecutorManager;
        }

        return threadPoolExecutorManager;
    }

    PausableThreadPoolExecutor getExecutor(BlackbirdQueueManager.PRIORITY priority) {
        // Returns null for a priority that has no entry in the current map.
        return priorityExecutorMap.get(priority);
    }

    public void pauseExecutors() {
        // Iterates over a copy of the values, so the loop finishes on the executors present when
        // it started even if the map is replaced meanwhile.
        for (PausableThreadPoolExecutor pausableExecutor : new ArrayList<>(priorityExecutorMap.values())) {
            pausableExecutor.pause();
        }
    }

    public void resumeExecutors() {
        for (PausableThreadPoolExecutor pausableExecutor : new ArrayList<>(priorityExecutorMap.values())) {
            pausableExecutor.resume();
        }
    }

    // Set the priority executor map.
    void setPriorityExecutorMap(HashMap<BlackbirdQueueManager.PRIORITY, PausableThreadPoolExecutor> priorityExecutorMap) {
        this.priorityExecutorMap = priorityExecutorMap;
    }
}
