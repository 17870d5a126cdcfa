/*
 * Turns raw, possibly null or oddly cased setting strings into fixed theme and pose keys, and
 * answers small layout and goal questions for the widget. All members are static and hold no
 * state. Raw input goes through normalize before any comparison, so " Dark " counts as dark. The
 * isDark and isWidePose checks compare exactly, so they expect values already returned by theme or
 * pose.
 */
package com.priledor.mitobreathe.livewidget;

import java.util.Locale;

/** Pure logic for the live widget's theme, pose, card and goal choices. */
final class LiveWidgetDesign {

    static final String THEME_LIGHT = "light";
    static final String THEME_DARK = "dark";

    /** Pose names; unknown or absent values fall back to the default pose. */
    static final String POSE_DEFAULT = "default";
    static final String POSE_POINT_DOWN = "point-down";
    static final String POSE_SLEEP = "sleep";
    static final String POSE_MORNING = "morning";

    /** Card keys. */
    static final String CARD_RITUAL = "ritual";
    static final String CARD_STATS = "stats";

    /** Returned when no goal is highlighted. */
    static final int NO_HIGHLIGHT = -1;

    private LiveWidgetDesign() {
    }

    /** Anything but an explicit "dark" is the light theme. */
    static String theme(String rawTheme) {
        return THEME_DARK.equals(normalize(rawTheme)) ? THEME_DARK : THEME_LIGHT;
    }

    /**
     * Exact match: raw "DARK" gives false here, while theme("DARK") gives "dark".
     */
    static boolean isDark(String theme) {
        return THEME_DARK.equals(theme);
    }

    /** Normalizes a pose name, falling back to the default pose for unknown values. */
    static String pose(String rawPose) {
        // normalize never returns null, so a null pose switches on "" and ends in the default
        // branch instead of throwing.
        switch (normalize(rawPose)) {
            case POSE_POINT_DOWN:
            case POSE_SLEEP:
            case POSE_MORNING:
                // Returns the cleaned form, so "Sleep " becomes "sleep".
                return normalize(rawPose);
            default:
                return POSE_DEFAULT;
        }
    }

    static boolean isWidePose(String pose) {
        return POSE_MORNING.equals(pose) || POSE_SLEEP.equals(pose);
    }

    /** The stats layout needs both the stats card and the flag. */
    static boolean usesStatsLayout(String card, boolean hasStatsCard) {
        return CARD_STATS.equals(card) && hasStatsCard;
    }

    /** The streak badge shows only on the ritual card and only when the card has stats. */
    static boolean showsStreakBadge(String card, boolean hasStats) {
        return CARD_RITUAL.equals(card) && hasStats;
    }

    /**
     * Index of the first goal with a positive target that is not yet reached, or
     * {@link #NO_HIGHLIGHT} when there is none. Only indices present in both arrays count.
     */
    static int highlightedGoal(float[] values, float[] targets) {
        if (values == null || targets == null) {
            return NO_HIGHLIGHT;
        }
        // Extra entries in the longer array are ignored: four values and three targets check only
        // indices 0 to 2.
        int count = Math.min(values.length, targets.length);
        for (int i = 0; i < count; i++) {
            // Targets of zero or below are skipped. With values {5, 2} and targets {5, 4}, index 0
            // is reached (5 < 5 is false), so the result is 1.
            if (targets[i] > 0f && values[i] < targets[i]) {
                return i;
            }
        }
        return NO_HIGHLIGHT;
    }

    /** Renders a goal as a rounded integer. */
    static String formatGoal(float value) {
        // Math.round rounds half up, so 2.5 gives "3" and -2.5 gives "-2".
        return Integer.toString(Math.round(value));
    }

    private static String normalize(String raw) {
        // Locale.ROOT keeps lowercasing the same on every device locale, such as a Turkish one.
        return raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
    }
}
