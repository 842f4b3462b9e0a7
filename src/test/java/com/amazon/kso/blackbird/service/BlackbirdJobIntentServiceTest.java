package com.amazon.kso.blackbird.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.amazon.kso.blackbird.account.AmazonAccountManager;
import com.amazon.kso.blackbird.clientConfigs.DeviceAttributesManager;
import com.amazon.kso.blackbird.host.HostDriver;
import com.amazon.kso.blackbird.http.AviaryHttpUtils;
import com.amazon.kso.blackbird.service.utils.JacksonUtil;
import com.amazon.kso.blackbird.stub.StubServer;
import com.amazon.kso.blackbird.util.SharedPrefKey;
import com.amazon.kso.blackbird.util.SharedPreferencesUtils;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BlackbirdJobIntentServiceTest {

    /** The periodic refresh job sends each client app the device attributes of the signed-in account. */
    @Test
    public void refreshSendsTheClientAppsTheDeviceAttributes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Sets the stub port property only when it is unset, so a value already set in this JVM is
        // kept.
        if (System.getProperty(StubServer.PORT) == null) {
            System.setProperty(StubServer.PORT, "0");
        }
        System.setProperty("blackbird.stub.account", "amzn1.account.CONFIGTEST");
        System.setProperty("blackbird.stub.pfm", "A1PA6795UKMFR9");
        System.setProperty("blackbird.stub.cor", "DE");
        HostDriver.installStandIns();
        HostDriver.syncRemoteConfiguration(context);
        AmazonAccountManager accountManager = AmazonAccountManager.getInstance(context);
        accountManager.syncAccountInfo();
        // The refresh must not run before the account sync lands, or it would read no or stale
        // account info.
        assertTrue(HostDriver.idleUntil(() -> accountManager.getAmazonAccountInfo() != null
                && "amzn1.account.CONFIGTEST".equals(accountManager.getAmazonAccountInfo().getAccount())));

        // Enqueued through the job service the periodic refresh uses, rather than calling the
        // attributes manager directly.
        BlackbirdJobIntentService.enqueueWork(context, new Intent("com.amazon.kso.blackbird.REFRESH_AD"));

        // Waits until exactly three config-sync broadcasts exist, one per client app.
        assertTrue(HostDriver.idleUntil(() -> configBroadcasts().size() == 3));
        List<Intent> sent = configBroadcasts();
        // Order and package of the broadcasts: launcher, then venezia, then ceviche.
        assertEquals("com.amazon.tv.launcher com.amazon.venezia com.amazon.ceviche",
                sent.stream().map(Intent::getPackage).collect(Collectors.joining(" ")));
        // Attributes travel as a JSON string extra; the first client's copy is checked.
        JSONObject attributes = new JSONObject(sent.get(0).getStringExtra("deviceAttributes"));
        assertEquals("amzn1.account.CONFIGTEST", attributes.getString("directedId"));
        assertEquals("DE", attributes.getString("cor"));
        assertEquals("A1PA6795UKMFR9", attributes.getString("pfm"));
    }

    /** After a restart, an update before the account's COR is known keeps the stored attributes. */
    @Test
    public void aRestartWithoutAccountInfoKeepsTheStoredDeviceAttributes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        HostDriver.installStandIns();
        HostDriver.syncRemoteConfiguration(context);
        SharedPreferencesUtils.putStringSharedPrefValue(context, SharedPrefKey.DEVICE_ATTR,
                JacksonUtil.getObjectMapper().writeValueAsString(AviaryHttpUtils.createDeviceAttributes(
                        context, "GB", "A1F83G8C2ARO7P", "amzn1.account.STORED")));
        AmazonAccountManager accountManager = AmazonAccountManager.getInstance(context);
        // Leaves the manager without account info, so the COR is unknown when the update runs.
        accountManager.notifyAccountRemoved();
        // Nulls the private static instance so getInstance builds a new manager, as a process
        // restart would.
        Field instance = DeviceAttributesManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Broadcasts accumulate on the shadow application, so the count before the update is the
        // baseline.
        int sent = configBroadcasts().size();

        DeviceAttributesManager.getInstance(context, accountManager).updateClientConfigs();

        // No new broadcast: the update sent nothing without a COR.
        assertEquals(sent, configBroadcasts().size());
        JSONObject stored = new JSONObject(
                SharedPreferencesUtils.getStringSharedPrefValue(context, SharedPrefKey.DEVICE_ATTR));
        // The stored attributes still hold the values written above.
        assertEquals("GB", stored.getString("cor"));
        assertEquals("amzn1.account.STORED", stored.getString("directedId"));
    }

    /**
     * All config-sync broadcasts recorded so far on the shadow application, in send order.
     */
    private static List<Intent> configBroadcasts() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> "com.amazon.kso.CONFIG_SYNC_ACTION".equals(intent.getAction()))
                .collect(Collectors.toList());
    }
}
