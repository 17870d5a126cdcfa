/*
 * Jobs 4 and 5: MitoWallpaper's status, apply and disableDaily through the bridge, and DailyWallpaperWorker run by
 * WorkManager's test driver, periodic and once from setData.
 */
package com.priledor.mitobreathe.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.priledor.mitobreathe.start.AppHost;
import com.priledor.mitobreathe.start.HostCalls;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each test starts a synchronous test WorkManager and a new AppHost before calling the plugins.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperJobsTest {
    /**
     * Three words for the daily pick: one without an image, one with an image path and one with an
     * empty image.
     */
    private static final String WORDS = "{\"data\":{\"locale\":\"en\",\"wordOfDay\":{\"words\":[{\"text\":\"Calm\"},"
            + "{\"text\":\"Breath\",\"image\":\"/img/none.jpg\"},{\"text\":\"Light\",\"image\":\"\"}]}}}";
    /**
     * An empty word list, so apply has no word for today and is rejected.
     */
    private static final String NO_WORDS = "{\"data\":{\"wordOfDay\":{\"words\":[]}}}";
    /**
     * The unique work name that setData's one-time run is read back under.
     */
    private static final String ONCE = "mito-wallpaper-now";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences that WallpaperSetter stores KEY_APPLIED_DATE in, so the test can reset
     * the applied day.
     */
    private final SharedPreferences preferences = WallpaperCatalog.preferences(app);
    private AppHost host;

    @Before
    public void start() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        host = AppHost.start();
    }

    private Bitmap lock() {
        // The lock-screen bitmap the shadow holds; it is null until a wallpaper is set.
        return shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_LOCK);
    }

    private WorkInfo work(String name) throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get();
        // Null when no work was ever enqueued under that name.
        return infos.isEmpty() ? null : infos.get(0);
    }

    private JSONObject status() {
        return HostCalls.data(host.call("MitoWallpaper", "status", "{}"));
    }

    /**
     * A rejected call has success false, and the message is read from its error object.
     */
    private void assertRejected(String reply, String message) {
        assertFalse(HostCalls.message(reply).optBoolean("success"));
        assertEquals(message, HostCalls.data(reply).optString("message"));
    }

    @Test
    public void statusApplyAndDisableDaily() throws Exception {
        JSONObject status = status();
        assertTrue(status.getBoolean("supported"));
        assertFalse(status.getBoolean("ready"));
        assertFalse(status.getBoolean("daily"));
        // A rejected apply also leaves daily off.
        assertRejected(host.call("MitoWallpaper", "apply", "{}"), "Фокус дня ещё не загружен");
        assertFalse(status().getBoolean("daily"));
        assertNull(lock());

        host.call("MitoWidgetData", "setData", WORDS);
        assertTrue(status().getBoolean("ready"));
        // A successful apply turns daily on and enqueues the periodic work.
        assertTrue(HostCalls.data(host.call("MitoWallpaper", "apply", "{}")).getBoolean("daily"));
        DisplayMetrics display = app.getResources().getDisplayMetrics();
        // The wallpaper is rendered at the display's full pixel size.
        assertEquals(display.widthPixels + "x" + display.heightPixels, lock().getWidth() + "x" + lock().getHeight());
        assertTrue(status().getBoolean("daily"));
        assertEquals(WorkInfo.State.ENQUEUED, work(DailyWallpaperWorker.PERIODIC_NAME).getState());

        // Without today's word apply rejects and daily stays on; a device that forbids wallpapers rejects too.
        host.call("MitoWidgetData", "setData", NO_WORDS);
        assertRejected(host.call("MitoWallpaper", "apply", "{}"), "Фокус дня ещё не загружен");
        assertTrue(status().getBoolean("daily"));
        shadowOf(WallpaperManager.getInstance(app)).setIsSetWallpaperAllowed(false);
        assertFalse(status().getBoolean("supported"));
        assertRejected(host.call("MitoWallpaper", "apply", "{}"), "Устройство не разрешает менять обои");

        // disableDaily answers daily false and cancels the periodic work.
        assertFalse(HostCalls.data(host.call("MitoWallpaper", "disableDaily", "{}")).getBoolean("daily"));
        assertFalse(status().getBoolean("daily"));
        assertEquals(WorkInfo.State.CANCELLED, work(DailyWallpaperWorker.PERIODIC_NAME).getState());
    }

    @Test
    public void workerAppliesOncePerMoscowDayWhileDailyIsOn() throws Exception {
        host.call("MitoWidgetData", "setData", WORDS);
        assertNull(work(ONCE));
        // The periodic work is scheduled while daily is still off, so its first run sets no
        // wallpaper.
        DailyWallpaperWorker.schedule(app);
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app);
        UUID periodic = work(DailyWallpaperWorker.PERIODIC_NAME).getId();
        // Marks the period as elapsed; with the synchronous executor the worker runs at once.
        driver.setPeriodDelayMet(periodic);
        assertNull(lock());

        WallpaperSetter.setDailyEnabled(app, true);
        driver.setPeriodDelayMet(periodic);
        Bitmap first = lock();
        assertNotNull(first);
        // A second run on the same Moscow day leaves the same bitmap, since the applied date
        // already matches today.
        driver.setPeriodDelayMet(periodic);
        assertSame(first, lock());

        // On a new Moscow day setData, with daily on, runs the work once and it applies again.
        preferences.edit().putString(WallpaperSetter.KEY_APPLIED_DATE, "2000-01-01").commit();
        // The stale applied date makes setData, with daily on, run the one-time work, which then
        // succeeds.
        host.call("MitoWidgetData", "setData", WORDS);
        assertEquals(WorkInfo.State.SUCCEEDED, work(ONCE).getState());
        assertNotSame(first, lock());
        // After applying, the stored date is today's Moscow key.
        assertEquals(WallpaperSchedule.moscowDateKey(new Date()), preferences.getString(WallpaperSetter.KEY_APPLIED_DATE, null));

        // A failed apply asks WorkManager to retry.
        preferences.edit().putString(WallpaperSetter.KEY_APPLIED_DATE, "2000-01-01").commit();
        // With no words the one-time run fails; it is expected back in ENQUEUED with one attempt
        // counted, meaning a retry.
        host.call("MitoWidgetData", "setData", NO_WORDS);
        assertEquals(WorkInfo.State.ENQUEUED, work(ONCE).getState());
        assertEquals(1, work(ONCE).getRunAttemptCount());
    }
}
