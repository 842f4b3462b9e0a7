/*
 * Keeps a local, persisted cache of weblab treatment assignments for one session and marketplace,
 * serves reads from it, and refreshes it from a remote service proxy. The constructor checks its
 * input, builds the executor, the fair read-write lock, the repository and the proxy, and then
 * restores or rebuilds the cache. Updates run through updateImpl, either directly or queued on
 * mExecutor, and reach the repository through pushAll, which drops results fetched for a session
 * that has since changed. Cache expiry and service mismatch callbacks come back in through the two
 * inner listeners.
 */
package com.amazon.weblab.mobile;

import android.content.Context;
import android.util.Log;

import com.amazon.weblab.mobile.cache.CachePolicyFactory;
import com.amazon.weblab.mobile.cache.ICachePolicy;
import com.amazon.weblab.mobile.cache.ICacheRefresher;
import com.amazon.weblab.mobile.metrics.ApplicationContextHolder;
import com.amazon.weblab.mobile.metrics.IMobileWeblabMetricClient;
import com.amazon.weblab.mobile.metrics.Metrics;
import com.amazon.weblab.mobile.metrics.MobileWeblabMetric;
import com.amazon.weblab.mobile.metrics.MobileWeblabMetricClient;
import com.amazon.weblab.mobile.model.CustomerInfo;
import com.amazon.weblab.mobile.model.MobileWeblabException;
import com.amazon.weblab.mobile.model.SessionInfo;
import com.amazon.weblab.mobile.model.TreatmentAssignment;
import com.amazon.weblab.mobile.repository.IRepository;
import com.amazon.weblab.mobile.repository.RepositoryFactory;
import com.amazon.weblab.mobile.repository.RepositoryType;
import com.amazon.weblab.mobile.service.BasePathProvider;
import com.amazon.weblab.mobile.service.IServiceProxy;
import com.amazon.weblab.mobile.service.ITriggerRequestListener;
import com.amazon.weblab.mobile.service.ServiceProxyFactory;
import com.amazon.weblab.mobile.settings.ICacheConfiguration;
import com.amazon.weblab.mobile.settings.IMobileWeblabClientAttributes;
import com.amazon.weblab.mobile.settings.IMobileWeblabRuntimeConfiguration;
import com.amazon.weblab.mobile.utils.TestUtils;

import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Repository changes hold the write lock of mReadWriteLock, while saves and single lookups hold
 * its read lock. Locked treatments are kept only in mLockedTreatments, apart from the repository,
 * and take precedence over it in getWeblab.
 */
class WeblabClientBase implements IMobileWeblabClient {

    /**
     * Given to each cache policy, so any expiry, whether of one assignment, several or the whole
     * cache, starts a full updateAsync rather than a targeted refresh. Repeated calls merge into
     * one pending update.
     */
    class CacheListener implements ICacheRefresher {
        private CacheListener() {
        }

        @Override
        public void refresh() {
            updateAsync();
        }

        @Override
        public void refreshTreatment(TreatmentAssignment assignment) {
            updateAsync();
        }

        @Override
        public void refreshTreatment(Collection<TreatmentAssignment> assignments) {
            updateAsync();
        }
    }

    /**
     * Given to the service proxy. When the proxy reports that stored assignments differ from the
     * server's, the reported map is pushed into the cache for the reported session.
     */
    class ServiceListener implements ITriggerRequestListener {
        private ServiceListener() {
        }

        @Override
        public void notifyMismatchAllocation(SessionInfo sessionInfo, CustomerInfo customerInfo,
                                             Map<String, TreatmentAssignment> assignments) {
            try {
                // A failed push is ignored here, so a mismatch report never throws back into the
                // proxy; the next update or expiry can correct the cache.
                pushAll(sessionInfo, customerInfo, assignments);
            } catch (MobileWeblabException e) {
                // Nothing to do here
            }
        }
    }

