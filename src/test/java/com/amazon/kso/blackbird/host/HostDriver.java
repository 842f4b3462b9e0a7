package com.amazon.kso.blackbird.host;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;

import com.amazon.kso.blackbird.stub.StubMetricsService;
import com.amazon.kso.blackbird.stub.StubServer;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host: does Android's part in starting one of the app's components, lets the app's threads run
 * to idle and prints what the app logged and returned. Not a test; README gives the commands:
 *   mvn -q test -Dtest=HostDriver -Dstart=KIND:CLASS[:ACTION_OR_URL] [-Dextras=k=v,...] [-Didle=MS]
 * KIND is service (created, then given the intent), bind (created and bound), receiver (the broadcast
 * delivered) or activity (launched with the intent; for an activity the third part is its data URL).
 */
@RunWith(RobolectricTestRunner.class)
public class HostDriver {

    @Test
    public void start() throws Exception {
        String start = System.getProperty("start");
        if (start == null) {
            return;
        }
        ShadowLog.stream = System.out;
        String[] parts = start.split(":", 3);
        Context context = RuntimeEnvironment.getApplication();
        installStandIns();
        Class<?> cls = Class.forName(parts[1].contains(".") ? parts[1] : "com.amazon.kso.blackbird." + parts[1]);
        Intent intent = new Intent(context, cls);
        if (parts.length > 2) {
            if (parts[0].equals("activity")) {
                intent.setData(Uri.parse(parts[2]));
            } else {
                intent.setAction(parts[2]);
            }
        }
        String extras = System.getProperty("extras", "");
        for (String kv : extras.split(",")) {
            if (kv.contains("=")) {
                intent.putExtra(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
            }
        }
        Object result;
        switch (parts[0]) {
            case "service":
                Service service = Robolectric.buildService(cls.asSubclass(Service.class), intent).create().get();
                result = service.onStartCommand(intent, 0, 1);
                break;
            case "bind":
                IBinder binder = Robolectric.buildService(cls.asSubclass(Service.class), intent).create().get().onBind(intent);
                result = binder;
                break;
            case "receiver":
                BroadcastReceiver receiver = (BroadcastReceiver) cls.getDeclaredConstructor().newInstance();
                receiver.onReceive(context, intent);
                result = "delivered " + intent;
                break;
            case "activity":
                Activity activity = Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup().get();
                result = activity + (activity.isFinishing() ? " (finished)" : "");
                break;
            default:
                throw new IllegalArgumentException("unknown kind " + parts[0]);
        }
        idle(Long.getLong("idle", 3000));
        System.out.println("HOST: " + start + " -> " + result);
        for (StubServer.Request request : StubServer.requests()) {
            System.out.println("STUB SERVER: " + request);
        }
    }

    /**
     * Puts the outside world's stand-ins in place: the remote-configuration data set (stubs/arcus
     * unless blackbird.stub.arcusDir is set), the stand-in HTTP server, and the metrics service
     * bound for com.amazon.client.metrics.bind in package com.amazon.client.metrics (Android binds
     * services by explicit intents only).
     */
    public static void installStandIns() throws IOException {
        if (System.getProperty("blackbird.stub.arcusDir") == null) {
            System.setProperty("blackbird.stub.arcusDir", new File("stubs/arcus").getAbsolutePath());
        }
        StubServer.start();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.amazon.client.metrics.bind").setPackage("com.amazon.client.metrics"),
                new ComponentName("com.amazon.client.metrics", "com.amazon.client.metrics.MetricsService"),
                new StubMetricsService());
    }

    /** Runs the main looper and gives the app's own threads time, until the time is up. */
    public static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
