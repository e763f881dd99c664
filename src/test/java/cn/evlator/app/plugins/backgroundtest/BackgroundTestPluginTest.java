package cn.evlator.app.plugins.backgroundtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTestPluginTest {
    private Application context;
    private BackgroundTest plugin;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(context);
        plugin = new BackgroundTest();
        plugin.setContext(context);
    }

    private static PluginCall call(JSObject data) {
        return new PluginCall(data);
    }

    private static JSObject fields() {
        return new JSObject()
                .put("deviceAddress", "AA:BB:CC:DD:EE:FF")
                .put("uploadUrl", "http://localhost/api")
                .put("token", "secret")
                .put("userCode", "u1")
                .put("userDeviceCode", "d1")
                .put("deviceType", "X6");
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("CapacitorStorage", 0);
    }

    private List<WorkInfo> periodicWork() throws Exception {
        return WorkManager.getInstance(context).getWorkInfosForUniqueWork("MyPeriodicBackgroundTestWorker").get();
    }

    @Test
    public void permissionsAnswerEachAliasOfThisAndroidLevel() {
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(context).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.POST_NOTIFICATIONS);

        PluginCall check = call(new JSObject());
        plugin.checkPermissions(check);
        JSObject answer = check.getResult();
        assertEquals("granted", answer.optString("bluetoothConnect"));
        assertEquals("denied", answer.optString("bluetoothScan"));
        assertEquals("denied", answer.optString("notifications"));
        assertTrue(answer.has("fineLocation"));
        assertTrue(answer.isNull("bluetooth"));

        PluginCall request = call(new JSObject());
        plugin.requestPermissions(request);
        assertEquals(answer.toString(), request.getResult().toString());
    }

    @Test
    public void startWithAFieldMissingIsRejectedAndStoresNothing() throws Exception {
        JSObject data = fields();
        data.remove("userDeviceCode");
        PluginCall start = call(data);
        plugin.start(start);

        assertNotNull(start.getRejectMessage());
        assertNull(start.getResult());
        assertTrue(prefs().getAll().isEmpty());
        assertTrue(periodicWork().isEmpty());
    }

    @Test
    public void startStoresTheSettingsAndEnqueuesPeriodicWorkThatStopCancels() throws Exception {
        PluginCall start = call(fields().put("interval", 5));
        plugin.start(start);

        assertNotNull(start.getResult());
        SharedPreferences prefs = prefs();
        assertEquals("AA:BB:CC:DD:EE:FF", prefs.getString("ble_device_address", null));
        assertEquals("http://localhost/api", prefs.getString("upload_server_url", null));
        assertEquals("secret", prefs.getString("user_token", null));
        assertEquals("u1", prefs.getString("user_code", null));
        assertEquals("d1", prefs.getString("user_device_code", null));
        assertEquals("X6", prefs.getString("device_type", null));

        List<WorkInfo> work = periodicWork();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
        assertEquals(TimeUnit.MINUTES.toMillis(15), work.get(0).getPeriodicityInfo().getRepeatIntervalMillis());
        assertEquals(TimeUnit.MINUTES.toMillis(15), work.get(0).getInitialDelayMillis());

        PluginCall stop = call(new JSObject());
        plugin.stop(stop);
        assertNotNull(stop.getResult());
        assertEquals(WorkInfo.State.CANCELLED, periodicWork().get(0).getState());
    }
}
