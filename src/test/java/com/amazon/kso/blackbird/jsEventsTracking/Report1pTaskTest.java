/*
 * Runs one impression through the first-party JavaScript reporting path. The stub server, Metrics,
 * MinervaMetrics and the remote properties are set up first, and the test polls until the JS
 * reporting URL points at the loopback server. It then builds a JSExecutor from the same parts the
 * queue manager uses. An ad parsed from JSON, wrapped in an ImpressionReportEvent with a launcher
 * request context, is turned into a Report1pTask by JSReportTaskGenerator and run on the test
 * thread. Afterwards the server must have served the script and received the impression URL, and
 * the task must report success.
 */
package com.amazon.kso.blackbird.jsEventsTracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import com.amazon.kindle.kso.metrics.thirdpartytracking.DeviceAttributesJSAPI;
import com.amazon.kindle.kso.metrics.thirdpartytracking.JSExecutor;
import com.amazon.kso.blackbird.arcus.ArcusManager;
import com.amazon.kso.blackbird.arcus.ArcusManagerType;
import com.amazon.kso.blackbird.blackbirdQueues.BlackbirdQueueEvent;
import com.amazon.kso.blackbird.clientEvents.handlers.reporting.ReportingUtils;
import com.amazon.kso.blackbird.host.HostDriver;
import com.amazon.kso.blackbird.json.BlackbirdJsonProcessor;
import com.amazon.kso.blackbird.metrics.Metrics;
import com.amazon.kso.blackbird.minerva.MinervaMetrics;
import com.amazon.kso.blackbird.service.ads.BlackbirdAd;
import com.amazon.kso.blackbird.service.ads.adContexts.LauncherAdRequestContext;
import com.amazon.kso.blackbird.service.events.ads.ImpressionReportEvent;
import com.amazon.kso.blackbird.stub.StubServer;
import com.amazon.kso.blackbird.util.Utils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Report1pTaskTest {

    /**
     * An impression runs through Report1pTask and JSExecutor: the 1P script the settings name is
     * fetched from the stand-in server and requests the ad's impression URL there.
     */
    @Test
    public void impressionIsReportedByTheFirstPartyScript() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Set to port 0 every time here, unlike the other tests; the impressionUrl below is built
        // from this property's value when it is read later.
        System.setProperty(StubServer.PORT, "0");
        HostDriver.installStandIns();
        StubServer.clearRequests();
        Metrics.init(context);
        MinervaMetrics.init(context);
        ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).syncProperties(context, true);
        // Polls up to 100 times at 50 ms, about 5 s, for the synced script URL to switch to the
        // loopback server; if it never does, the assert below fails and shows the last URL seen.
        for (int i = 0; i < 100 && !ReportingUtils.getArcusJSReportingUrl().startsWith("http://127.0.0.1"); i++) {
            Thread.sleep(50);
        }
        String scriptUrl = ReportingUtils.getArcusJSReportingUrl();
        assertTrue(scriptUrl, scriptUrl.startsWith("http://127.0.0.1:"));

        // Wired as BlackbirdQueueManager.initializeJsTaskGenerator does.
        ObjectMapper mapper = BlackbirdJsonProcessor.getObjectMapper();
        EventsDataSourceImpl eventsDataSource = new EventsDataSourceImpl(mapper);
        DebugLogUtilImpl debugLogUtil = new DebugLogUtilImpl();
        DeviceAttributesJSAPI deviceAttributes = new DeviceAttributesJSAPI(new DeviceAttributesImpl(context));
        JSExecutor jsExecutor = new JSExecutor(mapper, Utils.getPmetUtil(), deviceAttributes, new DeviceTimeSourceImpl(),
                eventsDataSource, debugLogUtil);
        // The device data a script asks for is there before any marketplace is stored
        assertEquals(Build.MODEL, deviceAttributes.getDeviceAttribute("product_model"));
        // The impression URL targets the stub server's /imp path, so the request the script makes
        // can be found in the server's request log.
        BlackbirdAd ad = mapper.readValue("{\"type\":\"LauncherAd\",\"placementName\":\"launcher\",\"impressionUrl\":"
                + "\"http://127.0.0.1:" + System.getProperty(StubServer.PORT) + "/imp?adId=ad1\"}", BlackbirdAd.class);
        BlackbirdQueueEvent event = new BlackbirdQueueEvent(new ImpressionReportEvent(ad),
                new LauncherAdRequestContext("account", "ATVPDKIKX0DER", "US", false));
        // get1PTasks gets a one-event list and the script URL, so its first element is that
        // event's task; the cast throws ClassCastException if the generator returns another task
        // type.
        Report1pTask task = (Report1pTask) JSReportTaskGenerator.getInstance(jsExecutor, eventsDataSource,
                new ScriptDownloader(), debugLogUtil, mapper)
                .get1PTasks(Collections.singletonList(event), null, scriptUrl).get(0);
        // No wait follows, so the checks below rely on performInBackground having finished the
        // script run and the impression request by the time it returns.
        task.performInBackground();

        // Matching on the log's string form checks method and path together, e.g. "GET
        // /imp?adId=ad1".
        String requests = StubServer.requests().toString();
        assertTrue(requests, requests.contains("GET /scripts/firstPartyReporting.js"));
        assertTrue(requests, requests.contains("GET /imp?adId=ad1"));
        assertTrue(task.reportSuccess);
    }
}
