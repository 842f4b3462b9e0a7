package com.amazon.weblab.mobile.model;

/**
 * This object captures customer level details which could be supplied to weblab
 *
 */
public class CustomerInfo {
    /**
     * Empty input is stored as null, so "" and null compare and hash alike.
     */
    private volatile String mDirectedId = null;

    /**
     * Creates a customer info object
     */
    public CustomerInfo(String directedId)
    {
        setDirectedId(directedId);
    }

    /**
     * Determines if another object is logically equal to this one.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CustomerInfo)) return false;
        CustomerInfo l = (CustomerInfo) o;
        if (mDirectedId == null) return (l.mDirectedId == null);
        else return mDirectedId.equals(l.mDirectedId);
    }

    /**
     * Returns the directedId present in this CustomerInfo
     */
    public String getDirectedId() {
        return mDirectedId;
    }

    /**
     * Returns a hash code for this object.
     */
    @Override
    public int hashCode() {
        // A null id hashes to 31; otherwise the result is 31 plus the string hash, wrapping on
        // overflow.
        int result = 1;
        result = 31 * result + (mDirectedId == null ? 0 : mDirectedId.hashCode());
        return result;
    }

    /**
     * set the directed id. no constraints imposed on length or format.
     * empty string is treated same as if NULL is supplied
     */
    public void setDirectedId(final String directedId) {
        // The constructor also goes through this setter, so every instance holds either null or a
        // non-empty id.
        if (directedId == null || directedId.isEmpty())
        {
            this.mDirectedId = null;
        }
        else
        {
            this.mDirectedId = directedId;
        }
    }
}
