/*
 * Applies the day's captioned wallpaper through WallpaperSetter from background work. It runs
 * either every six hours under a periodic name or once on demand under a separate name. Both paths
 * run the same doWork, which checks the daily switch first and asks for a retry when applying
 * throws.
 */
package com.priledor.mitobreathe.wallpaper;

import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

/**
 * Periodic refresh of the daily wallpaper, plus an immediate one-shot run.
 */
public class DailyWallpaperWorker extends Worker {

    static final String PERIODIC_NAME = "mito-wallpaper-daily";
    private static final String ONCE_NAME = "mito-wallpaper-now";
    // Six hours wakes the worker four times per day.
    private static final long INTERVAL_HOURS = 6L;

    public DailyWallpaperWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    public ListenableWorker.Result doWork() {
        Context context = getApplicationContext();
        // Re-check the switch inside the worker: queued work may outlive a just-disabled preference.
        if (!WallpaperSetter.isDailyEnabled(context)) {
            return ListenableWorker.Result.success();
        }
        try {
            WallpaperSetter.apply(context, WallpaperCaption.of(context), false);
            return ListenableWorker.Result.success();
        } catch (Exception ignored) {
            // Any exception from the caption lookup or from apply leads to a retry under
            // WorkManager's backoff instead of a failure.
            return ListenableWorker.Result.retry();
        }
    }

    public static void schedule(Context context) {
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
                DailyWallpaperWorker.class, INTERVAL_HOURS, TimeUnit.HOURS)
                .build();
        // KEEP leaves an already enqueued periodic job and its timing untouched, so calling
        // schedule repeatedly does not push the next run back.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC_NAME, ExistingPeriodicWorkPolicy.KEEP, request);
    }

    public static void cancel(Context context) {
        // Only the periodic job is cancelled. A one-shot run queued under ONCE_NAME stays, and the
        // switch check in doWork keeps it from applying.
        WorkManager.getInstance(context).cancelUniqueWork(PERIODIC_NAME);
    }

    public static void runOnce(Context context) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(DailyWallpaperWorker.class).build();
        // REPLACE means that calling this twice leaves only one pending one-shot run, which is
        // independent of the periodic job.
        WorkManager.getInstance(context).enqueueUniqueWork(
                ONCE_NAME, ExistingWorkPolicy.REPLACE, request);
    }
}
