/*
 * Checks under Robolectric that WeblabController resolves a feature through the
 * remote-configuration feature map to a weblab and returns that weblab's treatment, T1 here. The
 * test puts its own entry into the map getCurrentConfigMap returns and writes the old value back
 * in finally. After the first client's asynchronous update is awaited, a second client is built
 * from the first one's attributes, session, marketplace and directed id, with update at init
 * turned off. The second T1 can then only come from what the first client saved.
 */
package com.amazon.kso.blackbird.weblab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.content.Context;

import com.amazon.kindle.kso.metrics.common.MetricsRecorder;
import com.amazon.kso.blackbird.account.AmazonAccountInfo;
import com.amazon.kso.blackbird.arcus.ArcusManager;
import com.amazon.kso.blackbird.arcus.ArcusManagerType;
import com.amazon.kso.blackbird.arcus.BlackbirdArcusManagedProperty;
import com.amazon.kso.blackbird.arcus.IArcusManagedProperty;
import com.amazon.weblab.mobile.IMobileWeblabClient;
import com.amazon.weblab.mobile.MobileWeblabClientFactory;
import com.amazon.weblab.mobile.settings.MobileWeblabRuntimeConfiguration;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeblabControllerTest {

    /**
     * A feature mapped to a weblab gets the treatment the service stand-in's data file names
     * (stubs/data/weblab/treatments.json), and a new client gets it again from the saved cache.
     */
    @Test
    public void treatmentComesFromServiceAndFromSavedCache() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Map<IArcusManagedProperty, Object> config = ArcusManager.getInstance(ArcusManagerType.BLACKBIRD).getCurrentConfigMap();
        // put returns the previous value, possibly null, and finally writes it back. A null
        // featureMap is put back as a null value rather than the key being removed.
        Object featureMap = config.put(BlackbirdArcusManagedProperty.FEATURE_EXPERIMENT_MAP,
                Collections.singletonMap("sampleFeature", "KSO_BLACKBIRD_SAMPLE_WEBLAB_1"));
        try {
            // A recorder that drops every call, so the controller can record metrics without any
            // metrics backend.
            MetricsRecorder recorder = new MetricsRecorder() {
                @Override public void record(String str) {}
                @Override public void recordCount(String str, long j) {}
                @Override public void recordException(Throwable th, String str) {}
            };
            WeblabController controller = new WeblabController(context, null, recorder);
            // controller.client is read right after this call, so initializeClient must have set
            // it before returning.
            controller.initializeClient(new AmazonAccountInfo("amzn1.account.AEXAMPLE1", "ATVPDKIKX0DER", null));
            // Waits for the update the client starts at init.
            controller.client.updateAsync().get(10, TimeUnit.SECONDS);
            // sampleFeature resolves through the map entry put above to
            // KSO_BLACKBIRD_SAMPLE_WEBLAB_1, and the controller asks controller.client for that
            // weblab's treatment.
            assertEquals(FeatureTreatment.T1, controller.getFeatureTreatment("sampleFeature", false));

            // The same settings without the update at init: the treatment can only come from the
            // repository the first client saved.
            IMobileWeblabClient first = controller.client;
            // The first client is kept for two reasons: its values build the second client, and
            // assertNotSame below needs it to show the client was replaced.
            MobileWeblabRuntimeConfiguration configuration =
                    (MobileWeblabRuntimeConfiguration) first.getIMobileWeblabRuntimeConfiguration();
            // The flag is set on the configuration object the first client returned, and that
            // object is then handed to the factory.
            configuration.setUpdateAtInitEnabled(false);
            controller.client = MobileWeblabClientFactory.createMobileWeblabClient(
                    first.getIMobileWeblabClientAttributes(), configuration, first.getSession(),
                    first.getMarketplace(), first.getDirectedId(), context);
            // A new client proves the factory did not return the first one, so the T1 below can't
            // come from the first client's in-memory state.
            assertNotSame(first, controller.client);
            assertEquals(FeatureTreatment.T1, controller.getFeatureTreatment("sampleFeature", false));
        } finally {
            // Runs even when an assertion or the 10-second wait fails, so the feature map holds
            // its old value for the next test.
            config.put(BlackbirdArcusManagedProperty.FEATURE_EXPERIMENT_MAP, featureMap);
        }
    }
}
