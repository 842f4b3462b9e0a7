package com.amazon.weblab.mobile.cache;

import com.amazon.weblab.mobile.model.TreatmentAssignment;

import java.util.Collection;

/**
 * Told by a cache policy when cached treatments need fetching again.
 */
public interface ICacheRefresher {

    void refresh();

    void refreshTreatment(TreatmentAssignment assignment);

    void refreshTreatment(Collection<TreatmentAssignment> assignments);
}
