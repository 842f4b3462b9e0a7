/*
 * Drives one forced ad refresh end to end under Robolectric. System properties set the account,
 * pfm and cor that the stub backend reports, and HostDriver installs its replacements and syncs
 * remote configuration. The test then waits until both the account and the endpoint map point at
 * the local StubServer. Only then does an AdRefreshTask run on the non-network-aware executor,
 * after which the test checks its completion callback, the recorded POST /GetAds request and the
 * ads the cache returns for the placement.
 */
package com.amazon.kso.blackbird.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.amazon.kso.blackbird.account.AmazonAccountInfo;
import com.amazon.kso.blackbird.account.AmazonAccountManager;
import com.amazon.kso.blackbird.adActivity.AdEventRecorder;
import com.amazon.kso.blackbird.arcus.ArcusManager;
import com.amazon.kso.blackbird.arcus.ArcusManagerType;
import com.amazon.kso.blackbird.arcus.BlackbirdArcusManagedProperty;
import com.amazon.kso.blackbird.cache.AdCacheContext;
import com.amazon.kso.blackbird.host.HostDriver;
import com.amazon.kso.blackbird.refresh.ForcedRefreshStrategy;
import com.amazon.kso.blackbird.service.ads.BlackbirdAd;
import com.amazon.kso.blackbird.stub.StubServer;
import com.amazon.kso.blackbird.util.Constants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdRefreshTaskTest {

    /** A forced refresh fetches the stand-in server's ads and the cache then serves them for their placement. */
    @Test
    public void refreshedAdsAreServedFromTheCacheForTheirPlacement() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        if (System.getProperty(StubServer.PORT) == null) {
            // A free port, so runs beside other users of the default port do not collide.
            System.setProperty(StubServer.PORT, "0");
        }
        // These are set before installStandIns and the configuration sync run, and the account
        // value must match the one the wait below compares against.
        System.setProperty("blackbird.stub.account", "amzn1.account.STUB");
        System.setProperty("blackbird.stub.pfm", "ATVPDKIKX0DER");
        System.setProperty("blackbird.stub.cor", "US");
        HostDriver.installStandIns();
        HostDriver.syncRemoteConfiguration(context);
        ArcusManager arcus = ArcusManager.getInstance(ArcusManagerType.BLACKBIRD);
        AmazonAccountManager accountManager = AmazonAccountManager.getInstance(context);
        accountManager.syncAccountInfo();
        // Gates the refresh on two things: the account sync having delivered the expected account,
        // and the NA endpoint entry resolving to the loopback address.
        assertTrue(HostDriver.idleUntil(() -> accountManager.getAmazonAccountInfo() != null
                && "amzn1.account.STUB".equals(accountManager.getAmazonAccountInfo().getAccount())
                && arcus.getMap(BlackbirdArcusManagedProperty.AVIARY_END_POINT_MAP).get("NA").toString().contains("127.0.0.1")));
        AmazonAccountInfo account = accountManager.getAmazonAccountInfo();
        AdCacheContext cacheContext = AdCacheContext.getInstance(context);
        // Cleared only after setup, so requests made while syncing configuration and the account
        // are not matched below.
        StubServer.clearRequests();

        // A one-element array lets the lambda write the value; it stays 0 until the callback runs,
        // and then holds the startNano it is given, which is expected to be the 42L passed to the
        // constructor.
        final long[] completed = {0};
        new AdRefreshTask(null, context, cacheContext, startNano -> completed[0] = startNano,
                new ForcedRefreshStrategy("Launcher.Home.FR.1"), 42L, null, AdEventRecorder.getInstance(context))
                .executeOnExecutor(Constants.NON_NETWORK_AWARE_EXEC);
        assertTrue(HostDriver.idleUntil(() -> completed[0] == 42L));
        // Filtering on the Forced strategy header picks the refresh's own GetAds call out of other
        // traffic; get() throws if no such request was recorded.
        StubServer.Request request = StubServer.requests().stream()
                .filter(r -> "Forced".equals(r.headers.get("x-amzn-blackbird-refresh-strategy"))).findFirst().get();
        assertEquals("POST /GetAds", request.method + " " + request.path);
        assertTrue(request.body, request.body.contains("\"placementName\":\"Launcher.Home.FR.1\""));
        List<String> adIds = new ArrayList<>();
        // Each cached ad must belong to the requested placement, and ids are collected in the
        // order getAds returns them.
        for (BlackbirdAd ad : cacheContext.getAds("Launcher.Home.FR.1", account)) {
            assertEquals("Launcher.Home.FR.1", ad.getPlacementName());
            adIds.add(ad.getAdId());
        }
        // MAIN before BACKUP, in role priority order.
        assertEquals(Arrays.asList("stub-fr-main-1", "stub-fr-backup-1"), adIds);
    }
}
