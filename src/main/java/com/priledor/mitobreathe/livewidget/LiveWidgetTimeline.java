/*
 * Pure functions on epoch-millisecond arrays that pick the active schedule entry, the next time a
 * re-render is due and a wrapped card index.
 */
package com.priledor.mitobreathe.livewidget;

/**
 * Pure schedule arithmetic with no Android dependency.
 */
public final class LiveWidgetTimeline {

    public static final long NO_BOUNDARY = Long.MIN_VALUE;

    private LiveWidgetTimeline() {
    }

    /**
     * @param froms entry start instants in epoch ms, sorted ascending.
     * @return the active index, or {@code -1} when the schedule is empty. Times before
     *         the first entry stay on that first entry.
     */
    public static int currentEntry(long[] froms, long now) {
        if (froms == null || froms.length == 0) {
            return -1;
        }
        int index = 0;
        for (int i = 0; i < froms.length; i++) {
            // Keeps the last start that is not after now, relying on ascending order: froms
            // {100,200,300} gives 1 for now 250 and 0 for now 50.
            if (froms[i] <= now) {
                index = i;
            }
        }
        return index;
    }

    /** Next timer deadline: next schedule entry or snapshot expiry. */
    public static long nextBoundary(long[] froms, long validUntil, long now) {
        if (!isValid(validUntil, now)) {
            // Expired snapshot: no timer is meaningful.
            return NO_BOUNDARY;
        }
        // Starts at the expiry and lowers it to the earliest start still ahead: froms {100,200},
        // now 150 and validUntil 1000 give 200. With no later start, the expiry is returned.
        long next = validUntil;
        if (froms != null) {
            for (long from : froms) {
                if (from > now && from < next) {
                    next = from;
                }
            }
        }
        return next;
    }

    /** Safe positive modulo for any card count (zero when there are no cards). */
    public static int wrapIndex(int index, int count) {
        // floorMod keeps negative indexes in range: -1 with 3 cards gives 2, and so does 5.
        return count <= 0 ? 0 : Math.floorMod(index, count);
    }

    public static boolean isValid(long validUntil, long now) {
        // The expiry is exclusive: at now == validUntil the snapshot is already invalid.
        return now < validUntil;
    }
}
