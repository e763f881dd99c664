/*
 * Runs a foreground service that performs one sync through SyncManager per start command or alarm,
 * then arms an alarm for the next run. Each onStartCommand reloads the interval from the shared
 * preferences that the plugin's startForegroundService writes, refreshes the ongoing notification
 * and queues a sync on a single background thread. A sync task holds a partial wake lock and
 * records a timestamped entry in a bounded in-memory log. It posts notification updates back to
 * the main thread through the handler. onDestroy cancels the pending alarm and shuts the executor
 * down, which ends the chain of syncs.
 */
package cn.evlator.app.plugins.backgroundtest;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackgroundService extends Service {
    /**
     * The same id must be used when creating the channel and when building each notification.
     */
    private static final String CHANNEL_ID = "BackgroundSyncChannel";
    /**
     * notify and startForeground share this id, so every update replaces one notification instead
     * of adding another.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final String ACTION_SYNC_ALARM = "cn.evlator.app.ACTION_SYNC_ALARM";
    private static final String TAG = "BackgroundService";
    /**
     * When an 11th entry is added, the oldest one (index 0) is dropped.
     */
    private static final int MAX_LOG_COUNT = 10;

    /**
     * Notification updates from the sync thread are posted through this handler to the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs the syncs one at a time, in the order they were submitted, so start
     * commands that overlap wait in a queue.
     */
    private ExecutorService executorService;
    private PowerManager.WakeLock wakeLock;
    /**
     * Guarded by synchronizing on the list itself, because the sync thread writes it while
     * updateNotification reads it.
     */
    private final List<String> executionLogs = new ArrayList<>();

    /**
     * The default of 15 minutes is 900000 ms; loadSettingsFromPrefs overwrites it on each start
     * command.
     */
    private long interval = 15 * 60 * 1000;

    @Override
    public void onCreate() {
        super.onCreate();
        executorService = Executors.newSingleThreadExecutor();
        createNotificationChannel();
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BackgroundSync::WakeLockTag");
    }

    private void loadSettingsFromPrefs() {
        SharedPreferences prefs = getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
        // Falls back to 15 when the key is absent; for example, 5 becomes 5 * 60 * 1000L = 300000
        // ms.
        int minutes = prefs.getInt("sync_interval_minutes", 15);
        this.interval = minutes * 60 * 1000L;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        loadSettingsFromPrefs();
        // updateNotification calls startForeground, which a service launched by
        // startForegroundService must do promptly.
        updateNotification("服务正在监控中...");

        if (intent != null && ACTION_SYNC_ALARM.equals(intent.getAction())) {
            Log.d(TAG, "定时闹钟触发任务");
            executeSyncTask();
        } else {
            executeSyncTask();
        }

        // START_STICKY lets the system recreate the service after it is killed; the redelivered
        // intent is then null, which takes the else branch.
        return START_STICKY;
    }

    private void executeSyncTask() {
        executorService.execute(() -> {
            if (wakeLock != null && !wakeLock.isHeld()) {
                // The 10-minute timeout (600000 ms) releases the lock on its own if a sync hangs
                // before the finally runs.
                wakeLock.acquire(10 * 60 * 1000L);
            }

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            String time = sdf.format(new Date());
            
            synchronized (executionLogs) {
                // A placeholder entry is added before the sync, so it stays visible if the sync
                // throws. For example, with 10 entries the add makes 11, the oldest is removed,
                // and the placeholder ends up at index 9.
                executionLogs.add(time + " - 同步中...");
                if (executionLogs.size() > MAX_LOG_COUNT) {
                    executionLogs.remove(0);
                }
            }

            handler.post(() -> updateNotification("正在执行同步任务..."));

            try {
                SyncManager syncManager = new SyncManager(getApplicationContext());
                SyncManager.SyncStatus result = syncManager.performSync();

                String statusStr = " [" + result.getDescription() + "]";
                synchronized (executionLogs) {
                    // The last entry is this task's placeholder, because the single-thread
                    // executor lets no other task append in between.
                    int lastIndex = executionLogs.size() - 1;
                    if (lastIndex >= 0) {
                        executionLogs.set(lastIndex, time + statusStr);
                    }
                }

                handler.post(() -> updateNotification("上次: " + result.getDescription()));

            } catch (Exception e) {
                // On an exception, the placeholder entry stays as it is and the notification is
                // not updated with a result.
                Log.e(TAG, "同步崩溃", e);
            } finally {
                // Re-arming happens in finally, so a failed sync still schedules the next one and
                // the chain keeps going, unless onDestroy has shut the executor down and cancelled
                // the alarm.
                if (!executorService.isShutdown()) {
                    scheduleNextSyncAlarm();
                }
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
        });
    }

    private void scheduleNextSyncAlarm() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;

        // Request code 0 and this intent match the ones built in onDestroy, so FLAG_UPDATE_CURRENT
        // replaces any earlier alarm instead of adding another, and cancel finds it.
        Intent alarmIntent = new Intent(this, SyncAlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                this, 0, alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // elapsedRealtime keeps counting during deep sleep and ignores wall-clock changes; with
        // ELAPSED_REALTIME_WAKEUP and 900000 ms, the alarm wakes the device 15 minutes later.
        long triggerTime = SystemClock.elapsedRealtime() + interval;

        try {
            // From Android 12, exact alarms depend on canScheduleExactAlarms; the inexact fallback
            // may be deferred by the system.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (alarmManager.canScheduleExactAlarms()) {
                    alarmManager.setExactAndAllowWhileIdle(
                            AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            triggerTime, pendingIntent);
                } else {
                    alarmManager.setAndAllowWhileIdle(
                            AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            triggerTime, pendingIntent);
                    Log.w(TAG, "没有精准闹钟权限，已降级使用普通闹钟");
                }
            } else {
                alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        triggerTime, pendingIntent);
            }
        } catch (SecurityException e) {
            // Fall back to an inexact alarm when exact alarms are not permitted
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, pendingIntent);
            Log.e(TAG, "精准闹钟 SecurityException: " + e.getMessage());
        }
    }


    private void updateNotification(String text) {
        // The loop walks the log backwards, so the newest entry is printed first.
        StringBuilder bigText = new StringBuilder();
        bigText.append("当前状态: ").append(text).append("\n\n");
        bigText.append("最近执行记录 (最新在上):\n");

        synchronized (executionLogs) {
            for (int i = executionLogs.size() - 1; i >= 0; i--) {
                bigText.append("✅ ").append(executionLogs.get(i)).append("\n");
            }
        }

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("蓝牙后台同步中")
                .setContentText(text)
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(bigText.toString()))
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOnlyAlertOnce(true)
                .build();

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(NOTIFICATION_ID, notification);
        }
        // It is called on every update, so the first call in onStartCommand meets the
        // foreground-start deadline.
        startForeground(NOTIFICATION_ID, notification);
    }

    private void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, "Background Sync Channel",
                NotificationManager.IMPORTANCE_LOW);
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        // This intent equals the one in scheduleNextSyncAlarm, so the rebuilt PendingIntent
        // matches the pending alarm and cancel removes it.
        Intent intent = new Intent(this, SyncAlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        }
        // After shutdownNow, isShutdown returns true, so a task that reaches its finally
        // afterwards does not arm a new alarm.
        executorService.shutdownNow();
        super.onDestroy();
    }

    /**
     * The service is only started, never bound, so binding returns null.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) { return null; }
}
