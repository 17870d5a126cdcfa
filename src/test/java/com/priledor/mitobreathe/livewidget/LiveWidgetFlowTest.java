/*
 * Tests of the live card notification as the app runs it: MitoLiveWidget calls through the bridge,
 * taps and swipe-away through the notification's own PendingIntents, boot through a broadcast, and
 * the boundary re-render through WorkManager's test driver.
 */
package com.priledor.mitobreathe.livewidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.priledor.mitobreathe.R;
import com.priledor.mitobreathe.start.AppHost;
import com.priledor.mitobreathe.start.HostCalls;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Each test gets a fresh Robolectric application, its own test WorkManager and a new AppHost, so
 * notifications, work and stored snapshots from one test do not reach the other.
 */
@RunWith(RobolectricTestRunner.class)
// Instrumented so the app's System.currentTimeMillis follows Robolectric's fake clock.
@Config(instrumentedPackages = "com.priledor.mitobreathe.livewidget")
public class LiveWidgetFlowTest {
    /**
     * One hour in milliseconds (60 × 60 × 1000); the snapshot's entry and validUntil offsets are
     * multiples of it.
     */
    private static final long HOUR = 3_600_000L;

    private Application app;
    private NotificationManager manager;
    private AppHost host;
    /**
     * The fake clock at setup; every instant in a snapshot is built from it, so the timeline stays
     * fixed relative to the test rather than to real time.
     */
    private long start;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The synchronous executor runs enqueued work on the calling thread, so a worker has
        // finished by the time a call returns; it is set up before AppHost starts, so the plugins
        // get this test instance.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // Granted so that posting is not blocked by the runtime notification permission on newer
        // API levels.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        manager = app.getSystemService(NotificationManager.class);
        host = AppHost.start();
        start = ShadowSystem.currentTimeMillis();
    }

    /** First entry started a minute ago (ritual, stats, tip), second in an hour; valid two hours. */
    private String sync(int rotateSeconds, String channelName) {
        // The +1h entry is listed before the one from a minute ago, so the expected results depend
        // on the parser sorting entries by time. At start the −1 min entry with three cards is
        // current; one hour later the single-card "Evening" entry is current; at +2h validUntil is
        // reached.
        String snapshot = "{\"version\":1,\"locale\":\"en\",\"rotateSeconds\":" + rotateSeconds
                + ",\"validUntil\":\"" + at(2 * HOUR) + "\",\"entries\":["
                + "{\"from\":\"" + at(HOUR) + "\",\"cards\":[{\"id\":\"tip\",\"title\":\"Evening\"}]},"
                + "{\"from\":\"" + at(-60_000) + "\",\"cards\":["
                + "{\"id\":\"ritual\",\"theme\":\"dark\",\"pose\":\"morning\",\"title\":\"Breathe\","
                + "\"body\":\"Two minutes\",\"stats\":{\"streak\":7}},"
                + "{\"id\":\"stats\",\"title\":\"Today\",\"stats\":{\"streak\":7,\"goals\":{"
                + "\"morning\":{\"current\":3,\"target\":3},\"day\":{\"current\":1,\"target\":4},"
                + "\"evening\":{\"current\":0,\"target\":2}}}},"
                + "{\"id\":\"tip\",\"pose\":\"sleep\",\"title\":\"Rest\"}]}]}";
        // A null channelName leaves the key out, so the channel keeps its default name, which the
        // first test checks as "Mitik card".
        return call("{\"snapshot\":" + snapshot
                + (channelName == null ? "" : ",\"channelName\":\"" + channelName + "\"") + "}");
    }

    private String at(long offset) {
        // Instant.toString gives an ISO-8601 UTC string, e.g. at(HOUR) is the start time plus one
        // hour.
        return Instant.ofEpochMilli(start + offset).toString();
    }

    private String call(String options) {
        return host.call("MitoLiveWidget", "sync", options);
    }

    private Notification posted() {
        // The shadow returns null once the notification under this id is cancelled, which the
        // tests use as "nothing posted".
        return shadowOf(manager).getNotification(LiveWidgetNotifier.NOTIFICATION_ID);
    }

    private static ViewFlipper flipper(RemoteViews views) {
        // Applying the RemoteViews into a real FrameLayout inflates an actual view tree, so the
        // cards can be read with findViewById.
        return (ViewFlipper) views.apply(RuntimeEnvironment.getApplication(), new FrameLayout(
                RuntimeEnvironment.getApplication())).findViewById(R.id.live_flipper);
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    private void tap(Notification notification, int arrow) {
        // The click fires the PendingIntent that the given post set on the arrow of its own
        // current card; idling the main looper lets the resulting broadcast re-render before the
        // caller asserts.
        flipper(notification.bigContentView).getCurrentView().findViewById(arrow).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<WorkInfo> work() throws Exception {
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork(LiveWidgetWorker.UNIQUE_NAME).get();
    }

    /** Lets the scheduled boundary work run once the clock has moved by the given time. */
    private void runWorkAfter(long millis) throws Exception {
        // The clock is moved first so the worker sees the later time; the test driver only marks
        // the delay as met and does not change the clock.
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        for (WorkInfo info : work()) {
            if (info.getState() == WorkInfo.State.ENQUEUED) {
                // Without this the test driver keeps delayed work waiting no matter how far the
                // clock moved.
                WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(info.getId());
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void syncPostsTheEntryAnswersStatusAndDisables() throws Exception {
        // rotateSeconds 0 is expected to give a flipper that does not auto-start, as checked
        // further down.
        assertTrue(HostCalls.message(sync(0, null)).getBoolean("success"));
        Notification n = posted();
        assertEquals(LiveWidgetNotifier.CHANNEL_ID, n.getChannelId());
        assertEquals("Mitik card", manager.getNotificationChannel(n.getChannelId()).getName());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Breathe", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Two minutes", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        ViewFlipper cards = flipper(n.bigContentView);
        // Only the current entry's three cards are rendered; the +1h entry is not included yet.
        assertEquals(3, cards.getChildCount());
        assertEquals(0, cards.getDisplayedChild());
        View ritual = cards.getChildAt(0);
        assertEquals(View.VISIBLE, ritual.findViewById(R.id.live_badge).getVisibility());
        assertEquals("7", text(ritual, R.id.live_streak));
        // With three cards, live_dot_2 is shown and live_dot_3 is hidden.
        assertEquals(View.VISIBLE, ritual.findViewById(R.id.live_dot_2).getVisibility());
        assertEquals(View.GONE, ritual.findViewById(R.id.live_dot_3).getVisibility());
        View stats = cards.getChildAt(1);
        assertEquals("3/3", text(stats, R.id.live_tile_value_0));
        assertEquals("1/4", text(stats, R.id.live_tile_value_1));
        assertEquals("0/2", text(stats, R.id.live_tile_value_2));
        // The stats card has no fourth goal, so its tile reads 0/0.
        assertEquals("0/0", text(stats, R.id.live_tile_value_3));
        int active = app.getColor(R.color.live_widget_tile_label_active);
        // Goals 3/3, 1/4 and 0/2: the first one not yet met is index 1, matching highlightedGoal
        // in the rules test.
        assertEquals(active, ((TextView) stats.findViewById(R.id.live_tile_label_1)).getCurrentTextColor());
        assertNotEquals(active, ((TextView) stats.findViewById(R.id.live_tile_label_0)).getCurrentTextColor());
        assertEquals(View.GONE, cards.getChildAt(2).findViewById(R.id.live_badge).getVisibility());
        assertFalse(flipper(n.contentView).isAutoStart());

        // A second sync replaces the post: 5 rotateSeconds becomes a 5000 ms flip interval and
        // renames the existing channel.
        sync(5, "Live cards");
        assertTrue(flipper(posted().contentView).isAutoStart());
        assertEquals(5000, flipper(posted().bigContentView).getFlipInterval());
        assertEquals("Live cards", manager.getNotificationChannel(LiveWidgetNotifier.CHANNEL_ID).getName());

        JSONObject status = HostCalls.data(host.call("MitoLiveWidget", "getStatus", "{}"));
        assertTrue(status.getBoolean("supported"));
        assertTrue(status.getBoolean("systemEnabled"));
        // systemEnabled is read on each getStatus call, so it follows the manager's current
        // setting.
        shadowOf(manager).setNotificationsEnabled(false);
        assertFalse(HostCalls.data(host.call("MitoLiveWidget", "getStatus", "{}")).getBoolean("systemEnabled"));

        // A null snapshot turns the card off: the post is removed, the stored snapshot is cleared
        // and the boundary work is cancelled.
        assertTrue(HostCalls.message(call("{\"snapshot\":null}")).getBoolean("success"));
        assertNull(posted());
        assertNull(LiveWidgetStore.snapshot(app));
        assertEquals(WorkInfo.State.CANCELLED, work().get(0).getState());
    }

    @Test
    public void arrowsSwipeBootAndBoundariesKeepTheCardInStep() throws Exception {
        sync(0, null);
        Notification first = posted();
        // Next from card 0 re-posts at index 1, and the title now comes from the "Today" card.
        tap(first, R.id.live_next);
        assertEquals(1, flipper(posted().bigContentView).getDisplayedChild());
        assertEquals("Today", posted().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The stale first post's current card is still 0, so prev is expected to land on 2, which
        // is wrapIndex(−1, 3), and not on 0.
        tap(first, R.id.live_prev);
        assertEquals(2, flipper(posted().bigContentView).getDisplayedChild());

        // After a reboot nothing is posted until the boot broadcast renders the stored snapshot.
        manager.cancelAll();
        // The stored displayed index survives, so the boot broadcast re-renders card 2.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, flipper(posted().bigContentView).getDisplayedChild());

        // Swipe-away: the system removes the post and sends its delete intent.
        Notification shown = posted();
        manager.cancelAll();
        // The delete intent marks the current entry as dismissed, so the next boot broadcast posts
        // nothing.
        shown.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(posted());

        // One hour on, the +1h entry starts. The dismissed mark belongs to the previous entry, so
        // "Evening" is posted, and its single card hides the arrows.
        runWorkAfter(HOUR);
        Notification evening = posted();
        assertEquals("Evening", evening.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(View.GONE, flipper(evening.bigContentView).getChildAt(0)
                .findViewById(R.id.live_nav).getVisibility());

        // Two hours is validUntil. nextBoundary gives NO_BOUNDARY there, so nothing is posted and
        // no boundary work is left enqueued.
        runWorkAfter(HOUR);
        assertNull(posted());
        assertTrue(work().stream().noneMatch(info -> info.getState() == WorkInfo.State.ENQUEUED));
    }
}
