/*
 * Sends BOOT_COMPLETED and checks through ContentResolver that exactly one periodic sync is
 * registered for each of the ad-sync and remote-configuration sync accounts under the
 * com.amazon.kso.blackbird authority. Each sync must also have the expected SYNC_TYPE extra and
 * period.
 */
package com.amazon.kso.blackbird.receivers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.PeriodicSync;
import android.os.Looper;

import com.amazon.kso.blackbird.sync.arcus.PeriodicArcusSyncService;
import com.amazon.kso.blackbird.sync.periodicadrefresh.PeriodicAdSyncService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    /** The boot broadcast schedules the periodic ad sync and the periodic remote-configuration sync. */
    @Test
    public void bootSchedulesBothPeriodicSyncs() {
        Context context = RuntimeEnvironment.getApplication();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling delivers the broadcast to the receiver before the syncs are read.
        shadowOf(Looper.getMainLooper()).idle();

        PeriodicSync ad = onlySync(PeriodicAdSyncService.getPeriodicAdSyncAccount());
        assertEquals("PeriodicAdSync", ad.extras.getString("SYNC_TYPE"));
        // Periodic sync periods are in seconds: 300 is five minutes, and 86400 below is one day.
        assertEquals(300, ad.period);
        PeriodicSync arcus = onlySync(PeriodicArcusSyncService.getPeriodicArcusSyncAccount());
        assertEquals("ArcusPeriodicSync", arcus.extras.getString("SYNC_TYPE"));
        assertEquals(86400, arcus.period);
    }

    /**
     * Fails unless exactly one periodic sync exists for the account and authority, so a duplicate
     * registration also fails the test.
     */
    private static PeriodicSync onlySync(Account account) {
        List<PeriodicSync> syncs = ContentResolver.getPeriodicSyncs(account, "com.amazon.kso.blackbird");
        assertEquals(1, syncs.size());
        return syncs.get(0);
    }
}
