/*
 * Runs one sync through SyncManager as a WorkManager job for the plugin's periodic and one-time
 * requests. Any status other than SUCCESS asks WorkManager to retry.
 */
package cn.evlator.app.plugins.backgroundtest;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class BackgroundTestWorker extends Worker {

    private static final String TAG = "BackgroundTestWorker";
    private static final String PREFS_NAME = "CapacitorStorage";
    private final Context context;
    private DeviceProtocol protocol;

    public BackgroundTestWorker(Context context, WorkerParameters params) {
        super(context, params);
        this.context = context;
    }

    @Override
    public ListenableWorker.Result doWork() {
        SyncManager syncManager = new SyncManager(getApplicationContext());
        SyncManager.SyncStatus status = syncManager.performSync();
        if (status != SyncManager.SyncStatus.SUCCESS) {
            // retry makes WorkManager run the job again later, using its backoff policy.
            return ListenableWorker.Result.retry();
        }
        return ListenableWorker.Result.success();
    }
}
