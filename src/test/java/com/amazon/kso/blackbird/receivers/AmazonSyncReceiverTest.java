/*
 * Grants the receiver's permission, sends the sync broadcast, and expects an AmzSyncAllAds GetAds
 * request and cached ads for the launcher placement. Setup mirrors the forced refresh test: stub
 * identity properties, installStandIns, configuration sync, and a wait until the account manager
 * reports SYNCTEST.
 */
package com.amazon.kso.blackbird.receivers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
public class AmazonSyncReceiverTest {

    /** The SYNC broadcast, from a sender holding its permission, fetches all ads anew into the cache. */
    @Test
    public void syncBroadcastRefreshesAllAds() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        if (System.getProperty(StubServer.PORT) == null) {
            System.setProperty(StubServer.PORT, "0");
        }
        System.setProperty("blackbird.stub.account", "amzn1.account.SYNCTEST");
        System.setProperty("blackbird.stub.pfm", "ATVPDKIKX0DER");
        System.setProperty("blackbird.stub.cor", "US");
        HostDriver.installStandIns();
        HostDriver.syncRemoteConfiguration(context);
        AmazonAccountManager accounts = AmazonAccountManager.getInstance(context);
        accounts.syncAccountInfo();
        assertTrue(HostDriver.idleUntil(() -> accounts.getAmazonAccountInfo() != null
                && "amzn1.account.SYNCTEST".equals(accounts.getAmazonAccountInfo().getAccount())));
        // Cleared after the account sync, so the strategy match below only sees requests made
        // after the broadcast.
        StubServer.clearRequests();
        // The grant must come before the broadcast, since the refresh is tied to a sender holding
        // this permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AmazonSyncReceiver.SYNC_EVENT_PERMISSION_NAME);

        context.sendBroadcast(new Intent(AmazonSyncReceiver.SYNC_EVENT_INTENT_NAME));

        assertTrue(HostDriver.idleUntil(() -> StubServer.requests().stream().anyMatch(r -> r.path.endsWith("/GetAds")
                && "AmzSyncAllAds".equals(r.headers.get("x-amzn-blackbird-refresh-strategy")))));
        // Account info is read inside the lambda, so each poll uses the manager's current account.
        assertTrue(HostDriver.idleUntil(() -> AdCacheContext.getInstance(context)
                .getAds("Launcher.Home.FR.1", accounts.getAmazonAccountInfo()) != null));
    }
}
