/*
 * Supplies one client's runtime settings. The directory is fixed at construction. The endpoint,
 * repository type and the two start-up switches can be changed through setters. The cache policy
 * type, parallelism and TTL come fixed from their getters. The same object serves both as the
 * runtime configuration and as the cache configuration that picks the repository form.
 */
package com.amazon.weblab.mobile.settings;

import com.amazon.weblab.mobile.cache.ICachePolicy;
import com.amazon.weblab.mobile.repository.RepositoryType;

/**
 * Runtime settings of a client. By default it keeps a FILE repository whose fetched treatments
 * stay valid for a day, and neither updates nor cleans up at start.
 */
public class MobileWeblabRuntimeConfiguration implements IMobileWeblabRuntimeConfiguration, ICacheConfiguration {

    private final String mDirectory;
    private MobileWeblabServiceEndpoint mEndpoint = MobileWeblabServiceEndpoint.PROD;
    private RepositoryType mRepositoryType = RepositoryType.FILE;
    /**
     * Both start-up switches start false, as Java initialises boolean fields, until their setters
     * are called.
     */
    private boolean mCleanUpAtInitEnabled;
    private boolean mUpdateAtInitEnabled;

    /**
     * @param directory the directory the repository is saved in
     */
    public MobileWeblabRuntimeConfiguration(String directory) {
        mDirectory = directory;
    }

    @Override
    public ICachePolicy.Type getCachePolicy() {
        return ICachePolicy.Type.TTL;
    }

    @Override
    public String getDirectory() {
        return mDirectory;
    }

    @Override
    public MobileWeblabServiceEndpoint getEndpoint() {
        return mEndpoint;
    }

    @Override
    public int getMaxDegreeOfParallelism() {
        // Always 1; no setter or field can change it.
        return 1;
    }

    @Override
    public RepositoryType getRepositoryType() {
        return mRepositoryType;
    }

    @Override
    public long getTtl() {
        // 24 × 60 × 60 × 1000 = 86,400,000 ms; the L on the first factor makes the whole product a
        // long.
        return 24L * 60 * 60 * 1000;
    }

    @Override
    public boolean isCleanUpAtInitEnabled() {
        return mCleanUpAtInitEnabled;
    }

    @Override
    public boolean isUpdateAtInitEnabled() {
        return mUpdateAtInitEnabled;
    }

    public void setCleanUpAtInitEnabled(boolean cleanUpAtInitEnabled) {
        mCleanUpAtInitEnabled = cleanUpAtInitEnabled;
    }

    public void setEndpoint(MobileWeblabServiceEndpoint endpoint) {
        mEndpoint = endpoint;
    }

    public void setRepositoryType(RepositoryType repositoryType) {
        mRepositoryType = repositoryType;
    }

    public void setUpdateAtInitEnabled(boolean updateAtInitEnabled) {
        mUpdateAtInitEnabled = updateAtInitEnabled;
    }
}
