package com.amazon.kso.blackbird.host;

import android.accounts.Account;
import android.app.Activity;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.support.v4.app.JobIntentService;

import com.amazon.kso.blackbird.arcus.ApsArcusManagedProperty;
import com.amazon.kso.blackbird.arcus.ArcusManager;
import com.amazon.kso.blackbird.arcus.ArcusManagerType;
import com.amazon.kso.blackbird.arcus.ArcusManagerUtils;
import com.amazon.kso.blackbird.metrics.Metrics;
import com.amazon.kso.blackbird.minerva.MinervaMetrics;
import com.amazon.kso.blackbird.service.IBlackbirdResponseHandler;
import com.amazon.kso.blackbird.service.BlackbirdServiceImpl;
import com.amazon.kso.blackbird.service.IBlackbirdService;
import com.amazon.kso.blackbird.service.ads.BlackbirdAd;
import com.amazon.kso.blackbird.service.ads.adContexts.LauncherAdRequestContext;
import com.amazon.kso.blackbird.stub.StubMetricsService;
import com.amazon.kso.blackbird.stub.StubServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host: does Android's part in starting one of the app's components, lets the app's threads run
 * to idle and prints what the app logged and returned. Not a test; README gives the commands:
 *   mvn -q test -Dtest=HostDriver -Dstart=KIND:CLASS[:ACTION_OR_URL] [-Dextras=k=v,...] [-Ddata=JSON] [-Dwhat=N] [-Didle=MS]
 * KIND is service (created, then given the intent), bind (created and bound; with -Dwhat, a Message
 * sent to its Messenger), sync (a sync adapter service bound and its sync started as the sync framework
 * does, the extras its sync extras), job (the work enqueued by the class's own enqueueWork(Context, Intent), then
 * run as the job scheduler does), receiver (the broadcast delivered) or activity (launched with the
 * intent; for an activity the third part is its data URL). CLASS is relative to
 * com.amazon.kso.blackbird unless it starts with "com.".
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
        syncRemoteConfiguration(context);
        Class<?> cls = Class.forName(parts[1].startsWith("com.") ? parts[1] : "com.amazon.kso.blackbird." + parts[1]);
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
        if (System.getProperty("data") != null) {
            intent.putExtras(bundle(new JSONObject(System.getProperty("data"))));
        }
        Object result;
        switch (parts[0]) {
            case "service":
                Service service = Robolectric.buildService(cls.asSubclass(Service.class), intent).create().get();
                result = service.onStartCommand(intent, 0, 1);
                break;
            case "bind":
                IBinder binder = Robolectric.buildService(cls.asSubclass(Service.class), intent).create().get().onBind(intent);
                result = System.getProperty("placement") == null ? binder : getAd(binder, System.getProperty("placement"));
                result = System.getProperty("what") == null ? result : send(binder, Integer.getInteger("what"), intent.getExtras());
                break;
            case "sync":
                // The sync framework's part: binds the sync service and, as the system, starts a sync
                // of the authority for an account of the type that its sync-adapter meta-data names.
                IBinder adapter = Robolectric.buildService(cls.asSubclass(Service.class), intent).create().get().onBind(intent);
                XmlResourceParser xml = context.getPackageManager().getServiceInfo(new ComponentName(context, cls),
                        PackageManager.GET_META_DATA).loadXmlMetaData(context.getPackageManager(), "android.content.SyncAdapter");
                while (xml.next() != XmlResourceParser.START_TAG) {
                }
                TypedArray type = context.getResources().obtainAttributes(xml,
                        new int[] {android.R.attr.accountType, android.R.attr.contentAuthority});
                Account account = new Account("kso.blackbird.account", type.getString(0));
                ShadowBinder.setCallingUid(Process.SYSTEM_UID);
                ISyncAdapter.Stub.asInterface(adapter).startSync(new ISyncContext.Default(), type.getString(1), account, intent.getExtras());
                result = "sync of " + type.getString(1) + " for " + account + " with " + intent.getExtras();
                break;
            case "job":
                cls.getMethod("enqueueWork", Context.class, Intent.class).invoke(null, context, intent);
                result = "enqueued " + intent;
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

    /**
     * As a client app: the stand-ins with a signed-in stand-in account (US; the server on a free
     * port unless one is set), then BlackbirdServiceImpl bound and its bind's account sync let run;
     * the stand-in server's and metrics service's records start empty.
     */
    public static IBlackbirdService bindAdService(String account) throws Exception {
        System.setProperty("blackbird.stub.account", account);
        System.setProperty("blackbird.stub.pfm", "ATVPDKIKX0DER");
        System.setProperty("blackbird.stub.cor", "US");
        if (System.getProperty(StubServer.PORT) == null) {
            System.setProperty(StubServer.PORT, "0");
        }
        installStandIns();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BlackbirdServiceImpl.class);
        IBlackbirdService service = IBlackbirdService.Stub.asInterface(
                Robolectric.buildService(BlackbirdServiceImpl.class, intent).create().get().onBind(intent));
        idle(500);
        StubServer.clearRequests();
        StubMetricsService.clearReceived();
        return service;
    }

    /**
     * As the launcher does with the bound IBlackbirdService: getAd for a launcher context of the
     * stand-in account (blackbird.stub.account, .pfm, .cor) once the bind's account sync has run;
     * returns the updateAds reply.
     */
    private static Object getAd(IBinder binder, String placement) throws Exception {
        idle(Long.getLong("idle", 3000));
        final List<String> reply = new ArrayList<>();
        IBlackbirdService.Stub.asInterface(binder).getAd(new LauncherAdRequestContext(System.getProperty("blackbird.stub.account"),
                System.getProperty("blackbird.stub.pfm"), System.getProperty("blackbird.stub.cor"), false), placement,
                new IBlackbirdResponseHandler.Stub() {
                    @Override
                    public void updateAds(String p, List<BlackbirdAd> ads) {
                        reply.add("updateAds(" + p + ", " + ads + ")");
                    }
                });
        return reply;
    }

    /**
     * The remote configuration as the app's periodic sync leaves it on a device (the APS bid
     * endpoint's default is a real host; the data set's is the stand-in server): metrics set up as
     * the app's components do first, all types synced, then waits for the APS endpoint.
     */
    public static void syncRemoteConfiguration(Context context) throws InterruptedException {
        Metrics.init(context);
        MinervaMetrics.init(context);
        ArcusManagerUtils.handlePeriodicArcusSyncAction(context, true);
        for (int i = 0; i < 100 && !ArcusManager.getInstance(ArcusManagerType.APS)
                .getString(ApsArcusManagedProperty.GET_BID_ENDPOINT).startsWith("http://127.0.0.1"); i++) {
            Thread.sleep(50);
        }
    }

    /**
     * As a client of a Messenger service: a Message with what and the intent's extras as data, and
     * a replyTo Messenger on the main looper; returns the data of the replies.
     */
    private static Object send(IBinder binder, int what, Bundle data) throws Exception {
        final List<Bundle> replies = new ArrayList<>();
        Message message = Message.obtain(null, what);
        message.setData(data);
        message.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message reply) {
                replies.add(reply.getData());
            }
        });
        new Messenger(binder).send(message);
        return replies;
    }

    /**
     * -Ddata JSON as a Bundle: strings, booleans, numbers as longs, objects as Bundles, arrays of
     * objects as Bundle lists, other arrays as string arrays.
     */
    private static Bundle bundle(JSONObject json) throws JSONException {
        Bundle bundle = new Bundle();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            if (value instanceof JSONObject) {
                bundle.putBundle(key, bundle((JSONObject) value));
            } else if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                ArrayList<Bundle> bundles = new ArrayList<>();
                String[] strings = new String[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    if (array.get(i) instanceof JSONObject) {
                        bundles.add(bundle(array.getJSONObject(i)));
                    }
                    strings[i] = array.getString(i);
                }
                if (bundles.isEmpty()) {
                    bundle.putStringArray(key, strings);
                } else {
                    bundle.putParcelableArrayList(key, bundles);
                }
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Number) {
                bundle.putLong(key, ((Number) value).longValue());
            } else {
                bundle.putString(key, value.toString());
            }
        }
        return bundle;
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

    /** Idles as idle does until the condition holds, at most about 20 s; returns whether it holds. */
    public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle(100);
        }
        return condition.getAsBoolean();
    }

    /**
     * Android's job scheduler in the host (robolectric.properties names it): Robolectric's keeps the
     * job, and then, as the system runs a JobIntentService's work, one item at a time in the order
     * enqueued: the service is created on the main thread, the work's intent goes to onHandleWork on
     * a background thread and the service is destroyed when it returns.
     */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class HostJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        private static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "host-job");
            thread.setDaemon(true);
            return thread;
        });

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem work) {
            Handler main = new Handler(Looper.getMainLooper());
            worker.execute(() -> {
                try {
                    FutureTask<ServiceController<? extends Service>> created = new FutureTask<>(() -> Robolectric.buildService(
                            Class.forName(job.getService().getClassName()).asSubclass(Service.class)).create());
                    main.post(created);
                    ServiceController<? extends Service> service = created.get();
                    Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
                    onHandleWork.setAccessible(true);
                    try {
                        onHandleWork.invoke(service.get(), work.getIntent());
                    } finally {
                        main.post(service::destroy);
                    }
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            return super.enqueue(job, work);
        }
    }
}
