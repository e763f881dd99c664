/*
 * Reacts to an alarm broadcast by starting BackgroundService as a foreground service with the
 * action cn.evlator.app.ACTION_SYNC_ALARM, which hands the work to that service.
 */
package cn.evlator.app.plugins.backgroundtest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SyncAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("SyncAlarmReceiver", ">>> 核心唤醒：收到系统闹钟广播");

        // 直接把干活的事托管给 BackgroundService
        Intent serviceIntent = new Intent(context, BackgroundService.class);
        serviceIntent.setAction("cn.evlator.app.ACTION_SYNC_ALARM");
        context.startForegroundService(serviceIntent);
    }
}