    /**
     * Used as the time argument, in milliseconds, when the executor is built in initialize.
     */
    private static final long DEFAULT_TIMEOUT_IN_MILLI = 5000;
    protected ExecutorService mExecutor;
    /**
     * Weblab name to forced treatment, filled by lockWeblab and emptied by unlockWeblab; never
     * written to the repository, so locks last only as long as this object.
     */
    private ConcurrentHashMap<String, TreatmentAssignment> mLockedTreatments;
    private IMobileWeblabClientAttributes mClientAttributes;
    private IMobileWeblabRuntimeConfiguration mConfiguration;
    private CustomerInfo mCustomerInfo;
    private IMobileWeblabMetricClient mMetricClient;
    private IServiceProxy mProxy;
    private IRepository mRepository;
    private ReentrantReadWriteLock mReadWriteLock;
    private SessionInfo mSessionInfo;
    /**
     * The most recently submitted asynchronous update; volatile so a finished future seen by one
     * thread is visible to the next caller of updateAsync.
     */
    private volatile Future<Boolean> mUpdateTask;

    /**
     * @param clientAttr    the client attributes to use
     * @param config        the client configuration to use
     * @param sessionID     the sessionID to use
     * @param marketplaceId the marketplace to use
     * @param directedId    the directedID to use
     * @param context       the application context
     */
    WeblabClientBase(IMobileWeblabClientAttributes clientAttr, IMobileWeblabRuntimeConfiguration config,
                     String sessionID, String marketplaceId, String directedId, Context context) {
        // Nanosecond start point for the WMCInitializationTime timer recorded at the end of
        // construction.
        long startInitTime = System.nanoTime();

        // Sanity check
        if (clientAttr == null) {
            throw new IllegalArgumentException("clientAttr can't be null");
        }
        if (config == null) {
            throw new IllegalArgumentException("config can't be null");
        }
        // directedId is the only string argument not checked, so a null customer id is accepted
        // and passed into CustomerInfo.
        if ((sessionID == null) || (sessionID.isEmpty())) {
            throw new IllegalArgumentException("sessionId can't be null nor empty");
        }
        if ((marketplaceId == null) || (marketplaceId.isEmpty())) {
            throw new IllegalArgumentException("marketplaceId can't be null nor empty");
        }
        if (context == null) {
            throw new IllegalArgumentException("context can't be null");
        }

        BasePathProvider basePathProvider = new BasePathProvider();
        // The metric client reports to a region derived from the marketplace; setSessionInfo
        // rebuilds it when the marketplace changes.
        mMetricClient = new MobileWeblabMetricClient(context, context.getPackageName(),
                basePathProvider.getRegion(marketplaceId));

        mSessionInfo = new SessionInfo(sessionID, marketplaceId);
        mCustomerInfo = new CustomerInfo(directedId);
        mClientAttributes = clientAttr;
        mConfiguration = config;
        // Stored before initialize because setSessionInfo later reads the context back from this
        // holder to build a new metric client.
        ApplicationContextHolder.setApplicationContext(context);
        // initialize must run first: initializeData reads mRepository, and a possible updateAsync
        // needs mExecutor and mProxy.
        initialize();
        initializeData(getRepositoryType(config));

        // The update only runs in the background, so construction returns with the restored or
        // default cache and fresh assignments arrive later.
        if (mConfiguration.isUpdateAtInitEnabled()) {
            updateAsync();
        }

        mMetricClient.recordTimer(Metrics.WMCInitializationTime, System.nanoTime() - startInitTime, false);
    }

    /**
     * Returns a TreatmentAssignment set to default with a given weblab name and default weblab version
     *
     * @param weblabName      the weblab name
     * @param defaultVersion2 the weblab default version
     * @return a TreatmentAssignment that is default
     */
    private TreatmentAssignment createDefaultTreatment(String weblabName, String defaultVersion2) {
        // Placeholder assignment: the given version, a fixed default version marker, two zero
        // numeric fields, false, and the current time. Used when nothing validated is cached, and
        // by lockWeblab with the forced treatment as the version.
        TreatmentAssignment defaultTreatment = new TreatmentAssignment(weblabName, defaultVersion2,
                "com.amazon.weblab.mobile.version.Default", Long.valueOf(0), Long.valueOf(0), false,
                System.currentTimeMillis());
        defaultTreatment.setLocked(false);
        return defaultTreatment;
    }

