/*
 * Declares a weblab client's operations. Weblabs are added with a default version and read back by
 * name as IMobileWeblab, and a treatment can be locked and unlocked per weblab. The session,
 * marketplace and directed id are set and read. update either blocks and throws
 * MobileWeblabException, or returns a Future<Boolean>, as cleanUpUnregisteredWeblabs does.
 */
package com.amazon.weblab.mobile;

import com.amazon.weblab.mobile.model.MobileWeblabException;
import com.amazon.weblab.mobile.settings.IMobileWeblabClientAttributes;
import com.amazon.weblab.mobile.settings.IMobileWeblabRuntimeConfiguration;

import java.util.concurrent.Future;

/**
 * A client that keeps the treatments of the registered weblabs of one application.
 */
public interface IMobileWeblabClient {

    void addWeblab(String weblabName, String defaultVersion);

    Future<Boolean> cleanUpUnregisteredWeblabs();

    String getDirectedId();

    IMobileWeblabClientAttributes getIMobileWeblabClientAttributes();

    IMobileWeblabRuntimeConfiguration getIMobileWeblabRuntimeConfiguration();

    String getMarketplace();

    String getSession();

    IMobileWeblab getWeblab(String weblabName);

    boolean isWeblabLocked(String weblab);

    void lockWeblab(String weblab, String treatment);

    void setDirectedId(String directedId);

    void setMarketplaceId(String marketplaceId);

    void setSessionAndMarketplaceId(String sessionId, String marketplaceId);

    void setSessionId(String sessionId);

    void unlockWeblab(String weblab);

    boolean update() throws MobileWeblabException;

    Future<Boolean> updateAsync();
}
