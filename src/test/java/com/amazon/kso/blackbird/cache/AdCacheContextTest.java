package com.amazon.kso.blackbird.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.amazon.kso.blackbird.R;
import com.amazon.kso.blackbird.account.AmazonAccountInfo;
import com.amazon.kso.blackbird.account.AmazonAccountManager;
import com.amazon.kso.blackbird.arcus.ArcusManager;
import com.amazon.kso.blackbird.arcus.ArcusManagerType;
import com.amazon.kso.blackbird.arcus.BlackbirdArcusManagedProperty;
import com.amazon.kso.blackbird.host.HostDriver;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.metrics.Metrics;
import com.amazon.kso.blackbird.minerva.MinervaMetrics;
import com.amazon.kso.blackbird.service.ads.BlackbirdAd;
import com.amazon.kso.blackbird.service.ads.StaticImageAd;
import com.amazon.kso.blackbird.service.ads.TileAd;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdCacheContextTest {
    private static final String PIROUETTE_PLACEMENT = "Pirouette.Launcher.Home.1";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * With nothing cached, a Pirouette placement gets the default banner and tile ads of res/raw;
     * any other placement gets none, so its GetAd handler refreshes it.
     */
    @Test
    public void placementWithNothingCachedFallsBackToTheDefaultAds() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The data set file is named after the same endpoint string the app picks for a user or
        // debug build, so the sync reads the matching file.
        String appId = context.getString(Logger.isUserBuild()
                ? R.string.blackbirdArcusEndpoint : R.string.blackbirdArcusDebugEndpoint);
        // The data set of stubs/arcus with a Pirouette placement map on top.
        JSONObject dataSet = new JSONObject(new String(Files.readAllBytes(new File("stubs/arcus", appId + ".json").toPath()),
                StandardCharsets.UTF_8)).put("pirouetteRelated", new JSONObject().put("pirouettePlacementMap",
                new JSONObject().put("default", new JSONObject().put("Launcher.Home.FR.1", PIROUETTE_PLACEMENT))));
        // Writing into the temporary folder leaves the shared stubs/arcus files unchanged for
        // other tests.
        Files.write(new File(folder.getRoot(), appId + ".json").toPath(), dataSet.toString().getBytes(StandardCharsets.UTF_8));
        // Keeps the earlier value so the finally block can put it back; HostDriver.installStandIns
        // fills in stubs/arcus only when the property is unset.
        String arcusDir = System.getProperty("blackbird.stub.arcusDir");
        System.setProperty("blackbird.stub.arcusDir", folder.getRoot().getPath());
        System.setProperty("blackbird.stub.account", "amzn1.account.STUB");
        System.setProperty("blackbird.stub.pfm", "ATVPDKIKX0DER");
        System.setProperty("blackbird.stub.cor", "US");
        // Metrics are set up before the managers are used, in the same order as
        // HostDriver.syncRemoteConfiguration.
        Metrics.init(context);
        MinervaMetrics.init(context);
        ArcusManager arcus = ArcusManager.getInstance(ArcusManagerType.BLACKBIRD);
        AmazonAccountManager accountManager = AmazonAccountManager.getInstance(context);
        try {
            arcus.syncProperties(context, true);
            accountManager.syncAccountInfo();
            assertTrue(HostDriver.idleUntil(() -> accountManager.getAmazonAccountInfo() != null
                    && "amzn1.account.STUB".equals(accountManager.getAmazonAccountInfo().getAccount())
                    && arcus.getMap(BlackbirdArcusManagedProperty.PIROUETTE_PLACEMENT_MAP).containsValue(PIROUETTE_PLACEMENT)));
        } finally {
            // The directory is only needed during the sync; the synced map stays in the manager
            // after the property is restored.
            if (arcusDir == null) {
                System.clearProperty("blackbird.stub.arcusDir");
            } else {
                System.setProperty("blackbird.stub.arcusDir", arcusDir);
            }
        }
        AmazonAccountInfo account = accountManager.getAmazonAccountInfo();
        AdCacheContext cacheContext = AdCacheContext.getInstance(context);

        // A placement with no defaults gets null, not an empty list.
        assertNull(cacheContext.getAds("sponsored-content-wizard-tv", account));
        List<BlackbirdAd> ads = cacheContext.getAds(PIROUETTE_PLACEMENT, account);
        // The four ads are one banner followed by three tiles.
        assertEquals(4, ads.size());
        assertTrue(ads.get(0) instanceof StaticImageAd);
        assertEquals("pirouette-default-banner", ads.get(0).getAdId());
        for (int i = 1; i < 4; i++) {
            // Tiles are numbered from zero after the banner, so list index 1 holds tile position 0
            // and index 3 holds position 2.
            assertEquals(i - 1, ((TileAd) ads.get(i)).getTilePosition());
            assertTrue(((TileAd) ads.get(i)).isDefaultAd());
        }
        for (BlackbirdAd ad : ads) {
            assertEquals(PIROUETTE_PLACEMENT, ad.getPlacementName());
            assertTrue(ad.getIsDefaultAd());
            // Each default ad's expiration must still lie ahead of the time of the check.
            assertTrue(ad.getExpirationTime() > System.currentTimeMillis());
            assertTrue(ad.getClickTrackingUrl(), ad.getClickTrackingUrl().contains("/dac?type=click"));
        }
    }
}
