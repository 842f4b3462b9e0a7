/*
 * Checks that a remote-configuration sync applies a valid value and leaves the default for one its
 * validator rejects. The test writes a data set into a temporary folder, points the
 * blackbird.stub.arcusDir property at that folder, syncs, and then polls, because the values need
 * not be in place when syncProperties returns.
 */
package com.amazon.kso.blackbird.arcus;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.amazon.kso.blackbird.R;
import com.amazon.kso.blackbird.log.Logger;
import com.amazon.kso.blackbird.metrics.Metrics;
import com.amazon.kso.blackbird.minerva.MinervaMetrics;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ArcusManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A synced value replaces the default; a value its validator rejects leaves the default. */
    @Test
    public void syncAppliesValidValuesAndKeepsDefaultForInvalid() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // User and debug builds use different endpoint resources, so the data-set file is named
        // after whichever id the running build resolves.
        String appId = context.getString(Logger.isUserBuild()
                ? R.string.blackbirdArcusEndpoint : R.string.blackbirdArcusDebugEndpoint);
        File dir = folder.newFolder();
        // The 999999 read timeout is expected to fail its validator, so that property must keep
        // its default.
        Files.write(new File(dir, appId + ".json").toPath(), ("{\"httpConnectionRelated\": {"
                + "\"httpConnectionTimeoutMs\": {\"default\": 4000},"
                + "\"httpReadTimeoutMs\": {\"default\": 999999}}}").getBytes(StandardCharsets.UTF_8));
        System.setProperty("blackbird.stub.arcusDir", dir.getPath());
        try {
            // As the app's services do before they use the settings.
            Metrics.init(context);
            MinervaMetrics.init(context);
            ArcusManager manager = ArcusManager.getInstance(ArcusManagerType.BLACKBIRD);
            manager.syncProperties(context, true);
            BlackbirdArcusManagedProperty connect = BlackbirdArcusManagedProperty.HTTP_CONNECTION_TIMEOUT_MS;
            // Polls up to 100 times at 50 ms each, about five seconds, for the synced value to
            // appear.
            for (int i = 0; i < 100 && manager.getInteger(connect) != 4000; i++) {
                Thread.sleep(50);
            }
            assertEquals(4000, (int) manager.getInteger(connect));
            assertEquals(BlackbirdArcusManagedProperty.HTTP_READ_TIMEOUT_MS.getDefaultValue(),
                    manager.getInteger(BlackbirdArcusManagedProperty.HTTP_READ_TIMEOUT_MS));
        } finally {
            // Cleared in finally, so a failed assertion does not leave the temporary folder set
            // for later tests.
            System.clearProperty("blackbird.stub.arcusDir");
        }
    }
}
