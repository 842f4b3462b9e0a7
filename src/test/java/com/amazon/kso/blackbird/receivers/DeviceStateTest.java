/*
 * Drives the ad service bound through HostDriver with device-state broadcasts, and checks both the
 * value each leaves in shared preferences and its effect. While the screen is off or the screen
 * saver runs, FR ad requests and viewable impressions are suppressed, and the suppressions show up
 * as metrics. Cookie-consent settings go out to the client apps in config-sync broadcasts.
 * Parental-control restrictions show up as headers on an outgoing ad request. Every broadcast goes
 * through a helper that idles afterwards, so preferences are read only after the receivers have
 * run. Metrics and server requests are polled, since they arrive asynchronously.
 */
package com.amazon.kso.blackbird.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.Settings;

import com.amazon.kso.blackbird.account.AmazonAccountInfo;
import com.amazon.kso.blackbird.arcus.ArcusManager;
import com.amazon.kso.blackbird.arcus.ArcusManagerType;
import com.amazon.kso.blackbird.arcus.BlackbirdArcusManagedProperty;
import com.amazon.kso.blackbird.arcus.IArcusManagedProperty;
import com.amazon.kso.blackbird.host.HostDriver;
import com.amazon.kso.blackbird.http.AviaryHttpUtils;
import com.amazon.kso.blackbird.json.BlackbirdJsonProcessor;
import com.amazon.kso.blackbird.metrics.Metrics;
import com.amazon.kso.blackbird.service.IBlackbirdResponseHandler;
import com.amazon.kso.blackbird.service.IBlackbirdService;
import com.amazon.kso.blackbird.service.ads.BlackbirdAd;
import com.amazon.kso.blackbird.service.ads.adContexts.LauncherAdRequestContext;
import com.amazon.kso.blackbird.service.events.BaseEvent;
import com.amazon.kso.blackbird.service.events.ads.ViewabilityReportEvent;
import com.amazon.kso.blackbird.service.events.ads.ViewabilityType;
import com.amazon.kso.blackbird.stub.StubMetricsService;
import com.amazon.kso.blackbird.stub.StubServer;
import com.amazon.kso.blackbird.util.Constants;
import com.amazon.kso.blackbird.util.SharedPrefKey;
import com.amazon.kso.blackbird.util.SharedPreferencesUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The device-state broadcasts the bound service's managers register for, as the system and the
 * settings client send them: each is stored in preferences and then applied where the app reads it.
 * One test, as the service's managers and queues are process-wide singletons.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceStateTest {
    /**
     * Account the service is bound for, and the account in every ad request context here.
     */
    private static final String ACCOUNT = "amzn1.account.BLACKBIRDTEST";
    /**
     * FR placement whose getAd calls are expected to be refused while the screen is off or the
     * screen saver runs.
     */
    private static final String FR = "Launcher.Home.FR.1";

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * One request context shared by getAd and reportEvents, so both are attributed to the same
     * account, marketplace and country.
     */
    private final LauncherAdRequestContext launcher = new LauncherAdRequestContext(ACCOUNT, "ATVPDKIKX0DER", "US", false);
    private IBlackbirdService service;

    /**
     * HDMI unplug and the screen saver gate getAd and viewable impressions; the cookie-consent
     * settings are stored and sent to the clients as device attributes; the parental-control
     * restrictions reach the ad request's headers.
     */
    @Test
    public void deviceStateIsStoredAndApplied() throws Exception {
        // The bound service is assigned to the field so the getAd helper can call it.
        service = HostDriver.bindAdService(ACCOUNT);
        // The live config map is changed in place, so these flags take effect without a remote
        // sync; both gates stay inactive unless the flags are true.
        Map<IArcusManagedProperty, Object> config = ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getCurrentConfigMap();
        config.put(BlackbirdArcusManagedProperty.DISABLE_GET_FR_AD_ON_SCREENSAVER, true);
        config.put(BlackbirdArcusManagedProperty.DISABLE_VIEWABLE_IMPRESSION_ON_INVALID_SCREEN_STATE, true);
        try {
            // HDMI unplugged: no FR ad, and a viewable impression is suppressed.
            broadcast(new Intent(AudioManager.ACTION_HDMI_AUDIO_PLUG).putExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 0));
            // An EXTRA_AUDIO_PLUG_STATE of 0 (unplugged) is stored as "off".
            assertEquals("off", pref(SharedPrefKey.SCREEN_STATE));
            // Null is what the response handler received, not an empty list: the refusal still
            // calls the handler exactly once.
            assertNull(getAd(FR));
            // A full MRC viewability report at 100 and 1000 for an inline ad whose impression URL
            // points at the stub server; with the screen off it must be dropped, which only the
            // metrics further down confirm.
            service.reportEvents(launcher, Collections.<BaseEvent>singletonList(new ViewabilityReportEvent(
                    BlackbirdJsonProcessor.getObjectMapper().readValue("{\"type\":\"LauncherAd\",\"placementName\":"
                            + "\"Launcher.Home.Inline.1\",\"adRole\":\"MAIN\",\"impressionUrl\":\"http://127.0.0.1:"
                            + System.getProperty(StubServer.PORT) + "/imp?b=bid1\"}", BlackbirdAd.class),
                    ViewabilityType.MRC, 100, 1000)));
            // Plugging back in (state 1) restores "on", so the screen-saver check below fails only
            // because of the screen saver.
            broadcast(new Intent(AudioManager.ACTION_HDMI_AUDIO_PLUG).putExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 1));
            assertEquals("on", pref(SharedPrefKey.SCREEN_STATE));

            // Screen saver on: no FR ad.
            broadcast(new Intent(Intent.ACTION_DREAMING_STARTED));
            // ACTION_DREAMING_STARTED is stored as "on" in its own key, separate from
            // SCREEN_STATE.
            assertEquals("on", pref(SharedPrefKey.SCREEN_SAVER_STATE));
            // The FR request is refused again, this time by the screen-saver gate.
            assertNull(getAd(FR));
            // Stopping the screen saver restores "off", so later requests in this process are not
            // gated.
            broadcast(new Intent(Intent.ACTION_DREAMING_STOPPED));
            assertEquals("off", pref(SharedPrefKey.SCREEN_SAVER_STATE));

            Metrics.flush();
            // Waits for the screen-saver counter, then checks the HDMI-off counters in the same
            // received text.
            String metrics = awaitMetric("getfradreceivedonscreensaver=1");
            // The screen-off getAd counter is keyed by placement; only its prefix is matched, so
            // the count itself is not pinned.
            assertTrue(metrics, metrics.contains("[getadrequestreceivedwhenscreenisoff:" + FR + "="));
            // The dropped impression is counted under both names, keyed
            // country:marketplace:placement:reason, here US:US, the inline placement and
            // SCREEN_OFF.
            assertTrue(metrics, metrics.contains("adviewableimpressionreceivedoninvalidhdmiscreenstate:US:US:Launcher.Home.Inline.1:SCREEN_OFF=1"));
            assertTrue(metrics, metrics.contains("adviewableimpressionreceivedoninvalidscreenstate:US:US:Launcher.Home.Inline.1:SCREEN_OFF=1"));
        } finally {
            // Reset in finally, even when an assertion fails, because the config map is
            // process-wide and later steps must not be gated.
            config.put(BlackbirdArcusManagedProperty.DISABLE_GET_FR_AD_ON_SCREENSAVER, false);
            config.put(BlackbirdArcusManagedProperty.DISABLE_VIEWABLE_IMPRESSION_ON_INVALID_SCREEN_STATE, false);
        }

        // Cookie consent from the settings client (which holds the receiver's permission).
        shadowOf(context).grantPermissions(DPCClientSettingsChangeReceiver.RECEIVER_PERMISSION);
        // Each setting is an object holding a "value" string; the three keys map to the three
        // cookie-consent preferences checked next.
        broadcast(new Intent(DPCClientSettingsChangeReceiver.INTENT_ACTION).putExtra("settings",
                "{\"cookieConsentGlobal\":{\"value\":\"1\"},\"cookieConsentAVLString\":{\"value\":\"avl-1\"},"
                        + "\"cookieConsentGVLString\":{\"value\":\"gvl-1\"}}"));
        assertEquals("1", pref(SharedPrefKey.COOKIE_CONSENT_GLOBAL));
        assertEquals("avl-1", pref(SharedPrefKey.COOKIE_CONSENT_AVL_String));
        assertEquals("gvl-1", pref(SharedPrefKey.COOKIE_CONSENT_GVL_String));
        // Collects every config-sync broadcast as "package attributes", so a failing assertion
        // prints exactly what was sent.
        List<String> configs = new ArrayList<>();
        for (Intent intent : shadowOf(context).getBroadcastIntents()) {
            if ("com.amazon.kso.CONFIG_SYNC_ACTION".equals(intent.getAction())) {
                configs.add(intent.getPackage() + " " + intent.getStringExtra("deviceAttributes"));
            }
        }
        // One broadcast per client app: three.
        assertEquals(configs.toString(), 3, configs.size());
        // The launcher is first, and its attributes carry the AVL and GVL strings under the keys
        // "avl" and "gvl".
        assertTrue(configs.get(0), configs.get(0).startsWith("com.amazon.tv.launcher ")
                && configs.get(0).contains("\"avl\":\"avl-1\"") && configs.get(0).contains("\"gvl\":\"gvl-1\""));

        // Parental-control restrictions, then an ad request's headers as AdRefreshTask adds them.
        Bundle restrictions = new Bundle();
        // The restriction value and the secure parental-controls setting are both set before the
        // broadcast, so the receiver finds them when it reads them.
        restrictions.putInt("PASSWORD_PROTECT_VIDEO_PLAYBACK", 1);
        shadowOf(context.getSystemService(RestrictionsManager.class)).setApplicationRestrictions(restrictions);
        Settings.Secure.putInt(context.getContentResolver(), Constants.SETTINGS_PARENTAL_CONTROLS_STATE, 1);
        broadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        // The restriction reaches preferences asynchronously; this polls up to 50 times with 50 ms
        // idles, about 2.5 s at most.
        for (int i = 0; i < 50 && !"1".equals(pref(SharedPrefKey.PCON_VIEWING_RESTRICTIONS)); i++) {
            HostDriver.idle(50);
        }
        assertEquals("1", pref(SharedPrefKey.PCON_VIEWING_RESTRICTIONS));
        // A bare connection to the stub server's /GetAds; only the headers matter here.
        HttpURLConnection connection = (HttpURLConnection) new URL(
                "http://127.0.0.1:" + System.getProperty(StubServer.PORT) + "/GetAds").openConnection();
        // Adds the same headers an ad refresh adds, with "Forced" passed as the refresh strategy.
        AviaryHttpUtils.addAviaryHeaders(connection, new AmazonAccountInfo(ACCOUNT, "ATVPDKIKX0DER", "US"),
                context, "Forced", false);
        // Reading the response code sends the request, so the stub server records it.
        assertEquals(200, connection.getResponseCode());
        StubServer.Request request = awaitRequest("/GetAds");
        // Both parental-control headers carry the stored "1".
        assertEquals("1", request.headers.get("x-amzn-blackbird-pcon-viewing-restrictions"));
        assertEquals("1", request.headers.get("x-amzn-blackbird-pcon-state"));
    }

    /**
     * Sends the broadcast, then idles 100 ms so the registered receivers have handled it before
     * anything is checked.
     */
    private void broadcast(Intent intent) throws Exception {
        context.sendBroadcast(intent);
        HostDriver.idle(100);
    }

    /**
     * Every stored device-state value is read back as a string, which is why on/off and numbers
     * are compared as text.
     */
    private String pref(SharedPrefKey key) {
        return SharedPreferencesUtils.getStringSharedPrefValue(context, key);
    }

    /**
     * Relies on the service replying before getAd returns: the reply list is checked right after
     * the call and must hold exactly one entry, which may be null.
     */
    private List<BlackbirdAd> getAd(String placement) throws Exception {
        final List<List<BlackbirdAd>> replies = new ArrayList<>();
        service.getAd(launcher, placement, new IBlackbirdResponseHandler.Stub() {
            @Override
            public void updateAds(String replyPlacement, List<BlackbirdAd> ads) {
                replies.add(ads);
            }
        });
        assertEquals(1, replies.size());
        return replies.get(0);
    }

    /**
     * Polls up to 100 times with 100 ms idles for the first recorded request whose path ends with
     * the given suffix; fail throws, so the trailing null is never returned.
     */
    private static StubServer.Request awaitRequest(String path) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (StubServer.Request request : StubServer.requests()) {
                if (request.path.endsWith(path)) {
                    return request;
                }
            }
            HostDriver.idle(100);
        }
        fail("no request for " + path + " in " + StubServer.requests());
        return null;
    }

    private static String awaitMetric(String expected) throws Exception {
        for (int i = 0; i < 100 && !StubMetricsService.received().toString().contains(expected); i++) {
            HostDriver.idle(50);
        }
        String received = StubMetricsService.received().toString();
        assertTrue(received, received.contains(expected));
        return received;
    }
}
