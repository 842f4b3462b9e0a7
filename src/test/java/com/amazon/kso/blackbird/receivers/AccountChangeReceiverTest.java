/*
 * Exercises the account broadcasts. With the stub account set to ADDED and configuration synced,
 * the account-added broadcast must lead to a GetAds request with the AllAds strategy for that
 * account. The stub account is then switched to NEXT before the removed broadcast, so the refresh
 * that follows must carry NEXT's directed id. Afterwards the cache must return ads for the
 * placement for the account the manager then holds.
 */
package com.amazon.kso.blackbird.receivers;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.amazon.kso.blackbird.account.AmazonAccountManager;
import com.amazon.kso.blackbird.cache.AdCacheContext;
import com.amazon.kso.blackbird.host.HostDriver;
import com.amazon.kso.blackbird.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountChangeReceiverTest {

    /**
     * An added account gets all its ads; when it is removed, all ads of the account then signed in
     * are fetched into the cache.
     */
    @Test
    public void accountAddedThenRemovedRefreshesAllAdsOfTheAccountPresent() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        if (System.getProperty(StubServer.PORT) == null) {
            System.setProperty(StubServer.PORT, "0");
        }
        System.setProperty("blackbird.stub.pfm", "ATVPDKIKX0DER");
        System.setProperty("blackbird.stub.cor", "US");
        System.setProperty("blackbird.stub.account", "amzn1.account.ADDED");
        HostDriver.installStandIns();
        HostDriver.syncRemoteConfiguration(context);
        // Cleared after setup, so allAdsRequested only sees requests caused by the broadcasts.
        StubServer.clearRequests();

        context.sendBroadcast(new Intent("com.amazon.dcp.sso.action.account.added"));
        assertTrue(HostDriver.idleUntil(() -> allAdsRequested("amzn1.account.ADDED")));

        // Changed before the removed broadcast so the refresh resolves this account; the directed
        // id header is what tells this refresh apart from the first one.
        System.setProperty("blackbird.stub.account", "amzn1.account.NEXT");
        context.sendBroadcast(new Intent("com.amazon.dcp.sso.action.account.removed"));
        assertTrue(HostDriver.idleUntil(() -> allAdsRequested("amzn1.account.NEXT")));
        AmazonAccountManager accounts = AmazonAccountManager.getInstance(context);
        assertTrue(HostDriver.idleUntil(() -> AdCacheContext.getInstance(context)
                .getAds("Launcher.Home.FR.1", accounts.getAmazonAccountInfo()) != null));
    }

    /**
     * True once any recorded request ending in /GetAds carries the AllAds strategy and the given
     * account as its directed id; earlier matches stay in the log, so this checks presence rather
     * than the latest request.
     */
    private static boolean allAdsRequested(String account) {
        return StubServer.requests().stream().anyMatch(r -> r.path.endsWith("/GetAds")
                && "AllAds".equals(r.headers.get("x-amzn-blackbird-refresh-strategy"))
                && account.equals(r.headers.get("x-amzn-blackbird-directed-id")));
    }
}
