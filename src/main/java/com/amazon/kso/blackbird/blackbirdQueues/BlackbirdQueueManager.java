package com.amazon.kso.blackbird.blackbirdQueues;

import android.content.Context;

import com.amazon.kindle.kso.metrics.thirdpartytracking.DeviceAttributesJSAPI;
import com.amazon.kindle.kso.metrics.thirdpartytracking.JSExecutor;
import com.amazon.kso.blackbird.account.AmazonAccountManager;
import com.amazon.kso.blackbird.adActivity.AdEventRecorder;
import com.amazon.kso.blackbird.arcus.ArcusManager;
import com.amazon.kso.blackbird.arcus.ArcusManagerType;
import com.amazon.kso.blackbird.arcus.BlackbirdArcusManagedProperty;
import com.amazon.kso.blackbird.arcus.IArcusUpdateCallback;
import com.amazon.kso.blackbird.cache.AdCacheContext;
import com.amazon.kso.blackbird.clientEvents.handlers.reporting.BaseReportingHandler;
import com.amazon.kso.blackbird.clientEvents.selectors.ReportingHandlerSelector;
import com.amazon.kso.blackbird.jsEventsTracking.DebugLogUtilImpl;
import com.amazon.kso.blackbird.jsEventsTracking.DeviceAttributesImpl;
import com.amazon.kso.blackbird.jsEventsTracking.DeviceTimeSourceImpl;
import com.amazon.kso.blackbird.jsEventsTracking.EligibleEvent;
import com.amazon.kso.blackbird.jsEventsTracking.EventsDataSourceImpl;
import com.amazon.kso.blackbird.jsEventsTracking.JSReportTaskGenerator;
import com.amazon.kso.blackbird.jsEventsTracking.ScriptDownloader;
import com.amazon.kso.blackbird.json.BlackbirdJsonProcessor;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.metrics.BlackbirdMetrics;
import com.amazon.kso.blackbird.metrics.EventProcessor;
import com.amazon.kso.blackbird.metrics.Metrics;
import com.amazon.kso.blackbird.service.ImpressionEventCache;
import com.amazon.kso.blackbird.service.ads.adContexts.AdRequestContext;
import com.amazon.kso.blackbird.service.events.BaseEvent;
import com.amazon.kso.blackbird.util.NetworkExecutorController;
import com.amazon.kso.blackbird.util.PausableThreadPoolExecutor;
import com.amazon.kso.blackbird.util.Utils;
import com.amazon.kso.blackbird.weblab.WeblabController;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NonNull;

/** Responsible for storing, coordinating and executing all tasks related to reporting (JS, 3P/1P Events).
 *  It checks for network connectivity before running the tasks based on priority of the Queue.
 *  Four priority levels are supported: ZERO, ONE, TWO and THREE (lowest).
 *
 *  The parking queue contains tasks which should be executed after completion of other tasks.
 */
public class BlackbirdQueueManager {

    // Stores tasks that need to be deduped
    private ConcurrentHashMap<String, NetworkTask> dedupeTasksInQueue = new ConcurrentHashMap<String, NetworkTask>();

    @Getter
    private final AmazonAccountManager amazonAccountManager;
    private final Context context;

    // Blackbird queue manager's singleton instance
    private static BlackbirdQueueManager blackbirdQueueManager;

    private ParkingQueueManager parkingQueueManager;

    private ThreadPoolExecutorManager threadPoolExecutorManager;

    // Whether tasks should be executed or queued up
    private NetworkExecutorController networkExecutorController;

    // Helper to generate and execute JS Event Tasks
    @Getter(AccessLevel.PACKAGE)
    JSReportTaskGenerator jsReportTaskGenerator;

    @Getter(AccessLevel.PACKAGE)
    // Stores a mapping between all priorities and their corresponding queues
    private volatile HashMap<PRIORITY, BlackbirdPriorityQueue>                priorityQueueMap     = new HashMap<PRIORITY, BlackbirdPriorityQueue>();
    // Stores a mapping between EligibleEvent and Priority
    private volatile HashMap<EligibleEvent, PRIORITY>  eventPriorityMap = new HashMap<EligibleEvent, PRIORITY>();

