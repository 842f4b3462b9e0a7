package com.amazon.kso.blackbird.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.amazon.kso.blackbird.arcus.ApsArcusManagedProperty;
import com.amazon.kso.blackbird.arcus.ArcusManager;
import com.amazon.kso.blackbird.arcus.ArcusManagerType;
import com.amazon.kso.blackbird.host.HostDriver;
import com.amazon.kso.blackbird.stub.StubMetricsService;
import com.amazon.kso.blackbird.stub.StubServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * GetBidService as a client app uses it: bound, then sent a Message with a bid request Bundle and a
 * replyTo Messenger; the bid endpoint is the stand-in server's once the APS remote configuration is
 * synced.
 */
@RunWith(RobolectricTestRunner.class)
public class GetBidServiceTest {
    /**
     * Replies are handled on the main looper; only each reply's data Bundle is kept.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Bundle> replies = new ArrayList<>();
    private final Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            replies.add(msg.getData());
        }
    });

    @Before
    public void syncApsConfiguration() throws Exception {
        System.getProperties().putIfAbsent(StubServer.PORT, "0");
        HostDriver.installStandIns();
        StubServer.clearRequests();
        HostDriver.syncRemoteConfiguration(context);
        // Bid requests reach the stub only if the endpoint was replaced; the message shows the
        // endpoint actually configured.
        assertTrue(endpoint(), endpoint().startsWith("http://127.0.0.1"));
    }

    @Test
    public void bidRequestIsAnsweredWithTheStandInsKvpAndExtras() throws Exception {
        ServiceController<GetBidService> service = bind();
        send(service, bidRequest(true), replyTo);

        // The reply arrives asynchronously; awaitReply requires exactly one.
        Bundle reply = awaitReply();
        assertNull(reply.getString("errorMsg"));
        Bundle kvp = reply.<Bundle>getParcelableArrayList("kvp").get(0);
        assertEquals("slot-1", kvp.getString("slot"));
        assertEquals("ps-1", kvp.getString("ps"));
        assertEquals("640x390", kvp.getString("sz"));
        // The reply also echoes the appId and carries a requestId.
        assertEquals("app-1", reply.getString("appId"));
        assertTrue(reply.containsKey("requestId"));
        // Exactly one request reached the bid path.
        assertEquals(1, bidRequests().size());
    }

    @Test
    public void requestsWithoutReplyToOrFromTheBackgroundAreRefused() throws Exception {
        // Cleared so the later metric check sees only what this test produced.
        StubMetricsService.clearReceived();
        ServiceController<GetBidService> service = bind();
        // Without replyTo there is nowhere to answer, so the only expected effect is a counter.
        send(service, bidRequest(true), null);
        // isForeground false is refused with an error reply.
        send(service, bidRequest(false), replyTo);

        // The single reply is the background refusal's error text.
        assertEquals("Application process has to be in the foreground when making the request.",
                awaitReply().getString("errorMsg"));
        // Extra idle so a late second reply would be caught by the count check.
        HostDriver.idle(300);
        assertEquals(1, replies.size());
        // Neither request reached the bid endpoint.
        assertEquals(0, bidRequests().size());
        // The request without replyTo is only counted.
        service.destroy();
        // The counter is then polled for up to 100 rounds of 50 ms.
        for (int i = 0; i < 100 && !StubMetricsService.received().toString().contains("NO_REPLY_TO_MESSENGER"); i++) {
            HostDriver.idle(50);
        }
        assertTrue(StubMetricsService.received().toString().contains("NO_REPLY_TO_MESSENGER"));
    }

    @Test
    public void testGetBidStartSendsABidRequestOnANonUserBuild() throws Exception {
        // The build type is set before the service starts, and this request goes out on a
        // userdebug build.
        ShadowBuild.setType("userdebug");
        // Slot and ps go as parallel arrays; appId and timeout are the same values bidRequest
        // uses.
        Intent intent = new Intent("com.amazon.kso.blackbird.TEST_GET_BID")
                .putExtra("appId", "app-1")
                .putExtra("slot", new String[]{"slot-1"})
                .putExtra("ps", new String[]{"ps-1"})
                .putExtra("timeout", 5000L);
        // Started rather than bound; the service is expected to stop itself after sending the
        // request.
        ServiceController<GetBidService> service = Robolectric.buildService(GetBidService.class, intent).create().startCommand(0, 1);

        // Polls up to 100 rounds of 50 ms for stopSelf.
        for (int i = 0; i < 100 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
            HostDriver.idle(50);
        }
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // The first /bid request body must contain the appId and the slot and ps written next to
        // each other.
        String body = bidRequests().get(0).body;
        assertTrue(body, body.contains("\"appId\":\"app-1\"") && body.contains("\"slot\":\"slot-1\",\"ps\":\"ps-1\""));
    }

    private static String endpoint() {
        return ArcusManager.getInstance(ArcusManagerType.APS).getString(ApsArcusManagedProperty.GET_BID_ENDPOINT);
    }

    /**
     * Creates the service without binding; each send calls onBind for its own Messenger.
     */
    private ServiceController<GetBidService> bind() {
        return Robolectric.buildService(GetBidService.class).create();
    }

    private void send(ServiceController<GetBidService> service, Bundle data, Messenger replyTo) throws Exception {
        Message message = Message.obtain();
        message.setData(data);
        message.replyTo = replyTo;
        // Each send wraps a fresh binder from onBind, then idles 50 ms so the service can take the
        // message.
        new Messenger(service.get().onBind(new Intent())).send(message);
        HostDriver.idle(50);
    }

    /**
     * Builds a one-slot request; the foreground flag decides whether the service refuses it.
     */
    private static Bundle bidRequest(boolean foreground) {
        Bundle slot = new Bundle();
        slot.putString("slot", "slot-1");
        slot.putString("ps", "ps-1");
        Bundle data = new Bundle();
        data.putString("appId", "app-1");
        data.putBoolean("isForeground", foreground);
        data.putLong("timeout", 5000L);
        data.putParcelableArrayList("slots", new ArrayList<>(Collections.singletonList(slot)));
        return data;
    }

    /**
     * Polls up to 100 rounds of 50 ms for a reply, then requires exactly one.
     */
    private Bundle awaitReply() throws Exception {
        for (int i = 0; i < 100 && replies.isEmpty(); i++) {
            HostDriver.idle(50);
        }
        assertEquals(1, replies.size());
        return replies.get(0);
    }

    /**
     * Requests recorded by the stub whose path ends with /bid, in arrival order.
     */
    private static List<StubServer.Request> bidRequests() {
        List<StubServer.Request> bids = new ArrayList<>();
        for (StubServer.Request request : StubServer.requests()) {
            if (request.path.endsWith("/bid")) {
                bids.add(request);
            }
        }
        return bids;
    }
}
