/*
 * Runs SyncManager.performSync directly on settings stored through the plug-in's start, and checks
 * its returned status, the battery and metrics requests it sends to the server, and the per-device
 * last-synced times it saves. One test follows a full upload and then a second sync that finds
 * nothing new. The others cover a server error and the early exits for an unreachable ring, an
 * unsupported type and a missing field. The default time zone is changed inside a test and put
 * back after each one.
 */
package cn.evlator.app.plugins.backgroundtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.PluginCall;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.mockwebserver.RecordedRequest;

public class SyncManagerTest extends SyncFixture {
    /** Stores the settings as the plug-in does, through its start method. */
    private void storeSettings(String deviceType) {
        PluginCall start = call(fields(deviceType));
        plugin.start(start);
        assertNull(start.getRejectMessage());
    }

    @After
    public void restoreTimeZone() {
        // Passing null makes the JVM go back to its own default zone, undoing the change made
        // inside a test.
        TimeZone.setDefault(null);
    }

    @Test
    public void syncUploadsBatteryAndEveryNewRecordPageByPageThenFindsNothingNew() throws Exception {
        ring.addRecord(0x53, "2026-12-01 23:30:00", 0x02, 0x1E);
        // 51 heart-rate records, one for each minute from 08:00 to 08:50, with values that cycle
        // from 60 to 89.
        for (int minute = 0; minute <= 50; minute++) {
            ring.addRecord(0x55, String.format("2026-12-02 08:%02d:00", minute), 60 + minute % 30);
        }
        storeSettings("X6");
        // Set after the records are created so that only the sync runs in this zone, which is
        // different from the UTC label checked below.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));

        assertEquals(SyncManager.SyncStatus.SUCCESS, new SyncManager(context).performSync());

        RecordedRequest battery = nextRequest();
        assertEquals("/api/users/u1/battery", battery.getPath());
        JSONObject batteryBody = new JSONObject(battery.getBody().readUtf8());
        assertEquals(87, batteryBody.getInt("battery_level"));
        assertEquals("d1", batteryBody.getString("user_device_code"));

        RecordedRequest upload = nextRequest();
        assertEquals("/api/users/u1/rawmetrics", upload.getPath());
        assertEquals("Bearer secret", upload.getHeader("Authorization"));
        JSONArray payload = new JSONArray(upload.getBody().readUtf8());
        assertEquals(1, payload.length());
        JSONObject task = payload.getJSONObject(0);
        assertEquals("d1", task.getString("user_device_code"));
        assertEquals(ADDRESS, task.getString("mac_address"));
        JSONArray metrics = task.getJSONArray("metrics");
        assertEquals(2, metrics.length());
        // The metric times are labelled UTC, whatever the phone's own zone.
        assertEquals("UTC", task.getString("timezone"));
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        long sent = utc.parse(metrics.getJSONObject(0).getString("timestamp")).getTime();
        // The metric timestamp is within a minute of now, so it is the time of sending and not the
        // record's own time.
        assertTrue(Math.abs(System.currentTimeMillis() - sent) < 60_000);
        assertEquals("sleep_stage", metrics.getJSONObject(0).getString("type"));
        // The sleep record's bytes followed by its type byte and 0xFF, the end marker.
        assertEquals("530000261201233000021e53ff", metrics.getJSONObject(0).getString("value"));
        assertEquals("heart_rate", metrics.getJSONObject(1).getString("type"));
        String heartRate = metrics.getJSONObject(1).getString("value");
        // 51 packets of 10 bytes, the last one from the second page, then the end marker.
        assertEquals((51 * 10 + 2) * 2, heartRate.length());
        assertTrue(heartRate.endsWith("5500322612020850005055ff"));

        // The newest time seen for each metric type is stored as JSON under the ring's address.
        JSONObject stored = new JSONObject(prefs().getString(ADDRESS, null));
        assertEquals(ADDRESS, stored.getString("deviceId"));
        assertEquals("2026-12-01 23:30:00", stored.getJSONObject("value").getString("sleep_stage"));
        assertEquals("2026-12-02 08:50:00", stored.getJSONObject("value").getString("heart_rate"));

        assertEquals(SyncManager.SyncStatus.NO_DATA, new SyncManager(context).performSync());
        assertEquals("/api/users/u1/battery", nextRequest().getPath());
        // The second sync posts only the battery and uploads no metrics.
        assertNull(nextRequest());
    }

    @Test
    public void aServerErrorFailsTheUploadAndStoresNoTime() throws Exception {
        ring.addRecord(0x62, "2026-12-01 10:00:00", 0x36, 0x10);
        storeSettings("X3");
        // Set after storeSettings, so every request in this sync gets a 500.
        responseCode = 500;

        assertEquals(SyncManager.SyncStatus.UPLOAD_FAILED, new SyncManager(context).performSync());

        assertEquals("/api/users/u1/battery", nextRequest().getPath());
        assertEquals("/api/users/u1/rawmetrics", nextRequest().getPath());
        // Because the upload failed, no last-synced time is saved, and the next sync will send the
        // same records again.
        assertNull(prefs().getString(ADDRESS, null));
    }

    @Test
    public void aSyncEndsEarlyWithoutTheRingASupportedTypeOrEveryField() throws Exception {
        storeSettings("X6");
        ring.setRefusing(true);
        assertEquals(SyncManager.SyncStatus.BLE_FAILED, new SyncManager(context).performSync());

        // The ring is still refusing here, yet the result is NotSupported, so the type is checked
        // before the ring is contacted.
        storeSettings("X9");
        assertEquals(SyncManager.SyncStatus.NotSupported, new SyncManager(context).performSync());

        storeSettings("X6");
        // commit writes synchronously, so the removal is in place before performSync reads it.
        prefs().edit().remove("user_code").commit();
        assertEquals(SyncManager.SyncStatus.MissingParameters, new SyncManager(context).performSync());

        // None of the three early exits sent anything, the battery post included.
        assertEquals(0, server.getRequestCount());
    }
}