    /**
     * Create a failsafe repository.
     *
     * @return a failsafe repository.
     */
    private IRepository createFailsafeRepository() {
        IRepository failsafeRepository;
        ICacheRefresher listener = new CacheListener();
        // Builds a second file repository with its own cache policy from the same configuration,
        // and its own CacheListener so that expiry still triggers updates.
        ICachePolicy cachePolicy = CachePolicyFactory.createCachePolicy(mConfiguration.getCachePolicy(), mConfiguration.getTtl());
        cachePolicy.setListener(listener);
        failsafeRepository = RepositoryFactory.createRepository(RepositoryType.FILE, mConfiguration.getDirectory(), mClientAttributes
                .getIdentifier(), cachePolicy);
        return failsafeRepository;
    }

    private boolean hasSessionFlip(SessionInfo newSessionInfo) {
        // True whenever the given session differs from the current one, so any change of session
        // id or marketplace counts as a flip.
        return !mSessionInfo.equals(newSessionInfo);
    }

    /**
     * Initializes the class based on what is in the config, this sets up the repository according to
     * the policy and the directory
     */
    private void initialize() {
        ICacheRefresher cacheExpiringAction = new CacheListener();

        // The maximum thread count comes from the configuration; work waits in an unbounded
        // LinkedBlockingQueue, so submissions do not block the caller.
        mExecutor = new ExceptionLoggingThreadPoolExecutor(0, mConfiguration.getMaxDegreeOfParallelism(),
                DEFAULT_TIMEOUT_IN_MILLI, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
                mClientAttributes.getIdentifier());
        // Fair mode hands the lock out roughly in arrival order, so a steady stream of readers in
        // getWeblab cannot starve a pending update's write.
        mReadWriteLock = new ReentrantReadWriteLock(true);
        mLockedTreatments = new ConcurrentHashMap<String, TreatmentAssignment>();
        // Each repository gets a fresh cache policy whose listener turns expiry into updateAsync
        // calls.
        ICachePolicy cachePolicy = CachePolicyFactory.createCachePolicy(mConfiguration.getCachePolicy(), mConfiguration
                .getTtl());
        cachePolicy.setListener(cacheExpiringAction);
        mRepository = RepositoryFactory.createRepository(getRepositoryType(mConfiguration), mConfiguration
                .getDirectory(), mClientAttributes.getIdentifier(), cachePolicy);
        mProxy = ServiceProxyFactory.createServiceProxy(new ServiceListener(), mClientAttributes, mConfiguration, mMetricClient);
    }

    /**
     * Initializes the cache with the provided clientAttributes and configuration
     */
    private void initializeData(RepositoryType repository) {
        long startInitializationTime = System.currentTimeMillis();
        boolean restoreSuccess;
        boolean updateAfterInit;
        // Restore is attempted only if a backup exists; a failed restore, after falling back to
        // the failsafe repository, is handled the same as no backup.
        if (mRepository.hasBackup()) {
            try {
                loadCacheFromRepository(0);
                restoreSuccess = true;
            } catch (MobileWeblabException e) {
                restoreSuccess = false;
            }
        } else {
            restoreSuccess = false;
        }

        // Three outcomes. First, restored with the same session: validated treatments are kept and
        // cleanup follows the config. Second, restored with a different session:
        // keepValidatedTreatments is false, so the repository is cleared whatever the second flag
        // is. Third, nothing restored: it is cleared and rebuilt from defaults.
        if (restoreSuccess) {
            SessionInfo savedSessionInfo = mRepository.getSessionInfo();
            if (hasSessionFlip(savedSessionInfo)) {
                updateAfterInit = mConfiguration.isUpdateAtInitEnabled();
                refreshRepository(false, updateAfterInit, repository);
            } else {
                updateAfterInit = mConfiguration.isCleanUpAtInitEnabled();
                refreshRepository(true, updateAfterInit, repository);
            }
        } else {
            updateAfterInit = mConfiguration.isCleanUpAtInitEnabled();
            refreshRepository(false, updateAfterInit, repository);
        }

    }