    // Keeps track of all running tasks
    private Set<NetworkTask> runningTasks = Collections.newSetFromMap(new ConcurrentHashMap<NetworkTask, Boolean>());

    // Database helper for persisting queues to disk
    private DBHelper dbHelper;

    //Selects the correct reporting handler based on the basevent received as event.
    private ReportingHandlerSelector reportingHandlerSelector;

    // Log property
    private static final Logger log = new Logger("kso." + BlackbirdQueueManager.class.getSimpleName());

    private static final int IMPRESSION_EVENT_CACHE_CAPACITY = 20;

    /**
     * @param amazonAccountManager - Mandatory parameter to identify the users account
     * @param networkExecutorController - Contains the logic to determine if tasks should be hold or executed
     */

    private BlackbirdQueueManager(
            @NonNull final AmazonAccountManager amazonAccountManager,
            @NonNull final NetworkExecutorController networkExecutorController,
            @NonNull final Context context) {

        this.context = context;
        this.networkExecutorController = networkExecutorController;
        this.amazonAccountManager = amazonAccountManager;
    }

    /**
     * getInstance used to create singleton instance for BlackBirdQueueManager
     * @param amazonAccountManager - Mandatory parameter to identify the users account
     * @param networkExecutorController - Contains the logic to determine if tasks should be hold or executed
     */
    public static synchronized BlackbirdQueueManager getInstance(
            @NonNull final AmazonAccountManager amazonAccountManager,
            @NonNull final NetworkExecutorController networkExecutorController,
            @NonNull final Context context) {
        if (blackbirdQueueManager == null) {
            // Only the first call builds the instance; later calls return it and ignore their
            // arguments. The static field is assigned before any setup step because
            // ParkingQueueManager, DBHelper, EventProcessor, WeblabController and the Arcus
            // callback are all handed that static instance.
            blackbirdQueueManager = new BlackbirdQueueManager(amazonAccountManager, networkExecutorController, context);
            // The reporting handler is set up first because it also creates jsReportTaskGenerator.
            // The Arcus priority config is applied before the DB loader and the periodic worker
            // start.
            blackbirdQueueManager.setupReportingHandler();
            blackbirdQueueManager.setupParkingQueueManager();
            blackbirdQueueManager.setupThreadPoolExecutorManager();
            blackbirdQueueManager.setupArcusConfiguration();
            blackbirdQueueManager.setupDBHelper(context);
            blackbirdQueueManager.setupPeriodicWorker();
        }
        return blackbirdQueueManager;
    }

    private void initializeJsTaskGenerator() {
        final ObjectMapper mapper = BlackbirdJsonProcessor.getObjectMapper();
        final DeviceAttributesJSAPI deviceAttributesAPI = new DeviceAttributesJSAPI(new DeviceAttributesImpl(context));
        final DeviceTimeSourceImpl deviceTimeSource = new DeviceTimeSourceImpl();
        final EventsDataSourceImpl eventsProvider = new EventsDataSourceImpl(mapper);
        final DebugLogUtilImpl debugLogUtil = new DebugLogUtilImpl();
        final JSExecutor jsAPIInvoker = new JSExecutor(mapper, Utils.getPmetUtil(), deviceAttributesAPI,
                deviceTimeSource, eventsProvider, debugLogUtil);
        final ScriptDownloader scriptDownloader = new ScriptDownloader();
        jsReportTaskGenerator = JSReportTaskGenerator.getInstance(jsAPIInvoker, eventsProvider, scriptDownloader,
                debugLogUtil, mapper);
    }

    private boolean isPersistenceEnabled() {
        return ArcusManager.getInstance(ArcusManagerType.BLACKBIRD)
                .getBoolean(BlackbirdArcusManagedProperty.ENABLE_PERSISTENCE);
    }

    // Verifies whether a task type is present in the arcus list for tasks to be deduped
    private boolean isTaskTypeEligibleForDedupe(@NonNull final String simpleName) {
        // The dedupe list is read from Arcus on every check, so config changes apply to the next
        // task submitted or completed.
        final Set<String> taskTypesToDedupe = new HashSet<String>(ArcusManager.getInstance(ArcusManagerType.BLACKBIRD)
                .getSet(BlackbirdArcusManagedProperty.DEDUPE_TASKS));
        return taskTypesToDedupe.contains(simpleName);
    }

