package com.amazon.weblab.mobile.model;

/**
 * This object captures session level details which would be supplied to MWAC
 *
 */
public final class SessionInfo {

    private String mMarketplaceId;
    private String mSessionId;

    /**
     * Creates a session info object from an existing one
     */
    public SessionInfo(SessionInfo source)
    {
        // Copying runs the same checks. A null source throws NullPointerException when its fields
        // are read.
        this(source.mSessionId, source.mMarketplaceId);
    }

    /**
     * Returns new SessionInfo object
     *
     * @param sessionId Non-empty session identifier
     * @param marketplaceId Non-empty marketplace identifier
     */
    public SessionInfo(String sessionId, String marketplaceId)
    {
        // The session id is checked first, so when both ids are invalid the session error is the
        // one thrown.
        setSessionId(sessionId);
        setMarketplaceId(marketplaceId);
    }

    /**
     * After construction both fields are always non-null and non-empty, which equals relies on.
     */
    private void setMarketplaceId(final String id)
    {
        if (id == null)
        {
            throw new IllegalArgumentException("Marketplace can't be null");
        }

        if (id.isEmpty())
        {
            throw new IllegalArgumentException("Marketplace can't be empty");
        }

        mMarketplaceId = id;
    }

    private void setSessionId(final String id)
    {
        if (id == null)
        {
            throw new IllegalArgumentException("Session can't be null");
        }

        if (id.isEmpty())
        {
            throw new IllegalArgumentException("Session can't be empty");
        }

        mSessionId = id;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean equals(Object o)
    {
        if (o instanceof SessionInfo)
        {
            SessionInfo other = (SessionInfo)o;
            return
                    other.mMarketplaceId.equals(this.mMarketplaceId) &&
                    other.mSessionId.equals(this.mSessionId);
        }
        return false;
    }

    /**
     * Returns a marketplace identifier
     */
    public final String getMarketplaceId()
    {
        return mMarketplaceId;
    }

    /**
     * Returns a session identifier
     */
    public final String getSessionId()
    {
        return mSessionId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int hashCode()
    {
        // This computes 31 * (31 + marketplace hash) + session hash, over the same fields that
        // equals compares.
        return
                31 * (31 + (mMarketplaceId == null ? 0 : mMarketplaceId.hashCode())) +
                (mSessionId == null ? 0 : mSessionId.hashCode());
    }
}
