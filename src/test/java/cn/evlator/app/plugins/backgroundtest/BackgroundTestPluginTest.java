/*
 * Tests each plug-in method the way the JavaScript side would call it, against the fixture's ring
 * and server. The checks cover what the plug-in writes to SharedPreferences, which unique work it
 * leaves in the test WorkManager, which requests reach the server, and how the foreground service,
 * its notification and its alarm behave. Each test builds a PluginCall from fields, calls the
 * plug-in directly and reads the result or rejection back from the call. The service test builds
 * the service itself from the intent the plug-in started and delivers the alarm intents by hand.
 * Its runs happen on another thread and post back to the main looper, so it polls with await.
 */
package cn.evlator.app.plugins.backgroundtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

public class BackgroundTestPluginTest extends SyncFixture {

    /**
     * Blocks on WorkManager's future; the list is empty when nothing was enqueued under that name.
     */
    private List<WorkInfo> uniqueWork(String name) throws Exception {
        return WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get();
    }

    /** Waits for what another thread does, running what it posts to the main looper meanwhile. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The main looper is idled before each check, because the work being waited for posts its
        // results there.
        for (int tries = 0; ; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                break;
            }
            // 900 tries with a 100 ms sleep between them give a limit of roughly 90 seconds before
            // the test fails.
            assertTrue("timed out", tries < 900);
            Thread.sleep(100);
        }
        // What was posted just before the condition came true runs too.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the service's notification, or "" while none is shown. */
    private String shownText() {
        // The service's notification is read by id 1 from the NotificationManager shadow.
        Notification shown = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(1);
        // Returning "" rather than null lets endsWith and equals be used before any notification
        // exists.
        return shown == null ? "" : shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void permissionsAnswerEachAliasOfThisAndroidLevel() {
        // The fixture has already granted BLUETOOTH_CONNECT, so each alias is checked against a
        // mix of granted and denied permissions.
        shadowOf(context).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.POST_NOTIFICATIONS);

        PluginCall check = call(new JSObject());
        plugin.checkPermissions(check);
        JSObject answer = check.getResult();
        assertEquals("granted", answer.optString("bluetoothConnect"));
        assertEquals("denied", answer.optString("bluetoothScan"));
        assertEquals("denied", answer.optString("notifications"));
        assertTrue(answer.has("fineLocation"));
        // isNull is true both for a missing key and for JSON null, so either answer for this alias
        // passes.
        assertTrue(answer.isNull("bluetooth"));

        PluginCall request = call(new JSObject());
        plugin.requestPermissions(request);
        // The request answers the same as the check, because no dialog is shown and the callback
        // runs at once with the same call.
        assertEquals(answer.toString(), request.getResult().toString());
    }

    @Test
    public void startWithAFieldMissingIsRejectedAndStoresNothing() throws Exception {
        JSObject data = fields("X6");
        data.remove("userDeviceCode");
        PluginCall start = call(data);
        plugin.start(start);

        assertNotNull(start.getRejectMessage());
        assertNull(start.getResult());
        // Rejection happens before anything is written: the preferences stay empty and no periodic
        // work is enqueued.
        assertTrue(prefs().getAll().isEmpty());
        assertTrue(uniqueWork("MyPeriodicBackgroundTestWorker").isEmpty());
    }

    @Test
    public void startStoresTheSettingsAndEnqueuesPeriodicWorkThatStopCancels() throws Exception {
        // Interval 5 asks for a shorter period than the one checked below.
        PluginCall start = call(fields("X6").put("interval", 5));
        plugin.start(start);

        assertNotNull(start.getResult());
        SharedPreferences prefs = prefs();
        assertEquals(ADDRESS, prefs.getString("ble_device_address", null));
        assertEquals(server.url("/api").toString(), prefs.getString("upload_server_url", null));
        // The token field from the call is stored under the key user_token.
        assertEquals("secret", prefs.getString("user_token", null));
        assertEquals("u1", prefs.getString("user_code", null));
        assertEquals("d1", prefs.getString("user_device_code", null));
        assertEquals("X6", prefs.getString("device_type", null));

        List<WorkInfo> work = uniqueWork("MyPeriodicBackgroundTestWorker");
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
        // With interval 5, both the repeat interval and the initial delay come out at 15 minutes.
        assertEquals(TimeUnit.MINUTES.toMillis(15), work.get(0).getPeriodicityInfo().getRepeatIntervalMillis());
        assertEquals(TimeUnit.MINUTES.toMillis(15), work.get(0).getInitialDelayMillis());

        PluginCall stop = call(new JSObject());
        plugin.stop(stop);
        assertNotNull(stop.getResult());
        assertEquals(WorkInfo.State.CANCELLED, uniqueWork("MyPeriodicBackgroundTestWorker").get(0).getState());
    }

