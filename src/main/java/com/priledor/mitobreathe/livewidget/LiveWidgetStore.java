/*
 * Keeps the raw snapshot JSON, an optional channel name and two per-entry markers, a rotation
 * index and a dismissal, in one private preference file. Both markers are tied to the start time
 * of the entry they were written for. Moving to a new entry therefore invalidates them without an
 * explicit reset. Writes use apply, which returns before the disk write finishes.
 */
package com.priledor.mitobreathe.livewidget;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * All Live Widget preferences and nothing else.
 */
final class LiveWidgetStore {

    static final String PREFERENCES_NAME = "mito_live_widget";
    /**
     * Sentinel start time meaning no entry is recorded; saveSnapshot writes it to invalidate both
     * markers.
     */
    static final long NONE = Long.MIN_VALUE;

    private static final String KEY_SNAPSHOT = "snapshot";
    private static final String KEY_CHANNEL_NAME = "channel_name";
    private static final String KEY_INDEX = "displayed_index";
    private static final String KEY_INDEX_ENTRY = "displayed_entry_from";
    private static final String KEY_DISMISSED_ENTRY = "dismissed_entry_from";

    private LiveWidgetStore() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A new snapshot resets the index and the dismissal, so a dismissal made under the old
     * schedule does not hide the new one. The channel name is overwritten only by a non-blank
     * value, so passing null keeps the previous name.
     */
    static void saveSnapshot(Context context, String snapshotJson, String channelName) {
        SharedPreferences.Editor editor = preferences(context).edit()
                .putString(KEY_SNAPSHOT, snapshotJson)
                .putInt(KEY_INDEX, 0)
                .putLong(KEY_INDEX_ENTRY, NONE)
                .putLong(KEY_DISMISSED_ENTRY, NONE);
        if (channelName != null && !channelName.trim().isEmpty()) {
            // Stored trimmed, so "  Daily " becomes "Daily".
            editor.putString(KEY_CHANNEL_NAME, channelName.trim());
        }
        editor.apply();
    }

    static void clear(Context context) {
        // Removes every key in this file, including the channel name that saveSnapshot preserves.
        preferences(context).edit().clear().apply();
    }

    static String snapshot(Context context) {
        return preferences(context).getString(KEY_SNAPSHOT, null);
    }

    static String channelName(Context context) {
        return preferences(context).getString(KEY_CHANNEL_NAME, null);
    }

    /** Stored index resets to 0 whenever the visible schedule entry changes. */
    static int displayedIndex(Context context, long entryFrom) {
        SharedPreferences p = preferences(context);
        // Example: after index 2 is saved for the entry starting at 1000, asking with 2000 returns
        // 0 and asking with 1000 returns 2.
        if (p.getLong(KEY_INDEX_ENTRY, NONE) != entryFrom) {
            return 0;
        }
        return p.getInt(KEY_INDEX, 0);
    }

    static void setDisplayedIndex(Context context, long entryFrom, int index) {
        // The index and its entry start are put in one edit, so they are applied together.
        preferences(context).edit()
                .putLong(KEY_INDEX_ENTRY, entryFrom)
                .putInt(KEY_INDEX, index)
                .apply();
    }

    static boolean isDismissed(Context context, long entryFrom) {
        // True only for the exact start time passed to setDismissed; the next entry has a
        // different start, so it is shown again.
        return preferences(context).getLong(KEY_DISMISSED_ENTRY, NONE) == entryFrom;
    }

    static void setDismissed(Context context, long entryFrom) {
        preferences(context).edit().putLong(KEY_DISMISSED_ENTRY, entryFrom).apply();
    }
}
