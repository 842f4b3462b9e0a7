package com.amazon.kso.blackbird.clientEvents.handlers.reporting;

import android.content.Context;

import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueEvent;
import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueManager;
import com.amazon.kso.blackbird.blackbirdQueues.NetworkTask;
import com.amazon.kso.blackbird.jsEventsTracking.JSReportTaskGenerator;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.service.ads.adContexts.AdRequestContext;
import com.amazon.kso.blackbird.service.events.BaseEvent;
import com.amazon.kso.blackbird.service.events.ads.UserInteractionReportEvent;
import com.amazon.kso.blackbird.service.events.ads.UserInteractionType;
import com.amazon.kso.blackbird.util.AdRefreshTrigger;
import com.amazon.kso.blackbird.util.RefreshUtils;
import com.amazon.kso.blackbird.util.Utils;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * This class handles user interaction reporting events. While the screen is on, content clicks outside
 * ad rows and tab switches are recorded as the latest ad refresh trigger.
 */
public class UserInteractionReportingHandler extends BaseReportingHandler {

    private static final Logger log = new Logger("kso.UserInteractionReportingHandler");

    private final Context mContext;
    /**
     * Constructor to set the task generator and the context used to read the screen state.
     */
    public UserInteractionReportingHandler(final JSReportTaskGenerator jsReportTaskGenerator, final Context context) {
        super(jsReportTaskGenerator);
        this.mContext = context;
    }

    /*
     Ad rows are recognised by their row title in the event metadata.
     */
    private boolean isAdEvent(final UserInteractionReportEvent userInteractionReportEvent){
        // Matches by substring in the raw metadata text. Blank metadata counts as not an ad row,
        // so a content click without metadata becomes a refresh trigger.
        return StringUtils.isNotBlank(userInteractionReportEvent.getEventMetadata())
                && (userInteractionReportEvent.getEventMetadata().contains("rowTitle='Banner advertisement")
                || userInteractionReportEvent.getEventMetadata().contains("rowTitle='Sponsored'"));
    }

    /**
     * Package-private and non-final, so a subclass in this package can override the screen state.
     */
    String getCurrentScreenState() {
        return Utils.getDeviceScreenState(mContext);
    }

    @Override
    protected boolean isValidInput(final AdRequestContext adRequestContext, final BaseEvent baseEvent) {
        return adRequestContext != null && baseEvent != null;
    }

    @Override
    protected boolean preProcessEvent(final AdRequestContext adRequestContext, final BaseEvent baseEvent,
            final BlackbirdQueueManager blackbirdQueueManager) {
        // Assumes only UserInteractionReportEvent reaches this handler; any other type throws
        // ClassCastException.
        final UserInteractionReportEvent userInteractionReportEvent = (UserInteractionReportEvent) baseEvent;
        // The screen state is fetched here and again below, each time through
        // Utils.getDeviceScreenState.
        log.debug("preProcessEvent", "User interaction event received: "+userInteractionReportEvent.getUserInteractionType() + ", screen status: "+getCurrentScreenState());

        // refresh triggers are only tracked while the screen is on
        if(!getCurrentScreenState().equals("SCREEN_ON")){
            return !Utils.isBlockedForReporting(baseEvent, adRequestContext);
        }

        /*
        Now we will check if it's any of the events that could trigger ads refresh and then set trigger info to refresh tracker.
         */
        final UserInteractionType interactionType = userInteractionReportEvent.getUserInteractionType();
        AdRefreshTrigger refreshTrigger;
        //1. Content click that is not on an ad row.
        if (interactionType.equals(UserInteractionType.CONTENT_CLICK) && !isAdEvent(userInteractionReportEvent)){
            refreshTrigger = AdRefreshTrigger.CONTENT_CLICK;
            RefreshUtils.setRefreshTrigger(refreshTrigger.toString());
        }
        //2. Tab switch.
        else if (interactionType.equals(UserInteractionType.SWITCH_TAB)){
            refreshTrigger = AdRefreshTrigger.TAB_SWTICH;
            RefreshUtils.setRefreshTrigger(refreshTrigger.toString());
        }
        // The trigger is set before the block check, so a blocked event still updates the refresh
        // trigger.
        return !Utils.isBlockedForReporting(baseEvent, adRequestContext);
    }

    /*
      Return empty list of NetworkTask as in this handler we don't trigger any event reporting tasks.
     */
    @Override
    public List<NetworkTask> getJavaReportTask(final BlackbirdQueueEvent blackbirdQueueEvent,
            final BlackbirdQueueManager blackbirdQueueManager) {
        return Collections.emptyList();
    }
}
