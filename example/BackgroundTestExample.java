/*
 * Runs every plug-in method once in the order the JavaScript side would use them, inside
 * Robolectric, against a ring object and a MockWebServer, and prints each answer rather than
 * asserting it. A single test method walks through permissions, a one-off sync through
 * WorkManager, periodic work that is started and then cancelled, and the foreground service
 * through one alarm cycle, ending with a call that has a field missing. Because a real WorkManager
 * and the service's own thread do the work, each stage polls with waitFor while the main looper
 * runs until the expected state shows up. The uploadUrl field is set once the server is running
 * and is read by fields() from then on.
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import cn.evlator.app.plugins.backgroundtest.BackgroundService;
import cn.evlator.app.plugins.backgroundtest.BackgroundTest;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import ring.X6Ring;

/**
 * The start: does the host's part for the plug-in, as a Capacitor app's bridge would, under
 * Robolectric, with a ring stand-in and a MockWebServer as the user's server, then calls every
 * plug-in method as the JavaScript side would and prints what comes back.
 * Run: mvn -B -q test -Dtest=BackgroundTestExample
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTestExample {
    /**
     * The ring's address, reused as deviceAddress in every call built by fields().
     */
    private static final String ADDRESS = "C0:11:22:33:44:55";

    private final Application app = RuntimeEnvironment.getApplication();
    private final BackgroundTest plugin = new BackgroundTest();
    /**
     * Null until run() starts the server, so fields() must not be called before that point.
     */
    private String uploadUrl;

    @Test
    public void run() throws Exception {
        // A real WorkManager with the default configuration runs its work on its own executor, so
        // the once-work finishes later and has to be waited for.
        WorkManager.initialize(app, new Configuration.Builder().build());
        // Must come before any call(), because the plug-in reads its Context from here.
        plugin.setContext(app);

        // A ring answering at ADDRESS with battery 76, loaded with three records for the syncs
        // below.
        new X6Ring(ADDRESS, 76)
                .addRecord(0x53, "2026-12-01 23:30:00", 0x02, 0x1E)
                .addRecord(0x52, "2026-12-02 08:00:00", 0x01, 0x2C)
                .addRecord(0x55, "2026-12-02 08:05:00", 0x48);
        MockWebServer server = new MockWebServer();
        // Answers every request with 200 and prints its method, path, Authorization header and
        // body, so each upload shows up in the output.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                System.out.println("  server received " + request.getMethod() + " " + request.getPath()
                        + " (" + request.getHeader("Authorization") + "): " + request.getBody().readUtf8());
                return new MockResponse().setResponseCode(200);
            }
        });
        server.start();
        uploadUrl = server.url("/api").toString();

        // Called before anything is granted, so the printed answer shows the denied states.
        call("checkPermissions", new JSObject());
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        call("requestPermissions", new JSObject());

        call("executeTaskOnce", fields());
        // isFinished is true for SUCCEEDED, FAILED or CANCELLED, so this waits out the run
        // whatever its outcome.
        waitFor(() -> workInfo("MyOnceBackgroundTestWorker").getState().isFinished());
        System.out.println("  worker: " + workInfo("MyOnceBackgroundTestWorker").getState());

        call("start", fields().put("interval", 5));
        WorkInfo periodic = workInfo("MyPeriodicBackgroundTestWorker");
        System.out.println("  periodic work: " + periodic.getState() + ", every "
                + periodic.getPeriodicityInfo().getRepeatIntervalMillis() / 60000 + " min");
        call("stop", new JSObject());
        System.out.println("  periodic work: " + workInfo("MyPeriodicBackgroundTestWorker").getState());

        // The plug-in only asks for the service to be started, and Robolectric just records that
        // intent; the next line builds the service from it and delivers onStartCommand with
        // startId 1.
        call("startForegroundService", fields().put("interval", 5));
        ServiceController<BackgroundService> service = Robolectric.buildService(
                BackgroundService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // The service schedules its next alarm once a sync run is over, so an alarm being present
        // means the first run has ended.
        waitFor(() -> alarms.peekNextScheduledAlarm() != null);
        printNotification(service);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The delay is the trigger time minus the current elapsed-realtime clock; with interval 5
        // this is 300000 ms.
        System.out.println("  next alarm in " + (alarm.getTriggerAtMs() - SystemClock.elapsedRealtime()) + " ms");

        System.out.println("alarm fires");
        alarm.operation.send();
        // Running the main looper delivers the broadcast sent by the PendingIntent, and the
        // receiver then starts the service again.
        shadowOf(Looper.getMainLooper()).idle();
        Intent woken = shadowOf(app).getNextStartedService();
        System.out.println("  SyncAlarmReceiver started the service with " + woken.getAction());
        // Robolectric does not run onStartCommand for that start request, so the woken intent is
        // delivered by hand with startId 2.
        service.withIntent(woken).startCommand(0, 2);
        // Compared by identity: a newly scheduled alarm replaces the old one once the second run
        // ends.
        waitFor(() -> alarms.peekNextScheduledAlarm() != alarm);
        printNotification(service);

        call("stopForegroundService", new JSObject());
        // Robolectric only records the stop request, so the service is destroyed here when one was
        // made.
        if (shadowOf(app).getNextStoppedService() != null) {
            service.destroy();
        }
        System.out.println("  service destroyed; alarm left: " + alarms.peekNextScheduledAlarm());

        // The same fields with deviceAddress removed, to print how a call missing a field is
        // answered.
        JSObject missing = fields();
        missing.remove("deviceAddress");
        call("executeTaskOnce", missing);
        server.shutdown();
    }

    /** The fields that the JavaScript side passes to start a sync. */
    private JSObject fields() {
        return new JSObject()
                .put("deviceAddress", ADDRESS)
                .put("uploadUrl", uploadUrl)
                .put("token", "example-token")
                .put("userCode", "u1")
                .put("userDeviceCode", "d1")
                .put("deviceType", "X6");
    }

    /** Calls a plug-in method by name, as the bridge does, and prints the answer. */
    private void call(String method, JSObject data) throws Exception {
        // A fresh call for each method, so each printed result or rejection comes only from that
        // method.
        PluginCall call = new PluginCall(data);
        // The method is looked up by name and must be public and take one PluginCall; an exception
        // it throws comes back wrapped in InvocationTargetException.
        BackgroundTest.class.getMethod(method, PluginCall.class).invoke(plugin, call);
        System.out.println(method + " -> " + (call.getRejectMessage() != null
                ? "rejected: " + call.getRejectMessage() : "resolved " + call.getResult()));
    }

    private WorkInfo workInfo(String uniqueName) {
        try {
            // Blocks on the future and takes the first entry; if no work has that unique name, the
            // empty list throws, and this is rethrown unchecked so that lambdas can call it.
            return WorkManager.getInstance(app).getWorkInfosForUniqueWork(uniqueName).get().get(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the main looper run, as the app's would, until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The body runs before the condition is first checked and there is no time limit, so a
        // condition that never comes true keeps this loop running.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        } while (!condition.getAsBoolean());
        // One last pass runs whatever was posted just as the condition came true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void printNotification(ServiceController<BackgroundService> service) {
        // Reads the big-text extra of the notification the service last passed to startForeground.
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        System.out.println("  notification: " + notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
    }
}
