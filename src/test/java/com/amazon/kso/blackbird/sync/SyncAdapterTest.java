/*
 * Runs SyncAdapter.onPerformSync directly, on the test thread, for the periodic ad sync and the
 * periodic remote-configuration sync, and the SYNC_TYPE extra picks which job runs. Before each
 * test, system properties give StubServer its port and fix the account, marketplace and country
 * values. HostDriver.installStandIns then runs and the server's recorded requests are cleared.
 * Each test then polls with HostDriver.idleUntil until the sync's effect shows. For the ad sync
 * that is a recorded GetAds request and a cache lookup that returns a list. For the configuration
 * sync it is the written value read back from ArcusManager.
 */
package com.amazon.kso.blackbird.sync;

import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.amazon.kso.blackbird.R;
import com.amazon.kso.blackbird.account.AmazonAccountManager;
import com.amazon.kso.blackbird.arcus.ArcusManager;
import com.amazon.kso.blackbird.arcus.ArcusManagerType;
import com.amazon.kso.blackbird.arcus.BlackbirdArcusManagedProperty;
import com.amazon.kso.blackbird.cache.AdCacheContext;
import com.amazon.kso.blackbird.host.HostDriver;
import com.amazon.kso.blackbird.json.BlackbirdJsonProcessor;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.service.ads.BlackbirdAd;
import com.amazon.kso.blackbird.stub.StubServer;
import com.amazon.kso.blackbird.sync.arcus.PeriodicArcusSyncService;
import com.amazon.kso.blackbird.sync.periodicadrefresh.PeriodicAdSyncService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Syncs as the sync framework runs them: the adapter's onPerformSync with the periodic sync's extras. */
@RunWith(RobolectricTestRunner.class)
public class SyncAdapterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void standIns() throws Exception {
        // A port already set, from outside or by an earlier test in this JVM, is left alone, so
        // only the first run of this method chooses it.
        if (System.getProperty(StubServer.PORT) == null) {
            System.setProperty(StubServer.PORT, "0");
        }
        // These are set on every test, ahead of installStandIns and of any sync, so whatever reads
        // them during the test finds them.
        System.setProperty("blackbird.stub.account", "amzn1.account.SYNCTEST");
        System.setProperty("blackbird.stub.pfm", "ATVPDKIKX0DER");
        System.setProperty("blackbird.stub.cor", "US");
        HostDriver.installStandIns();
        // Drops requests recorded by earlier tests, so the anyMatch check in the ad test can only
        // match a request made during its own run.
        StubServer.clearRequests();
    }

    /** A periodic ad sync asks the ad server for the cache's expired ads and the cache then holds the new ones. */
    @Test
    public void periodicAdSyncRefreshesExpiredAds() throws Exception {
        // The idleUntil below shows syncAccountInfo may return before the info is set, so the test
        // polls until getAmazonAccountInfo is non-null. The cache lookup at the end is keyed by
        // that info.
        HostDriver.syncRemoteConfiguration(context);
        AmazonAccountManager accounts = AmazonAccountManager.getInstance(context);
        accounts.syncAccountInfo();
        assertTrue(HostDriver.idleUntil(() -> accounts.getAmazonAccountInfo() != null));
        // The cache is seeded with one LauncherAd for Launcher.Home.FR.1, parsed by
        // BlackbirdJsonProcessor from JSON with no expTime. The GetAds check below looks for this
        // same placement name in the request body.
        AdCacheContext cache = AdCacheContext.getInstance(context);
        // An ad without an expiration time counts as expired.
        cache.putAds(Collections.singletonList(BlackbirdJsonProcessor.deseralizeAdPolymorphically(
                "{\"type\":\"LauncherAd\",\"placementName\":\"Launcher.Home.FR.1\",\"adRole\":\"MAIN\",\"adId\":\"old\"}"
                        .getBytes(StandardCharsets.UTF_8))));

        // The sync runs with the account PeriodicAdSyncService hands out and SYNC_TYPE
        // PeriodicAdSync, as the framework's periodic run would pass them.
        sync(PeriodicAdSyncService.getPeriodicAdSyncAccount(), "PeriodicAdSync");

        // This passes only once one recorded request has all three: a path ending in /GetAds, the
        // refresh-strategy header Periodic, and the seeded placement in its JSON body.
        assertTrue(HostDriver.idleUntil(() -> StubServer.requests().stream().anyMatch(r -> r.path.endsWith("/GetAds")
                && "Periodic".equals(r.headers.get("x-amzn-blackbird-refresh-strategy"))
                && r.body.contains("\"placementName\":\"Launcher.Home.FR.1\""))));
        // Only a non-null list is checked here, so this shows a lookup for the placement under the
        // current account info returns a list, not which ads it holds.
        assertTrue(HostDriver.idleUntil(() -> {
            List<BlackbirdAd> ads = cache.getAds("Launcher.Home.FR.1", accounts.getAmazonAccountInfo());
            return ads != null;
        }));
    }

    /** A remote-configuration sync applies the configuration the stand-in serves. */
    @Test
    public void arcusPeriodicSyncAppliesTheConfiguration() throws Exception {
        // The app id depends on the build type: user builds take the release endpoint string and
        // other builds the debug one. The file below is named after the id this build uses.
        String appId = context.getString(Logger.isUserBuild()
                ? R.string.blackbirdArcusEndpoint : R.string.blackbirdArcusDebugEndpoint);
        File dir = folder.newFolder();
        // The file sets only the default of httpConnectionTimeoutMs, to 4321, which the assertion
        // below reads back.
        Files.write(new File(dir, appId + ".json").toPath(),
                "{\"httpConnectionRelated\": {\"httpConnectionTimeoutMs\": {\"default\": 4321}}}".getBytes(StandardCharsets.UTF_8));
        // This points the configuration files at the temporary folder. The finally block clears
        // the property even when the wait fails, so later tests don't read a folder that the
        // TemporaryFolder rule removes.
        System.setProperty("blackbird.stub.arcusDir", dir.getPath());
        try {
            sync(PeriodicArcusSyncService.getPeriodicArcusSyncAccount(), "ArcusPeriodicSync");

            // Polls until the BLACKBIRD manager reports 4321 for HTTP_CONNECTION_TIMEOUT_MS, the
            // value written to the file.
            assertTrue(HostDriver.idleUntil(() -> ArcusManager.getInstance(ArcusManagerType.BLACKBIRD)
                    .getInteger(BlackbirdArcusManagedProperty.HTTP_CONNECTION_TIMEOUT_MS) == 4321));
        } finally {
            System.clearProperty("blackbird.stub.arcusDir");
        }
    }

    /**
     * Calls onPerformSync as the sync framework would. It passes SYNC_TYPE as the only extra, the
     * value R.string.authority holds as the authority (see StubAuthenticatorTest), no content
     * provider client, and a fresh SyncResult.
     */
    private void sync(Account account, String syncType) {
        Bundle extras = new Bundle();
        extras.putString("SYNC_TYPE", syncType);
        new SyncAdapter(context, true).onPerformSync(account, extras, "com.amazon.kso.blackbird", null, new SyncResult());
    }
}