    // Marks the task as completed in the dedupe map
    // Called from onExecutionComplete once the task has executed
    private void markTaskAsCompletedInDedupeMap(@NonNull final NetworkTask networkTask) {
        log.debug("markTaskAsCompletedInDedupeMap", "Task simpleName = " + networkTask.getSimpleName()
                + " marked as completed in dedupeMap", "UniqueId = " + networkTask.getUniqueId());
        final NetworkTask task = dedupeTasksInQueue.get(networkTask.getSimpleName());
        // Compares by identity, so the entry is removed only if it still holds this exact task. A
        // newer task of the same type that replaced it in the map stays tracked.
        if (task == networkTask) {
            dedupeTasksInQueue.remove(networkTask.getSimpleName(), networkTask);
        }
    }

    // Removes the task from the running tasks set
    private void removeFromRunningTasks(@NonNull final NetworkTask networkTask) {
        runningTasks.remove(networkTask);
    }

    /**
     * Replaces the singleton outright. getInstance then returns this object and runs none of the
     * setup steps on it.
     */
    static void setBlackbirdQueueManager(final BlackbirdQueueManager blackbirdQueueManager) {
        BlackbirdQueueManager.blackbirdQueueManager = blackbirdQueueManager;
    }

    // Sets up arcus configuration for the priority queue and the batching sizes
    private void setupArcusConfiguration() {
        // Setup initial configuration
        final Object initialEventPriorityBatchSizeMap = ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).
                getList(BlackbirdArcusManagedProperty.EVENT_TO_PRIORITY_AND_BATCH_SIZE_MAP);
        // Applies the current Arcus value once now. The callback below reapplies the map on every
        // later update.
        BlackbirdQueueArcusConfig.updateEventsPriorityBatchSizeMap(initialEventPriorityBatchSizeMap, blackbirdQueueManager);

