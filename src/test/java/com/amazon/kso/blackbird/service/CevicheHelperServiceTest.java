/*
 * Binds CevicheHelperService and talks to it through Messages. A message with what 1 asks for the
 * device attributes and is answered on replyTo with the same what and a JSON string. A message
 * with what 2 carries a third-party event, and the test waits until the stub server records that
 * event's impression pixel. Setup syncs remote configuration; teardown removes the 3P reporting
 * flag from the shared config map.
 */
package com.amazon.kso.blackbird.service;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.amazon.kso.blackbird.arcus.ArcusManager;
import com.amazon.kso.blackbird.arcus.ArcusManagerType;
import com.amazon.kso.blackbird.arcus.BlackbirdArcusManagedProperty;
import com.amazon.kso.blackbird.host.HostDriver;
import com.amazon.kso.blackbird.stub.StubServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * CevicheHelperService as the Ceviche client uses it: bound, then sent Messages through the
 * returned Messenger.
 */
@RunWith(RobolectricTestRunner.class)
public class CevicheHelperServiceTest {
    /**
     * Replies are collected on the main looper, the same thread HostDriver.idle runs.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Message> replies = new ArrayList<>();
    private Messenger service;

    @Before
    public void bind() throws Exception {
        // Sets the stub port property only when it is absent, keeping a value already set in this
        // JVM.
        System.getProperties().putIfAbsent(StubServer.PORT, "0");
        HostDriver.installStandIns();
        HostDriver.syncRemoteConfiguration(context);
        StubServer.clearRequests();
        Intent intent = new Intent(context, CevicheHelperService.class);
        // The Messenger wraps the binder from onBind; send hands Messages straight to the service.
        service = new Messenger(Robolectric.buildService(CevicheHelperService.class, intent).create().get().onBind(intent));
    }

    @After
    public void restoreSettings() {
        // Removed rather than set to false, so the property is left unset as it was before the
        // test.
        ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getCurrentConfigMap()
                .remove(BlackbirdArcusManagedProperty.POWDER_THREEP_REPORTING_ENABLED);
    }

    @Test
    public void deviceAttributesRequestIsAnsweredWithTheirJson() throws Exception {
        // what 1 requests device attributes.
        Message request = Message.obtain(null, 1);
        // Each reply is copied with Message.obtain, because the looper recycles the original once
        // handleMessage returns.
        request.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                replies.add(Message.obtain(msg));
            }
        });
        service.send(request);
        // Lets the service handle the request and post its reply on the main looper.
        HostDriver.idle(300);

        assertEquals(1, replies.size());
        // The reply reuses the request's what.
        assertEquals(1, replies.get(0).what);
        JSONObject attributes = new JSONObject(replies.get(0).getData().getString("GET_DEVICE_ATTRIBUTES_REQUEST_RESPONSE"));
        // deviceType is Build.MODEL, and sha1UDID has 40 characters, the length of a SHA-1 hex
        // digest.
        assertEquals(Build.MODEL, attributes.getString("deviceType"));
        assertEquals(40, attributes.getString("sha1UDID").length());
    }

    @Test
    public void adImpressionEventReachesTheServerThroughTheQueue() throws Exception {
        // Third-party reporting is enabled only for this test; teardown removes the flag.
        ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getCurrentConfigMap()
                .put(BlackbirdArcusManagedProperty.POWDER_THREEP_REPORTING_ENABLED, true);
        String stub = "http://127.0.0.1:" + System.getProperty(StubServer.PORT);
        // A single DFA provider whose impression URL and script both point at the stub server.
        JSONObject provider = new JSONObject().put("type", "DFA").put("providerName", "DFA")
                .put("impressionURL", stub + "/pixel/3p-impression?adId=cev-ad-1")
                .put("JSFileURL", stub + "/scripts/thirdPartyReporting.js");
        // reportingMetadata is a JSON string inside the event, not a nested object; placementName
        // is left empty.
        JSONObject event = new JSONObject().put("cev_event_name", "AdImpression").put("placementName", "")
                .put("adId", "cev-ad-1").put("creativeId", "cev-creative-1")
                .put("reportingMetadata", new JSONObject().put("ThreePProviders", new JSONArray().put(provider)).toString());
        Bundle data = new Bundle();
        data.putString("thirdPartyEventString", event.toString());
        // what 2 carries the event under the bundle key thirdPartyEventString.
        Message message = Message.obtain(null, 2);
        message.setData(data);
        service.send(message);

        // Polls up to 200 rounds of 100 ms for a request whose path equals the provider's pixel
        // path, then checks its ad id.
        for (int i = 0; i < 200; i++) {
            for (StubServer.Request request : StubServer.requests()) {
                if (request.path.equals("/pixel/3p-impression")) {
                    assertEquals("adId=cev-ad-1", request.query);
                    return;
                }
            }
            HostDriver.idle(100);
        }
        fail("no 3P impression in " + StubServer.requests());
    }
}
