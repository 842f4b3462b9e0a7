/*
 * Defines the fixed set of configuration families, each giving a name, its property array, the
 * property that holds its sync interval and whether its manager initializes on a background
 * thread. Each instance adds itself to the list of all types and to the sync or async list as it
 * is constructed. ArcusManager uses the full list to create its managers and the count to size its
 * thread pool.
 */
package com.amazon.kso.blackbird.arcus;

import java.util.ArrayList;
import java.util.List;

public class ArcusManagerType {
    // The lists must be initialized before the instances below register themselves in them
    private static final List<ArcusManagerType> allArcusManagerTypes = new ArrayList<>();
    private static final List<ArcusManagerType> syncArcusManagerTypes = new ArrayList<>();
    private static final List<ArcusManagerType> asyncArcusManagerTypes = new ArrayList<>();

    /**
     * BLACKBIRD is created with async false, so ArcusManager.initialize runs it on the caller's
     * thread; APS and DEFAULT_AD run on the pool.
     */
    public static final ArcusManagerType BLACKBIRD = new ArcusManagerType(false, BlackbirdArcusManagedProperty.class);
    public static final ArcusManagerType APS = new ArcusManagerType(true, ApsArcusManagedProperty.class);
    public static final ArcusManagerType DEFAULT_AD = new ArcusManagerType(true, DefaultAdArcusManagedProperty.class);

    private final String name;
    private final boolean ASYNC;
    private final IArcusManagedProperty[] values;
    private final IArcusManagedProperty syncInterval;

    /**
     * Chooses by exact class comparison; any class other than the two checked falls into the
     * Blackbird branch.
     */
    ArcusManagerType(boolean async, Class arcusManagedProperty) {
        this.ASYNC = async;

        if (arcusManagedProperty.equals(ApsArcusManagedProperty.class)) {
            name = "Aps";
            values = ApsArcusManagedProperty.values();
            syncInterval = ApsArcusManagedProperty.APS_ARCUS_SYNC_INTERVAL_SECONDS;
        } else if (arcusManagedProperty.equals(DefaultAdArcusManagedProperty.class)) {
            name = "DefaultAd";
            values = DefaultAdArcusManagedProperty.values();
            syncInterval = DefaultAdArcusManagedProperty.DEFAULT_AD_ARCUS_SYNC_INTERVAL_SECONDS;
        } else {
            name = "Blackbird";
            values = BlackbirdArcusManagedProperty.values();
            syncInterval = BlackbirdArcusManagedProperty.ARCUS_SYNC_INTERVAL_SECONDS;
        }
        updateSyncAsyncTypes(ASYNC);
        allArcusManagerTypes.add(this);
    }

    /**
     * Returns the live registration list itself, not a copy.
     */
    public static List<ArcusManagerType> getAllArcusManagerTypes() {
        return allArcusManagerTypes;
    }

    public static int getArcusManagerTypesCount() {
        return allArcusManagerTypes.size();
    }

    public static List<ArcusManagerType> getAsyncArcusManagerTypes() {
        return asyncArcusManagerTypes;
    }

    public static List<ArcusManagerType> getSyncArcusManagerTypes() {
        return syncArcusManagerTypes;
    }

    /**
     * Adds this instance to exactly one of the two lists, chosen by the async flag.
     */
    private void updateSyncAsyncTypes(final boolean async) {
        (async ? asyncArcusManagerTypes : syncArcusManagerTypes).add(this);
    }

    public IArcusManagedProperty[] getArcusProperties() {
        return values;
    }

    public String getName() {
        return name;
    }

    public IArcusManagedProperty getSyncInterval() {
        return syncInterval;
    }

    public boolean isAsync() {
        return ASYNC;
    }
}
