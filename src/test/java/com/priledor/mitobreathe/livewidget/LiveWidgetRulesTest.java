/*
 * Tests of the live card's rules: the timeline, the design choices, the snapshot parser's errors
 * and the store's per-entry markers.
 */
package com.priledor.mitobreathe.livewidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LiveWidgetRulesTest {

    @Test
    public void timelinePicksEntryBoundaryAndWrapsIndex() {
        // Entry start times in ascending order, as the parser leaves them after sorting.
        long[] froms = {100, 200, 300};
        // 250 falls in [200, 300), so entry 1 is current.
        assertEquals(1, LiveWidgetTimeline.currentEntry(froms, 250));
        // A time before the first start still picks entry 0 rather than −1; only an empty timeline
        // gives −1.
        assertEquals(0, LiveWidgetTimeline.currentEntry(froms, 50));
        // A start time equal to now counts as already started.
        assertEquals(2, LiveWidgetTimeline.currentEntry(froms, 300));
        assertEquals(-1, LiveWidgetTimeline.currentEntry(new long[0], 50));

        // The boundary is the next start after now; after the last start it is validUntil (1000),
        // and at validUntil there is none.
        assertEquals(200, LiveWidgetTimeline.nextBoundary(froms, 1000, 150));
        assertEquals(1000, LiveWidgetTimeline.nextBoundary(froms, 1000, 300));
        assertEquals(LiveWidgetTimeline.NO_BOUNDARY, LiveWidgetTimeline.nextBoundary(froms, 1000, 1000));

        // −1 wraps to the last index, 2 of 3; a size of 0 gives 0 instead of a division by zero.
        assertEquals(2, LiveWidgetTimeline.wrapIndex(-1, 3));
        assertEquals(0, LiveWidgetTimeline.wrapIndex(4, 0));
    }

    @Test
    public void designNormalizesThemePoseAndPicksLayoutsAndGoal() {
        // theme trims and lowercases, so " Dark " becomes "dark"; null falls back to "light".
        assertEquals("dark", LiveWidgetDesign.theme(" Dark "));
        assertEquals("light", LiveWidgetDesign.theme(null));
        // isDark is expected to take an already normalized value, so the raw "DARK" is not dark.
        assertFalse(LiveWidgetDesign.isDark("DARK"));
        assertEquals("sleep", LiveWidgetDesign.pose("Sleep "));
        // An unknown pose such as "wave" becomes "default".
        assertEquals("default", LiveWidgetDesign.pose("wave"));
        assertTrue(LiveWidgetDesign.isWidePose("morning"));
        assertFalse(LiveWidgetDesign.isWidePose("point-down"));

        // The stats layout is chosen only when the second argument is true, even for a card with
        // the "stats" id.
        assertTrue(LiveWidgetDesign.usesStatsLayout("stats", true));
        assertFalse(LiveWidgetDesign.usesStatsLayout("stats", false));
        assertTrue(LiveWidgetDesign.showsStreakBadge("ritual", true));
        assertFalse(LiveWidgetDesign.showsStreakBadge("stats", true));

        // Goals 5/5 and 2/4: index 0 is met and index 1 is not, so 1 is highlighted.
        assertEquals(1, LiveWidgetDesign.highlightedGoal(new float[]{5, 2}, new float[]{5, 4}));
        // 0/0 is skipped because its target is 0, 1/1 is met and 0/2 is not, so 2 is highlighted.
        // Arrays of different lengths, or a null array, give −1.
        assertEquals(2, LiveWidgetDesign.highlightedGoal(new float[]{0, 1, 0}, new float[]{0, 1, 2}));
        assertEquals(-1, LiveWidgetDesign.highlightedGoal(new float[]{3, 1, 0}, new float[]{3, 1}));
        assertEquals(-1, LiveWidgetDesign.highlightedGoal(null, new float[]{1}));
        // Halves round toward positive infinity, 2.5 to 3 and −2.5 to −2, in line with Math.round.
        assertEquals("3", LiveWidgetDesign.formatGoal(2.5f));
        assertEquals("-2", LiveWidgetDesign.formatGoal(-2.5f));
    }

    @Test
    public void snapshotParseRejectsBadInputAndSortsAndCaps() {
        // Messages are compared by prefix, since the malformed case appends the parser's detail.
        assertRejected("not json", "Malformed live widget snapshot: ");
        // A missing version reads as 0, which is rejected as unsupported.
        assertRejected("{\"validUntil\":\"2030-01-01T00:00:00Z\",\"entries\":[]}",
                "Unsupported live widget snapshot version: 0");
        // A missing validUntil is treated as malformed.
        assertRejected("{\"version\":1,\"entries\":[]}", "Malformed live widget snapshot: ");
        assertRejected("{\"version\":1,\"validUntil\":\"soon\",\"entries\":[]}",
                "Bad ISO-8601 instant: soon");
        assertRejected("{\"version\":1,\"validUntil\":\"2030-01-01T00:00:00Z\","
                + "\"entries\":[{\"from\":\"2030-01-01T00:00:00Z\",\"cards\":[]}]}",
                "Live widget snapshot has no cards");

        // rotateSeconds −3 clamps to 0. The +03:00 validUntil is 2030-01-01T00:00Z, which is
        // 1893456000000 ms. A missing locale gives "ru". The 2029-01-01 entry, listed second,
        // sorts first. Five card items, four objects and a number, leave four cards.
        LiveWidgetSnapshot s = LiveWidgetSnapshot.parse("{\"version\":1,\"rotateSeconds\":-3,"
                + "\"validUntil\":\"2030-01-01T03:00:00+03:00\",\"entries\":["
                + "{\"from\":\"2029-01-02T00:00:00Z\",\"cards\":[{},{},{},{},5]},"
                + "{\"from\":\"2029-01-01T00:00:00Z\",\"cards\":[{\"stats\":{\"goals\":"
                + "{\"day\":{\"current\":-1,\"target\":4}}}}]}]}");
        assertEquals(1893456000000L, s.validUntil);
        assertEquals(0, s.rotateSeconds);
        assertEquals("ru", s.locale);
        assertTrue(s.froms()[0] < s.froms()[1]);
        assertEquals(4, s.entries.get(1).cards.size());
        LiveWidgetSnapshot.Stats stats = s.entries.get(0).cards.get(0).stats;
        // The day goal's current of −1 clamps to 0; the absent morning goal at index 0 gets target
        // 0.
        assertEquals(0f, stats.goalCurrent[1], 0f);
        assertEquals(4f, stats.goalTarget[1], 0f);
        assertEquals(0f, stats.goalTarget[0], 0f);
    }

    private static void assertRejected(String raw, String message) {
        try {
            LiveWidgetSnapshot.parse(raw);
            fail("parsed " + raw);
        } catch (IllegalArgumentException e) {
            // The message is passed as the assertion text so a failure shows the actual error.
            assertTrue(e.getMessage(), e.getMessage().startsWith(message));
        }
    }

    @Test
    public void storeMarkersBelongToOneEntry() {
        Context context = RuntimeEnvironment.getApplication();
        // The channel name is stored trimmed, as "Daily".
        LiveWidgetStore.saveSnapshot(context, "{}", "  Daily ");
        // Markers are keyed by the entry's start time, so entry 2000 reads the defaults 0 and
        // false.
        LiveWidgetStore.setDisplayedIndex(context, 1000, 2);
        LiveWidgetStore.setDismissed(context, 1000);
        assertEquals(2, LiveWidgetStore.displayedIndex(context, 1000));
        assertEquals(0, LiveWidgetStore.displayedIndex(context, 2000));
        assertTrue(LiveWidgetStore.isDismissed(context, 1000));
        assertFalse(LiveWidgetStore.isDismissed(context, 2000));

        // Saving a new snapshot resets the markers, while a blank channel name leaves the earlier
        // "Daily" in place.
        LiveWidgetStore.saveSnapshot(context, "{\"a\":1}", " ");
        assertEquals(0, LiveWidgetStore.displayedIndex(context, 1000));
        assertFalse(LiveWidgetStore.isDismissed(context, 1000));
        assertEquals("Daily", LiveWidgetStore.channelName(context));

        // clear removes both the snapshot and the channel name.
        LiveWidgetStore.clear(context);
        assertNull(LiveWidgetStore.snapshot(context));
        assertNull(LiveWidgetStore.channelName(context));
    }
}
