/*
 * Runs feed synchronisation right away by calling FeedSyncWorker.enqueueNow and then enqueuing a
 * one-time FeedSyncWorker job under a unique name.
 */
package ru.belnorel.app;

import android.content.Context;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

final class SyncScheduler {
    private SyncScheduler() {}

    static void schedule(Context context) {
        FeedSyncWorker.enqueueNow(context);

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(FeedSyncWorker.class)
                .build();
        // REPLACE cancels any pending or running work named vive_feed_sync_now before enqueuing
        // this request.
        WorkManager.getInstance(context)
                .enqueueUniqueWork(
                        "vive_feed_sync_now",
                        ExistingWorkPolicy.REPLACE,
                        request
                );
    }
}