    /**
     * @param sessionInfo     the associated session info
     * @param customerInfo    the associated customer info
     * @param newAssignements the list of treatements to push onto the cache
     * @throws MobileWeblabException
     */
    private void pushAll(SessionInfo sessionInfo, CustomerInfo customerInfo,
                         Map<String, TreatmentAssignment> newAssignements) throws MobileWeblabException {
        boolean noSessionFlip;
        mReadWriteLock.writeLock().lock();
        try {
            // Compares against the live session while holding the write lock, so a setSessionInfo
            // call cannot swap the session between the check and the push.
            noSessionFlip = !hasSessionFlip(sessionInfo);
            // if no session flip occurred push things
            if (noSessionFlip) {
                mRepository.pushAll(newAssignements, customerInfo);
            }
        } finally {
            mReadWriteLock.writeLock().unlock();
        }
        if (noSessionFlip) {
            // Saving only reads the repository, so it holds the read lock and lets getWeblab
            // readers continue while the file is written.
            mReadWriteLock.readLock().lock();
            try {
                mRepository.save();
            } finally {
                mReadWriteLock.readLock().unlock();
            }
        }
    }

    /**
     * Performs a refresh on the repository, clearing it and adding the new sessionInfo
     *
     * @param keepValidatedTreatments whether to search the key set for existing treatments or do a clear before adding
     * @param cleanUpBeforeUpdate     whether a clean up should happen before the update
     */
    private void refreshRepository(boolean keepValidatedTreatments, boolean cleanUpBeforeUpdate) {
        Map<String, TreatmentAssignment> defaultAssignements = new HashMap<String, TreatmentAssignment>();
        TreatmentAssignment defaultTreatment;
        // create default assignments
        for (Map.Entry<String, String> weblab : mClientAttributes.getWeblabs().entrySet()) {
            if (mRepository.containsValidatedWeblab(weblab.getKey()) && keepValidatedTreatments) {

                defaultTreatment = mRepository.getTreatmentAssignment(weblab.getKey());
                // Stamping the keep-in-cache time marks a reused treatment as still in use for
                // this session.
                defaultTreatment.setKeepInCacheDateInMillis(Calendar.getInstance().getTimeInMillis());
                defaultAssignements.put(weblab.getKey(), defaultTreatment);
            } else {
                defaultTreatment = createDefaultTreatment(weblab.getKey(), weblab.getValue());
                defaultAssignements.put(weblab.getKey(), defaultTreatment);
            }
        }

        // The repository is cleared when cleanup is requested or when nothing is kept; only a call
        // with keepValidatedTreatments true and cleanUpBeforeUpdate false leaves existing entries,
        // including unregistered ones, in place.
        if (cleanUpBeforeUpdate || !keepValidatedTreatments) {
            mRepository.clear();
        }

        // Session and application version are stored with the contents, so a later restore can
        // detect a session flip by comparing them.
        mRepository.setSessionInfo(mSessionInfo);
        mRepository.setApplicationVersion(mClientAttributes.getApplicationVersion());
        mRepository.pushAll(defaultAssignements, mCustomerInfo);
    }

    /**
     * Same clearing rule as refreshRepository, but no default entries are pushed; getWeblab and
     * addWeblab add defaults on first use.
     */
    private void refreshRepositoryLazy(boolean keepValidatedTreatments, boolean cleanUpBeforeUpdate) {
        // now clean the repository if necessary
        if (cleanUpBeforeUpdate || !keepValidatedTreatments) {
            mRepository.clear();
        }

        mRepository.setSessionInfo(mSessionInfo);
        mRepository.setApplicationVersion(mClientAttributes.getApplicationVersion());

    }

