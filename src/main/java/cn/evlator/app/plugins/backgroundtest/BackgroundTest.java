/*
 * Capacitor plugin whose methods, called from JavaScript, check and request Bluetooth, location
 * and notification permissions and drive background syncing. start and stop manage a WorkManager
 * periodic job of BackgroundTestWorker, executeTaskOnce queues a single run, and
 * startForegroundService and stopForegroundService control BackgroundService. Each start-style
 * method checks the required call parameters and writes them to shared preferences before
 * scheduling anything. That is the same preferences file BackgroundService reads its interval
 * from.
 */
package cn.evlator.app.plugins.backgroundtest;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Aliases link the names passed to getPermissionState and requestPermissionForAliases to manifest
 * permissions; the methods below choose the subset that fits the running API level.
 */
@CapacitorPlugin(
    name = "BackgroundTest",
    permissions = {
        @Permission(alias = "bluetoothScan", strings = { Manifest.permission.BLUETOOTH_SCAN }),
        @Permission(alias = "bluetoothConnect", strings = { Manifest.permission.BLUETOOTH_CONNECT }),
        @Permission(alias = "foregroundService", strings = { Manifest.permission.FOREGROUND_SERVICE }),

        @Permission(alias = "fineLocation", strings = { Manifest.permission.ACCESS_FINE_LOCATION }),
        @Permission(alias = "bluetooth", strings = { Manifest.permission.BLUETOOTH }),
        @Permission(alias = "bluetoothAdmin", strings = { Manifest.permission.BLUETOOTH_ADMIN }),
        @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS }),
    }
)
public class BackgroundTest extends Plugin {

    // BackgroundService reads sync_interval_minutes from this same file.
    private static final String PREFS_NAME = "CapacitorStorage";
    // enqueueUniquePeriodicWork with REPLACE under this name keeps at most one periodic job, and
    // stop cancels it by this name.
    private static final String UNIQUE_PERIODIC_WORK_NAME = "MyPeriodicBackgroundTestWorker";
    // The one-time job has a separate name, so it never replaces or cancels the periodic job.
    private static final String UNIQUE_ONCE_WORK_NAME = "MyOnceBackgroundTestWorker";

    @PluginMethod
    @Override
    public void checkPermissions(PluginCall call) {
        JSObject result = new JSObject();
        // On API 31 and above, the runtime BLUETOOTH_SCAN and BLUETOOTH_CONNECT permissions are
        // reported; older versions report the legacy Bluetooth permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            result.put("bluetoothScan", getPermissionState("bluetoothScan"));
            result.put("bluetoothConnect", getPermissionState("bluetoothConnect"));
        } else {
            result.put("bluetooth", getPermissionState("bluetooth"));
            result.put("bluetoothAdmin", getPermissionState("bluetoothAdmin"));
        }
        result.put("fineLocation", getPermissionState("fineLocation"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            result.put("notifications", getPermissionState("notifications"));
        } else {
            // Below API 33, posting notifications needs no runtime permission, so "granted" is
            // reported and JavaScript sees the same key on every version.
            result.put("notifications", "granted"); // 旧版本默认授权
        }
        
        // The keys depend on the API level; for example, on API 30 they are bluetooth,
        // bluetoothAdmin, fineLocation and notifications.
        call.resolve(result);
    }

