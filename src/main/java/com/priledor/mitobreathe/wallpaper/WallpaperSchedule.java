/*
 * Turns a moment into a Moscow-time day key, and a day key into a catalog index that is stable for
 * the whole day, so every device picks the same word on the same Moscow day.
 */
package com.priledor.mitobreathe.wallpaper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Deterministic, timezone-fixed selection of the day's wallpaper. */
public final class WallpaperSchedule {

    private static final long DAY_IN_MS = 24L * 60L * 60L * 1000L;

    private WallpaperSchedule() {}

    private static SimpleDateFormat formatter(String timeZone) {
        // A new formatter is made per call because SimpleDateFormat holds mutable state and is not
        // thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(timeZone));
        return format;
    }

    public static String moscowDateKey(Date date) {
        return formatter("Europe/Moscow").format(date);
    }

    /** Day number of a {@code YYYY-MM-DD} key anchored to the Unix epoch UTC. */
    public static int dayIndex(String dateKey) {
        if (dateKey == null) {
            // Integer.MIN_VALUE marks an unusable key; indexFor checks for it.
            return Integer.MIN_VALUE;
        }
        try {
            // Parsing in UTC places the key at midnight UTC, so dividing by a day's milliseconds
            // gives an exact day count with no zone offset.
            Date parsed = formatter("UTC").parse(dateKey.trim());
            if (parsed == null) {
                return Integer.MIN_VALUE;
            }
            return (int) Math.floorDiv(parsed.getTime(), DAY_IN_MS);
        } catch (ParseException invalid) {
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Index into a catalog of {@code count} words for the given day key, or {@code -1}
     * when the count is not positive or the key cannot be parsed.
     */
    public static int indexFor(String dateKey, int count) {
        int day = dayIndex(dateKey);
        if (count <= 0 || day == Integer.MIN_VALUE) {
            return -1;
        }
        // Days before the epoch are clamped to 0 and all use the first word; day 10 with 4 words
        // gives 2.
        return Math.floorMod(Math.max(0, day), count);
    }
}
