/*
 * Gives reporting handlers duplicate checks, where each subclass supplies the event key and both
 * checks defer to the shared DedupeCache singleton. isDuplicateEvent works on any event, while
 * isDuplicateMerchImpression only considers events without an ad whose report metadata is marked
 * as merch.
 */
package com.amazon.kso.blackbird.clientEvents.handlers;

import android.content.Context;

import com.amazon.kso.blackbird.cache.dedupe.DedupeCache;
import com.amazon.kso.blackbird.clientEvents.handlers.reporting.BaseReportingHandler;
import com.amazon.kso.blackbird.jsEventsTracking.JSReportTaskGenerator;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.service.events.BaseEvent;

import org.apache.commons.lang.StringUtils;

public abstract class DedupeAwareHandler extends BaseReportingHandler {

  private static final Logger log = new Logger("kso.DedupeAwareHandler");

  public DedupeAwareHandler(final JSReportTaskGenerator aJSReportTaskGenerator) {
    super(aJSReportTaskGenerator);
  }

  /**
   * Supplies the key that isDuplicateEvent passes to DedupeCache, so each subclass decides which
   * fields make two events the same.
   */
  protected abstract String getUniqueEventIdentifier(final BaseEvent event);

  protected boolean isDuplicateEvent(final Context context, final BaseEvent event) {
    return DedupeCache.getInstance().isDuplicateEvent(context, event, getUniqueEventIdentifier(event));
  }

  protected boolean isDuplicateMerchImpression(final BaseEvent baseEvent, final long currentMillis) {

    if (baseEvent != null && baseEvent.getAd() == null) {
      String aNativeMerchString = baseEvent.getReportMetadata();

      if (!StringUtils.isEmpty(aNativeMerchString)) {
        // This is a plain substring test on the metadata text, not a JSON parse, so the marker
        // must appear with exactly this spacing and quoting to count as merch.
        if (!aNativeMerchString.contains("\"type\":\"merch\"")) {
          log.debug("[isDuplicateMerchImpression]", String.format("skipping event {type = %s} without type = \"merch\", baseEvent = %s",
              baseEvent.getClass().getSimpleName(), baseEvent.toString()));

          return false;
        }

        log.debug("[isDuplicateMerchImpression]", String.format("assumed MERCH, baseEvent = %s", baseEvent.toString()));

        return DedupeCache.getInstance().isDuplicateMerchImpression(aNativeMerchString, currentMillis);
      }
    }

    // A null event, an event that carries an ad, or empty metadata is never reported as a merch
    // duplicate.
    return false;
  }
}
