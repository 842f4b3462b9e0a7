package com.amazon.weblab.mobile.cache;

import com.amazon.weblab.mobile.model.TreatmentAssignment;

/**
 * Makes the cache policy a configuration names.
 */
public final class CachePolicyFactory {

    private CachePolicyFactory() {
    }

    /**
     * @param type the policy
     * @param ttl  milliseconds a fetched assignment stays valid under TTL
     */
    public static ICachePolicy createCachePolicy(ICachePolicy.Type type, long ttl) {
        return new AgePolicy(type == ICachePolicy.Type.TTL ? ttl : Long.MAX_VALUE);
    }

    /**
     * Valid while the assignment is younger than the limit. Defaults (date zero) never came from
     * the service, so they do not expire.
     */
    private static final class AgePolicy implements ICachePolicy {
        private final long mMaxAge;
        private volatile ICacheRefresher mListener;

        AgePolicy(long maxAge) {
            mMaxAge = maxAge;
        }

        @Override
        public boolean isValid(TreatmentAssignment assignment) {
            Long dateModified = assignment.getDateModified();
            if (dateModified == null || dateModified == 0
                    || System.currentTimeMillis() - dateModified < mMaxAge) {
                return true;
            }
            if (mListener != null) {
                mListener.refreshTreatment(assignment);
            }
            return false;
        }

        @Override
        public void setListener(ICacheRefresher listener) {
            mListener = listener;
        }
    }
}
