/*
 * Checks through Robolectric's ShadowLog what Logger.error writes: one error-level entry under the
 * logger's tag. Its text joins the method name, the message and the key/value pairs and ends with
 * the throwable, which is also attached to the entry.
 */
package com.amazon.kso.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogFormattedMessageTest {

    /** An error with key/value pairs and a trailing throwable is written as one line, the throwable attached. */
    @Test
    public void errorLineHoldsSourceMessagePairsAndThrowable() {
        ShadowLog.clear();
        IllegalStateException boom = new IllegalStateException("boom");
        new Logger("kso.Test").error("scheduleNext", "Dropping task", "Priority", "HIGH", "Task id", 7, boom);

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("kso.Test");
        assertEquals(1, logs.size());
        assertEquals(Log.ERROR, logs.get(0).type);
        // Traced from the call: "scheduleNext" and ": " with the message, then each pair as ";
        // key=value", then "; " and the throwable's toString. The int 7 is written as plain 7.
        assertEquals("scheduleNext: Dropping task; Priority=HIGH; Task id=7; java.lang.IllegalStateException: boom",
                logs.get(0).msg);
        assertSame(boom, logs.get(0).throwable);
    }
}
