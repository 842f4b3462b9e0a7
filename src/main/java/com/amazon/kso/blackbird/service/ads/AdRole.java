package com.amazon.kso.blackbird.service.ads;

/**
 * The role an ad plays for its placement. toString (the constant's name) is the wire value of
 * "adRole" in ad requests and ad JSON. The priority orders a placement's cached ads, lowest first.
 */
public enum AdRole {
    MAIN(0),
    DEFAULT(2),
    BACKUP(1);

    private final int mPriority;

    AdRole(int priority) {
        mPriority = priority;
    }

    public String getStr() {
        return toString();
    }

    public int getPriority() {
        return mPriority;
    }
}
