/*
 * Drives event reporting end to end under Robolectric. Each test binds BlackbirdServiceImpl, calls
 * IBlackbirdService.reportEvents or reportImpression, and waits for the matching HTTP requests to
 * reach StubServer. Remote-configuration values are gathered by set into the changed map, written
 * over a copy of the arcus data set by sync, and reset to their defaults by restore. Network loss
 * is simulated with the network monitor's intents. newStart simulates a process restart: it drops
 * the queue manager and database helper singletons and binds again. The waits are bounded polls,
 * because the queues do their work on worker threads and on periodic ticks.
 */
package com.amazon.kso.blackbird.blackbirdQueues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;

import com.amazon.kso.blackbird.R;
import com.amazon.kso.blackbird.account.AmazonAccountManager;
import com.amazon.kso.blackbird.arcus.ArcusManager;
import com.amazon.kso.blackbird.arcus.ArcusManagerType;
import com.amazon.kso.blackbird.arcus.BlackbirdArcusManagedProperty;
import com.amazon.kso.blackbird.cache.AdCacheContext;
import com.amazon.kso.blackbird.cache.InstrPixelUrlCache;
import com.amazon.kso.blackbird.cache.SQLiteDatabaseOpenHelper;
import com.amazon.kso.blackbird.clientEvents.handlers.reporting.BaseReportingHandler;
import com.amazon.kso.blackbird.clientEvents.handlers.reporting.CreativeVariantImpReportEvent;
import com.amazon.kso.blackbird.host.HostDriver;
import com.amazon.kso.blackbird.jsEventsTracking.EligibleEvent;
import com.amazon.kso.blackbird.json.BlackbirdJsonProcessor;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.metrics.Metrics;
import com.amazon.kso.blackbird.minerva.MinervaMetrics;
import com.amazon.kso.blackbird.service.BlackbirdServiceImpl;
import com.amazon.kso.blackbird.service.IBlackbirdResponseHandler;
import com.amazon.kso.blackbird.service.IBlackbirdService;
import com.amazon.kso.blackbird.service.ads.BlackbirdAd;
import com.amazon.kso.blackbird.service.ads.adContexts.AppStoreAdRequestContext;
import com.amazon.kso.blackbird.service.ads.adContexts.EpgAdRequestContext;
import com.amazon.kso.blackbird.service.ads.adContexts.LauncherAdRequestContext;
import com.amazon.kso.blackbird.service.events.BaseEvent;
import com.amazon.kso.blackbird.service.events.ads.ClickReportEvent;
import com.amazon.kso.blackbird.service.events.ads.ImpressionReportEvent;
import com.amazon.kso.blackbird.service.events.ads.ViewabilityReportEvent;
import com.amazon.kso.blackbird.service.events.ads.ViewabilityType;
import com.amazon.kso.blackbird.stub.StubServer;
import com.amazon.kso.blackbird.util.NetworkExecutorController;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Reports through the bound IBlackbirdService.reportEvents, as a client does: the reporting handler of
 * each context and event queues it in BlackbirdQueueManager, whose network tasks reach the stand-in
 * server. Remote-configuration switches are set per test on top of stubs/arcus.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportingQueueTest {
    /**
     * The same account is used in the system properties and in every request context, so the bound
     * service and the reports agree on it.
     */
    private static final String ACCOUNT = "amzn1.account.BLACKBIRDTEST";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The launcher context shared by the tests; its marketplace and country match the pfm and cor
     * properties set in start.
     */
    private final LauncherAdRequestContext launcher = new LauncherAdRequestContext(ACCOUNT, "ATVPDKIKX0DER", "US", false);
    /**
     * Insertion-ordered, so sync writes and waits in the order the test set the values; restore
     * also walks this map to reset them.
     */
    private final Map<BlackbirdArcusManagedProperty, Object> changed = new LinkedHashMap<>();
    private Context context;
    private String arcusDir;
    private BlackbirdServiceImpl serviceImpl;
    private IBlackbirdService service;

    @Before
    public void start() throws Exception {
        // Set before anything else in the setup runs, so every later step sees this account,
        // marketplace and country.
        System.setProperty("blackbird.stub.account", ACCOUNT);
        System.setProperty("blackbird.stub.pfm", "ATVPDKIKX0DER");
        System.setProperty("blackbird.stub.cor", "US");
        HostDriver.installStandIns();
        // Saved because sync redirects this property to the temporary folder; restore puts the
        // original path back.
        arcusDir = System.getProperty("blackbird.stub.arcusDir");
        context = RuntimeEnvironment.getApplication();
        Metrics.init(context);
        MinervaMetrics.init(context);
        // A queue built now ticks each second and reports its batches at the next tick.
        set(BlackbirdArcusManagedProperty.PERIODIC_WORKER_START_DELAY_S, 0);
        set(BlackbirdArcusManagedProperty.PERIODIC_WORKER_INTERVAL_S, 1);
        set(BlackbirdArcusManagedProperty.PERIODIC_BATCH_REPORTING_INTERVAL_S, 0);
        // Synced before bind, so the queue manager built during the bind already uses the
        // one-second tick settings.
        sync(changed);
        bind();
        // Requests made while binding are dropped, so counts and indexes in each test start from
        // here.
        StubServer.clearRequests();
    }

    @After
    public void restore() throws Exception {
        // Executors are resumed so that work a test left queued can run while the loop below waits
        // for it.
        ThreadPoolExecutorManager.getInstance().resumeExecutors();
        // The work the test started (reactive refreshes, retries) ends before the next test
        for (int i = 0, size = -1; i < 15 && size != StubServer.requests().size(); i++) {
            size = StubServer.requests().size();
            HostDriver.idle(2000);
        }
        // Every property a test changed is synced back to its default, so the next test starts
        // from the data set plus its own values.
        Map<BlackbirdArcusManagedProperty, Object> defaults = new LinkedHashMap<>();
        for (BlackbirdArcusManagedProperty property : changed.keySet()) {
            defaults.put(property, property.getDefaultValue());
        }
        sync(defaults);
        // Undoes sync's redirect to the temporary folder.
        System.setProperty("blackbird.stub.arcusDir", arcusDir);
    }

    /**
     * Launcher and EPG impressions and clicks go out as ReportUrlTasks, the launcher impression
     * marking its cached ad used and queueing a reactive refresh; with DFA3P_ON an ad with a DFA
     * provider is reported by Report1pAnd3pTask and then to the provider; app-store events are
     * batched and reported by the first-party script (Report1pTask through JSExecutor).
     */
    @Test
    public void impressionsAndClicksOfEachContextReachTheServer() throws Exception {
        set(BlackbirdArcusManagedProperty.DFA3P_ON, true);
        // sync waits until the manager holds the third-party switch, so the reports below run with
        // it on.
        sync(changed);
        // The placement's ad from the ad cache, which a forced refresh fills when empty
        BlackbirdAd cached = getAd("Launcher.Home.FR.1");
        // Polls up to 100 times at 100 ms until the cache returns the expected main ad still
        // unused; an earlier answer may be null, another ad, or one already used.
        for (int i = 0; i < 100 && (cached == null || !"stub-fr-main-1".equals(cached.getAdId()) || isUsed(cached)); i++) {
            HostDriver.idle(100);
            cached = getAd("Launcher.Home.FR.1");
        }
        assertEquals("stub-fr-main-1", cached.getAdId());
        assertFalse(isUsed(cached));

        // Impression and click go in one call; the ad must be marked used at once, and the
        // impression pixel must reach the server before the click.
        service.reportEvents(launcher, Arrays.asList(new ImpressionReportEvent(cached), new ClickReportEvent(cached)));
        assertTrue(isUsed(cached));
        assertTrue(await("/pixel/impression?adId=stub-fr-main-1") < await("/pixel/click?adId=stub-fr-main-1"));
        // The reactive refresh queued by the impression appears as a GetAds request with a
        // Reactive header value.
        await("/GetAds", "Reactive");

        // A built ad, not one from the cache; ad gives its impression URL the b key and its click
        // URL only adId.
        BlackbirdAd epg = ad("epg-1", "EPG.First", null);
        service.reportEvents(new EpgAdRequestContext(), Arrays.asList(new ImpressionReportEvent(epg), new ClickReportEvent(epg)));
        await("/pixel/impression?b=epg-1");
        await("/pixel/click?adId=epg-1");

        BlackbirdAd dfa = ad("dfa-1", "Launcher.Home.FR.1", "{\"ThreePProviders\": [{\"type\": \"DFA\", \"providerName\": \"DFA\","
                + " \"impressionURL\": \"" + url("/dfa/impression?adId=dfa-1") + "\", \"clickURL\": \"" + url("/dfa/click?adId=dfa-1") + "\"}]}");
        // This goes through reportImpression rather than reportEvents; the first-party pixel must
        // arrive before the provider's impression URL taken from the metadata.
        service.reportImpression(launcher, dfa);
        assertTrue(await("/pixel/impression?b=dfa-1") < await("/dfa/impression?adId=dfa-1"));

        AppStoreAdRequestContext appStore = new AppStoreAdRequestContext(ACCOUNT, "ATVPDKIKX0DER", "US");
        BlackbirdAd app = ad("app-1", "AppStore.Home.1", null);
        // App-store events take the batched script path, yet they reach the same pixel URLs as the
        // others.
        service.reportEvents(appStore, Arrays.asList(new ImpressionReportEvent(app), new ClickReportEvent(app)));
        await("/pixel/impression?b=app-1");
        await("/pixel/click?adId=app-1");
    }

    /**
     * Viewability (ViewabilityPixelPayload in the pixel path), measurable, instrumentation and
     * creative-variant pixels go out only once their switch is on.
     */
    @Test
    public void pixelsAreReportedOnlyWithTheirSwitchOn() throws Exception {
        // The viewability and instrumentation events are reported in Java, as the measurable pixel
        set(BlackbirdArcusManagedProperty.JAVASCRIPT_REPORTING_BLACKLIST, blacklistWith(
                "ViewabilityReportEvent", "InstrPixelReportEvent"));
        // A launcher new enough to say which events it reports elsewhere
        set(BlackbirdArcusManagedProperty.MIN_LAUNCHER_VERSION_FOR_POWDER_METRIC_FLOW, "2");
        sync(changed);
        // A launcher package with versionCode 3, above the minimum of 2 set above, is installed in
        // the shadow package manager.
        PackageInfo launcherApp = new PackageInfo();
        launcherApp.packageName = "com.amazon.tv.launcher";
        launcherApp.versionCode = 3;
        shadowOf(context.getPackageManager()).installPackage(launcherApp);

        BlackbirdAd main = ad("pixel-1", "Launcher.Home.FR.1", null);
        // A default tile ad carrying an instrumentation pixel URL, for the instrumentation switch.
        BlackbirdAd tile = ads("{\"type\": \"TileAd\", \"placementName\": \"App.TV.Pixel.Default.Inline\", \"adRole\": \"DEFAULT\","
                + " \"isDefaultAd\": true, \"tilePosition\": 0, \"adId\": \"tile-0\", \"ttlMinutes\": 60,"
                + " \"impressionUrl\": \"" + url("/pixel/impression?adId=tile-0") + "\","
                + " \"instrPixelUrl\": \"" + url("/pixel/instr?adId=tile-0") + "\"}").get(0);
        // A launcher ad with creative variants enabled and one variant, for the creative-variant
        // switch.
        BlackbirdAd variant = ads("{\"type\": \"LauncherAd\", \"placementName\": \"Launcher.Home.FR.1\", \"adRole\": \"MAIN\","
                + " \"adId\": \"variant-1\", \"ttlMinutes\": 60, \"isCreativeVariantEnabled\": true,"
                + " \"impressionUrl\": \"" + url("/pixel/impression?adId=variant-1") + "\","
                + " \"additionalAviaryMetadataJsonString\": {\"creativeVariantConfig\": {\"timezone\": \"UTC\", \"creativeVariants\":"
                + " [{\"creativeVariantName\": \"night\", \"startTime\": \"2020-01-01T00:00:00.000\", \"creativeVariantImageUrl\": \""
                + url("/images/night.png") + "\"}]}}}").get(0);
        // Waits up to 100 × 50 ms until the tile's instrumentation URL is cached under its
        // placement and tile position 0, since it may not be there yet when ads returns.
        for (int i = 0; i < 100 && InstrPixelUrlCache.getInstance(context).getInstrPixelUrl("App.TV.Pixel.Default.Inline", "0") == null; i++) {
            HostDriver.idle(50);
        }

        // First round, with all four switches off: the two plain impressions must arrive, and
        // after three more seconds there must be no viewability (/x/px/), instrumentation or
        // variant request.
        reportPixelEvents(main, tile, variant);
        await("/pixel/impression?b=pixel-1");
        await("/pixel/impression?adId=tile-0");
        HostDriver.idle(3000);
        // The request list is the failure message, so a stray request is visible when this fails.
        assertEquals(StubServer.requests().toString(), 0, count("/x/px/") + count("/pixel/instr") + count("adId=variant-1"));

        set(BlackbirdArcusManagedProperty.ENABLE_VIEWABILITY, true);
        set(BlackbirdArcusManagedProperty.MEASURABLE_PIXEL_ENABLED, true);
        set(BlackbirdArcusManagedProperty.INSTR_PIXEL_ENABLED, true);
        set(BlackbirdArcusManagedProperty.REPORT_CREATIVE_VARIANT_IMPRESSION, true);
        sync(changed);
        // Second round: the same events, with all four switches on.
        reportPixelEvents(main, tile, variant);
        // The viewability payload is the JSON after /v/ in the path; its v object is expected to
        // hold the type name, and 100 and 2 where the event was built with 1.0 and 2500.
        JSONObject viewability = new JSONObject(StubServer.requests().get(await("/x/px/pixel-1/v/")).path
                .replaceFirst(".*/v/", "")).getJSONObject("v");
        assertEquals("GROUPM 100 2", viewability.getString("def") + " " + viewability.getInt("p") + " " + viewability.getInt("t"));
        // The measurable pixel adds an above-the-fold flag after atf/.
        await("/x/px/pixel-1/atf/{\"atf\":true}");
        await("/pixel/instr?adId=tile-0");
        await("/pixel/impression?adId=variant-1");
    }

    /** With dedupe of ad events on for its placement, a second impression of the same bid is dropped. */
    @Test
    public void aRepeatedImpressionIsDropped() throws Exception {
        set(BlackbirdArcusManagedProperty.DEDUPE_EVENTS_WITH_AD, true);
        set(BlackbirdArcusManagedProperty.VALID_PLACEMENTS_TO_DEDUPE_FOR_EVENTS_WITH_AD, Arrays.asList("Launcher.Dedupe.1"));
        sync(changed);
        // The bid id includes nanoTime, so dedupe state left over from another test cannot match
        // this bid.
        BlackbirdAd ad = ad("dedupe-1", "Launcher.Dedupe.1", "{\"bidId\": \"dedupe-bid-" + System.nanoTime() + "\"}");

        // The same impression is reported twice; dedupe applies because this placement is in the
        // valid-placements list set above.
        service.reportEvents(launcher, Arrays.asList(new ImpressionReportEvent(ad)));
        service.reportEvents(launcher, Arrays.asList(new ImpressionReportEvent(ad)));
        await("/pixel/impression?b=dedupe-1");
        HostDriver.idle(2000);
        // Even after two more seconds of idling, only one impression may have reached the server.
        assertEquals(1, count("/pixel/impression?b=dedupe-1"));
    }

    /** While the network is down, a report that finds its priority queue full is dropped; the ones queued go out later. */
    @Test
    public void aReportIntoAFullQueueIsDropped() throws Exception {
        set(BlackbirdArcusManagedProperty.EXECUTOR_SUBMISSION_THRESHOLD, 1);
        set(BlackbirdArcusManagedProperty.HELPER_QUEUE_SIZE_THRESHOLD, 1);
        set(BlackbirdArcusManagedProperty.PRIORITY_QUEUE_MAX_SIZE, 1);
        sync(changed);
        // A fresh queue manager is built with the small thresholds just synced.
        newStart();
        // With the network down, no report can finish, so the queues fill up.
        network("INTERNET_DOWN");
        // One task runs and one waits in the executor, one waits in the helper queue, one in the priority queue
        for (int i = 1; i <= 6; i++) {
            service.reportEvents(launcher, Arrays.asList(new ImpressionReportEvent(ad("full-" + i, "Launcher.Home.FR.1", null))));
            // The 200 ms idle lets each report move into its place before the next one arrives.
            HostDriver.idle(200);
        }

        network("INTERNET_UP");
        // The trailing & ends the b value, so the match is exact rather than a prefix of a longer
        // id.
        await("/pixel/impression?b=full-1&");
        HostDriver.idle(3000);
        // full-6, the last report, must never go out.
        assertEquals(StubServer.requests().toString(), 0, count("/pixel/impression?b=full-6&"));
    }

    /** A click that arrives while its impression (same bid) is still queued is parked and sent after it. */
    @Test
    public void aClickWaitsForItsImpression() throws Exception {
        // A fresh bid per run, so parking state from another test cannot hold this click.
        String bid = "park-bid-" + System.nanoTime();
        BlackbirdAd ad = ad("park-1", "Launcher.Home.FR.1", "{\"bidId\": \"" + bid + "\"}");
        // The network goes down first, so the impression is still queued when the click arrives.
        network("INTERNET_DOWN");
        service.reportEvents(launcher, Arrays.asList(new ImpressionReportEvent(ad)));
        service.reportEvents(launcher, Arrays.asList(new ClickReportEvent(ad)));

        // The parking queue is keyed by the eligible event of the impression the click depends on,
        // and then by bid; exactly one click must wait there.
        EligibleEvent host = BaseReportingHandler.getEligibleEvent(new ImpressionReportEvent(ad), launcher);
        assertEquals(1, ParkingQueueManager.getInstance(null).getEventsDependenceMap().get(host).get(bid).size());
        // adId=park-1 matches both the impression URL and the click URL, so neither may have gone
        // out yet.
        assertEquals(0, count("adId=park-1"));

        network("INTERNET_UP");
        // Once the network is up, the impression must arrive before the released click.
        assertTrue(await("/pixel/impression?b=park-1") < await("/pixel/click?adId=park-1"));
    }

    /**
     * With persistence on, the periodic worker saves what waits in the priority queue and the
     * parked click to blackbird.db; a new start loads them: the queued impressions are sent and the
     * click once its impression is reported again.
     */
    @Test
    public void queueSnapshotsAreRestoredOnANewStart() throws Exception {
        set(BlackbirdArcusManagedProperty.ENABLE_PERSISTENCE, true);
        set(BlackbirdArcusManagedProperty.PERIODIC_DB_UPDATE_INTERVAL_S, 0);
        // Two waiting tasks fill the executor's queue and the helper queue, later events stay in the priority queue
        set(BlackbirdArcusManagedProperty.EXECUTOR_SUBMISSION_THRESHOLD, 1);
        set(BlackbirdArcusManagedProperty.HELPER_QUEUE_SIZE_THRESHOLD, 1);
        sync(changed);
        // Restarted after sync, so the new queue manager and periodic worker use persistence and
        // the small thresholds.
        newStart();

        network("INTERNET_DOWN");
        String bid = "restore-bid-" + System.nanoTime();
        // Its impression is reported first and its click right after, so the click is parked
        // behind the impression.
        BlackbirdAd parked = ad("restore-1", "Launcher.Home.FR.1", "{\"bidId\": \"" + bid + "\"}");
        service.reportEvents(launcher, Arrays.asList(new ImpressionReportEvent(parked)));
        // Lets the impression settle in the queues before the click is reported.
        HostDriver.idle(200);
        service.reportEvents(launcher, Arrays.asList(new ClickReportEvent(parked)));
        // Six more impressions; once the executor and helper queue are full, the later ones stay
        // in the priority queue to be saved.
        for (int i = 1; i <= 6; i++) {
            service.reportEvents(launcher, Arrays.asList(new ImpressionReportEvent(ad("persist-" + i, "Launcher.Home.FR.1", null))));
            HostDriver.idle(200);
        }
        List<String> queued = new ArrayList<>();
        // Polls up to 100 × 100 ms until the priority-queue table holds at least one persist id
        // and the parking table holds the bid; queued is rebuilt on each pass, so it lists what
        // was saved last.
        for (int i = 0; i < 100 && (queued.isEmpty() || !dbRows("parkingQueue").contains(bid)); i++) {
            HostDriver.idle(100);
            // dbRows turns blob columns into UTF-8 text, so the saved ids can be found with a
            // regex.
            Matcher saved = Pattern.compile("persist-\\d").matcher(dbRows("priorityQueue_1"));
            queued.clear();
            while (saved.find()) {
                queued.add(saved.group());
            }
        }
        assertFalse(queued.isEmpty());
        assertTrue(dbRows("parkingQueue").contains("restore-1"));

        // The process ends: its worker stops and what it held in memory is gone; the next runs
        // with the default queue sizes
        set(BlackbirdArcusManagedProperty.EXECUTOR_SUBMISSION_THRESHOLD, BlackbirdArcusManagedProperty.EXECUTOR_SUBMISSION_THRESHOLD.getDefaultValue());
        set(BlackbirdArcusManagedProperty.HELPER_QUEUE_SIZE_THRESHOLD, BlackbirdArcusManagedProperty.HELPER_QUEUE_SIZE_THRESHOLD.getDefaultValue());
        sync(changed);
        // The old worker is stopped, so it cannot save or send the state cleared below.
        PeriodicWorker.getInstance().cancelSubscriptions();
        BlackbirdQueueManager old = manager();
        // Emptying the in-memory priority queue and parking maps acts as a process end; only the
        // rows saved in the database remain for the next start.
        old.getPriorityQueueMap().get(BlackbirdQueueManager.PRIORITY.ONE).priorityQueue.clear();
        for (Map<String, ?> parking : ParkingQueueManager.getInstance(old).getEventsDependenceMap().values()) {
            parking.clear();
        }
        // With nothing left in memory, the network comes back; the requests so far are then
        // discarded, so everything counted later comes from the saved snapshot.
        network("INTERNET_UP");
        HostDriver.idle(2000);
        StubServer.clearRequests();

        // The new start loads the saved queues and parked click.
        newStart();
        for (String id : queued) {
            await("/pixel/impression?b=" + id + "&");
        }
        // Reporting the impression again releases the restored parked click after it.
        service.reportEvents(launcher, Arrays.asList(new ImpressionReportEvent(parked)));
        assertTrue(await("/pixel/impression?b=restore-1") < await("/pixel/click?adId=restore-1"));
        HostDriver.idle(1000);
        // Each restored impression must go out exactly once.
        for (String id : queued) {
            assertEquals(id, 1, count("/pixel/impression?b=" + id + "&"));
        }
        // The restored click must also go out exactly once.
        assertEquals(1, count("/pixel/click?adId=restore-1"));
    }

    private void reportPixelEvents(BlackbirdAd main, BlackbirdAd tile, BlackbirdAd variant) throws Exception {
        CreativeVariantImpReportEvent variantImpression = new CreativeVariantImpReportEvent(variant);
        // Reported elsewhere by the launcher unless the creative-variant switch keeps it here
        variantImpression.setAdditionalInfo("{\"ReportToLegacyDownstream\": false}");
        // One call with the main ad's impression and viewability event, the tile impression and
        // the variant impression.
        service.reportEvents(launcher, Arrays.<BaseEvent>asList(new ImpressionReportEvent(main),
                new ViewabilityReportEvent(main, ViewabilityType.GROUPM, 1.0, 2500), new ImpressionReportEvent(tile),
                variantImpression));
    }

    /** A process start: the queue manager is built again (with a new database helper) by the service. */
    private void newStart() throws Exception {
        // The old worker is stopped first, so it does not tick against the manager being dropped.
        PeriodicWorker.getInstance().cancelSubscriptions();
        // Clearing both singletons makes the next bind build a new queue manager and database
        // helper.
        BlackbirdQueueManager.setBlackbirdQueueManager(null);
        DBHelper.getInstance(context, null).setDBHelper(null);
        bind();
    }

    private void bind() throws Exception {
        Intent intent = new Intent(context, BlackbirdServiceImpl.class);
        serviceImpl = Robolectric.buildService(BlackbirdServiceImpl.class, intent).create().get();
        // Within one process, asInterface returns the local implementation, so the test calls the
        // service directly through the same interface a client uses.
        service = IBlackbirdService.Stub.asInterface(serviceImpl.onBind(intent));
        // The bind's account sync
        HostDriver.idle(500);
    }

    private BlackbirdQueueManager manager() {
        return BlackbirdQueueManager.getInstance(AmazonAccountManager.getInstance(context),
                NetworkExecutorController.getInstance(context), context);
    }

    /** The network monitor's broadcast, as the service receives it. */
    private void network(String state) {
        // The action is the monitor prefix plus the state the tests pass, INTERNET_UP or
        // INTERNET_DOWN.
        serviceImpl.onStartCommand(new Intent("com.amazon.tv.networkmonitor." + state), 0, 1);
    }

    private BlackbirdAd getAd(String placement) throws Exception {
        final List<BlackbirdAd> reply = new ArrayList<>();
        // Only what updateAds delivers before getAd returns is seen; an empty list gives null,
        // which the caller polls again.
        service.getAd(launcher, placement, new IBlackbirdResponseHandler.Stub() {
            @Override
            public void updateAds(String replyPlacement, List<BlackbirdAd> ads) {
                reply.addAll(ads);
            }
        });
        return reply.isEmpty() ? null : reply.get(0);
    }

    private boolean isUsed(BlackbirdAd ad) {
        // An ad counts as used when its id appears in the cache's used-and-expired list.
        for (BlackbirdAd used : AdCacheContext.getInstance(context).getUsedAndExpiredAds(0)) {
            if (used.getAdId().equals(ad.getAdId())) {
                return true;
            }
        }
        return false;
    }

    /** A main launcher ad as the ad server sends it, its impression URL carrying the pixel key b. */
    private BlackbirdAd ad(String id, String placement, String aviaryMetadata) throws Exception {
        // aviaryMetadata, when given, is inserted as a raw JSON value, so it must be valid JSON;
        // the b key in the impression URL is what await and count match impressions by.
        return ads("{\"type\": \"LauncherAd\", \"placementName\": \"" + placement + "\", \"adRole\": \"MAIN\", \"adId\": \"" + id
                + "\", \"ttlMinutes\": 60, \"impressionUrl\": \"" + url("/pixel/impression?b=" + id + "&adId=" + id)
                + "\", \"clickTrackingUrl\": \"" + url("/pixel/click?adId=" + id) + "\""
                + (aviaryMetadata == null ? "" : ", \"additionalAviaryMetadataJsonString\": " + aviaryMetadata) + "}").get(0);
    }

    private List<BlackbirdAd> ads(String adsJson) {
        // Wraps the ad objects in an ads array, the response shape the deserializer reads, and
        // returns the parsed ads in order.
        return BlackbirdJsonProcessor.deserializeResponsePolymorphically(new ByteArrayInputStream(
                ("{\"ads\": [" + adsJson + "]}").getBytes(StandardCharsets.UTF_8)), context);
    }

    private static String url(String pathAndQuery) {
        // Points at the local server on the port it publishes in a system property.
        return "http://127.0.0.1:" + System.getProperty(StubServer.PORT) + pathAndQuery;
    }

    private static List<String> blacklistWith(String... launcherEvents) {
        // The default blacklist is copied, so the property's own default list is left untouched;
        // one launcher-context entry with an ad object is appended for each event name.
        List<String> blacklist = new ArrayList<>((List<String>) BlackbirdArcusManagedProperty.JAVASCRIPT_REPORTING_BLACKLIST.getDefaultValue());
        for (String event : launcherEvents) {
            blacklist.add("{\"eventName\": \"" + event + "\",\"adRequestContext\": \"LauncherAdRequestContext\",\"hasAdObject\": true,\"type\": \"\" }");
        }
        return blacklist;
    }

    private String dbRows(String table) {
        StringBuilder rows = new StringBuilder();
        // try-with-resources closes the cursor when the rows have been read.
        try (Cursor cursor = SQLiteDatabaseOpenHelper.getInstance(context).getDatabaseForWriting()
                .rawQuery("select * from " + table, null)) {
            while (cursor.moveToNext()) {
                // Every column after the first is written on its own line, blobs decoded as UTF-8,
                // so callers can search the rows as plain text.
                for (int column = 1; column < cursor.getColumnCount(); column++) {
                    rows.append(cursor.getType(column) == Cursor.FIELD_TYPE_BLOB
                            ? new String(cursor.getBlob(column), StandardCharsets.UTF_8) : cursor.getString(column)).append('\n');
                }
            }
        }
        return rows.toString();
    }

    private void set(BlackbirdArcusManagedProperty property, Object value) {
        // Only records the value; nothing reaches the manager until sync is called with changed.
        changed.put(property, value);
    }

    /**
     * Syncs the remote configuration from a copy of stubs/arcus with these values on top and waits
     * until the manager holds them.
     */
    private void sync(Map<BlackbirdArcusManagedProperty, Object> values) throws Exception {
        // All of the original arcus files are copied over the folder each time, so edits from an
        // earlier sync are replaced before these values are applied.
        File dir = folder.getRoot();
        for (File file : new File(arcusDir).listFiles()) {
            Files.copy(file.toPath(), new File(dir, file.getName()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        String appId = context.getString(Logger.isUserBuild() ? R.string.blackbirdArcusEndpoint : R.string.blackbirdArcusDebugEndpoint);
        File dataSet = new File(dir, appId + ".json");
        JSONObject data = new JSONObject(new String(Files.readAllBytes(dataSet.toPath()), StandardCharsets.UTF_8));
        for (Map.Entry<BlackbirdArcusManagedProperty, Object> entry : values.entrySet()) {
            JSONObject group = data;
            // Walks the property's group path, creating missing groups; the connect timeout, for
            // example, ends up under httpConnectionRelated, as in ArcusManagerTest.
            for (String name : entry.getKey().getGroups()) {
                if (!group.has(name)) {
                    group.put(name, new JSONObject());
                }
                group = group.getJSONObject(name);
            }
            // Each value is stored as an object with a default field; JSONObject.wrap turns lists
            // such as the blacklist into JSON arrays.
            group.put(entry.getKey().getPropertyName(), new JSONObject().put("default", JSONObject.wrap(entry.getValue())));
        }
        Files.write(dataSet.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("blackbird.stub.arcusDir", dir.getPath());
        ArcusManager manager = ArcusManager.getInstance(ArcusManagerType.BLACKBIRD);
        manager.syncProperties(context, true);
        for (Map.Entry<BlackbirdArcusManagedProperty, Object> entry : values.entrySet()) {
            // Both sides are compared as JSON text via wrap and valueOf, so an Integer or a list
            // matches what the manager holds; after 200 tries at 50 ms, about ten seconds, the
            // test fails.
            for (int i = 0; !String.valueOf(JSONObject.wrap(manager.getCurrentConfigMap().get(entry.getKey())))
                    .equals(String.valueOf(JSONObject.wrap(entry.getValue()))); i++) {
                if (i == 200) {
                    fail(entry.getKey() + " is " + manager.getCurrentConfigMap().get(entry.getKey()));
                }
                Thread.sleep(50);
            }
        }
    }

    private static int count(String part) {
        int count = 0;
        for (StubServer.Request request : StubServer.requests()) {
            // This is a substring match on the request text, so a part such as adId=park-1 counts
            // both impressions and clicks.
            if (request.toString().contains(part)) {
                count++;
            }
        }
        return count;
    }

    /** Waits for a request whose line contains part (and whose headers hold header, if given); returns its index. */
    private static int await(String part, String... header) throws Exception {
        // Up to 600 polls with 100 ms of idling each, about a minute, before failing with every
        // request seen.
        for (int i = 0; i < 600; i++) {
            List<StubServer.Request> requests = StubServer.requests();
            for (int index = 0; index < requests.size(); index++) {
                StubServer.Request request = requests.get(index);
                // The optional header is matched against header values only; the index returned
                // lets callers check order, as in impression before click.
                if (request.toString().contains(part) && (header.length == 0 || request.headers.containsValue(header[0]))) {
                    return index;
                }
            }
            HostDriver.idle(100);
        }
        fail("no request for " + part + " in " + StubServer.requests());
        // Never reached, since fail throws; the return only lets the method compile.
        return -1;
    }
}
