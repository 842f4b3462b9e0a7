package com.amazon.kso.blackbird.clientEvents.handlers.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import com.amazon.kso.blackbird.account.AmazonAccountManager;
import com.amazon.kso.blackbird.host.HostDriver;
import com.amazon.kso.blackbird.json.BlackbirdJsonProcessor;
import com.amazon.kso.blackbird.metrics.Metrics;
import com.amazon.kso.blackbird.service.IBlackbirdService;
import com.amazon.kso.blackbird.service.ads.BlackbirdAd;
import com.amazon.kso.blackbird.service.ads.adContexts.AppStoreAdRequestContext;
import com.amazon.kso.blackbird.service.ads.adContexts.EpgAdRequestContext;
import com.amazon.kso.blackbird.service.ads.adContexts.LauncherAdRequestContext;
import com.amazon.kso.blackbird.service.events.BaseEvent;
import com.amazon.kso.blackbird.service.events.GenericReportEvent;
import com.amazon.kso.blackbird.service.events.ads.SelectionReportEvent;
import com.amazon.kso.blackbird.service.events.ads.UserInteractionReportEvent;
import com.amazon.kso.blackbird.service.events.ads.UserInteractionType;
import com.amazon.kso.blackbird.service.events.miniDetails.MiniDetailReportEvent;
import com.amazon.kso.blackbird.service.events.miniDetails.VideoErrorReportEvent;
import com.amazon.kso.blackbird.service.events.miniDetails.VideoStateReportEvent;
import com.amazon.kso.blackbird.stub.StubMetricsService;
import com.amazon.kso.blackbird.stub.StubServer;
import com.amazon.kso.blackbird.util.RefreshUtils;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Events that carry no impression or click URL, reported through the bound service's reportEvents:
 * the reporting handler of each (context, event) pair runs the ad's event trackers or records its
 * counters before the event is queued.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsWithoutAdUrlTest {
    private static final String ACCOUNT = "amzn1.account.BLACKBIRDTEST";

    private final LauncherAdRequestContext launcher = new LauncherAdRequestContext(ACCOUNT, "ATVPDKIKX0DER", "US", false);
    private IBlackbirdService service;

    @Before
    public void bind() throws Exception {
        service = HostDriver.bindAdService(ACCOUNT);
    }

    /**
     * Selection, video state, video error and mini-detail events run the trackers their ad lists
     * for the event: each callback URL reaches the server and the event's PMET counter is recorded.
     */
    @Test
    public void adTrackersSendCallbacksAndCounters() throws Exception {
        BlackbirdAd ad = adWithCallbacks("selectionEnter", "miniDetailsVideoStart",
                "miniDetailsVideoErrorInvalidUrl", "minidetailRendered");
        service.reportEvents(launcher, Arrays.<BaseEvent>asList(
                new SelectionReportEvent(ad, true),
                new VideoStateReportEvent(ad, VideoStateReportEvent.State.START, 0, 0),
                new VideoErrorReportEvent(ad, VideoErrorReportEvent.ErrorType.INVALID_URL),
                new MiniDetailReportEvent(ad, true, 0)));

        for (String event : new String[] {"selectionEnter", "miniDetailsVideoStart",
                "miniDetailsVideoErrorInvalidUrl", "minidetailRendered"}) {
            awaitRequest("/callback/" + event);
        }
        String metrics = flushedMetrics("selectionEnter:US:Launcher.Home.Inline.1=1");
        assertTrue(metrics, metrics.contains("[miniDetailsVideoStart=1"));
    }

    /** Once the account is removed, an ad's tracker still sends its callback, counted under marketplace "Other". */
    @Test
    public void trackersRunWithoutAccountInfo() throws Exception {
        AmazonAccountManager.getInstance(RuntimeEnvironment.getApplication()).notifyAccountRemoved();
        service.reportEvents(launcher, Arrays.<BaseEvent>asList(new SelectionReportEvent(adWithCallbacks("selectionEnter"), true)));
        awaitRequest("/callback/selectionEnter");
        flushedMetrics("eventprocessorexecuted:Other:url:selectionEnter=1");
    }

    /**
     * A content click sets the refresh trigger; generic events of the launcher and the app store
     * and an EPG selection (the default handler) are counted by context and event.
     */
    @Test
    public void otherEventsAreCountedByContextAndEvent() throws Exception {
        RefreshUtils.setRefreshTrigger(null);
        service.reportEvents(launcher, Arrays.<BaseEvent>asList(
                new UserInteractionReportEvent(null, "rowTitle='Recents'", UserInteractionType.CONTENT_CLICK),
                new GenericReportEvent(null, "focus")));
        service.reportEvents(new AppStoreAdRequestContext(ACCOUNT, "ATVPDKIKX0DER", "US"),
                Arrays.<BaseEvent>asList(new GenericReportEvent(null, "focus")));
        service.reportEvents(new EpgAdRequestContext(), Arrays.<BaseEvent>asList(new SelectionReportEvent(null, true)));

        assertEquals("ContentClick", RefreshUtils.getRefreshTrigger(RuntimeEnvironment.getApplication()));
        String metrics = flushedMetrics("reportevent:EpgAdRequestContext:SelectionReportEvent=1");
        assertTrue(metrics, metrics.contains("reportevent:LauncherAdRequestContext:GenericReportEvent=1"));
        assertTrue(metrics, metrics.contains("reportevent:AppStoreAdRequestContext:GenericReportEvent=1"));
    }

    /** A launcher ad whose event trackers request /callback/EVENT on the stand-in server for each event given. */
    private static BlackbirdAd adWithCallbacks(String... events) throws Exception {
        JSONObject trackers = new JSONObject();
        for (String event : events) {
            JSONArray urls = new JSONArray().put(new JSONObject().put("name", event)
                    .put("url", "http://127.0.0.1:" + System.getProperty(StubServer.PORT) + "/callback/" + event));
            trackers.put(event, new JSONArray().put(new JSONObject().put("type", "url")
                    .put("params", new JSONObject().put("urls", urls.toString()))));
        }
        return BlackbirdJsonProcessor.getObjectMapper().readValue(new JSONObject().put("type", "LauncherAd")
                .put("placementName", "Launcher.Home.Inline.1").put("adId", "ad1")
                .put("additionalAviaryMetadataJsonString", new JSONObject().put("eventTrackers", trackers).toString())
                .toString(), BlackbirdAd.class);
    }

    private static StubServer.Request awaitRequest(String path) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (StubServer.Request request : StubServer.requests()) {
                if (request.path.equals(path)) {
                    return request;
                }
            }
            HostDriver.idle(100);
        }
        fail("no request for " + path + " in " + StubServer.requests());
        return null;
    }

    /** Flushes the recorded metrics and waits until the metrics service has received the one named. */
    private static String flushedMetrics(String expected) throws Exception {
        Metrics.flush();
        for (int i = 0; i < 100 && !StubMetricsService.received().toString().contains(expected); i++) {
            HostDriver.idle(50);
        }
        String received = StubMetricsService.received().toString();
        assertTrue(received, received.contains(expected));
        return received;
    }
}
