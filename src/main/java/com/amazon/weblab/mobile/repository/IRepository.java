package com.amazon.weblab.mobile.repository;

import com.amazon.weblab.mobile.model.CustomerInfo;
import com.amazon.weblab.mobile.model.MobileWeblabException;
import com.amazon.weblab.mobile.model.SessionInfo;
import com.amazon.weblab.mobile.model.TreatmentAssignment;

import java.util.Map;

/**
 * The treatment assignments of one client in memory, saved to and restored from its directory.
 */
public interface IRepository {

    void clear();

    /**
     * True when the weblab has an assignment that the cache policy still accepts.
     */
    boolean containsValidatedWeblab(String weblabName);

    /**
     * The repository to restore from when this one fails to, or null when there is none.
     */
    IRepository getFailsafeRepository();

    SessionInfo getSessionInfo();

    TreatmentAssignment getTreatmentAssignment(String weblabName);

    /**
     * True when a saved repository exists.
     */
    boolean hasBackup();

    void pushAll(Map<String, TreatmentAssignment> assignments, CustomerInfo customerInfo);

    /**
     * Replaces the content with the saved one.
     */
    void restore() throws MobileWeblabException;

    void save() throws MobileWeblabException;

    void setApplicationVersion(String applicationVersion);

    void setSessionInfo(SessionInfo sessionInfo);

    /**
     * Marks the weblab's assignment as in use now.
     */
    void updateKeepInCacheDateInMillis(String weblabName);
}