    /**
     * Atomic update of a session Info
     *
     * @param newSessionInfo the new session info
     */
    private void setSessionInfo(SessionInfo newSessionInfo) {
        Context context;
        mReadWriteLock.writeLock().lock();
        try {
            // Does nothing when the new session equals the current one, so repeated calls with the
            // same values keep the cache.
            if (hasSessionFlip(newSessionInfo)) {
                mSessionInfo = newSessionInfo;
                // flush the current metrics before updating the session info
                MobileWeblabMetric.flushMetrics();

                //update the metricClient with the new region
                BasePathProvider basePathProvider = new BasePathProvider();
                context = ApplicationContextHolder.getApplicationContext();
                mMetricClient = new MobileWeblabMetricClient(context, context.getPackageName(), basePathProvider.getRegion(newSessionInfo.getMarketplaceId()));

                // Always discards cached treatments and pushes defaults for every registered
                // weblab under the new session; fresh assignments need a later update.
                refreshRepository(false, false);
            }
        } finally {
            mReadWriteLock.writeLock().unlock();
        }
    }

    /**
     * Updates the cache with the provided sessionInfo
     *
     * @return true if update succeed.
     * @throws MobileWeblabException
     */
    private boolean updateImpl() throws MobileWeblabException {
        if(TestUtils.isUnderTest()) {
            TestUtils.logDebugForAutomation(String.format(Locale.US, "updateImpl:start - parameters: " + "directedId=%s, sessionId=%s, marketplaceId=%s ", getDirectedId(), getSession(), getMarketplace()));
        }
        // Takes a snapshot of the session so that the whole request, and the push through pushAll,
        // are tied to one session even if it changes meanwhile.
        mReadWriteLock.readLock().lock();
        SessionInfo sessionInfoCopy = mSessionInfo;
        mReadWriteLock.readLock().unlock();

        int previousSize;
        Set<String> requestedWeblab = new HashSet<String>();
        // repeat while weblabs were added during the request
        do {
            previousSize = mClientAttributes.getWeblabs().size();
            // A new CustomerInfo is made each pass so that a setDirectedId call during the request
            // cannot change the customer the response is stored under.
            CustomerInfo customerInfoCopy = new CustomerInfo(mCustomerInfo.getDirectedId());
            // A proxy failure throws MobileWeblabException out of this method, so the pass stops
            // without pushing anything.
            Map<String, TreatmentAssignment> treatments = mProxy.getTreatmentAssignments(sessionInfoCopy,
                    customerInfoCopy, mClientAttributes.getWeblabs().keySet()).getTreatmentAssignments();
            pushAll(sessionInfoCopy, customerInfoCopy, treatments);
        } while (previousSize != mClientAttributes.getWeblabs().size());
        if(TestUtils.isUnderTest()) {
            TestUtils.logDebugForAutomation("updateImpl:end");
        }
        // Returns true whenever no exception was thrown, even if pushAll discarded the result
        // because the session changed.
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.amazon.weblab.mobile.IMobileWeblabClient#addWeblab(java.lang.String, java.lang.String)
     */
    @Override
    public void addWeblab(String weblabName, String defaultVersion) {
        // Only logs; the weblab is still added. Per the message, a weblab added after construction
        // with cleanup at init gets only a default treatment at the next start.
        if (mConfiguration.isCleanUpAtInitEnabled()) {
            Log.e("MWAC", "Using addWeblab for weblab name " + weblabName + " with cleanupAtInit set on true could result in many default treatments being thrown. Turn the cleanupAtInit off or add all the weblabs in MobileWeblabClientAttributes before constructing this object");
        }

        mReadWriteLock.writeLock().lock();
        // The new weblab is registered first, so a concurrent updateImpl loop sees the changed
        // count and fetches it too.
        mClientAttributes.addWeblab(weblabName, defaultVersion);

        try {
            // A default is pushed only when nothing validated is cached, so a real assignment is
            // never replaced by a placeholder.
            if (!mRepository.containsValidatedWeblab(weblabName)) {
                // Lazy initialization of the weblab key while still being in the critical section of the ADD method and not GET.
                mRepository.pushAll(Collections.singletonMap(weblabName, createDefaultTreatment(weblabName, defaultVersion)), mCustomerInfo);
            }
            // Runs for both new and existing weblabs, marking the entry as in use.
            mRepository.updateKeepInCacheDateInMillis(weblabName);
        } finally {
            mReadWriteLock.writeLock().unlock();
        }
    }

    @Override
    public Future<Boolean> cleanUpUnregisteredWeblabs() {

        /* executed in mExecutor, so the clean up of the repository runs sequentially with the other
         * asynchronous calls of this client. */
        Future<Boolean> boolFuture = mExecutor.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() throws MobileWeblabException {
                // Builds the set of entries to keep and rewrites the repository while holding the
                // write lock, so readers never see it between the clear and the push.
                mReadWriteLock.writeLock().lock();
                try {
                    HashMap<String, TreatmentAssignment> linkedMap = new HashMap<String, TreatmentAssignment>();
                    TreatmentAssignment treatment;
                    // Only registered weblabs are carried over: each keeps its validated treatment
                    // or gets a default, and everything else in the repository is dropped by the
                    // clear.
                    for (Map.Entry<String, String> weblab : mClientAttributes.getWeblabs().entrySet()) {
                        if (mRepository.containsValidatedWeblab(weblab.getKey())) {
                            treatment = mRepository.getTreatmentAssignment(weblab.getKey());
                        } else {
                            treatment = createDefaultTreatment(weblab.getKey(), weblab.getValue());
                        }
                        linkedMap.put(weblab.getKey(), treatment);
                    }

                    mRepository.clear();

                    mRepository.setSessionInfo(mSessionInfo);
                    mRepository.setApplicationVersion(mClientAttributes.getApplicationVersion());
                    mRepository.pushAll(linkedMap, mCustomerInfo);
                } finally {
                    mReadWriteLock.writeLock().unlock();
                }

                // The write lock is released before saving, and the save runs under the read lock,
                // the same pattern as pushAll.
                mReadWriteLock.readLock().lock();
                try {
                    mRepository.save();
                } finally {
                    mReadWriteLock.readLock().unlock();
                }
                return Boolean.TRUE;
            }
        });
        return boolFuture;
    }

    @Override
    public String getDirectedId() {
        return mCustomerInfo.getDirectedId();
    }

    /*
     * (non-Javadoc)
     * @see com.amazon.weblab.mobile.IMobileWeblabClient#getIMobileWeblabClientAttributes()
     */
    @Override
    public IMobileWeblabClientAttributes getIMobileWeblabClientAttributes() {
        return mClientAttributes;
    }

    /*
     * (non-Javadoc)
     * @see com.amazon.weblab.mobile.IMobileWeblabClient#getIMobileWeblabRuntimeConfiguration()
     */
    @Override
    public IMobileWeblabRuntimeConfiguration getIMobileWeblabRuntimeConfiguration() {
        return mConfiguration;
    }

    @Override
    public String getMarketplace() {
        return mSessionInfo.getMarketplaceId();
    }

    RepositoryType getRepositoryType(IMobileWeblabRuntimeConfiguration config) {
        RepositoryType repositoryType;
        // The choice depends on the stored configuration: only an ICacheConfiguration can choose
        // the repository type, and any other configuration uses a file repository.
        if (mConfiguration instanceof ICacheConfiguration) {
            repositoryType = ((ICacheConfiguration) mConfiguration).getRepositoryType();
        } else {
            repositoryType = RepositoryType.FILE;
        }
        return repositoryType;
    }

    @Override
    public String getSession() {
        return mSessionInfo.getSessionId();
    }

    @Override
    public IMobileWeblab getWeblab(String weblabName) {
        TreatmentAssignment treatment;
        // Check order: null, then empty, then unregistered. Only the last throws
        // IllegalStateException, because the name is valid but was never added to the client
        // attributes.
        if (weblabName == null) {
            throw new IllegalArgumentException("weblabName can't be null");
        }
        if (weblabName.isEmpty()) {
            throw new IllegalArgumentException("weblabName can't be empty");
        }
        if (!mClientAttributes.getWeblabs().containsKey(weblabName)) {
            throw new IllegalStateException("No registered weblab for " + weblabName);
        }

        // A locked treatment wins and is returned without touching the repository lock; the locked
        // map is a ConcurrentHashMap, so this read is thread-safe by itself.
        treatment = mLockedTreatments.get(weblabName);
        if (treatment != null) {
            return new WeblabBase(treatment, mSessionInfo, mCustomerInfo, mExecutor, mProxy, mClientAttributes
                    .getIdentifier());
        }

        // Lazy repositories hold no entry until first use, so a default is pushed here under the
        // write lock before the read below.
        if (!mRepository.containsValidatedWeblab(weblabName)) {

            Map<String, TreatmentAssignment> assignments = new HashMap<String, TreatmentAssignment>();

            String weblabValue = mClientAttributes.getWeblabs().get(weblabName);
            treatment = createDefaultTreatment(weblabName, weblabValue);

            assignments.put(weblabName, treatment);

            mReadWriteLock.writeLock().lock();
            try {
                mRepository.pushAll(assignments, mCustomerInfo);
            } finally {
                mReadWriteLock.writeLock().unlock();
            }
        }

        // Each call returns a new WeblabBase bound to the current session, customer and executor;
        // the object does not follow later session changes.
        mReadWriteLock.readLock().lock();
        try {
            treatment = mRepository.getTreatmentAssignment(weblabName);
            return new WeblabBase(treatment, mSessionInfo, mCustomerInfo, mExecutor, mProxy, mClientAttributes.getIdentifier());
        } finally {
            mReadWriteLock.readLock().unlock();
        }
    }

    /*
     * (non-Javadoc)
     * @see com.amazon.weblab.mobile.IMobileWeblabClient#isWeblabLocked(java.lang.String)
     */
    @Override
    public boolean isWeblabLocked(String weblab) {
        // Reports only the in-memory lock set, not whether the repository's treatment is marked
        // locked.
        return mLockedTreatments.containsKey(weblab);
    }

    /*
     * (non-Javadoc)
     * @see com.amazon.weblab.mobile.IMobileWeblabClient#lockWeblab(java.lang.String, java.lang.String)
     */
    @Override
    public void lockWeblab(String weblab, String treatment) {
        if ((weblab == null) || (weblab.isEmpty())) {
            throw new IllegalArgumentException("weblab can't be null nor empty");
        }
        if (!mClientAttributes.getWeblabs().containsKey(weblab)) {
            throw new IllegalStateException("given weblab is not registered");
        }
        // The forced treatment is stored as the version of a default-style assignment marked
        // locked, replacing any earlier lock for the same weblab.
        TreatmentAssignment locked = createDefaultTreatment(weblab, treatment);
        locked.setLocked(true);
        mLockedTreatments.put(locked.getWeblabName(), locked);
    }

    void refreshRepository(boolean keepValidatedTreatments, boolean cleanUpBeforeUpdate, RepositoryType repository) {
        // Lazy and flatbuffer repositories skip building defaults up front, because their entries
        // are filled in on demand by getWeblab and addWeblab.
        if (repository.equals(RepositoryType.LAZY) || repository.equals(RepositoryType.FLATBUFFERS)) {
            refreshRepositoryLazy(keepValidatedTreatments, cleanUpBeforeUpdate);
        } else {
            refreshRepository(keepValidatedTreatments, cleanUpBeforeUpdate);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.amazon.weblab.mobile.IMobileWeblabClient#setDirectedId(java.lang.String)
     */
    @Override
    public void setDirectedId(String directedId) {
        // Changes the shared CustomerInfo in place; the session stays the same and the cache is
        // kept, and the next update request uses the new id.
        mCustomerInfo.setDirectedId(directedId);
    }

    /*
     * (non-Javadoc)
     * @see com.amazon.weblab.mobile.IMobileWeblabClient#setMarketplaceId(java.lang.String)
     */
    @Override
    public void setMarketplaceId(String marketplaceId) {
        // Keeps the session id and swaps the marketplace; the cache is rebuilt only if the
        // marketplace actually differs.
        setSessionInfo(new SessionInfo(mSessionInfo.getSessionId(), marketplaceId));
    }

    /*
     * (non-Javadoc)
     * @see com.amazon.weblab.mobile.IMobileWeblabClient#setSessionAndMarketplaceId(java.lang.String,
     * java.lang.String)
     */
    @Override
    public void setSessionAndMarketplaceId(String sessionId, String marketplaceId) {
        setSessionInfo(new SessionInfo(sessionId, marketplaceId));
    }

    /*
     * (non-Javadoc)
     * @see com.amazon.weblab.mobile.IMobileWeblabClient#setSessionId(java.lang.String)
     */
    @Override
    public void setSessionId(String sessionId) {
        setSessionInfo(new SessionInfo(sessionId, mSessionInfo.getMarketplaceId()));
    }

    /*
     * (non-Javadoc)
     * @see com.amazon.weblab.mobile.IMobileWeblabClient#unlockWeblab(java.lang.String)
     */
    @Override
    public void unlockWeblab(String weblab) {
        if ((weblab == null) || (weblab.isEmpty())) {
            throw new IllegalArgumentException("weblabName can't be null nor empty");
        }
        // Removing a name that is not locked has no effect; after removal, getWeblab serves the
        // repository's treatment again.
        if (mLockedTreatments.containsKey(weblab)) {
            mLockedTreatments.remove(weblab);
        }
    }

    /**
     * Atomic update of the local cache. This replaces the treatment with the same weblab name in the cache.
     *
     * @return true if update succeeded.
     * @throws MobileWeblabException in case an exception was encountered.
     */
    @Override
    public boolean update() throws MobileWeblabException {
        // Runs the fetch on the caller's thread and throws any MobileWeblabException directly; it
        // does not go through mUpdateTask, so it can overlap with an async update.
        return updateImpl();
    }

    /*
     * (non-Javadoc)
     * @see com.amazon.weblab.mobile.IMobileWeblabClient#updateAsync()
     */
    @Override
    public synchronized Future<Boolean> updateAsync() {

        // Synchronized, so at most one update is queued or running from this method; callers that
        // arrive while it is pending all get the same future, and several expiry events merge into
        // one request.
        if ((mUpdateTask == null) || (mUpdateTask.isDone())) {
            if(TestUtils.isUnderTest()) {
                TestUtils.logDebugForAutomation(String.format(Locale.US, "updateAsync:enqueued - parameters: " + "directedId=%s, sessionId=%s, marketplaceId=%s ", getDirectedId(), getSession(), getMarketplace()));
            }
            mUpdateTask = mExecutor.submit(new Callable<Boolean>() {
                @Override
                public Boolean call() throws MobileWeblabException {
                    return updateImpl();
                }

            });
        } else {
            if(TestUtils.isUnderTest()) {
                TestUtils.logDebugForAutomation(String.format(Locale.US, "updateAsync:already in flight - parameters: " + "directedId=%s, sessionId=%s, marketplaceId=%s ", getDirectedId(), getSession(), getMarketplace()));
            }
        }
        // Returns either the new future or the one already pending; a failed update shows up as an
        // ExecutionException from the future's get.
        return mUpdateTask;
    }

    private void loadCacheFromRepository(int retryAttempt) throws MobileWeblabException {
        // Attempt 0 restores the main repository. If that fails and a failsafe exists, mRepository
        // is replaced by the failsafe and attempt 1 follows. If that also fails, either the
        // failsafe has no failsafe of its own and the error is rethrown, or a further failsafe
        // leads to attempt 2, which throws.
        if (retryAttempt <= 1) {
            long restoreStartTime = System.currentTimeMillis();
            try {
                mRepository.restore();
            } catch (MobileWeblabException e) {
                if (mRepository.getFailsafeRepository() == null) {
                    throw new MobileWeblabException(e);
                }
                // retry with the failsafe repository
                mRepository = mRepository.getFailsafeRepository();
                loadCacheFromRepository(retryAttempt + 1);
            }
        } else {
            throw new MobileWeblabException("Retried too many times in repository");
        }
    }
}
