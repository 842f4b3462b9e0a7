/*
 * Wraps a lazy JSON inflator so that each assignment attribute is read only when first asked for.
 * Every getter checks its own flag. On the first call it fetches the value for this weblab through
 * the inflator, stores it in the field inherited from TreatmentAssignment, and returns that field
 * from then on.
 */
package com.amazon.weblab.mobile.model;

import android.util.Log;

import com.amazon.weblab.mobile.repository.LazyJSONKeys;
import com.amazon.weblab.mobile.repository.LazyParser;

import org.json.JSONException;

/**
 * This is the implementation of the Treatment Assignment for a weblab read with a Lazy-Loading JSON parser
 */
public class LazyTreatmentAssignment extends TreatmentAssignment {

    private LazyParser.Inflator mInflator;
    /**
     * There is one flag per getter, and true means the matching field is settled whether or not
     * the read succeeded.
     */
    boolean mCanTriggerInflated;
    boolean mDateModifiedInflated;
    boolean mKeepInCacheInflated;
    boolean mLockedInflated;
    boolean mSuggestedExpirationInflated;
    boolean mTreatmentInflated;
    boolean mVersionInflated;


    public LazyTreatmentAssignment(String weblabName, LazyParser.Inflator inflator) {
        super(weblabName);
        this.mInflator = inflator;
    }

    @Override
    public boolean canTrigger() {
        if (!mCanTriggerInflated) {
            try {
                // Looks the value up by mWeblab and a LazyJSONKeys key; on JSONException the field
                // keeps whatever value it already held and the error is logged under the tag MWAC.
                mCanTrigger = mInflator.getBool(mWeblab, LazyJSONKeys.CAN_TRIGGER);
            } catch (JSONException e) {
                Log.e("MWAC", "canTrigger Exception", e);
            } finally {
                // This is set in finally, so a failed read is not retried: later calls return the
                // cached field without calling the inflator or logging again.
                mCanTriggerInflated = true;
            }
        }
        return mCanTrigger;
    }

    @Override
    public Long getDateModified() {
        if (!mDateModifiedInflated) {
            try {
                // getLong yields a long, which is boxed into the Long field.
                mDateModified = mInflator.getLong(mWeblab, LazyJSONKeys.DATE_MODIFIED);
            } catch (JSONException e) {
                Log.e("MWAC", "getDateModified Exception", e);
            } finally {
                mDateModifiedInflated = true;
            }
        }
        return mDateModified;
    }

    @Override
    public long getKeepInCacheDateInMillis() {
        if (!mKeepInCacheInflated) {
            try {
                mKeepInCacheDateInMillis = mInflator.getLong(mWeblab, LazyJSONKeys.KEEP_IN_CACHE);
            } catch (JSONException e) {
                Log.e("MWAC", "getKeepInCacheDateInMillis Exception", e);
            } finally {
                mKeepInCacheInflated = true;
            }
        }
        return mKeepInCacheDateInMillis;
    }

    @Override
    public Long getSuggestedExpiration() {
        if (!mSuggestedExpirationInflated) {
            try {
                mSuggestedExpiration = mInflator.getLong(mWeblab, LazyJSONKeys.SUGGESTED_EXPIRATION);
            } catch (JSONException e) {
                Log.e("MWAC", "getSuggestedExpiration Exception", e);
            } finally {
                mSuggestedExpirationInflated = true;
            }
        }
        return mSuggestedExpiration;
    }

    @Override
    public String getTreatment() {
        if (!mTreatmentInflated) {
            try {
                // Treatment and version are read with getString, while the two boolean getters use
                // getBool and the three timestamp getters use getLong.
                mTreatment = mInflator.getString(mWeblab, LazyJSONKeys.TREATMENT);
            } catch (JSONException e) {
                Log.e("MWAC", "getTreatment Exception", e);
            } finally {
                mTreatmentInflated = true;
            }
        }
        return mTreatment;
    }

    @Override
    public String getVersion() {
        if (!mVersionInflated) {
            try {
                mVersion = mInflator.getString(mWeblab, LazyJSONKeys.VERSION);
            } catch (JSONException e) {
                Log.e("MWAC", "getVersion Exception", e);
            } finally {
                mVersionInflated = true;
            }
        }
        return mVersion;
    }

    @Override
    public boolean isLocked() {
        if (!mLockedInflated) {
            try {
                mLocked = mInflator.getBool(mWeblab, LazyJSONKeys.IS_LOCKED);
            } catch (JSONException e) {
                Log.e("MWAC", "isLocked Exception", e);
            } finally {
                mLockedInflated = true;
            }
        }
        return mLocked;
    }
}
