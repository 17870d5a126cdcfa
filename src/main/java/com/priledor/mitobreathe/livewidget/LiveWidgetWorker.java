/*
 * Runs one re-render of the live widget through LiveWidgetNotifier.render, and lets callers queue
 * or cancel that run under a single unique work name.
 */
package com.priledor.mitobreathe.livewidget;

import android.content.Context;

import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

/** One-shot rotation/schedule/expiry re-render. */
public class LiveWidgetWorker extends Worker {

    static final String UNIQUE_NAME = "mito-live-widget-refresh";
    private static final long SLACK_MS = 1_000L;

    public LiveWidgetWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    public ListenableWorker.Result doWork() {
        LiveWidgetNotifier.render(getApplicationContext());
        // Always reports success, so WorkManager never retries this run.
        return ListenableWorker.Result.success();
    }

    static void scheduleIn(Context context, long delayMillis) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(LiveWidgetWorker.class)
                .setInitialDelay(Math.max(0L, delayMillis) + SLACK_MS, TimeUnit.MILLISECONDS)
                .build();
        WorkManager.getInstance(context)
                .enqueueUniqueWork(UNIQUE_NAME, ExistingWorkPolicy.REPLACE, request);
    }

    static void cancel(Context context) {
        WorkManager.getInstance(context).cancelUniqueWork(UNIQUE_NAME);
    }
}