    @PluginMethod
    @Override
    public void requestPermissions(PluginCall call) {
        // The list mirrors the branches in checkPermissions, so the callback reports exactly the
        // aliases that were requested.
        List<String> aliases = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            aliases.add("bluetoothScan");
            aliases.add("bluetoothConnect");
        } else {
            aliases.add("bluetooth");
            aliases.add("bluetoothAdmin");
        }
        aliases.add("fineLocation");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            aliases.add("notifications");
        }

        // The string names the callback method, which Capacitor invokes after the user answers the
        // prompt.
        requestPermissionForAliases(aliases.toArray(new String[0]), call, "permissionCallback");
    }

    @PermissionCallback
    private void permissionCallback(PluginCall call) {
        // Resolves the original call with the updated permission states.
        checkPermissions(call);
    }

    @PluginMethod
    public void start(PluginCall call) {
        int intervalMinutes = call.getInt("interval", 15);
        String deviceAddress = call.getString("deviceAddress");
        String uploadUrl = call.getString("uploadUrl");
        // The token is stored even when it is null, since it is not among the checked parameters.
        String authToken = call.getString("token");
        String userCode = call.getString("userCode");
        String userDeviceCode = call.getString("userDeviceCode");
        String deviceType = call.getString("deviceType");

        if (deviceAddress == null || uploadUrl == null || userCode == null || userDeviceCode == null || deviceType == null) {
            call.reject("必须提供 'deviceAddress' 和 'uploadUrl' 参数。");
            return;
        }

        SharedPreferences prefs = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ble_device_address", deviceAddress);
        editor.putString("upload_server_url", uploadUrl);
        editor.putString("user_code", userCode);
        editor.putString("user_token", authToken);
        editor.putString("user_device_code", userDeviceCode);
        editor.putString("device_type", deviceType);
        // apply updates the in-memory preferences at once and writes to disk asynchronously, so
        // readers in the same process see the new values right away.
        editor.apply();

        final int minimumInterval = 15;
        // WorkManager's minimum periodic interval is 15 minutes; for example, 5 becomes 15 and 30
        // stays 30.
        long actualInterval = Math.max(minimumInterval, intervalMinutes);

        PeriodicWorkRequest periodicWorkRequest = new PeriodicWorkRequest.Builder(
                BackgroundTestWorker.class,
                actualInterval, TimeUnit.MINUTES)
            .setInitialDelay(actualInterval, TimeUnit.MINUTES)
            .addTag("periodic_ble_worker")
            .build();

        WorkManager.getInstance(getContext()).enqueueUniquePeriodicWork(
            UNIQUE_PERIODIC_WORK_NAME,
            ExistingPeriodicWorkPolicy.REPLACE,
            periodicWorkRequest
        );

        Log.d("BackgroundTest", "周期性任务已启动，间隔: " + actualInterval + " 分钟");
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Only the periodic job is cancelled; the one-time job and the foreground service keep
        // running.
        WorkManager.getInstance(getContext()).cancelUniqueWork(UNIQUE_PERIODIC_WORK_NAME);

        Log.d("BackgroundTest", "周期性任务已停止。");
        call.resolve();
    }

    @PluginMethod
    public void executeTaskOnce(PluginCall call) {
        String deviceAddress = call.getString("deviceAddress");
        String uploadUrl = call.getString("uploadUrl");
        String authToken = call.getString("token");
        String userCode = call.getString("userCode");
        String userDeviceCode = call.getString("userDeviceCode");
        String deviceType = call.getString("deviceType");

        if (deviceAddress == null || uploadUrl == null || userCode == null || userDeviceCode == null || deviceType == null) {
            call.reject("必须提供 'deviceAddress' 和 'uploadUrl' 参数。");
            return;
        }

        SharedPreferences prefs = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ble_device_address", deviceAddress);
        editor.putString("upload_server_url", uploadUrl);
        editor.putString("user_code", userCode);
        editor.putString("user_token", authToken);
        editor.putString("user_device_code", userDeviceCode);
        editor.putString("device_type", deviceType);
        editor.apply();

        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(BackgroundTestWorker.class)
            .addTag("once_ble_worker_test")
            .build();

        WorkManager.getInstance(getContext()).enqueueUniqueWork(
            UNIQUE_ONCE_WORK_NAME,
            ExistingWorkPolicy.REPLACE,
            oneTimeWorkRequest
        );

        Log.d("BackgroundTest", "一次性测试任务已启动。");
        call.resolve();
    }

    @PluginMethod
    public void startForegroundService(PluginCall call) {
        try {
            Context context = getContext();
            int intervalMinutes = call.getInt("interval", 15);
            // The floor is 1 minute, not 15, because the service schedules with AlarmManager; for
            // example, 0 becomes 1, which is 60000 ms.
            if (intervalMinutes < 1) intervalMinutes = 1;

            String deviceAddress = call.getString("deviceAddress");
            String uploadUrl = call.getString("uploadUrl");

            String authToken = call.getString("token");
            String userCode = call.getString("userCode");
            String userDeviceCode = call.getString("userDeviceCode");
            String deviceType = call.getString("deviceType");

            if (deviceAddress == null || uploadUrl == null || userCode == null || userDeviceCode == null || deviceType == null) {
                call.reject("必须提供 'deviceAddress' 和 'uploadUrl' 参数。");
                return;
            }

            SharedPreferences prefs = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("ble_device_address", deviceAddress);
            editor.putString("upload_server_url", uploadUrl);
            editor.putString("user_code", userCode);
            editor.putString("user_token", authToken);
            editor.putString("user_device_code", userDeviceCode);
            editor.putString("device_type", deviceType);
            // Only this method stores the interval, which BackgroundService loads in
            // onStartCommand.
            editor.putInt("sync_interval_minutes", intervalMinutes);
            editor.apply();

            Intent serviceIntent = new Intent(context, BackgroundService.class);
            // If the service is already running, only onStartCommand runs again: it reloads the
            // interval and queues one more sync.
            context.startForegroundService(serviceIntent);

            Log.d("BackgroundTest", "Foreground Service Start Requested");
            call.resolve();
        } catch (Exception e) {
            // Any exception from reading the call, writing the preferences or starting the service
            // becomes a rejection.
            call.reject("无法启动前台服务: " + e.getMessage());
        }
    }

    @PluginMethod
    public void stopForegroundService(PluginCall call) {
        Context context = getContext();
        Intent serviceIntent = new Intent(context, BackgroundService.class);
        // Stopping the service runs its onDestroy, which cancels the pending alarm and shuts down
        // its executor.
        context.stopService(serviceIntent);

        Log.d("BackgroundTest", "Foreground Service Stop Requested");
        call.resolve();
    }

}
