/*
 * Holds one weblab's assignment in protected fields that the getters return unchanged, with no
 * checks. The public constructor sets every value except the lock, which starts false and changes
 * only through setLocked. setKeepInCacheDateInMillis is the one other mutator.
 */
package com.amazon.weblab.mobile.model;

/**
 * The treatment assigned to one weblab, with its version and dates. Subclasses read the values
 * from a saved form and override the getters.
 */
public class TreatmentAssignment {

    protected String mWeblab;
    protected String mTreatment;
    protected String mVersion;
    /**
     * Milliseconds; zero for a default that never came from the service.
     */
    protected Long mDateModified;
    /**
     * Both dates are boxed, so either may be null. The keep-in-cache time below is primitive and
     * reads zero when unset.
     */
    protected Long mSuggestedExpiration;
    protected boolean mCanTrigger;
    protected long mKeepInCacheDateInMillis;
    /**
     * Not a constructor argument, so code that copies an assignment must carry it over with
     * setLocked, as FileRepository does.
     */
    protected boolean mLocked;

    /**
     * Leaves every value but the name unset: null strings and dates, false flags, zero
     * keep-in-cache time.
     */
    protected TreatmentAssignment(String weblabName) {
        mWeblab = weblabName;
    }

    public TreatmentAssignment(String weblabName, String treatment, String version, Long dateModified,
                               Long suggestedExpiration, boolean canTrigger, long keepInCacheDateInMillis) {
        this(weblabName);
        mTreatment = treatment;
        mVersion = version;
        mDateModified = dateModified;
        mSuggestedExpiration = suggestedExpiration;
        mCanTrigger = canTrigger;
        mKeepInCacheDateInMillis = keepInCacheDateInMillis;
    }

    public boolean canTrigger() {
        return mCanTrigger;
    }

    public Long getDateModified() {
        return mDateModified;
    }

    public long getKeepInCacheDateInMillis() {
        return mKeepInCacheDateInMillis;
    }

    public Long getSuggestedExpiration() {
        return mSuggestedExpiration;
    }

    public String getTreatment() {
        return mTreatment;
    }

    public String getVersion() {
        return mVersion;
    }

    public String getWeblabName() {
        return mWeblab;
    }

    public boolean isLocked() {
        return mLocked;
    }

    public void setKeepInCacheDateInMillis(long keepInCacheDateInMillis) {
        mKeepInCacheDateInMillis = keepInCacheDateInMillis;
    }

    public void setLocked(boolean locked) {
        mLocked = locked;
    }
}