        // Register for updated config
        ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).registerArcusUpdateCallback(
                BlackbirdArcusManagedProperty.EVENT_TO_PRIORITY_AND_BATCH_SIZE_MAP.getPropertyName(), new IArcusUpdateCallback() {
                    @Override
                    public void arcusConfigUpdateCallback(Object eventToPriorityAndBatchSizeMap) {
                        BlackbirdQueueArcusConfig.updateEventsPriorityBatchSizeMap(eventToPriorityAndBatchSizeMap, blackbirdQueueManager);
                    }
                });

    }

    // Sets up the DB heper
    private void setupDBHelper(Context context) {
        // Made whether or not persistence is on: the periodic worker and the parking queue check
        // the setting on each use and then need the helper.
        dbHelper = DBHelper.getInstance(context, blackbirdQueueManager);
        if (isPersistenceEnabled()) {
        // Queues are loaded on the periodic worker, not on the thread calling getInstance.
        PeriodicWorker.getInstance().executeRunnable( new Runnable() {
            @Override
            public void run() {
                dbHelper.loadQueues();
            }
        });
    }
    }

    // Sets up the Parking Queue Manager
    private void setupParkingQueueManager() {
        parkingQueueManager = ParkingQueueManager.getInstance(blackbirdQueueManager);
    }

    // Sets up the the Reporting Handler
    private void setupReportingHandler() {
        reportingHandlerSelector = getReportingHandlerSelector();
    }

    // Sets up the manager that provides an executor per priority
    private void setupThreadPoolExecutorManager() {
        threadPoolExecutorManager = ThreadPoolExecutorManager.getInstance();
    }

    /**
     * @param networkTask - Task that should be added to the set of running tasks
     */
    void addToRunningTasks(@NonNull final NetworkTask networkTask) {
        runningTasks.add(networkTask);
    }

    /**
     * @param description - Cancel description is sent to metrics
     */
    public synchronized void cancelRunningTasks(@NonNull final String description) {
        // Cancelling does not remove tasks from the set; removal happens in onExecutionComplete.
        // Iterating the concurrent set tolerates that removal while the loop runs.
        for (final NetworkTask task : runningTasks) {
            String cancelTaskType = description;
            String taskSimpleName = task.getSimpleName();
            Metrics.getMetrics().recordCounterMetrics(BlackbirdMetrics.Blackbird.getMetricsWithFields
                    (BlackbirdMetrics.Blackbird.CANCELLED_RUNNING_TASKS, cancelTaskType, taskSimpleName));
            task.cancel();
        }
    }

    /**
     * Delegates the connectivity check to the network executor controller.
     */
    void checkConnectivity() {
        this.networkExecutorController.checkConnectivity();
    }

    /**
     * Executes the blackbirdQueueEvent
     * @param blackbirdQueueEvent
     */
    public void executeEvent(BlackbirdQueueEvent blackbirdQueueEvent) {
        // Get Priority for the event
        final PRIORITY priority = getPriority(blackbirdQueueEvent);
        log.info("executeEvent", "Received an event for processing. Priority = " +
                priority);
        //Add to queue
        final BlackbirdPriorityQueue priorityQueue = priorityQueueMap.get(priority);

        //Add to the parking queue manager. if it is a host event.
        if (!blackbirdQueueEvent.isThirdPartyEvent()) {
            // The host event is registered with the parking queue before the event is queued. This
            // way the host is already known by the time the event can start running.
            parkingQueueManager.addHostEvent(blackbirdQueueEvent.getBaseEvent(), blackbirdQueueEvent.getAdRequestContext());
        }
        // getPriority never returns null. The map must still hold a queue for every priority it
        // can return.
        priorityQueue.add(blackbirdQueueEvent);
    }

    /**
     * Executes the P0 priority Tasks.
     * @param networkTask
     */
    public void executeP0Task(NetworkTask networkTask) {
        //Add to queue
        networkTask.setPriority(PRIORITY.ZERO);
        log.info("executeP0Task", "Received task for processing. Task simpleName = " + networkTask.getSimpleName()
                + ". Priority = " + PRIORITY.ZERO, "UniqueId = "
                + networkTask.getUniqueId());
        // Dedupe is keyed by simple name, so there is at most one tracked task per type. If the
        // tracked task asks to dedupe others, the new task is dropped without being queued.
        // Otherwise the new task replaces the entry.
        if (isTaskTypeEligibleForDedupe(networkTask.getSimpleName())) {
            final NetworkTask task = dedupeTasksInQueue.get(networkTask.getSimpleName());
            if (task != null && task.shouldDedupeOtherTasks()) {
                log.info("executeP0Task", "Task type already present in queue and that task " +
                        "currently requests dedupe of other tasks. Deduped Task simpleName = "
                        + networkTask.getSimpleName(), "UniqueId = " + networkTask.getUniqueId());
                return;
            }
            dedupeTasksInQueue.put(networkTask.getSimpleName(), networkTask);
        } else {
            log.debug("executeP0Task",
                    "Task not eligible for dedupe. Task simpleName = "
                            + networkTask.getSimpleName(), "UniqueId = "
                            + networkTask.getUniqueId());
        }
        // A queue for ZERO must be in the map before any P0 task arrives.
        this.priorityQueueMap.get(PRIORITY.ZERO).add(networkTask);
    }

    /**
     * Creates and generates the network task from the generator
     *
     * @param blackbirdQueueEvent
     */
    public NetworkTask get1PTask(final BlackbirdQueueEvent blackbirdQueueEvent, final String host) {

        // Builds a batch of one event and takes its only result. That result may be null, so the
        // priority is set only when a task exists.
        final NetworkTask task = this.getJsReportTaskGenerator().get1PTasks(
                java.util.Collections.singletonList(blackbirdQueueEvent),
                this, host).get(0);
        if (task != null) {
            task.setPriority(getPriority(blackbirdQueueEvent));
        }
        return task;
    }

    /**
     * Gets an executor corresponding to the passed priority
     * @param priority - Priority of the executor requested
     */
    PausableThreadPoolExecutor getExecutor(@NonNull final PRIORITY priority) {
        return threadPoolExecutorManager.getExecutor(priority);
    }

    /**
     * Retrieves the priority for a blackbird queue event
     * @param blackbirdQueueEvent - event which is to be assigned a priority
     * @return priority of the blackbirdQueueEvent
     */
    PRIORITY getPriority(@NonNull final BlackbirdQueueEvent blackbirdQueueEvent) {
        PRIORITY priority;
        // Third-party events always go to the lowest priority. First-party events use the
        // Arcus-derived map and fall back to THREE when their eligible event has no entry.
        if (blackbirdQueueEvent.isThirdPartyEvent()) {
            priority = PRIORITY.THREE;
        } else {
            final EligibleEvent eligibleEvent = BaseReportingHandler.getEligibleEvent(
                    blackbirdQueueEvent.getBaseEvent(), blackbirdQueueEvent.getAdRequestContext());
            priority = eventPriorityMap.get(eligibleEvent);
            if (priority == null) {
                priority = PRIORITY.THREE;
            }
        }
        return priority;
    }

    public synchronized ReportingHandlerSelector getReportingHandlerSelector() {
        if (reportingHandlerSelector == null) {
            // Lazily built once under the lock. It runs during getInstance, after the static
            // instance is assigned, so EventProcessor and WeblabController receive a non-null
            // manager.
            EventProcessor eventProcessor = new EventProcessor(blackbirdQueueManager,
                    amazonAccountManager);

            // Initialize the  JS Task generator for 1P event.
            initializeJsTaskGenerator();
            AdCacheContext adCacheContext = AdCacheContext.getInstance(context);
            AdEventRecorder adEventRecorder = AdEventRecorder.getInstance(context);
            ImpressionEventCache impressionEventCache = ImpressionEventCache.getInstance(IMPRESSION_EVENT_CACHE_CAPACITY);
            WeblabController weblabController = WeblabController.getInstance(context, blackbirdQueueManager);

            reportingHandlerSelector = ReportingHandlerSelector.getInstance(eventProcessor, context,
                    jsReportTaskGenerator, adCacheContext, adEventRecorder, amazonAccountManager,
                        impressionEventCache, weblabController);
        }
        return reportingHandlerSelector;
    }

    /**
     * Returns null when no task of that type is currently tracked.
     */
    public NetworkTask getTaskInDedupeMap(final String taskSimpleName) {
        return dedupeTasksInQueue.get(taskSimpleName);
    }

    /**
     * Records queue sizes, cancels running tasks, persists the queues and stops the periodic worker.
     */
    public void onDestroy() {
        // Queue sizes are recorded before running tasks are cancelled and the queues are saved.
        for (final HashMap.Entry<PRIORITY, BlackbirdPriorityQueue> entry : priorityQueueMap.entrySet()) {
            final String PRIORITY = entry.getKey().toString();
            int priorityQueueSize = entry.getValue().size();
            Metrics.getMetrics().recordCounterMetrics(
                    BlackbirdMetrics.Blackbird.getMetricsWithFields(BlackbirdMetrics.Blackbird.PRIORITY_QUEUE_SIZE_ON_DESTROY, PRIORITY),
                    priorityQueueSize);
        }
        // Cancel running tasks
        cancelRunningTasks("OnDestroy");

        // Persist In memory contents of priority queue and parking queue to database
        if (isPersistenceEnabled()) {
            // The priority queues and parking queue are saved synchronously here rather than on
            // the periodic worker, since the worker's subscriptions are cancelled right after.
            dbHelper.savePriorityQueues();
            dbHelper.saveParkingQueue();
        }

        // Stop Periodic Worker
        PeriodicWorker.getInstance().cancelSubscriptions();
    }

    /**
     * Performs clean up after a task has executed and unparks the tasks
     * that depend on it
     */
    void onExecutionComplete(@NonNull final NetworkTask networkTask) {
        log.info("onExecutionComplete", "Task simpleName " + networkTask.getSimpleName());
        // Remove task from Dedupe map if it is an eligible task type
        if (blackbirdQueueManager.isTaskTypeEligibleForDedupe(networkTask.getSimpleName())) {
            blackbirdQueueManager.markTaskAsCompletedInDedupeMap(networkTask);
        }

        // Remove task from running task queue
        blackbirdQueueManager.removeFromRunningTasks(networkTask);

        // Unpark dependent tasks of networkTask
        networkTask.unparkDependents();

        // The task's priority must already be set and have a queue in the map. executeP0Task and
        // get1PTask both set the priority before the task can run.
        priorityQueueMap.get(networkTask.getPriority()).getHelperQueue().scheduleNext();
    }

    public boolean parkIfNeeded(ParkableTask parkableTask) {
        // Returns whatever the parking queue manager reports for adding this task as a dependent.
        final boolean parked = parkingQueueManager.addDependent(parkableTask);
        return parked;
    }

    public void unparkDependents(BaseEvent baseEvent, AdRequestContext adContext) {
        parkingQueueManager.removeHostEvent(baseEvent, adContext);
    }

    void saveParkingQueue() {
        if (isPersistenceEnabled()) {
            dbHelper.saveParkingQueue();
        }
    }

    void savePriorityQueue(final PRIORITY priority) {
        // ZERO queues are never persisted. The save runs later on the periodic worker, not on the
        // caller's thread.
        if (isPersistenceEnabled() && !PRIORITY.ZERO.equals(priority)) {
            PeriodicWorker.getInstance().executeRunnable(new Runnable() {
                @Override
                public void run() {
                    dbHelper.savePriorityQueue(priority);
                }
            });
        }
    }

    /**
     * Replaced wholesale, like the queue map, so lookups never see a half-built mapping.
     */
    void setEventPriorityMap(HashMap<EligibleEvent, PRIORITY> eventPriorityMap) {
        this.eventPriorityMap = eventPriorityMap;
    }

    /**
     * The whole map reference is swapped, and volatile makes the new map visible to other threads.
     * Readers that already fetched the old map keep using it.
     */
    void setPriorityQueueMap(HashMap<PRIORITY, BlackbirdPriorityQueue> priorityQueueMap) {
        this.priorityQueueMap = priorityQueueMap;
    }

    /**
     * Starts the periodic worker that drives batch reporting, parking queue handling and DB updates
     */
    public void setupPeriodicWorker() {
        final PeriodicWorker periodicWorker = PeriodicWorker.getInstance();
        periodicWorker.start(periodicWorker.getPeriodicSubscriber(new Callable() {
            @Override
            public Object call() {
                // Runs on every periodic tick. Priorities with no queue or no batch list are
                // skipped, so a partial priority map is tolerated.
                for (final PRIORITY priority : PRIORITY.values()) {
                    BlackbirdPriorityQueue blackbirdPriorityQueue =
                            blackbirdQueueManager.getPriorityQueueMap().get(priority);
                    if (blackbirdPriorityQueue != null) {
                        final BatchList batchList = blackbirdPriorityQueue.getBatchList();
                        if (batchList != null) {
                            batchList.handlePeriodicReporting();
                        }
                    }
                }
                // Periodic handling of the parked tasks
                parkingQueueManager.handlePeriodicReporting();
                // Persistence is checked on each tick, so toggling it in Arcus takes effect
                // without a restart.
                if (isPersistenceEnabled()) {
                    dbHelper.handlePeriodicDBUpdate();
                }

                return null;
            }
        }));
    }

    /**
     * Contains a enum to specify different priorities supported
     */
    public enum PRIORITY {
        /**
         * ZERO is the highest priority and THREE the lowest.
         */
        ZERO     (0),
        ONE     (1),
        TWO     (2),
        THREE   (3);

        private final static Comparator<PRIORITY> comparator = new Comparator<PRIORITY>() {
            public final int compare (final PRIORITY priorityA, final PRIORITY priorityB) {
                // Ascending, so ZERO sorts first. Values stay within 0 to 3, so the subtraction
                // cannot overflow, e.g. ZERO vs THREE gives -3.
                return priorityA.priority-priorityB.priority; // Ascending
            }
        };

        private final int priority;
        PRIORITY(int priority) {
            this.priority = priority;
        }

        protected static Comparator<PRIORITY> getComparator() {
            return comparator;
        }

        protected final int getPriority() {
            return priority;
        }
    }
}