    @Test
    public void thePeriodicWorkSyncsOnceItsDelayIsMet() throws Exception {
        ring.addRecord(0x56, "2026-12-02 03:00:00", 0x2A);
        plugin.start(call(fields("X6").put("interval", 30)));
        // No request has been made yet, because the periodic work is still waiting out its initial
        // delay.
        assertEquals(0, server.getRequestCount());

        WorkInfo work = uniqueWork("MyPeriodicBackgroundTestWorker").get(0);
        // Marking the delay as met makes the test driver run the worker now.
        WorkManagerTestInitHelper.getTestDriver(context).setInitialDelayMet(work.getId());

        assertEquals("/api/users/u1/battery", nextRequest().getPath());
        assertEquals("/api/users/u1/rawmetrics", nextRequest().getPath());
    }

    @Test
    public void executeTaskOnceRunsOneSyncThroughTheWorker() throws Exception {
        ring.addRecord(0x52, "2026-12-02 09:00:00", 0x01, 0x2C);
        PluginCall once = call(fields("X6"));
        plugin.executeTaskOnce(once);

        assertNotNull(once.getResult());
        // The test WorkManager runs work on the calling thread, so the once-work has already
        // SUCCEEDED when executeTaskOnce returns.
        assertEquals(WorkInfo.State.SUCCEEDED, uniqueWork("MyOnceBackgroundTestWorker").get(0).getState());
        assertEquals("/api/users/u1/battery", nextRequest().getPath());
        assertEquals("/api/users/u1/rawmetrics", nextRequest().getPath());
    }

    @Test
    public void theForegroundServiceSyncsAndSyncsAgainOnItsAlarmUntilStopped() throws Exception {
        ring.addRecord(0x66, "2026-12-02 04:00:00", 0x62);
        PluginCall startService = call(fields("X6").put("interval", 5));
        plugin.startForegroundService(startService);
        assertNotNull(startService.getResult());
        // The interval from the call is stored as sync_interval_minutes.
        assertEquals(5, prefs().getInt("sync_interval_minutes", 0));

        ServiceController<BackgroundService> service = Robolectric.buildService(
                BackgroundService.class, shadowOf(context).getNextStartedService()).create().startCommand(0, 1);
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        await(() -> alarms.peekNextScheduledAlarm() != null);
        assertTrue(shownText().endsWith(SyncManager.SyncStatus.SUCCESS.getDescription()));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // 5 minutes times 60000 ms is 300000; Robolectric's clock does not move during await's
        // sleeps, so the sum matches exactly.
        assertEquals(SystemClock.elapsedRealtime() + 300000, alarm.getTriggerAtMs());
        assertEquals("/api/users/u1/battery", nextRequest().getPath());
        assertEquals("/api/users/u1/rawmetrics", nextRequest().getPath());

        alarm.operation.send();
        // Idling the main looper delivers the alarm broadcast, and that starts the service with
        // the alarm action.
        shadowOf(Looper.getMainLooper()).idle();
        Intent woken = shadowOf(context).getNextStartedService();
        assertEquals("cn.evlator.app.ACTION_SYNC_ALARM", woken.getAction());
        service.withIntent(woken).startCommand(0, 2);
        await(() -> alarms.peekNextScheduledAlarm() != alarm);
        // The record was uploaded on the first run, so the second run ends with NO_DATA and posts
        // only the battery.
        assertTrue(shownText().endsWith(SyncManager.SyncStatus.NO_DATA.getDescription()));
        assertEquals("/api/users/u1/battery", nextRequest().getPath());

        // Stopped while a third run is still trying the ring: that run sets no new alarm.
        ring.setRefusing(true);
        // The ring now refuses, so this third run is still in progress while the service is
        // stopped.
        service.startCommand(0, 3);
        await(() -> shownText().equals("正在执行同步任务..."));
        plugin.stopForegroundService(call(new JSObject()));
        assertEquals(BackgroundService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
        // The plug-in's stop call is only recorded by Robolectric, so the service is destroyed by
        // hand.
        service.destroy();
        await(() -> shownText().startsWith("上次"));
        // The run that was cut short schedules no alarm after the service is gone.
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
