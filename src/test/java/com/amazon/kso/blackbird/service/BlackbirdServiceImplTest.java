package com.amazon.kso.blackbird.service;

import android.content.Intent;

import com.amazon.kso.blackbird.arcus.ArcusManager;
import com.amazon.kso.blackbird.arcus.ArcusManagerType;
import com.amazon.kso.blackbird.arcus.ArcusManagerUtils;
import com.amazon.kso.blackbird.arcus.BlackbirdArcusManagedProperty;
import com.amazon.kso.blackbird.cache.AdCacheContext;
import com.amazon.kso.blackbird.host.HostDriver;
import com.amazon.kso.blackbird.receivers.NetworkConnectionReceiver;
import com.amazon.kso.blackbird.service.ads.BlackbirdAd;
import com.amazon.kso.blackbird.service.ads.adContexts.LauncherAdRequestContext;
import com.amazon.kso.blackbird.stub.StubServer;
import com.amazon.kso.blackbird.util.Constants;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * BlackbirdServiceImpl as a client app uses it: bound, then called through IBlackbirdService.
 */
@RunWith(RobolectricTestRunner.class)
public class BlackbirdServiceImplTest {
    private static final String ACCOUNT = "amzn1.account.BLACKBIRDTEST";
    /**
     * Request header naming the refresh strategy; awaitRequest also matches on its value, such as
     * "Forced" or "Preload".
     */
    private static final String STRATEGY = "x-amzn-blackbird-refresh-strategy";

    private final LauncherAdRequestContext launcher = new LauncherAdRequestContext(ACCOUNT, "ATVPDKIKX0DER", "US", false);
    private IBlackbirdService service;

    @Before
    public void bind() throws Exception {
        System.setProperty("blackbird.stub.account", ACCOUNT);
        System.setProperty("blackbird.stub.pfm", "ATVPDKIKX0DER");
        System.setProperty("blackbird.stub.cor", "US");
        HostDriver.installStandIns();
        StubServer.clearRequests();
        // onBind's binder is wrapped with asInterface; calls are made directly in this process.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BlackbirdServiceImpl.class);
        service = IBlackbirdService.Stub.asInterface(
                Robolectric.buildService(BlackbirdServiceImpl.class, intent).create().get().onBind(intent));
        // The remote configuration (the stand-in ad server's address) as the periodic Arcus sync
        // brings it, and the bind's account sync
        ArcusManagerUtils.handlePeriodicArcusSyncAction(RuntimeEnvironment.getApplication(), true);
        // The result of idleUntil is not asserted; a stale endpoint surfaces later as an
        // awaitRequest timeout.
        HostDriver.idleUntil(() -> ArcusManager.getInstance(ArcusManagerType.BLACKBIRD)
                .getMap(BlackbirdArcusManagedProperty.AVIARY_END_POINT_MAP).get("NA").toString().contains("127.0.0.1"));
        // Extra idle time so the account sync started by the bind can finish before a test begins.
        HostDriver.idle(500);
    }

    @After
    public void unregisterAccount() {
        // Cleared so later test classes in this JVM do not inherit this account.
        System.clearProperty("blackbird.stub.account");
        System.clearProperty("blackbird.stub.pfm");
        System.clearProperty("blackbird.stub.cor");
    }

    @Test
    public void cachedAdsAreServedReportedAndPreloaded() throws Exception {
        // The screen-off clean-up fills the cache
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // "AllAds" matches either a path ending or the refresh-strategy header.
        awaitRequest("AllAds");
        HostDriver.idle(500);

        List<BlackbirdAd> ads = getAd("Launcher.Home.FR.1");
        assertEquals("stub-fr-main-1", ads.get(0).getAdId());

        // Impression and click each fire a pixel on the stub server, with the ad id as the query.
        service.reportImpression(launcher, ads.get(0));
        service.reportClick(launcher, ads.get(0));
        assertEquals("adId=stub-fr-main-1", awaitRequest("/pixel/impression").query);
        assertEquals("adId=stub-fr-main-1", awaitRequest("/pixel/click").query);

        // The impression's reactive refresh replaced the used ad. Had it failed, the ad served
        // now would stay used, and preloading asks the ad server for its placement again.
        awaitRequest("Reactive");
        // Idles so the replacement ad is cached before it is fetched and marked used.
        HostDriver.idle(500);
        // Marks the ad now served as used, so preloading must ask the server for that placement
        // again.
        AdCacheContext.getInstance(RuntimeEnvironment.getApplication()).markUsed(getAd("Launcher.Home.FR.1").get(0));
        service.preloadAds(launcher);
        // The preload request body names the placement whose cached ad was used.
        assertTrue(awaitRequest("Preload").body.contains("Launcher.Home.FR.1"));
    }

    @Test
    public void getAdForAPlacementWithoutAdsForcesARefresh() throws Exception {
        // A placement without cached ads gets a null reply.
        assertNull(getAd("Launcher.Home.Empty.1"));
        // The forced refresh request names the empty placement.
        assertTrue(awaitRequest("Forced").body.contains("Launcher.Home.Empty.1"));
    }

    @Test
    public void aNetworkDownStartReleasesItsWakeLock() {
        // The receiver is called directly; it starts the service with the same action and acquires
        // a wake lock.
        new NetworkConnectionReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(Constants.INTERNET_DOWN_ACTION));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(Constants.INTERNET_DOWN_ACTION, started.getAction());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // Runs the start command for the intent the receiver started.
        BlackbirdServiceImpl startedService = Robolectric.buildService(BlackbirdServiceImpl.class, started)
                .create().startCommand(0, 1).get();
        // Handling INTERNET_DOWN releases the wake lock and stops the service.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(shadowOf(startedService).isStoppedBySelf());
    }

    /**
     * The handler also checks that the reply names the requested placement; like the other
     * helpers, it needs the reply to arrive before getAd returns.
     */
    private List<BlackbirdAd> getAd(String placement) throws Exception {
        final List<List<BlackbirdAd>> replies = new ArrayList<>();
        service.getAd(launcher, placement, new IBlackbirdResponseHandler.Stub() {
            @Override
            public void updateAds(String replyPlacement, List<BlackbirdAd> ads) {
                assertEquals(placement, replyPlacement);
                replies.add(ads);
            }
        });
        assertEquals(1, replies.size());
        return replies.get(0);
    }

    /** The first request to a path ending in what, or else to the ad server with refresh strategy what. */
    private static StubServer.Request awaitRequest(String what) throws Exception {
        // Up to 200 rounds with 100 ms idles, about 20 s, before failing with every recorded
        // request.
        for (int i = 0; i < 200; i++) {
            for (StubServer.Request request : StubServer.requests()) {
                if (request.path.endsWith(what) || what.equals(request.headers.get(STRATEGY))) {
                    return request;
                }
            }
            HostDriver.idle(100);
        }
        fail("no request for " + what + " in " + StubServer.requests());
        return null;
    }
}
